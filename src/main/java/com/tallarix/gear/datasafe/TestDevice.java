package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.IExtraInfoDevice;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.util.NamedChoice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

@SuppressWarnings("unchecked")
public class TestDevice extends Device implements IAlwaysRemovableDevice, IExtraInfoDevice
{
   private static Logger cat = LoggerFactory.getLogger(TestDevice.class);

   // XML Tags
   
   /**
    * Marks a frame or card element as a device link.
    */
   public static final String TAG_IS_LINK = "islink";
   
   /**
    * Attribute holding the primary identifier of the source device.
    */
   public static final String TAG_SOURCE_ID = "sourceid";

   /**
    * Attribute holding the primary identifier of the source frame.
    */
   public static final String TAG_SOURCE_FRAME = "sourceframe";

   /**
    * Attribute holding the display name of the source frame.
    */
   public static final String TAG_SOURCE_FRAME_NAME =
      "sourceframename"; //$NON-NLS-1$

   public static final String TAG_ALARM_STATUS = "status";

   public static final String TAG_ALARM_MESSAGE = "statustext";

   public static final String TAG_CARD = "card"; //$NON-NLS-1$

   public static final String TAG_NAME = "name"; //$NON-NLS-1$

   public static final String TAG_MENU = "menu"; //$NON-NLS-1$

   public static final String TAG_MENU_ID =
      "menuid"; //$NON-NLS-1$

   public static final String TAG_STATIC_MENU_ID =
      "staticid"; //$NON-NLS-1$

   public static final String TAG_MENU_STATE = "menustate"; //$NON-NLS-1$

   public static final String TAG_OID = "oid"; //$NON-NLS-1$

   public static final String TAG_PARAM = "param"; //$NON-NLS-1$

   public static final String TAG_PARAMS = "params"; //$NON-NLS-1$

   public static final String TAG_TYPE = "type"; //$NON-NLS-1$

   public static final String TAG_WIDGET_HINT = "widget"; //$NON-NLS-1$

   public static final String TAG_SLOT = "slot"; //$NON-NLS-1$

   public static final String TAG_STATS_MENU =
      "statsmenu"; //$NON-NLS-1$

   public static final String TAG_CONFIG_MENU =
      "configmenu"; //$NON-NLS-1$

   public static final String TAG_ACCESS = "access"; //$NON-NLS-1$

   public static final String TAG_VALUE = "value"; //$NON-NLS-1$

   public static final String TAG_KEY = "key"; //$NON-NLS-1$

   public static final String TAG_SEVERITY = "severity"; //$NON-NLS-1$

   public static final String TAG_TYPE_INT = "typeint"; //$NON-NLS-1$

   public static final String TAG_BIN_VALUE = "binvalue"; //$NON-NLS-1$

   public static final String TAG_PRECISION = "precision"; //$NON-NLS-1$

   public static final String TAG_MAXLENGTH = "maxlength"; //$NON-NLS-1$

   public static final String TAG_CONSTRAINT_BIN =
      "constraintbytes"; //$NON-NLS-1$

   public static final String TAG_CONSTRAINT_TYPE =
      "constrainttype"; //$NON-NLS-1$

   public static final String TAG_CONSTRAINT = "constraint"; //$NON-NLS-1$

   public static final String TAG_ONLINE = "online"; //$NON-NLS-1$

   public static final String TAG_VERSION = "version"; //$NON-NLS-1$

   public static final String TYPE_MENU_OID =
      "MENU_OID"; //$NON-NLS-1$

   public static final String TYPE_STRING = "STRING"; //$NON-NLS-1$

   public static final String TYPE_STRING_ARRAY =
      "STRING_ARRAY"; //$NON-NLS-1$

   public static final String TYPE_INT16 = "INT16"; //$NON-NLS-1$

   public static final String TYPE_INT16_ARRAY =
      "INT16_ARRAY"; //$NON-NLS-1$

   public static final String TYPE_FLOAT32 = "FLOAT32"; //$NON-NLS-1$

   public static final String TYPE_FLOAT32_ARRAY =
      "FLOAT32_ARRAY"; //$NON-NLS-1$

   public static final String TYPE_INT32 = "INT32"; //$NON-NLS-1$

   public static final String TYPE_INT32_ARRAY =
      "INT32_ARRAY"; //$NON-NLS-1$

   public static final String TYPE_BINARY_VALUE =
      "BINARY_VALUE"; //$NON-NLS-1$

   public static final String CONSTRAINT_INT_NULL =
      "INT_NULL"; //$NON-NLS-1$

   public static final String CONSTRAINT_FLOAT_NULL =
      "FLOAT_NULL"; //$NON-NLS-1$

   public static final String CONSTRAINT_INT_RANGE =
      "INT_RANGE"; //$NON-NLS-1$

   public static final String CONSTRAINT_INT_STEP_RANGE =
      "INT_STEP_RANGE"; //$NON-NLS-1$

   public static final String CONSTRAINT_FLOAT_RANGE =
      "FLOAT_RANGE"; //$NON-NLS-1$

   public static final String CONSTRAINT_FLOAT_STEP_RANGE =
      "FLOAT_STEP_RANGE"; //$NON-NLS-1$

   public static final String CONSTRAINT_INT_CHOICE =
      "INT_CHOICE"; //$NON-NLS-1$

