package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This Constraint is applied to a string parameter. It simply suggests string
 * values that should be offered to clients.
 * 
 */
public class ConstraintStringStringChoice extends ConstraintString implements Constraint, ConstraintNumber {
    /**
     * The map is keyed by value string. With duplicate value strings, the last choice wins.
     */
    private Map<String, NamedChoice> choiceMap = new HashMap<String, NamedChoice>();
    /**
     * strict is only stored and compared. isValid accepts every number whatever its setting.
     */
    private boolean strict;
    private NamedChoice[] stringChoices;

    /**
     * @param choices
     *            the available choices
     * @param strict
     *            <code>true</code> if values defined in the parameter's
     *            constraint should <em>only</em> contain one of the values in
     *            this set.
     */
    public ConstraintStringStringChoice(final NamedChoice[] choices, final boolean strict) {
        super();
        if (choices == null) {
            throw new NullPointerException("Choices cannot be null");
        }
        this.strict = strict;
        this.stringChoices = new NamedChoice[choices.length];
        // Copying protects the choice order from later changes to the caller's array. The
        // NamedChoice objects themselves are shared.
        System.arraycopy(choices, 0, this.stringChoices, 0, this.stringChoices.length);
        this.populateMap(choices);
    }

    private void populateMap(final NamedChoice[] choices) {
        this.choiceMap.clear();
        for (NamedChoice n : choices) {
            this.choiceMap.put(n.getValueString(), n);
        }
    }

    /**
     * @return true if a strict interpretation of the constraint should be made
     *         (only use values offered)
     */
    public boolean isStrict() {
        return this.strict;
    }

    /**
     * @param strict
     *            true if a strict interpretation of the constraint should be
     *            made (only use values offered)
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * Check this ConstraintStringStringChoice to another to see if they
     * contain the same choice values and names. This allows for smarter
     * checking instead of just checking on instance identity.
     * 
     * @param choice
     *            the other constraint to check against
     * @return true if the two constraints have the same values, false
     *         otherwise
     */
    public boolean isSameChoices(
            final ConstraintStringStringChoice choice) {
        if (choice == null) {
            return false;
        }
        final NamedChoice[] myChoices = this.stringChoices;
        final NamedChoice[] otherChoices = choice.getChoices();

        if ((myChoices != null) && (otherChoices != null)) {
            if (myChoices.length != otherChoices.length) {
                return false;
            }
            for (int i = 0; i < myChoices.length; i++) {
                // The comparison is by position, on both the value string and the name.
                if (!myChoices[i].getValueString().equals(otherChoices[i].getValueString())
                        || !myChoices[i].getName().equals(otherChoices[i].getName())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public NamedChoice[] getChoices() {
        // This returns the held array itself. choiceMap is not rebuilt from it.
        return this.stringChoices;
    }

    public NamedChoice getChoice(int index) {
        return this.stringChoices[index];
    }

    public int getType() {
        // Every instance reports type 6.
        return Constraint.STRING_STRING_CHOICE;
    }

    public String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append("suggested values: ");
        for (int ix = 0; ix < this.stringChoices.length; ix++) {
            if (ix > 0) {
                sb.append(", ");
            }
            sb.append(this.stringChoices[ix]);
        }
        return sb.toString();
    }

    public boolean isValid(Number val) {
        // anything goes
        return true;
    }

    /**
     * Always returns 0.
     * 
     * @see com.tallarix.gear.param.ConstraintNumber#numberValue(java.lang.String)
     */
    public Number numberValue(String text) 
        throws NumberFormatException 
    {
        return 0;
    }

    /**
     * Return a string representation of the specified value.
     */
    public String getStringOf(Number value) 
    {
        return value.toString();
    }
    
    public String getStringOf(String value) {
        NamedChoice myChoice = choiceMap.get(value);
        if (myChoice != null) {
            return myChoice.getName();
        } else {
            // An unknown value is returned unchanged, so a value with no entry is shown as it is.
            return value;
        }
        
    }

    /**
     * Return the closest valid value for this constraint.
     * This simply returns the value unchanged.
     */
    public Number getClosestValue(Number value) {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash covers strict and the choices, the same fields equals compares.
        result = prime * result + (this.strict ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(this.stringChoices);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ConstraintStringStringChoice other = (ConstraintStringStringChoice) obj;
        // Constraints with the same choices but different strictness are not equal.
        if (this.strict != other.strict) {
            return false;
        }
        return this.isSameChoices(other);
    }

}
