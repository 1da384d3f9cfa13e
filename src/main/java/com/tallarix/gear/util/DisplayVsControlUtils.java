package com.tallarix.gear.util;

/**
 * For use when you want to describe how a real value should become a
 * display value based on display precision
 */
public class DisplayVsControlUtils {
    /**
     * Real values are what the control stores; display values are the same positions stretched
     * onto the display range. Min is expected below max, since clamping compares against each
     * directly.
     */
    private double realMax;
    private double realMin;

    private double displayMax;
    private double displayMin;

    /**
     * Check whether or not you can create a slider for the given range of values.
     * 
     * @param max
     * @param min
     * @param precision
     * @return True if you can create a slider
     */
    public static boolean canCreateSlider(double max, double min, int precision) {
        // The slider needs one int step per smallest real increment. Example: max 100, min 0,
        // precision 2 gives 10000 steps, which fits.
        int     multiplier      = (int) Math.pow(10,precision);
        double  realRangeSize   = Math.abs(max - min) * multiplier;

        if (realRangeSize > Integer.MAX_VALUE) {
            return false;
        }

        return true;
    }

    public static boolean canCreateSpinner(double max, double min, int precision) {
        int     multiplier      = (int) Math.pow(10,precision);
        double  realRangeSize   = Math.abs(max - min) * multiplier;

        // Same step count as the slider check, but it only has to fit in a long.
        if (realRangeSize > Long.MAX_VALUE) {
            return false;
        }

        return true;
    }

    /**
     * Covers the same eight fields as equals. Doubles are compared by bit pattern, so NaN matches
     * NaN but 0.0 and -0.0 differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((displayFormat == null) ? 0 : displayFormat.hashCode());
        long temp;
        temp = Double.doubleToLongBits(displayMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(displayMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + displayPrecision;
        result = prime * result + ((realFormat == null) ? 0 : realFormat.hashCode());
        temp = Double.doubleToLongBits(realMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(realMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + realPrecision;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DisplayVsControlUtils other = (DisplayVsControlUtils) obj;
        if (displayFormat == null) {
            if (other.displayFormat != null)
                return false;
        } else if (!displayFormat.equals(other.displayFormat))
            return false;
        if (Double.doubleToLongBits(displayMax) != Double.doubleToLongBits(other.displayMax))
            return false;
        if (Double.doubleToLongBits(displayMin) != Double.doubleToLongBits(other.displayMin))
            return false;
        if (displayPrecision != other.displayPrecision)
            return false;
        if (realFormat == null) {
            if (other.realFormat != null)
                return false;
        } else if (!realFormat.equals(other.realFormat))
            return false;
        if (Double.doubleToLongBits(realMax) != Double.doubleToLongBits(other.realMax))
            return false;
        if (Double.doubleToLongBits(realMin) != Double.doubleToLongBits(other.realMin))
            return false;
        if (realPrecision != other.realPrecision)
            return false;
        return true;
    }

    /**
     * These initializers run before the constructor body, which always overwrites them.
     */
    private FixedFormat     realFormat          = null;
    private FixedFormat     displayFormat       = null;
    private int             realPrecision       = 0;
    private int             displayPrecision    = -1;

    /**
     * Constructor
     * 
     * @param realMin
     * @param realMax
     * @param displayMin
     * @param displayMax
     * @param realPrecision
     */
    public DisplayVsControlUtils(double realMin, double realMax, double displayMin, double displayMax, int realPrecision) {
        this.realMax    = realMax;
        this.realMin    = realMin;

        this.displayMax = displayMax;
        this.displayMin = displayMin;

        this.realPrecision      = realPrecision;

        // Computed before the formats are built, since displayFormat depends on it.
        this.displayPrecision = getDisplayPrecision(this.realMax,
                this.realMin,
                this.displayMax,
                this.displayMin,
                this.realPrecision);

        this.realFormat     = new FixedFormat(realPrecision);
        this.displayFormat  = new FixedFormat(this.displayPrecision);
    }
    
    public DisplayVsControlUtils(double realMin, double realMax, double displayMin, double displayMax, int realPrecision, double stepSize) {
        this(realMin, realMax, displayMin, displayMax, realPrecision);
        
        // Runs after the base constructor because it needs realFormat for rounding.
        fixMaxToStepSize(stepSize);
    }

    /**
     * Take a real value and return a formatted version for display
     * 
     * @param realValue
     * @return formatted string version for displaying
     */
    public String formatRealAsDisplayString(double realValue) {
        return displayFormat.format(realValueToDisplay(realValue));
    }

    /**
     * Format a display value for print, WITHOUT range checking
     * 
     * @param displayValue The display value to use
     * @return formatted string
     */
    public String formatDisplayAsString(double displayValue) {
        return displayFormat.format(displayValue);
    }

    /**
     * Convert a display value back into a real value, using range checking
     * 
     * @param displayValue The display value to use
     * @return double version
     */
    public double displayToRealValue( double displayValue ) {
        if (displayValue < this.displayMin) {
            displayValue = this.displayMin;
        }
        
        if ( displayValue > this.displayMax) {
            displayValue = this.displayMax;
        }

        // Identical ranges pass the value through with no arithmetic.
        if( this.displayMax == this.realMax && this.displayMin == this.realMin ) {
            return displayValue;
        }

        double displayRangeSize = Math.abs(this.displayMax - this.displayMin);
        double realRangeSize    = Math.abs(this.realMax    - this.realMin);
        double valuePosition    = displayValue - this.displayMin;

        // Equal-sized ranges only shift by the offset, avoiding division rounding.
        if (displayRangeSize == realRangeSize) {
            return valuePosition + this.realMin;
        }

        // Example: display 0..100, real 0..10, display 50 gives 5.
        return ((valuePosition / displayRangeSize) * realRangeSize) + this.realMin;
    }
    
