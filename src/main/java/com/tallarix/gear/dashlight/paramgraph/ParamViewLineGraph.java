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
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.swingbean.graph.AbstractGraphPanel;
import com.tallarix.swingbean.graph.GraphPanelConfig;
import com.tallarix.swingbean.graph.LineEquation;

import java.util.Map;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;

/**
 * Renders data from an array parameter on to a line graph.
 */

public class ParamViewLineGraph extends AbstractParamViewGraph
{
    /**
     * Column order for every point: index 0 is the x coordinate and index 1 is y. Choice values
     * pick their column by matching their third character against these.
     */
    public final static char[] POINT_TYPE =
        {'x', 'y'};

    /**
     * Constructor with direct param reference
     *
     * @param context the context for this view
     * @param dvOwner the DV manager we belong to
     * @param param the param to view
     * @param index the element index to display (for non array params)
     * @param constraintOverride a constraint to use instead of the parameters default constraint.  If this is not a choice constraint
     * the parameters default constraint will be used.
     * @param configOverrides the name value pairs to override paramView configs (can be temp settings pulled in from param structure), may be null
     */
    public ParamViewLineGraph(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index, Constraint constraintOverride,
        Map<String, String> configOverrides) throws ParamViewException
    {
        // The override is used only when it is one of the three choice constraints. Otherwise the
        // param's own constraint applies, and that one must be a choice too or construction fails.
        super(context, dvOwner, param, index, constraintOverride, configOverrides);
        Constraint constraint;
        if (constraintOverride instanceof ConstraintIntChoice || constraintOverride instanceof ConstraintStringChoice || constraintOverride instanceof ConstraintStringStringChoice)
            constraint = constraintOverride;
        else
            constraint = param.getConstraint();

        if (constraint instanceof ConstraintIntChoice || constraint instanceof ConstraintStringChoice || constraint instanceof ConstraintStringStringChoice)
        {
            // valid constraint
        }
        else
            throw new ParamViewException("Constraint is not valid for creating a table");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue)
    {
        Param<?> myParam = getParam();
        // A "Choices" change on this view's own param is handled here. It returns true only when
        // replaceConstraint accepted the new constraint, that is, when it returned 0.
        if (param == myParam && "Choices".equals(propertyName))
        {
            Constraint oldC = (Constraint)oldValue;
            Constraint newC = (Constraint)newValue;
            if (replaceConstraint(oldC, newC) == 0)
                return true;
            return false;
        }
        return super.paramStructureChanged(param, propertyName, oldValue, newValue);

    }

    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
    {
        // The swap happens only when the old constraint is the one in use and the new one is a
        // choice type. Anything else is left to the superclass.
        if (oldConstraint == getConstraint()
            && (newConstraint instanceof ConstraintIntChoice || newConstraint instanceof ConstraintStringChoice || newConstraint instanceof ConstraintStringStringChoice))
        {
            this.internalSetConstraint(newConstraint);
            // Force this rebuild to another event.  This may have been
            // called outside of the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    createAndInitGraph(null);
                }
            });
            return 0;
        }
        else
            return super.replaceConstraint(oldConstraint, newConstraint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNumPoints(Constraint c)
    {
        // The point count comes from "w.pointamount" and is 0 when that is unset. A non-numeric
        // value throws NumberFormatException.
        String s_configNumPoints = getConfigProperty("w.pointamount");
        if (s_configNumPoints != null)
        {
            return Integer.parseInt(s_configNumPoints);
        }
        return 0;
    }

    /**
     * Compiles the script from the "w.equations" config and builds the graph model from its result.
     *
     * @return the graph model, or null if the script does not produce a scriptable object
     */
    @Override
    public AbstractParamGraphModel createGraphModel()
    {
        String graphModel = getConfigProperty("w.equations");
        // Enter a Rhino context only if this thread has none. The finally block exits only a
        // context entered here, so a caller's context stays open.
        Context ctx = Context.getCurrentContext();

        boolean exit = false;
        if (ctx == null)
        {
            exit = true;
            ctx = Context.enter();
            // With primitive wrapping off, Java strings and numbers reach the script as JavaScript
            // primitives rather than wrapped Java objects.
            ctx.getWrapFactory().setJavaPrimitiveWrap(false);
        }

        try
        {
            // The source name carries the param OID so script errors point to the graph that
            // failed.
            Script s = ctx.compileString(graphModel, "Script Graph Model: " + getParam().getOid(), 1, null);
            Object result = s.exec(ctx, getContext().getContextScope());
            // The script must evaluate to an object, whose members are later called by line
            // equation type. Any other result yields no model.
            if (!(result instanceof ScriptableObject))
                return null;

            return new ParamLineGraphModel(getContext(), DefaultParamSource.getParamSource(), getConstraint(), (ScriptableObject)result);
        }
        finally
        {
            if (exit)
                Context.exit();
        }
    }

    /**
     * Creates the line graph panel with the line types from the "w.lines" config and fills in the current points.
     *
     * @param graphPanelConfig the panel configuration
     * @return the created graph panel
     */
    @Override
    public AbstractGraphPanel createGraphControl(GraphPanelConfig graphPanelConfig)
    {
        // "w.lines" must be set. Its space-separated words become the line equation types.
        String[] lineEquationTypes = getConfigProperty("w.lines").split(" ");

        LineGraphPanel theGraph = new LineGraphPanel(graphPanelConfig);

        // set line equations in graph
        theGraph.createGraphPoints();
        theGraph.createLineEquations(lineEquationTypes);

        theGraph.setModel(getModel());
        // Seed the panel with the current coordinates. Each param's element 0 must hold an
        // Integer.
        for (int i = 0; i < this.numGraphPoints; i++)
        {
            for (int j = 0; j < POINT_TYPE.length; j++)
            {
                Param<?> p = this.getModel().getParamAt(i, j);
                if (p != null)
                    theGraph.updatePoint(i, j, ((Integer)p.getValue(0)).intValue());
            }
        }

        return theGraph;
    }

    /**
     * Provides the params for the points on the line graph and computes the line data from the script.
     *
     */
    protected class ParamLineGraphModel extends AbstractParamGraphModel implements ArrayParamListener, ParamStructureListener, IMustBeClosed
    {

        private ChangeLoadTracker changeTracker = new ChangeLoadTracker();
        private ScriptableObject scriptable;
        private Constraint constraint;
        private boolean awaitingUpdate = false;
        private boolean closed = false;

        /**
         * Constructor made from the parameter
         *
         * @param ctx the styled element context
         * @param paramSource the param source that should be used for any new Params
         * @param constraint the constraint that indicates the points/values that can be displayed
         * @param scriptable the script object providing the line equations
         */
        public ParamLineGraphModel(IStyledElementContext ctx, IParamSource paramSource, Constraint constraint, ScriptableObject scriptable)
        {
            this.constraint = constraint;
            this.scriptable = scriptable;

            if (constraint instanceof ConstraintStringStringChoice)
            {
                // One row per graph point and one column per coordinate (x, y). Slots with no
                // matching choice stay null.
                this.params = new Param[numGraphPoints][POINT_TYPE.length];
                for (NamedChoice choice : ((ConstraintStringStringChoice)constraint).getChoices())
                {
                    String choiceValue = choice.getValueString();
                    // The first character of the choice value is a 1-based point number. For
                    // example, a value starting with '3' whose third character is 'y' fills
                    // params[2][1]. Numbers above numGraphPoints are skipped.
                    int pointIndex = Character.getNumericValue(choiceValue.charAt(0));
                    if (pointIndex <= numGraphPoints)
                    {
                        for (int typeIndex = 0; typeIndex < POINT_TYPE.length; ++typeIndex)
                        {
                            if (choiceValue.charAt(2) == POINT_TYPE[typeIndex])
                            {
                                // The choice name holds the OID of the param that supplies this
                                // coordinate.
                                Param<?> p = paramSource.getParam(ctx, OIDUtils.getFrom(choice.getName()));
                                if (p != null)
                                {
                                    params[pointIndex - 1][typeIndex] = p;
                                    // Removing before adding keeps a single registration when the
                                    // same param appears in several choices.
                                    p.removeParamListener(this); // avoid double registration
                                    p.addParamListener(this);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void updateLineData()
        {
            int lineNum = 0;
            // lineData[0] holds the x arrays and lineData[1] the y arrays, one per line. If a
            // script call fails, that line's slots stay empty and later lines keep their own slots.
            double[][][] lineData = new double[2][getGraph().lineEquations.length][0];

            // for each line equation type in the graph
            for (LineEquation lineEquation : getGraph().lineEquations)
            {
                try
                {
                    /* Function arguments */
                    Object functionArgs[] =
                        {lineEquation.getPointData()};

                    // The script function named by the equation type receives the point data. It
                    // must return a two-element array of x values and y values.
                    NativeArray nativeXYArray = (NativeArray)ScriptableObject.callMethod(Context.getCurrentContext(), scriptable, lineEquation.equationType,
                        functionArgs);

                    // for all x and y points (there are two points because 2D graph)
                    for (int j = 0; j < lineData.length; j++)
                    {
                        NativeArray tempNativeArray = (NativeArray)nativeXYArray.get(j);
                        double[] tempLineData = new double[(int)tempNativeArray.getLength()];
                        // Only indices present in the array are copied. Holes and entries that are
                        // neither Double nor Integer stay 0.0.
                        for (Object id : ((NativeArray)nativeXYArray.get(j)).getIds())
                        {
                            int index = (Integer)id;

                            Object tempObject = tempNativeArray.get(index, null);

                            if (tempObject instanceof java.lang.Double)
                            {
                                tempLineData[index] = (double)(Double)tempNativeArray.get(index, null);
                            }
                            else if (tempObject instanceof java.lang.Integer)
                            {
                                tempLineData[index] = (double)(Integer)tempNativeArray.get(index, null);
                            }
                        }
                        lineData[j][lineNum] = tempLineData;
                    }
                    lineNum++;
                }
                catch (Exception e)
                {
                    // A failing line is logged and skipped so the remaining lines still draw.
                    e.printStackTrace();
                    lineNum++;
                }
            }

            // use the lineData (which contains the x and y points for each line) to update the graph
            getGraph().update(lineData[0], lineData[1]);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void removeExistingParamListeners()
        {

        }

        @Override
        protected void createParamArrayFromConstraints(Constraint updatedConstraint)
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isBusy()
        {
            return this.awaitingUpdate;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Param<?> getParamAt(int row, int column)
        {
            return this.params.length > row && this.params[0].length > column ? this.params[row][column] : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // A null value sends no change request and reports 0.
            if (aValue == null)
                return 0;

            if (rowIndex < this.params.length && columnIndex < POINT_TYPE.length && this.params[rowIndex][columnIndex] != null)
            {
                // Params with a null number constraint are sent unclamped. Any other constraint is
                // treated as a number range, and the value is clamped into it: with range 0..100,
                // a value of 120 becomes 100. aValue must be a Double.
                if (this.params[rowIndex][columnIndex].getConstraint() instanceof ConstraintNumberNull)
                {
                    // do nothing
                }
                else
                {
                    ConstraintNumberRange bounds = (ConstraintNumberRange)this.params[rowIndex][columnIndex].getConstraint();
                    if ((double)aValue < bounds.getMinval().doubleValue())
                        aValue = bounds.getMinval().doubleValue();
                    else if ((double)aValue > bounds.getMaxval().doubleValue())
                        aValue = bounds.getMaxval().doubleValue();
                }

                try
                {
                    // If encoding fails, it is logged and the clamped value is still returned.
                    this.params[rowIndex][columnIndex].requestChange(aValue);
                }
                catch (ParameterEncodingException e)
                {
                    e.printStackTrace();
                }
            }

            return (double)aValue;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getRealValueAt(int row, int column)
        {
            Param<?> p = this.getParamAt(row, column);
            // Each point's param holds its value at element 0. A param with no elements gives
            // null.
            if (p != null && p.getElementCount() > 0)
            {
                return p.getValue(0);
            }
            else
                return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close()
        {
            // Mark closed first so callbacks already queued on the event thread see it and do
            // nothing.
            this.closed = true;
            this.changeTracker.close();
            for (Param<?>[] paramList : this.params)
            {
                for (Param<?> param : paramList)
                {
                    if (param != null)
                    {
                        param.removeParamListener(this);
                        param.removeParamStructureListener(this);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paramChanged(Param<?> param)
        {
            // Point and line updates run on the event thread. A change delivered on any other
            // thread is handed off to the event thread; the re-posted call checks closed again.
            if (this.closed)
                return;

            if (!SwingUtilities.isEventDispatchThread())
            {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        paramChanged(param);
                    }
                });
                return;
            }

            for (int i = 0; i < numGraphPoints; i++)
            {
                for (int j = 0; j < POINT_TYPE.length; j++)
                {
                    if (this.params[i][j] != null && this.params[i][j] == param)
                    {
                        // The param's element 0 must hold an Integer.
                        getGraph().updatePoint(i, j, ((Integer)param.getValue(0)).intValue());
                    }
                }
            }

            updateLineData();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paramChanged(Param<?> param, final int index)
        {
            if (this.closed)
                return;

            if (!SwingUtilities.isEventDispatchThread())
            {
                // changeStart decides whether a hand-off is queued. The queued call reaches
                // changeEnd on the event thread, which completes the pair.
                if (!this.changeTracker.changeStart())
                    return;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        paramChanged(param, index);
                    }
                });
                return;
            }
            if (this.changeTracker.isClosed())
                return;
            this.changeTracker.changeEnd();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue)
        {
            if (this.closed)
                return true;
            // Any structure change rebuilds the graph on the event thread, unless the model has
            // been closed by the time it runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    if (ParamLineGraphModel.this.closed)
                        return;
                    createAndInitGraph(null);
                }
            });
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateAllPoints()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getConfigProperty(String key)
        {
            return ParamViewLineGraph.this.getConfigProperty(key);
        }
    }
}
