/*
 * Uploads a file to a device. The flow checks the device's upload URL and online state, picks a
 * file unless one is given, asks for confirmation, sends the file in a FileUploadDialog, and then
 * reports the result and may reboot the device. A null or blank URL selects the OGP sender built
 * from a FileUpload, and a URL starting with "http" selects the HTTP sender. "Disabled" or the
 * device's upload-disabled flag stops the flow silently. Everything runs on the event dispatch
 * thread.
 */
package com.tallarix.gear.upload;

import com.tallarix.common.oglml.ogscript.IUploadHandler;
import com.tallarix.gear.dashlight.FileLocationUtility;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class FileUploadHandler implements IUploadHandler {

    /**
     * These keep the chooser filter from the most recent HTTP upload and the most recent OGP
     * upload; they are static, so they are shared across handlers.
     */
    private static FileFilter lastHTTPFilter = null;
    private static FileFilter lastCANFilter = null;
    private Device device = null;
    private FileLocationUtility fileUtil;

    /**
     * parentComponent is not stored; each doFileUpload call supplies its own parent.
     */
    public FileUploadHandler(Device dev, Component parentComponent) 
    {
        device = dev;
        fileUtil = FileLocationUtility.getDefault();
    }

    public void doFileUpload(final File file, final Component parentComponent) 
    {
        // Called off the dispatch thread, the method re-posts itself and returns at once, so the
        // caller does not wait for the upload.
        if (!SwingUtilities.isEventDispatchThread()) 
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run() 
                {
                    doFileUpload(file, parentComponent);
                }
            });

            return;
        }
        
        String uploadURL = device.getUploadURL();
        // Both disabled cases return before any chooser or message is shown.
        if ("Disabled".equals(uploadURL) || device.isUploadDisabled()) 
        {
            return;
        }
        
        String target = device.getDeviceName();
        
        // Get the list of accepted load file types from the device or null if unavailable
        String[] extensions = null;
        
        // extensions stays null when the device has no parameter table or the parameter is missing
        // or not a ParamString.
        ParamTable pTable = device.getParams();
        if (pTable != null) 
        {
            Param<?> p = pTable.get(OIDUtils.getFrom(CommonOids.UPLOAD_FILE_EXTENSIONS));
            if (p instanceof ParamString) 
            {
                extensions = ((ParamString)p).getValue();
            }
        }
        
        // Get the file chooser from the file utility object using the reported extension list
        IFileChooser chooser = fileUtil.getSharedChooser(
            new StringBuilder().append("Select file for upload to ")
            .append(target).toString(), null, extensions);

        // The chooser is built first, but an offline device gets an error before any file dialog
        // is shown.
        if (!device.isOnline()) 
        {
            JOptionPane.showMessageDialog(parentComponent, 
                "Cannot upload to an offline device.", "Device Offline", 
                JOptionPane.ERROR_MESSAGE);
            
            return;
        }
        
        // A non-blank URL that does not start with "http" matches neither sender, so it gets a
        // warning and the flow ends.
        if ((uploadURL != null) && (uploadURL.trim().length() != 0)) 
        {
        	if (uploadURL.startsWith("http") == false) 
	        {
	            if (device.isUploadDisabled() == false) 
	            {
	                JOptionPane.showMessageDialog(parentComponent,
	                    "Upload for this device is not supported.\n" +
	                    "Please check for a DashBoard update.",
	                    "Upload not supported", JOptionPane.WARNING_MESSAGE);
	
	                return;
	            }
        	}
        }
        // A file passed in skips the chooser and is treated as approved.
        int returnVal = file == null ? chooser.showOpenDialog(parentComponent) : 
        	JFileChooser.APPROVE_OPTION;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            
            File selectedFile = file == null ? chooser.getSelectedFile() : file;
            
            // The chosen file's folder is saved through fileUtil, unless the file has no parent
            // path.
            File parentDirectory = selectedFile.getParentFile();
            if (parentDirectory != null) {
                fileUtil.saveUploadDirectory(parentDirectory);
            }
            try {
                ConfirmUploadDialog cud = null;
                IFileSender sender = null;
                
                // The OGP path casts the device to OgpDevice, so a different Device type fails
                // with a ClassCastException, which the catch below reports. One FileUpload feeds
                // the confirm dialog and the reboot hint, and a second one is passed to the
                // sender.
                if ((uploadURL == null) || (uploadURL.trim().length() == 0)) 
                {
                    lastCANFilter = chooser.getFileFilter();
                    FileUpload uploadInfo = new FileUpload(selectedFile);
                    cud = new ConfirmUploadDialog(parentComponent, uploadInfo, target);
                    sender = new FileSenderOGP((OgpDevice)device, target, new FileUpload(selectedFile), uploadInfo.rebootRecommended());
                } 
                else if (uploadURL.startsWith("http")) 
                {
                    lastHTTPFilter = chooser.getFileFilter();
                    cud = new ConfirmUploadDialog(parentComponent, selectedFile, target, uploadURL);
                    sender = new FileSenderHTTP(uploadURL, target, selectedFile);
                }
                
                IFileUploadDialog fud = new FileUploadDialog(parentComponent);
               
                if (cud != null) 
                {
                    cud.setVisible(true);
                    
                    if (cud.isProceed()) 
                    {
                    	boolean rebootDevice = false;
                    	
	                    // sendFile blocks until the sender thread ends; an IOException it throws
	                    // goes to the catch below as "Upload failed".
	                    String returnStatus = fud.sendFile(sender);
	                    String rebootOption = sender.getRebootOption();
	                    
	                    // A null result skips the completion prompt, so the device is not
	                    // rebooted.
	                    if (returnStatus != null) 
	                    {
                            rebootDevice = showCompletionPrompt(returnStatus,
                                rebootOption, parentComponent);
	                    }
	                    
	                    if (rebootDevice) 
	                    {
	                    	device.reboot();
	                    }
                    }
                }
            } catch (Exception any) 
            {
                // Any failure in the steps above is shown using the exception's message, which may
                // be null.
                JOptionPane.showMessageDialog(parentComponent, any.getMessage(), "Upload failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
 
    /**
     * Shows the outcome named by the prefix of returnStatus and decides whether to reboot. A
     * rebootOption starting with "AUTO" (any case) reboots without asking, and one starting with
     * "PROMPT" asks the user. "ERROR" cancels both. "SILENT" shows nothing but still returns the
     * AUTO decision. Any other prefix shows an error-type dialog with null title and text.
     */
    private boolean showCompletionPrompt(String returnStatus, String rebootOption,
        Component parentComponent) {
        
        boolean reboot = (rebootOption != null) && (rebootOption.toUpperCase().startsWith("AUTO"));
        boolean rebootPrompt = (rebootOption != null) && (rebootOption.toUpperCase().startsWith("PROMPT"));
        
        String dialogTitle = null;
        String dialogText = null;
        int dialogType = JOptionPane.ERROR_MESSAGE;
        
        if (returnStatus.startsWith("ERROR")) 
        {
            reboot = false;
            rebootPrompt = false;
            dialogTitle = "Upload failed";
            // Only the text after the prefix is shown, trimmed, so "ERROR  Bad CRC" displays "Bad
            // CRC".
            dialogText = returnStatus.substring("ERROR".length()).trim();
            dialogType = JOptionPane.ERROR_MESSAGE;
        } 
        else if (returnStatus.startsWith("OK")) 
        {
            dialogTitle = "Upload succeeded";
            dialogText = returnStatus.substring("OK".length()).trim();
            dialogType = JOptionPane.INFORMATION_MESSAGE;
        } 
        else if (returnStatus.startsWith("WARN")) 
        {
            dialogTitle = "Warning";
            dialogText = returnStatus.substring("WARN".length()).trim();
            dialogType = JOptionPane.WARNING_MESSAGE;
        }
        else if (returnStatus.startsWith("SILENT")) 
        {
            return reboot;
        }
        
        if (rebootPrompt) 
        {
            // For "OK Done" with a rebootOption of "PROMPT", this shows "Done" under the title
            // "Upload succeeded" with the buttons Reboot Now and Reboot Later; Reboot Now is the
            // default choice.
            int rebootOptionResult = JOptionPane.showOptionDialog(parentComponent, dialogText,
                dialogTitle, JOptionPane.YES_NO_OPTION, dialogType, null, new String[] {
                "Reboot Now", "Reboot Later" }, Integer.valueOf(0));
            // Only "Reboot Now" (index 0, YES_OPTION) reboots; "Reboot Later" or closing the
            // prompt returns false.
            reboot = rebootOptionResult == JOptionPane.YES_OPTION;
        } 
        else 
        {
            JOptionPane.showMessageDialog(parentComponent, dialogText, dialogTitle, dialogType);
        }
        
        return reboot;
    }
}
