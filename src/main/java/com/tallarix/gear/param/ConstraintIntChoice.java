package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines enum-like constraint that uses int values,
 * optionally with an associated String name.
 */
public class ConstraintIntChoice extends AbstractConstraint implements ConstraintNumber
{
    /**
     * Maps each choice value to its position in permitted. If two choices share a value, the later
     * position wins because put overwrites.
     */
    private Map<Integer,Integer> choiceIndices = new HashMap<Integer, Integer>();
    private NamedChoice [] permitted;

    public int getType() { return Constraint.CHOICE_CONSTRAINT; }

    /**
     * A null array is replaced by a single choice of value 0 named "zero", so permitted is never
     * null. An empty array is kept as it is.
     */
    public ConstraintIntChoice (NamedChoice [] choices)
    {
        if (choices != null) {
            this.permitted = choices;
        } else {
            this.permitted = new NamedChoice[1];
            permitted[0] = new NamedChoice(0, "zero");
        }
        // The index map must be built after permitted is settled, so that it indexes the same
        // array that the other methods read.
        populateMap(permitted);
    }

    private void populateMap(NamedChoice [] choices)
    {
        choiceIndices.clear();
        for (int i = 0; i < choices.length; i++)
        {
            choiceIndices.put(choices[i].getValue(), i);
        }
    }

    /**
     *
     * @return the number of possible valid values
     */
    public int getChoiceCount()
    {
        return permitted.length;
    }


    public String getDescription()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("permitted values: ");
        for (int ix = 0; ix < this.permitted.length; ix++) {
            if (ix > 0) {
                sb.append(", ");
            }
            sb.append(this.permitted[ix]);
        }
        return sb.toString();
    }

    public boolean isValid(Number valObj)
    {
        int val = valObj.intValue();
        for (int ix = 0; ix < this.permitted.length; ix++) {
            if (permitted[ix].equals(val)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Return permitted values for this int choice.
     * @return array of NamedChoice values.
     */
    public NamedChoice[] getChoices()
    {
    	return this.permitted;
    }

    public Number numberValue(String choice)
    {
        for (int ix = 0; ix < this.permitted.length; ix++) {
            if (permitted[ix].equals(choice)) {
                return permitted[ix].getValue();
            }
        }
        // Text that matches no choice yields the first choice's value. An empty choice array
        // throws here.
        return permitted[0].getValue();
    }
    
    /**
     * Return the index of the specified value in the list of
     * permitted values, or 0 if the value is not in that list.
     */
    public int getChoice(int value) {
        Integer index = choiceIndices.get(value);
        if (index != null) {
            return index;
        }
        return 0;
    }

    public String getStringOf(Number value)
    {
        if (value == null) {
            return null;
        }
        // Because getChoice maps unlisted values to 0, an unlisted value is shown with the first
        // choice's name. For example, choices {5,7} show 9 as the name of 5.
        int choice = getChoice(value.intValue());
        if (choice >= 0 && choice < this.permitted.length)
        {
            return this.permitted[choice].getName();
        }
        // Reached only when permitted is empty, since every index from the map lies inside the
        // array.
        return value.toString();
    }

    public Number getClosestValue(Number valObj) {
        int val = valObj.intValue();
        for (int ix = 0; ix < this.permitted.length; ix++) {
            if (permitted[ix].equals(val)) {
                return permitted[ix].getValue();
            }
        }
        // Guards an empty choice array, where 0 is returned instead of indexing.
        if (this.permitted.length > 0) {
            return permitted[0].getValue();
        }
        return 0;
    }
    
    /**
     * Check this ConstraintIntChoice to another to see if they contain the same choice
     * values and names. This allows for smarter checking instead of just checking
     * on instance identity.
     * 
     * @param choice the other constraint to check against
     * @return true if the two constraints have the same values, false otherwise
     */
    public boolean isSameChoices(final ConstraintIntChoice choice) {
    	if (choice == null) {
    		return false;
    	}
    	final NamedChoice[] myChoices = this.permitted;
    	final NamedChoice[] otherChoices = choice.getChoices();
    	
    	if ((myChoices != null) && (otherChoices != null)) {
    		if (myChoices.length != otherChoices.length) {
    			return false;
    		}
    		for (int i = 0; i < myChoices.length; i++) {
    			final boolean isChoiceSameName = this.sameName(myChoices[i].getName(), otherChoices[i].getName());
    			if ((myChoices[i].getValue() != otherChoices[i].getValue())
    					|| !isChoiceSameName) {
    				return false;
    			}
    		}
    		return true;
    	}
    	return false;
    }
    
    /**
     * Helper for isSameChoices to check for equality of the names of the choices.
     * 
     * @param str1 first name
     * @param str2 second name
     * @return true if strings are equal, false otherwise
     */
    private boolean sameName(final String str1, final String str2) {
    	if (str1 == null) {
    		return str2 == null;
    	}
    	return str1.equals(str2);
    }
    
    /**
     * Hashcode follows equals() and isSameChoices()
     */
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + Arrays.hashCode(permitted);
    	return result;
    }
    
    /**
     * Two ConstraintIntChoice objects are equal if they have identical instances or 
     * if they are not null and have the same choice values. Checking choice values is done
     * by isSameChoices().
     */
    @Override
    public boolean equals(final Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	if (obj == null) {
    		return false;
    	}
    	// The exact class is required, so a subclass instance is never equal to a plain
    	// ConstraintIntChoice.
    	if (this.getClass() != obj.getClass()) {
    		return false;
    	}
    	final ConstraintIntChoice other = (ConstraintIntChoice) obj;
    	return this.isSameChoices(other);
    }
}
