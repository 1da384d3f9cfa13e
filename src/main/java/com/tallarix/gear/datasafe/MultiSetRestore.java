package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class implements the Backup/Restore Interface by simply applying the
 * parameters from a device to the corresponding devices via a simple MultiSetRequest.
 *
 */
public class MultiSetRestore implements IFrameRestore{
	/**
	 * Lets an upload dialog drive the restore. Progress and "file length" are counted in devices,
	 * not bytes.
	 */
	static class MultiSetFileUpload implements IFileSender {
		MultiSetRestore restore;
		IFileUploadDialog dlg;
		public MultiSetFileUpload(MultiSetRestore restore) {
			this.restore = restore;
		}
		public void run() {
			restore.runRestore(new PropertyChangeListener() {
				// Each NUM_REMAINING update passes the change since the previous event, not a
				// running total: 3 remaining before a device and 2 after passes 1.
				private Integer lastWork;
				public void propertyChange(PropertyChangeEvent evt) {
					if (lastWork == null)
						lastWork = restore.getRemainingWork();
					if (dlg != null) {
						switch(evt.getPropertyName()) {
						case MultiSetRestore.CURRENT_DEVICE:
							dlg.updateStatus("Sending restore to " + evt.getNewValue());
							break;
						case MultiSetRestore.NUM_REMAINING: 
							dlg.updateProgress(lastWork - restore.getRemainingWork());
							break;
						}
					}
					lastWork = restore.getRemainingWork();
				}
			});
		}
		public String getDestination() {
			return restore.getName();
		}
		public int getFileLength() {
			return restore.getTotalWork();
		}
		public int getProgress() {
			return restore.getTotalWork() - restore.getRemainingWork();
		}
		public String getFileName() {
			return restore.getName();
		}
		public void setDialog(IFileUploadDialog dialog) {
			dlg = dialog;
		}
		public IOException getException() {
			// Only the first recorded exception is reported, wrapped if it is not already an
			// IOException.
			if (restore.exceptionsHappened()) {
				Exception[] exs = restore.getAllExceptions();
				if (exs != null && exs.length > 0) {
					Exception e = exs[0];
					if (e instanceof IOException) {
						return (IOException)e;
					} else {
						return new IOException("Exception during restore",e);
					}
				}
			}
			return null;
		}
		public String getReturnString() { return "ok"; }
		public String getRebootOption() { return "NONE"; };
		public void cancel() { restore.cancel(); }
	}
	/**
	 * Insertion order is the send order. There is one request per device, so adding a device again
	 * replaces its request.
	 */
	private Map<Device, MultiSetRequest> restoreSet = new LinkedHashMap<Device, MultiSetRequest>();
	private Map<Device, Exception> exceptions = new LinkedHashMap<Device, Exception>();
	private String name;
	private int totalWork = 0;
	
	private boolean cancelled = false;
	
	public MultiSetRestore(String name) {
		this.name = name;
	}
	
	public final static String CURRENT_DEVICE = "CurrentDevice";
	public final static String NUM_REMAINING = "NumRemaining";
	public final static String FINISHED = "Finished";
	
	/**
	 * Null arguments are ignored. totalWork is not updated here; runRestore recalculates it.
	 */
	public void addRestore(Device d, MultiSetRequest req) {
		if (d == null || req == null) return;
		restoreSet.put(d, req);
	}
	public void addDevice(Device srcDevice, Device[] destDevices) {
		// interpret the card to create multisetrequests for all backup items.
		for(int ii=0; ii<destDevices.length; ii++) {
			MultiSetRequest ms = null;
			Device d= destDevices[ii];
			// Only destinations whose state is exactly 7 are considered; null entries are skipped.
			if(d != null && d.getDataSafeEnabledState() == GearFrame.DS_CODE_USE_MULTI_SET) {
				Param<?>[] dataSafeParams = d.getParams().getOrderedParams(true/*name id order*/);
				if(dataSafeParams != null) {
					for(Param<?> destP: dataSafeParams) {
						if(!checkConstraint(destP)) {
							// skip params that cannot be restored
							continue;
						}
						// Looked up by the destination's OID, so params missing on the source stay
						// unchanged.
						Param<?> srcP = srcDevice.getParam(destP.getOid());
						if(srcP != null) {
							Object[] value = srcP.getValue();
							// Arrays.deepEquals compares nested arrays by content, so unchanged
							// values add nothing to the request.
							if (value != null && Arrays.deepEquals(value, destP.getValue())) {
						        // filter out values that already match the destination
								continue;
		                    }
							// Created lazily, so a destination with nothing to change gets no
							// entry and does not count toward totalWork.
							if(ms == null) ms = new MultiSetRequest(); // ms is assumed to always have at least one param, if ms exists. 
									ms.requestParamChange(srcP.getOid(), srcP.getValue());
						}
					}
				}
			}
			if (ms != null) {
				this.restoreSet.put(d, ms);
				this.totalWork = this.restoreSet.size();
			}
		}
	}
	
