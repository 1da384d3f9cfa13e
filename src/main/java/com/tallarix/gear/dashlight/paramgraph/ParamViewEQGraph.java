/*
 * Builds a parametric equalizer graph whose bands come from a choice constraint. Each choice value
 * such as "2.g" names a band and a type (frequency, gain or Q), and the choice name gives the OID
 * of the param that holds that value. The inner model looks these params up, fills a band-by-type
 * array, widens the shared bandwidth and dbRange fields from their constraints, and listens for
 * changes. On each change it maps the values to graph coordinates, has ParametricEQ compute the
 * curve and redraws. createGraphControl reads bandwidth, dbRange and frequencyShift, which the
 * model constructor sets, so the model has to be built before the panel.
 */
package com.tallarix.gear.dashlight.paramgraph;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.paramtable.ChangeLoadTracker;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.EQBand;
import com.tallarix.swingbean.graph.GraphPanelConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * ParamViewEQGraph is a Parametric EQ Graph built from a ConstraintStringStringChoice
 * whose choice values have the form "&lt;band&gt;.&lt;type&gt;" (type f, g or q) and whose
 * choice names are the OIDs of the frequency, gain and Q params of each band.
 */
public class ParamViewEQGraph extends AbstractParamViewGraph
{
    /**
     * Used for validating the choice values corresponding to equalizer band types (frequency, gain, Q).
     */
    public static final char[] EQ_BAND_TYPE = {'f', 'g', 'q'};
    
    /**
     * the config parameter for determining the minimum value of the frequency.
     */
    public static final String PROP_FREQUENCY_SHIFT = "w.frequencyshift";  
    
    /**
     * Number of columns in each params row: 0 frequency, 1 gain, 2 Q, in the order of
     * EQ_BAND_TYPE.
     */
    private static final int NUM_EQ_PARAMS = EQ_BAND_TYPE.length;  //(frequency, gain, Q)
    
    /**
     * Used when the frequency shift property is missing or not an integer.
     */
    private final int DEFAULT_FREQUENCY_SHIFT = 0;
           
    /**
     * Union of the ranges of all frequency params, starting from [0,0]. For example, params
     * limited to 20..20000 give 0..20000, because the minimum never rises above the starting 0.
     */
    private ConstraintIntRange bandwidth;
    /**
     * Union of the ranges of all gain params, built the same way. For example, gain params of
     * -15..15 give -15..15.
     */
    private ConstraintIntRange dbRange;
    
    /**
     * Lowest frequency that setValueAt will request. It is also passed to the
     * frequency-to-location mapping and to the panel.
     */
    private int frequencyShift;

    /**
     * Model containing the Param[][] built from the constraint.
     */
    protected class ParamEQGraphModel extends AbstractParamGraphModel implements ArrayParamListener, ParamStructureListener, IMustBeClosed
    {
        /**
         * Comma-separated filter names, one per band in band order. Spaces around commas are
         * ignored.
         */
        public static final String PROP_FILTERS = "w.filters";
        private final Filter.FILTER_TYPE DEFAULT_FILTER = Filter.FILTER_TYPE.PEAK;
    	/**
    	 * Limits how many off-EDT paramChanged(param, index) notifications are posted to the EDT.
    	 */
    	private ChangeLoadTracker changeTracker = new ChangeLoadTracker();
        private ParametricEQ parametricEQ;
        
        /**
         * Value reported by isBusy.
         */
        private boolean awaitingUpdate = false;
        private boolean closed = false;
        /**
         * Kept so that createParamArrayFromConstraints, which gets only a constraint, can look up
         * params again when it runs later from replaceConstraint.
         */
        private IParamSource initialParamSource;
        private IStyledElementContext initialContext;
        
