package com.tallarix.gear.device.json;

import com.tallarix.common.connection.util.IQueueThread;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsonListenerManager {
	
    /** The listeners notified of received JSON messages */
    private List<IJsonListener> listeners = new CopyOnWriteArrayList<IJsonListener>();
    /** The {@link IQueueThread} used to provide a producer consumer interface by requiring notifications be 
     * fired via the queue. */
    private IQueueThread queueThread = null;
    

    /**
     * Notified of JSON messages received from the network.
     */
    public static interface IJsonListener {
    	public void JsonReceived(Map<String, Object> jsonMessage);
    }
    
    
    public JsonListenerManager(IQueueThread queueThread) {
    	this.queueThread = queueThread;
    }
    
    public void addParamListener(IJsonListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
    
    public void removeParamListener(IJsonListener listener) {
        this.listeners.remove(listener);
    }
    
    public void removeAllParamListeners() {
        this.listeners = new CopyOnWriteArrayList<IJsonListener>();
    }
    
	
    public void fireJsonReceived(final Map<String, Object> jsonMessage) {
    	
		if (listeners.isEmpty()) {
			return;
		}
	
	    // If it needs to be fired from the queue thread, push it onto the queue
		if (queueThread != null && !queueThread.isInQueueThread()) {
			queueThread.invokeLater(new Runnable() {
				@Override
				public void run() {
				    fireJsonReceived(jsonMessage); // once it hits the queue thread it will execute the code below
				}
			});
		} else {
		    Iterator<IJsonListener> iter = listeners.iterator();
	        while ( iter.hasNext() ) {
	            IJsonListener listener = iter.next();
	            listener.JsonReceived(jsonMessage);
	        }
		}
    }


}
