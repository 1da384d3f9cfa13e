/*
 * Fans device events out to every registered global listener on a single notification queue
 * thread. Each callback checks whether it is already on that thread; if not, it reposts itself
 * through invokeLater and returns, so listener loops only run on the queue thread. The queue is
 * created when the first listener is added, and every callback returns at once while no listeners
 * exist. Property updates reach only listeners that also implement DeviceListener2.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.util.QueueThread;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalDeviceListenerManager implements DeviceListener2 {
	
	/**
	 * Used only to log exceptions thrown by deviceChanged listeners.
	 */
	private static Logger cat = LoggerFactory.getLogger(GlobalDeviceListenerManager.class);

	
	/**
	 * Created by the first addGlobalDeviceListener call and not replaced afterwards.
	 */
	public QueueThread globalNotificationQueue = null;
	/**
	 * Copy-on-write, so the notification loops iterate over a snapshot and listeners may be added
	 * or removed during a notification. The list also serves as the lock for creating the queue.
	 */
	public Collection<DeviceListener> globalParamListeners = new CopyOnWriteArrayList<>();


	public void addGlobalDeviceListener(DeviceListener listener){
		// Locking here makes two concurrent first registrations create only one queue.
		synchronized (globalParamListeners) {
			if(globalNotificationQueue == null)
				globalNotificationQueue = new QueueThread("Global Device Notification Thread",1,true);
		}
		// Duplicates are kept, so a listener added twice is notified twice.
		globalParamListeners.add(listener);
	}
	

	public void removeGlobalDeviceListener(DeviceListener listener){
		// Removes a single occurrence of the listener.
		globalParamListeners.remove(listener);
	}

	@Override
	public void deviceChanged(final Device d) {
		// Returning here also keeps the callbacks away from the queue before any listener has
		// created it.
		if(globalParamListeners.isEmpty())
			return;

		// Called from another thread, this schedules the same method on the queue thread, where
		// the loop branch runs.
		if(!globalNotificationQueue.isInQueueThread()){
			globalNotificationQueue.invokeLater(new Runnable(){public void run(){deviceChanged(d);}});
		}else{
			for(DeviceListener listener:globalParamListeners){
					// Each call is wrapped so that one failing listener still lets the rest be
					// notified.
					try{
						listener.deviceChanged(d);
					}catch(Exception e){cat.error("Exception thrown in device change listener",e);}
			}
		}
	}

	@Override
	public void deviceClosed(final Device d) {
		if(globalParamListeners.isEmpty())
			return;

		if(!globalNotificationQueue.isInQueueThread()){
			globalNotificationQueue.invokeLater(new Runnable(){public void run(){deviceClosed(d);}});
		}else{
			for(DeviceListener listener:globalParamListeners){
				listener.deviceClosed(d);
			}
		}
	}

	@Override
	public void statusChanged(final Device d) {
		if(globalParamListeners.isEmpty())
			return;

		if(!globalNotificationQueue.isInQueueThread()){
			globalNotificationQueue.invokeLater(new Runnable(){public void run(){statusChanged(d);}});
		}else{
			for(DeviceListener listener:globalParamListeners){
				listener.statusChanged(d);
			}
		}
	}

	@Override
	public void propertyUpdated(final String propertyName, final Object oldValue, final Object newValue) {
		if(globalParamListeners.isEmpty())
			return;

		if(!globalNotificationQueue.isInQueueThread()){
			globalNotificationQueue.invokeLater(new Runnable(){public void run(){propertyUpdated(propertyName,oldValue,newValue);}});
		}else{
			for(DeviceListener listener:globalParamListeners){
				// Listeners implementing only DeviceListener are skipped for property updates.
				if(listener instanceof DeviceListener2)
					((DeviceListener2)listener).propertyUpdated(propertyName, oldValue, newValue);
			}
		}
	}
				

}
