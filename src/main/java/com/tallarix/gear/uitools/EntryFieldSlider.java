/*
 * Edits a Double through a DisplayVsControlSlider, an AcceleratingNumberSpinner, or both. The
 * display type and spinner type decide which are built, and both are fed from a
 * ConstraintNumberRange. When both exist they sit in an InternalPanel arranged by doGridBagLayout,
 * and getControl returns the panel, the slider alone or the spinner alone. Each sub-control's
 * "realValue" property change records lastSetRequest and passes the value to setValue(value,
 * true). updateControls pushes the current value back into whichever sub-controls exist. Values
 * are rounded to the constraint's precision through FixedFormat, which updateRangeData rebuilds on
 * the event dispatch thread.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.lnf.zaplax.ZaplaxThumbSliderUI;
import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.util.FixedFormat;
import com.tallarix.swingbean.ui.FaderSliderUI;
import com.tallarix.swingbean.ui.SliderUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.SliderUI;

public class EntryFieldSlider extends EntryField<Double> implements IUpdatableRangeUI 
{
	///////////////////////////////
	//////  Static Constants  /////
	///////////////////////////////
	
	public enum SpinnerType
	{
		Normal,
		HexSpinner,
		NoSpinner
	}
	
	/**
	 * Maximum spinner width when the slider is horizontal with a spinner beside it.
	 */
	public static final int MAX_HORIZONTAL_SPINNER_WIDTH = 125;
	/**
	 * Display-type codes; the constructor also compares the display type with
	 * SwingConstants.HORIZONTAL and VERTICAL and with 2.
	 */
	public static final int DISPLAY_SLIDER_ONLY = 10;
	public static final int DISPLAY_VERTICAL_SLIDER_NO_LABEL = 11;
	public static final int DISPLAY_VERTICAL_FADER = 12;
	public static final int DISPLAY_TOUCH_WHEEL = 13;
	/**
	 * Minimum height of a vertical slider; the two values below are its preferred heights, 150 for
	 * the fader and no-label types and 100 for the numbered vertical type.
	 */
	public static final int MIN_HEIGHT = 75;
	public final static int VERTICAL_HEIGHT = 150;
	public final static int HEIGHT = 100;

	///////////////////////////////////
	////// InternalPanel Class ////////
	///////////////////////////////////
	
	public class InternalPanel extends JPanel implements IContainerComponent
	{
		//////////////////////////////
		//////// Data Members ////////
		//////////////////////////////
		
		private static final long serialVersionUID = 6946762334295805680L;

		//////////////////////////////
		///////////// Gets ///////////
		//////////////////////////////
				
		public Component[] getSubComponents()
		{
			// Only the slider is reported as a sub-component, and null is returned when there is
			// no slider.
			if(slider != null)
				return new JComponent[]{slider};
			return null;
		}
	}

	///////////////////////////////
	//////// Data Members /////////
	///////////////////////////////
	
	private SliderUI ui = null;
	/**
	 * Stored and passed to the thumb slider UI when one exists.
	 */
	private Color fillColor = null;
	
	private JPanel     panel;
	
	private DisplayVsControlSlider slider = null;
	public AcceleratingNumberSpinner spinner;
	private FixedFormat fixedFormat;
	private int numDigits;
	private int displayType;
	/**
	 * The last raw value reported by either sub-control; updateControls shows it on the slider
	 * while the spinner is drag-changing.
	 */
	private double lastSetRequest = 0;	
	///////////////////////////////
	////////// Constructor ////////
	///////////////////////////////
	
	public EntryFieldSlider(ConstraintNumberRange constraint, double value,  int displayType, SpinnerType spinnerType, String[] labelOverrides, Boolean displayTicks)
	{
		boolean useFaderUI = displayType == DISPLAY_VERTICAL_FADER;
		this.displayType = displayType;
		// A spinner is built unless it is turned off or the type is fader, slider-only or
		// vertical-without-label.
		boolean createSpinner = spinnerType != SpinnerType.NoSpinner &&
						  useFaderUI == false &&
						  getDisplayType() != DISPLAY_SLIDER_ONLY &&
						  getDisplayType() != DISPLAY_VERTICAL_SLIDER_NO_LABEL;
		numDigits = constraint.getRealPrecision();
		panel = new InternalPanel();
		// Display type 2 has no slider
		if(getDisplayType() != 2)
		{
			boolean showLabels = getDisplayType() != DISPLAY_SLIDER_ONLY &&
							     getDisplayType() != DISPLAY_VERTICAL_SLIDER_NO_LABEL;
			slider = new DisplayVsControlSlider(showLabels, constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(),
												constraint.getRealPrecision(), value,
												constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(), constraint.getStepSize().doubleValue(), labelOverrides);
		}
		// Vertical branch: the fader, the vertical no-label type, or SwingConstants.VERTICAL when
		// a slider was built.
		if (useFaderUI || ((getDisplayType() == DISPLAY_VERTICAL_SLIDER_NO_LABEL || getDisplayType() == SwingConstants.VERTICAL) && slider != null)) {
			slider.setOrientation(JSlider.VERTICAL);
			slider.setOpaque(false);
			if(useFaderUI)
			{
				slider.setUI(new FaderSliderUI(slider));
				slider.setPaintTicks(false);
				slider.setPaintLabels(false);
			}
			else if(getDisplayType() == DISPLAY_VERTICAL_SLIDER_NO_LABEL) {
				// ui is kept only for thumb UIs so setAnchor and setFillColor can cast it to
				// ZaplaxThumbSliderUI.
				ui = SliderUIFactory.createThumbSliderUI(slider);
				slider.setUI(ui);
			}
			else if (getDisplayType() == SwingConstants.VERTICAL) {
				slider.setUI(SliderUIFactory.createThumbNumberSliderUI(slider));
			}
			// Keeps the slider's own width but sets a minimum height of 75 and no height limit.
			slider.setMinimumSize(new Dimension((int)slider.getMinimumSize().getWidth(), MIN_HEIGHT));
			slider.setMaximumSize(new Dimension((int)slider.getMaximumSize().getWidth(), Integer.MAX_VALUE));
			if(useFaderUI || getDisplayType() == DISPLAY_VERTICAL_SLIDER_NO_LABEL)
				slider.setPreferredSize(new Dimension((int)slider.getPreferredSize().getWidth(), VERTICAL_HEIGHT));
			else
				slider.setPreferredSize(new Dimension((int)slider.getPreferredSize().getWidth(), HEIGHT));
		}
		else if (getDisplayType() == DISPLAY_SLIDER_ONLY) {
			
			// The slider-only type is always horizontal with the thumb UI.
			ui = SliderUIFactory.createThumbSliderUI(slider);
			slider.setOrientation(JSlider.HORIZONTAL);
			slider.setUI(ui);

		}				
		else if(getDisplayType() == SwingConstants.HORIZONTAL) {
			slider.setUI(SliderUIFactory.createThumbNumberSliderUI(slider));
				
		}
		
		if(slider != null)
			slider.setOpaque(false);
		if(createSpinner)
		{
			this.spinner = new AcceleratingNumberSpinner(constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(),
										constraint.getRealPrecision(), value,
										constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(), constraint.getStepSize().doubleValue(),
										spinnerType == SpinnerType.HexSpinner);
			// Marks the hex spinner's text field with the "unsigned" client property.
			if (spinnerType == SpinnerType.HexSpinner && this.spinner.getEditor() instanceof JSpinner.DefaultEditor) {
					((JSpinner.DefaultEditor)this.spinner.getEditor()).getTextField().putClientProperty("unsigned", true);
			}
		}
		if(spinner != null && getDisplayType() == SwingConstants.HORIZONTAL)
			spinner.setMaximumSize(new Dimension(MAX_HORIZONTAL_SPINNER_WIDTH, (int)spinner.getMaximumSize().getHeight()));
		// Provisional minimum; the horizontal grid layout replaces it with the combined size.
		if(spinner != null)
			panel.setMinimumSize(spinner.getMinimumSize());
		// adjustValue rounds with fixedFormat, so it is built before the first setValue.
		fixedFormat = new FixedFormat(numDigits);
		
		setEditable(true); // so we can set the value
		setValue(value);
		
		if(slider != null)
		{
			// Listeners are added after the initial setValue so the first value does not come back
			// as a user change; the layout is only built when a spinner also exists.
			doGridBagLayout();
			slider.setPaintTicks(displayTicks);
			slider.addPropertyChangeListener("realValue", new PropertyChangeListener(){

				public void propertyChange(PropertyChangeEvent evt) {
					lastSetRequest = slider.getRealValue();
					setValue(slider.getRealValue(), true);
				}
				
			});
		}
		if(spinner != null)
		{
			spinner.addPropertyChangeListener("realValue", new PropertyChangeListener(){

				public void propertyChange(PropertyChangeEvent e) {				
					lastSetRequest = spinner.getRealValue();
					setValue(spinner.getRealValue(), true);
				}
				
			});
		}		
		
	}

	/**
	 * Passes straight to the slider.
	 */
	public void setPaintTicks(boolean value) { slider.setPaintTicks(value); }
	
	public void setAnchor(String anchor)
	{
		// Only thumb UIs are stored in ui; other layouts just repaint.
		if(ui != null)
			((ZaplaxThumbSliderUI)ui).setAnchor(anchor);
		if(slider != null)
			slider.repaint();
	}

	public void setFillColor(Color color)
	{
		fillColor = color;
		if(ui != null)
			((ZaplaxThumbSliderUI)ui).setFillColor(fillColor);
		if(slider != null)
			slider.repaint();
	}

	///////////////////////////////
	/////////// Appearance ////////
	///////////////////////////////

	@Override
	protected void setAppropriateBorder()
	{
		// With a spinner, the border goes on its editor.
		if(spinner != null)
			setAppropriateBorder(spinner.getEditor());
		else
			super.setAppropriateBorder();
	}
	
	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		// Enables or disables the sub-controls along with the editable state.
		if(slider != null)
			slider.setEnabled(editable);
		if(spinner != null)
		{
			spinner.setEditable(editable);
			spinner.setEnabled(editable);
		}
	}
	
	//////////////////////////////
	///////// Grid Bag Layout ////
	//////////////////////////////
	
	private void doGridBagLayout()
	{
		// Both controls are needed; otherwise getControl returns the single control and no panel
		// layout is built.
		if(slider == null || spinner == null) return;
		if(slider != null)
			slider.putClientProperty("SliderPanelBG", Boolean.FALSE);
		// The panel, not the slider, is marked as owning the slider background.
		panel.putClientProperty("SliderPanelBG", Boolean.TRUE);
		panel.setOpaque(false);

		// Keeps the slider's foreground in step with the panel's.
		panel.addPropertyChangeListener("foreground", new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if(slider != null)
					slider.setForeground(panel.getForeground());
			}
			
		});
		// Horizontal: the slider sits in column 0 at a preferred width of 160 and takes all extra
		// width; the spinner sits in column 1 at fixed width. The minimum is the sum of the widths
		// and the larger height, e.g. slider 100x30 plus spinner 60x24 gives 160x30.
		if(slider.getOrientation() == SwingConstants.HORIZONTAL)
		{
			panel.setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
	        gbc.gridx = 0;
	        gbc.gridy = 0;
	        gbc.gridwidth = 1;
	        gbc.gridheight = 1;
	        gbc.fill=GridBagConstraints.HORIZONTAL;
	        gbc.weightx = 0;
	        gbc.weighty = 0;
	        gbc.anchor=GridBagConstraints.WEST;
	        gbc.weightx = 1;
	        gbc.insets=new Insets(0,3,3,0);
	    	Dimension dim = slider.getPreferredSize();
	    	dim.width = 160;
	    	slider.setPreferredSize(dim);
	        panel.add(slider,gbc);
	        gbc.gridx++;
			gbc.weightx = 0;
	        gbc.insets=new Insets(0,0,0,3);
	        panel.add(spinner,gbc);
	        gbc.gridx++;
	        panel.setMinimumSize(new Dimension(slider.getMinimumSize().width + spinner.getMinimumSize().width,
											   Math.max(spinner.getMinimumSize().height, slider.getMinimumSize().height)));
		}
		else
		{
			// Vertical: the slider on row 0 fills both ways and takes all extra height; the
			// spinner sits below on row 1.
			panel.setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
	        gbc.gridx = 0;
	        gbc.gridwidth = 1;
	        gbc.gridheight = 1;
	        gbc.weighty = 0;
	        gbc.gridy = 1;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.insets=new Insets(0,3,3,3);
	        panel.add(spinner, gbc);
			gbc.weighty = 1;
	        gbc.gridy = 0;
	        gbc.insets=new Insets(0,0,0,0);
	        gbc.fill = GridBagConstraints.BOTH;
	        panel.add(slider,gbc);
		}
	}
	
	///////////////////////////////
	///////////// Updates /////////
	///////////////////////////////

	@Override
	protected Double adjustValue(Double newValue)
	{
		// Rounds to the constraint's precision before the value is stored.
		return fixedFormat.roundToPrecision(newValue);
	}
	
	@Override
	public void updateControls()
	{
		final Double currentValueToUpdate = getValue();
		
		// Unless the slider has keyboard focus, its adjusting flag is cleared so it accepts the
		// new value; a focused slider being dragged keeps its own position.
		if(slider != null && slider != getFocusedComponent())
			slider.setValueIsAdjusting(false);
		if(spinner != null)
		{
			spinner.setRealValue(currentValueToUpdate);
		}
		if(slider != null && !slider.getValueIsAdjusting())
		{
			// While the spinner is drag-changing, the slider follows the spinner's last raw value
			// rather than the rounded one.
			if(spinner != null && spinner.isDragChanging()) {
				slider.setRealValue(lastSetRequest);
			}
			else slider.setRealValue(currentValueToUpdate);
		}
		// Without a spinner, the slider is set whether or not it is adjusting.
		if(spinner == null && slider != null)
			slider.setRealValue(currentValueToUpdate);
	}
	
	private Component getFocusedComponent()
	{
		// Current keyboard focus owner, used to tell whether the user is on the slider.
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	
	///////////////////////////////
	/////////////// Gets //////////
	///////////////////////////////
	
	@Override
	public String getSetting() { return fixedFormat.format(getValue().doubleValue()); }
	
	/**
	 * Either one of this class's display constants, SwingConstants.HORIZONTAL or VERTICAL, or 2
	 * for no slider.
	 */
	public int getDisplayType() { return displayType; }
	
	@Override
	public JComponent getControl()
	{
		// The panel only when both exist; otherwise the single sub-control.
		if(slider != null && spinner != null) return panel;
		if(slider != null) return slider;
		return spinner;
	}
	
	/**
	 * Null when no spinner was built.
	 */
	@Override
	public JComponent getEditingControl() { return spinner; }
	
	@Override
	public void commitEdit()
	{
		// Commits text typed into the spinner; a parse failure raises no error here.
		try { if(spinner != null) spinner.commitEdit(); }
		catch (ParseException e) {}
	}
	
	@Override
	public boolean updateRangeData(final ConstraintNumberRange constraint, final Number value, final String[] labelOverrides)
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					updateRangeData(constraint, value, labelOverrides);
				}
			});
			return true;
		}
		// Rebuilds the rounding format for the new precision; the spinner keeps its hex mode.
		fixedFormat = new FixedFormat(constraint.getRealPrecision());
		if(slider != null)
			slider.init(constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(),
						constraint.getRealPrecision(), value.doubleValue(),
						constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(), constraint.getStepSize().doubleValue());
		if(spinner != null)
			spinner.init(constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(),
					     constraint.getRealPrecision(), value.doubleValue(),
					     constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(), constraint.getStepSize().doubleValue(),
					     spinner.isHex());
		return true;
	}

	public void setJumpToClick(boolean b) {
		// Passes straight to the slider.
		slider.setJumpToClick(b);		
	}

}
