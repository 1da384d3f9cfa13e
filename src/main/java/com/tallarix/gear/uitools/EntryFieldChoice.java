/*
 * Edits an Integer by picking a NamedChoice in a combo box with strict Glazed Lists auto-complete,
 * wrapped in a ComboTextPanel that serves as both control and editing control. A user selection
 * reaches the action listener, which calls setValue with validation and notification.
 * updateControls maps the stored value back onto a choice, falling back to an "Invalid Selection"
 * entry kept just after the real choices.
 */
package com.tallarix.gear.uitools;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class EntryFieldChoice extends EntryField<Integer> implements ICanUpdateChoices {

	private ComboTextPanel newBoxPanel;
	private NamedChoice[] choices;
	private JComboBox comboBox;
	private IControlFormatter cf;
	private AutoCompleteSupport s;
	
	public EntryFieldChoice(NamedChoice [] theChoices, Integer theValue, IControlFormatter cf) {
		this.cf = cf;
		this.choices = theChoices;
		this.comboBox = new JComboBox<>(new DefaultComboBoxModel(choices));
		this.s = AutoCompleteSupport.install(comboBox,
				GlazedLists.eventListOf(choices));
		s.setStrict(true);
		
		// The panel must exist before setEditable, because the override forwards the flag to it.
		this.newBoxPanel = new ComboTextPanel(comboBox, cf);
		setEditable(true);
		setValue(theValue);
		// The listener is added after the initial setValue, so selecting the first value does not
		// reach it. Later selections made by updateControls are dropped as well, because setValue
		// returns early on the event dispatch thread while controls are updating.
		comboBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				Object item = comboBox.getSelectedItem();
				if (item instanceof NamedChoice) {
					int newValue = ((NamedChoice)item).getValue();
					if (newValue != getValue())
						setValue(newValue, true);
				}
			}
		});
	}
	
	
	@Override
	public boolean updateChoices(final NamedChoice[] newChoices, final int indexHint) {
		
		// Off the event dispatch thread the call reposts itself and returns true before the swap
		// has run.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateChoices(newChoices, indexHint);
					return;
				}
			});
		} else {
			s.uninstall();
			choices = newChoices;
			comboBox.setModel(new DefaultComboBoxModel<>(choices));
			this.s = AutoCompleteSupport.install(comboBox,
					GlazedLists.eventListOf(choices));

			// Reselects the current value in the new list, showing the invalid entry if the value
			// no longer matches.
			updateControls();
		}
		return true;
	}
	
	@Override
	public void setEditable(boolean editable) {

		super.setEditable(editable);
		newBoxPanel.setEditable(editable);
	}


	
	@Override
	public JComponent getControl() {
		return newBoxPanel;
	}

	@Override
	public void updateControls() {

		NamedChoice selectedChoice = null;
		Number data = getValue();
		if (data == null)
			return;
		
		// use map if bottleneck
		// even so, it allows duplicate names to be displayed
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equals(data.intValue())) {
				selectedChoice = choices[i];
				break;
			}
		}
		
		// There are three cases. An unselected match drops any placeholder and is selected. No
		// match replaces the placeholder at index choices.length. An already selected match only
		// drops the placeholder. For example, with three choices and value 9, "Invalid Selection
		// (9)" sits at index 3 until a matching value removes it.
		if (comboBox.getSelectedItem() != selectedChoice && selectedChoice != null) {
			// drop the extra "invalid" entry if present
			if (comboBox.getItemCount() > choices.length) {
				s.getItemList().remove(choices.length);
			}
			comboBox.setSelectedItem(selectedChoice);
		} else if (selectedChoice == null) {
			selectedChoice = new NamedChoice(data.intValue(), "Invalid Selection (" + data + ")");
			
			// append an "invalid" entry after the real choices
			if (s.getItemList().size() > choices.length)
				s.getItemList().remove(choices.length);
			s.getItemList().add(choices.length, selectedChoice);

			comboBox.setSelectedItem(selectedChoice);
		} else {
			if (comboBox.getItemCount() > choices.length) {
				s.getItemList().remove(choices.length);
			}
		}
		
		if (selectedChoice != null) {
			// The panel shows the name with the formatter's markup removed, while the marked-up
			// name goes to formatControl for both the panel and the combo box.
			newBoxPanel.setText(cf.removeFormatInfo( selectedChoice.getName()));
			cf.formatControl(selectedChoice.getName(), newBoxPanel);
			cf.formatControl(selectedChoice.getName(), comboBox);
		} else 
			newBoxPanel.setText("Invalid Selection (" + data + ")");
		
		adjustCaret();
	}

	protected void adjustCaret() {
		if (comboBox == null)
			return;
		//ASSUME the editor is there
		Component editor = comboBox.getEditor().getEditorComponent();
		// Moves the caret to the start only when the user is not typing in the editor.
		if (editor != null && !editor.hasFocus() && editor instanceof JTextField ){
			
			((JTextField)editor).setCaretPosition(0);
		}
	}

	@Override
	protected void setAppropriateBorder() {
		Number data = getValue();
		if (data != null) {
			int selectedIndex = -1;
			for (int i = 0; i < choices.length; i++) {
				if (choices[i].equals(data.intValue())) {
					selectedIndex = i;
					break;
				}
			}
	        // A formatted choice name skips the inherited editable or disabled colouring; with no
	        // value or no match, that colouring applies.
	        if (selectedIndex>=0 && 
	        		selectedIndex<choices.length &&
        			this.cf.containsFormatting(choices[selectedIndex].getName())) {
        		// if this is a formatted return so super's
        		//   setAppropriateBorder doesn't get called
	        	// return will prevent setting the combo box and text box
	        	//  border
	        	return;
	        }
		} 
		super.setAppropriateBorder();		
	}


	@Override
	public JComponent getEditingControl() {
		return newBoxPanel;
	}

	@Override
	public String getSetting() {
		Integer value = getValue();
		for (int i = 0; i < choices.length; i++) {
			// Returns the first matching choice's value, or "0" when nothing matches.
			if (choices[i].equals(value)) {
				return String.valueOf(choices[i].getValue());
			}
		}
		return String.valueOf(0);
	}

	@Override
	public void commitEdit() {
		// Committing only closes the popup, since the value was already set when the selection
		// fired.
		comboBox.hidePopup();
		
	}




}
