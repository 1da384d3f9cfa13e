/*
 * Shows a number on a display scale while keeping a matching real value, converting between the
 * two with a DisplayVsControlUtils built in init. init builds a SpinnerNumberModel over the
 * display range, a decimal or hex editor sized to the digit count, and a set of listeners. The
 * model's change listener clamps the value, updates realValue and displayValue and fires property
 * changes. The key and arrow-button listeners set valueChanging and reset the step size, so
 * changes made while it is set speed up the step through setStepSize, while other changes go
 * through fixBadStepSize. A drag adapter on the text field turns vertical mouse movement into
 * value changes.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.util.HexNumberFormatter;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.gear.util.DisplayVsControlUtils;
import com.tallarix.gear.util.FixedFormat;
import com.tallarix.swingbean.RossSpinner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.JTextComponent;

public class AcceleratingNumberSpinner extends RossSpinner {
	private static final long serialVersionUID = 1;
	/**
	 * Fraction of startDisplayStepSize added to stepSize on each accelerated change; with a start
	 * step of 0.01 each change adds 0.001.
	 */
	private static final double PARTIAL_ACCELERATING_RATE = 0.1;
	/**
	 * startDisplayStepSize is realStepSize in display units and is the step every reset returns
	 * to; stepSize is the growing accelerated step, which reaches the model only every tenth
	 * relative update.
	 */
	private double startDisplayStepSize, stepSize;
	/**
	 * inFixBadStepSize and inSetStepSize block re-entry, since SpinnerNumberModel.setStepSize
	 * fires change events back into the listeners.
	 */
	private boolean inFixBadStepSize = false, inSetStepSize = false, valueChanging = false, hex = false,
			dragValuesChanging = false;
	/**
	 * Counts relative step updates and wraps at 10; it is reset to 1 whenever the step is reset.
	 */
	private int stepIncreaseCounter = 1;
	private SpinnerNumberModel snm;
	private double displayValue,realValue, realStepSize=0;
	private DisplayVsControlUtils displayVsControlConverter = null;
	/**
	 * Both listeners are kept so a later init call can remove them before adding new ones, which
	 * stops them piling up.
	 */
	private KeyListener installedKeyListener = null;
	private MouseListener arrowMouseListener = null;
	
	/**
	 * The step is 10^-precision, so precision 2 gives 0.01, and the display range equals the real
	 * range.
	 */
	public AcceleratingNumberSpinner(final double min, final double max, final double value, final int precision, final boolean hex) {
		this(min, max, precision, value, min, max, 1/Math.pow(10,precision), hex);
	}
	
	public AcceleratingNumberSpinner(final double min, final double max, final double value, final int precision, final double realStepSize, final boolean hex) {
		this(min, max, precision, value, min, max, realStepSize, hex);
	}	
	
	public AcceleratingNumberSpinner(final double min, final double max, final int precision, final double value, final double minDisplay, final double maxDisplay, final boolean hex) {
		this(min, max, precision, value, minDisplay, maxDisplay, 1/Math.pow(10,precision), hex);
	}

	private AcceleratingNumberSpinner getThis() {
		return this;
	}
	
	public AcceleratingNumberSpinner(final double min, final double max, final int precision, final double value, final double minDisplay, final double maxDisplay, final double realStepSize, final boolean hex) {
		super();
		init(min, max, precision, value, minDisplay, maxDisplay, realStepSize, hex);
	}

	/**
	 * Keeps the old editor's look when the editor is replaced; NumberEditors recurse into their
	 * text fields, and null or identical editors are left alone.
	 */
	protected void copyStyle(final JComponent oldE, final JComponent newE){
		if (oldE == null || newE == null || oldE == newE){
			return;
		}
		newE.setBackground(oldE.getBackground());
		newE.setForeground(oldE.getForeground());
		newE.setOpaque(oldE.isOpaque());
		newE.setBorder(oldE.getBorder());
		newE.setFont(oldE.getFont());
		if (oldE instanceof javax.swing.JTextField && newE instanceof javax.swing.JTextField){
			JTextField oldT = (JTextField) oldE;
			JTextField newT = (JTextField) newE;
			newT.setDisabledTextColor(oldT.getDisabledTextColor());
			newT.setHorizontalAlignment(oldT.getHorizontalAlignment());
			newT.setMargin(oldT.getMargin());
			newT.setSelectedTextColor(oldT.getSelectedTextColor());
			
		} else if (oldE instanceof javax.swing.JSpinner.NumberEditor && newE instanceof javax.swing.JSpinner.NumberEditor){
			copyStyle (((javax.swing.JSpinner.NumberEditor) oldE).getTextField(), ((javax.swing.JSpinner.NumberEditor) newE).getTextField());
		}
		
		
	}
	
	/**
	 * May run more than once; when the new converter equals the previous one, only the value is
	 * pushed and the existing model, editor and listeners stay.
	 */
	public void init(double min, double max, int precision, double value, double minDisplay, double maxDisplay, double realStepSize, boolean hex){
		
		DisplayVsControlUtils old = displayVsControlConverter;
		// Lowers min by one step so the real range is not empty, which would turn the ratio
		// computed below into a division by zero.
		if (max==min && value == max && minDisplay != maxDisplay){
			min -= realStepSize;
		}
		
		this.hex = hex;
		this.realStepSize= realStepSize;
		putClientProperty ("DragHandled",Boolean.TRUE);
		displayVsControlConverter = new DisplayVsControlUtils(min, max, minDisplay, maxDisplay, precision, realStepSize);
		realValue = value;
		final int displayPrecision =  displayVsControlConverter.getDisplayPrecision();
		displayValue = displayVsControlConverter.realValueToDisplay(value);
		
		double ratioOfDisplayAndReal = (displayVsControlConverter.getDisplayMax() - displayVsControlConverter.getDisplayMin()) /(displayVsControlConverter.getRealMax()-displayVsControlConverter.getRealMin());
		// Example: real range 0..10, display range 0..100 and realStepSize 0.1 give a ratio of 10
		// and a display step of 1.
		startDisplayStepSize = realStepSize * ratioOfDisplayAndReal;

		if (old!=null && old.equals(displayVsControlConverter)){ 
			super.setValue(displayValue);
			return;
		}
		
		// Decimal digit counts come from log10 of the larger magnitude, e.g. display max 1000 gives
		// 3, plus one digit below. Hex counts are the length of the larger magnitude in hex.
		double maxLog = Math.log10(Math.abs(displayVsControlConverter.getDisplayMax()));
		double minLog = Math.log10(Math.abs(displayVsControlConverter.getDisplayMin()));
		
		int numDigits = 0;
		String numberEditorPat = "0";
		StringBuffer buff = new StringBuffer();
		if (hex){
			buff.append("0x");
			StringBuffer pattern = new StringBuffer();
			// Example: display max 255 is "ff" in hex, so there are 2 digits, buff becomes "0x00"
			// and the pattern "00".
			numDigits = Math.max(Long.toHexString((long)Math.abs(displayVsControlConverter.getDisplayMax())).length(), Long.toHexString((long)Math.abs(displayVsControlConverter.getDisplayMin())).length());
			for (int i = 0; i < numDigits; i++){
				buff.append("0");
				pattern.append("0");
			}
			numberEditorPat = pattern.toString();
		}
		else{
		    // Example: display max 1000 gives round(3)+1 = 4 digits; a max of 0.001 gives -3+1 =
		    // -2, which is raised to 2; displayPrecision is then added.
		    numDigits = Math.max((int)Math.round(maxLog), (int)Math.round(minLog))+1;
		    
		    if (numDigits < 0)
				numDigits = 2;
		    numDigits += displayPrecision;
		    // buff is only a width sample, never a format pattern; numDigits 4 gives "-00000.".
		    buff.append("-0");
			for (int i = 1; i < numDigits; i++)
				buff.append("0");
			
			buff.append("0.");
			// The editor pattern stays "0" for whole numbers and becomes, for example, "0.00" for
			// precision 2.
			if (displayPrecision > 0) {
			    StringBuffer tmpBuff = new StringBuffer(displayPrecision+2);
			    tmpBuff.append("0.");
			    for (int i = 0; i < displayPrecision; i++)
		        	tmpBuff.append("0");
			    numberEditorPat = tmpBuff.toString();
			}
		}
		
		
		// The bounds are widened by one step at each end so a step that overshoots a limit is
		// accepted by the model, which would otherwise return no next value, and is then clamped
		// to the exact limit by the change listener.
		snm = new SpinnerNumberModel(displayValue, displayVsControlConverter.getDisplayMin() -startDisplayStepSize, displayVsControlConverter.getDisplayMax() + startDisplayStepSize, startDisplayStepSize);
		
		this.setModel(snm);
		
		javax.swing.JSpinner.NumberEditor numEdit = null;
		if (hex){
		    this.getEditor();
			numEdit = new HexNumberEditor(this, numberEditorPat);
		}
		else{
			 numEdit = new javax.swing.JSpinner.NumberEditor(this, numberEditorPat);
		}

		FixedFormat dispF = new FixedFormat(displayPrecision);

		// Skipped for hex and when running on Java 5, where DecimalFormat has no setRoundingMode.
		if (!hex && !JavaInfoUtils.isJava5() ) { 
			numEdit.getFormat().setRoundingMode(dispF.getNumberFormat().getRoundingMode());
		}
	
		// Every '0' in the sample becomes the wide glyph 'M' to measure a safe text width, and the
		// width is capped at 250 pixels.
		final int wantedWidth = numEdit.getFontMetrics(numEdit.getFont()).stringWidth(buff.toString().replace('0','M'))-getInsets().left-getInsets().right;
		
		if ( wantedWidth > 250)
			numEdit.setPreferredSize(new Dimension(250,(int)getPreferredSize().getHeight()-getInsets().top-getInsets().bottom));
		else
			numEdit.setPreferredSize(new Dimension(wantedWidth,(int)getPreferredSize().getHeight()-getInsets().top-getInsets().bottom));
		
		setEditor(numEdit);
		// On focus loss the typed value is converted to real units and snapped to realStepSize; if
		// snapping changed it, or it differs from the current real value, the text is rewritten
		// and committed. Parse failures are ignored and the text is left as typed.
		numEdit.getTextField().addFocusListener(new FocusAdapter() {

		    @Override
			public void focusLost(FocusEvent e) {
				try{
					JFormattedTextField jft = (JFormattedTextField) e.getSource();				
					Object stringValue = jft.getFormatter().stringToValue(jft.getText());
					if (stringValue instanceof Number) {
						// if value not correct, reset
						double realValueFromSpinner =  displayVsControlConverter.displayToRealValue(((Number)stringValue).doubleValue());
						double value = displayVsControlConverter.getFixedRealValue(realValueFromSpinner, AcceleratingNumberSpinner.this.realStepSize);
						if(value!=realValueFromSpinner || value != realValue){
							jft.setText(jft.getFormatter().valueToString(displayVsControlConverter.realValueToDisplay(value)));
							getThis().commitEdit();
						}
						
					} 
									
				} catch (java.lang.NumberFormatException nfe) {					
				}  catch (java.text.ParseException pe) {
				}
				
				
			}	    	
	    });
				
		snm.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				final double possibleNewDisplayValue = ((Number)snm.getValue()).doubleValue();
				// keep the value inside the display range
				if(possibleNewDisplayValue < displayVsControlConverter.getDisplayMin() ){
					snm.setValue(displayVsControlConverter.getDisplayMin());		
				} else if(possibleNewDisplayValue > displayVsControlConverter.getDisplayMax() ){
					snm.setValue(displayVsControlConverter.getDisplayMax()); 
				} else if (possibleNewDisplayValue != displayValue){
					final double oldRealValue = realValue;
					realValue = displayVsControlConverter.displayToRealValue(possibleNewDisplayValue);
					final double oldDisplayValue = displayValue;
					displayValue = possibleNewDisplayValue;
					firePropertyChange("realValue",oldRealValue,realValue);
					firePropertyChange("displayValue",oldDisplayValue,displayValue);
					// While an arrow key or arrow button is held, each change grows the step;
					// otherwise fixBadStepSize only checks the step against the bounds.
					if (valueChanging) 	
						setStepSize(PARTIAL_ACCELERATING_RATE, true);
					else
						fixBadStepSize();

				}
			}

		});
		
		// changeDirection lets repeated key-press events in the same direction keep accelerating,
		// and resets the step only when the direction starts or flips.
		KeyListener keyL = new KeyListener(){
			private int changeDirection = 0;
			
			public void keyTyped(KeyEvent e) {
				
			}
			public void keyReleased(KeyEvent e) {
			
				if (e.getKeyCode() == KeyEvent.VK_UP){
					valueChanging = false;
					changeDirection = 0;
					setStepSize(startDisplayStepSize,false);
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN){
					valueChanging = false;
					changeDirection = 0;
					setStepSize(startDisplayStepSize,false);
				}
				  
			}
			public void keyPressed(KeyEvent e) {
			   
			    // Escape discards the edit by rewriting the text from the model's current value.
			    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			       
			        // reset before event
					if (e.getSource() instanceof JFormattedTextField){
					    JFormattedTextField jft;
						try {
							jft = (JFormattedTextField) e.getSource();
							jft.setText(jft.getFormatter().valueToString(snm.getValue()));
							getThis().commitEdit();
						} catch (ParseException e2) {
							
						}
						
					}
					
			    } else if (e.getKeyCode() == KeyEvent.VK_ENTER){
					JFormattedTextField jft;   
					try {
						jft = (JFormattedTextField) e.getSource();						
						Object stringValue = jft.getFormatter().stringToValue(jft.getText());
						if (stringValue instanceof Number) {
							// if value not correct, reset
							final double textValue = displayVsControlConverter.displayToRealValue(((Number)stringValue).doubleValue());
							final double value = displayVsControlConverter.getFixedRealValue(textValue, AcceleratingNumberSpinner.this.realStepSize);
							
							if(value!=textValue || value != realValue){
								jft.setText(jft.getFormatter().valueToString(displayVsControlConverter.realValueToDisplay(value)));
								getThis().commitEdit();
							}
						}
						
					} catch (java.text.ParseException pe) {
						// if value not correct, reset						
						jft = (JFormattedTextField) e.getSource();
						try {
							jft.setText(jft.getFormatter().valueToString(snm.getValue()));
							getThis().commitEdit();
						} catch (java.text.ParseException pe2) { }
						
					} catch (java.lang.NumberFormatException nfe) {
						// reset before event
						jft = (JFormattedTextField) e.getSource();
						try {
							jft.setText(jft.getFormatter().valueToString(snm.getValue()));
							getThis().commitEdit();
						} catch (java.text.ParseException pe) { }
						
					}
					
			    } else if (e.getKeyCode() == KeyEvent.VK_UP){
					valueChanging = true;
					// The step resets only when coming from rest or from DOWN; held-key repeats
					// with changeDirection already 1 keep the accelerated step.
					if (changeDirection < 1) {
						changeDirection = 1;						  
						setStepSize(startDisplayStepSize,false);
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN){
					valueChanging = true;
					if (changeDirection >= 0) {
						changeDirection = -1;						  
						setStepSize(startDisplayStepSize,false);
					}
				}
			  
			}
			
		};
		
		// Listeners are added to this spinner and every descendant present at this point;
		// components added later do not get them.
		removeKeyListenerRecursive(this, installedKeyListener);
		installedKeyListener = keyL;
		addKeyListenerRecursive(this, keyL);

		
	// The pressed position and value are the reference for the whole drag; the release fires one
	// property change against the pre-drag values if the drag changed anything.
	MouseInputAdapter dragAdapter = new MouseInputAdapter() {
					private int offsetY = 0;	
					private double startValue;
					private boolean isDragging = false;
					private double oldDisplayValue, oldRealValue;
			  			   		
			   		public void mousePressed(MouseEvent e) {
			   			if(!e.getComponent().isEnabled()) return;
			   			isDragging = true;
			   			dragValuesChanging = false;
			   			oldDisplayValue = getDisplayValue();
			   			oldRealValue = getRealValue();
			   			offsetY = e.getY();
			   			startValue = getDisplayValue();
			   		}
			   		
			   		public void mouseReleased(MouseEvent e) {
			   			if(!e.getComponent().isEnabled()) return;
			   			isDragging = false;
			   			if (dragValuesChanging){
			   				dragValuesChanging = false;
			   				firePropertyChange("realValue",oldRealValue,getRealValue());
			   				firePropertyChange("displayValue",oldDisplayValue,getDisplayValue());
			   			}
			   		}
			   		
			   		public void mouseDragged(MouseEvent e) { 
			   			int yChange = e.getY();
			   			// Changing starts only once contains reports the pointer outside the
			   			// component, and then continues for the rest of the drag.
			   			if (e.getComponent().isEnabled() && (dragValuesChanging || !e.getComponent().contains((int)e.getComponent().getBounds().getX(), yChange))){
			   				
			   				JComponent editor = getEditor();
			   				if (editor instanceof javax.swing.JSpinner.DefaultEditor){
								editor = ((javax.swing.JSpinner.DefaultEditor)editor).getTextField() ;
								// Dragging does nothing while the text field is not editable or is
								// disabled.
								if (editor != null && (!((JTextComponent)editor).isEditable() || !((JTextComponent)editor).isEnabled())){
									return;
								}
							}
			   				
			   				if (!dragValuesChanging){
			   					dragValuesChanging = true;
			   				}
			   				yChange -=offsetY;
			   				
			   				if (isDragging){
								// Moving up raises the value; a 5-pixel upward move with a step of
								// 0.1 adds 0.5. Values past the range are clamped by the model's
								// change listener.
								setDisplayValue(startValue - yChange*startDisplayStepSize);
								firePropertyChange("realValue",null, getRealValue());
								firePropertyChange("displayValue",null, getDisplayValue());
							}
			   			}
					}					
	    };
			
			JComponent editorComponent = getEditor();
			// HexNumberEditor is a NumberEditor, so hex spinners get the drag adapter too.
			if (editorComponent instanceof javax.swing.JSpinner.NumberEditor){
				editorComponent = ((javax.swing.JSpinner.NumberEditor) editorComponent).getTextField();
				if (editorComponent != null){
					editorComponent.addMouseListener(dragAdapter);
					editorComponent.addMouseMotionListener(dragAdapter);
				} 
			}
			
			final MouseListener previousArrowListener = arrowMouseListener;
	    	    // Pressing on a direct child of the spinner, or entering it, turns on acceleration
	    	    // from the start step; releasing or leaving turns it off.
	    	    arrowMouseListener = new MouseListener(){
			        public void mouseClicked(MouseEvent e) { }
			        public void mousePressed(MouseEvent e) {
						valueChanging = true;
						setStepSize(startDisplayStepSize,false);
			        }
			        public void mouseReleased(MouseEvent e) {
						valueChanging = false;
						setStepSize(startDisplayStepSize,false);
			        }
			        public void mouseEntered(MouseEvent e) {
						valueChanging = true;
						setStepSize(startDisplayStepSize,false);
						
			        }
			        public void mouseExited(MouseEvent e) {
						valueChanging = false;
						setStepSize(startDisplayStepSize,false);
			        }
				};
			Component [] comps = this.getComponents();
	    	for (int i =0; i < comps.length; i++)
	    	{
	    		Component comp = comps[i];
	    		// Removing the previous listener first keeps each child at one arrow listener
	    		// across repeated init calls.
	    		comp.removeMouseListener(previousArrowListener);
	    	    comp.addMouseListener(arrowMouseListener);
	    		
	        }	    
	  

	}
	
	private void addKeyListenerRecursive(Component component,
			KeyListener listener) {
				component.addKeyListener(listener);
				if (component instanceof Container){
					Component[] comps = ((Container)component).getComponents();
					
					if (comps == null) return;
					
					for (int i = 0; i < comps.length; i++)
						addKeyListenerRecursive(comps[i], listener);
				}
	}

	private void removeKeyListenerRecursive(Component component, KeyListener listener) {
		component.removeKeyListener(listener);
		if (component instanceof Container){
			Component[] comps = ((Container)component).getComponents();
			for (int i = 0; i < comps.length; i++)
				removeKeyListenerRecursive(comps[i], listener);
		}
	}

	/**
	 * Resets the step to the start step when one more step from the current value would overshoot
	 * a display bound, unless the value already sits on that bound; with max 100, value 95 and
	 * step 10, the step resets.
	 */
	public void fixBadStepSize(){
		if (!inFixBadStepSize){
			inFixBadStepSize = true;
			// The casts rely on the model having been built from double values in init.
			final double currentModelValue = ((Double)snm.getValue()).doubleValue();
			final double possibleStepSize = ((Double)snm.getStepSize()).doubleValue();
			final double displayMax = displayVsControlConverter.getDisplayMax();
			final double displayMin = displayVsControlConverter.getDisplayMin();
			if (currentModelValue != displayMax && possibleStepSize + currentModelValue > displayMax) {
				snm.setStepSize(startDisplayStepSize);
				stepIncreaseCounter =1;
				stepSize = startDisplayStepSize;
			}
			if (currentModelValue != displayMin && currentModelValue - possibleStepSize < displayMin) {
				snm.setStepSize(startDisplayStepSize);
				stepIncreaseCounter =1;
				stepSize = startDisplayStepSize;
			}
			inFixBadStepSize = false;
		}
	}
	public void setEditor(final JComponent editor){
		copyStyle(getEditor(),editor);
		super.setEditor( editor);
	}
	
	public void setEditable(final boolean enabled){
		// Assumes the editor is a DefaultEditor, as those built in init are.
		final JFormattedTextField tf = ((javax.swing.JSpinner.DefaultEditor)getEditor()).getTextField();
		tf.setEditable(enabled);
	}
	
	/**
	 * A relative call adds newStepSize times the start step to stepSize but pushes it to the model
	 * only when the counter wraps. Starting at 0.01 with rate 0.1, the tenth call pushes 0.02. An
	 * absolute call sets and pushes the step at once.
	 */
	private void setStepSize(double newStepSize, final boolean relative){
		
		if (!inSetStepSize){
			inSetStepSize = true;
			if (relative){
				newStepSize = newStepSize*startDisplayStepSize + stepSize;
				stepSize = newStepSize;
				stepIncreaseCounter =stepIncreaseCounter % 10;
				if (stepIncreaseCounter == 0)
				{
						snm.setStepSize(stepSize);
				}
				stepIncreaseCounter++;
			} else{
				stepSize = newStepSize;
			
				stepIncreaseCounter =1;
				snm.setStepSize(stepSize);
			}
			// Runs after both kinds of update so an accelerated or reset step never leaves a bound
			// unreachable.
			fixBadStepSize();
			inSetStepSize = false;
		}
	}

	protected JComponent createEditor(final SpinnerModel model) {
		return super.createEditor(model);
	}
	
	/**
	 * Keeps the NumberEditor layout but swaps in a hex formatter limited to the pattern's length,
	 * the digit count computed in init.
	 */
	protected class HexNumberEditor extends javax.swing.JSpinner.NumberEditor{
		private static final long serialVersionUID = -7320155879986572824L;
		public HexNumberEditor(final JSpinner spinner, final String pattern){
			super(spinner, pattern);
			final JFormattedTextField ftf = getTextField();
			ftf.setEditable(true);
			ftf.setFormatterFactory(new HexNumberFormatterFactory(pattern.length()));
		}
		
	}
	
	public boolean isHex(){
		return hex;
	}
	
	public boolean isDragChanging(){
		return dragValuesChanging;		
	}
	
	public double getRealValue(){
		return realValue;
	}
	
	/**
	 * displayValue is set before the model is updated, so the change listener sees no difference
	 * and fires no property change unless it has to clamp.
	 */
	public void setRealValue(double value){
		if (realValue != value) {
			realValue = value;

			displayValue = displayVsControlConverter.realValueToDisplay(value);
			super.setValue(displayValue);
		}
	}

	public double getDisplayValue(){
		return displayValue;
	}
	
	public void setDisplayValue(double value){
		// Like setRealValue, this fires no property change itself; callers such as the drag
		// adapter fire their own.
		if (displayValue != value) {
			realValue = displayVsControlConverter.displayToRealValue(value);
			displayValue = value;
			super.setValue(value);
		}
	}
	
	public class HexNumberFormatterFactory extends DefaultFormatterFactory {
		private static final long serialVersionUID = -8241951210498434093L;

		public HexNumberFormatterFactory(final int maxLength){
			super(new HexNumberFormatter(maxLength));
		}
	}
	
	/**
	 * Also colours the editor's text field, which would otherwise keep its own background.
	 */
	public void setBackground(Color bg){
		super.setBackground(bg);
		JFormattedTextField tf = ((javax.swing.JSpinner.DefaultEditor)getEditor()).getTextField();
		tf.setBackground(bg);
	}
	public void setForeground(Color fg){
		super.setForeground(fg);
		JFormattedTextField tf = ((javax.swing.JSpinner.DefaultEditor)getEditor()).getTextField();
		tf.setForeground(fg);
	}

}
