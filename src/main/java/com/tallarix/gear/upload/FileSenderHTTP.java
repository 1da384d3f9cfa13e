package com.tallarix.gear.upload;

import com.myjavatools.web.ClientHttpRequest;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.gear.util.CommandException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
* Handles HTTP communications for firmware update/loading and file upload.
*/

public class FileSenderHTTP implements IFileSender {

    /** Default timeout setting for HTTP uploads (2 minutes) */
    public static final int DEFAULT_TIMEOUT = 2 * 60 * 1000;

    /**
		* Sets the read timeout of the response stream to the given value.
		*/
    protected static final String CMD_TIMEOUT = "Timeout:";

    /**
		* Protocol version of the response; only version 1 is supported.
		*/
    protected static final String CMD_VERSION = "Version:";
    /**
		* Final status of the upload.
   	*/
    protected static final String CMD_STATUS = "Status:";

    /**
		* Used for a human-readable report from the device.
		*/	
    protected static final String CMD_REPORT = "Report:";

    /**
		* Used for upgrade/upload progress percent complete.
		*/	
    protected static final String CMD_PERCENT = "Percent:";				
	
    /**
		* Used to choose the action when firmware is done loading.
		*/	
    protected static final String CMD_REBOOT = "RebootOption:";	
	
    /** Reboot option requested by the device. */
    private String rebootOption = REBOOT_OPTION_NONE;
	
    /** Total number of bytes sent */
    private int bytesSent;

    /** Description of the file's destination (product/device) */
    private String target;

    /** URL target of the file post */
    private URL url;

    /** The file to send */
    private File uploadFile;

    /** Upload dialog used to interact with the user */
    private IFileUploadDialog dialog;

    /** Exception thrown during the upload process */
    private IOException ioe;

    /** Final status return string */
    private String returnStatus = null;

    private StringBuffer log = new StringBuffer();

    /** Thread that runs the post. */
    private Thread runThread = null;

    /** Used to force the stream to cancel upon dialog cancellation. */
    private HttpURLConnection connection;

    private Collection<UpgradeLogListener> listeners;

    /**
		* Constructor.
		* @param url The url of the device that will receive this file.
		* @param target A description of the file's destination (product-name/device-name)
		* @param file The file to send.
	  * @throws IOException If the file size exceeds Integer.MAX_VALUE bytes.
		*/
    public FileSenderHTTP(String url, String target, File file) throws IOException
    {
	// Rejecting files over Integer.MAX_VALUE bytes here keeps the int cast in getFileLength exact.
	// No field is set when this throws.
	if (file.length() > Integer.MAX_VALUE)
	    throw new IOException("File exceeds maximum size of " + Integer.MAX_VALUE + " bytes.");
		
	this.uploadFile = file;
	// A malformed url string throws MalformedURLException, which is an IOException, so no sender
	// is built.
	this.url = new URL(url);
	this.target = target;
    }
       
    public void addUpgradeLogListener(UpgradeLogListener l)
    {
	// The list is created on first add. notifyLogListeners skips all work while it is still null.
	if (listeners == null) {
	    listeners = new LinkedList<UpgradeLogListener>();
	}
	listeners.add(l);
    }
    
    public void removeUpgradeLogListener(UpgradeLogListener l)
    {
	if (listeners != null) {
	    listeners.remove(l);
	}
    }
    
    public void removeAllUpgradeLogListeners()
    {
	// This replaces the list rather than setting it to null, so later adds go into the new empty
	// list.
	listeners = new LinkedList<UpgradeLogListener>();
    }
    
    protected void notifyLogListeners(String logMessage)
    {
	if (listeners == null) {
	    return;
	}
	
	// Listeners run in the order they were added, on the thread that is parsing the device
	// response.
	for (UpgradeLogListener listener : listeners) {
	    listener.log(this, logMessage);
	}
    }
    
    /** Retrieve the destination of the file */
    public String getDestination()
    {
	return this.target;
    }
	
    /** Retrieve the length of the file */
    public int getFileLength()
    {
	return (int)uploadFile.length();
    }
	
    /** Retrieve the filename of the file being sent */
    public String getFileName()
    {
	return uploadFile.getName();
    }
	
    /** Retrieve the progress (bytes sent) */
    public int getProgress()
    {
	return bytesSent;
    }
	
    public String getLog()
    {
	return log.toString();
    }
	
    /** Retrieve exceptions thrown during upload (null if none) */
    public IOException getException()	
    {
	return ioe;
    }

    /** Retrieve what reboot option should be used. */
    public String getRebootOption()
    {	
	return rebootOption;
    }

    /** Retrieve the final return status. */	
    public String getReturnString()
    {
	return returnStatus;
    }

    /** Sets the dialog used to interact with the user. */	
    public void setDialog(IFileUploadDialog dialog)
    {
	this.dialog = dialog;
    }

    /** Strips a command tag from the upload response. */
    private String getCommandArgument(String commandName, String cmd)
    {
	// Drops the tag, then the surrounding whitespace, so "Percent: 45" gives "45". The caller must
	// already have checked startsWith for the same tag.
	return cmd.substring(commandName.length()).trim();
    }