   public static final String CONSTRAINT_STRING_CHOICE =
      "STRING_CHOICE"; //$NON-NLS-1$

   public static final String CONSTRAINT_ALARM_TABLE =
      "ALARM_TABLE"; //$NON-NLS-1$
   
   
   /**
    * Display name of the source frame, or null if not set.
    */
   private String sourceFrameName = null;

   /**
    * Primary identifier of the source device, or null if not set.
    */
   private String sourceID = null;

   /**
    * Primary identifier of the source frame, or null if not set.
    */
   private String sourceFrame = null;
   
   /**
    * Keeps track of the source file this device is loaded from, if applicable.
    */
   private String sourceFile = null;

   /**
    * Creates a device by loading the given file into a new file collection
    * frame.
    * 
    * @param frameFile file to load test frame from
    * @return the device instance
    * @throws TestGearFrame.TestFrameInitException if an exception was thrown
    * while creating the frame
    */
   public static Device createDeviceWithFrame(File frameFile)
      throws TestGearFrame.TestFrameInitException
   {
      ConnectionSettings settings = new ConnectionSettings();
      FileCollectionGearFrame frame = new FileCollectionGearFrame(settings);
      
      return frame.addDevice(-1, frameFile);
   }

   /**
    * Creates a new TestDevice instance, reading the slot from the element.
    * 
    * @param frame frame
    * @param propertyRoot property root element
    */
   public TestDevice(GearFrame frame, Element propertyRoot)
   {
      // DOM returns "" for an absent attribute, so a missing slot makes parseInt throw here,
      // before any device state exists.
      this(Integer.parseInt(propertyRoot.getAttribute(TAG_SLOT)), frame,
         propertyRoot);
   }
   
   /**
    * Creates a new TestDevice instance.
    * 
    * @param slot slot of the device
    * @param frame frame
    * @param propertyRoot property root element
    */
   public TestDevice(int slot, GearFrame frame, Element propertyRoot)
   {
      this(slot, frame, propertyRoot, (String) null);
   }

   /**
    * Creates a new TestDevice instance.
    * 
    * @param slot slot of the device
    * @param frame frame
    * @param propertyRoot property root element
    * @param sourceFile source file this device is being loaded from
    */
   public TestDevice(int slot, GearFrame frame, Element propertyRoot, String sourceFile)
   {
      // super(slot, frame) must run first. The source file is stored before initDevice reads the
      // element.
      super(slot, frame);
      setExtraInfo(sourceFile);
      initDevice(propertyRoot);
   }

   /**
    * Sets the source file this device was loaded from.
    */
   public void setExtraInfo(String extraInfo)
   {
      sourceFile = extraInfo;
   }

   /**
    * See {@link IExtraInfoDevice#getExtraInfo()}
    */
   public String getExtraInfo()
   {
      return sourceFile;
   }
   
   public void initDevice(Element deviceElement)
   {
      try
      {
         // Fill the links with the new data for the device
         if(deviceElement.hasAttribute(TAG_SOURCE_ID))
         {
            sourceID = deviceElement.getAttribute(TAG_SOURCE_ID);
         }
         else
         {
            sourceID = null;
         }

         if(deviceElement.hasAttribute(TAG_SOURCE_FRAME))
         {
            sourceFrame = deviceElement.getAttribute(TAG_SOURCE_FRAME);
         }
         else
         {
            sourceFrame = null;
         }

         if(deviceElement.hasAttribute(TAG_SOURCE_FRAME_NAME))
         {
            sourceFrameName =
               deviceElement.getAttribute(TAG_SOURCE_FRAME_NAME);
         }
         else
         {
            sourceFrameName = null;
         }
         
         // getElementsByTagName matches param elements at any depth under the device element, not
         // just direct children.
         setParams(loadParamTable(deviceElement.getElementsByTagName(TAG_PARAM)));

         // Get the status menu
         Element menuElement =
            (Element) deviceElement.getElementsByTagName(TAG_STATS_MENU).item(0);
         setStatusMenu(loadDeviceMenu(menuElement));

         // Get the config menu
         menuElement =
            (Element) deviceElement
                  .getElementsByTagName(TAG_CONFIG_MENU).item(0);
         setConfigMenu(loadDeviceMenu(menuElement));

         // Only the exact text "true" sets the device online. An absent attribute reads as "" and
         // leaves it offline.
         setOnline("true".equals(deviceElement.getAttribute(
            TestDevice.TAG_ONLINE))); //$NON-NLS-1$ //$NON-NLS-2$

         super.initDevice();

         // Set the alarm if it's in the data
         if (deviceElement.hasAttribute(TAG_ALARM_STATUS)
            && deviceElement.hasAttribute(TAG_ALARM_MESSAGE))
         {
            int severity =
               Integer.parseInt(deviceElement.getAttribute(TAG_ALARM_STATUS));
            String message = deviceElement.getAttribute(TAG_ALARM_MESSAGE);
            setAlarmStatus(severity, message);
         }
      }
      catch (Exception e)
      {
         cat.error("Exception thrown while initializing device", e); //$NON-NLS-1$
         if (e.getLocalizedMessage() != null)
         {
            setAlarmStatus(2, e.getLocalizedMessage());
         }
         else
         {
            setAlarmStatus(2, e.getClass().getName());
         }

         setOnline(true);
         notifyStatusChanged();
      }
   }

