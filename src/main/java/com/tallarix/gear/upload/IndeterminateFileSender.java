package com.tallarix.gear.upload;

import java.io.IOException;
import java.util.concurrent.FutureTask;

/**
 * Wraps a Runnable whose progress cannot be measured. The length is always 0 and the progress
 * always PROGRESS_INDETERMINATE.
 */
public class IndeterminateFileSender implements IFileSender {

	private Runnable runnable;
	private IFileUploadDialog dialog;
	private String fileName;
	private String destination;
	private IOException exception;
	private String retString;
	private Thread runThread = null;
	/**
	 * Constructs a FileSender for a task of indeterminate length, whose progress cannot be measured.
	 * @param runnable the Runnable that shall be invoked in this method
	 */
	public IndeterminateFileSender(Runnable runnable, String destination, String fileName) {
		this.runnable = runnable;
		this.fileName = fileName;
		this.destination = destination;
	}
	
	@Override
	public String getDestination() {
		return destination;
	}

	@Override
	public IOException getException() {
		return exception;
	}

	@Override
	public int getFileLength() {
		return 0;//does not make sense for indeterminate file sender
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public int getProgress() {
		return IFileUploadDialog.PROGRESS_INDETERMINATE;
	}

	@Override
	public String getReturnString() {
		return retString;
	}

	@Override
	public void setDialog(IFileUploadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {

		this.runThread = Thread.currentThread();
		boolean interrupted = false;
		while (!this.dialog.isVisible()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
			dialog.setVisible(false);
			return;
		}
		dialog.updateStatus("Sending file "+fileName+" to "+destination);
		dialog.updatePercent(IFileUploadDialog.PROGRESS_INDETERMINATE);
		
		// Runs on this thread; the dialog is hidden after this call returns or throws.
		try {
			runnable.run();
		} catch (RuntimeException e) {
			exception = new IOException(e);
		} finally {
			dialog.setVisible(false);
		}
	}

	@Override
	public String getRebootOption() {
		return REBOOT_OPTION_NONE;
	}

	@Override
	public void cancel() {
		// A FutureTask is cancelled with interruption. Any other runnable gets the thread that
		// called run interrupted, which has effect only if it checks for or blocks on interrupts.
		if (runnable instanceof FutureTask) {
			((FutureTask<?>) runnable).cancel(true);
		} else if (this.runThread != null) {
		    this.runThread.interrupt();
		}
	}

}
