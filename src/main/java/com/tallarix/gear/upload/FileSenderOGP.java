package com.tallarix.gear.upload;

import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.ogp.OgpCmdSender;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpTypes;
import com.tallarix.gear.ogp.RebootRequest;
import com.tallarix.gear.ogp.RebootResponse;
import com.tallarix.gear.ogp.StartUploadRequest;
import com.tallarix.gear.ogp.StartUploadResponse;
import com.tallarix.gear.ogp.UploadPageRequest;
import com.tallarix.gear.ogp.UploadPageResponse;
import com.tallarix.gear.ogp.UploadResponse;
import com.tallarix.gear.ogp.VerifyUploadRequest;
import com.tallarix.gear.ogp.VerifyUploadResponse;
import com.tallarix.gear.util.CommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
* Uploads a file to a device over OGP, sending it in fixed-size pages.
*/

public class FileSenderOGP implements IFileSender, IDeviceObserver {

	/**
	 * Reply timeout passed to sender.send for each page.
	 */
	private static final int UPLOAD_PAGE_TIMEOUT = 5000;

	/**
	 * Payload size of one page. For example, a 1000-byte file goes as pages 0 to 3 of 256, 256,
	 * 256 and 232 bytes.
	 */
	public static final int BLOCK_SIZE = 256;

	private int blockSize = BLOCK_SIZE;
	
	/** OGP communication channel. */
	private OgpCmdSender sender;
	
	/** Information about the file to upload. */
	private FileUpload fileUpload;

	/** Upload dialog used to interact with the user */
	private IFileUploadDialog dialog;

	/** Description of the file's destination (product/device) */
	private String target;

	/** Total number of bytes sent */
	private int bytesSent;

	private boolean rebootWhenDone = false;

	/** Exception thrown during the upload process */
	private IOException ioe;
	
	/**
	 * Set only by the OgpDevice constructor. When it is null, observer registration is skipped.
	 */
	private OgpDevice device;
	
	public FileSenderOGP(OgpCmdSender sender, String target, File file, 
			boolean rebootWhenDone)
	throws IOException 
	{
		this(sender, target, new FileUpload(file), rebootWhenDone);
	}
	
	public FileSenderOGP(OgpDevice device, String target, FileUpload fileInfo, 
			boolean rebootWhenDone) 
	throws IOException 
	{
		this(device.getCmdSender(), target, fileInfo, rebootWhenDone);
		this.device = device;
	}

	public FileSenderOGP (OgpCmdSender sender, String target, FileUpload fileInfo, 
			boolean rebootWhenDone) 
	throws IOException 
	{		
		this.fileUpload = fileInfo;
		this.rebootWhenDone = rebootWhenDone;
		this.target = target;
		this.sender = sender;
	}
	
	public IOException getException() 
	{
		return ioe;
	}

	public String getReturnString() 
	{
		return null;
	}

	public void setDialog(IFileUploadDialog dialog) 
	{
		this.dialog = dialog;
	}



	public String getDestination() 
	{
		return target;
	}

	public int getFileLength() 
	{
		return fileUpload.getContentLength();
	}

	public String getFileName() 
	{
		return fileUpload.getFilename();
	}

	public int getProgress() 
	{
		return bytesSent;
	}

	/** Sends the start upload request. */
	private void sendHeader(int product)
	throws IOException
	{
		// Product indexes are tried in order. Code 0x14 waits the reported time and resends the
		// same request. Only code 0x11 moves on to the next index, and the last response decides
		// the result.
		StartUploadResponse resp = null;
		
		// Send a request for each product available
		int pcount = fileUpload.getProducts().length;
		for (int ix=0; ix<pcount; ix++) {
			StartUploadRequest req = new StartUploadRequest(fileUpload, ix);
		
			resp = null;
			while(!dialog.isCancelled()) {
				OgpPacket packet = sender.send(req);
				resp = new StartUploadResponse(packet);
				if (resp.getReturnCode() == UploadResponse.UPGRADE_WAIT) {
					// Return is still erasing, wait some more.
					int millis = resp.getWaitTime();
					// Rounds milliseconds to the nearest second: 2499 gives 2 and 2500 gives 3.
					int seconds = (millis + 500) / 1000;
					dialog.updateStatus("Erasing, please wait " + seconds + " seconds");
					try {
						Thread.sleep(millis);
					} catch (Exception e) {}
				} else {
					break;
				}
			}
			// Only try the next product on return code 0x11
			if (resp == null || resp.getReturnCode() != UploadResponse.INVALID_PRODUCT)
				break;
		}
		
		// resp is null when the dialog was cancelled before any send, or when there are no
		// products.
		if (resp == null)
			throw new IOException("No response from device");
		
		if (!resp.isResponseOk())
			throw new IOException(resp.getErrorMessage());
	}
	
	/** Sends a page of data to the device. */
	private void sendPage(int loadType, int page, byte[] block)
		throws IOException
	{
		UploadPageRequest req = new UploadPageRequest(loadType, page, block);
		
		OgpPacket packet = sender.send(req, UPLOAD_PAGE_TIMEOUT);
		
		UploadPageResponse resp = new UploadPageResponse(packet);
		if (!resp.isResponseOk())
			throw new IOException(resp.getErrorMessage());		
	}

