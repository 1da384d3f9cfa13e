/*
 * Tracks one parameter-info request (oid, index, recursive flag) so a thread can block until it
 * finishes. markSent stamps an execution ID and send time; updateComplete records the result once,
 * wakes waiters and calls each registered listener.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import java.util.HashSet;
import java.util.Set;

public class BasicParamInfoUpdate {
	private boolean recursive;
	private Integer index;
	private static volatile int basicParamInfoExecutionIDPostfix = 0;

	private Set<IBasicParamInfoListener> basicParamInfoListeners = new HashSet<IBasicParamInfoListener>();

	private String exeID = null;

	private String oid;

	private long updateSendTime;
	private volatile boolean success = false;
	private volatile boolean notified;

	/**
	 * The counter resets once it passes 100000, so after an ID ending :100000 the next one ends
	 * :0.
	 */
	private static synchronized String generateBasicParamInfoExecutionID() {
		if (basicParamInfoExecutionIDPostfix > 100000) {
			basicParamInfoExecutionIDPostfix = 0;
		}
		return System.currentTimeMillis() + ":"
				+ (basicParamInfoExecutionIDPostfix++);
	}

	public BasicParamInfoUpdate(String oid, Integer index, boolean recursive) {
		super();
		this.oid = oid;
		this.index = index;
		this.recursive = recursive;
	}

	public String getExeID() {
		return exeID;
	}

	public void markSent() {
		exeID = generateBasicParamInfoExecutionID();
		updateSendTime = System.currentTimeMillis();
	}

	public long getUpdateTime() {
		return updateSendTime;
	}

	public void addUpdateListener(
			IBasicParamInfoListener basicParamInfoListener) {
		this.basicParamInfoListeners.add(basicParamInfoListener);
	}

	public boolean isSuccess() {
		return success;
	}

	public synchronized void waitForUpdate() {
		try {
			// Waits 5000 ms at most; the following updateComplete then marks a timed-out update
			// failed, and does nothing if it already completed.
			if (!notified)
				this.wait(5000);
			updateComplete(success);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets callers still see the interruption after the
			// update is marked complete.
			Thread.currentThread().interrupt();
			updateComplete(success);
		}
	}

	public synchronized void updateComplete(boolean success) {
		// Only the first completion counts; later calls change nothing and notify no one.
		if(this.notified == true){
			return;
		}
		this.notified = true;
		this.success = success;
		this.notifyAll();
		if (basicParamInfoListeners != null)
			for (IBasicParamInfoListener basicParamInfoListener : this.basicParamInfoListeners)
				basicParamInfoListener.updateComplete(this);
	}

	public String getOid() {
		return this.oid;
	}

	public Integer getIndex() {
		return this.index;
	}

	public boolean isRecursive() {
		return this.recursive;
	}

}