    /**
     * Snaps the real maximum to a multiple of the step size, moving the display
     * maximum along with it when both ranges are the same size.
     * 
     * @param stepSize
     */
    public void fixMaxToStepSize(double stepSize) {
        // A zero or negative step becomes 1 so the step count in getFixedRealValue has a positive
        // divisor.
        if (stepSize <= 0) {
            stepSize = 1;
        }
        
        // Both ranges are rounded to real precision so float noise cannot make equal ranges look
        // different, and are taken before realMax moves.
        double displayRange = this.realFormat.roundToPrecision(this.displayMax - this.displayMin);
        double realRange = this.realFormat.roundToPrecision(this.realMax - this.realMin);
        
        this.realMax = getFixedRealValue(this.realMax, stepSize);

        if (displayRange == realRange) {
            // Keeps the display range the same size as the snapped real range.
            this.displayMax = this.displayMin + (this.realMax - this.realMin);
        }
    }

    /**
     * In order to get the value to line up with the value before being multiplied by the display precision,
     * I often need to get a value that is an even multiple of the parameter's step size.
     * 
     * For example: Suppose the parameter's step size is "1" (as an int). Then multiplying it by 100 would
     * be a perfectly reasonable thing to do. But if the step size is "0.20" then we need to ensure the 
     * number is an even multiple of 0.20.
     * 
     * @param value
     * @param stepSize
     * @return fixed real value
     */
    public double getFixedRealValue(double value, double stepSize) {
        // Values below realMin return realMin unsnapped; values above realMax are clamped, then
        // snapped.
        if (value < this.realMin) {
            return this.realMin;
        }
        
        if (value > this.realMax) {
            value = this.realMax;
        }
        
        // Nearest whole number of steps from realMin. Example: realMin 0, step 0.2, value 0.5
        // gives 3 steps, so 0.6.
        long increment = Math.round((value - this.realMin) / stepSize);
        
        double newValue = this.realMin + (increment * stepSize);
        
        newValue = this.realFormat.roundToPrecision(newValue);
        
        // deal with negative zero caused by rounding..
        if (newValue == 0) newValue = 0;
        
        // Steps back while rounding overshot the rounded realMax, stopping at realMin. With
        // realMax 0.5, 0.6 becomes 0.4.
        while ((increment > 0) && (newValue > this.realFormat.roundToPrecision(this.realMax))) {
            increment --;
            
            newValue = this.realFormat.roundToPrecision(this.realMin + (increment * stepSize));
            
            // deal with negative zero caused by rounding..
            if (newValue == 0) newValue = 0;
        }
        
        return newValue;
    }
    
    /**
     * Get the display precision appropriate for a certain range
     * 
     * @param realMax
     * @param realMin
     * @param displayMax
     * @param displayMin
     * @param realPrecision
     * @return int (display) precision
     */
    public static int getDisplayPrecision(double realMax, double realMin, double displayMax, double displayMin, int realPrecision) {
        double realMultiplier   = Math.pow(10, realPrecision);
        
        double realRangeSize    = Math.abs(realMax    - realMin)    * realMultiplier;
        double displayRangeSize = Math.abs(displayMax - displayMin);
        double realDivDisplay   = realRangeSize / displayRangeSize;
        // A ratio of 1 or less means each display unit spans at least one real step, so no
        // decimals are needed.
        boolean needsPrecision  = realDivDisplay > 1;
        // Example: real 0..1 at precision 2 is 100 steps over display 0..10, ratio 10, so one
        // decimal.
        int displayPrecision    = Math.max(0, ((int)(Math.ceil(Math.log10(realDivDisplay)))));
        
        if(!needsPrecision) {
            displayPrecision = 0;
        }
        
        return displayPrecision;
    }

    public int getDisplayPrecision() {
        return this.displayPrecision;
    }

    public int getRealPrecision() {
        return this.realPrecision;
    }


    /**
     * A display value for the given real value
     * @param value
     * @return double
     */
    public double realValueToDisplay( double value ) {
        // Mirror of displayToRealValue: clamp to the real range, then map onto the display range.
        if (value < this.realMin) {
            value = this.realMin;
        }
        
        if ( value > this.realMax) {
            value = this.realMax;
        }

        if( this.displayMax == this.realMax && this.displayMin == this.realMin ) {
            return value;
        }

        double displayRangeSize = Math.abs(this.displayMax - this.displayMin);
        double realRangeSize    = Math.abs(this.realMax    - this.realMin);
        double valuePosition    = value - this.realMin;

        if (displayRangeSize == realRangeSize) {
            return valuePosition + this.displayMin;
        }

        return ((valuePosition / realRangeSize) * displayRangeSize) + this.displayMin;
    }

    /**
     * @return the realMax
     */
    public double getRealMax() {
        return this.realMax;
    }

    /**
     * @return the realMin
     */
    public double getRealMin() {
        return this.realMin;
    }

    /**
     * @return the displayMax
     */
    public double getDisplayMax() {
        return this.displayMax;
    }

    /**
     * @return the displayMin
     */
    public double getDisplayMin() {
        return this.displayMin;
    }

}
