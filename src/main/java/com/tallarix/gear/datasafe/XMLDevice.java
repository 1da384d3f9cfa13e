package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.device.EOInfoCacheFactory;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IAlwaysRemovableDevice;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.device.IExtraInfoDevice;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintParamMap;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParamParent;
import com.tallarix.gear.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XMLDevice is used to load device profiles from XML files. Devices of this
 * type have no live connection to the element which they represent.
 * 
 */
public class XMLDevice extends Device implements IAlwaysRemovableDevice, IExtraInfoDevice, ISaveableDevice {
    @Override
	public String getLongName() {
		if ("Device".equals(super.getDeviceName()) && sourceFile != null) {
			File f = new File(sourceFile);
			return f.getName();
		}
		return super.getLongName();
	}

    /** The static Logger for this class. **/
    private static Logger cat = LoggerFactory.getLogger( XMLDevice.class );

    /** The XML attribute for a link flag. **/
    public static final String TAG_IS_LINK = "islink";
    /** The XML attribute for an source ID. **/
    public static final String TAG_SOURCE_ID = "sourceid";
    /** The XML attribute for a primary identifier override. **/
    public static final String TAG_ID_OVERRIDE = "idoverride";
    /** The XML attribute for an source frame. **/
    public static final String TAG_SOURCE_FRAME = "sourceframe";
    /** The XML attribute for an source frame name. **/
    public static final String TAG_SOURCE_FRAME_NAME = "sourceframename";
    /** The XML attribute for alarm status. **/
    public static final String TAG_ALARM_STATUS = "status";
    /** The XML attribute for alarm text. **/
    public static final String TAG_ALARM_MESSAGE = "statustext";
    /** The XML attribute for card definition tags. **/
    public static final String TAG_CARD = "card";
    /** The XML attribute for name definitions. **/
    public static final String TAG_NAME = "name";
    /** The XML attribute for menu definition tags. **/
    public static final String TAG_MENU = "menu";
    /** The XML attribute for menu IDs for an OIDMenu. **/
    public static final String TAG_MENU_ID = "menuid";
    /** The XML attribute for static IDs for an OIDMenu. **/
    public static final String TAG_STATIC_MENU_ID = "staticid";
    /** The XML attribute for the default state in an OIDMenu. **/
    public static final String TAG_MENU_STATE = "menustate";
    /** The XML attribute for the layout identifier in an OIDMenu. **/
    public static final String TAG_LAYOUT_URL = "layout";
    /** The XML attribute for an base OID. **/
    public static final String TAG_OID = "oid";
    /** The XML attribute for a parameter definition. **/
    public static final String TAG_PARAM = "param";
    /** The XML attribute for parameter table definition. **/
    public static final String TAG_PARAMS = "params";
    /** The XML attribute for type definitions. **/
    public static final String TAG_TYPE = "type";
    /** The XML attribute for a parameter widget definition. **/
    public static final String TAG_WIDGET_HINT = "widget";
    /** The XML attribute for slot definitions. **/
    public static final String TAG_SLOT = "slot";
    /** The XML attribute for status menus in a device. **/
    public static final String TAG_STATS_MENU = "statsmenu";
    /** The XML attribute for configuration menus in a device. **/
    public static final String TAG_CONFIG_MENU = "configmenu";
    /** The XML attribute for extra menus in a device. **/
    public static final String TAG_EXTRA_MENU = "extramenu";
    /** The XML attribute for access modes. **/
    public static final String TAG_ACCESS = "access";
    /** The XML attribute for the stream flag. **/
    public static final String TAG_STREAM = "stream";
    /** The XML attribute for parameter values. **/
    public static final String TAG_VALUE = "value";
    /** The XML attribute for string values. **/
    public static final String TAG_VALUE_AS_STRING = "strvalue";
    /** The XML attribute for key values. **/
    public static final String TAG_KEY = "key";
    /** The XML attribute for alarm severities. **/
    public static final String TAG_SEVERITY = "severity";
    /** The XML attribute for auto save status. **/
    public static final String TAG_AUTO_SAVE = "autosave";
    /** The XML attribute for stateless parameters. **/
    public static final String TAG_STATELESS = "stateless";
    /** The XML type attribute for binary parameter value description. **/
    public static final String TAG_TYPE_INT = "typeint";
    /** The XML attribute for binary parameter values. **/
    public static final String TAG_BIN_VALUE = "binvalue";
    /** The XML attribute for precision. **/
    public static final String TAG_PRECISION = "precision";
    /** The XML attribute for max length. **/
    public static final String TAG_MAXLENGTH = "maxlength";
    /** The XML attribute for hex value constraints on a parameter. **/
    public static final String TAG_CONSTRAINT_BIN = "constraintbytes";
    /** The XML attribute for description of constraint type. **/
    public static final String TAG_CONSTRAINT_TYPE = "constrainttype";
    /** The XML attribute for whether a string to string choice table is strict. **/
    public static final String TAG_CONSTRAINT_STRICT = "constraintstrict";
    /** The XML attribute for string constraint information. **/
    public static final String TAG_CONSTRAINT = "constraint";
    /** The XML attribute for configuration settings. **/
    public static final String TAG_CONFIG = "config";
    /** The XML attribute for online information. **/
    public static final String TAG_ONLINE = "online";
    /** The XML attribute for version information. **/
    public static final String TAG_VERSION = "version";
    /**
     * The XML attribute for the serialized HTTP cache.
     *
     * @see HttpInfoCache
     */
    public static final String TAG_HTTP_CACHE = "httpcache";
    /** The XML attribute for "forceCache" on the HttpCache. **/
	public static final String TAG_FORCE_USE_CACHE = "forcecache";
	/** The XML attribute for "serialized External Object table". **/
    public static final String TAG_EO_CACHE = "eocache";

    /** The XML attribute for the Constraint Identifier. **/
    public static final String TAG_CONSTRAINT_ID = "constraintid";
    /** The XML attribute for the External Object ID. **/
    public static final String TAG_EO_ID = "eo";
    /**
     * The XML attribute that is the parent of all the subscription list
     * attribute information.
     *
     * @see DeviceMenu
     */
    public static final String SUBSCRIPTION_FLAG_ATTRIBUTE = "subscriptions";
    /** The value for the MENU_OID type declaration. **/
    public static final String TYPE_MENU_OID = "MENU_OID";
    /** The value for the STRING data type declaration. **/
    public static final String TYPE_STRING = "STRING";
    /** The value for the STRING_ARRAY data type declaration. **/
    public static final String TYPE_STRING_ARRAY = "STRING_ARRAY";
    /** The value for the INT16 data type declaration. **/
    public static final String TYPE_INT16 = "INT16";
    /** The value for the INT16_ARRAY data type declaration. **/
    public static final String TYPE_INT16_ARRAY = "INT16_ARRAY";
    /** The value for the FLOAT32 data type declaration. **/
    public static final String TYPE_FLOAT32 = "FLOAT32";
    /** The value for the FLOAT32_ARRAY data type declaration. **/
    public static final String TYPE_FLOAT32_ARRAY = "FLOAT32_ARRAY";
    /** The value for the INT32 data type declaration. **/
    public static final String TYPE_INT32 = "INT32";
    /** The value for the INT32_ARRAY data type declaration. **/
    public static final String TYPE_INT32_ARRAY = "INT32_ARRAY";
    /** The value for the BINARY_VALUE data type declaration. **/
    public static final String TYPE_BINARY_VALUE = "BINARY_VALUE";
    /** The value for the STRUCT data type declaration. **/
    public static final String TYPE_STRUCT = "STRUCT";
    /** The value for the STRUCT_ARRAY data type declaration. **/
    public static final String TYPE_STRUCT_ARRAY = "STRUCT_ARRAY";
    /** The value for the INT_NULL constraint type declaration. **/
    public static final String CONSTRAINT_INT_NULL = "INT_NULL";
    /** The value for the FLOAT_NULL constraint type declaration. **/
    public static final String CONSTRAINT_FLOAT_NULL = "FLOAT_NULL";
    /** The value for the INT_RANGE constraint type declaration. **/
    public static final String CONSTRAINT_INT_RANGE = "INT_RANGE";
    /** The value for the INT_STEP_RANGE constraint type declaration. **/
    public static final String CONSTRAINT_INT_STEP_RANGE = "INT_STEP_RANGE";
    /** The value for the FLOAT_RANGE constraint type declaration. **/
    public static final String CONSTRAINT_FLOAT_RANGE = "FLOAT_RANGE";
    /** The value for the FLOAT_STEP_RANGE constraint type declaration. **/
    public static final String CONSTRAINT_FLOAT_STEP_RANGE = "FLOAT_STEP_RANGE";
    /** The value for the INT_CHOICE constraint type declaration. **/
    public static final String CONSTRAINT_INT_CHOICE = "INT_CHOICE";
    /** The value for the STRING_CHOICE constraint type declaration. **/
    public static final String CONSTRAINT_STRING_CHOICE = "STRING_CHOICE";
    /** The value for the STRING_STRING_CHOICE constraint type declaration. **/
    public static final String CONSTRAINT_STRING_STRING_CHOICE = "STRING_STRING_CHOICE";
    /** The value for the ID_REFERENCE constraint type declaration. **/
    public static final String CONSTRAINT_ID_REFERENCE = "ID_REFERENCE";
    /** The value for the ALARM_TABLE constraint type declaration. **/
    public static final String CONSTRAINT_ALARM_TABLE = "ALARM_TABLE";
    /** The value for the STRUCT constraint type declaration. **/
    public static final String CONSTRAINT_STRUCT = "STRUCT";
    /** The value for the EXTERNAL constraint type declaration. **/
    public static final String CONSTRAINT_EXTERNAL = "EXTERNAL";

