/*
 * Tracks one basic-param-info request: the manager it came from, the parent oid, the recursive
 * flag, and an execution ID and send time set by markSent. updateComplete takes effect only on its
 * first call. It records success, wakes threads waiting on this object's monitor, then calls each
 * listener added to this update.
 */
package com.tallarix.gear.param;

import java.util.HashSet;
import java.util.Set;

public class BasicParamInfoUpdate {

	/**
	 * The ID is current milliseconds, ":", then a counter, as in "…:5". The counter returns to 0
	 * once it passes 100000. Being synchronized keeps each increment unique across threads.
	 */
	private static synchronized String generateBasicParamInfoExecutionID() {
		if (basicParamInfoExecutionIDPostfix > 100000) {
			basicParamInfoExecutionIDPostfix = 0;
		}
		return System.currentTimeMillis() + ":" + basicParamInfoExecutionIDPostfix++;
	}

	private static volatile int basicParamInfoExecutionIDPostfix = 0;

	private String exeID = null;

	private long updateSendTime;

	private volatile boolean success = false;

	private volatile boolean notified;

	private boolean recursive;

	private IndexedObjectID parent;

	private Set<IBasicParamInfoListener> basicParamInfoListeners = new HashSet<IBasicParamInfoListener>();

	private BasicParamInfoManager source;


	public BasicParamInfoUpdate(BasicParamInfoManager source, IndexedObjectID parent,
			boolean recursive) {
		super();
		this.source = source;
		this.parent = parent;
		this.recursive = recursive;
	}
	
	public BasicParamInfoManager getBasicParamInfoManager() {
		return source;
	}

	public String getExeID() {
		return exeID;
	}

	/**
	 * getExeID and getUpdateTime hold null and 0 until this is called.
	 */
	public void markSent() {
		this.exeID = generateBasicParamInfoExecutionID();
		this.updateSendTime = System.currentTimeMillis();
	}

	public long getUpdateTime() {
		return updateSendTime;
	}

	public void addUpdateListener(IBasicParamInfoListener basicParamInfoListener) {
		this.basicParamInfoListeners.add(basicParamInfoListener);
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Later calls return at once, so listeners hear about each update only once. Listeners run
	 * while this object's lock is held.
	 */
	public synchronized void updateComplete(boolean success) {
		if (notified) {
			return;
		}
		this.notified = true;
		this.success = success;
		// wake up threads waiting on this update
		this.notifyAll();

		if (basicParamInfoListeners != null) {
			for (IBasicParamInfoListener basicParamInfoListener : basicParamInfoListeners) {
				basicParamInfoListener.updateComplete(this);
			}
		}
	}

	public IndexedObjectID getParent() {
		return parent;
	}

	public boolean isRecursive() {
		return recursive;
	}
}
