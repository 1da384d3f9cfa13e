/*
 * Keeps a spinner's value as an index into an array of NamedChoice entries, and falls back to a
 * temporary NamedChoice when the value matches no entry. setValue resolves its input through
 * indexOf, then moves the selection through setSelectedIndex or, when forced, stores a temp value;
 * either path fires change events to the registered listeners. updateChoices swaps the array and
 * tries to keep the current selection by name. While listeners run during that swap, the
 * updatingChoices flag makes getValue report the carried-over value.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.utils.NamedChoice;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NamedChoiceSpinnerModel implements SpinnerModel, ICanUpdateChoices {
	/**
	 * While true, getValue returns tempValue instead of reading choices, so listeners notified
	 * from updateChoices see the value carried over from the old array.
	 */
	private boolean updatingChoices = false;
	private int selectedIndex;
	/**
	 * Holds a value that is not, or not yet, read from choices; setSelectedIndex clears it
	 * whenever it moves to a new index.
	 */
	private NamedChoice tempValue;
	private NamedChoice[] choices;
	private Set<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();
	
	public NamedChoiceSpinnerModel(Object value, NamedChoice[] choices) {
		this.choices = choices;
		setValue(value);
	}
	
	protected int getNumChoices() {
		return choices.length;
	}

	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * An out-of-range index returns false and changes nothing; selecting the index already held
	 * returns true but fires no event.
	 */
	protected boolean setSelectedIndex(int selectedIndex) {
		if ((selectedIndex<0) || (selectedIndex>=choices.length)) {
			return false;
		} else {
			if (selectedIndex != this.selectedIndex) {
				tempValue = null;
				this.selectedIndex = selectedIndex;
				notifyListeners();
			}
		}
		return true;
	}
	
	public Object getValue() {
		// After a forced value the index is -1, so the temp value is returned; that may be null.
		if (updatingChoices || !isSelectedIndexValid()) {
			return tempValue;
		} else {
			return choices[selectedIndex];
		}
	}
	
	public void setValue(Object value) {
		setValue(value, false);
	}
	
	public NamedChoice getValueAtIndex(int index) {
		if ((index>=0) && (index<choices.length)) {
			return choices[index];
		} else {
			return null;
		}
	}
	
	/**
	 * Lookup order: a NamedChoice matches by equals; a Number matches by intValue against each
	 * choice's getValue, so 2.7 matches a choice valued 2; anything else matches its toString
	 * against value strings first, then names. The first hit wins, and null or no match gives -1.
	 */
	protected int indexOf(Object value) {
		int newIndex;
		String strValue; int numValue;
		
		if (value == null){
			return -1;
		}

		if (value instanceof NamedChoice) {
			for (newIndex=0; newIndex < choices.length; newIndex++) {
				if (choices[newIndex].equals(value)) {
					return newIndex;
				}
			}
			return -1; 
		} else if (value instanceof Number) {
			numValue = ((Number)value).intValue();
			for (newIndex=0; newIndex < choices.length; newIndex++) {
				if (choices[newIndex].getValue() == numValue) {
					return newIndex;
				}
			}
			return -1; 
		} else {
			strValue = value.toString();
			for (newIndex=0; newIndex<choices.length; newIndex++) {
				if (choices[newIndex].getValueString().equals(strValue)) {
					return newIndex;
				}
			}
			for (newIndex=0; newIndex<choices.length; newIndex++) {
				if (choices[newIndex].getName().equals(strValue)) {
					return newIndex;
				}
			}
			return -1;
		}
	}

	/**
	 * Null is ignored and a matching value selects its index. A non-matching value changes nothing
	 * unless force is true and it differs from the current value; then the index becomes -1 and
	 * the value is wrapped, e.g. forcing 7 stores NamedChoice(7, "7").
	 */
	public void setValue(Object value, boolean force) {
		if (value==null) return;
		
		int newIndex = indexOf(value);
		if (newIndex>=0) {			
			setSelectedIndex(newIndex);
		} else {
			if (force && !value.equals(getValue())) {
				// value does not match any choice but we are forcing it, so create a temp value
				selectedIndex = -1;
				if (value instanceof NamedChoice) {
					tempValue = (NamedChoice)value;
				} else if (value instanceof Number) {
					int intValue = ((Number)value).intValue();
					tempValue = new NamedChoice(intValue, Integer.toString(intValue));
				} else {
					tempValue = new NamedChoice(value.toString(), value.toString());
				}
				notifyListeners();
			}
		}
	}
	
	protected void notifyListeners() {
		if (listeners.isEmpty()) return;
		ChangeEvent ce = new ChangeEvent(this);
		// Iterating over a snapshot array lets a listener add or remove listeners during
		// notification without a ConcurrentModificationException.
		for (Object changeListener:listeners.toArray()) {
			((ChangeListener)changeListener).stateChanged(ce);
		}
	}
	
	public Object getNextValue() {
		// With no selection (-1) the next value is the first choice; at the last index it stays on
		// the last, with no wrap-around.
		if (selectedIndex<0){
			return choices[0];
		} else if (selectedIndex>=choices.length-1) {
			return choices[choices.length-1];
		} else {
			return choices[selectedIndex+1];
		}
	}
	
	public Object getPreviousValue() {
		// Both index 0 and the -1 temp state step back to the first choice.
		if (selectedIndex<=0){
			return choices[0];
		} else {
			return choices[selectedIndex-1];
		}
	}
	
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * If a real choice is selected, its name is looked up in newChoices. On a hit the index moves
	 * there, and the new entry is held as tempValue for the notification; on a miss the old choice
	 * becomes tempValue with index -1. A forced temp value is kept as is. After listeners run,
	 * tempValue is cleared only if the index is valid in the new array.
	 */
	public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
		int newIndex;
		
		updatingChoices = true;
		if (isSelectedIndexValid() && tempValue==null) {
			// attempt to find same choice name in new choices, if not found keep the old choice as temp value
			newIndex = indexOfChoiceByName(newChoices, choices[selectedIndex]);
			if (newIndex != -1) {
				selectedIndex = newIndex;
				tempValue = newChoices[selectedIndex];
			} else {
				tempValue = choices[selectedIndex];
				selectedIndex = -1;
			}				
		}
		choices = newChoices;
		notifyListeners();
		if (isSelectedIndexValid()) {
			tempValue = null;
		}
		updatingChoices = false;		
		return true;
	}
	
	/**
	 * Matches by name alone and returns the first hit, or -1.
	 */
	private int indexOfChoiceByName(NamedChoice[] choices, NamedChoice value) {
		for (int i=0; i<choices.length; i++) {
			if (value.getName().equals(choices[i].getName())) {
				return i;
			}
		}
		return -1;
	}
	
	private boolean isSelectedIndexValid() {
		if ((selectedIndex>=0) && (selectedIndex<choices.length)) {
			return true;
		} else {
			return false;
		}
	}
	
}
