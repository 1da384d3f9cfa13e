package com.tallarix.gear.upload;

import java.io.IOException;

/**
 * Senders call these methods from their worker thread, not from the thread that shows the dialog.
 */
public interface IFileUploadDialog {
	
	/**
	 * Passed to updatePercent, and returned by getProgress, when progress cannot be measured.
	 */
	public static final int PROGRESS_INDETERMINATE = -1;

	/** Send file to destination with this dialog's options. */
    public String sendFile(IFileSender sender) throws IOException;
		
	/** Ask whether the dialog was cancelled.	 */
    public boolean isCancelled();
		
    /** Set the status line to a message */
    public void updateStatus(String text);
		
    /** Update the progress bar with total bytesSent */
    public void updateProgress(int bytesSent);
		
    /** Update progress bar with a text percentage (send -1 for indeterminate) */
    public void updatePercent(int percent);
	
    /** Allow or disable the dialog's cancel button */
    public void setCancelEnabled(boolean enabled);
		
    /** Cancel an in-progress FileUploadDialog (may be invoked from outside the Dialog) */
    public void cancel();
    
    /** Asks if the dialog is visible */
    public boolean isVisible();
    
    /** Sets whether the dialog is visible or not */
    public void setVisible(boolean b);
    
    /** Gets the status */
    public String getStatus();

}