   /**
    * Retrieves the name of the source frame for this device.
    * 
    * @return the device's source frame name
    */
   public String getSourceFrameName()
   {
      // An empty or whitespace-only value falls back to the owner name.
      if ((sourceFrameName == null) || (sourceFrameName.trim().length() == 0))
      {
         return getOwnerName();
      }

      return sourceFrameName;
   } // End of getSourceFrameName

   /**
    * Retrieves the primary identifier of the source frame for this device.
    * 
    * @return the device's source frame's primary identifier
    */
   public String getSourceFrame()
   {
      // When the frame is null, the stored value is returned as is, which may itself be null or
      // blank.
      if (((sourceFrame == null) || (sourceFrame.trim().length() == 0))
         && (getFrame() != null))
      {
         return getFrame().getPrimaryIdentifier();
      }

      return sourceFrame;
   } // End of getSourceFrame

   /**
    * Retrieves the primary identifier of the source device for this device.
    * 
    * @return the device's source device's primary identifier
    */
   public String getSourceID()
   {
      // An empty or whitespace-only value falls back to this device's own primary identifier.
      if ((sourceID == null) || (sourceID.trim().length() == 0))
      {
         return getPrimaryIdentifier();
      }

      return sourceID;
   } // End of getSourceID

   /**
    * Loads a DeviceMenu from the device menu XML element.
    * 
    * @param menuRoot element representing a DeviceMenu
    * @return DeviceMenu represented by menuRoot
    */
   private DeviceMenu loadDeviceMenu(Element menuRoot)
   {
      // See what ID the device specified for this menu
      int staticId = 0;
      // Without menuid the root menu uses 0, and that value also feeds the generated submenu ids
      // below.
      if (menuRoot.hasAttribute(TestDevice.TAG_MENU_ID))
      {
         staticId = Integer.parseInt(menuRoot.getAttribute(TAG_MENU_ID));
      }

      // Build the device menu
      DeviceMenu menu =
         new DeviceMenu(menuRoot.getAttribute(TAG_NAME), this, staticId);
      // This is a descendant search, so menu elements nested inside other menus are also listed
      // here, each as its own submenu.
      NodeList submenus = menuRoot.getElementsByTagName(TAG_MENU);
      for (int m = 0; m < submenus.getLength(); m++)
      {
         Element menuEl = (Element) submenus.item(m);
         // This also collects param elements from any menu nested inside menuEl, so they appear in
         // this submenu's OID list too.
         NodeList params = menuEl.getElementsByTagName(TAG_PARAM);
         int oids[] = new int[params.getLength()];
         for (int i = 0; i < params.getLength(); i++)
         {
            oids[i] =
               Integer.parseInt(((Element) params.item(i))
                  .getAttribute(TAG_OID));
         }
         
         int id = 0;
         if(menuEl.hasAttribute(TAG_MENU_ID))
         {
            id = Integer.parseInt(menuEl.getAttribute(TAG_MENU_ID));
         }
         else
         {
            // Without an explicit id, the low 8 bits hold this submenu's position, counted before
            // it is added, and the bits above hold the parent's staticId. For example, staticId 3
            // with two submenus already added gives 2 | 0x300 = 0x302 (770).
            id = menu.size() | (staticId << 8);
         }
         // The static id defaults to the id, whether that id was explicit or generated.
         int sid = id;
         if(menuEl.hasAttribute(TAG_STATIC_MENU_ID))
         {
            sid = Integer.parseInt(menuEl.getAttribute(TAG_STATIC_MENU_ID));
         }
         
         int menuState = 2;
         if(menuEl.hasAttribute(TAG_MENU_STATE))
         {
            menuState = Integer.parseInt(menuEl.getAttribute(TAG_MENU_STATE));
         }
         
         menu.addMenu(new OidMenu(menuEl.getAttribute(TAG_NAME), id, sid, menu, oids, menuState));
      }
      return menu;
   }
   
   /**
    * Applies the new value to the parameter on a background thread.
    * 
    * @param param parameter to change
    * @param value new value
    */
   @Override
	public void requestParamChange(Param<?> param, byte[] value) 
	{
      // The value is applied on a new daemon thread, so this returns before setValue runs. Callers
      // cannot expect the param to hold the new value on return, and the thread does not keep the
      // JVM alive.
      final Param<?> ourParam = param;
      final byte[] ourValue = value;
      
      Runnable run =
         new Runnable()
         {
            /**
             * See {@link Runnable#run()}
             */
            public void run()
            {
               ourParam.setValue(ourValue);
            }
         };
      Thread t = new Thread(run);
      t.setDaemon(true);
      t.start();
	}
   
   @Override
   public int getDataSafeEnabledState() 
   {
      return 4;
   }
   
   @Override
   public boolean isArrayElementSetEnabled() 
   {
      return true;
   }
   
