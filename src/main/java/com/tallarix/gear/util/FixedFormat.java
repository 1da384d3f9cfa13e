/*
 * Formats and rounds doubles to a fixed number of fraction digits using one NumberFormat in the
 * default locale, with grouping turned off; equality and hashing follow that NumberFormat.
 */
package com.tallarix.gear.util;

import com.tallarix.common.connection.util.JavaInfoUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

public class FixedFormat
{
	private NumberFormat numfmt = NumberFormat.getNumberInstance();

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((numfmt == null) ? 0 : numfmt.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FixedFormat other = (FixedFormat) obj;
		if (numfmt == null)
		{
			if (other.numfmt != null)
				return false;
		}
		else if (!numfmt.equals(other.numfmt))
			return false;
		return true;
	}

	public FixedFormat(int numDigits)
	{
		// Setting both the minimum and the maximum fixes the digit count, so with 2 digits 1.5
		// formats as 1.50 and 0.125 as 0.13 under HALF_UP.
		numfmt.setMaximumFractionDigits(numDigits);
		numfmt.setMinimumFractionDigits(numDigits);
		//only from Java 1.6 onwards
		if (!JavaInfoUtils.isJava5())
		{
			numfmt.setRoundingMode(RoundingMode.HALF_UP);
		}
		// Without grouping separators the formatted text parses back in full, which both
		// roundToPrecision and adjustToPrecision rely on.
		numfmt.setGroupingUsed(false);
	}

	public double roundToPrecision(double value)
	{
		Number number = null;
		try
		{
			// Rounds by formatting and then parsing back, so 0.125 with 2 digits returns 0.13; a
			// parse failure yields 0.
			number = numfmt.parse(format(value));
			return number.doubleValue();
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	public String format(double value)
	{
		return numfmt.format(value);
	}

	public String adjustToPrecision(String value) throws ParseException
	{
		ParsePosition pp = new ParsePosition(0);
		Number number = numfmt.parse(value, pp);
		// The whole string must be consumed: for 1.5x, parsing stops at index 3, and a
		// ParseException with that offset is thrown.
		if (number != null && value.length() == pp.getIndex())
		{
			return format(number.doubleValue());
		}
		throw new ParseException("Cannot parse string: "+value, pp.getIndex());
	}

	public NumberFormat getNumberFormat()
	{
		return numfmt;
	}

}
