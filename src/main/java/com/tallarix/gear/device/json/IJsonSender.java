package com.tallarix.gear.device.json;

import java.io.IOException;
import java.util.Map;

/**
 * The agreed upon remote interface for JsonChannel
 *
 */
public interface IJsonSender {
	/**
	 * The method called to send the JSON message over a 
	 * bi-directional connection.
	 * 
	 * Note: This method can be called from multiple threads and so must be synchronized.
	 * 
	 * @param json The Map containing the JSON to be written
	 * 
	 * @throws IOException thrown when encountering an error during transmission
	 */
	void writeJson(Map<String,Object> json) throws IOException;
	
	/**
	 * Determines if the specified connection has been reading for an abnormal 
	 * amount of time.
	 */
	boolean isLongRead(int maxReadTime);
}
