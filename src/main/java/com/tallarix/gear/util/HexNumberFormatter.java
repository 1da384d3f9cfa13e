/*
 * Converts between hex text and numbers for a Swing formatted field: parsing returns a Double, and
 * formatting turns a Double or Integer back into hex text through formatAsHex with the configured
 * maxLength.
 */
package com.tallarix.gear.util;

import com.tallarix.common.connection.util.StringParseUtils;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

public class HexNumberFormatter extends DefaultFormatter {

    private static final long serialVersionUID = -6243099434321260987L;

    /**
     * The only constructor overwrites this default.
     */
    private int maxLength = 8;

    public HexNumberFormatter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        if (text == null) {
            return null;
        }

        try {
            if (text != null && text.toLowerCase().startsWith("0x")) {
                return Double.valueOf(StringParseUtils.parseInt(text));
            } else {
                // Text without a prefix is read as hex digits
                return Double.valueOf(Long.decode("0x" + StringParseUtils.removeLeadingWhiteAndZeros(text)).intValue());
            }
        } catch (final NumberFormatException pe) {
            // Wrapping the number error as a ParseException at offset 0 lets the formatter reject
            // the edit.
            throw new ParseException(text, 0);
        }
    }

    @Override
    public String valueToString(Object value) throws ParseException {

        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            // Doubles are truncated to int, so 15.9 formats as 15; any value that is neither
            // Double nor Integer fails the cast below.
            value = ((Double) value).intValue();
        }
        return StringParseUtils.formatAsHex((Integer) value, maxLength);
    }

}
