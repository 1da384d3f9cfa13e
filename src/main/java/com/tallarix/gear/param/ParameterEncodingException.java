/*
 * A checked exception with no state of its own; each constructor passes its arguments unchanged to
 * the matching Exception constructor.
 */
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {

    private static final long serialVersionUID = -4498815115204448440L;

    public ParameterEncodingException() {
        super();
    }

    public ParameterEncodingException(String message) {
        super(message);
    }

    public ParameterEncodingException(Throwable cause) {
        super(cause);
    }

    public ParameterEncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing false for writableStackTrace skips stack-trace capture; false for enableSuppression
     * makes addSuppressed ignore added exceptions.
     */
    public ParameterEncodingException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
