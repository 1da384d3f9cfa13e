package com.tallarix.gear.device;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface IDeviceImageData {
	/**
	 * These are the values returned by getImageType, which tell whether the image comes from
	 * embedded bytes or from a URL.
	 */
	public static final int IMAGE_TYPE_EMBEDDED = 0;
	public static final int IMAGE_TYPE_URL = 1;
	
	
	public byte[] getExtraBytes();

	public URL getImageURL() throws IOException;

	public InputStream getImageInputStream() throws IOException;

	public boolean isStatusOverlayHidden();

	public int getImageType();

	public Image getCachedImage();

	/**
	 * Lets callers store a decoded Image so it can be reused through getCachedImage.
	 */
	public void setCachedImage(Image im);

	//will initialize if need be - wait for init to finish
	public boolean isInitialized();

	//will do the initialization if appropriate if the object isn't already initializing
	public void doInit() throws IOException;
	public String getImageDataID();//this is for device -> image data -> DeviceSpecificImageData map
}
