package com.tallarix.gear.device.file;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>An abstract factory for creating devices from files.</p>
 */
public abstract class AbstractFileDeviceFactory {
	/**
	 * Maps each extension to its factory and is filled by subclass constructors. A factory is
	 * found only once an instance exists, and the last one registered for an extension wins.
	 */
	private static Map<String,AbstractFileDeviceFactory> factories;

	/**
	 * <p>Gets the factory registered for the extension of the given device file.</p>
	 * 
	 * @param device The Device file to open
	 * @return A AbstractFileDeviceFactory, or <code>null</code> if unsupported.
	 */
	public static AbstractFileDeviceFactory getDeviceFactory(File device) {		
		String name = device.getName();
		
		// Uses the text after the last dot: "clip.v2.OGD" gives "OGD", which is looked up as
		// "ogd". A name with no dot has no factory.
		if (name.indexOf('.') >= 0) {
			name = name.substring(name.lastIndexOf('.') + 1);
			
			return getDeviceFactory(name);
		} else {
			return null;
		}
	}
	
	/**
	 * Get a device factory based on the file name extension.
	 * @param ext The file extension to be used.
	 * @return Device Factory for the given file extension.
	 */
	public static AbstractFileDeviceFactory getDeviceFactory(String ext) {
		// Keys are stored as registered, so an extension must be registered in lower case to be
		// found.
		ext = ext.toLowerCase();
		
		return factories.get(ext);
	}

	/**
	 * Register the Factory's ability to process the following file types.
	 * @param extensions Extension type associated with the Factory.
	 */
	protected AbstractFileDeviceFactory(String[] extensions) {
		for (String extension : extensions) {
			factories.put(extension, this);
		}
	}

	/**
	 * Register the Factory's ability to process the following file type.
	 * @param extension Extension type to be associated with the Factory.
	 */
	protected AbstractFileDeviceFactory(String extension) {
		factories.put(extension, this);
	}
	
	protected GearFrame createDummyFrame(File f) {
		return new DummyGearFrame(createConnectionSettings(f));
	}
	
	protected ConnectionSettings createConnectionSettings(File f) {
		ConnectionSettings cs = new ConnectionSettings();
		
		// Marks the file as an opengear file-collection connection pointing at its absolute path.
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("connectionType", "FILECOLLECTION");
		cs.setPersistentSetting("file", f.getAbsolutePath());
		
		return cs;
	}
	
	/**
	 * The name an unreadable device file is moved to: "name.bad", after an old one is deleted. If
	 * that delete fails, the first free name of ".bad0", ".bad1" and so on.
	 */
	public static File getBadFile(File file) {
		File badFile = new File(file.getParentFile(), file.getName() + ".bad");
		if (badFile.exists()) {
			badFile.delete();
		}
		int counter = 0;
		while (badFile.exists()) {
			badFile = new File(file.getParentFile(), file.getName() + ".bad" + counter++);
		}
		return badFile;
	}

	/**
	 * Create a device with the given device file.
	 * @param device The device file to load from
	 * @return Created device, or null if error.
	 */
	public abstract Device createDevice(File device);

	static {
		factories = new HashMap<String,AbstractFileDeviceFactory>();
	}
}
