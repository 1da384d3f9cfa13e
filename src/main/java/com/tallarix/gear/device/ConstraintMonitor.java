package com.tallarix.gear.device;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.param.AbstractConstraint;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.IConstraintChangeListener;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;

import java.util.Map;

/**
 * Ties a parameter to a constraint backed by an ExternalObject. When that object changes, the
 * owner loads a new constraint, the listener gets the replacement, and the parameter is told about
 * the change.
 */
public class ConstraintMonitor implements ExternalObjectListener, IMustBeClosed
{

    /**
     * This class stores both the constraint object being held, and optionally a hashtable of new
     * default parameter options (if the constraint also contains default parameter options).
     * 
     * 
     */
    public static class ConstraintFetchResult
    {
        // The constraint that was fetched
        @SuppressWarnings("rawtypes")
        private Constraint constraint;
        // The External object that generated this constraint
        private ExternalObject externalObject;
        // Default parameter options delivered with the constraint.
        private Map<String, String> parameterOptions;

        /** Empty constructor. */
        public ConstraintFetchResult()
        {
        }

        /**
         * Constructor that stores the parameters.
         * 
         * @param constraint the constraint object this object refers to.
         * @param externalObject the external object this constraint is based on.
         */
        @SuppressWarnings("rawtypes")
        public ConstraintFetchResult(Constraint constraint, ExternalObject externalObject)
        {
            this.constraint = constraint;
            this.externalObject = externalObject;
            // Only an AbstractConstraint can carry the external object, so other constraint types
            // are stored unchanged.
            if (constraint != null && externalObject != null && constraint instanceof AbstractConstraint)
            {
                // Set the external object for the given abstract constraint piece...
                ((AbstractConstraint<?>) constraint).setExternalObject(externalObject);
            }
        }

        /**
         * Set the parameter options for the constraint (if needed). These contain a new default
         * value to use within a parameter.
         * 
         * @param parameterOptions a map of the new constraint options.
         */
        public void setParamOptions(Map<String, String> parameterOptions)
        {
            // May stay null when the constraint brings no default options, and getParameterOptions
            // then returns null.
            this.parameterOptions = parameterOptions;
        }

        /**
         * Return the parameter options table.
         * 
         * @return Map<String, String> the parameter options table.
         */
        public Map<String, String> getParameterOptions()
        {
            return parameterOptions;
        }

        /**
         * Get the constraint object stored in this class.
         * 
         * @return the constraint.
         */
        @SuppressWarnings("rawtypes")
        public Constraint getConstraint()
        {
            return constraint;
        }

        /**
         * Add a new constraint object to this class (replacing the original).
         * 
         * @param constraint the new constraint to set.
         */
        @SuppressWarnings("rawtypes")
        public void setConstraint(Constraint constraint)
        {
            this.constraint = constraint;
        }

        /**
         * Returns the External Object used to generate this constraint, may be null.
         * 
         * @return the external object this constraint is tied to.
         */
        public ExternalObject getExternalObject()
        {
            return externalObject;
        }

        /**
         * Set the external object this class was generated from.
         */
        public void setExternalObject(ExternalObject externalObject)
        {
            this.externalObject = externalObject;
        }

    }

    /** Constraint object associated with this class. */
    @SuppressWarnings("rawtypes")
    private Constraint c;

    /** Parameter associated with this constraint... */
    private Param<?> p;

    /** The listener that will be notified if the constraint has requested it! */
    private IConstraintChangeListener l;

    /**
     * This is volatile so that a close on one thread stops externalObjectChanged on another thread
     * from acting.
     */
    private volatile boolean closed = false;

    /**
     * Class to hold a reference to a parameter and a constraint object. Used to help constraints
     * get around with devices that send new constraint settings as the device udpates itself.
     * 
     * @param p the parameter to tie this constraint to.
     * @param c the constraint to monitor.
     */
    public ConstraintMonitor(Constraint c, Param<?> p)
    {
        // The parameter itself acts as the constraint change listener.
        this(c, p, p);
    }