    /** 
		* Parses the data stream response from the device.
		* @param conn Connection to the device.
		*/
    protected void verifyUpload(HttpURLConnection conn, InputStream inStream) throws IOException 
    {	
	String contentType = conn.getContentType();
		
	if (contentType == null || !contentType.toLowerCase().startsWith("text"))
	    throw new IOException("Cannot read response: Expected text/plain, got " + contentType + " instead.");
		
	BufferedReader reader = null;
	InputStreamReader isReader = null;
	TimeoutInputStream tis = null;
	try {
	    String leftovers = null;
	    tis = new TimeoutInputStream(inStream);
			
	    isReader = new InputStreamReader(tis, "UTF-8");
	    // Reading goes on only while the reader is ready: it still holds bytes, or the stream's
	    // available() finds data within its timeout. The loop stops at the end, at a timeout, or
	    // once a Status line has been seen. One reader decodes every chunk, so a character split
	    // between two reads stays whole.
	    char[] myChars = new char[8192];
	    boolean quit = false;
	    while (!quit && isReader.ready()) {
		int count = isReader.read(myChars);
		String myString = new String(myChars, 0, count);
		if (leftovers != null) {
		    myString = leftovers + myString;
		    leftovers = null;
		}
		// A chunk may end mid-line. For example, "Percent: 40\nRep" splits into "Percent: 40" and
		// "Rep". Only the first is handled, and "Rep" is put in front of the next read.
		String[] cmdsInRead = myString.split("\\Q\n\\E");
		int commandsToProccess = cmdsInRead.length - 1;
		if (myString.endsWith("\n")) {//the last line of a read has a new line, it is safe to process it and all that have a new line ahead of it
		    commandsToProccess++;
		} else {//the last line is an incomplete command, leave it in the string for this update.
		    leftovers = cmdsInRead[cmdsInRead.length - 1];
		}
		for (int i = 0; i < commandsToProccess; i++) {
		
		    // trim also removes a trailing '\r', so CRLF lines still match the tags.
		    String cmd = cmdsInRead[i].trim();
				
		    if (cmd.startsWith(CMD_STATUS)) {
						
			cmd = getCommandArgument(CMD_STATUS, cmd);
			// Status stops further reads, but the remaining lines of this chunk are still handled.
			quit = true;
			returnStatus = cmd;
		    } else if (cmd.startsWith(CMD_REPORT)) {
						
			cmd = getCommandArgument(CMD_REPORT, cmd);
			dialog.updateStatus(cmd);
			
			notifyLogListeners(cmd);
						
		    } else if (cmd.startsWith(CMD_VERSION)) {

			cmd = getCommandArgument(CMD_VERSION, cmd);
						
			// A non-numeric value throws NumberFormatException. sendData's catch of Exception
			// wraps it. Versions up to 1, including 0 and negatives, are accepted.
			int version = Integer.parseInt(cmd);
			if (version > 1)
			    throw new IOException("Cannot read response: Version 1 expected.");
						
		    } else if (cmd.startsWith(CMD_TIMEOUT)) {
						
			cmd = getCommandArgument(CMD_TIMEOUT, cmd);
						
			if (tis instanceof TimeoutInputStream)
			    tis.setTimeout(Integer.parseInt(cmd));
						
		    } else if (cmd.startsWith(CMD_PERCENT)) {
						
			cmd = getCommandArgument(CMD_PERCENT, cmd);
						
			dialog.updatePercent(Integer.parseInt(cmd));
						
		    } else if (cmd.startsWith(CMD_REBOOT)) {
						
			cmd = getCommandArgument(CMD_REBOOT, cmd); 
			// The text is stored verbatim, and the last RebootOption line wins. It stays
			// REBOOT_OPTION_NONE if the device never sends one.
			rebootOption = cmd;
		    }
		}
	    }

	} finally {
			
	    if (reader != null)	
		reader.close();
	    if (isReader != null)
		isReader.close();
	    if (tis != null) 
		tis.close();
	}
    }

    /** 
		* Convenience method that returns "none" if the string is null (or empty)
		* @param str String to replace if blank.
		*/
    private String repNull(String str)
    {
	// This is used only for error text, so the "HTTP message:" and "Exception message:" lines are
	// never blank.
	if (str == null || str.trim().length() == 0)
	    return "none";
	else
	    return str;
    }

