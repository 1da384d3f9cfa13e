/*
 * Loads a device from an .ogd or .xml file by adding it to a file-collection frame, and gives XML
 * devices the file's ASCII URI as their primary identifier. If loading throws and a backup exists,
 * the file moves to a .bad name, the newest backup is renamed into its place and loading is
 * retried once; otherwise the error is logged.
 */
package com.tallarix.gear.device.file;

import com.tallarix.common.util.FileUtils;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgdFileDeviceFactory extends AbstractFileDeviceFactory {
	private static Logger cat = LoggerFactory.getLogger(OgdFileDeviceFactory.class);

	public OgdFileDeviceFactory() {
		// Registers this one instance for both "ogd" and "xml" in the shared extension map.
		super(new String[] {"ogd", "xml"});
	}

	@Override
	public Device createDevice(File ogdFile) {
		Device dev = null;
		FileCollectionGearFrame fcgf = new FileCollectionGearFrame(null, createConnectionSettings(ogdFile));
		try {
			dev = fcgf.addDevice(-1, ogdFile);
			if (dev instanceof XMLDevice) {
				((XMLDevice)dev).setPrimaryIdentifier(ogdFile.toURI().toASCIIString());
			}
		}
		catch (Exception e) {
			File backup = FileUtils.getMostRecentBackup(ogdFile);
			if (null != backup && backup.exists()) {
				try {
					// The broken file is renamed away before the backup takes its name, so the
					// retry reads the backup.
					File badFile = getBadFile(ogdFile);
					ogdFile.renameTo(badFile);
					backup.renameTo(ogdFile);
					cat.error("Exception loading device file.\nRestoring from " + backup.getAbsolutePath() + "\nOriginal file saved to " + badFile.getAbsolutePath(), e);
					dev = fcgf.addDevice(-1, ogdFile);
					if (dev instanceof XMLDevice) {
						((XMLDevice)dev).setPrimaryIdentifier(ogdFile.toURI().toASCIIString());
					}
					return dev;
				} catch (Exception e1) {
					cat.error("Exception loading restored device file " + ogdFile.getAbsolutePath(), e1);
				}
			}
			else {
				cat.error("Exception loading device file " + ogdFile.getAbsolutePath(), e);
			}
		}

		return dev;
	}
}
