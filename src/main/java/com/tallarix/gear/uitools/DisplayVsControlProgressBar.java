package com.tallarix.gear.uitools;

import com.tallarix.gear.util.FixedFormat;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JProgressBar;

/**
 * <code>DisplayVsControlProgressBar</code> is a specialized sub-class of <code>JProgressBar</code>
 * which doesn't manipulate it in any way, but simply tacks on for you the percentage scaling
 * for managing user settings vs. controller parameter range scaling<br><br>
 *
 * For more specifics on percentage scaling vs. actually modifying the core value, see
 * <code>DisplayVsControlNumberField</code>
 *
 */
public class DisplayVsControlProgressBar extends JProgressBar {
  private static final long serialVersionUID = 1L;

  private int multiplier;

  private double realMax;

  private double realMin;

  private double displayMax;

  private double displayMin;

  private double realValue;

  private FixedFormat fixedFormat;

  /**
   * The model works in integer steps, so the scaled range must fit in an int. For example,
   * 0..100000 at precision 5 is 1e10 steps and is refused.
   */
  public static boolean canCreateProgressBar(double max, double min, int precision) {
    int multiplier = (int)Math.pow(10,precision);
    double realRangeSize  = Math.abs(max - min) * multiplier;
    if (realRangeSize > Integer.MAX_VALUE)
      return false;
    else
      return true;
  }

  public void init(int precision, double realMin, double realMax, double displayMin, double displayMax, double realValue) {
    int modelMin = 0;
    // The model counts steps from realMin: real -10..10 at precision 1 gives a model of 0..200.
    int modelMax = (int)(Math.abs(realMax - realMin) * Math.pow(10,precision));
    setModel( new DefaultBoundedRangeModel(modelMin, 0, modelMin, modelMax) );

    //Calculate the relative range
    multiplier = (int)Math.pow(10,precision);
    double realRangeSize  = Math.abs(realMax - realMin) * multiplier;
    this.realMax = realMax;
    this.realMin = realMin;
    this.displayMax = displayMax;
    this.displayMin = displayMin;

    fixedFormat = new FixedFormat(getDisplayPrecision(realRangeSize, displayMax, displayMin));

    // Apply the initial value to the freshly created model
    this.realValue = realValue;
    setValue(realValueToDisplayValueOfProgressBar(realValue));

    repaint();
  }
  
  public boolean isValidateRoot() {
	  // Must return true to prevent validate method from being called.
	  return true;
  }
  
  public DisplayVsControlProgressBar(int precision, double realMin, double realMax, double displayMin, double displayMax, double realValue) {
    super();

    //Turn on painting of the percentage string
    setStringPainted(true);

    //Paint the border
    this.setBorderPainted(true);

    init(precision, realMin, realMax, displayMin, displayMax, realValue);
  }

  private boolean isPercentValue = false;

  /**
   * Plain 0..100 bar. getString then shows JProgressBar's own percentage text instead of the
   * formatted value.
   */
  public DisplayVsControlProgressBar(double percentValue) {
    this(0, 0.0, 100.0, 0.0, 100.0, percentValue);
    isPercentValue = true;
  }

  private int getDisplayPrecision(double realRangeSize, double displayMax, double displayMin) {
    double displayRangeSize = Math.abs(displayMax - displayMin);
    double realDivDisplay = realRangeSize / displayRangeSize;

    /**
     * Find the relative scale of the real range to the displayed range,
     * i.e. accomodate the possibility that the engineer may optionally
     * want to zoom into the real range and its precision
     */
    boolean needsPrecision = realDivDisplay > 1.0;
    int displayPrecision = Math.max(0, (int)Math.ceil(Math.log10(realDivDisplay)));
    return displayPrecision = (needsPrecision ? displayPrecision : 0);
  }

  private double getDisplayValue(double value)
  {
    // Clamped first, so the label never shows a value outside the display range.
    if(value < realMin) {
      value = realMin;
    }
    if(value > realMax) {
      value = realMax;
    }

    if (displayMax == realMax && displayMin == realMin)
      return value;

    double displayRangeSize = Math.abs(displayMax - displayMin);
    double realRangeSize = Math.abs(realMax - realMin);
    double valuePosition = value - realMin;

    if(displayRangeSize == realRangeSize)
      return valuePosition + displayMin;
    else {
      double percentage = valuePosition / realRangeSize;
      return (percentage * displayRangeSize) + displayMin;
    }

  }

  public void setRealValue(double value) {
    //Don't set the bounded model if it will have no effect.
    if(realValue != value)
    {      
      realValue = value;
      setValue(realValueToDisplayValueOfProgressBar(realValue));
    }
  }

  public void setValue(int n)
  {
    super.setValue(n);
    repaint();
  }

  private int realValueToDisplayValueOfProgressBar(double realValue)
  {
    if(realValue < realMin) {
      realValue = realMin;
    }
    if(realValue > realMax) {
      realValue = realMax;
    }
    double valuePosition = realValue - realMin;
    // Example: real -10..10 at precision 1, value 2.5 gives (2.5 + 10) * 10 = 125 steps.
    return (int)Math.round(valuePosition * multiplier);

  }

  public String getString() {
    if(isPercentValue) {
      return super.getString();
    }
    else {
      return fixedFormat.format(getDisplayValue(realValue));
    }
  }
}
