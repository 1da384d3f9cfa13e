/*
 * Loads a device from an .ogjson file into a dummy frame built from file-collection connection
 * settings, with autosave on. If loading throws and a backup exists, the file moves to a .bad
 * name, the newest backup takes its place and loading is retried once, giving null if that retry
 * throws.
 */
package com.tallarix.gear.device.file;

import com.tallarix.common.util.FileUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.json.file.JsonFileDevice;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFileDeviceFactory extends AbstractFileDeviceFactory {
	private static Logger cat = LoggerFactory.getLogger(JsonFileDeviceFactory.class);

	public JsonFileDeviceFactory() {
		// Constructing an instance registers it for "ogjson" in the shared extension map,
		// replacing any earlier factory for that key.
		super("ogjson");
	}

	@Override
	public Device createDevice(File ogdFile) {
		GearFrame dgf = createDummyFrame(ogdFile);
		Device dev = null;
		try {
			dev = new JsonFileDevice(0, dgf, ogdFile);
			((JsonFileDevice)dev).setAutoSave(true); // Enable AutoSave for a local file.
			dgf.addDevice(dev);
		}
		catch (Exception e) {
			File backup = FileUtils.getMostRecentBackup(ogdFile);
			if (null != backup && backup.exists()) {
				try {
					// The broken file is renamed away first so the backup can take its name.
					File badFile = getBadFile(ogdFile);
					ogdFile.renameTo(badFile);
					backup.renameTo(ogdFile);
					cat.error("Exception loading device file.\nRestoring from " + backup.getAbsolutePath() + "\nOriginal file saved to " + badFile.getAbsolutePath(), e);
					dev = new JsonFileDevice(0, dgf, ogdFile);
					((JsonFileDevice)dev).setAutoSave(true); // Enable AutoSave for a local file.
					dgf.addDevice(dev);
				} catch (Exception e1) {
					cat.error("Exception loading restored device file " + ogdFile.getAbsolutePath(), e1);
					dev = null;
				}
			} else {
				cat.error("Exception loading device file " + ogdFile.getAbsolutePath() + "; no backup available", e);
			}
		}

		return dev;
	}
}
