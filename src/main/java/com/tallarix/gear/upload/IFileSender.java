package com.tallarix.gear.upload;

import java.io.IOException;

/**
 * Each sender does its work in run() on its own thread. setDialog must be called before that,
 * since run waits for the dialog and reports through it.
 */
public interface IFileSender extends Runnable 
{
    
    public final static String STATUS_PREFIX_SILENT = "SILENT";
    public final static String STATUS_PREFIX_OK = "OK";
    public final static String STATUS_PREFIX_ERROR = "ERROR";
    public final static String STATUS_PREFIX_WARN = "WARN";
    
    /**
     * Values for getRebootOption. FileSenderHTTP returns whatever text the device sent, so other
     * strings can appear.
     */
    public final static String REBOOT_OPTION_NONE = "NONE";
    public final static String REBOOT_OPTION_PROMPT = "PROMPT";
    public final static String REBOOT_OPTION_AUTO = "AUTO";    
    
    /** Identify the upload destination to the dialog */
    public String getDestination();
	
    /** Identify the file length to the dialog */
    public int getFileLength();
	
    /** Identify the upload progress to the dialog (bytes sent) */
    public int getProgress();
	
    /** Identify the name of the file being sent */
    public String getFileName();
	
    /** Set the dialog that uses this sender */
    public void setDialog(IFileUploadDialog dialog);
	
    /** Retrieve exceptions thrown during file upload */
    public IOException getException();
	
    /** Retrieve the final return status. */	
    public String getReturnString();
	
    /** Retrieve what reboot option should be used. */
    public String getRebootOption();

    /** Interrupt this file sender's operation. */
    public void cancel();

}
