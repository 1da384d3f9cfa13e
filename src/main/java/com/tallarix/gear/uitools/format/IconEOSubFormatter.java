/*
 * Turns icon attributes whose value is an external object ID into ImageIcons by fetching the
 * object through the injected IExternalObjectFetcher and decoding its image data. The decoded
 * image is stored on the image-data object, so later requests for the same data skip decoding. The
 * same four prefixes are also exposed as attribute descriptors, each an integer in the range 0x0
 * to 0xFFFF, grouped under Icons or Background.
 */
package com.tallarix.gear.uitools.format;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.format.AbstractIconSubFormatter;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.ExternalObjectImageData;
import com.tallarix.gear.device.IDeviceImageData;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.ogp.CommonExternalObjectTypes;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An <code>IconEOSubFormatter.java</code> extends the {@link AbstractIconSubFormatter} class
 * to fetch image data from the device via External Objects.
 * 
 */
public class IconEOSubFormatter extends AbstractIconSubFormatter implements
    IAttributeDescriptorProvider {
    private static Logger cat = LoggerFactory.getLogger(IconEOSubFormatter.class);
	
	/**
	 * Static, so it is built at most once by the first getDescriptor call and then shared by every
	 * instance.
	 */
	private static Map<String, IAttributeDescriptor> descriptors = null;
	
	private IExternalObjectFetcher fetcher = null;
	
	public IconEOSubFormatter(IExternalObjectFetcher fetcher) {
		this.fetcher = fetcher;
	}

    public String[] getPrefixes() {
        return new String[] {"i-eo:","hi-eo:","di-eo:","bg-eo:"};
    }

    @Override
    protected ImageIcon getIcon(ControlFormatter ownerFormatter,
            ICacheableInfoFactory httpCache, String cmd)
            throws IllegalArgumentException {
        //cmd is expected to be an external object ID #
        int oid = 0;
        // If parsing fails, oid stays 0, and the fetch below still runs with that ID.
        try {
            oid = StringParseUtils.parseInt(cmd);
        } catch (NumberFormatException ex) {
        	ex.printStackTrace();
            cat.error("Unable to get External Object ID from "+cmd, ex);
        }
        InputStream is = null;
        try {
            ExternalObject obj = this.fetcher.getExternalObject(oid,true);
            if (obj != null) {
                // Objects of any other type give a null icon.
                if (obj.getObjectType() == CommonExternalObjectTypes.EO_IMAGE_DATA) {
                    IDeviceImageData imageData = null;
                    Object realObj = obj.getRealizedObject();
                    // A realized object is reused only if it is image data and the object is
                    // valid; otherwise the raw object is wrapped.
                    if (realObj instanceof IDeviceImageData 
                            && obj.isValid()) {
                        imageData = (IDeviceImageData)realObj;
                    } else {
                        imageData = new ExternalObjectImageData(obj);
                    }
                    Image image = imageData.getCachedImage();
                    // A cached image skips the stream; otherwise the stream is decoded and the
                    // result cached, which can be null because ImageIO.read returns null when no
                    // reader fits.
                    if(image==null) {
                        is = imageData.getImageInputStream();
                        if(is!=null) {
                            image = ImageIO.read(is);
                            imageData.setCachedImage(image);
                            // Setting is to null after closing stops the finally block from
                            // closing it a second time.
                            is.close();is = null;
                        }
                    }
                    if(image!=null) {
                        return new ImageIcon(image);
                    }
                }
            }
        } catch (ExternalObjectException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            if(is!=null) {try{is.close();}catch(Exception e){};}
        }
        // Reached when the object is missing, of the wrong type or undecodable, or after a caught
        // exception.
        return null;
    }
    protected void generateDescriptors() {
        if (descriptors != null) {
			return;
		}
		
		descriptors = new HashMap<String, IAttributeDescriptor>();

		// Builds the shared range string: the integer class, then ":0x0:0xFFFF".
		StringBuffer buf = new StringBuffer();
		buf.append(IAttributeDescriptor.CLASS_INT);
		buf.append(":").append("0x0");
		buf.append(":").append("0xFFFF");
		
		// The keys match getPrefixes exactly, so each attribute ID can be looked up.
		descriptors.put("i-eo:",
				new SimpleAttributeDescriptor("i-eo:", "Icon (OGP)", null, buf.toString(), "Icons"));
		descriptors.put("hi-eo:",
				new SimpleAttributeDescriptor("hi-eo:", "Hover Icon (OGP)", null, buf.toString(), "Icons"));
		descriptors.put("di-eo:",
				new SimpleAttributeDescriptor("di-eo:", "Drag Icon (OGP)", null, buf.toString(), "Icons"));
		descriptors.put("bg-eo:",
				new SimpleAttributeDescriptor("bg-eo:", "Background (OGP)", null, buf.toString(), "Background"));
    }

	public IAttributeDescriptor getDescriptor(String attributeName) {
		generateDescriptors();
		
		// Names that are not among the four prefixes give null.
		return descriptors.get(attributeName);
	}

	public String[] getAttributeIDs() {
		return getPrefixes();
	}

}
