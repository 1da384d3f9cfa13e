package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.IExtraInfoDevice;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is a class that represents a gear frame built from a list of files that represent
 * the individual devices in the frame. It extends off the TestGearFrame class and implements
 * ISaveableDevice, delegating saving to its saveable root. It keeps a persisted list of
 * device files to automatically load.
 */
public class FileCollectionGearFrame extends TestGearFrame implements ISaveableDevice {

	/**
	 * These two maps are kept as inverses, one file per slot.
	 */
	private Map<String, Integer> fileToSlotMap;
	private Map<Integer, String> slotToFileMap;
	
	private Set<String> mainSlotList = new LinkedHashSet<String>();
	
	/** Non-null when we are being used as a child of some other device. */
	private ISaveableDevice saveableRoot = null;
	/**
	 * Set once a slot is assigned or a persisted file loads; never reset.
	 */
	private boolean filesLoaded = false;
	
	public FileCollectionGearFrame(ISaveableDevice saveRoot, ConnectionSettings settings) {
		super(settings);
		
		this.saveableRoot = saveRoot;
		this.fileToSlotMap = new HashMap<String, Integer>();
		this.slotToFileMap = new HashMap<Integer, String>();		
		
		// Field initializers have already run, so mainSlotList exists when initializeFrame fills
		// it.
		initializeFrame(settings);
	}
	
	public boolean filesLoaded() {
		return this.filesLoaded;
	}
	
	/**
	 * Gets the slot number given a filename. If the filename has not
	 * been stored in a slot then it will get stored in the next available slot
	 * and it is returned. This method is synchronized because it maps a slot to the file
	 * so multiple threads can't be allowed to change it at once.
	 * @param file Non-null file.
	 * @return The slot number for the file.
	 */
	private synchronized int getSlotForFile(String file, int slot) {	
		
		//Check if the file is already added and has a slot number
		Integer aSlot = fileToSlotMap.get(file);
		// A file keeps its first slot, and the slot argument is then ignored.
		if (aSlot != null) {
			return aSlot;
		}
		
		//If a previously used slot is given to prevent changing
		//slot numbers then it need to get retrieved. Otherwise
		//set the slot to start at 1 and search for an available slot.
		int aslot = 1;
		
		DeviceTable dTable = this.getDevices();
		
		// Without a device table nothing is recorded and slot 1 is returned.
		if (dTable != null) {		
			// The requested slot is used only when positive and empty; otherwise the search starts
			// from slot 1.
			if (slot > 0 && dTable.get(slot) == null) {
				aslot = slot;
			} else {
				aslot = getFirstEmptySlot(aslot);
			}
			
			fileToSlotMap.put(file, aslot);
			slotToFileMap.put(aslot, file);
			
			//Persist the slot list and the file for this slot.
			synchronized(this) {
				// slotList is rewritten only for a new slot number; cardFile<n> is always
				// rewritten, e.g. slot 3 for a.xml writes cardFile3=a.xml.
				if (mainSlotList.add(String.valueOf(aslot))) {
					this.getConnectionSettings().setPersistentSetting("slotList", stringifySlotList());
				}
				this.getConnectionSettings().setPersistentSetting("cardFile" + aslot, file);
			}		
			
			filesLoaded = true;
		} 
		
		return aslot;

	}
	
	/**
	 * Joins with commas in insertion order, e.g. slots 1 and 3 give "1,3".
	 */
	private String stringifySlotList() {
		StringBuffer sb = new StringBuffer();
		
		for (String it : mainSlotList) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			
			sb.append(it);
		}
		
