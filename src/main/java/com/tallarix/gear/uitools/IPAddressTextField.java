package com.tallarix.gear.uitools;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.StringTokenizer;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * An <code>JFormattedTextField</code> that allows formatting and parsing of an IPAddress to the format "XXX.XXX.XXX.XXX".
 *
 */
public class IPAddressTextField extends JFormattedTextField {
    // Instance fields -------------------------------------------------------------------
    /** serial version UID. */
    private static final long serialVersionUID = 1L;

    /** An instance of the IPAddressFormat. */
    private static IPAddressFormat ipAddressFormat = new IPAddressFormat();

    // Constructors ----------------------------------------------------------------------
    /**
     * Creates a new <code>IPAddressTextField</code> with the specified value.
     *
     * @param ipAddress A String representing the value to show
     */
    public IPAddressTextField(final String ipAddress) {

        // set the formatter of the text field
        this.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(ipAddressFormat)));
        //set the value of the text field
        this.setValue(convertToInteger(ipAddress));
        // only commit valid data
        this.setFocusLostBehavior(JFormattedTextField.COMMIT);
    }

    /**
     * Creates a new <code>IPAddressTextField</code> with the specified value.
     *
     * @param ipAddress An integer representing the value to show
     */
    public IPAddressTextField(final int ipAddress) {

        // set the formatter of the text field
        this.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(ipAddressFormat)));
        //set the value of the text field
        this.setValue(ipAddress);
        // only commit valid data
        this.setFocusLostBehavior(JFormattedTextField.COMMIT);
    }

    // Public Methods --------------------------------------------------------------------
    /** {@inheritDoc} */
    public void commitEdit() throws ParseException {
        // revert editing if we have an error
        try {
            // A failed commit reverts to the last valid value instead of passing the
            // ParseException on.
            super.commitEdit();
        } catch (java.text.ParseException e) {
            super.setValue(super.getValue());
        }
    }

    /**
     * Call this method to convert an IPAddress String to an Integer value.
     *
     * @param ipAddress a String of the IPAddress.
     * @return a <code>Integer</code> of the IPAddress or a default IPAddress (127.0.0.0) if the ipAddress String passed in
     *         can't be converted successfully
     */
    public static Integer convertToInteger(String ipAddress) {

        /* To convert from a dotted quad to an integer, trim whitespace and
         * replace spaces with dots, split the value into tokens, parse each
         * token as an integer clamped to 0..255 and shift it into its byte.
         * Tokens after the fourth are ignored.
         */
        int shift = 24; // fragment we are shifting
        int result = 0; // we'll mask value into this

        if (ipAddress != null) {
            // make sure we have a string to parse from before trimming and manipulating
            ipAddress = ipAddress.trim().replace(' ', '.');
        }

        //try to convert all strings to integers, if unsucessful then default
        try {
            StringTokenizer tokens = new StringTokenizer(ipAddress, ".");
            // loop until no more tokens or more than 4 tokens
            while (tokens.hasMoreTokens() && (shift >= 0)) {
                // get int value from token
                int value = Integer.parseInt(tokens.nextToken());
                // cap value of string at 255
                if (value > 255) {
                    value = 255;
                } else if (value < 0) {
                    value = 0;
                }
                // shift to appropriate range
                result |= (value << shift);

                // shift by 8 for next time
                shift -= 8;
            }
        } catch (Exception e) {
            //tokens are not all integers use the default IP Address (127.0.0.0)
            return new Integer(0x7F000000);
        }
        // return the Integer representation
        return new Integer(result);
    }

    /**
     * Converts an ip address value to a correctly formatted string.
     *
     * @param ip the long value of the ip address.
     * @return String value of ip
     */
    public static String convertToString(long ip) {
        return ipAddressFormat.formatLongToString(ip);
    }

    /**
     * Override so that can set as string.
     *
     *@param value The value to set the formatted text box to
     */
    public void setValue(Object value) {
        // the value is always set as an int
        int address = 0;
        // Strings go through convertToInteger. Any other value must be an Integer or the cast throws.
        if (value instanceof String) {
            address = convertToInteger((String)value).intValue();
        } else {
            address = ((Integer)value).intValue();
        }
        // The Integer is passed on so NumberFormatter formats it through IPAddressFormat.
        super.setValue(address);
    }

    // Inner Classes ---------------------------------------------------------------------
    /**
     * Private class for formatting and parsing input.
     */
    private static class IPAddressFormat extends NumberFormat {
        // Instance fields ---------------------------------------------------------------
        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

        /** Default if IP format is wrong. */
        private static final int LOCALHOST = 0x7F000000; // (127.0.0.0)

        // Public Methods ----------------------------------------------------------------
        /**
         * This method not supported since we expect a long, not a double.
         *
         *@param number  Doesn't matter.
         *@param buffer  Doesn't matter.
         *@param position  Doesn't Matter
         *@return <code>null</code>
         */

        public StringBuffer format(double number, StringBuffer buffer, FieldPosition position) {
            return null;
        }

        /**
         * Method for use by static formatLong() method.
         *
         *@param l the 4 byte IP address
         *@return a String represted of the long l in the form xxx.xxx.xxx.xxx
         */

        public String formatLongToString(long l) {
            // format(long, ...) ignores its buffer and position, so null is accepted for both.
            return this.format(l, null, null).toString();
        }

        /** {@inheritDoc} */ 
        public StringBuffer format(long number, StringBuffer buffer, FieldPosition position) {
            // format number as an IPAddress xxx.xxx.xxx.xxx
            StringBuffer buf = new StringBuffer();
            // Each octet is masked to 0..255 from the low 32 bits, so a negative int prints
            // correctly. -1062731510 prints as 192.168.1.10.
            buf.append(new Long ((number >> 24) & 0xFF).toString());
            buf.append(".");
            buf.append(new Long ((number >> 16) & 0xFF).toString());
            buf.append(".");
            buf.append(new Long ((number >> 8) & 0xFF).toString());
            buf.append(".");
            buf.append(new Long (number & 0xFF).toString());
            return buf;
        }

        /** {@inheritDoc} */
        public Number parse(String text, ParsePosition position) {
            // if the string passed in is null, then just return the default value (127.0.0.0)
            if (text == null) {
                // An index of 0 makes NumberFormat.parse(String) throw ParseException, so null
                // text is rejected.
                position.setIndex(0);
                return new Integer(LOCALHOST);
            }

            // indicate that the string was successfully parsed
            position.setIndex(text.length());
            // The index was set to the full length first. Every rejection below resets it to 0.
            int shift = 24; // fragment we are shifting
            int result = 0; // we'll mask value into this

            if (text != null) {
                // make sure we have a string to parse from before trimming and replacing
                text = text.trim().replace(' ', '.');
            }

            StringTokenizer tokens = new StringTokenizer(text, ".");

            // Stricter than convertToInteger. At least four tokens and no trailing dot are required,
            // so "10.0.0" and "10.0.0.1." both fail.
            try {
                // throw exception if ip address is in incorrect format
                if (text.endsWith(".")) {
                    throw new Exception();
                } else if (tokens.countTokens() < 4) {
                    throw new Exception();
                }

                // loop until no more tokens or more than 4 tokens
                while (tokens.hasMoreTokens() && (shift >= 0)) {
                    // get int value from token
                    int value = Integer.parseInt(tokens.nextToken());
                    // An octet outside 0..255 resets the index to 0, which rejects the parse.
                    if ((value > 255) || (value < 0)) {
                        position.setIndex(0);
                    }
                    // shift to appropriate range
                    result = result | (value << shift);

                    // shift by 8 for next time
                    shift -= 8;
                }
            } catch (Exception ex) {
                // default to the ip address of localhost
                position.setIndex(0);
                // Localhost is returned with index 0, so callers treat the text as invalid.
                return new Integer(LOCALHOST);
            }
            return new Integer(result);
        }
    } // private class IPAddressFormat
} // class IPAddressTextField