        /**
         * @param constraint - the constraint the param array is built from.
         */
        public ParamEQGraphModel(final IStyledElementContext ctx, final IParamSource paramSource, final Constraint constraint)
        {
            // These outer fields are set before the array is built because
            // createParamArrayFromConstraints only widens them and never narrows them.
            bandwidth = new ConstraintIntRange(0, 0);  //reset, then widened by the band constraints.
            dbRange = new ConstraintIntRange(0, 0);  //reset, then widened by the band constraints.
            
            initialParamSource = paramSource;
            initialContext = ctx;
            
            createParamArrayFromConstraints(constraint);
            
            // With "a ,b" the split gives "a" and "b". A band with no entry, or with a name
            // missing from FILTER_NAMES, falls back to PEAK.
            String filterNamesFull = getConfigProperty(PROP_FILTERS);
            String[] filterNames = new String[0];
            if (filterNamesFull != null) {
                filterNames = filterNamesFull.split("\\s*,\\s*");
            }
            Filter.FILTER_TYPE[] filters = new Filter.FILTER_TYPE[numGraphPoints];
            for (int i = 0; i < numGraphPoints; i++) {
                if (filterNames.length > i && Filter.FILTER_NAMES.get(filterNames[i]) != null) {
                    filters[i] = Filter.FILTER_NAMES.get(filterNames[i]);
                } else {
                    filters[i] = DEFAULT_FILTER;
                }
            }
            
            // Integer.parseInt throws NumberFormatException on null as well, so a missing property
            // also ends up at the default.
            try {
                frequencyShift = Integer.parseInt(getConfigProperty(PROP_FREQUENCY_SHIFT));
            } catch(NumberFormatException e) {
                frequencyShift = DEFAULT_FREQUENCY_SHIFT;
            }
            // The filter bank has one filter per graph point and is sized from twice the upper
            // bandwidth limit. A 0..20000 bandwidth gives 40000.
            parametricEQ = new ParametricEQ(numGraphPoints, 2048, bandwidth.getMaxval().intValue() * 2, filters);
        }
        
        @Override
        protected void createParamArrayFromConstraints(final Constraint constraint) {
            IStyledElementContext ctx = initialContext;
            IParamSource paramSource = initialParamSource;
            
            if (constraint instanceof ConstraintStringStringChoice)
            {
                // Slots with no matching choice, or whose OID does not resolve to a param, stay
                // null, and every reader checks for that.
                params = new Param[numGraphPoints][NUM_EQ_PARAMS];
                
                for (NamedChoice choice: ( (ConstraintStringStringChoice) constraint ).getChoices())
                {
                    String choiceValue = choice.getValueString();
                    
                    // The dot's position splits the value into a 1-based band number and a type
                    // letter. "3.g" gives band 3 and type 'g', stored at row 2, column 1. Values
                    // without a dot are skipped.
                    int numDigits = choiceValue.indexOf(".");
                    if (numDigits != -1)
                    {
                        int eqBandIndex = Integer.parseInt(choiceValue.substring(0, numDigits));
                        char eqBandType = choiceValue.charAt(numDigits + 1);
                        
                        // Bands past numGraphPoints are dropped. With 2 points, choices for band 3
                        // are ignored.
                        if (eqBandIndex <= numGraphPoints)
                        {
                            for (int typeIndex = 0; typeIndex < NUM_EQ_PARAMS; typeIndex++)
                            {
                                if (eqBandType == EQ_BAND_TYPE[typeIndex])
                                {                                           
                                    Param<?> p = paramSource.getParam(ctx, OIDUtils.getFrom(choice.getName()));
                                    if (p != null) {
                                        params[eqBandIndex - 1][typeIndex] = p;
                                        // The listener is removed before it is added, so
                                        // rebuilding from the same constraint never registers it
                                        // twice on a param.
                                        p.removeParamListener(this);
                                        p.addParamListener(this);
                                        // Each looked-up param must carry a number-range
                                        // constraint, because the cast fails otherwise.
                                        ConstraintNumberRange tempConstraintValue = (ConstraintNumberRange) p.getConstraint();

                                        // Only frequency params (case 0) and gain params (case 1)
                                        // widen the shared ranges. Q params leave them unchanged.
                                        switch(typeIndex) {
                                            case 0:
                                                if (tempConstraintValue.getMaxval().intValue() > bandwidth.getMaxval().intValue()) {
                                                    bandwidth = new ConstraintIntRange(bandwidth.getMinval().intValue(), tempConstraintValue.getMaxval().intValue());
                                                }
                                                if (tempConstraintValue.getMinval().intValue() < bandwidth.getMinval().intValue()) {
                                                    bandwidth = new ConstraintIntRange(tempConstraintValue.getMinval().intValue(), bandwidth.getMaxval().intValue());
                                                }
                                                break;
                                            
                                            case 1: 
                                                if (tempConstraintValue.getMaxval().intValue() > dbRange.getMaxval().intValue()) {
                                                    dbRange = new ConstraintIntRange(dbRange.getMinval().intValue(), tempConstraintValue.getMaxval().intValue());
                                                }
                                                if (tempConstraintValue.getMinval().intValue() < dbRange.getMinval().intValue()) {
                                                    dbRange = new ConstraintIntRange(tempConstraintValue.getMinval().intValue(), dbRange.getMaxval().intValue());
                                                }
                                                break;
                                            case 2: 
                                                break;
                                        }
                                    }
                                    // Leaves the type loop once the choice's letter has matched.
                                    break;
                                }
                            }  //end of loop for EQ_BAND_TYPE
                        }
                    }
                }
            }
        }

