/*
 * Presents a fixed set of NamedChoice options as radio or toggle buttons and holds the selected
 * choice as the field's value. initPanel builds the buttons once and tags each with its choice in
 * a "choice" client property, which the button's click listener reads back. Later calls to
 * initPanel only relabel those same buttons through updatePanel. updateChoices swaps in a
 * same-length choice array on the event thread, and updateControls reselects the button whose
 * stored choice equals the value. The radios list, kept in choice order, is walked by setEditable,
 * updateControls, getControls and the foreground listener.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.swingbean.RossToggleButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class EntryFieldRadio extends EntryField<NamedChoice> implements ICanUpdateChoices, IControlArrayEntryField {
	
	/**
	 * theValue must be non-null. It becomes a NamedChoice named by its decimal string, and the
	 * radio is wrapped in an adapter that exposes an Integer value.
	 */
	public static EntryFieldIntToNamedChoice createIntRadio(NamedChoice [] theChoices, Integer theValue,
			boolean horizontal, boolean toggleButton, IControlFormatter cf) {
		EntryFieldRadio efr =  new EntryFieldRadio(theChoices, 
				new NamedChoice(theValue.intValue(), theValue.toString()), horizontal, toggleButton, cf);
		return new EntryFieldIntToNamedChoice(theValue, efr);
	}
	
	public static EntryFieldStringToNamedChoice createStringRadio(NamedChoice [] theChoices, String theValue, 
			boolean horizontal, boolean toggleButton, IControlFormatter cf) {
		// The string is passed as both arguments of the NamedChoice, and the radio is wrapped in
		// an adapter exposing a String value.
		EntryFieldRadio efr = new EntryFieldRadio(theChoices, 
				new NamedChoice(theValue, theValue.toString()), horizontal, toggleButton, cf);
		return new EntryFieldStringToNamedChoice(theValue, efr);		
	}
	
	/**
	 * Indexed in step with radios: updatePanel reads choices[counter] for each pair, so the array
	 * needs at least as many entries as there are buttons.
	 */
	private NamedChoice choices[];

	
	/**
	 * Links a button to the choice it currently represents; updatePanel rewrites the choice when
	 * relabelling.
	 */
	private class ValueRadioPair {
		private JToggleButton button;
		private NamedChoice value;
		public ValueRadioPair(NamedChoice value, JToggleButton button) {
			this.value = value;
			this.button = button;
		}
		public JToggleButton getButton() {
			return button;
		}
		public void setValue(NamedChoice value) {
			this.value = value;
		}
		public NamedChoice getValue() {
			return value;
		}
		
	}	
	private Collection<ValueRadioPair> radios = new LinkedList<ValueRadioPair> ();
	private JPanel thePanel;
	private boolean useToggle = false;
	/**
	 * The button with the largest preferred width. getEditingControl and updateChoices use its
	 * parent chain to tell whether the buttons still sit in thePanel.
	 */
	private JToggleButton widestControl;
	private boolean horizontal;
	private IControlFormatter cf;
	

	public EntryFieldRadio (NamedChoice [] theChoices, NamedChoice theValue,
			boolean horizontal, boolean toggleButton, IControlFormatter cf) {
		super();
		this.cf = cf;
		useToggle = toggleButton;
		this.choices = theChoices;
		this.horizontal = horizontal;
		this.thePanel = new JPanel();
		this.thePanel.setOpaque(false);
		/* Need to handle dynamic changes of foreground color in order to set the buttons
		   to the panel's current foreground color.
		 */
		this.thePanel.addPropertyChangeListener("foreground", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (radios == null)
					return;
				Iterator<ValueRadioPair> it = radios.iterator();
				while (it.hasNext()) {
					ValueRadioPair vrp = it.next();
					JToggleButton jrb = vrp.getButton();
					if ( vrp.getButton().getParent() == null || vrp.getButton().getParent().getParent() != thePanel)
						return;
					if (jrb !=  null)
						jrb.setForeground(thePanel.getForeground());
				}
			}
		});
		// initPanel runs before setEditable and setValue, so the buttons already exist to be
		// enabled and selected.
		initPanel();
		setEditable(true);
		setValue(theValue);
	} 
	
	protected void updatePanel() {
		// Keep the original buttons, just update the labels according to the current choices
		int counter = 0;
		Iterator<ValueRadioPair> it = radios.iterator();
		while (it.hasNext()) {
			ValueRadioPair pair = it.next();
			pair.setValue(choices[counter]);
			pair.getButton().putClientProperty("choice", choices[counter]);
			pair.getButton().setText(cf.removeFormatInfo(choices[counter].getName()));
			String text = pair.getButton().getText();
			if (text != null && !text.isEmpty()) {
				pair.getButton().setToolTipText(text);
			} else {
				pair.getButton().setToolTipText(null);
			}
			pair.getButton().putClientProperty("choice", choices[counter]);
			cf.formatControl(choices[counter].getName(), pair.getButton());
			counter++;
		}
		thePanel.doLayout();
		// Toggle-button panels are resized to their new preferred size after relabelling.
		if (useToggle)
			thePanel.setSize(thePanel.getPreferredSize());
	}

	/**
	 * A zero-size, transparent panel that holds a GridBag cell so its weight can absorb spare
	 * space.
	 */
	private JPanel createSpacer () {
		JPanel panel = new JPanel(); // spacer
		panel.setOpaque(false);
		panel.setMinimumSize(new Dimension(0, 0));
		panel.setMaximumSize(new Dimension(0, 0));
		panel.setPreferredSize(new Dimension(0,0));
		return panel;
	}
	
	protected void initPanel () { // initializes a new panel
		// Once buttons exist only their labels are refreshed, so the button count stays fixed
		// after the first build.
		if (!radios.isEmpty()) {
			updatePanel();
			return;
		}
		NamedChoice theValue = this.getValue();
		widestControl = null;
		radios.clear();
		thePanel.removeAll();
		GridBagLayout gbl = new GridBagLayout();
		thePanel.setLayout(gbl);
		/*  The buttons go into an internal panel with a single-row or single-column GridLayout;
		 *  spacer panels in the outer GridBagLayout take up the remaining space so the
		 *  buttons keep their preferred size.
		 */
		JPanel internalPanel = new JPanel();
		internalPanel.setOpaque(false);
		// Horizontal gives one row of n columns and vertical gives n rows of one column; for
		// example, 3 vertical choices give GridLayout(3, 1).
		int numRows = 1, numCols = 1;
		if (horizontal) {
			numCols = choices.length;
		} else {
			numRows = choices.length;
		}
		// insert internal panel to put the buttons in
		GridLayout gl = new GridLayout(numRows,numCols);
		gl.setHgap(0);
		gl.setVgap(0);
		internalPanel.setLayout(gl);
		// For vertical toggles, a spacer at column 0 with weightx 1.0 shares spare width with the
		// spacer at (2, 2).
		if (!horizontal && useToggle) {
			thePanel.add(createSpacer(), new GridBagConstraints(0, 0,      1, 1, 1.0, 0.0, 
		            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
		            new Insets(0, 0, 0, 0), 0, 0));
		}
		thePanel.add(internalPanel,new GridBagConstraints(1, 1,      1, 1, 0.0, 0.0, 
	            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
	            new Insets(0, 0, 0, 0), 0, 0));	
		thePanel.add(createSpacer(), new GridBagConstraints(2, 2,      1, 1, 1.0, 1.0, 
	            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
	            new Insets(0, 0, 0, 0), 0, 0));
		for (int i = 0; i < choices.length; i++) {
			final JToggleButton radioButton;
			if (useToggle) {
				radioButton = new RossToggleButton(cf.removeFormatInfo(choices[i].getName()), choices[i].equals(theValue));
			}
			else {
				radioButton = new JRadioButton(cf.removeFormatInfo(choices[i].getName()), choices[i].equals(theValue));
				radioButton.setOpaque(false);
			}
			String bt = radioButton.getText();
			if (bt != null && !bt.isEmpty()) {
				radioButton.setToolTipText(radioButton.getText());
		
			}
			else {
				radioButton.setToolTipText(null);
			}
			cf.formatControl(choices[i].getName(), radioButton);

			// The minimum size is pinned to the preferred size so layouts cannot shrink a button
			// below its label.
			radioButton.setMinimumSize(radioButton.getPreferredSize());
			if (widestControl == null || widestControl.getPreferredSize().getWidth() < radioButton.getPreferredSize().getWidth())
				widestControl = radioButton;
			radioButton.addActionListener(new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					NamedChoice choiceValue = null;
					// The choice is read from the client property, not the captured choices[i], so
					// after updatePanel relabels a button its click reports the new choice.
					Object choice = radioButton.getClientProperty("choice");
					if (choice instanceof NamedChoice) {
						choiceValue = (NamedChoice)choice;
					}
					radioButton.setSelected(true);
					if (radioButton.isSelected()) {
						// The value is stored only when the choice differs, so clicking the
						// current choice again changes nothing.
						if (choiceValue != null && ! choiceValue.equals(EntryFieldRadio.this.getValue())) {
							EntryFieldRadio.this.setValue(choiceValue, true);
						}
					}
				}
			});
			radioButton.putClientProperty("choice", choices[i]);
			radios.add(new ValueRadioPair (choices[i], radioButton));
			internalPanel.add(radioButton);
		}
		thePanel.revalidate();
		thePanel.repaint();
	}
	
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#setEditable(boolean)
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		Iterator<ValueRadioPair> it = radios.iterator();
		while ( it.hasNext() ) {
			ValueRadioPair vrp = it.next();
			vrp.getButton().setEnabled(editable);
		}
	}
	
	@Override
	protected void setAppropriateBorder() {
	}
	
	@Override
	public JComponent getControl() {
		return thePanel;
	}


	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.ICanUpdateChoices#updateChoices(com.tallarix.common.oglml.utils.NamedChoice[], int)
	 */
	@Override
	public boolean updateChoices(final NamedChoice[] newChoices, int indexHint) {
		// Horizontal radio buttons placed in thePanel are refused, and the caller gets false.
		if (horizontal && !useToggle && widestControl != null && widestControl.getParent() != null
					&& widestControl.getParent().getParent() == thePanel) {
				return false; // horizontal radio buttons are not updated in place
		};
		// Only same-length arrays are accepted because updatePanel reuses the existing buttons by
		// index; for example, 3 buttons and 4 new choices return false and change nothing.
		boolean canUpdate = newChoices.length == choices.length;
		if (canUpdate ) {
			// The array swap, relabelling and reselection are all queued on the event thread, and
			// true is returned before they run.
			SwingUtilities.invokeLater(new Runnable() { public void run() {
					choices = newChoices; // can't do this off EDT without synchronization
					initPanel();
					updateControls();
				}
			});
		}
		return canUpdate;
	}


	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#getEditingControl()
	 */
	@Override
	public JComponent getEditingControl() {
		// A vertical radio layout returns the whole panel, a horizontal radio layout returns the
		// widest button, and toggle buttons return null.
		if (!horizontal && !useToggle && widestControl != null && widestControl.getParent() != null
				&& widestControl.getParent().getParent() == thePanel)
			return thePanel;
		if (!useToggle)
			return widestControl;
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#getSetting()
	 */
	@Override
	public String getSetting() {
		NamedChoice value = getValue();
		// Returns the value string of the choice equal to the current value, or "0" when none
		// matches.
		for (int i=0; i<choices.length; i++) {
			if (choices[i].equals(value)) {
				return choices[i].getValueString();
			}
		}
		return "0";
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#updateControls()
	 */
	@Override
	public void updateControls() {
		NamedChoice theValue = this.getValue();
		Iterator <ValueRadioPair> it = radios.iterator();
		while ( it.hasNext() ) {
			ValueRadioPair pair = it.next();
			// Selects the button whose stored choice equals the value and deselects every other
			// one; each stored choice must be non-null.
			if (pair.getValue().equals(theValue)) {
				pair.getButton().setSelected(true);
			}
			else
				pair.getButton().setSelected(false);
		}
	}

	/**
	 * @see com.tallarix.gear.uitools.IControlArrayEntryField#getControls()
	 */
	@Override
	public JComponent[] getControls() {
		// The array follows the radios list order, which is the choice order.
		if (radios != null) {
			JComponent [] retControls = new JComponent[radios.size()];
			int counter = 0;
			Iterator <ValueRadioPair> it = radios.iterator();
			while ( it.hasNext() ) {
				ValueRadioPair pair = it.next();				
				retControls[counter] = pair.getButton();
				counter++;
			}
			return retControls;
		}
		return null;
	}
}