   /**
    * Applies the new value to one element of the parameter on a background
    * thread.
    * 
    * @param param parameter to change
    * @param selector element index
    * @param value new value
    */
   @Override
   public void requestParamChange(Param<?> param, int selector, byte[] value) 
   {
      // This works like the whole-value request, but setValue gets the selector, so only one
      // element of the array changes.
      final Param<?> ourParam = param;
      final byte[] ourValue = value;
      final int ourSelector = selector;
      
      Runnable run =
         new Runnable()
         {
            /**
             * See {@link Runnable#run()}
             */
            public void run()
            {
               ourParam.setValue(ourValue, ourSelector);
            }
         };
      Thread t = new Thread(run);
      t.setDaemon(true);
      t.start();
   }

   /**
    * Test devices have no hardware identifier.
    * 
    * @return null
    */
   public String getHardwareIdentifier()
   {
      return null;
   }

   /**
    * Reloads this device from the card data, or simulates a reboot if the
    * frame is not a test frame.
    */
   public void reboot() throws IOException
   {
      // On a TestGearFrame the slot is reloaded from its data. Otherwise the device goes offline
      // and then online again after 2 seconds, with a status notification each time. Either way it
      // runs on a daemon thread, and exceptions are discarded.
      final Device us = this;
      Runnable run =
            new Runnable()
            {
               /*
                * (non-Javadoc)
                * 
                * @see java.lang.Runnable#run()
                */
               @Override
               public void run()
               {
                  try
                  {
                     GearFrame frame = us.getFrame();
                     if (frame instanceof TestGearFrame)
                     {
                        ((TestGearFrame) frame).reload(getSlot());
                     }
                     else
                     {
                        // reboot sequence
                        us.setOnline(false);
                        us.notifyStatusChanged();

                        // sleep for 2 seconds
                        Thread.sleep(2000);
                        us.setOnline(true);
                        us.notifyStatusChanged();
                     }
                  }
                  catch (Exception e)
                  {
                  }
               }
            };
      Thread t = new Thread(run);
      t.setDaemon(true);
      t.start();

   }

   /*
    * (non-Javadoc)
    * 
    * @see com.tallarix.gear.device.Device#refreshAll()
    */
   @Override
   public void refreshAll()
   {
      // The notification runs on a daemon thread, so this returns at once. Exceptions from
      // listeners are discarded.
      final Device us = this;
      Runnable run =
            new Runnable()
            {
               /*
                * (non-Javadoc)
                * 
                * @see java.lang.Runnable#run()
                */
               @Override
               public void run()
               {
                  try
                  {
                     us.notifyDeviceChanged();
                  }
                  catch (Exception e)
                  {
                  }

               }
            };
      Thread t = new Thread(run);
      t.setDaemon(true);
      t.start();
   }
   
   public void setSlot(int slot)
   {
      super.setSlot(slot);
   }

   /**
    * Check to see if this device is ready to be used yet.
    */
   @Override
   public boolean isInitialized()
   {
      return true;
   }

   /**
    * Test devices never rebuild parameters.
    * 
    * @param oid parameter OID
    * @return false
    */
   public boolean rebuildParameter(int oid)
   {
	   return false;
   }

   /**
    * Reads the external object from the file "file&lt;index&gt;.carddata"
    * next to the frame's data file.
    * 
    * @param index external object index
    * @return the external object, or null if the frame has no data file
    * @throws ExternalObjectException if the file is missing or cannot be read
    */
   public ExternalObject getExternalObject(int index,
         boolean ignoreIfAlreadyLoaded, boolean notifyObjectListeners)
         throws ExternalObjectException
   {
      // For index 3 the file read is "file3.carddata", placed in the same directory as the frame
      // file or the slot's file. Frames that are not TestGearFrame, or that give no data file,
      // return null instead of throwing.
      BufferedInputStream bin = null;
      FileInputStream fin = null;
      
      try
      {
         String objectName = "file" + String.valueOf(index) + ".carddata";

         // Find the dat file, and try to read it
         GearFrame gf = this.getFrame();
         if (!(gf instanceof TestGearFrame))
         {
            return null;
         }
         File mainDatFile = null;

         // Only these two frame types supply a data file. Any other TestGearFrame leaves
         // mainDatFile null and returns null.
         if (gf instanceof FileGearFrame)
         {
            mainDatFile = ((FileGearFrame) gf).getFrameFile();
         }
         else if (gf instanceof FileCollectionGearFrame)
         {
            FileCollectionGearFrame fcgf = (FileCollectionGearFrame) gf;
            mainDatFile = fcgf.getSlotFile(getSlot());
         }
         if (mainDatFile == null)
         {
            return null;
         }

         File f = new File(mainDatFile.getParentFile(), objectName);
         if (!f.exists())
         {
            throw new ExternalObjectException(index,
                  "Unable to load file " + f.getPath());
         }

         fin = new FileInputStream(f);
         bin = new BufferedInputStream(fin);
         // The buffer is sized from the file length at this moment. The loop is needed because
         // read may return fewer bytes than asked. It stops at end of stream, so a file that
         // shrank meanwhile leaves zero bytes at the tail.
         byte bytes[] = new byte[(int) (f.length())];
         int offset = 0;
         while (offset < bytes.length)
         {
            int read = bin.read(bytes, offset, bytes.length - offset);
            if (read < 0)
            {
               break;
            }
            offset += read;
         }
         // The streams are closed and nulled here so the finally block does not close them a
         // second time.
         bin.close();
         bin = null;
         fin.close();
         fin = null;

         // Create the object and return it
         ExternalObject eo = new ExternalObject(index);
         eo.setBytes(bytes);
         return eo;
      }
      catch (Exception e)
      {
         // An ExternalObjectException passes through unchanged, and anything else is wrapped with
         // the same index. On Java 5 only the message is kept; otherwise the exception itself is
         // passed.
         if (e instanceof ExternalObjectException)
            throw (ExternalObjectException) e;
         if(!JavaInfoUtils.isJava5())
            throw new ExternalObjectException(index, e);
         else
            throw new ExternalObjectException(index, e.getMessage());
      }
      finally
      {
         if(bin != null)
         {
            try
            {
               bin.close();
            }catch(Exception e)
            {}
         }
         
         if(fin != null)
         {
            try
            {
               fin.close();
            }catch(Exception e)
            {}
         }
      }
   }

