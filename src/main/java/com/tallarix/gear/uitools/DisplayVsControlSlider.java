/*
 * Maps a double value with a fixed step size onto an integer slider whose positions run from 0 to
 * the step count, and reports user changes as "realValue" property change events. The constructor
 * wires wheel and key input, then calls init, which builds the converters, tick spacing, labels
 * and starting position. While init runs, isInInit makes the change listener ignore the model
 * updates it causes. After that, each model change is turned back into a double through
 * internalRealToIntConverter and published, and every UI reinstall goes through setUI, which keeps
 * a stored mouse listener and the background color.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.util.DisplayVsControlUtils;
import com.tallarix.swingbean.RossSlider;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.SliderUI;

public class DisplayVsControlSlider extends RossSlider {
   
   /**
    * True only while init runs, so the change listener skips model changes caused by setting the
    * range, labels and value.
    */
   private boolean isInInit = false;
   private static final long serialVersionUID = 1L;
   /**
    * Double last published or set; it can differ from what the slider position maps to until the
    * next model change recomputes it.
    */
   private double realValue;
   /**
    * Slider position matching realValue, kept so the change listener can tell a moved position
    * from a change of the adjusting flag alone.
    */
   private int sliderValue;
   private DisplayVsControlUtils displayVsControlConverter = null;
   private String[] labelOverrides = null;
   
   /**
    * Maps real values to slider positions between getMinimum() and getMaximum() and back.
    */
   private DisplayVsControlUtils internalRealToIntConverter = null;
    
    public DisplayVsControlSlider(boolean showLabels, double min, double max, int precision, double value, double displayMin, double displayMax, double realStepSize, String labelOverrides[]) {
        super();
        addMouseWheelListener(new MouseWheelListener(){
            public void mouseWheelMoved(MouseWheelEvent e){
                if(!isEnabled())
                    return;
                if(! hasFocus())
                    return;
                // Negated so that rolling the wheel up, which gives a negative rotation, raises
                // the value. One notch moves one step, and the result is clamped to the model
                // range, so at position 20 of 20 another up notch stays at 20.
                int rot = e.getWheelRotation() * -1;
                int possibleNewSliderValue = getModel().getValue() + rot;
                if(possibleNewSliderValue > getModel().getMaximum())
                    possibleNewSliderValue = getModel().getMaximum();
                else if(possibleNewSliderValue < getModel().getMinimum())
                    possibleNewSliderValue = getModel().getMinimum();
                getModel().setValue(possibleNewSliderValue);
            }});      
        
        // Marks the value as adjusting while a key is held, so the change listener holds back its
        // final event until the key is released.
        addKeyListener(new KeyAdapter(){
            @Override
            public void keyPressed(KeyEvent e) {
               setValueIsAdjusting(true);
            }
            
            @Override
            public void keyReleased(KeyEvent e) {
               setValueIsAdjusting(false);
            }});
        
        setPaintTicks(showLabels);
        setPaintLabels(showLabels);
        init(min, max, precision, value, displayMin, displayMax, realStepSize, labelOverrides);
        addChangeListener(new ChangeListener(){        
            public void stateChanged(ChangeEvent e) {
               // we only fire this event when this is a real users change
               // rather than from init() etc
                if(isInInit)
                    return;
                // Positions are compared rather than doubles, so a change of the adjusting flag
                // alone publishes no new value here.
                int possibleNewSliderValue = getModel().getValue();
                if(possibleNewSliderValue != sliderValue){
                    double oldRealValue = realValue;
                    // The double is rebuilt from the position, so it always lands on a step rather
                    // than between steps.
                    realValue = internalRealToIntConverter.displayToRealValue(possibleNewSliderValue);
                    sliderValue = possibleNewSliderValue;
                    
                    firePropertyChange("realValue", oldRealValue, realValue);
                }
                // Because the old value is null, the event is delivered even when the value is
                // unchanged, giving listeners the settled value after a drag or held key ends.
                if(!getValueIsAdjusting()) {
                   // fire the realValue again once the selection is finalized
                   firePropertyChange("realValue", null, realValue);  
                   // Reinstalls the UI after the current event finishes; this runs this class's
                   // setUI, which restores the stored mouse listener and the background.
                   SwingUtilities.invokeLater(new Runnable()
                   {
                      public void run()
                      {
                         DisplayVsControlSlider.this.setUI(getUI());   
                      }
                   });
                }
            }});
    }

    
    /**
     * Reuses the label overrides from the previous init call.
     */
    public void init(double min, double max, int precision, double value, double displayMin, double displayMax, double realStepSize) {   
       init(min, max, precision, value, displayMin, displayMax, realStepSize, labelOverrides);
    }
    
    
    public void init(double min, double max, int precision, double value, double displayMin, double displayMax, double realStepSize, String labelOverrides[]) {   
        isInInit = true;
        this.labelOverrides = labelOverrides;
        displayVsControlConverter = new DisplayVsControlUtils(min, max, displayMin, displayMax, precision, realStepSize);
        realValue = value;
        long stepCount = Math.round(new Double(Math.abs(displayVsControlConverter.getRealMax() - displayVsControlConverter.getRealMin())/realStepSize));
        
        // The maximum is the number of steps in the converter's real range, so a range of 10 with
        // a step of 0.5 gives 20. The minimum is 0, so positions count steps from the low end.
        setMaximum(new Integer(new Double(Math.round(Math.abs(displayVsControlConverter.getRealMax() - displayVsControlConverter.getRealMin())/realStepSize)).intValue()));
        setMinimum(new Integer(0));
    
        // now we have to create a converter that goes from realMin to realMax with our internal stepCount
        internalRealToIntConverter = new DisplayVsControlUtils(displayVsControlConverter.getRealMin(), displayVsControlConverter.getRealMax(), getMinimum(), getMaximum(), precision);
            
        // now we want to put labels at min, mid and max, but we want mid something sensible so if stepCount is a multiple of 3, etc
        double internalRangeSize = getMaximum();
        // A step count divisible by 3 gets major ticks at thirds and minor ticks at thirtieths, so
        // 30 gives 10 and 1. Other counts get halves and twentieths, so 20 gives 10 and 1. Small
        // counts can round the minor spacing to 0; 9 gives 9/30, which rounds to 0.
        if (internalRangeSize % 3 == 0) {
            setMajorTickSpacing(new Double(Math.round(internalRangeSize / 3)).intValue());
            setMinorTickSpacing(new Double(Math.round(internalRangeSize / 30)).intValue());
        }
        else {
            setMajorTickSpacing(new Double(Math.round(internalRangeSize / 2)).intValue());
            setMinorTickSpacing(new Double(Math.round(internalRangeSize / 20)).intValue());
        }
        
        double displayRangeSize = Math.abs(displayMax - displayMin);
        if (getPaintLabels()) {
            Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
            if (labelOverrides != null) {
               for(int i = 0; i < labelOverrides.length; i++) {
                  // Each override reads "real=label". Entries with no '=' or with nothing before
                  // it are skipped. The number is treated as a real value and placed at its
                  // rounded slider position. A number part that is not a double makes parseDouble
                  // throw.
                  int equalsIndex = labelOverrides[i].indexOf('=');
                  if(equalsIndex > 0) {
                     Double numPart = Double.parseDouble(labelOverrides[i].substring(0, equalsIndex));
                     String namePart = labelOverrides[i].substring(equalsIndex + 1);
                     int labelAnchor = (int)Math.round(internalRealToIntConverter.realValueToDisplay(numPart));
                     labels.put(labelAnchor, new JLabel(namePart));                    
                  }
               }
            }
            
            // Default labels are used when no overrides were given or none produced a label. They
            // mark both ends plus the thirds or the midpoint, matching the major ticks. For
            // example, 30 steps over a display range of 0 to 90 gives labels 0, 30, 60 and 90 at
            // positions 0, 10, 20 and 30.
            if (labelOverrides == null || (labelOverrides != null && labels.size() == 0)) {
               labels.put(new Integer(0), new JLabel(displayVsControlConverter.formatDisplayAsString(displayVsControlConverter.getDisplayMin())));
               if (internalRangeSize % 3 == 0) {
                  labels.put(new Integer(new Double(Math.round(internalRangeSize / 3)).intValue()),
                        new JLabel(displayVsControlConverter.formatDisplayAsString(displayMin + (displayRangeSize / 3))));
                  labels.put(new Integer(new Double(Math.round(2 * internalRangeSize / 3)).intValue()),
                        new JLabel(displayVsControlConverter.formatDisplayAsString(displayMax - (displayRangeSize / 3))));
               }
               else {
                  labels.put(new Integer(new Double(Math.round(internalRangeSize / 2)).intValue()),
                        new JLabel(displayVsControlConverter.formatDisplayAsString(displayMin + (displayRangeSize / 2))));
               }
               labels.put(getMaximum(), new JLabel(displayVsControlConverter.formatDisplayAsString(displayVsControlConverter.getDisplayMax())));
            }
            setLabelTable(labels);
         }
         else {
            // With labels off, the table is emptied so labels from an earlier init call do not
            // remain.
            setLabelTable(new Hashtable<Integer, JLabel>());
         }
         Math.round(internalRealToIntConverter.realValueToDisplay(value));
         // Places the slider at the position nearest the requested value. sliderValue then records
         // it, so the first user change is compared against that position.
         setValue(new Double(Math.round(internalRealToIntConverter.realValueToDisplay(value))).intValue());
         sliderValue = getValue();
         isInInit = false;
    }

    /**
     * Derives the step from the precision as 1/10^precision, so precision 2 gives a step of 0.01.
     */
    public DisplayVsControlSlider(boolean showLabels, double min, double max, int precision, double value, double displayMin, double displayMax, String labelOverrides[]) {
        this(showLabels, min, max, precision, value, displayMin, displayMax, 1/(Math.pow(10, precision)), labelOverrides);
    }
    
    public double getRealValue() {
        return realValue;
    }
    
    /**
     * Stores the double as given and moves the slider to its nearest position. If that position
     * differs from sliderValue, the change listener then replaces realValue with the double for
     * that position and fires "realValue".
     */
    public void setRealValue(double value) {
        if (realValue != value) {
            realValue = value;
            setValue(new Double(Math.round(internalRealToIntConverter.realValueToDisplay(realValue))).intValue());
        }
    }

    @Override
    public void setValue(int n) {
        super.setValue(n);
        if(!isMovable) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setUI(getUI());
                }
            });
        }
    }    
    
    private boolean isMovable = true;

    /**
     * Turning movement off also removes focusability, which the wheel handler requires.
     */
    public void setMovable(boolean mouseVisible) {
        this.isMovable = mouseVisible;
        setFocusable(mouseVisible);
    }
    
    @Override
    public void setUI(final SliderUI ui) {
        Color background = getBackground();
        // The listener stored under "ogscript.mouselistener" is removed before super.setUI and
        // added back after it, so a UI reinstall does not add a second copy of it.
        Object ml = getClientProperty("ogscript.mouselistener");
        if (ml instanceof MouseListener) {
            this.removeMouseListener((MouseListener) ml);
        }
        if (ml instanceof MouseMotionListener) {
            this.removeMouseMotionListener((MouseMotionListener) ml);
        }
        super.setUI(ui);
        if (ml instanceof MouseListener) {
            this.addMouseListener((MouseListener) ml);
        }
        if (ml instanceof MouseMotionListener) {
            this.addMouseMotionListener((MouseMotionListener) ml);
        }
        // Puts back the background read before the UI change, so a color set on the slider
        // survives a reinstall.
        if (background != null) {
            setBackground(background);
        }
    }
}
