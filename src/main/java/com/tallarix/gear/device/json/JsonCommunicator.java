package com.tallarix.gear.device.json;

import com.tallarix.common.util.MapUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class that implements a listener pattern so any extending class need only
 * implement the writing of JSON objects
 *
 */
public abstract class JsonCommunicator implements IJsonSender {
    
	public static final Object getFromMap(Map<String, Object> map, String path, String delim) {
		return MapUtils.getFromMap(map, path, delim);
	}

	public static final Map<String, Object> mapFromMap(Map<String, Object> map, String key) {
		return MapUtils.mapFromMap(map, key);
	}
	
	public static final Object[] arrayFromMap(Map<String, Object> map, String key) {
		return MapUtils.arrayFromMap(map, key);
	}

	public static final Boolean booleanFromMap(Map<String, Object> map, String key, Boolean defValue) {
		return MapUtils.booleanFromMap(map, key, defValue);
	}

	public static final Integer intFromMap(Map<String, Object> map, String key, Integer defValue) {
		return MapUtils.intFromMap(map, key, defValue);
	}

	public static final Float floatFromMap(Map<String, Object> map, String key, Float defValue) {
		return MapUtils.floatFromMap(map, key, defValue);
	}
	
	public static final String stringFromMap(Map<String, Object> map, String key) {
		return MapUtils.stringFromMap(map, key);
	}
	
	public static final String stringFromMap(Map<String, Object> map, String key, String defValue) {
		return MapUtils.stringFromMap(map, key, defValue);
	}
	
	public static final String[] stringsFromMap(Map<String, Object> map, String key) {
		return MapUtils.stringsFromMap(map, key);		
	}
	
	public static final boolean stringCompInMap(Map<String, Object> map, String key, String compare) {
		return MapUtils.stringCompInMap(map, key, compare);
	}
	
	/**
	 * Simple object for pairing the source with the Map
	 *
	 */
	public static class JsonEvent {
		
		public static final Object CLOSE_OBJECT = new Object();
		
		private Object source;
		private Object payload;
		
		public JsonEvent(Object source, Object payload) {
			super();
			this.source = source;
			this.payload = payload;
		}

		/**
		 * @return the source
		 */
		public Object getSource() {
			return source;
		}

		/**
		 * @param source the source to set
		 */
		public void setSource(Object source) {
			this.source = source;
		}

		/**
		 * @return the payload
		 */
		public Object getPayload() {
			return payload;
		}

		/**
		 * @param payload the payload to set
		 */
		public void setPayload(Object payload) {
			this.payload = payload;
		}		
	}

	/**
	 * Listens for event changes for spawned from this class
	 *
	 */
	public static interface JsonEventListener{
		
		/**
		 * Called by the {@link JsonCommunicator} class any time json packets
		 * have been received
		 * @param event The encapsulation of the source and payload.
		 */
		public void jsonReceived(JsonEvent event);
		
	}

	private Collection<JsonEventListener> listeners = new CopyOnWriteArrayList<JsonEventListener>();
	private Object source;

	/**
	 * Generic constructor
	 */
	public JsonCommunicator() {
		super();
	}
	
	/**
	 * Sets the source object to the provided parameter
	 * @param source The object to use when a message is fired
	 * @see #notifyListeners(JsonEvent)
	 */
	public JsonCommunicator(Object source){
		this();
		
		this.source = source;
	}
	
	/**
	 * Notifies the listeners with the close object and removes all listeners.
	 */
	public void close(){
		notifyListeners(new JsonEvent(getSource(), JsonEvent.CLOSE_OBJECT));
		listeners.clear();
	}

	/**
	 * @return the source
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * The source object is a hint to the listeners that identifies the object
	 * who is firing the json events.
	 * @param source the source to set
	 */
	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * @see #notifyListeners(JsonEvent)
	 */
	public void addJsonListener(JsonEventListener listener){
		listeners.add(listener);
	}
	
	/**
	 * @see #notifyListeners(JsonEvent)
	 */
	public void removeJsonListener(JsonEventListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Calls the method: {@link #notifyListeners(JsonEvent)} with the
	 * source already set in the method.
	 * @param object The JSON object to deliver
	 */
	protected void notifyListeners(Object object){
		notifyListeners(new JsonEvent(source, object));
	}
	
	/**
	 * Method spawns the {@link JsonEvent} and sends it off to all the listeners that
	 * were added when the {@link #addJsonListener(JsonEventListener)} was used
	 *
	 * @param event The JSON to send off.
	 */
	protected void notifyListeners(JsonEvent event) {
		
		for(JsonEventListener listener : listeners){
				listener.jsonReceived(event);
		}
	}
}