    /**
     * Class to hold a reference to a parameter and a constraint object. Used to help constraints
     * get around with devices that send new constraint settings as the device udpates itself.
     * 
     * @param p the parameter to tie this constraint to.
     * @param c the constraint to monitor.
     * @param l the listener to notify if the constraint wants to be replaced
     */
    @SuppressWarnings("rawtypes")
    public ConstraintMonitor(Constraint c, Param<?> p, IConstraintChangeListener l)
    {

        // Early exit...
        if (c == null)
        {
            // With a null constraint, all fields stay null and nothing is registered, so close
            // later returns at its own null check.
            return;
        }

        this.l = l;
        this.c = c;
        this.p = p;

        // Only a constraint backed by an external object is monitored. Without one, the references
        // are kept but no listeners are registered.
        ExternalObject obj = c.getExternalObject();

        if (obj == null)
        {
            return;
        }

        // Listen to changes to the parameter.
        p.addConstraintDependency(this);

        // Add a listener to the external object associated with this constraint if there is one...
        obj.addExternalObjectListener(this);
    }

    /**
     * Return the parameter associated with this constraint.
     * 
     * @return the parameter associated with this constraint monitor.
     */
    public Param<?> getParam()
    {
        return p;
    }

    /**
     * Return the constraint change listener associated with this monitor.
     * 
     * @return IConstraintChangeListener the listener being notified on constraint changes.
     */
    public IConstraintChangeListener getListener()
    {
        return l;
    }

    /**
     * Returns the current constraint, which externalObjectChanged may have replaced since
     * construction.
     */
    @SuppressWarnings("rawtypes")
    public Constraint getConstraint()
    {
        return c;
    }

    @Override
    public void close()
    {
        // Only close once...
        if (closed)
        {
            return;
        }
        // The flag is set first, so a second close, or a change event arriving later, returns
        // early.
        closed = true;

        // Early exit...
        if (c == null)
        {
            return;
        }

        // Mirrors the constructor: listeners were only registered when the constraint had an
        // external object.
        ExternalObject obj = c.getExternalObject();

        if (obj == null)
        {
            return;
        }

        p.removeConstraintDependency(this);
        obj.removeExternalObjectListener(this);
    }

    /**
     * Fetch a constraint object given a new external object to look at.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void externalObjectChanged(ExternalObject object)
    {
        // We can ignore this if closed or if the object is missing or invalid...
        if (closed || object == null || !object.isValid())
        {
            return;
        }

        if (p != null)
        {
            ParamOwner owner = p.getParamOwner();

            // Precision stays 0 for parameter types other than numbers and strings.
            int precision = 0;

            // We want to include the correct precision field!
            if (p instanceof ParamNumber)
            {
                precision = ((ParamNumber) p).getPrecisionFieldValue();
            }
            else if (p instanceof ParamString)
            {
                precision = ((ParamString) p).getPrecision();
            }

            // Get the new "fetch result"
            ConstraintFetchResult loadedConstraint = owner.loadExternalConstraint(object, p.getType(), precision);

            // A null result leaves the constraint as it was and the parameter is only notified. If
            // the listener's replaceConstraint returns 0, the method returns before the parameter
            // is notified, so no new value propagates.
            if (loadedConstraint != null)
            {
                // We want to replace the existing constraint with this one!
                Constraint oldConstraint = null;

                // The old and new constraint are read and written under this monitor's lock as one
                // step.
                synchronized (this)
                {
                    oldConstraint = c;
                    c = loadedConstraint.getConstraint();
                }

                // Need to register as setting the new value to the parameter.
                if (l.replaceConstraint(oldConstraint, loadedConstraint.getConstraint()) == 0)
                {
                    // Need to avoid "new value" propagation on the parameter.
                    return;
                }
            }
        }

        // Need to update the parameter since it resides on an external object that was
        // updated at some point.
        p.externalObjectChanged(object);
    }

}
