package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Information related to a mydevice image data
 * 
 *
 */
public class ExternalObjectImageData implements IDeviceImageData
{
    /** The external object id */
    private ObjectID eoID;
    
    /** The fetcher of external objects */
    private IExternalObjectFetcher fetcher;
    
    /** The extra bytes in the image */
    private byte[] extraBytes;
    
    /** The flag to indicate whether to overlay the status event icon */
    private boolean statusOverlayHidden;
    
    /** The image data type */
    private int imageType;
    
    /** The image data URL */
    private String imageURL = null;
    
    /** The cached image data */
    private Image cachedImage = null;
    
    /** The simple embedded image bytes, excluding the mydevice 2 byte type */
    private byte[] simpleEmbeddedImageBytes;

    /** The base URL for image URLs */
    private String baseURL;

    /** The external object used for this data */
    private ExternalObject eo;
    
    /**
     * Ctor taking an external object id and a fetcher
     * @param eoID the object id
     * @param fetcher the fetcher of the info
     * @param baseUrl the base url for this image, for sat devices
     */
    public ExternalObjectImageData(ObjectID eoID, IExternalObjectFetcher fetcher, String baseUrl)
    {
        this.eoID = eoID;
        this.fetcher = fetcher;
        this.baseURL = baseUrl;
    }

    /**
     * Ctor taking an external object
     * @param eo the external object
     */
    public ExternalObjectImageData(ExternalObject eo) throws IOException
    {
        // init dereferences eo, so it must not be null.
        init(eo);
    }

    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#doInit()
     */
    public void doInit() throws IOException
    {
        // Once an object is set, init is not repeated.
        if (eo != null)
        {
            return;
        }
        // Without a fetcher the data stays uninitialized and no error is raised.
        if (fetcher != null)
        {
            try
            {
                ExternalObject obj = fetcher.getExternalObject(eoID);
                if (obj == null)
                {
                    throw new IOException("Unable to fetch external object: " + eoID);
                }
                init(obj);
            }
            catch (ExternalObjectException e)
            {
                // Fetch failures are rewrapped as a plain IOException, with the original as the
                // cause.
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Get the external object id
     * @return the external object id
     */
    public ObjectID getOid()
    {
        if (eo != null)
        {
            return eo.getOid();
        }
        return eoID;
    }
    
    /**
     * This method returns the associated external object
     */
    public ExternalObject getExternalObject()
    {
        return eo;
    }
    
    /**
     * Initialize the input stream
     * @param eo the external object
     * @throws IOException if an IO exception occurred
     */
    protected void init(ExternalObject eo) throws IOException
    {
        // Per-object state is reset first, so reinitializing does not keep a previous URL, overlay
        // flag or embedded bytes.
        simpleEmbeddedImageBytes = null;
        imageURL = null;
        statusOverlayHidden = false;
        this.eo = eo;
        if (eo.getObjectType() == ExternalObject.ENCODING_EMBEDDED)
        {
            DataInputStream is = new DataInputStream(eo.getInputStream());
            int headerLength = is.readShort();
            // Two header bytes are read, then the stream is rewound, so extraBytes holds the whole
            // header, including the overlay flag and the image type.
            is.mark(headerLength);
            statusOverlayHidden = (is.readByte() == 1);
            // Masked into the range 0..255.
            imageType = is.readByte() & 0xFF;
            is.reset();
            extraBytes = new byte[headerLength];
            is.read(extraBytes);
            // image type 1 is a URL
            if (imageType == IDeviceImageData.IMAGE_TYPE_URL)
            {
                // For URL images the URL follows the header as a length-prefixed modified UTF-8
                // string. A relative URL is resolved against baseURL.
                imageURL = is.readUTF(); 
                if (baseURL != null)
                {
                    imageURL = new URL(new URL(baseURL), imageURL).toExternalForm();
                }
            }
            is.close();
        }
        else if (eo.getObjectType() == 5)
        {
            // simple embedded binary image
            simpleEmbeddedImageBytes = eo.getBytes(false);
        }
        // Registers this as the object's realized form. ExternalObject.setBytes clears it when the
        // data changes.
        eo.setRealizedObject(this);
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#getExtraBytes()
     */
    public byte[] getExtraBytes()
    {
        return this.extraBytes;
    }
    
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#getImageURL()
     */
    public URL getImageURL() throws IOException
    {
        if (imageType == IDeviceImageData.IMAGE_TYPE_URL && imageURL != null)
        {
            return new URL(imageURL);
        }
        return null;
    }
  
    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#getImageInputStream()
     */
    public InputStream getImageInputStream() throws IOException
    {
        // Raw bytes from type 5 objects take precedence over imageType.
        if (simpleEmbeddedImageBytes != null)
        {
            return new ByteArrayInputStream(simpleEmbeddedImageBytes);
        }
        else if (imageType == IDeviceImageData.IMAGE_TYPE_EMBEDDED)
        {
            if (eo == null)
            {
                throw new IOException("No external object");
            }
            // The stream starts with the 2-byte header length, so skipping the header plus
            // DEFAULT_CONTENT_OFFSET reaches the image. Example: a 6-byte header skips 8 bytes.
            InputStream is = eo.getInputStream();
            if (is == null)
            {
                throw new IOException("No external object data");
            }
            // skip the extra bytes.
            is.skip(extraBytes.length + ExternalObject.DEFAULT_CONTENT_OFFSET);
            return is;
        }
        else if (imageType == IDeviceImageData.IMAGE_TYPE_URL && imageURL != null)
        {
            URL url = new URL(imageURL);
            URLConnection connection = url.openConnection();
            // set a timeout so it doesnt hang forever
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getInputStream();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#isStatusOverlayHidden()
     */
    public boolean isStatusOverlayHidden()
    {
        return statusOverlayHidden;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#getImageType()
     */
    public int getImageType()
    {
        return imageType;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#getCachedImage()
     */
    public Image getCachedImage()
    {
        return cachedImage;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#setCachedImage(java.awt.Image)
     */
    public void setCachedImage(Image cachedImage)
    {
        this.cachedImage = cachedImage;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#isInitialized()
     */
    public boolean isInitialized()
    {
        if (eo != null)
        {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.device.IDeviceImageData#getImageDataID()
     */
    public String getImageDataID()
    {
        return "eo://" + getOid();
    }
    
}