        @Override
        protected void removeExistingParamListeners()
        {
            // params is null until the first build, so nothing is removed then.
            if (params != null)
            {
                for (int i = 0; i < params.length; i++)
                {
                    for (int j = 0; j < params[i].length; j++)
                    {
                        if (params[i][j] != null)
                        {
                            // This removes only the value listener; close removes the structure
                            // listener as well.
                            params[i][j].removeParamListener((ArrayParamListener) this);
                        }
                    }
                }
                
            }
        }
        
        @Override
        public void updateLineData() {
            
            double[] f = new double[numGraphPoints];
            double[] g = new double[numGraphPoints];
            double[] q = new double[numGraphPoints];
            
            for (int i = 0; i < numGraphPoints; i++) {
                if (i < params.length && params[i].length > 0 && params[i][0] != null) {
                    f[i] = EQBand.logXToLocation((float) params[i][0].getValue(0), 
                            frequencyShift, bandwidth.getMaxval().intValue(), bandwidth.getMaxval().intValue(), 0);
                    
                    // Gain is compressed logarithmically into ±maxRange and truncated toward zero.
                    // With maxRange 15 and gain 6: log10(6.7)/log10(15) = 0.826/1.176 ≈ 0.702,
                    // times 15 ≈ 10.5, giving 10. A gain of -6 gives -10 by the mirrored formula.
                    float tempGain = (float) params[i][1].getValue(0);
                    int maxRange = dbRange.getMaxval().intValue();
                    if (tempGain < 0) {
                        g[i] = (int) ((-Math.log10(Math.abs(0.95 * tempGain - 1)) / 
                                Math.log10(maxRange)) * maxRange);
                    } else if (tempGain > 0) {
                        g[i] = (int) ((Math.log10(0.95 * tempGain + 1) /
                                Math.log10(maxRange)) * maxRange);
                    } else {
                        g[i] = 0;
                    }
                    // A band without a Q param uses 1.4.
                    if (params[i][2] != null) {
                        q[i] = (float) params[i][2].getValue(0);
                    } else {
                        q[i] = 1.4;
                    }
                }
            }
            
            // Filters are updated first, so the curve handed to the graph matches the new values.
            parametricEQ.updateFilters(f, g, q);
            getGraph().update(parametricEQ.getEQFromFilters());
        }
        
        @Override
        public boolean isBusy()
        {
            return awaitingUpdate;
        }

        @Override
        public Param<?> getParamAt(int pointIndex, int paramIndex) {
            // Only the upper bounds are checked: rows against params.length and columns against
            // the width of row 0, which equals every row's width. Out-of-range points and columns
            // return null.
            if (params.length > pointIndex && params[0].length > paramIndex) {
                return params[pointIndex][paramIndex];
            } else {
                return null;
            }
        }
        
