/*
 * Loads a frame and its devices from one XML file. Each card element becomes an XMLDevice once the
 * old devices are closed, and the first frame element supplies a source id and a replacement for
 * the generic node name Frame. The file setting names the file and also serves as the primary
 * identifier. Dirty state is kept only while a file is set, and changes to it fire a dirty-state
 * property event. save writes the whole frame back to the file and marks it clean.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.XMLUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class for keeping track of a frame loaded from a file.
 */
public class FileGearFrame extends TestGearFrame implements ISaveableDevice {

	private static Logger cat = LoggerFactory.getLogger(FileGearFrame.class);

	private File frameFile;
	/**
	 * Only meaningful while a frame file is set; isDirty reports false otherwise.
	 */
	private boolean dirty = false;

	/**
	 * Creates a frame that is composed of one or more devices in the same file.
	 * 
	 * @param settings
	 *            ConnectionSettings used to tell where the file for this device is.
	 */
	public FileGearFrame(ConnectionSettings settings) {
		super(settings);
		
		try {
			initFrame(new File(settings.getSetting("file")));
		} catch (TestFrameInitException ex) {
			// Init failures are logged rather than thrown, so the frame is still constructed, left
			// marked uninitialized with the error message.
			cat.warn("Unable to initialize test frame", ex);
		}
	}
	
	protected void initFrame(File file) throws TestFrameInitException {
		try {
			// The file is stored before parsing, so reload retries the same file even when this
			// attempt fails.
			this.frameFile = file;
			DocumentBuilderFactory factory = XMLUtils.getSecuredDocumentBuilderFactoryImpl();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Use the DOM parser to do the job
			Document document = builder.parse(frameFile);
			NodeList nl = document.getElementsByTagName("card");

			//Close the existing devices before the new ones are added.
			closeAllDevices();			
			
			for (int i = 0; i < nl.getLength(); i++) {
				this.addDevice(new XMLDevice(this, (Element) nl.item(i)));
			}

			nl = document.getElementsByTagName("frame");

			// Only the first frame element supplies the source id and the name.
			Element elem = (Element) nl.item(0);
			getConnectionSettings().setPersistentSetting("sourceid", elem.getAttribute("sourceid"));

			// Replace the generic "Frame" name with the name from the file.
			if ("Frame".equals(getConnectionSettings().getSetting("node-name"))) {
				getConnectionSettings().setPersistentSetting("node-name", elem.getAttribute("name"));
			}

			setInitialized(true, "Frame initialized");
			
		} catch (IOException e) {
			// Each failure marks the frame uninitialized with the exception's message before
			// rethrowing it wrapped in TestFrameInitException.
			setInitialized(false, e.getLocalizedMessage());
			throw new TestFrameInitException("IOException while initializing Frame", e);
		} catch (SAXException e) {
			setInitialized(false, e.getLocalizedMessage());
			throw new TestFrameInitException("XML exception while initializing Frame", e);
		} catch (ParserConfigurationException e) {
			setInitialized(false, e.getLocalizedMessage());
			throw new TestFrameInitException("XML exception while initializing Frame", e);
		} catch (Exception e) {
			setInitialized(false, e.getLocalizedMessage());
			throw new TestFrameInitException("Uncaught exception while initializing Frame", e);
		}		
	}
	
	public File getFrameFile() {
		return this.frameFile;
	}

	/**
	 * Reload the file for the frame regardless of the slot it is 
	 * on. 
	 */
	public void reload(int slot) {
		try {
			// The slot argument is ignored; the whole file is read again and every device is
			// replaced.
			initFrame(this.frameFile);
		} catch (TestFrameInitException ex) {
			cat.warn("Unable to initialize test frame", ex);
		}
	}
	@Override
	public String getLongName() {
		if (frameFile != null) {
			// For example, long name Frame and path a/b.xml give Frame: followed by a newline and
			// a/b.xml.
			return super.getLongName() + ":\n" + frameFile.getPath();
		} else {
			return super.getLongName();
		}
	}

	public static String getPrimaryIdentifier(ConnectionSettings settings) {
		if (settings != null) {
			return settings.getSetting("file");
		} else {
			return null;
		}
	}

	public String getPrimaryIdentifier() {
		return this.getConnectionSettings().getSetting("file");
	}

	public boolean save() {
		if (isSaveableRoot()) {
			// Writes the whole frame to its file, then clears the dirty flag, which fires a
			// dirty-state event if the flag was set.
			DeviceSaver.dumpFrame(frameFile.getAbsolutePath(), this, true);
			markClean();
			return true;
		} else {
			return false;
		}
	}

	public boolean isDirty() {
		if (isSaveableRoot()) {
			return dirty;
		} else {
			return false;
		}
	}

	public boolean markClean() {
		if (isSaveableRoot()) {
			boolean oldDirty = isDirty();
			this.dirty = false;
			// An event fires only when the flag actually changes, so markClean on an already clean
			// frame sends nothing.
			if (!(oldDirty == isDirty())) {
				notifyPropertyUpdated(ISaveableDevice.PROP_DIRTY_STATE, oldDirty, isDirty());
			}

			// Returns the new dirty state, which is always false at this point.
			return isDirty();
		} else {
			return false;
		}
	}

	public boolean markDirty() {
		if (isSaveableRoot()) {
			boolean oldDirty = isDirty();

			this.dirty = true;

			if (!(oldDirty == isDirty())) {
				notifyPropertyUpdated(ISaveableDevice.PROP_DIRTY_STATE, oldDirty, isDirty());
			}

			return isDirty();
		} else {
			return false;
		}
	}

	/**
	 * A frame is a saveable root exactly when it has a file, and that gates save and every
	 * dirty-state method.
	 */
	public boolean isSaveableRoot() {
		if (frameFile != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With auto save off, DeviceAutoSaver never queues this frame, so save must be called
	 * directly.
	 */
	public boolean isAutoSave() {
		return false;
	}
}
