package com.tallarix.gear.device.json;

import com.tallarix.common.connection.util.BlockingQueueImpl;
import com.tallarix.gear.param.ObjectID;

import java.util.Iterator;
import java.util.Map;

public class JsonParamChangeQueue {

	public static class JsonParamChangeRequest{
		/** pass this as an index or const field to send the entire array (index = -1) */
		public static final int INDEX_ENTIRE_ARRAY = -1;		
		
		private ObjectID oid;
		/** Will contain either, a specific index, or -1 for entire array [index = -1] */
		private int index;		
		private Object value;

		public JsonParamChangeRequest(ObjectID oid,  Object value) {
			this(oid, INDEX_ENTIRE_ARRAY, value);
		}

		public JsonParamChangeRequest(ObjectID oid, int index, Object value) {
			this.oid = oid;
			this.index = index;
			this.value =  value;
		}

		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public ObjectID getOid() {
			return oid;
		}
		public void setOid(ObjectID oid) {
			this.oid = oid;
		}
		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}

		public boolean equals(ObjectID oid, int index) {
			if (this.oid.equals(oid) ) {
				if (this.index == index) {
					return true;
				}
			}
			return false;
		}

		public void updateOutgoingValue(Object value) {
			this.value = value;
		}
	}


	private ExtQueue<Object> list = new ExtQueue<Object>();


	public int size() {
		return list.size();
	}

	public void clear() {
		list.clear();
	}

	/** returns true if a change is pending for the param at the given node.  For efficiency reasons
	 * it does not block on the queue. */
	public  boolean isChangePending(ObjectID oid) {
		synchronized(list) {
			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				if (item instanceof JsonParamChangeRequest) {
					if (((JsonParamChangeRequest)item).getOid().equals(oid)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean isChangePending(ObjectID oid, int index) {
		synchronized(list) {
			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				if (item instanceof JsonParamChangeRequest) {
					if (((JsonParamChangeRequest)item).getOid().equals(oid) ) {
						if (((JsonParamChangeRequest)item).getIndex() == JsonParamChangeRequest.INDEX_ENTIRE_ARRAY ||
								((JsonParamChangeRequest)item).getIndex() == index) {
						return true;
						}
					}
				}
			}
			return false;
		}
	}

	public void putOutgoingMessage(Map<String, Object> value) {
		if (value != null) {
			synchronized(list) {
				list.put(value);
			}
		}
	}

	public void put(ObjectID oid, int index, Object value) {
		if (value != null) {
			synchronized(list) {
				Iterator<?> iter = list.iterator();
				while (iter.hasNext()) {
					Object o = iter.next();
					if (o instanceof JsonParamChangeRequest) {						
						JsonParamChangeRequest item =  (JsonParamChangeRequest) o;
						if (item.equals(oid, index)) {
							// this param change is already in the queue, and has not made it to the device yet, so just update the value, and return
							item.updateOutgoingValue(value);
							return;
						}
					}
				}
				// if we get here, then it was not already in the queue, so add it
				list.put(new JsonParamChangeRequest(oid, index, value));
			}
		}
	}

	/** blocks until an item is returned from the queue. */
	public Object get() throws InterruptedException {
		synchronized(list) {
			return list.get();
		}
	}

	/** blocks until an item is returned from the queue or until the 
	 * <code>timeoutMillis</code> is reached. */
	public Object get(int timeoutMillis) throws InterruptedException {		
		synchronized(list) {
			return list.get(timeoutMillis);
		}
	}


	class ExtQueue<T>  extends BlockingQueueImpl<T> {

		public Iterator<T> iterator() {
			return super.iterator();
		}

	}

}
