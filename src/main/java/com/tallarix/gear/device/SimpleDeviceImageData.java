package com.tallarix.gear.device;

import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.util.Base64;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SimpleDeviceImageData implements IDeviceImageData {

    /**
     * Returns null when the path does not resolve to a URL; a null devImg throws
     * NullPointerException.
     */
    public static IDeviceImageData getFrom(final String        devImg,
                                           final ISimpleContext ctx)
            throws MalformedURLException {
        if (devImg.toLowerCase().startsWith("b64://")) {
            return new SimpleDeviceImageData(devImg.substring("b64://".length()), true);
        } else {
            URL url = ContextUtils.getFromPath(ctx, devImg);
            if (url != null) {
                return new SimpleDeviceImageData(url);
            }
        }
        return null;
    }

    private Image   cachedImage  = null;
    private boolean statusHidden = false;
    private URL     imageURL     = null;
    /**
     * Set only by the Base64 constructor; instances built from a URL leave it null.
     */
    byte[] decodedBytes = null;

    /**
     * 
     * @param imageData Either a URL or a Base64 encoding of the image data.
     * @param base64 if true, imageData is a Base64 encoding of the image data.
     * @throws MalformedURLException
     */
    public SimpleDeviceImageData(String imageData, boolean base64) throws MalformedURLException {
      // When base64 is false the string must be a full URL, or the constructor throws
      // MalformedURLException.
      if (!base64) {
        imageURL = new URL(imageData);
      } else {
          this.decodedBytes = Base64.base64ToByteArray(imageData);
      }
    }

    public SimpleDeviceImageData(URL imageURL) {
        this.imageURL = imageURL;
    }

    public byte[] getExtraBytes() {
        return null;
    }

    public URL getImageURL() throws IOException {
        return imageURL;
    }

    public InputStream getImageInputStream() throws IOException {
      // The URL takes precedence over decoded bytes, and with neither the method returns null;
      // each call opens a new connection or a new stream over the same bytes.
      if (imageURL != null) {
        URLConnection connection = imageURL.openConnection();
        // Connect and read time out after 5 seconds, so a stalled server does not hang the reader.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection.getInputStream();
      } else if (decodedBytes != null) {
        return new ByteArrayInputStream(decodedBytes);
      }
      return null;
    }

    public boolean isStatusOverlayHidden() {
        return statusHidden;
    }

    public int getImageType() {
        return (imageURL != null) ? IDeviceImageData.IMAGE_TYPE_URL
                                  : IDeviceImageData.IMAGE_TYPE_EMBEDDED;
    }

    public Image getCachedImage() {
        return cachedImage;
    }

    public void setCachedImage(Image image) {
        this.cachedImage = image;
    }

    /**
     * The data is fixed at construction, so there is nothing to load and doInit does nothing.
     */
    public boolean isInitialized() {
        return true;
    }

    public void doInit() {}

    public String getImageDataID() {
        // Embedded images have no URL, so their ID is the default object string, which is tied to
        // this instance rather than to the bytes.
        if (imageURL != null) {
            return imageURL.toExternalForm();
        } else {
            return this.toString();
        }
    }
}
