/*
 * Fills one row of a data view layout, either with a horizontal rule or with a blank spacer, and
 * keeps an optional label that it closes along with itself.
 */
package com.tallarix.gear.dashlight;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class DataViewSeparator implements DataView {
	private JComponent control;
	private LabelInfo label;
	private int fillHint;

	/**
	 * Both branches use FILL_HORIZONTAL, so the choice of drawLine changes only what is drawn, not
	 * how the row is placed.
	 */
	public DataViewSeparator( LabelInfo labelInfo, boolean drawLine ) {
		label = labelInfo;
		if ( drawLine ) {
			fillHint = DataView.FILL_HORIZONTAL;
			final JPanel pan = new JPanel( new GridBagLayout());
			pan.setOpaque( false );
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// A horizontal fill with weightx 1.0 stretches the separator across the full width of
			// the panel.
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets( 0, 0, 0, 0 );
			final JSeparator sep = new JSeparator();
			// Sets the basic separator UI explicitly instead of the separator UI from the
			// installed look and feel.
			sep.setUI( new BasicSeparatorUI());
			pan.add( sep, gbc );
			control = pan;
		} else {
			// A label holding a single space gives the row text height without showing anything
			// visible.
			control = new JLabel(" ");
			fillHint = DataView.FILL_HORIZONTAL;
		}
	}

	@Override
	public void close() {
		if ( label != null )
			label.close();
	}

	@Override
	public JComponent getControl() {
		return control;
	}

	@Override
	public LabelInfo getLabelText() {
		return label;
	}

	@Override
	public int getFillHint() {
		return fillHint;
	}

	@Override
	public void setEditable(boolean b) {
	}

	@Override
	public String getID() {
		return null;
	}

	/**
	 * Adds only the outer control, not the separator nested inside the panel.
	 */
	public void collectComponents(Object obj, Collection<Component> col) {
		col.add( getControl());
	}

}
