package com.tallarix.gear.device.json;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper methods for JSON device logging.
 *
 */
public class JsonDeviceLogger {

	/** system property: performance.testing.device.init */
	public static final String PERFORMANCE_TESTING_DEVICE_INIT = "performance.testing.device.init";
	/** system property: performance.testing.json.parse */
	public static final String PERFORMANCE_TESTING_JSON_PARSE = "performance.testing.json.parse";

	/**
	 * Hidden default constructor
	 */
	private JsonDeviceLogger() {
	}

	/**
	 * Return the current time for the log message output
	 *
	 * @return time String
	 */
	public static String getCurrentTime() {
		// A new formatter is made on each call because SimpleDateFormat cannot be shared between
		// threads.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
		Date date = new Date();
		return formatter.format(date);
	}

	/**
	 * Format log message information.
	 *
	 * @param params instantiate String array of parameters
	 * @return logMessage String
	 */
	public static String getLog(String[] params) {

		String logMessage = "";
		if (params != null && params.length != 0) {
			for (int i = 0; i < params.length - 1; i++) {
				if (i == params.length - 2) {
					logMessage += params[i];
				} else {
					logMessage += params[i] + ":";
				}
			}
			// Example: {"a","b","c"} gives "a:b | c", {"x"} gives " | x", and null or empty gives
			// "".
			logMessage += " | " + params[params.length - 1];
		}
		return logMessage;
	}

	/**
	 * Returns PERFORMANCE_TESTING_DEVICE_INIT system property. Defaults to false.
	 *
	 * @return if PERFORMANCE_TESTING_DEVICE_INIT is true or false
	 */
	public static boolean getPerformanceDeviceInitTestEnabled() {
		// If the property is missing it reads as "false"; only the exact, case-sensitive "true"
		// enables it.
		boolean res = Boolean.TRUE.toString()
					.equals(System.getProperty(PERFORMANCE_TESTING_DEVICE_INIT,
									Boolean.FALSE.toString()));
		return res;
	}

	/**
	 * Returns PERFORMANCE_TESTING_JSON_PARSE system property. Defaults to false.
	 *
	 * @return if PERFORMANCE_TESTING_JSON_PARSE is true or false
	 */
	public static boolean getPerformanceJsonParseTestEnabled() {
		boolean res = Boolean.TRUE.toString()
						.equals(System.getProperty(PERFORMANCE_TESTING_JSON_PARSE,
										Boolean.FALSE.toString()));
		return res;
	}

}
