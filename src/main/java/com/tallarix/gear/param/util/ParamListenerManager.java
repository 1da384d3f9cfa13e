/*
 * Holds two listener collections and dispatches param value changes and param structure changes to
 * them. Value changes are delivered on the queue thread. A call from any other thread records the
 * param and index as pending under the object lock. It then schedules a single re-call through
 * invokeLater, so repeated notifications for the same param and index collapse into one delivery.
 * setClosing freezes registration, and close drops both collections so later firing does nothing.
 * Structure changes run on the caller's thread, and the first listener that returns false stops
 * the loop.
 */
package com.tallarix.gear.param.util;

import com.tallarix.common.connection.util.ConcurrentCachingCollection;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamStructureListener;

import java.util.Iterator;

public class ParamListenerManager implements IParamListenerOwner {

	private ConcurrentCachingCollection<ParamListener> listeners = new ConcurrentCachingCollection<ParamListener>(false);
	private ConcurrentCachingCollection<ParamStructureListener> structureListeners = new ConcurrentCachingCollection<ParamStructureListener>(false);
	private volatile boolean closed = false;
	private IQueueThread queueThread = null;
	/**
	 * The param and index most recently handed to the queue thread, with null meaning nothing is
	 * pending. A negative index asks for a notification without an index.
	 */
	private volatile Param<?> pending;
	private volatile Integer pendingIndex;
	private boolean isClosing = false;

	public ParamListenerManager(IQueueThread q) {
		queueThread = q;
	}

	/**
	 * After this, add and remove calls are ignored, but firing still works until close.
	 */
	public void setClosing() {
		isClosing = true;
	}
	
	@Override
	public void addParamListener(ParamListener pl) {
		if(isClosing)
			return;
		// The field is copied to a local because close or removeAllParamListeners can replace it
		// at any time. The check and the add then act on the same object.
		ConcurrentCachingCollection<ParamListener> l = listeners;
		if(l == null || closed)
			return;
		if(pl != null)
			l.add(pl);
	}

	@Override
	public void removeParamListener(ParamListener pl) {
		if(isClosing)
			return;
		ConcurrentCachingCollection<ParamListener> l = listeners;
		if(l == null || closed)
			return;
		l.remove(pl);
	}

	@Override
	public void addParamStructureListener(ParamStructureListener psl) {
		if(isClosing)
			return;
		ConcurrentCachingCollection<ParamStructureListener> l = structureListeners;
		if(l == null || closed)
			return;
		if(psl != null)
			l.add(psl);
	}

	@Override
	public void removeParamStructureListener(ParamStructureListener psl) {
		if(isClosing)
			return;
		ConcurrentCachingCollection<ParamStructureListener> l = structureListeners;
		if(l == null || closed)
			return;
		l.remove(psl);
	}

	/**
	 * The collections are replaced rather than cleared, so a dispatch loop already running keeps
	 * iterating the old one.
	 */
	public void removeAllParamListeners() {
		listeners = new ConcurrentCachingCollection<ParamListener>(true);
		structureListeners = new ConcurrentCachingCollection<ParamStructureListener>(true);
	}

	/**
	 * closed is set before the fields are nulled, so a reader that still sees a collection is
	 * stopped by the closed check that follows it.
	 */
	public void close() {
		closed = true;
		listeners = null;
		structureListeners = null;
	}

	public void fireParamValueChange(final Param<?> param, final int index) {
		// Remember that this method could be called off the queue thread.
		if(closed)
			return;
		
		// Read before the lock, and read again inside the lock on the queue thread before the field is written back.
		Integer pendingIndex = this.pendingIndex;

		// Without a queue thread, every notification is delivered directly on the caller's thread.
		if(queueThread == null || queueThread.isInQueueThread()) {
			int indexToUse = index;
			// This unlocked check only skips the lock when nothing for this param is pending. The
			// same test is repeated inside the lock before the shared fields are changed.
			if(pending == param) {
				synchronized(this) {
					if(pending == param) {
						pendingIndex = this.pendingIndex;
						pending = null;
						// Example: off-thread calls fire(p, 2) and then fire(p, -1). The first
						// schedules a run with index 2, and the second only sets pendingIndex to
						// -1. When the run for index 2 arrives here, it delivers index -1 instead.
						if(pendingIndex != null && pendingIndex < 0) {
							indexToUse = pendingIndex;
							this.pendingIndex = null;
						} else if(pendingIndex != null && pendingIndex == index) {
							this.pendingIndex = null;
						}
					}
				}
			}
			ConcurrentCachingCollection<ParamListener> l = listeners;
			if(l == null || closed)
				return;
			for(final Iterator<ParamListener> iter = l.getCollection().iterator(); iter.hasNext();) {
				ParamListener pl = iter.next();
				// Only ArrayParamListener instances get the index, and only when it is 0 or more.
				// Every other listener, and every call with a negative index, gets the param-only
				// callback.
				if(indexToUse >= 0 && pl instanceof ArrayParamListener) {
					((ArrayParamListener)pl).paramChanged(param, indexToUse);
				} else {
					pl.paramChanged(param);
				}
			}
			// Global listeners receive the final index, which may be negative.
			Param.notifyGlobalListeners(param, indexToUse);

		} else {
			// Coalesce repeated notifications for the same param before handing off to the queue thread.
			boolean invoke = false;
			synchronized(this) {
				// A call for the same param and index that is already pending is dropped without
				// scheduling anything.
				if(!(pending == param && pendingIndex != null && pendingIndex == index)) {
					// A param-only notification is already pending, and it covers any index, so
					// this call adds nothing.
					if(pending == param && pendingIndex != null && pendingIndex < 0) {
						return;
					}
					// The pending entry is widened to param-only. The run already scheduled will
					// read this value and use it.
					if(pending == param && index < 0) {
						this.pendingIndex = index;
						return;
					}
					pending = param;
					this.pendingIndex = index;
					invoke = true;
				}
			}
			if(invoke) {
				queueThread.invokeLater(new Runnable() {
					public void run() {
						// The run re-enters this method on the queue thread with the original
						// index. The pending fields then decide which index is actually delivered.
						fireParamValueChange(param, index);
					}
				});
			}
		}
	}

	/**
	 * Returns true when closed or when no listener objects. A listener that throws has its stack
	 * trace printed, and the loop continues.
	 */
	public boolean fireParamStructureChanged(Param<?> param, String propertyName, Object oldVal, Object newVal) {
		if(closed)
			return true;
		boolean retValue = true;
		ConcurrentCachingCollection<ParamStructureListener> l = structureListeners;
		if(l == null || closed)
			return true;
		for(final Iterator<ParamStructureListener> iter = l.getCollection().iterator(); iter.hasNext();) {
			ParamStructureListener psl = iter.next();
			try {
				if(psl != null && !psl.paramStructureChanged(param, propertyName, oldVal, newVal)) {
					retValue = false;
					break;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return retValue;
	}

}