        @Override
        public double setValueAt(Object value, int pointIndex, int paramIndex)
        {
            // A null value changes nothing and returns 0. Any other value must be a Double.
            if ( value == null ) return 0;
            // The value is clamped to the param's own range, and frequencies are then raised to at
            // least frequencyShift. With a range of 20..20000 and a shift of 50, a request for 10
            // becomes 20 and then 50. The return value is the one requested, even if the request
            // fails. For out-of-range indices the value comes back unchanged.
            if (pointIndex < numGraphPoints && paramIndex < NUM_EQ_PARAMS) {
                ConstraintNumberRange bounds = (ConstraintNumberRange) params[pointIndex][paramIndex].getConstraint();
                
                if (((Double) value) < bounds.getMinval().doubleValue()) {
                    value = bounds.getMinval().doubleValue();
                } else if (((Double) value) > bounds.getMaxval().doubleValue()) {
                    value = bounds.getMaxval().doubleValue();
                }
                
                if (paramIndex == 0 && ((Double) value < frequencyShift)) {
                    value = (double) frequencyShift;
                }
                
                try
                {
                    params[pointIndex][paramIndex].requestChange(value);
                } catch (ParameterEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            return (Double) value;
        }
        
        @Override
        public Object getRealValueAt(int pointIndex, int paramIndex)
        {
            Param<?> p = getParamAt(pointIndex, paramIndex);
            if (p != null) {
                // Returns the param's first element as it is, or null when the param has no
                // elements.
                return (p.getElementCount() < 1)? null : p.getValue(0);
            }
            return null;
        }

        @Override
        public void close()
        {
            // Set before anything is torn down, so notifications arriving meanwhile, and runnables
            // already queued, return early.
            closed = true;  //first.
            changeTracker.close();
            
            for (Param<?>[] paramList : params)
            {
                for (Param<?> param : paramList)
                {
                    if (param != null)
                    {
                        param.removeParamListener((ArrayParamListener) this);
                        param.removeParamStructureListener((ParamStructureListener) this);
                    }
                }
            }
            
        }
        
        @Override
        public void paramChanged(final Param<?> param)
        {
            if (closed) return;
            // Param notifications can arrive on any thread, so this method re-posts itself to the
            // EDT and does the work there.
            if (!SwingUtilities.isEventDispatchThread())
            {
                //The graph is a Swing component, so it is updated on the EDT.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        paramChanged(param);
                    }
                });
                return;
            }
            
            // Params are matched by identity, so a param that fills several slots updates every
            // one of those points before the curve is redrawn.
            for (int i = 0; i < numGraphPoints; i++) {
                for (int j = 0; j < NUM_EQ_PARAMS; j++) {
                    if (params[i][j] != null && params[i][j] == param) {
                        getGraph().updatePoint(i, j, (float) param.getValue(0));
                    }
                }
            }
            updateLineData();
        }
        

        @Override
        protected void updateAllPoints()
        {

            // Moves the graph's point markers to the current values but does not recompute the
            // curve.
            for (int i = 0; i < numGraphPoints; i++) {
                for (int j = 0; j < NUM_EQ_PARAMS; j++) {
                    if(params[i][j] != null) {                    
                        getGraph().updatePoint(i, j, (float) params[i][j].getValue(0));
                    }
                }
            }
        }