		return sb.toString();
	}
		
	/**
	 * If a device file won't load due to a bad XML syntax (or file missing)
	 * then we create a temporary device to show the problem.
	 */
	protected class UnknownDevice extends Device implements IAlwaysRemovableDevice, IExtraInfoDevice {

		private int slot;
		private File file;
		private TestGearFrame frame;
		private Exception ex;
		
		public UnknownDevice(int slot, TestGearFrame parent, File file, Exception ex) {
			super(slot, parent);
			this.frame = parent;
			this.slot = slot;
			this.file = file;
			this.ex = ex;
			
			init();
		}
		
		private void init() {
			
			ParamTable pt = new ParamTable(this);
			
			DeviceMenu statMenu = new DeviceMenu("", this, DeviceMenu.MENU_ID_STATUS);		
			
			this.setParams(pt);			
			this.setStatusMenu(statMenu);
			this.setConfigMenu(new DeviceMenu("", this, DeviceMenu.MENU_ID_CONFIG));
			
			String cardStatusText = null;			
			String helpText = null;
			
			// An exception takes precedence over the file checks; an existing file with no
			// exception leaves both texts null.
			if (ex != null) {
				cardStatusText = "Exception loading device";
				helpText = "&nbsp;Unable to load device in slot " + this.getSlot() + ".<br>" 
							+ "Exception Type: " + ex.getClass().getName();
				
				if (ex.getLocalizedMessage() != null) {
					// Escaping '<' and turning newlines into <br> keeps the message shown as text
					// in the HTML help.
					helpText += "<br>Message Details:<br>" + ex.getLocalizedMessage().replace("<", "&lt;").replace("\n", "<br>");
				}
				
			} else if (file == null) {
				cardStatusText = "No file provided";
				helpText = "&nbsp;Unable to load file for device in slot " + this.getSlot() + ".";				
			} else if (!file.exists()) {
				cardStatusText = "File not found";
				helpText = "Unabel to find file at:&nbsp;<br>" + file.getAbsolutePath() + "<br>Please verify that the file exists and hit 'reboot'."; 
			}
			
			Param<?> prodNameParam = new ParamString(this, "Device Name", OIDUtils.getFrom(CommonOids.PRODUCT_NAME), Param.ACCESS_READ_ONLY, 
					Param.STRING_PARAM, 
					ParamString.WIDGET_RICH_TEXT_LABEL, new String[] {"Unknown"}, 0, 0);
			pt.put(prodNameParam);
			
			//Text message to let people know what happened here.
			Param<String> ps = new ParamString(this, "Help", OIDUtils.getFrom(-1), Param.ACCESS_READ_ONLY, 
					Param.STRING_PARAM, 
					ParamString.WIDGET_RICH_TEXT_LABEL, new String[] {helpText}, 0, 0);
			pt.put(ps);
			
			OidMenu oidMenu = new OidMenu("Status", 
					1, 
					1, statMenu, 
					new ObjectID[] {ps.getOid()}, 
					OidMenu.STATE_NORMAL, null);
			
			statMenu.addMenu(oidMenu);
			
			this.setOnline(true);
			
			super.doInitDevice();
			
			// An empty status text is used when none of the cases above applied.
			this.setAlarmStatus(Alarm.SEVERE, cardStatusText != null ? cardStatusText : "");			
		}

		@Override
		public boolean isInitialized() {
			return true;
		}

		@Override
		public void reboot() throws IOException {
			//Go back to frames reload method to try again.
			frame.reload(slot);
		}

		@Override
		public void refreshAll() {		
		}

		@Override
		public boolean rebuildParameter(ObjectID oid) {
			return false;
		}

		@Override
		public String getExtraInfo() {
			if (file != null) {
				return file.getAbsolutePath();
			} else {
				return null;
			}
		}

		@Override
		public ExternalObject getExternalObject(int oid, boolean async, boolean forceRefresh) throws ExternalObjectException {
			return null;
		}

		@Override
		public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
			return null;
		}

		@Override
		public ExternalObject getExternalObject(int oid, boolean forceRefresh) throws ExternalObjectException {
			return null;
		}

        @Override
        public void requestParamChange(Param<?> param, Object newValue) {}

        @Override
        public void requestParamChange(Param<?> param, int index, Object newValue) {}

        @Override
        public boolean execute(MultiSetRequest mutliSet) throws ParameterEncodingException {
            return false;
        }		
	}
	
	private Device createUnknownDevice(int slot, File file, Exception ex) {
		
		Device oldDevice = null;	
		DeviceTable dTable = this.getDevices();
		if (dTable != null) {
			oldDevice = dTable.get(slot);
		}
		
		// Whatever occupies the slot is closed first so the placeholder replaces it.
		if (oldDevice != null) {
			oldDevice.close();
		}
		
		Device tmpDevice = new UnknownDevice(slot, this, file, ex);
		this.addDevice(tmpDevice);
		
		return tmpDevice;
	}

	public Device addDevice(int slot, File file) throws TestFrameInitException {
		if (file != null && file.exists()) {

			try {
				DocumentBuilderFactory factory = XMLUtils.getSecuredDocumentBuilderFactoryImpl();
				DocumentBuilder builder = factory.newDocumentBuilder();

				// Use the DOM parser to do the job
				Document document = builder.parse(file);

				NodeList nl = document.getElementsByTagName("card");

				// A file without a card element adds nothing, returns null and gets no slot.
				if (nl.getLength() > 0) {

					Element element = (Element) nl.item(0);

					int preferredSlot = slot;
					// A negative slot means use the slot attribute of the first card element; a
					// missing attribute reads as an empty string, which parseInt rejects, ending
					// in the generic catch.
					if (preferredSlot < 0) {
						preferredSlot = Integer.parseInt(element.getAttribute("slot"));
					} 
					
					preferredSlot = getSlotForFile(file.getAbsolutePath(), preferredSlot);
					
					Device ret = this.addDevice(preferredSlot, element);
					if (ret instanceof XMLDevice) {
						((XMLDevice)ret).setExtraInfo(file.getAbsolutePath());
					}
					
					return ret;
				}
			} catch (IOException ex) {				
				// On any failure the file still gets a slot, reusing one already assigned, and a
				// placeholder shows the error before the exception is rethrown.
				createUnknownDevice(getSlotForFile(file.getAbsolutePath(), slot), file, ex);
				throw new TestGearFrame.TestFrameInitException("IOException while initializing Frame",ex);
			} catch (SAXException ex) {				
				createUnknownDevice(getSlotForFile(file.getAbsolutePath(), slot), file, ex);
				throw new TestGearFrame.TestFrameInitException("XML exception while initializing Frame",ex);
			} catch (ParserConfigurationException ex) {				
				createUnknownDevice(getSlotForFile(file.getAbsolutePath(), slot), file, ex);
				throw new TestGearFrame.TestFrameInitException("XML exception while initializing Frame",ex);
			} catch (Exception ex) {
				createUnknownDevice(getSlotForFile(file.getAbsolutePath(), slot), file, ex);
				throw new TestGearFrame.TestFrameInitException("Uncaught exception while initializing Frame",ex);
			}
		} else {
			// Need to add a dummy card so that we have a number
			// displayed.
			return createUnknownDevice(slot, file, null);
		}
		
		return null;
	}
	
	protected void initializeFrame(ConnectionSettings settings) {
		setInitialized(true, "Card file collection frame initialized");
		
		String val = this.getPrimaryIdentifier(settings);
		// A missing node-id is generated from the current time and persisted, so later loads get
		// the same id.
		if (val == null) {
			val = "file-collection-frame<br>" + System.currentTimeMillis();
			settings.setPersistentSetting("node-id", val);
		}

		//Look for each of the cardFile settings from a previously saved config, ie:
		//cardFile1=someFile.xml
		//cardFile3=SomeOtherFile.xml
		//slotList=1,3
		
		mainSlotList.clear();
		
		String slotList = settings.getSetting("slotList");
		if (slotList != null) {
			// Commas or semicolons are accepted; the list is written back with commas, e.g. "1;3"
			// becomes "1,3".
			String[] slotStrs = slotList.split("[,;]");
			mainSlotList.addAll(Arrays.asList(slotStrs));
			settings.setPersistentSetting("slotList", stringifySlotList());
		} else {
			//No slots listed, nothing to load.
			return;
		}
		
		// Each slot loads with its persisted number, so the slot attribute inside the file is
		// ignored. A failing file already has a placeholder in its slot, so the loop skips it and
		// loads the rest.
		for (String slot : Collections.unmodifiableSet(mainSlotList)) {
			String slotFile = settings.getSetting("cardFile" + slot);
			if (slotFile != null) {
				try {
					addDevice(Integer.parseInt(slot), new File(slotFile));
					filesLoaded = true;
				} catch (Exception ex) {
					//Not catching individual fails. If it has trouble here
					//just continue on...
				}
			}
		}		
	}
	
	public synchronized void removePermanently(Device dev) {
		//Clear the fact that we've used this slot with this file. 
		String fileName = slotToFileMap.remove(dev.getSlot());
		if (fileName != null) {
			fileToSlotMap.remove(fileName);
		}
		
		// Get rid of the slot in the persistent storage.
		this.getConnectionSettings().removePersistentSetting("cardFile" + dev.getSlot());

		mainSlotList.remove(String.valueOf(dev.getSlot()));
		
		this.getConnectionSettings().setPersistentSetting("slotList", stringifySlotList());

	}
	
	public File getSlotFile(int slot) {
		String fileName = slotToFileMap.get(slot);
		if (fileName != null) {
			return new File(fileName);
		}
		
		return null;
	}
	
	/**
	 * Reload file configuration for a slot by a particular slot number.
	 */
	public void reload(int slot) {
		
		String slotFile = slotToFileMap.get(slot);
		
		// A slot with no recorded file is left as it is.
		if (slotFile != null) {
			File file = new File(slotFile);
			Device device = null;
			
			DeviceTable dTable = this.getDevices();
			if (dTable != null) {
				device = dTable.get(slot);
			}
			
			if (device != null && device instanceof XMLDevice) {
				try {
					Document document = null;
					DocumentBuilderFactory factory = XMLUtils.getSecuredDocumentBuilderFactoryImpl();
					DocumentBuilder builder = factory.newDocumentBuilder();
				
					// The parse holds the device's saveMutex so it cannot overlap other work
					// locking the same mutex.
					synchronized(((XMLDevice)device).saveMutex) {
						document = builder.parse(file);
					}
					
					NodeList nl = document.getElementsByTagName("card");
		
					// A file without a card element leaves the device unchanged.
					if (nl.getLength() > 0) {
		
						Element element = (Element) nl.item(0);
		
						((XMLDevice)device).initDevice(element);
					}
				} catch (ParserConfigurationException ex) {
					// A parse failure replaces the device with a placeholder in the same slot.
					createUnknownDevice(slot, file, ex);
				} catch (SAXException ex) {
					createUnknownDevice(slot, file, ex);
				} catch (IOException ex) {
					createUnknownDevice(slot, file, ex);
				}
			} else {
				// Any other device, such as a placeholder, is closed and rebuilt from the file; a
				// failure there has already put a new placeholder in the slot.
				if (device != null) {
					device.close();
				}
				
				try {
					addDevice(slot, file);
				} catch (TestFrameInitException ex) {
					//Already in the UnknownDevice handler...
				}
			}
		}
	}
	
	/**
	 * Returns the "node-id" setting value for the connection setting. 
	 * @param cs Connection settings
	 * @return String if found, otherwise null.
	 */
	public static String getPrimaryIdentifier(ConnectionSettings cs) {
		if (cs != null) {
			return cs.getSetting("node-id");
		} else {
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getPrimaryIdentifier() {
		return this.getPrimaryIdentifier(getConnectionSettings());
	}
	
	/**
	 * Override notify device removed to clear up our 
	 * 1:1 relationships between a device and the slot
	 * settings.
	 */
	protected void notifyDeviceRemoved(Device dev) {
		// The slot's persisted file and slotList entry are cleared before the parent handles the
		// removal.
		removePermanently(dev);
		super.notifyDeviceRemoved(dev);
	}
		
	//
	// Next up: ISaveableDevice methods
	//
	
	public boolean isDirty() {
		// Without a saveable root, isDirty, save and markDirty all report false.
		if (saveableRoot != null) {
			return saveableRoot.isDirty();
		} else {
			return false;
		}
	}

	public boolean isAutoSave() {
		//Saving is handled by the saveable root, not at this level.
		return false;
	}

	public boolean save() {
		if (saveableRoot != null) {
			return saveableRoot.save();
		} else {
			return false;
		}
	}
	
	public boolean markDirty() {
		if (saveableRoot != null) {
			return saveableRoot.markDirty();
		} else {
			return false;
		}
	}

	/**
	 * With this false and isAutoSave false, DeviceAutoSaver never queues this frame; saves go
	 * through the root.
	 */
	public boolean isSaveableRoot() {
		return false;
	}	
}