	public int getRemainingWork() {
		return restoreSet.size();
	}
	
	/**
	 * Send out all the currently stored messages... use listeners to monitor
	 * progress of the restore.
	 */
	public void runRestore(java.beans.PropertyChangeListener listener) {
		// Reset at the start, so a cancel issued before runRestore has no effect.
		cancelled = false;
		exceptions.clear();
		totalWork = restoreSet.size();
		Iterator<Map.Entry<Device, MultiSetRequest>> it = restoreSet.entrySet().iterator();
		String curName;
		String currentDevice = null;
		// Cancellation is checked between devices; the device being sent always completes.
		while(it.hasNext() && !cancelled) {
			// Captured before removal so NUM_REMAINING carries the old and new counts, e.g. 3 then
			// 2.
			int oldRemaining = getRemainingWork();

			Map.Entry<Device, MultiSetRequest> entry = it.next();
			curName = entry.getKey().getLongName();
			// sends out new device name
			listener.propertyChange(new PropertyChangeEvent(this, CURRENT_DEVICE, currentDevice, curName));
			currentDevice = curName;
			try {
				entry.getKey().execute(entry.getValue());
			}catch(ParameterEncodingException e) {
				// Encoding errors are recorded per device and the loop moves on. Other unchecked
				// exceptions leave runRestore with the rest still queued.
				exceptions.put(entry.getKey(), e);
			}
			// remove entry once done
			it.remove();
			// sends out decremented num remaining.
			listener.propertyChange(new PropertyChangeEvent(this, NUM_REMAINING, oldRemaining, getRemainingWork()));
		}
		// Entries skipped by a cancel are dropped too, so a cancelled restore cannot be resumed.
		// FINISHED fires either way.
		restoreSet.clear();
		listener.propertyChange(new PropertyChangeEvent(this, FINISHED, Boolean.FALSE, Boolean.TRUE));
	}
	/**
	 * Stops running restore.
	 */
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * Returns true if there were exceptions thrown during the restore operation.
	 * @return A boolean value
	 */
	public boolean exceptionsHappened() {
		return !exceptions.isEmpty();
	}
	
	/**
	 * Returns any exception thrown when trying to restore the given device.
	 * @param d A device
	 * @return An instance of <code>Exception</code>, or null
	 */
	public Exception getExceptionForDevice(Device d) {
		return exceptions.get(d);
	}
	
	/**
	 * Returns all the exceptions thrown by this restore operation
	 * @return An array of <code>Exception</code>
	 */
	public Exception[] getAllExceptions() {
		return exceptions.values().toArray(new Exception[exceptions.size()]);
	}
	
	/**
	 * Unlike OgpFrameRestore.checkConstraint, this also rejects params with access 0 and members
	 * of a struct.
	 */
	protected boolean checkConstraint(Param<?> param){
		if (param == null || ParamStruct.isInStruct(param) || param.getAccess() == Param.ACCESS_READ_ONLY)
			return false;
        if ((param.getType() == Param.INT16_PARAM || 
                param.getType() == Param.INT32_PARAM ||
                param.getType() == Param.INT16_ARRAY_PARAM || 
                param.getType() == Param.INT32_ARRAY_PARAM) && 
                (param.getWidgetHint().intValue() == ParamNumber.WIDGET_BUTTON_PROMPT || 
                        param.getWidgetHint().intValue() == ParamNumber.WIDGET_BUTTON_NO_PROMPT)){
           
            return false;
        } 
		Constraint constraint = param.getConstraint();
		
		if(constraint != null){
			if(constraint.getType() == Constraint.ALARM_TABLE){
				return false;
			}
			if(constraint.getType() == Constraint.CHOICE_CONSTRAINT && constraint instanceof ConstraintIntChoice) {
				ConstraintIntChoice ic = (ConstraintIntChoice)constraint;
				if(ic.getChoiceCount() < 2) return false;
			}
		}
		return true;
	}
	
	public void sendRestore(IFileUploadDialog dialog) throws IOException {
		dialog.sendFile(new MultiSetFileUpload(this));
	}
	public String getName() { return name; }
	public int getTotalWork() { return totalWork; }
}
