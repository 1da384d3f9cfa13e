/*
 * Turns an XML configuration, read from a file or passed in as an element, into offline frame and
 * device objects that look like live gear. init registers the given element and then every
 * descendant frame and card element. Frames become FileCollectionGearFrame instances keyed by
 * source ID. Cards are added as devices to their source frame, which is created on demand if no
 * frame element declared it. Both maps are shared by the lookup methods, and close and reload
 * empty them; reload then rebuilds them from a new element, and elements marked as links are
 * skipped.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is a convenience structure that keeps track of all the data parsed into
 * a structure that looks like a gear device but is based on data from a file.
 * Mostly a convenience for parsing an XML file for settings.
 *
 */
public class MultiFrame {
	/**
	 * Frames keyed by the sourceid attribute of their frame element, or by a card's sourceframe
	 * attribute when the frame was created for a card; the first frame created for an ID is kept.
	 */
	private Map<String, GearFrame> frameMap = new HashMap<String, GearFrame>();
	/**
	 * Devices keyed by the source ID the created XMLDevice reports; a card whose device comes back
	 * null or is not an XMLDevice is not recorded.
	 */
	private Map<String, Device> deviceMap = new HashMap<String, Device>();
	private Element element;
	/**
	 * Prefix for each frame's node-id setting; the file constructor sets it to the file's absolute
	 * path.
	 */
	private String unique;
	private ISaveableDevice saveableRoot;
	
	public MultiFrame(File configurationFile) throws SAXException, IOException, ParserConfigurationException {
	    DocumentBuilderFactory factory = XMLUtils.getSecuredDocumentBuilderFactoryImpl();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(configurationFile);
        // saveableRoot is not assigned in this constructor, so frames built from a file receive a
        // null root.
        unique = configurationFile.getAbsolutePath();
        init(document.getDocumentElement());
	}
	
	public MultiFrame(ISaveableDevice saveableRoot, String unique, Element element) {
		this.saveableRoot = saveableRoot;
		this.unique = unique;
		init(element);
	}
	
	protected void init(Element element) {
		this.element = element;
		
		// add the first object
		if(element.getTagName().equals("frame")) {
			addFrame(element);
		} else if (element.getTagName().equals("card")) {
			addDevice(element);
		}
		
		// getElementsByTagName returns all descendants in document order but not the element
		// itself, which is why the root is checked separately above; frames are added before cards
		// so most cards find their frame already in frameMap.
		NodeList nl = element.getElementsByTagName("frame");
		for(int ii=0; ii<nl.getLength(); ii++) {
			addFrame((Element)nl.item(ii));
		}
		nl = element.getElementsByTagName("card");
		for(int ii=0; ii<nl.getLength(); ii++) {
			addDevice((Element)nl.item(ii));
		}

	}
	
	public Element getElement() {
		return element;
	}
	
	private void addFrame(Element frameElement) {
		String frameID = frameElement.getAttribute("sourceid");
		// Only the exact attribute text "true" marks a link, and links never become frames.
		boolean isLink = String.valueOf(true).equals(frameElement.getAttribute("islink"));
		if(!isLink && !frameMap.containsKey(frameID)) {
			String frameName = frameElement.getAttribute("name");
			createTestFrame(frameName, frameID);
		}
	}

	private void addDevice(Element deviceElement) {
		// pull frame id and create as a sourceFrameID
		String sourceFrame = deviceElement.getAttribute("sourceframe");
		String sourceFrameName = deviceElement.getAttribute("sourceframename");
		String sourceDevice = deviceElement.getAttribute("sourceid");
		boolean isLink = String.valueOf(true).equals(deviceElement.getAttribute("islink"));
		// Links and cards whose sourceid is already a key in deviceMap are skipped.
		if(!isLink && !deviceMap.containsKey(sourceDevice)) {
			GearFrame frame = frameMap.get(sourceFrame);
			// A card whose frame was not declared by a frame element gets one built from its
			// sourceframe and sourceframename attributes.
			if(frame == null) {
				frame = createTestFrame(sourceFrameName, sourceFrame);
			}
			if(frame instanceof TestGearFrame) {
				Device device = ((TestGearFrame)frame).addDevice(-1, deviceElement);
				if(device != null && device instanceof XMLDevice) {
					deviceMap.put(((XMLDevice)device).getSourceID(), device);
				}
			}
		}
	}

		private GearFrame createTestFrame(String name, String frameID) {
			GearFrame gearFrame = frameMap.get(frameID);
			if(gearFrame != null) return gearFrame;
			
			// For example, unique "/cfg/a.xml" and frameID "7" give the node-id "/cfg/a.xml<br>7".
			String frameUnique = unique + "<br>" + frameID;
			ConnectionSettings frameSettings = new ConnectionSettings();
			frameSettings.setPersistentSetting("node-name", name);
			frameSettings.setPersistentSetting("node-id", frameUnique);
			frameSettings.setPersistentSetting("sourceid", frameID);
			frameSettings.setPersistentSetting("equipmentType", "opengear");
			frameSettings.setPersistentSetting("valid", String.valueOf(true));
			frameSettings.setPersistentSetting("discoveryType", "MANUAL");
			frameSettings.setPersistentSetting("connectionType", "FILECOLLECTION");
			frameSettings.setPersistentSetting("AllowCSRestore", "false");
			gearFrame = new FileCollectionGearFrame(saveableRoot, frameSettings);;
			// Registering the frame here lets later cards naming the same source frame reuse it
			// instead of creating another.
			frameMap.put(frameID, gearFrame);
			return gearFrame;
		}
	
	/**
	 * Frames are closed before devices, and both maps are emptied so a following init starts from
	 * nothing.
	 */
	private void closeAllFrames(int closeReason) {
		Iterator<GearFrame> frameIt = frameMap.values().iterator();
		while(frameIt.hasNext()) {
			GearFrame fw = frameIt.next();
			fw.closeGearFrame(closeReason);
		}
		frameMap.clear();
		Iterator<Device> deviceIt = deviceMap.values().iterator();
		while(deviceIt.hasNext()) {
			Device dw = deviceIt.next();
			dw.close();
		}
		deviceMap.clear();
	}
	
	public void reload(Element element) {
		// destroy current elements and reload with new element.
		closeAllFrames(GearFrameListener.CLOSE_REASON_UNKNOWN);
		init(element);
	}
	public void close(int closeReason) {
		closeAllFrames(closeReason);
	}
	
	/**
	 * Returns a live iterator over the map, so calling reload or close while iterating disturbs
	 * it.
	 */
	public Iterator<GearFrame> getFrames() {
		return frameMap.values().iterator();
	}
	public Iterator<Device> getDevices() {
		return deviceMap.values().iterator();
	}
	
	public GearFrame getFrame(String frameID) {
		return frameMap.get(frameID);
	}
	
	public Device getDevice(String deviceID) {
		return deviceMap.get(deviceID);
	}
	
	public String getUnique() {
		return unique;
	}
	
	/**
	 * Releases the parsed element once it is no longer needed, so it does not
	 * keep taking up memory.
	 */
	public void markElementUseComplete() {
	    // Only the stored element is dropped; the frame and device maps stay usable.
	    this.element = null;
	}
}
