/*
 * Models 16-bit and 32-bit integer parameters on top of ParamNumber, with real precision fixed at
 * zero. doSingleCast converts booleans, numbers and strings, and may resolve a choice name to its
 * number through the current ConstraintIntChoice. The constructors chain into one protected
 * constructor that links an optional base and then calls initComplete. replaceConstraint swaps
 * choice, alarm-table and range constraints and reports each swap to listeners through the
 * listener manager, while getConstraint never returns null because it falls back to a shared
 * default.
 */
package com.tallarix.gear.param;

/**
 * Parameter implementation for Integer (16-bit and 32-bit).
 * Real Precision is not used.
 */
public class ParamInt extends ParamNumber
{
    /**
     * Shared fallback returned by getConstraint whenever no constraint has been set.
     */
    public static final ConstraintNumber DEFAULT_CONSTRAINT = new ConstraintIntNull();
    public static final int DATA_SIZE_INT16 = 2;
    public static final int DATA_SIZE_INT32 = 4;

    @Override
    public Number doSingleCast(Object value) throws ParameterEncodingException
    {
        // Boolean is tested first: true maps to 1 and false to 0. Any other non-Integer Number is
        // truncated by intValue, so 3.9 becomes 3.
        if( value instanceof Boolean) {
            return ((Boolean)value) ? 1 : 0;
        } else if (value instanceof Integer) {
            return (Integer)value;
        } else if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (value instanceof String) {
            // Check for Choice conversion matches.
            Constraint c = getConstraint();
            String string = value.toString();
            // Only strings that are not plain optionally negative digit runs are looked up as
            // choice names. For example, "-12" skips the lookup and parses to -12, while "Off" is
            // passed to numberValue when the constraint is a ConstraintIntChoice.
            if (!string.matches("^\\Q-\\E?\\d+$") && (c instanceof ConstraintIntChoice)) {
                Number num = ((ConstraintIntChoice)c).numberValue(string);
                if( num != null) {
                    return num.intValue();
                }   
            }
            // This is reached when no choice matched. A string such as "Off" with no matching
            // choice fails here and is rethrown as ParameterEncodingException.
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                throw new ParameterEncodingException(value + " is not an integer" + " (" + getOid() + ")");
            }
        } else if( value == null) {
            // A null input yields 0.
            return 0;
        }
        throw new ParameterEncodingException(value + " is not an integer" + " (" + getOid() + ")");
    }

    /**
     * Static utility returns <code>true</code> if the widgetHint indicates
     * a choice widget.
     * 
     * <p>Note: This method does not verify that a Constraint exists.</p> 
     * 
     * @param widgetHint the widget hint
     * @return <code>true</code> if an appropriate widget hint
     */
    public static boolean isChoiceWidget( int widgetHint) {
        // The result depends only on the hint value; a hint outside this list, such as a progress
        // bar, returns false.
        if( (widgetHint == ParamNumber.WIDGET_BUTTON_NO_PROMPT ||
             widgetHint == ParamNumber.WIDGET_BUTTON_PROMPT ||
             widgetHint == ParamNumber.WIDGET_BUTTON_TOGGLE ||
             widgetHint == ParamNumber.WIDGET_CHECKBOX  ||
             widgetHint == ParamNumber.WIDGET_COMBO_BOX  ||
             widgetHint == ParamNumber.WIDGET_FILE_DOWNLOAD ||
             widgetHint == ParamNumber.WIDGET_RADIO_HORIZONTAL  ||
             widgetHint == ParamNumber.WIDGET_RADIO_TOGGLE_BUTTONS ||
             widgetHint == ParamNumber.WIDGET_RADIO_VERTICAL ||
             widgetHint == ParamNumber.WIDGET_TREE ||
             widgetHint == ParamNumber.WIDGET_TREE_POPUP ||
             widgetHint == ParamNumber.WIDGET_LIST)) {
           return true;
        }
        return false;
    }


    protected ParamInt(ParamOwner device, String pname, ObjectID poid, Integer paccess, 
            int dataType, Integer widgetHint, Number[] pval, Integer precision, ConstraintNumber pcon,
            ParamInt base) {
        super(device, pname, poid, paccess, dataType, widgetHint, pval, precision, pcon);
        if( base != null) {
            setBase(base);
        }
        // Called last, once any base link is set.
        this.initComplete();
    }

    public ParamInt(ParamOwner device, String pname, ObjectID poid, Integer paccess, 
            int dataType, Integer widgetHint, Number[] pval, Integer precision, ConstraintNumber pcon) {
        this( device, pname, poid, paccess, dataType, widgetHint, pval, precision, pcon, null);

    }

    /**
     * A new ConstraintIntNull is created per parameter here rather than reusing
     * DEFAULT_CONSTRAINT.
     */
    public ParamInt(ParamOwner device, String pname, ObjectID poid, Integer paccess, 
            int dataType, Integer widgetHint, Number[] pval, Integer precision) {
        this( device, pname, poid, paccess, dataType, widgetHint, pval, precision, new ConstraintIntNull());
    }

    /**
     * Always zero for integers, whatever precision was passed to the constructor.
     */
    @Override
    public int getRealPrecision() {
        return 0;
    }
    
    /**
     * Returns <code>true</code> if this Parameter is an array, 
     * or has more than one value.
     * 
     * @return <code>true</code> if an array parameter 
     */
    @Override
    public boolean isArrayParameter() {
        // An INT16 or INT32 array type counts as an array even with one element.
        return (getElementCount() > 1 
                || getType() == Param.INT16_ARRAY_PARAM
                || getType() == Param.INT32_ARRAY_PARAM);
    }
    
    /**
     * Integer parameters are also UI-only for certain widget hints
     * or an AlarmTable constraint.
     */
    @Override
    public boolean isUIOnly()
    {
        int widget = getWidgetHint();
        // These are checked on top of the superclass rules, so any parameter the superclass treats
        // as UI-only stays UI-only.
        if( super.isUIOnly() || 
            widget == ParamNumber.WIDGET_ARRAY_HEADER_HORIZONTAL ||
            widget == ParamNumber.WIDGET_ARRAY_HEADER_VERTICAL ||
            widget == ParamNumber.WIDGET_PROGRESS_BAR ||
            widget == ParamNumber.WIDGET_AUDIO_METER ||
            (this.getConstraint() instanceof AlarmTable))
        {
            return true;
        }
        return false;
    }


    @Override
    public ConstraintNumber getConstraint() {
        ConstraintNumber c = super.getConstraint();
        if( c==null) {
            c = DEFAULT_CONSTRAINT;
        }
        return c;
    }

    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
        // For choice swaps the constraint is replaced only when the old one is the current
        // instance or lists the same choices as the current one. Listeners are notified with
        // "Choices" either way, so 0 can be returned even when nothing was replaced.
        if( (oldConstraint instanceof ConstraintIntChoice) && (newConstraint instanceof ConstraintIntChoice)) {
            Constraint current = getConstraint();
            if( (oldConstraint == this.getConstraint())  
                    || (current instanceof ConstraintIntChoice) && ((ConstraintIntChoice)oldConstraint).isSameChoices((ConstraintIntChoice)current)) {
                this.setConstraint((ConstraintIntChoice)newConstraint);
            }
            if( !this.getListenerManager().fireParamStructureChanged(this, "Choices", oldConstraint, newConstraint)) {
                return 2;
            }
            return 0;
        } else if( (oldConstraint instanceof ConstraintStringChoice) && (newConstraint instanceof ConstraintStringChoice)) {
            Constraint current = getConstraint();
            if( (oldConstraint == this.getConstraint())  
                    || (current instanceof ConstraintStringChoice) && ((ConstraintStringChoice)oldConstraint).isSameChoices((ConstraintStringChoice)current)) {
                this.setConstraint((ConstraintStringChoice)newConstraint);
            }
            if( !this.getListenerManager().fireParamStructureChanged(this, "Choices", oldConstraint, newConstraint)) {
                return 2;
            }
            return 0;
        } else if( (oldConstraint instanceof AlarmTable) && (newConstraint instanceof AlarmTable)) {
            this.setConstraint((AlarmTable)newConstraint);
            if( this.getListenerManager().fireParamStructureChanged(this, "Descriptor", oldConstraint, newConstraint)) {
                return 0;
            }
            return 2;   // not handled
    
        } else if( (oldConstraint instanceof ConstraintIntRange) && (newConstraint instanceof ConstraintIntRange)) {
            this.setConstraint((ConstraintIntRange)newConstraint);
            if( this.getListenerManager().fireParamStructureChanged(this, "Descriptor", oldConstraint, newConstraint)) {
                return 0;
            }
            return 2;   // not handled
    
        }
        // Mismatched pairs, such as a range replaced by a choice, fall through to the superclass.
        return super.replaceConstraint(oldConstraint, newConstraint);
    }

    /**
     * Utility returns <code>true</code> if this parameter data type 
     * is a 32-bit integer type.
     * 
     * @return <code>true</code> if a 32-bit integer type
     */
    protected boolean isInt32() {
        // Both the scalar and the array 32-bit types count. Any other type, including the 16-bit
        // ones, returns false.
        if( getType() == Param.INT32_ARRAY_PARAM
         || getType() == Param.INT32_PARAM) {
            return true;
        }
        return false;
    }

    @Override
    public Param<Number> createLinkedCopy(ParamOwner owner, ObjectID newID,
            Integer updatedType, boolean linkBaseValue) {
        // The copy keeps the name and type unless updatedType is given, leaves access, widget
        // hint, precision and constraint null, and uses this parameter as its base.
        try {
            ParamInt copy = new ParamInt(owner,
                    this.getName(), newID, null,
                    updatedType != null ? updatedType.intValue() : this.getType(), null,
                    linkBaseValue ? null : this.doArrayCast(this.getValue()), null, null, 
                    this);
            return copy;
        } catch (ParameterEncodingException e) {
        }
        return null;
    }

}