   /**
    * Reads the external object with the given index.
    * 
    * @param index external object index
    * @return the external object
    * @throws ExternalObjectException if the object cannot be read
    */
   public ExternalObject getExternalObject(int index) throws ExternalObjectException
   {
      // This passes ignoreIfAlreadyLoaded true and notifyObjectListeners false. The two-argument
      // form passes notify true.
      return getExternalObject(index, true, false);
   }

   /**
    * Reads the external object with the given index.
    * 
    * @param index external object index
    * @param ignoreIfAlreadyLoaded ignore if already loaded
    * @return the external object
    * @throws ExternalObjectException if the object cannot be read
    */
   public ExternalObject getExternalObject(int index,
         boolean ignoreIfAlreadyLoaded) throws ExternalObjectException
   {
      return getExternalObject(index, ignoreIfAlreadyLoaded, true);
   }

   /*******************************************************************************/
   /******** Loading params from XML ***********************************************/
   /*******************************************************************************/

   /**
    * Generates a param table from the param XML elements.
    * 
    * @param allParams param elements to load from
    * @return table of the loaded params
    */
   private ParamTable loadParamTable(NodeList allParams)
   {
      ParamTable table = new ParamTable(this);
      if(allParams == null)
         return table;
         
      for(int paramIndex = 0; paramIndex < allParams.getLength(); paramIndex++)
      {
         Element paramEl = (Element) allParams.item(paramIndex);
         Param p = null;
         // The oid and access attributes are parsed outside the try below. A bad value here ends
         // the whole table load and reaches the catch in initDevice, instead of skipping one
         // param.
         int oid = Integer.parseInt(paramEl.getAttribute(TAG_OID));
         int perm = Integer.parseInt(paramEl.getAttribute(TAG_ACCESS));
         String name = paramEl.getAttribute(TAG_NAME);
         String type = paramEl.getAttribute(TAG_TYPE);
         int widgetHint = 0;
         if (paramEl.hasAttribute(TAG_WIDGET_HINT))
         {
            widgetHint = Integer.parseInt(paramEl.getAttribute(TAG_WIDGET_HINT));
         }
         try
         {
            // INT16 and INT32 differ only in the type code passed, and the same holds for the
            // array forms below.
            if (TYPE_INT16.equals(type) || TYPE_INT32.equals(type))
            {
               int pt = 2;
               if (TYPE_INT32.equals(type))
               {
                  pt = 4;
               }
               p =
                  new ParamInt(this, name, oid, perm, pt, widgetHint,
                     new Integer[]{Integer.valueOf(
                        paramEl.getAttribute(TAG_VALUE))}, loadConstraint(paramEl));
            }
            else if (TYPE_INT16_ARRAY.equals(type)
               || TYPE_INT32_ARRAY.equals(type))
            {
               int pt = 12;
               if (TYPE_INT32_ARRAY.equals(type))
               {
                  pt = 14;
               }
               String value = paramEl.getAttribute(TAG_VALUE);
               // The \Q;\E quoting makes ";" a literal separator. An empty attribute splits to a
               // single "", which the check below turns into a zero-length array. For example,
               // "1;2;3" gives three values.
               String[] values = value.split("\\Q;\\E");
               Integer[] iValues = new Integer[0];
               // Only the first field is checked for emptiness. A non-empty first field sizes the
               // array to all fields, and any later empty field then fails to parse.
               if (values.length > 0 && values[0].length() > 0)
               {
                  iValues = new Integer[values.length];
               }
               for (int i = 0; i < iValues.length; i++)
               {
                  iValues[i] = Integer.parseInt(values[i]);
               }

               p =
                  new ParamInt(this, name, oid, perm, pt, widgetHint, iValues,
                     loadConstraint(paramEl));
            }
            else if (TYPE_FLOAT32.equals(type))
            {
               // FLOAT32 needs the precision attribute. Without it, parseInt fails on the empty
               // string, and the param is logged and skipped.
               p =
                  new ParamFloat(this, name, oid, perm, 6,
                     widgetHint, new Float[]{Float.valueOf(
                        Float.parseFloat(paramEl.getAttribute(TAG_VALUE)))},
                     Integer.parseInt(paramEl.getAttribute(TAG_PRECISION)),
                     loadConstraint(paramEl));
            }
            else if (TYPE_FLOAT32_ARRAY.equals(type))
            {
               String value = paramEl.getAttribute(TAG_VALUE);
               String[] values = value.split("\\Q;\\E");
               Float[] fValues = new Float[0];
               if (values.length > 0 && values[0].length() > 0)
               {
                  fValues = new Float[values.length];
               }
               for (int i = 0; i < fValues.length; i++)
               {
                  fValues[i] = Float.parseFloat(values[i]);
               }

               p =
                  new ParamFloat(this, name, oid, perm,
                     16, widgetHint, fValues, Integer
                           .parseInt(paramEl.getAttribute(TAG_PRECISION)),
                     loadConstraint(paramEl));
            }
            else if (TYPE_STRING.equals(type))
            {
               String s = paramEl.getAttribute(TAG_VALUE);
               // Without maxlength, -1 is passed, and for a single string the same value fills
               // both length arguments.
               int maxlength = -1;
               if (paramEl.hasAttribute(TAG_MAXLENGTH))
               {
                  maxlength =
                     Integer.parseInt(paramEl.getAttribute(TAG_MAXLENGTH));
               }

               p =
                  new ParamString(this, name, oid, perm, 7,
                     widgetHint, new String[]
                     {s}, maxlength, maxlength, loadStringConstraint(paramEl));
            }
            else if (TYPE_STRING_ARRAY.equals(type))
            {
               int maxlength = -1;
               if (paramEl.hasAttribute(TAG_MAXLENGTH))
               {
                  maxlength =
                     Integer.parseInt(paramEl.getAttribute(TAG_MAXLENGTH));
               }               
               // For string arrays the array length comes from the precision attribute, and -1 is
               // used when it is absent.
               int arrayLength = -1;
               if (paramEl.hasAttribute(TAG_PRECISION))
               {
                  arrayLength =
                     Integer.parseInt(paramEl.getAttribute(TAG_PRECISION));
               }

               String[] values = loadStringArray(paramEl);

               p =
                  new ParamString(this, name, oid, perm,
                     17, widgetHint, values, maxlength, arrayLength,
                     loadStringConstraint(paramEl));
            }
            else if (TYPE_BINARY_VALUE.equals(type))
            {
               int pt = Integer.parseInt(paramEl.getAttribute(TAG_TYPE_INT));

               p =
                  new ParamBinary(this, name, oid, perm, pt, widgetHint, parseBytes(paramEl
                     .getAttribute(TAG_VALUE)));
            }
            else if (paramEl.hasAttribute(TAG_TYPE_INT)
               && paramEl.hasAttribute(TAG_BIN_VALUE))
            {
               int pt = Integer.parseInt(paramEl.getAttribute(TAG_TYPE_INT));

               p =
                  new ParamBinary(this, name, oid, perm, pt, widgetHint, parseBytes(paramEl
                     .getAttribute(TAG_BIN_VALUE)));
            }

            // Binary constraint bytes use the same hex format as the value.
            if (p instanceof ParamBinary)
            {
               if(paramEl.hasAttribute(TAG_CONSTRAINT_BIN))
               {
                  ((ParamBinary) p).setConstraintData(
                     parseBytes(paramEl.getAttribute(TAG_CONSTRAINT_BIN)));
               }
            }
            // A null p means no branch recognised the param, so nothing is stored for that oid.
            if(p != null)
                table.put(p);
         }
         catch (Exception e)
         {
            // The OID is shown in upper-case hex. For example, 291 prints as 0x123.
            cat.error("Exception thrown while loading parameter (OID: 0x" //$NON-NLS-1$
               + Integer.toHexString(oid).toUpperCase() + ", Name: " + name //$NON-NLS-1$
               + ", Type: " + type + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }
      return table;
   }

   /**
    * Creates an array of bytes from a string. The input should be a list of
    * hexidecimal bytes.
    * 
    * @param data string representation of the binary data
    * @return array of bytes represented from data
    */
   private byte[] parseBytes(String data)
   {
      if (data == null || data.trim().length() == 0)
      {
         return new byte[0];
      }
      // This strips each "0x" and the whitespace around it. For example, "0x0A, 0xFF" becomes
      // "0A,FF" and then bytes 0x0A and -1. A part without a "0x" prefix keeps any spaces and
      // fails to parse.
      data = data.replaceAll("\\s*\\Q0x\\E\\s*", "");
      String[] parts = data.split("[,;]");
      byte[] result = new byte[parts.length];
      for (int i = 0; i < parts.length; i++)
      {
         // the cast keeps only the low 8 bits of the parsed value
         result[i] = (byte) Integer.parseInt(parts[i], 16);
      }
      return result;
   }

   /**
    * From the param element, extracts the text of each value child element.
    * 
    * @param paramEl param element for the string array
    * @return array of the string values
    */
   private String[] loadStringArray(Element paramEl)
   {
      if (paramEl != null)
      {
         NodeList valueNodes = paramEl.getElementsByTagName(TAG_VALUE);
         Collection<String> valueCollection = new ArrayList<String>(valueNodes.getLength());

         for (int i = 0; i < valueNodes.getLength(); i++)
         {
            // Only the first Text child of each value element is used; CDATA sections count, since
            // they are Text nodes. A value element with no text adds "", so positions stay aligned
            // with the value elements.
            NodeList textChildren = valueNodes.item(i).getChildNodes();

            if (textChildren != null)
            {
               boolean added = false;
               for (int x = 0; x < textChildren.getLength(); x++)
                  if (textChildren.item(x) instanceof Text)
                  {
                     valueCollection.add(((Text) textChildren.item(x))
                        .getTextContent());
                     added = true;
                     break;
                  }

               if (!added)
               {
                  valueCollection.add("");
               }
            }
         }

         return valueCollection.toArray(new String[valueCollection.size()]);
      }
      else
      {
         return new String[0];
      }
   }

   /**
    * Loads the numeric constraint described by the param element.
    * 
    * @param paramEl param element
    * @return the constraint, or null if none is described
    */
   private ConstraintNumber loadConstraint(Element paramEl)
   {
      ConstraintNumber c = null;
      // Without a constrainttype, no constraint is built even if a constraint attribute is
      // present.
      if (!paramEl.hasAttribute(TAG_CONSTRAINT_TYPE))
         return null;

      // The precision attribute is shared: it sets the display precision for the null constraints
      // and the real precision for float ranges.
      int precision = 0;
      if (paramEl.hasAttribute(TAG_PRECISION))
      {
         precision = Integer.parseInt(paramEl.getAttribute(TAG_PRECISION));
      }
      String type = paramEl.getAttribute(TAG_CONSTRAINT_TYPE);
      if (CONSTRAINT_INT_NULL.equals(type))
      {
         ConstraintIntNull cn = new ConstraintIntNull();
         cn.setDisplayPrecision(precision);
         return cn;
      }
      else if (CONSTRAINT_FLOAT_NULL.equals(type))
      {
         ConstraintFloatNull cn = new ConstraintFloatNull();
         cn.setDisplayPrecision(precision);
         return cn;
      }
      else if (CONSTRAINT_INT_RANGE.equals(type)
         || CONSTRAINT_INT_STEP_RANGE.equals(type))
      {
         String constraint = paramEl.getAttribute(TAG_CONSTRAINT);
         String[] args = constraint.split("\\Q;\\E");

         if (args.length >= 2)
         {
            // Parsing through Double accepts forms like "10.0" or "1e3", and intValue truncates
            // toward zero. For example, "-2.7" gives -2.
            Integer min = Double.valueOf(args[0]).intValue();
            Integer max = Double.valueOf(args[1]).intValue();
            Integer mindef = min;
            Integer maxdef = max;
            // For int ranges the step defaults to 1. The float branch below leaves it null
            // instead.
            Integer step = Integer.valueOf(1);

            // Two fields are min;max. Three are min;max;step. Four are min;max;mindef;maxdef, and
            // five add a step. When absent, mindef and maxdef equal min and max.
            if (args.length >= 4)
            {
               mindef = Double.valueOf(args[2]).intValue();
               maxdef = Double.valueOf(args[3]).intValue();
               if (args.length >= 5)
               {
                  step = Double.valueOf(args[4]).intValue();
               }
            }
            else if (args.length == 3)
            {
               step = Double.valueOf(args[2]).intValue();
            }
            ConstraintIntRange cir =
               new ConstraintIntRange(min, max, mindef, maxdef, step);
            // Int ranges always get real precision 0, whatever the precision attribute says. Only
            // the float branch applies it.
            cir.setRealPrecision(0);
            return cir;
         }
      }
      else if (CONSTRAINT_FLOAT_RANGE.equals(type)
         || CONSTRAINT_FLOAT_STEP_RANGE.equals(type))
      {
         String constraint = paramEl.getAttribute(TAG_CONSTRAINT);
         String[] args = constraint.split("\\Q;\\E");

         // With fewer than two fields no range is built, and null is returned.
         if (args.length >= 2)
         {
            Float min = Float.valueOf(args[0]);
            Float max = Float.valueOf(args[1]);
            Float mindef = min;
            Float maxdef = max;
            Float step = null;

            if (args.length >= 4)
            {
               mindef = Float.valueOf(args[2]);
               maxdef = Float.valueOf(args[3]);
               if (args.length >= 5)
               {
                  step = Float.valueOf(args[4]);
               }
            }
            else if (args.length == 3)
            {
               step = Float.valueOf(args[2]);
            }
            ConstraintFloatRange cfr =
               new ConstraintFloatRange(min, max, mindef, maxdef, step);
            cfr.setRealPrecision(precision);
            return cfr;
         }
      }
      else if (CONSTRAINT_INT_CHOICE.equals(type))
      {
         return loadChoiceConstraint(paramEl);
      }
      else if (CONSTRAINT_ALARM_TABLE.equals(type))
      {
         return loadAlarmTable(paramEl);
      }
      // Unrecognised constraint types return null.
      return c;
   }

   /**
    * From the alarm table element, extracts the alarm entries. Creates an alarm
    * table constraint object from these alarms.
    * 
    * @param paramEl param element for the alarm table
    * @return constraint object representing the alarm table
    */
   private AlarmTable loadAlarmTable(Element paramEl)
   {
      NodeList constraintNodes =
         paramEl.getElementsByTagName(TAG_CONSTRAINT);
      Collection<Alarm> alarms = new ArrayList<Alarm>(constraintNodes.getLength());

      for (int i = 0; i < constraintNodes.getLength(); i++)
      {
         int key =
            Integer.parseInt(((Element) constraintNodes.item(i))
               .getAttribute(TAG_KEY));
         int severity =
            Integer.parseInt(((Element) constraintNodes.item(i))
               .getAttribute(TAG_SEVERITY));
         String value = ((Element) constraintNodes.item(i)).getTextContent();
         if (value != null)
         {
            alarms.add(new Alarm(key, severity, value));
         }
      }

      // The attribute form is used only when there are no constraint child elements. Child
      // elements take precedence even if the attribute is also present.
      if (alarms.isEmpty() && paramEl.hasAttribute(TAG_CONSTRAINT))
      {
         String alarmString = paramEl.getAttribute(TAG_CONSTRAINT);
         // Java's split drops trailing empty fields, so "1;2;" would give only two fields, an
         // array of length 0, and a write to index 0 that fails. With the space, "1;2; " splits
         // into "1", "2" and " ", which makes one alarm whose text is " ".
         if (alarmString.endsWith(";")) //this is because the end is an optional and not required
            alarmString = alarmString + " ";
         String[] arg = alarmString.split("\\Q;\\E");
         // The attribute holds key;severity;text triples, and the count is rounded up so a last
         // entry without text still yields an alarm. For example, 6 or 5 fields give 2 alarms.
         Alarm[] alarmArr = new Alarm[(arg.length + 2) / 3];
         for (int i = 0, index = 0; i < arg.length; i += 3)
         {
            int key = Integer.parseInt(arg[i]);
            int severity = Integer.parseInt(arg[i + 1]);
            String value = i + 2 < arg.length ? arg[i + 2] : "";
            alarmArr[index] = new Alarm(key, severity, value);
            index++;
         }
         return new AlarmTable(alarmArr);
      }

      return new AlarmTable(alarms.toArray(new Alarm[alarms.size()]));
   }

   /**
    * From the choice constraint element, extracts the choice constraint
    * entries. Creates a choice constraint object from these choices.
    * 
    * @param paramEl param element for the choice constraint
    * @return constraint object representing the choices
    */
   private ConstraintIntChoice loadChoiceConstraint(Element paramEl)
   {
      NodeList constraintNodes =
         paramEl.getElementsByTagName(TAG_CONSTRAINT);
      Collection<NamedChoice> alarms = new ArrayList<NamedChoice>(constraintNodes.getLength());

      for (int i = 0; i < constraintNodes.getLength(); i++)
      {
         int key =
            Integer.parseInt(((Element) constraintNodes.item(i))
               .getAttribute(TAG_KEY));
         String value = ((Element) constraintNodes.item(i)).getTextContent();
         if (value != null)
         {
            alarms.add(new NamedChoice(key, value));
         }
      }

      // As with alarm tables, the attribute is read only when no constraint child elements were
      // found.
      if (alarms.isEmpty() && paramEl.hasAttribute(TAG_CONSTRAINT))
      {
         String alarmString = paramEl.getAttribute(TAG_CONSTRAINT);
         String[] arg = alarmString.split("\\Q;\\E");
         // The attribute holds key;name pairs, and an odd count still yields a last choice. For
         // example, "1;One;2" gives 3 fields and ceil(1.5) = 2 choices, the second with an empty
         // name.
         NamedChoice[] choiceArr = new NamedChoice[(int) Math.ceil(arg.length / 2.0)];
         for (int i = 0, index = 0; i < arg.length; i += 2)
         {
            String value = i + 1 < arg.length ? arg[i + 1] : "";
            choiceArr[index] = new NamedChoice(Integer.parseInt(arg[i]),
               value);
            index++;
         }
         return new ConstraintIntChoice(choiceArr);
      }

      return new ConstraintIntChoice(alarms.toArray(new NamedChoice[alarms
         .size()]));
   }

   /**
    * Loads the string constraint described by the param element.
    * 
    * @param paramEl param element
    * @return the constraint, or null if none is described
    */
   private ConstraintString loadStringConstraint(Element paramEl)
   {
      ConstraintString c = null;

      if (!paramEl.hasAttribute(TAG_CONSTRAINT_TYPE))
         return null;
      String type = paramEl.getAttribute(TAG_CONSTRAINT_TYPE);

      if (CONSTRAINT_STRING_CHOICE.equals(type))
      {
         NodeList constraintNodes =
            paramEl.getElementsByTagName(TAG_CONSTRAINT);
         Collection<String> tagCollection = new ArrayList<String>(constraintNodes.getLength());

         for (int i = 0; i < constraintNodes.getLength(); i++)
         {
            String key = ((Element) constraintNodes.item(i)).getTextContent();
            if (key != null)
            {
               tagCollection.add(key);
            }
         }

         // Without child elements the attribute supplies the choices. For example, "a;b;c" gives
         // three choices, and trailing empty fields are dropped by split.
         if (tagCollection.isEmpty() && paramEl.hasAttribute(TAG_CONSTRAINT))
         {
            String choiceString = paramEl.getAttribute(TAG_CONSTRAINT);
            String[] arg = choiceString.split("\\Q;\\E");
            return new ConstraintStringChoice(arg);
         }
         else
         {
            return new ConstraintStringChoice(tagCollection
               .toArray(new String[tagCollection.size()]));
         }
      }

      // Constraint types other than STRING_CHOICE yield null.
      return c;
   }
}