        @Override
        public void paramChanged(final Param<?> param, final int index)
        {
            if (closed) return;
            if (!SwingUtilities.isEventDispatchThread())
            {
                // When changeStart refuses, the notification is dropped rather than queued. The
                // later changeEnd on the EDT lets the tracker accept new ones.
                if (!changeTracker.changeStart()) return;
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        paramChanged(param, index);
                    }
                });
                return;
            }
            // Handles only the tracker bookkeeping; the graph is not redrawn here.
            if (changeTracker.isClosed()) return;
            
            changeTracker.changeEnd();
        }

        @Override
        public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
            // Reports the change as handled whether or not the model is closed.
            if ( closed ) return true;

            SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {
                    // Checked again because the model can be closed between posting and running. A
                    // null argument is passed, so no new constraint is supplied.
                    if ( closed ) return;
                    createAndInitGraph(null);
                }
            });

            return true;
        }

        @Override
        public String getConfigProperty(String configID)
        {
            // Config lookups go to the enclosing view, so PROP_FILTERS and PROP_FREQUENCY_SHIFT
            // come from its configuration and overrides.
            return ParamViewEQGraph.this.getConfigProperty(configID);
        }

    }  //END OF ParamEQGraphModel class

	public ParamViewEQGraph(final IStyledElementContext context,
			final IParamViewManager dvOwner, final Param<?> param, final int index,
			final Constraint constraintOverride, final Map<String, String> configOverrides)  throws ParamViewException
	{
		super(context, dvOwner, param, index, constraintOverride, configOverrides);
		// The override is used when it is one of the three choice types. Otherwise the param's own
		// constraint is tried, and if that is not a choice type either, construction fails.
		Constraint constraint = constraintOverride;
		if ((constraint instanceof ConstraintIntChoice) ||
		        (constraint instanceof ConstraintStringChoice) ||
		        (constraint instanceof ConstraintStringStringChoice)
		) {
		    //OK
		}
		else {
		    constraint = param.getConstraint();
	        if ((constraint instanceof ConstraintIntChoice) ||
	                (constraint instanceof ConstraintStringChoice) ||
	                (constraint instanceof ConstraintStringStringChoice)
	        ) {
	            //OK
	        }
	        else
	        {
	            throw new ParamViewException("Constraint is not valid for creating a table");
	        }
		}

	}
	
	@Override
	public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
        Param<?>       myParam = getParam();

        // Only a "Choices" change on this view's own param is handled here. It returns true when
        // replaceConstraint took the new constraint (result 0) and false when it returned anything
        // else.
        if ( (param == myParam) && ( "Choices".equals(propertyName) ) ) {
            Constraint oldC = (Constraint)oldValue;
            Constraint newC = (Constraint)newValue;
            int res = replaceConstraint(oldC, newC);
            if ( res == 0 ) {
                return true;
            }

            return false;
        }

        return super.paramStructureChanged(param, propertyName, oldValue, newValue);
	}
	
    @Override
    public int replaceConstraint( final Constraint oldConstraint, final Constraint newConstraint )
    {
        // The replacement is accepted only when the old constraint is the very instance currently
        // in use and the new one is a choice type. Anything else goes to the superclass.
        if ( oldConstraint == getConstraint() ) {
            if ((newConstraint instanceof ConstraintIntChoice) ||
                    (newConstraint instanceof ConstraintStringChoice) ||
                    (newConstraint instanceof ConstraintStringStringChoice))
            {
                internalSetConstraint( newConstraint );
                // The rebuild runs on the EDT in this order: old listeners go first so replaced
                // params stop notifying, then the array is rebuilt, then the graph is recreated,
                // and finally its points are set. bandwidth and dbRange are widened from their
                // current values rather than reset.
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run()
                    {
                        getModel().removeExistingParamListeners();
                        getModel().createParamArrayFromConstraints( newConstraint );
                        createAndInitGraph(newConstraint);
                        getModel().updateAllPoints();
                    }
                });

                return 0;
            }
        }
        
        return super.replaceConstraint(oldConstraint, newConstraint); 
    }

    @Override
    public AbstractParamGraphModel createGraphModel() {
        // The model is built from the view's current constraint and looks params up through the
        // default param source.
        return new ParamEQGraphModel(getContext(), DefaultParamSource.getParamSource(), getConstraint());
    }
    
    @Override
    public AbstractGraphPanel createGraphControl(GraphPanelConfig graphPanelConfig) {
        // The points must exist before the model is attached and each point is seeded with its
        // param's current value. Null slots are skipped.
        EQGraphPanel theGraph = new EQGraphPanel(bandwidth, dbRange, graphPanelConfig, frequencyShift);
        theGraph.createGraphPoints();
        theGraph.setModel(getModel());
        
        for (int i = 0; i < numGraphPoints; i++) {
            for (int j = 0; j < NUM_EQ_PARAMS; j++) {
                Param<?> p = getModel().getParamAt(i, j);
                if (p != null) {
                    theGraph.updatePoint(i, j, (float) p.getValue(0));                    
                }
            }
        }
        return theGraph;
    }

    @Override
    protected int getNumPoints(Constraint c) {
        // Sets remove duplicate choice values, and the band count is the smaller of the distinct
        // frequency and gain entries. Choices 1.f, 1.g, 2.f, 2.g and 3.f give min(3, 2) = 2.
        Set<String> frequencyConstraints = new HashSet<>();
        Set<String> gainConstraints = new HashSet<>();
        
        for (NamedChoice choice: ((ConstraintStringStringChoice) c).getChoices()) {
            String choiceValue = choice.getValueString();
            
            int numDigits = choiceValue.indexOf(".");
            if (numDigits != -1) {
                char eqBandType = choiceValue.charAt(numDigits + 1);
                if (eqBandType == 'f') {
                    frequencyConstraints.add(choiceValue);
                } else if (eqBandType == 'g') {
                    gainConstraints.add(choiceValue);
                }
            }
        }
        
        int numConstraints = Math.min(frequencyConstraints.size(), gainConstraints.size());

        // With no "w.pointamount" there is no limit. A value that does not parse, or a negative
        // one, gives 0. Otherwise the result is capped by it, so 5 with two complete bands gives
        // 2.
        String s_configPointAmount = getConfigProperty("w.pointamount");
        int i_configPointAmount = Integer.MAX_VALUE;
        if (s_configPointAmount != null) {
            
            try {
                i_configPointAmount = Integer.parseInt(s_configPointAmount);
            } catch (Exception e) {
                i_configPointAmount = 0;
            }
            i_configPointAmount = (i_configPointAmount >= 0)? i_configPointAmount : 0;                
        }
        
        return Math.min(i_configPointAmount, numConstraints);
    }
}