	/** 
	* Sends all the file blocks to the server.
	*/
	private void sendFileBlocks() 
	{
		// Reset so that running again does not report the error from an earlier run.
		ioe = null;
		
		long uploadTime = System.currentTimeMillis();

		InputStream contentInput = null;

		int fileSize = fileUpload.getContentLength();
		int bytesRemaining = fileSize;
		bytesSent = 0;
		int loadType = fileUpload.getLoadType();		
		
		int page = 0;

		String status = "initiating upload";
		dialog.updateStatus(status);
		try {
			
			// The observer is removed in the finally block on every exit path.
			if (device != null)
				device.addDeviceObserver(this, false);

			// Check for user cancellation
			if (dialog.isCancelled())
				throw new IOException();
			
			sendHeader(0);
			
			status = "sending file";
			dialog.updateStatus(status);
			
			// Create a buffered stream of the content
			contentInput = new BufferedInputStream(
						fileUpload.createContentInputStream());
			
			while (bytesRemaining > 0) 
			{
				// Check for user cancellation
				if (dialog.isCancelled())
					throw new IOException();

				// Only update the progress every 4th page
				if ((page % 4) == 0)
				    dialog.updateProgress(bytesSent);				

				// Read a block into a byte array object
				int bytesToSend = blockSize;
				// The last page carries only the bytes that remain.
				if (bytesToSend > bytesRemaining)
					bytesToSend = bytesRemaining;
				byte[] block = new byte[bytesToSend];
				int off = 0;
				while (off < bytesToSend) {
					int n = contentInput.read(block, off, bytesToSend - off);
					if (n < 0)
						throw new IOException("Unexpected end of file content");
					off += n;
				}

				// Send the block to the server
				sendPage(loadType, page, block);
				
				bytesRemaining -= bytesToSend;
				bytesSent += bytesToSend;
				page++;
			}
	    
			// Check for user cancellation
			if (dialog.isCancelled())
				throw new IOException();

			// The loop reports progress only every fourth page, so the final count is sent here.
			dialog.updateProgress(bytesSent);				
	    
			status = "verifying upload";
			dialog.updateStatus(status);
	    
			// Verification runs only after every page is sent, and reboot runs only if
			// verification passes.
			verifyUpload(loadType);
	    
			// Check for user cancellation
			if (dialog.isCancelled())
				throw new IOException();

			  
			// Send a reboot command 
			if (rebootWhenDone ) {
				status = "rebooting device";
				dialog.updateStatus(status);
				rebootDevice();		
			}
			
			// Calculate elapsed time
			uploadTime = System.currentTimeMillis() - uploadTime;
		
		} catch (Exception any) {
			// Failures are recorded in ioe, not thrown. status names the step that was running.
			if (any instanceof CommandException)
				ioe = (CommandException)any;
			else if (dialog.isCancelled())
				ioe = new CommandException(status, "Action cancelled by user");
			else
				ioe = new CommandException(status, any);
		} finally {
			if (contentInput != null) {
				try { contentInput.close(); } catch (Exception e) {}
			}
			if (device != null)
				device.removeDeviceObserver(this);
		}
	}

	/** 
	* Asks the device to verify the uploaded file.
	* @throws IOException If the file does not verify
	*/
	private void verifyUpload(int loadType) 
		throws IOException 
	{
		// Code 0x3 shows the device message and asks again. Code 0x14 waits the reported time and
		// asks again. Any other failure code throws.
		VerifyUploadRequest req = new VerifyUploadRequest(loadType);
		// 15000 is passed as the reply timeout for the verify request.
		OgpPacket packet = sender.send(req, 15000);
		VerifyUploadResponse resp = new VerifyUploadResponse(packet);
		
		// On return code 0x3, show the message and retry
		if (resp.getReturnCode() == 0x3) {
			dialog.updateStatus(resp.getErrorMessage());
			verifyUpload(loadType);
		}
		
		// If still erasing, wait some more and retry
		else if (resp.getReturnCode() == UploadResponse.UPGRADE_WAIT) {
			StartUploadResponse response = 
				new StartUploadResponse(packet, OgpTypes.VERIFY_UPLOAD);
			int millis = response.getWaitTime();
			try {
				Thread.sleep(millis);
			} catch (Exception e) {}			
			verifyUpload(loadType);
		}		
		
		// Otherwise, display error if necessary
		else if (!resp.isResponseOk()) 
			throw new IOException(resp.getErrorMessage());
	}
	
	/** Sends a reboot to the device. */
	public boolean sendReboot()
	{
		// Returns false on failure and discards the device's error message.
		try {
			rebootDevice();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/** Sends a reboot command to the device. */
	private void rebootDevice()
	throws IOException
	{
		OgpPacket packet = sender.send(new RebootRequest());
		RebootResponse resp = new RebootResponse(packet);
		if (!resp.isResponseOk())
			throw new IOException(resp.getErrorMessage());		
	}
	
	/** Main running thread. */
	public void run() 
	{
		// Polls every 20 ms until the dialog is shown, so setDialog must be called before run.
		while (!dialog.isVisible()) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {}
		}
		
		sendFileBlocks();
				
		dialog.setVisible(false);
	}

	public String getRebootOption() 
	{
		// Always NONE; a reboot requested at construction is sent by this class itself.
		return REBOOT_OPTION_NONE;
	}

	/**
	 * No-op. Cancellation is seen only through dialog.isCancelled, which is checked between pages
	 * and steps.
	 */
	public void cancel() 
	{
	}

	/**
	* Upload only needs the minimal device detail level.
	*/
	public DetailLevel getMinimumDetailLevel()
	{
		return DetailLevel.minimal;
	}

}
