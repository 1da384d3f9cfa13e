package com.tallarix.gear.uitools;

import com.tallarix.gear.util.FixedFormat;
import com.tallarix.swingbean.RossFormattedTextField;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * <code>DisplayVsControlNumberField</code> is a working extension of <code>JFormattedTextField</code>
 * that creates for the user a separate relationship between the input settings for the control and
 * the range and precision of the displayed value in the field<br><br>
 *
 * Ultimately this differs from <code>JFormattedTextField</code> by percentage scaling the input
 * from the given control's user input range into the output range for the control itself. As well
 * as that this implementation provides the ability to dynamically configure the number of displayed
 * fraction digits while editing this
 *
 */
public class DisplayVsControlNumberField extends RossFormattedTextField {
	private static final long serialVersionUID = 1L;

	private double displayMax = 0.0;

	private double displayMin = 0.0;

	private double realMax = 0.0;

	private double realMin = 0.0;

	/**
	 * Fixed formatting specifier taking into account manipulated min, max, and precision.
	 * @see: {@link FixedFormat}
	 */
	private FixedFormat fixedFormat;
	
	/**
	 * Contructor
	 * @param precision number of digits beyond the decimal place
	 * @param minval min value over the real-value range
	 * @param maxval max value over the real-value range
	 * @param initialValue initial real-value within the min,max range
	 * @param displayMin min value over the displayed-value range
	 * @param displayMax max value over the displayed-value range
	 */
	public DisplayVsControlNumberField(int precision, double minval, double maxval, double initialValue, double displayMin, double displayMax) {
		super();
		init(precision, minval, maxval, initialValue, displayMin, displayMax);
  }

  /**
   * Can be called again to reconfigure the field. It rebuilds the format and formatter, then
   * re-applies the initial value.
   */
  public void init(int precision, double minval, double maxval, double initialValue, double displayMin, double displayMax)
  {
    realMax = maxval;
		realMin = minval;

		this.displayMax = displayMax;
		this.displayMin = displayMin;

		// Example: precision 2 over real 0..1 gives a real range of 100 steps. With display 0..10
		// the ratio is 10, so 1 fraction digit is shown.
		double realMultiplier = Math.pow(10,precision);
		double realRangeSize  = Math.abs(maxval - minval) * realMultiplier;
		int numDigits = getDisplayPrecision(realRangeSize, displayMax, displayMin);
  	fixedFormat = new FixedFormat(numDigits);

		NumberFormatter formatter = new NumberFormatter(fixedFormat.getNumberFormat());
  	// Limits apply to the displayed value, not the real one.
  	formatter.setMinimum(new Double(displayMin));
  	formatter.setMaximum(new Double(displayMax));
  	this.setFormatterFactory( new DefaultFormatterFactory(formatter) );
  	// When focus is lost, valid text is committed and invalid text reverts.
  	setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

  	setRealValue(initialValue);
  }

  public String getFormattedRealNumber(double realNumber) {
  	return fixedFormat.format(realNumber);
  }

  public FixedFormat getFixedFormat() {
  	return fixedFormat;
  }

  /**
   * Override of <code>JFormattedTextField</code> to deal with the problem of caret position
   * resetting itself.
   *
   * @throws java.text.ParseException
   */
  public void commitEdit() throws ParseException {
  	// A ParseException never reaches the caller. The current value is set again, which puts back
  	// the last valid text.
  	try {
  		int oldCaret = getCaretPosition();
    	fixedFormat.adjustToPrecision( super.getText() );
  		super.setValue( getFormatter().stringToValue(super.getText()) );
  		/**
  		 * This group of code attempts to put the caret back where it ought to be when the
  		 * user updates this field in some way
  		 */
  		if ( oldCaret <= getText().length() ) {
  			setCaretPosition( oldCaret );
  		} else {
  			setCaretPosition( getText().length() );
  		}
    } catch (ParseException parseExcept) {
  		super.setValue(super.getValue());
    }
  }

  /**
   * Assign a new value into the control's current parameter range
   * @param value the assigned value
   */
  public void setRealValue(double value) {
 		super.setValue( realToDisplay(value) );
  }

  /**
   * Get the percentage scaled real value
   * @return the scaled real value
   */
  public Double getRealValue() {
  	// The stored value is in display units; it is mapped back to the real range here.
  	return displayToReal((Double)getValue());
  }

  /**
   * Take the given real value and transpose it from the control's range into the displayed range
   *
   * @param value the value to transpose
   * @return the transposed value
   */
  private double realToDisplay(double value) {
  	// Identical ranges skip the arithmetic, so values pass through exactly.
  	if (displayMax == realMax && displayMin == realMin)
  		return value;

    double displayRangeSize = Math.abs(displayMax - displayMin);
    double realRangeSize = Math.abs(realMax - realMin);
    double valuePosition = value - realMin;

    if(displayRangeSize == realRangeSize)
      return valuePosition + displayMin;
    else {
      // Example: real 0..200, display 0..100, value 50 gives 50 / 200 = 0.25, so the result is 25.
      double percentage = valuePosition / realRangeSize;
      return (percentage * displayRangeSize) + displayMin;
    }
  }

  /**
   * Take the given displayed value and transpose it from the displayed range into the control's range
   *
   * @param value the value to transpose
   * @return the transposed value
   */
  private double displayToReal(double value) {
  	if (displayMax == realMax && displayMin == realMin)
  		return value;

    double displayRangeSize = Math.abs(displayMax - displayMin);
    double realRangeSize = Math.abs(realMax - realMin);
    double valuePosition = value - displayMin;

    if(displayRangeSize == realRangeSize)
      return valuePosition + realMin;
    else {
      // Inverse of realToDisplay: display 25 over 0..100 maps back to 50 for a real range of
      // 0..200.
      double percentage = valuePosition / displayRangeSize;
      return (percentage * realRangeSize) + realMin;
    }
  }

  /**
   * Calculate the appropriate number of digits to use based on the display vs. control fractional
   * range
   * @param realRangeSize
   * @param displayMax
   * @param displayMin
   * @return the digits to display
   */
  private int getDisplayPrecision(double realRangeSize, double displayMax, double displayMin) {
    double displayRangeSize = Math.abs(displayMax - displayMin);
    double realDivDisplay = realRangeSize / displayRangeSize;
    /**
     * Find the relative scale of the real range to the displayed range,
     * i.e. accomodate the possibility that the engineer may optionally
     * want to zoom into the real range and its precision
     */
    boolean needsPrecision = realDivDisplay > 1.0;
    // Ratios of 1 or less need no fractional digits. A ratio of 250 gives ceil(log10 250) = 3
    // digits.
    int displayPrecision = Math.max(0, (int)Math.ceil(Math.log10(realDivDisplay)));
    return displayPrecision = needsPrecision ? displayPrecision : 0;
  }
}