    /**
     * Creates an XMLDevice wrapped by a FileCollectionGearFrame based on a
     * file.
     *
     */
    public static Device createDeviceWithFrame( File file ) throws TestGearFrame.TestFrameInitException {
        ConnectionSettings settings = new ConnectionSettings();
        FileCollectionGearFrame frame  = new FileCollectionGearFrame( null, settings );
        return frame.addDevice( -1, file );
    }

    private String sourceFrameName = null;
    private String sourceID = null;
    private String sourceFrame = null;
    private String sourceFile = null;
    private String primaryIdOverride = null;
    private volatile boolean dirty = false;
    private boolean autoSave = false;

    @Override
    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave( boolean autoSave ) {
        this.autoSave = autoSave;
        if(isAutoSave())
            DeviceAutoSaver.getInstance().trackDevice(this);
    }

	/** The thread that is used to update parameters in this device. **/
	private IQueueThread threads = new QueueThread( "XML Device Param Changer", 1, true, 60 * 500 );

    protected Object saveMutex = new Object();

    /**
     * Cache for the file. This object is located within the data file and this
     * object provides caching as though it were being used on a Quantum device.
     */
    private ICacheableInfoFactory cache = null;

    /**
     * Basic constructor for a XMLDevice; the slot is read from the
     * configuration element.
     *
     * @param frame The frame that owns this device.
     * @param configurationElement The XML DOM Element with configuration
     *                             information for this particular device.
     */
    public XMLDevice( GearFrame frame, Element configurationElement ) {
        this( StringParseUtils.parseInt( configurationElement.getAttribute( TAG_SLOT ) ), frame, configurationElement );
    }

    /**
     * Constructor for a XMLDevice in a given slot.
     *
     * @param slot The slot number this device is located in.
     * @param frame The frame that owns this device.
     * @param configurationElement The XML DOM Element with configuration
     *            information for this particular device.
     */
    public XMLDevice( int slot, GearFrame frame, Element configurationElement ) {
        this( slot, frame, configurationElement, null );
    }

    /**
     * Constructor for a XMLDevice in a given slot, backed by a source file.
     *
     * @param slot The slot number this device is located in.
     * @param frame The frame that owns this device.
     * @param configurationElement The XML DOM Element with configuration
     *            information for this particular device.
     * @param sourceFile The source file for the device.
     */
    public XMLDevice( int slot, GearFrame frame, Element configurationElement, final String sourceFile ) {
        super( slot, frame );

        setExtraInfo( sourceFile );

        initDevice( configurationElement );
    }

    /**
     * Sets the source file of this device.
     *
     * @param file The file from which this device was loaded.
     */
	public void setExtraInfo(String file) {
		sourceFile = file;
	}

    /**
     * Get the extraInfo for this context.
     *
     * @return The file from which this device was loaded.
     */
	@Override
	public String getExtraInfo() {
		return sourceFile;
	}

    /**
     * This method initializes the device from an XML element.
     * First the attributes of the element are parsed and the appropriate
     * variables set. After that doInitDevice() is called.
     */
    public void initDevice( Element elem ) {

        try {
            if ( elem.hasAttribute ( TAG_SOURCE_ID ) ) {
                sourceID = elem.getAttribute(TAG_SOURCE_ID);
            }
            else {
                sourceID = null;
            }
            if(elem.hasAttribute(TAG_AUTO_SAVE)) {
                autoSave = "true".equals(elem.getAttribute(TAG_AUTO_SAVE));
            }
            else {
                autoSave = false;
            }
            if ( elem.hasAttribute ( TAG_ID_OVERRIDE ) ) {
                primaryIdOverride = elem.getAttribute(TAG_ID_OVERRIDE);
            }
            else {
                primaryIdOverride = null;
            }
            if ( elem.hasAttribute ( TAG_SOURCE_FRAME ) ) {
                sourceFrame = elem.getAttribute(TAG_SOURCE_FRAME);
            }
            else {
                sourceFrame = null;
            }
            if ( elem.hasAttribute ( TAG_SOURCE_FRAME_NAME ) ) {
                sourceFrameName = elem.getAttribute(TAG_SOURCE_FRAME_NAME);
            }
            else {
                sourceFrameName = null;
            }

            //Load cache if available.
            try {
                NodeList cacheList = elem.getElementsByTagName( TAG_HTTP_CACHE );
                if ( cacheList != null && cacheList.getLength() > 0 ) {
                    Node cacheNode = cacheList.item( 0 );
                    if ( cacheNode instanceof Element ) {
                        byte[] bytes = parseBytes(cacheNode.getTextContent(),
                                "b64".equals(((Element)cacheNode).getAttribute("encoding")));
                        ObjectInputStream ois = openCacheStream( bytes );
                        Object obj = ois.readObject();
                        if ( obj instanceof HttpInfoCache ) {
                        	HttpInfoCache defaultCache = (HttpInfoCache) obj;
                            defaultCache.setForceCache( "true".equals( ( (Element) cacheNode ).getAttribute( TAG_FORCE_USE_CACHE ) ) );
                            cache = new EOInfoCacheFactory( this, defaultCache );
                        }
                    }
                }
            }
            catch ( Exception ex ) {
                String f = getExtraInfo();
                if ( f == null ) {
                    f = getPrimaryIdentifier();
                }
                if ( f == null ) {
                    f = "device";
                }
                cat.error( "Unable to restore HTTP Cache for " + f, ex );
                cache = null;
            }

            //Load External Object table.
            ExternalObjectTable eoTable = null;
            try {
                NodeList cacheList = elem.getElementsByTagName( TAG_EO_CACHE );
                if ( cacheList != null && cacheList.getLength() > 0 ) {
                    Node cacheNode = cacheList.item( 0 );
                    if ( cacheNode instanceof Element ) {
                        byte[] bytes = parseBytes(cacheNode.getTextContent(),
                                "b64".equals(((Element)cacheNode).getAttribute("encoding")));
                        ObjectInputStream ois = openCacheStream( bytes );
                        Object obj = ois.readObject();
                        if ( obj instanceof ExternalObjectTable ) {
                            eoTable = ( (ExternalObjectTable) obj );
                        }
                    }
                }
            }
            catch ( Exception ex ) {
                String f = getExtraInfo();
                if ( f == null ) {
                    f = getPrimaryIdentifier();
                }
                if ( f == null ) {
                    f = "device";
                }
                cat.error( "Unable to restore External Object Cache for " + f, ex );
                eoTable = null;
            }

            //Load user parameter table.
            ParamTable pTable = new ParamTable( this );
            setParams( pTable );
            loadParamTable( pTable, elem.getElementsByTagName( TAG_PARAM ), eoTable );

            setStatusMenu( loadDeviceMenu( this, (Element) elem.getElementsByTagName( TAG_STATS_MENU ).item( 0 ) ) );
            setConfigMenu( loadDeviceMenu( this, (Element) elem.getElementsByTagName( TAG_CONFIG_MENU ).item( 0 ) ) );
            NodeList nl = elem.getElementsByTagName( TAG_EXTRA_MENU );
            if ( nl != null && nl.getLength() > 0 ) {
                setExtraMenu( loadDeviceMenu( this, (Element) nl.item( 0 ) ) );
            }
            else {
                setExtraMenu( null );
            }
            setOnline( "true".equals( elem.getAttribute( TAG_ONLINE ) ) );

            super.doInitDevice();

            if ( elem.getAttribute( TAG_ALARM_STATUS ) != null && elem.getAttribute( TAG_ALARM_MESSAGE ) != null ) {
                setAlarmStatus(StringParseUtils.parseInt(elem.getAttribute( TAG_ALARM_STATUS ) ),
                		elem.getAttribute( TAG_ALARM_MESSAGE ) );
            }
        }
        catch ( Exception any ) {
            //Catch-all so that any exception (localized or not) is reported
            //as the device's alarm status.
            cat.error( "Exception thrown while initializing device", any );
            if ( any.getLocalizedMessage() != null ) {
                setAlarmStatus( Alarm.SEVERE, any.getLocalizedMessage() );
            }
            else {
                setAlarmStatus( Alarm.SEVERE, any.getClass().getName() );
            }
            setOnline(true);
            notifyStatusChanged();
        }

        markClean();

        if(isAutoSave())
            DeviceAutoSaver.getInstance().trackDevice(this);
    }