    /** 
		* Handles the transfer of data to the device 
		*/
    protected void sendData()
    {
	OutputStream os = null;
	InputStream is = null;

	String status = "connecting...";
	dialog.updateStatus(status);

	try {
			
	    // Kept in a field so cancel() on another thread can disconnect it.
	    connection = (HttpURLConnection)this.url.openConnection();
			
	    

	    try {
				
				
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setUseCaches(false);
				
		// Both connect and read wait up to 120000 ms.
		connection.setConnectTimeout(DEFAULT_TIMEOUT);
		connection.setReadTimeout(DEFAULT_TIMEOUT);
				
		final ClientHttpRequest req = new ClientHttpRequest(connection);

		// Fixed-length streaming needs the exact body size up front: the file part plus the
		// multipart footer. The sum must fit in an int.
		int myBigTotal = (int)(req.getFilePostSize("uploaded_file", uploadFile) + req.getPostFooterSize());
		// In fixed-length mode, writing more or fewer bytes than this total makes the connection
		// throw an IOException.
		connection.setFixedLengthStreamingMode(myBigTotal);
		// Each notification reports bytes sent and also polls for cancellation, so a cancel can
		// stop the transfer part way through.
		req.addObserver(new Observer(){

		    @Override
		    public void update(Observable o, Object arg) {
			if (arg instanceof Integer) {
			    bytesSent = (Integer) arg;
			}
			dialog.updateProgress(bytesSent);
			if (dialog.isCancelled()) {
			    req.cancel();
			}
		    }
		    
		});
		// Opening the output stream connects, so the streaming mode and the timeouts must be set
		// before this call.
		os = connection.getOutputStream();

		status = "sending file";
		dialog.updateStatus(status);
				
		req.setParameter("uploaded_file", uploadFile);
				
		// Check for user cancellation
		if (dialog.isCancelled())
		    throw new IOException();
				
		try {
		    status = "completing post";
		    dialog.updateStatus(status);
					
		    // The cancel button is disabled once the final post begins.
		    dialog.setCancelEnabled(false);
					
		    is = req.post();
	      
		    // Check for user cancellation
		    if (dialog.isCancelled())
			throw new IOException();
					
		} catch (HttpRetryException e) {
					
					// ignore
		}
				
	    } catch (IOException e) {
				
		// A cancelled upload rethrows the raw exception, so the outer catch reports a user
		// cancellation rather than HTTP details.
		if (dialog.isCancelled())
		    throw e;
				
		// The original exception is chained as the cause only when isJava5 returns false.
		// getResponseCode can itself throw here.
		if (!JavaInfoUtils.isJava5())
		    throw new IOException("Unable to send file to server.\nHTTP return code: " + 
					  connection.getResponseCode() + "\n" +
					  "HTTP message: " + repNull(connection.getResponseMessage()) + "\n" +
											"Exception message: " + repNull(e.getLocalizedMessage()), 
					  e);
		else
		    throw new IOException("Unable to send file to server.\nHTTP return code: " + 
					  connection.getResponseCode() + "\n" +
					  "HTTP message: " + repNull(connection.getResponseMessage()) + "\n" +
											"Exception message: " + repNull(e.getLocalizedMessage()));
	    }
			
	    // Only 200 counts as success; any other 2xx code still fails.
	    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

		status = "upload failed (" + connection.getResponseCode() + ")";
		dialog.updateStatus(status);
				
		if (connection.getResponseMessage() != null)
		    throw new IOException("HTTP return code: " + connection.getResponseCode() + "\n" +
					  "HTTP message: " + connection.getResponseMessage());
		else
		    throw new IOException("HTTP return code: " + connection.getResponseCode());
	    }
			
	    status = "verifying upload";
	    dialog.updateStatus(status);
			
	    verifyUpload(connection, is);
			
	    status = "upload complete";
	    dialog.updateStatus(status);
			
	} catch (Exception any) {
	    // Failures are recorded in ioe, not thrown. Callers read getException after run. Other
	    // exceptions are wrapped with the dialog's status at the time of failure.
	    if (any instanceof CommandException)
		ioe = (CommandException)any;
	    else if (dialog.isCancelled())
		ioe = new CommandException(dialog.getStatus(), "Action cancelled by user");
	    else
		ioe = new CommandException(dialog.getStatus(), any);
	} finally {
			
	    // Close failures are ignored so that one failing close does not skip the rest of the
	    // cleanup.
	    if (os != null) {
		try {
		    os.close();
		} catch (Exception e) {
		}
	    }
	    if (is != null) {
		try {
		    is.close();
		} catch (Exception e) {
		}
	    }
	    if (connection != null) {
		try {
		    connection.disconnect();
		} catch (Exception e) {
		}
		// Clearing the field makes a later cancel() skip disconnecting.
		connection = null;
	    }
	}
    }

    /** 
		* Running thread 
		*/
    public void run()
    {
	// Recorded so cancel() can interrupt this thread.
	this.runThread = Thread.currentThread();

	// Polls every 20 ms until the dialog is shown. The dialog must be set first, and this never
	// returns if the dialog never becomes visible.
	while (!this.dialog.isVisible()) {
	    try {
		Thread.sleep(20);
	    } catch (Exception e) {
	    }
	}
			
	sendData();
		
	// The dialog is hidden on success and on failure alike; the outcome is in getException.
	dialog.setVisible(false);
    }

    /**
		* Used to break the run thread out of an HTTP request upon cancellation from the dialog.
		*/
    public void cancel()
    {
	if (this.runThread != null)
	    this.runThread.interrupt();
			
	// Copied to a local because sendData can set the field to null between the check and the call.
	HttpURLConnection connection = this.connection;
	if (connection != null)
	    connection.disconnect();
    }
}