    /**
     * Opens a stream for reading a serialized cache that only resolves
     * platform and application classes.
     */
    private static ObjectInputStream openCacheStream( byte[] bytes ) throws IOException {
        return new ObjectInputStream( new ByteArrayInputStream( bytes ) ) {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                if ( !isCacheClass( desc.getName() ) ) {
                    throw new InvalidClassException( desc.getName(), "Class not permitted in cache data" );
                }
                return super.resolveClass( desc );
            }

            @Override
            protected Class<?> resolveProxyClass( String[] interfaces ) throws IOException, ClassNotFoundException {
                for ( String name : interfaces ) {
                    if ( !isCacheClass( name ) ) {
                        throw new InvalidClassException( name, "Class not permitted in cache data" );
                    }
                }
                return super.resolveProxyClass( interfaces );
            }
        };
    }

    private static boolean isCacheClass( String name ) {
        int i = 0;
        while ( i < name.length() && name.charAt( i ) == '[' ) {
            i++;
        }
        if ( i > 0 ) {
            if ( i >= name.length() || name.charAt( i ) != 'L' ) {
                return true;
            }
            name = name.substring( i + 1 );
        }
        return name.startsWith( "java." ) || name.startsWith( "com.tallarix." );
    }

    public String getSourceFrameName() {
        if(sourceFrameName == null || sourceFrameName.trim().length() == 0) {
            return getOwnerName();
        }
        return sourceFrameName;
    }

    public String getSourceFrame() {
        if(sourceFrame == null || sourceFrame.trim().length() == 0) {
            if(getFrame() == null) {
                return sourceFrame;
            }
            return getFrame().getPrimaryIdentifier();
        }
        return sourceFrame;
    }

    public String getSourceID() {
        if(sourceID == null || sourceID.trim().length() == 0) {
            return getPrimaryIdentifier();
        }
        return sourceID;
    }

    public static DeviceMenu loadDeviceMenu( Device device, Element elem ) {
        int pMenuID = 0;
        if ( elem.hasAttribute( TAG_MENU_ID ) ) {
            pMenuID = StringParseUtils.parseInt( elem.getAttribute( TAG_MENU_ID ) );
        }
        DeviceMenu devMen = new DeviceMenu( elem.getAttribute( TAG_NAME ), device, pMenuID );
        NodeList subMenus = elem.getElementsByTagName( TAG_MENU );
        for(int i=0; i<subMenus.getLength(); i++) {
            Element subMenu = (Element) subMenus.item( i );
            NodeList params = subMenu.getElementsByTagName( TAG_PARAM );
            ObjectID[] oids = new ObjectID[ params.getLength() ];
            for ( int j = 0; j < params.getLength(); j++ ) {
                Element param = (Element) params.item( j );
                oids[j] = OIDUtils.getFrom( param.getAttribute( TAG_OID ) );
            }
            int menuID = 0;
            if ( subMenu.hasAttribute( TAG_MENU_ID ) ) {
                menuID = StringParseUtils.parseInt( subMenu.getAttribute( TAG_MENU_ID ) );
            }
            else {
                menuID = (pMenuID << 8) | devMen.size();
            }
            int staticID = menuID;
            if ( subMenu.hasAttribute( TAG_STATIC_MENU_ID ) ) {
                staticID = StringParseUtils.parseInt( subMenu.getAttribute( TAG_STATIC_MENU_ID ) );
            }
            int state = OidMenu.STATE_NORMAL;
            if ( subMenu.hasAttribute( TAG_MENU_STATE ) ) {
                state = StringParseUtils.parseInt( subMenu.getAttribute( TAG_MENU_STATE ) );
            }
            String layoutStr = null;
            if ( subMenu.hasAttribute( TAG_LAYOUT_URL ) ) {
                layoutStr = subMenu.getAttribute( TAG_LAYOUT_URL );
            }
            OidMenu oidMenu = new OidMenu( subMenu.getAttribute( TAG_NAME ), menuID, staticID, devMen, oids, state, layoutStr );
            devMen.addMenu( oidMenu );
        }
        return devMen;
    }

    public void loadParamTable( ParamTable table, NodeList elements, ExternalObjectTable eoTable ) {
        if ( eoTable != null ) {
            table.setExternalObjectTable( eoTable );
        }
        if ( elements == null ) {
            return;
        }
        for ( int i = 0; i < elements.getLength(); i++ ) {
            Param<?> param = loadParam( this, this, (Element) elements.item( i ), null );
            if ( param != null ) {
                table.put( param );
            }
        }
    }

    public static Object parseParamValue( int paramType, Element paramElem ) {
        return parseParamValue( paramType, paramElem, null );
    }

    public static Map<String, Object>[] parseStructValues(ParamStruct struct, Element paramElem, ISimpleContext context) {
        Collection<Map<String, Object>> ret = new LinkedList<Map<String,Object>>();

        ISubParamParent subPP = struct.getValue(0); //just grab the first element to tell us what the params are
        
        //now go through the xml
        NodeList elemChildren = paramElem.getChildNodes();
        for(int i=0; i<elemChildren.getLength(); ++i) {
            Node n = elemChildren.item(i);
            if(n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)n;
                if(TAG_VALUE.equals(e.getTagName())) {
                    Map<String, Object> currentValue = null;
                    //this is a new structure value
                    
                    NodeList valueChildren = e.getChildNodes();
                    for(int j=0; j<valueChildren.getLength(); ++j) {
                        Node valueN = valueChildren.item(j);
                        if(valueN.getNodeType() == Node.ELEMENT_NODE) {
                            Element subElem = (Element)valueN;
                            if("subparam".equals(subElem.getTagName())) {
                                ISubParam subP = subPP.getSubParam(subElem.getAttribute( "suboid" ));
                                if(subP != null) {
                                    Object value = null;
                                    Param<?> p = subP.getParam();
                                    if(p instanceof ParamStruct) {
                                        value = parseStructValues((ParamStruct)p, subElem, context);
                                    }
                                    else if(p != null) {
                                        value = parseParamValue(p.getType(), subElem, context);
                                    }
                                    if(value != null) {
                                        if(currentValue == null) {
                                            currentValue = new HashMap<String, Object>();
                                            ret.add(currentValue);
                                        }
                                        currentValue.put(subP.getSubOid(), value);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return ret.toArray(new Map[ret.size()]);
    }

    public static Object parseParamValue( int paramType, Element paramElem, ISimpleContext context ) {
        switch ( paramType ) {
            case Param.INT16_PARAM:
            case Param.INT32_PARAM:
                return StringParseUtils.parseInt( StringFixerRegistry.getSingleton().fixID( paramElem.getAttribute( TAG_VALUE ), context ) );
            case Param.FLOAT32_PARAM:
                return Float.parseFloat( StringFixerRegistry.getSingleton().fixID( paramElem.getAttribute( TAG_VALUE ), context ) );
            case Param.STRING_PARAM:
                return StringFixerRegistry.getSingleton().fixID( paramElem.getAttribute( TAG_VALUE ), context );
            case Param.INT16_ARRAY_PARAM:
            case Param.INT32_ARRAY_PARAM:
                String[] valuesStr = paramElem.getAttribute( TAG_VALUE ).split( "\\Q;\\E" );
                Number[] values = new Number[0];
                if(valuesStr.length > 0 && valuesStr[0].length() > 0) {
                    values = new Number[valuesStr.length];
                }
                for ( int jj = 0; jj < values.length; jj++ ) {
                    values[jj] = StringParseUtils.parseInt(
                            StringFixerRegistry.getSingleton().fixID( valuesStr[jj], context ) );
                }
                return values;
            case Param.FLOAT32_ARRAY_PARAM:
                valuesStr = paramElem.getAttribute( TAG_VALUE ).split( "\\Q;\\E" );
                values = new Number[0];
                if(valuesStr.length > 0 && valuesStr[0].length() > 0) {
                    values = new Number[valuesStr.length];
                }
                for ( int jj = 0; jj < values.length; jj++ ) {
                    values[jj] = Float.parseFloat( StringFixerRegistry.getSingleton().fixID( valuesStr[jj], context ) );
                }
                return values;
            case Param.STRING_ARRAY_PARAM:
                return loadStringArray( paramElem, context );
        }
        //Other types have no simple value.
        return null;
    }

    public static Param<?> loadParam( ParamOwner owner, IExternalObjectFetcher fetcher,
            Element paramElem, Map<String,Constraint> constraintMap ) {
        return loadParam( null, owner, fetcher, paramElem, constraintMap );
    }

    public static Param<?> loadParam( ObjectID oid, ParamOwner owner, IExternalObjectFetcher fetcher,
            Element paramElem, Map<String,Constraint> constraintMap ) {
        Param<?> param = null;
        int precision = 0;
        if ( paramElem.hasAttribute( TAG_PRECISION ) ) {
            precision = StringParseUtils.parseInt( paramElem.getAttribute( TAG_PRECISION ) );
        }
        if ( paramElem.hasAttribute( TAG_OID ) ) {
            oid = OIDUtils.getFrom( paramElem.getAttribute( TAG_OID ) );
        }
        int access = Param.ACCESS_READ_ONLY;
        try {
            access = StringParseUtils.parseInt( paramElem.getAttribute( TAG_ACCESS ) );
        }
        catch ( Exception e ) {
            //Just use default access level.
        }
        String name = paramElem.getAttribute( TAG_NAME );
        String type = paramElem.getAttribute( TAG_TYPE );
        int widgetHint = Param.WIDGET_DEFAULT;

        Boolean stream = null;
        if(paramElem.hasAttribute(TAG_STREAM)) {
            stream = !"false".equals(paramElem.getAttribute(TAG_STREAM));
        }

        if ( paramElem.hasAttribute( TAG_WIDGET_HINT ) ) {
            String widgetStr = paramElem.getAttribute( TAG_WIDGET_HINT );
            if(widgetStr.length() > 0 && !Character.isDigit(widgetStr.charAt(0))) {
                //try loading from string
                switch(type) {
                case TYPE_INT16:
                case TYPE_INT32:
                case TYPE_INT16_ARRAY:
                case TYPE_INT32_ARRAY:
                    widgetHint = ParamInt.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                    break;
                case TYPE_FLOAT32:
                case TYPE_FLOAT32_ARRAY:
                    widgetHint = ParamFloat.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                    break;
                case TYPE_STRING:
                case TYPE_STRING_ARRAY:
                    widgetHint = ParamString.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                    break;
                case TYPE_STRUCT:
                case TYPE_STRUCT_ARRAY:
                    widgetHint = ParamStruct.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                    break;
                case TYPE_BINARY_VALUE:
                    widgetHint = ParamBinary.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                    break;
                }
            }
            else {
                widgetHint = StringParseUtils.parseInt( paramElem.getAttribute( TAG_WIDGET_HINT ) );
            }
        }
        try {
            if ( TYPE_INT16.equals( type ) || TYPE_INT32.equals( type ) ) {
                int typeInt = Param.INT16_PARAM;
                if ( TYPE_INT32.equals( type ) ) {
                    typeInt = Param.INT32_PARAM;
                }
                param = new ParamInt( owner, name, oid, access, typeInt, Integer.valueOf( widgetHint ),
                        new Number[]{(Number)parseParamValue( typeInt, paramElem )},
                        StringParseUtils.parseInt( paramElem.hasAttribute( TAG_PRECISION ) ? paramElem.getAttribute( TAG_PRECISION ) : "0" ),
                                loadNumberConstraint( fetcher, typeInt, precision, paramElem, constraintMap, owner ) );
            }
            else if ( TYPE_INT16_ARRAY.equals( type ) || TYPE_INT32_ARRAY.equals( type ) ) {
                int typeInt = Param.INT16_ARRAY_PARAM;
                if ( TYPE_INT32_ARRAY.equals( type ) ) {
                    typeInt = Param.INT32_ARRAY_PARAM;
                }
                param = new ParamInt( owner, name, oid, access, typeInt, Integer.valueOf( widgetHint ),
                        (Number[])parseParamValue( typeInt, paramElem ),
                        StringParseUtils.parseInt( paramElem.hasAttribute( TAG_PRECISION ) ? paramElem.getAttribute( TAG_PRECISION ) : "0" ),
                                loadNumberConstraint( fetcher, typeInt, precision, paramElem, constraintMap, owner ) );
            }
            else if ( TYPE_FLOAT32.equals( type ) ) {
                param = new ParamFloat( owner, name, oid, access, Param.FLOAT32_PARAM, Integer.valueOf( widgetHint ),
                        new Number[]{(Number)parseParamValue( Param.FLOAT32_PARAM, paramElem )},
                        StringParseUtils.parseInt( paramElem.hasAttribute( TAG_PRECISION ) ? paramElem.getAttribute( TAG_PRECISION ) : "0" ),
                                loadNumberConstraint( fetcher, Param.FLOAT32_PARAM, precision, paramElem, constraintMap, owner ) );
            }
            else if ( TYPE_FLOAT32_ARRAY.equals( type ) ) {
                param = new ParamFloat( owner, name, oid, access, Param.FLOAT32_ARRAY_PARAM, Integer.valueOf( widgetHint ),
                        (Number[])parseParamValue( Param.FLOAT32_ARRAY_PARAM, paramElem ),
                                StringParseUtils.parseInt( paramElem.getAttribute( TAG_PRECISION ) ),
                                loadNumberConstraint( fetcher, Param.FLOAT32_ARRAY_PARAM, precision, paramElem, constraintMap, owner ) );
            }
            else if ( TYPE_STRING.equals( type ) ) {
                int maxLength = -1;
                if ( paramElem.hasAttribute( TAG_MAXLENGTH ) ) {
                    maxLength = StringParseUtils.parseInt( paramElem.getAttribute( TAG_MAXLENGTH ) );
                }
                param = new ParamString( owner, name, oid, access, Param.STRING_PARAM, Integer.valueOf( widgetHint ),
                        new String[]{(String)parseParamValue( Param.STRING_PARAM, paramElem )},
                        maxLength, maxLength, loadStringConstraint( paramElem, constraintMap ) );

            }
            else if ( TYPE_STRING_ARRAY.equals( type ) ) {
                int maxLength = -1;
                if ( paramElem.hasAttribute( TAG_MAXLENGTH ) ) {
                    maxLength = StringParseUtils.parseInt( paramElem.getAttribute( TAG_MAXLENGTH ) );
                }
                precision = -1;
                if ( paramElem.hasAttribute( TAG_PRECISION ) ) {
                    precision = StringParseUtils.parseInt( paramElem.getAttribute( TAG_PRECISION ) );
                }
                param = new ParamString( owner, name, oid, access, Param.STRING_ARRAY_PARAM, Integer.valueOf( widgetHint ),
                        (String[])parseParamValue( Param.STRING_ARRAY_PARAM, paramElem ),
                        maxLength, precision, loadStringConstraint( paramElem, constraintMap ) );
            }
            else if ( TYPE_STRUCT.equals( type ) || TYPE_STRUCT_ARRAY.equals( type ) ) {
                ConstraintParamMap c = (ConstraintParamMap)loadConstraint( fetcher, paramElem, constraintMap, owner );
                Param<?> template = c != null ? owner.getParam( c.getTemplateOid() ) : null;
                if ( template instanceof ParamStruct ) {
                    param = template.createLinkedCopy(
                            owner,
                            oid,
                            TYPE_STRUCT.equals(type) ? Param.PARAM_MAP_PARAM : Param.PARAM_MAP_ARRAY_PARAM,
                            !hasValue( paramElem ) );
                    ((ParamStruct)param).setConstraint( c );
                    if ( name != null ) {
                        param.setName( name );
                    }
                }
                else {
                    param = new ParamStruct(
                            owner,
                            name,
                            oid,
                            access,
                            TYPE_STRUCT.equals(type) ? Param.PARAM_MAP_PARAM : Param.PARAM_MAP_ARRAY_PARAM,
                            widgetHint,
                            c );
                }
                if("true".equals(paramElem.getAttribute(TAG_STATELESS))) {
                    param.putClientProperty("stateless", Boolean.TRUE);
                }
                loadStructValues( ((ParamStruct)param), paramElem, fetcher, constraintMap );
            }
            else if ( TYPE_BINARY_VALUE.equals( type ) ) {
                int realType = StringParseUtils.parseInt( paramElem.getAttribute( TAG_TYPE_INT ) );
                param = new ParamBinary( owner, name, oid, access, realType,
                        widgetHint,
                        ParamBinary.wrap(parseBytes(paramElem.getAttribute( TAG_VALUE ), false)));
            }
            else if ( paramElem.hasAttribute( TAG_TYPE_INT ) && paramElem.hasAttribute( TAG_BIN_VALUE ) ) {
                int realType = StringParseUtils.parseInt( paramElem.getAttribute( TAG_TYPE_INT ) );
                param = new ParamBinary( owner, name, oid, access,
                        realType, widgetHint,
                        ParamBinary.wrap(parseBytes(paramElem.getAttribute( TAG_BIN_VALUE ), false )));
            }
            if(param instanceof ParamBinary) {
                if(paramElem.hasAttribute(TAG_CONSTRAINT_BIN)) {
                    ((ParamBinary)param).setConstraintData(parseBytes(paramElem.getAttribute(TAG_CONSTRAINT_BIN), false));
                }
            }
            if(param != null) {
                if("true".equals(paramElem.getAttribute(TAG_STATELESS))) {
                    //mark stateless and remember the original value
                    param.putClientProperty("stateless", Boolean.TRUE);
                    param.putClientProperty("original-value", param.getValue());
                }

                if(stream != null) {
                    param.putClientProperty("stream", stream);
                }

                //also look through all the configuration settings
                param.putAllConfigProperties(loadConfigurationOptions(paramElem));
            }
        }
        catch ( Exception e ) {
            IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
            if ( bugInfo != null ) {
                bugInfo.reportException( null, null, "Exception thrown while loading parameter "
                        + "(OID: " + ( oid != null ? oid.toString() : "null" ) + ", Name: " + name + ", Type: " + type + ")", e );
            }
            cat.error( "Exception thrown while loading parameter "
                    + "(OID: " + ( oid != null ? oid.toString() : "null" ) + ", Name: " + name + ", Type: " + type + ")", e );
        }
        return param;
    }

    public static Map<String, String> loadConfigurationOptions(Element paramElem) {
        Map<String, String> retMap = null;

        NodeList nl = paramElem.getChildNodes();
        for(int i=0; i<nl.getLength(); ++i) {
            Node n = nl.item(i);
            if(n instanceof Element && TAG_CONFIG.equals(((Element)n).getTagName())) {
                if(retMap == null) {
                    retMap = new HashMap<String, String>();
                }
                retMap.put(((Element)n).getAttribute(TAG_KEY), XMLUtils.getSimpleTextContent((Element) n));
            }
        }

        return retMap;
    }

    /**
     * Parses a byte string, either base64 encoded or in the format understood
     * by StringParseUtils.
     * 
     * @param byteString The string to parse.
     * @param base64 Whether the string is base64 encoded.
     * @return The parsed bytes, or an empty array for a blank string.
     */
    private static byte[] parseBytes(final String byteString, final boolean base64) {
        if(byteString == null || byteString.trim().length() == 0) {
            return new byte[0];
        }

        if(base64) {
            return Base64.base64ToByteArray(byteString);
        }
        else {
            return StringParseUtils.parseBytes(byteString);
        }

    }

    private static ISubParamParent[] loadStructValues( ParamStruct struct,
            Element paramElement,
            IExternalObjectFetcher fetcher,
            Map<String, Constraint> constraintMap ) throws IOException, ParameterEncodingException {
        Collection<ISubParamParent> ret = new LinkedList<ISubParamParent>();

        NodeList nl = paramElement.getChildNodes();
        for(int i=0; i<nl.getLength(); ++i) {
            Node n = nl.item(i);
            if(n instanceof Element && ((Element)n).getTagName().equals(TAG_VALUE)) {
                //this is a struct value element
                ISubParamParent value = loadStructValue(struct, ret.size(), (Element) n, fetcher, constraintMap);
                if(value != null) {
                    struct.setValue(null, value, ret.size(), Param.UpdateType.Init);
                    ret.add(value);
                }
            }
        }
            
        if(ret.isEmpty()) {
            return null;
        }

        return ret.toArray(new ISubParamParent[ret.size()]);
    }

    protected static boolean hasValue(Element element) {
        if(element.hasAttribute(TAG_VALUE)) {
            //has a simple value
            return true;
        }
        if(element.getElementsByTagName(TAG_VALUE).getLength() > 0) {
            //has a value element
            return true;
        }
        if(element.getElementsByTagName("subparam").getLength() > 0) {
            //contains sub-param values
            return true;
        }
        return false;
    }

    private static ISubParamParent loadStructValue( ParamStruct struct, 
            int index,
            Element valueElement,
            IExternalObjectFetcher fetcher,
            Map<String, Constraint> constraintMap ) throws IOException, ParameterEncodingException {
        SubParamParent sp =  struct.createEntry();
        sp.setElementNumber(index);
        NodeList nl = valueElement.getChildNodes();
        for(int i=0; i<nl.getLength(); ++i) {
            Node n = nl.item(i);
            if(n instanceof Element && ((Element)n).getTagName().equals("subparam")) {
                //this is a value of a sub-param - figure out what it is and set it on the local element
                Element paramElement = (Element)n;
                String subOid = paramElement.getAttribute("suboid");
                if(paramElement.hasAttribute("ref")) {
                    sp.putParam(subOid, OIDUtils.getFrom(paramElement.getAttribute("ref")));
                }
                else {
                    Param<?> base = sp.getBase(index, subOid);
                    if(base == null) {
                        ISubParam sub = null;
                        if(index > 0) {
                            //fall back to the first element
                            if((sub = struct.getParam(0, subOid)) != null) {
                                base = sub.getParam();
                            }
                        }
                    }
                    if(base != null) {
                        ObjectID newOid = sp.createFullOid(subOid);
                        Param<?> p = null;
                        if(newOid.equals(base.getOid())) {
                            p = base;
                        }
                        else {
                            p = base.createLinkedCopy(struct.getParamOwner(), newOid, null, !hasValue(paramElement));
                        }
                        if(Boolean.TRUE.equals(struct.getClientProperty("stateless"))) {
                            p.putClientProperty("stateless", Boolean.TRUE);
                            p.putClientProperty("original-value", p.getValue());
                        }
                        p.putClientProperty("element", paramElement);
                        if(p != null) {
                            if(paramElement.hasAttribute(TAG_ACCESS)) {
                                p.setAccess(StringParseUtils.parseInt(paramElement.getAttribute(TAG_ACCESS)));
                            }

                            if(paramElement.hasAttribute(TAG_WIDGET_HINT)) {
                                Integer widgetHint = null;
                                String widgetStr = paramElement.getAttribute(TAG_WIDGET_HINT);
                                if(widgetStr.length() > 0 && !Character.isDigit(widgetStr.charAt(0))) {
                                    //this could be a string that we need to parse
                                    switch(p.getType()) {
                                        case Param.INT16_PARAM:
                                        case Param.INT32_PARAM:
                                        case Param.INT16_ARRAY_PARAM:
                                        case Param.INT32_ARRAY_PARAM:
                                            widgetHint = ParamInt.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                                            break;
                                        case Param.FLOAT32_PARAM:
                                        case Param.FLOAT32_ARRAY_PARAM:
                                            widgetHint = ParamFloat.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                                            break;
                                        case Param.STRING_PARAM:
                                        case Param.STRING_ARRAY_PARAM:
                                            widgetHint = ParamString.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                                            break;
                                        case Param.PARAM_MAP_PARAM:
                                        case Param.PARAM_MAP_ARRAY_PARAM:
                                            widgetHint = ParamStruct.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                                            break;
                                        case Param.BINARY_DATA_PARAM:
                                            widgetHint = ParamBinary.widgetFromString(widgetStr, Param.WIDGET_DEFAULT);
                                            break;
                                    }
                                }
                                else {
                                    //this should be a simple number
                                    widgetHint = StringParseUtils.parseInt(paramElement.getAttribute(TAG_WIDGET_HINT));
                                }
                                if(widgetHint != null) {
                                    p.setWidgetHint(Integer.valueOf(widgetHint));
                                }
                            }

                            if(paramElement.hasAttribute(TAG_NAME)) {
                                p.setName(paramElement.getAttribute(TAG_NAME));
                            }
                            if ( paramElement.hasAttribute( TAG_CONSTRAINT_TYPE ) ) {
                                Constraint c = loadConstraint( fetcher, paramElement, p.getType(), constraintMap, p.getParamOwner() );
                                if ( c != null ) {
                                    p.replaceConstraint( p.getConstraint(), c );
                                }
                            }
                            //load value if possible
                            Object value = null;
                            if(p instanceof ParamStruct) {
                                value = loadStructValues(((ParamStruct)p), paramElement, fetcher, constraintMap);
                            }
                            else {
                                value = parseParamValue( p.getType(), paramElement );
                            }
                            if(value != null) {
                                p.setValue(null, value, Param.UpdateType.Init);
                            }
                            Map<String, String> configOptions = loadConfigurationOptions(paramElement);
                            if(configOptions != null) {
                                p.putAllConfigProperties(configOptions);
                            }
                            sp.putParam(paramElement.getAttribute("suboid"), p);
                        }
                    }
                    else {
                        Param<?> p = loadParam(paramElement.hasAttribute("suboid")?sp.createFullOid(paramElement.getAttribute("suboid")):null, //build full OID for base
                                struct.getParamOwner(), fetcher, paramElement, constraintMap);
                        if(p != null) {
                            if(Boolean.TRUE.equals(struct.getClientProperty("stateless"))) {
                                //we mark this stateless as all members of struct array are stateless
                                p.putClientProperty("stateless", Boolean.TRUE);
                            }
                            p.putClientProperty("element", paramElement);
                            sp.putParam(paramElement.getAttribute("suboid"), p);
                        }
                    }
                }
            }
        }
        return sp;
    }

    private static String[] loadStringArray( Element elem, ISimpleContext context ) {
        if ( elem != null ) {
            NodeList nl = elem.getElementsByTagName( TAG_VALUE );
            Collection<String> retCol = new ArrayList<String>( nl.getLength() );
            for ( int i = 0; i < nl.getLength(); i++ ) {
                retCol.add( StringFixerRegistry.getSingleton().fixID(
                        XMLUtils.getSimpleTextContent( (Element)nl.item( i ) ), context ) );
            }
            return retCol.toArray( new String[retCol.size()] );
        }
        return new String[0];
    }

    /**
     * Gets the data type for an Element representing a parameter definition.
     * 
     * @param elem
     *            The Element to get the data type for.
     * @return The int representing the data type.
     */
    public static int getDType( Element elem ) {
        String type = elem.getAttribute( TAG_TYPE );
        int inttype = getDType( type );
        if ( inttype == -1 ) {
            if ( elem.hasAttribute( TAG_TYPE_INT ) ) {
                return StringParseUtils.parseInt( elem.getAttribute( TAG_TYPE_INT ) );
            }
            else if ( TYPE_BINARY_VALUE.equals( type ) ) {
                return Param.BINARY_DATA_PARAM;
            }
        }
        return inttype;
    }

    /**
     * Gets the data type int for the type string.
     * 
     * @param type
     *            The String containing the data type definition.
     * @return The int representing the data type.
     */
    public static int getDType( String type ) {
        if ( TYPE_INT16.equals( type ) ) {
            return Param.INT16_PARAM;
        }
        else if ( TYPE_INT16_ARRAY.equals( type ) ) {
            return Param.INT16_ARRAY_PARAM;
        }
        else if ( TYPE_INT32.equals( type ) ) {
            return Param.INT32_PARAM;
        }
        else if ( TYPE_INT32_ARRAY.equals( type ) ) {
            return Param.INT32_ARRAY_PARAM;
        }
        else if ( TYPE_STRING.equals( type ) ) {
            return Param.STRING_PARAM;
        }
        else if ( TYPE_STRING_ARRAY.equals( type ) ) {
            return Param.STRING_ARRAY_PARAM;
        }
        else if ( TYPE_FLOAT32.equals( type ) ) {
            return Param.FLOAT32_PARAM;
        }
        else if ( TYPE_FLOAT32_ARRAY.equals( type ) ) {
            return Param.FLOAT32_ARRAY_PARAM;
        }
        return -1;
    }

    /**
     * Detects the type of, and loads, a Constraint from a representative
     * Element.
     * 
     * @param elem
     *            The Element to analyze for constraints. This is the same as an
     *            element with the tag name TAG_PARAM, but this is used to
     *            prevent the tree from needing to be navigated.
     * @param constraintMap
     *            A map containing pre-loaded constraints. This can be null if
     *            no such set of constraints has been loaded.
     * @return The Constraint representing the represented constraint or null if
     *         no such field can be legibly parsed from the element.
     */
    public static Constraint loadConstraint( IExternalObjectFetcher fetcher,
            Element elem,
            Map<String, Constraint> constraintMap,
            ParamOwner owner ) throws IOException {
        return loadConstraint( fetcher, elem, getDType( elem ), constraintMap, owner );
    }

    /**
     * Detects the type of, and loads, a Constraint from a representative
     * Element.
     *
     * @param elem
     *            The Element to analyze for constraints. This is the same as an
     *            element with the tag name TAG_PARAM, but this is used to
     *            prevent the tree from needing to be navigated.
     * @param constraintMap
     *            A map containing pre-loaded constraints. This can be null if
     *            no such set of constraints has been loaded.
     * @return The Constraint representing the represented constraint or null if
     *         no such field can be legibly parsed from the element.
     */
    public static Constraint loadConstraint( IExternalObjectFetcher fetcher, //for EO lookup
                                             Element elem,
                                             int dType,
                                             Map<String, Constraint> constraintMap,
                                             ParamOwner owner ) throws IOException
    {

        if ( !elem.hasAttribute( TAG_CONSTRAINT_TYPE ) ) {
            return null;
        }
        String type = elem.getAttribute( TAG_CONSTRAINT_TYPE );
        if ( CONSTRAINT_ID_REFERENCE.equals( type ) && constraintMap != null ) {
            return constraintMap.get( elem.getAttribute( TAG_CONSTRAINT ) );
        }
        else if ( CONSTRAINT_STRUCT.equals( type ) ) {
        	return loadStructConstraint( elem, constraintMap );
        }
        else if ( CONSTRAINT_STRING_STRING_CHOICE.equals( type ) ) {
        	return loadStringConstraint( elem, constraintMap );
        }
        else {
            int precision = 0;
            if ( elem.hasAttribute( TAG_PRECISION ) ) {
                precision = StringParseUtils.parseInt( elem.getAttribute( TAG_PRECISION ) );
            }
        	return loadNumberConstraint( fetcher, dType, precision, elem, constraintMap, owner );
        }
    }

    /**
     * Detects the type of, and loads, a Constraint from a representative
     * Element.
     *
     * @param elem
     *            The Element to analyze for constraints. This is the same as an
     *            element with the tag name TAG_PARAM, but this is used to
     *            prevent the tree from needing to be navigated.
     * @param constraintMap
     *            A map containing pre-loaded constraints. This can be null if
     *            no such set of constraints has been loaded.
     * @return The Constraint representing the represented constraint or null if
     *         no such field can be legibly parsed from the element.
     */
    public static ConstraintNumber loadNumberConstraint( IExternalObjectFetcher fetcher, //for EO lookup
                                             int dType,
                                             int precision,
                                             Element elem,
                                             Map<String, Constraint> constraintMap,
                                             ParamOwner owner ) throws IOException
    {

        if ( !elem.hasAttribute( TAG_CONSTRAINT_TYPE ) ) {
            return null;
        }
        String type = elem.getAttribute( TAG_CONSTRAINT_TYPE );
        if ( CONSTRAINT_ID_REFERENCE.equals( type ) && constraintMap != null ) {
            Constraint c = constraintMap.get( elem.getAttribute( TAG_CONSTRAINT ) );
            if(c instanceof ConstraintNumber) {
                return (ConstraintNumber)c;
            }
        }

        {//external object lookup
            Integer eoID = null;
            if ( CONSTRAINT_EXTERNAL.contentEquals( type ) && elem.hasAttribute( TAG_CONSTRAINT_ID ) && owner != null) {
                eoID = StringParseUtils.parseInt( elem.getAttribute( TAG_CONSTRAINT_ID ) );
            }
            if ( type.toLowerCase().startsWith( "eo://" ) ) {
                eoID = StringParseUtils.parseInt( type.substring( 5 ) );
            }

            if ( eoID != null ) {
                //load external constraint
                ConstraintMonitor.ConstraintFetchResult result = owner.loadExternalConstraint( eoID, dType, precision );
                if ( result != null && result.getConstraint() instanceof ConstraintNumber ) {
                    return (ConstraintNumber)result.getConstraint();
                }
            }
        }

        if ( CONSTRAINT_INT_NULL.equals( type ) ) {
        	ConstraintIntNull ci = new ConstraintIntNull();
        	ci.setDisplayPrecision(precision);
            return ci;
        }
        else if ( CONSTRAINT_FLOAT_NULL.equals( type ) ) {
        	ConstraintFloatNull ci = new ConstraintFloatNull();
        	ci.setDisplayPrecision(precision);
            return ci;
        }
        else if ( CONSTRAINT_INT_RANGE.equals( type ) || CONSTRAINT_INT_STEP_RANGE.equals( type ) ) {
            String[] cvalues = elem.getAttribute( TAG_CONSTRAINT ).split( "\\Q;\\E" );
            if ( cvalues.length >= 2 ) {
                Integer realMin = ( cvalues[0].toLowerCase().startsWith( "0x" ) )
                        ? StringParseUtils.parseInt( cvalues[0] )
                        : Double.valueOf( cvalues[0] ).intValue();
                Integer realMax = ( cvalues[1].toLowerCase().startsWith( "0x" ) )
                        ? StringParseUtils.parseInt( cvalues[1] )
                        : Double.valueOf( cvalues[1] ).intValue();
                Integer displayMin = realMin;
                Integer displayMax = realMax;
                Integer stepSize = null;
                if ( cvalues.length >= 4 ) {
                    displayMin = Double.valueOf( cvalues[2] ).intValue();
                    displayMax = Double.valueOf( cvalues[3] ).intValue();
                    if ( cvalues.length >= 5 ) {
                        stepSize = Double.valueOf( cvalues[4] ).intValue();
                    }
                }
                else if ( cvalues.length == 3 ) {
                    stepSize = Double.valueOf( cvalues[2] ).intValue();
                }
                ConstraintIntRange cir = new ConstraintIntRange( realMin, realMax, displayMin, displayMax,
                        stepSize );
                cir.setRealPrecision( 0 );
                return cir;
            }
        }
        else if ( CONSTRAINT_FLOAT_RANGE.equals( type ) || CONSTRAINT_FLOAT_STEP_RANGE.equals( type ) ) {
            String[] cvalues = elem.getAttribute( TAG_CONSTRAINT ).split( "\\Q;\\E" );
            if ( cvalues.length >= 2 ) {
            	Float realMin = Float.valueOf(cvalues[0]);
            	Float realMax = Float.valueOf(cvalues[1]);
                Float displayMin = realMin;
                Float displayMax = realMax;
                Float stepSize = null;
                if ( cvalues.length >= 4 ) {
                    displayMin = Float.valueOf( cvalues[2] );
                    displayMax = Float.valueOf( cvalues[3]);
                    if ( cvalues.length >= 5 ) {
                        stepSize = Float.valueOf( cvalues[4] );
                    }
                }
                else if ( cvalues.length == 3 ) {
                    stepSize = Float.valueOf( cvalues[2] );
                }
                ConstraintFloatRange cir = new ConstraintFloatRange( realMin, realMax, displayMin, displayMax,
                        stepSize, precision );
                return cir;
            }
        }
        else if ( CONSTRAINT_INT_CHOICE.equals( type ) ) {
        	ConstraintIntChoice choice = loadChoiceConstraint(elem);
        	if(choice == null) {
        		choice = new ConstraintIntChoice(new NamedChoice[0]);
        	}
            return choice;
        }
        else if ( CONSTRAINT_STRING_CHOICE.equals( type ) ) {
            Constraint c = loadStringConstraint( elem, constraintMap );
            if(c instanceof ConstraintNumber) {
                return (ConstraintNumber)c;
            }
            return null;
        }
        else if ( CONSTRAINT_STRING_STRING_CHOICE.equals( type ) ) {
            Constraint c = loadStringConstraint( elem, constraintMap );
            if(c instanceof ConstraintNumber) {
                return (ConstraintNumber)c;
            }
            return null;
        }
        else if ( CONSTRAINT_ALARM_TABLE.equals( type ) ) {
        	return loadAlarmTable( elem );
        }
        return null;
    }

    /**
     * Loads an AlarmTable from an XML element.
     * 
     * @param elem
     *            The element to load the elements from.
     * @return The loaded AlarmTable.
     */
    public static AlarmTable loadAlarmTable( Element elem ) {
        NodeList nl = elem.getElementsByTagName( TAG_CONSTRAINT );
        Collection<Alarm> retCol = new ArrayList<Alarm>( nl.getLength() );
        for ( int i = 0; i < nl.getLength(); i++ ) {
            int key = StringParseUtils.parseInt( ( (Element) nl.item( i ) ).getAttribute( TAG_KEY ) );
            int severity = StringParseUtils.parseInt( ( (Element) nl.item( i ) ).getAttribute( TAG_SEVERITY ) );
            String description = ( (Element) nl.item( i ) ).getTextContent();
            if ( description != null ) {
                retCol.add( new Alarm( key, severity, description ) );
            }
        }
        if ( retCol.isEmpty() && elem.hasAttribute( TAG_CONSTRAINT ) ) {
			String cValue = elem.getAttribute(TAG_CONSTRAINT);
			if (cValue.endsWith(";"))
				cValue += " ";
			String[] cvalues = cValue.split("\\Q;\\E");

            Alarm[] alarms = new Alarm[ ( cvalues.length + 2 ) / 3 ];
            int counter = 0;
            for ( int i = 0; i < cvalues.length; i += 3 ) {
                int int1 = StringParseUtils.parseInt( cvalues[ i ] );
                int int2 = StringParseUtils.parseInt( cvalues[ i + 1 ] );
                String value = (i + 2 < cvalues.length) ? cvalues[i+2] : "";
                alarms[ counter ] = new Alarm( int1, int2, value.trim() );
                counter++;
            }
            return new AlarmTable( alarms );
        }
        return new AlarmTable( retCol.toArray( new Alarm[retCol.size()] ) );
    }

    /**
     * Loads a ConstraintIntChoice from an XML element.
     * 
     * @param elem
     *            The element to load the elements from.
     * @return The loaded ConstraintIntChoice, or null if none is defined.
     */
    public static ConstraintIntChoice loadChoiceConstraint( Element elem ) {
        NodeList nl = elem.getElementsByTagName( TAG_CONSTRAINT );
        Collection<NamedChoice> retCol = null;
        for ( int i = 0; i < nl.getLength(); i++ ) {
            int key = StringParseUtils.parseInt( ( (Element) nl.item( i ) ).getAttribute( TAG_KEY ) );
            String description = ( (Element) nl.item( i ) ).getTextContent();
            if ( description != null ) {
                if ( retCol == null ) {
                    retCol = new ArrayList<NamedChoice>( nl.getLength() );
                }
                retCol.add( new NamedChoice( key, description ) );
            }
        }
        if ( retCol == null || retCol.isEmpty() ) {
            if ( elem.hasAttribute( TAG_CONSTRAINT ) ) {
				String[] cvalues = elem.getAttribute(TAG_CONSTRAINT).split(
						"\\Q;\\E");
				NamedChoice[] choices = new NamedChoice[(int) Math
						.ceil(cvalues.length / 2.0)];
                int counter = 0;
				for (int i = 0; i < cvalues.length; i += 2) {
					String choiceName = null;
					if (i + 1 >= cvalues.length)
						choiceName = "";
					else
						choiceName = cvalues[i + 1].replace(
								"-com.tallarix-semi-", ";");
					choices[counter] = new NamedChoice(StringParseUtils
							.parseInt(cvalues[i]), choiceName);
                    counter++;
                }
				return new ConstraintIntChoice(choices);
            }
            return null;
        }
        NamedChoice[] nc = retCol.toArray( new NamedChoice[retCol.size()] );
        return new ConstraintIntChoice( nc );
    }

    /**
     * Loads a struct constraint from a declaring Element.
     * 
     * @param elem
     *            The declaring element.
     * @param constraintMap
     *            The map of previously-defined constraints.
     * @return A ConstraintParamMap or null if none is defined.
     */
    public static ConstraintParamMap loadStructConstraint( Element elem, Map<String, Constraint> constraintMap ) {
        if ( !elem.hasAttribute( TAG_CONSTRAINT_TYPE ) ) {
            return null;
        }
        String type = elem.getAttribute( TAG_CONSTRAINT_TYPE );
        if ( CONSTRAINT_ID_REFERENCE.equals( type ) ) {
            if ( constraintMap != null ) {
            	Constraint c = constraintMap.get( elem.getAttribute( TAG_CONSTRAINT ) );
            	if(c instanceof ConstraintParamMap) {
            		return (ConstraintParamMap)c;
            	}
            }
        }
        else if ( CONSTRAINT_STRUCT.equals(type)) {
        	String structName = null;
        	String structID = null;
        	ObjectID templateOid = null;
        	if(elem.hasAttribute( "structtype" )) {
        		structID = elem.getAttribute( "structtype" );
        	}
        	if(elem.hasAttribute( "structname" )) {
        		structName = elem.getAttribute( "structname" );
        	}
        	if(elem.hasAttribute( "templateoid" )) {
        		templateOid = OIDUtils.getFrom(elem.getAttribute( "templateoid" ));
        	}
        	return new ConstraintParamMap(structID, structName, templateOid);
        }
        else {
        	return null;
        }
        return null;
    }

    /**
     * Loads a string constraint from a declaring Element.
     *
     * @param elem
     *            The declaring element.
     * @param constraintMap
     *            The map of previously-defined constraints.
     * @return A ConstraintString or null if none is defined.
     */
    public static ConstraintString loadStringConstraint( Element elem, Map<String, Constraint> constraintMap ) {
        if ( !elem.hasAttribute( TAG_CONSTRAINT_TYPE ) ) {
            return null;
        }
        String type = elem.getAttribute( TAG_CONSTRAINT_TYPE );
        if ( CONSTRAINT_ID_REFERENCE.equals( type ) ) {
            if ( constraintMap != null ) {
                Constraint c = constraintMap.get( elem.getAttribute( TAG_CONSTRAINT ) );
                if(c instanceof ConstraintString) {
                    return (ConstraintString)c;
                }
            }
        }
        else if ( CONSTRAINT_STRING_CHOICE.equals( type ) ) {
            NodeList nl = elem.getElementsByTagName( TAG_CONSTRAINT );
            Collection<String> retCol = new ArrayList<String>( nl.getLength() );
            for ( int i = 0; i < nl.getLength(); i++ ) {
                String description = ( (Element) nl.item( i ) ).getTextContent();
                if ( description != null ) {
                    retCol.add( description );
                }
            }
            if ( retCol.isEmpty() && elem.hasAttribute( TAG_CONSTRAINT ) ) {
                String[] cvalues = elem.getAttribute( TAG_CONSTRAINT ).split( "\\Q;\\E" );
                return new ConstraintStringChoice(cvalues);
            }

            return new ConstraintStringChoice(retCol.toArray( new String[retCol.size()] ));
        }
        else if ( CONSTRAINT_STRING_STRING_CHOICE.equals( type ) ) {
            NodeList nl = elem.getElementsByTagName( TAG_CONSTRAINT );
            Collection<NamedChoice> retCol = null;
            for ( int i = 0; i < nl.getLength(); i++ ) {
                String key = ( (Element) nl.item( i ) ).getAttribute( TAG_KEY );
                String description = ( (Element) nl.item( i ) ).getTextContent();
                if ( description != null ) {
                    if ( retCol == null ) {
                        retCol = new ArrayList<NamedChoice>( nl.getLength() );
                    }
                    retCol.add( new NamedChoice( key, description ) );
                }
            }

            if ( retCol != null ) {
                    return new ConstraintStringStringChoice(
                    		retCol.toArray( new NamedChoice[retCol.size()] ),
                    		"true".equals(elem.getAttribute(TAG_CONSTRAINT_STRICT)));
            }
            return null;
        }
        else {
            return null;
        }
        return null;
    }

    @Override
    public void requestParamChange( Param<?> param, Object val ) throws ParameterEncodingException {
        if ( isReadOnly() ) {
            resetParam( param );
            return;
        }
        param.setValue( this, val, Param.UpdateType.SetResponse );
        if(Boolean.TRUE.equals(param.getClientProperty("stateless"))) {
            return;
        }
        markDirty();
    }

    @Override
    public int getDataSafeEnabledState() {
    	return GearFrame.DS_CODE_UNAVAILABLE;
    }

    @Override
    public boolean isArrayElementSetEnabled() {
        return true;
    }

    @Override
    public void requestParamChange( Param<?> param, int index, Object val ) throws ParameterEncodingException {

        if ( isReadOnly() ) {
            resetParam( param, index );
            return;
        }
        param.setValue( this, val, index, Param.UpdateType.SetResponse );
        if(Boolean.TRUE.equals(param.getClientProperty("stateless"))) {
            return;
        }
        markDirty();
    }

    @Override
    public String getHardwareIdentifier() {
        return null;
    }

    @Override
    public void reboot() throws IOException {
        Runnable myRunnable = new Runnable() {
            @Override
			public void run() {
                try {
                    if ( getFrame() instanceof TestGearFrame ) {
                        ( (TestGearFrame) getFrame() ).reload( getSlot() );
                    }
                    else {
                        setOnline( false );
                        notifyStatusChanged();
                        Thread.sleep( 2000 );
                        setOnline( true );
                        notifyStatusChanged();
                    }
                }
                catch( Exception e ) {
                    // Nothing interesting.
                }
            }
        };
        threads.invokeLater( myRunnable );
    }

    @Override
    public void refreshAll() {
        try {
            reboot();
        }
        catch ( IOException e ) {
            Runnable myRunnable = new Runnable() {
                @Override
				public void run() {
                    try {
                        notifyDeviceChanged();
                    }
                    catch( Exception ess ) {
                        //nop
                    }
                }
            };
            threads.invokeLater( myRunnable );
        }
    }

    @Override
    public void setSlot( int slot ) {
        super.setSlot( slot );
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean rebuildParameter( ObjectID oid ) {
        notifyDeviceChanged();
        return false;
    }

    @Override
    public ExternalObject getExternalObject( int externalOID, boolean storeInCache, boolean forceRefresh )
            throws ExternalObjectException {
        ObjectID oid = OIDUtils.getFrom( externalOID );
        
        {
            //check cache
            ParamTable pTable = getParams();
            if(pTable != null) {
                ExternalObjectTable eoTable = pTable.getExternalObjectTable();
                if(eoTable != null) {
                    ExternalObject eo = eoTable.get(oid);
                    if(eo != null) {
                        //return from cache
                        return eo;
                    }
                }
            }
        }

        try {
            String fileName = "file" + String.valueOf( oid ) + ".carddata";
            GearFrame frame = getFrame();
            if ( frame instanceof TestGearFrame ) {
                File frameFile = null;
                if ( frame instanceof FileGearFrame ) {
                    frameFile = ( (FileGearFrame) frame ).getFrameFile();
                }
                else {
                    if ( frame instanceof FileCollectionGearFrame ) {
                        frameFile = ( (FileCollectionGearFrame) frame ).getSlotFile( getSlot() );
                    }
                }
                if ( frameFile == null ) {
                    return null;
                }
                File uploadFile = new File( frameFile.getParentFile(), fileName );
                if ( !uploadFile.exists() ) {
                    throw new ExternalObjectException( oid,
                            "Unable to load file " + uploadFile.getPath() );
                }
                BufferedInputStream bis = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream( uploadFile );
                    bis = new BufferedInputStream( fis );
                    byte[] bytes = new byte[(int)uploadFile.length()];
                    int amtRead = 0;
                    while ( amtRead < bytes.length ) {
                        int amtReadThisTime = bis.read( bytes, amtRead, bytes.length - amtRead );
                        if ( amtReadThisTime < 0 ) { break; }
                        amtRead += amtReadThisTime;
                    }
                    bis.close();
                    bis = null;
                    fis.close();
                    fis = null;

                    ExternalObject obj = new ExternalObject( oid );
                    obj.setBytes( bytes, 2 );
                    return obj;
                }
                finally {
                    if ( bis != null ) {
                        try {
                            bis.close();
                        }
                        catch ( Exception e ) {
                            //Do nothing on close error.
                        }
                    }
                    if ( fis != null ) {
                        try {
                            fis.close();
                        }
                        catch ( Exception e ) {
                            //Do nothing on close error.
                        }
                    }
                }
            }
            return null;
        }
        catch ( Exception e ) {
            if ( e instanceof ExternalObjectException ) { throw (ExternalObjectException) e; }
            if ( !JavaInfoUtils.isJava5() ) {
                throw new ExternalObjectException( oid, e );
            }
            else {
                throw new ExternalObjectException( oid, e.getMessage() );
            }
        }
    }

    @Override
    public ExternalObject getExternalObject( int oid )
            throws ExternalObjectException {
        return getExternalObject( oid, true, false );
    }

    @Override
    public ExternalObject getExternalObject( int oid, boolean storeInCache ) throws ExternalObjectException {
        return getExternalObject( oid, storeInCache, true );
    }

    @Override
    public ICacheableInfoFactory getCache( boolean createIfNull ) {
        if(cache != null) {
            return cache;
        }
    	return super.getCache(createIfNull);
    }

    @Override
    public String getPrimaryIdentifier() {
    	if(primaryIdOverride != null) {
    		return primaryIdOverride;
    	}
    	return super.getPrimaryIdentifier();
    }

    public void setPrimaryIdentifier(String primaryIdentifier) {
    	if(primaryIdentifier != null) {
    		primaryIdOverride = primaryIdentifier;
    	}
    }

    @Override
    public void close() {
        synchronized(saveMutex) {
            if(!isClosed() && isAutoSave() && isDirty()) {
                save();
            }
            super.close();
        }
    }

    @Override
    public boolean save() {
        if(isClosed()) {
            return false;
        }
        if(isSaveableRoot()) {
            boolean result = false;
            boolean wasDirty = false;
            synchronized(saveMutex) {
                if(isClosed()) {
                    return false;
                }
                // Cleared before the dump, so a change made meanwhile marks the device dirty again.
                wasDirty = dirty;
                dirty = false;
                result = DeviceSaver.dumpDevice(sourceFile, this, cache != null);
                if(!result && wasDirty) {
                    dirty = true;
                }
            }
            if(result) {
                if(wasDirty && !isDirty()) {
                    notifyPropertyUpdated(false, "dirtyState", Boolean.TRUE, Boolean.FALSE);
                }
                return true;
            }
            return false;
        }
        if(getFrame() instanceof ISaveableDevice) {
            return ((ISaveableDevice) getFrame()).save();
        }
        return false;
    }

    @Override
    public boolean isDirty() {
        if(isSaveableRoot()) {
            return dirty;
        }
        if(getFrame() instanceof ISaveableDevice) {
            return ((ISaveableDevice)getFrame()).isDirty();
        }
        return dirty;
    }

    public boolean markClean() {
        if(isSaveableRoot()) {
        	boolean oldDirty = isDirty();
            dirty = false;
            if(!oldDirty == isDirty()) {
            	notifyPropertyUpdated(false, "dirtyState", oldDirty, isDirty());
            }
            return isDirty();
        }
        return false;
    }

    @Override
    public boolean markDirty() {
        if(isSaveableRoot()) {
        	boolean oldDirty = isDirty();
            dirty = true;
            if(!oldDirty == isDirty()) {
            	notifyPropertyUpdated(false, "dirtyState", oldDirty, isDirty());
            }
            return isDirty();
        }
        if(getFrame() instanceof ISaveableDevice) {
            return ((ISaveableDevice)getFrame()).markDirty();
        }
        return false;
    }

    @Override
    public boolean isSaveableRoot() {
        if(sourceFile != null) {
            return true;
        }
        return false;
    }

	@Override
	protected void clearCache(boolean all) {
		//Don't clear cache on offline devices
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public boolean isUploadDisabled() {
		return true;
	}

	@Override
	public IQueueThread getUpdateNotificationThread() {
		return threads;
	}
}
