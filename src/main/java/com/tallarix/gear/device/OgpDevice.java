/*
 * Models one OGP device card, from packet handling through parameter updates to user edits.
 * packetReceived tracks liveness and boot state, records responses for an in-progress build, and
 * routes value reports, boot notices and traps to handlers. Parameter values and traps are
 * processed on a queued processor thread. That thread updates the live table and, while initDevice
 * is building, tmpParamTable, which is guarded by paramSyncObject. requestParamChange queues user
 * edits, and serviceDevice drains them one per call by sending each request and applying the
 * reply; refreshAll clears the initialized flag and starts a fresh response queue.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.PooledQueueThread;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.ogp.OgpCmdSender;
import com.tallarix.gear.ogp.OgpExternalObjectFetcher;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpPacketHandler;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpRequest;
import com.tallarix.gear.ogp.OgpResponse;
import com.tallarix.gear.ogp.OgpTypes;
import com.tallarix.gear.ogp.OgpValueSerializer;
import com.tallarix.gear.ogp.ParamChangeQueue;
import com.tallarix.gear.ogp.ParamChangeRequest;
import com.tallarix.gear.ogp.ParamChangeResponse;
import com.tallarix.gear.ogp.ParamValueRequest;
import com.tallarix.gear.ogp.StartInitBlastResponse;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A class representing an OGP protocol device card.
 * 
 */
public class OgpDevice extends AbstractMonitoredDevice implements OgpPacketHandler {

    /**
     * maximum number of times that we will try to initialize a device before giving
     * up
     */
    public static final int MAX_FAILED_INITS = 5;

    /**
     * used to send commands to and physically interface with the device
     */
    private OgpCmdSender sender;

    /**
     * Performs necessary high level interface
     */
    private DeviceLink dlink;

    /**
     * Wall-clock millis of the last received packet, starting at construction time; tickOnline and
     * initDevice compare it with getDeviceTimeout() to take the device offline. Volatile so other
     * threads read the latest time.
     */
    private volatile long lastPacketTime = 0;

    /**
     * Most recent packet, reported together with the last sent command whenever an exception is
     * logged to the debug info.
     */
    private volatile OgpPacket lastPacket = null;

    private static Logger cat = LoggerFactory.getLogger(OgpDevice.class);

    /**
     * Set when initDevice installs the software-load-failure page and cleared at the start of each
     * initDevice; while set, a repeated DEVICE_BOOT packet renames the device without calling
     * refreshAll.
     */
    private boolean errorPageVisible = false;

    /**
     * Set by a DEVICE_BOOT packet that arrives while it is clear. It is cleared by any OK
     * response, by a boot trap, or by an unsolicited packet other than boot or print, which also
     * calls refreshAll. While it is set, initDevice skips the normal build and installs the
     * load-failure page.
     */
    private boolean deviceBootIssue = false;

    /**
     * Consecutive initDevice failures, reset to zero on success; once it reaches MAX_FAILED_INITS
     * the failure page is installed instead of taking the device offline.
     */
    private int failedInitCount = 0;

    /**
     * Queue thread on which applyParamChange decoding and processTrap work run, so that work is
     * not done inside packetReceived.
     */
    private IQueueThread packetProcessorThread;

    /**
     * User edits waiting to be sent; applyParamChange checks it so that a report from the device
     * does not overwrite a value that is still queued.
     */
    private ParamChangeQueue changes = new ParamChangeQueue();

    /**
     * True while initDevice runs, so packets are handled before initialized is set.
     */
    private volatile boolean isInInit = false;

    private volatile boolean initialized = false;

    /**
     * Copy-on-write so that adding or removing a listener during a notification loop does not
     * disturb the iteration.
     */
    private List<OgpDeviceDebugListener> debugListeners = new CopyOnWriteArrayList<OgpDeviceDebugListener>();

    /**
     * Handlers that receive every packet that passes the closed check, after this class has
     * processed it.
     */
    private List<OgpPacketHandler> allPacketListeners = new CopyOnWriteArrayList<OgpPacketHandler>();

    /**
     * Table being built by initDevice, non-null only during a build; while it is set,
     * applyParamChange, rebuildParameter and processTrap apply their work to it. Read and written
     * under paramSyncObject.
     */
    private ParamTable tmpParamTable = null;

    /**
     * Created anew by each normal initDevice; serves external objects and shares initRecList, so
     * refreshAll hands it the new queue.
     */
    private OgpExternalObjectFetcher fetcher = null;

    /**
     * Lock object for every read and write of tmpParamTable.
     */
    private Object paramSyncObject = new Object();

    /**
     * Responses collected while not yet initialized, handed to DeviceLink.buildDevice and the
     * fetcher. invalidateInitCache nulls it, which stops recording; refreshAll, failed inits and
     * the next initDevice recreate it.
     */
    private volatile ConcurrentLinkedQueue<OgpPacket> initRecList = new ConcurrentLinkedQueue<OgpPacket>();

    /**
     * Converts parameter values to and from the byte form used in change requests and value
     * packets.
     */
    private OgpValueSerializer serializer = new OgpValueSerializer();

    public OgpDevice(OgpPort port, GearFrame frame, int srcaddr, int devaddr, int slotnum) {
        super(slotnum, frame);
        this.packetProcessorThread = new PooledQueueThread(threadPool);
        this.setArrayElementSetAnabled(false);
        // The timeout clock starts at construction rather than zero, so a new device is not taken
        // offline on the first tickOnline.
        this.lastPacketTime = System.currentTimeMillis();
        this.sender = new OgpCmdSender(port, srcaddr, devaddr);
        this.dlink = new DeviceLink(this, sender);
        // Monitoring starts last, after sender and dlink exist.
        this.startDeviceMonitor();
    }

    public void setPort(OgpPort port) {
        this.sender.setFramePort(port);
    }

    /**
     * Always returns false without storing the parameter.
     */
    public boolean putParam(Param<?> p) {
        return false;
    }

    /**
     * Queues decoding of a value packet onto the processor thread. requestedValue holds the bytes
     * the user asked for, or null for unsolicited reports. Packets are dropped when the device is
     * neither initialized nor initializing.
     */
    protected void applyParamChange(final OgpPacket packet, final byte[] requestedValue) {

        if (!initialized && !isInInit)
            return;

        packetProcessorThread.invokeLater(new Runnable() {
            public void run() {
                // The packet goes to the live table and also to any table under construction, so a
                // value arriving mid-build is kept when the new table replaces the old.
                if (isInitialized())
                    applyParamChange(packet, getParams(), requestedValue);

                if (tmpParamTable != null) {
                    synchronized (paramSyncObject) {
                        applyParamChange(packet, tmpParamTable, requestedValue);
                    }
                }
            }
        });
    }

    /**
     * Decodes a value packet read in this order: return code byte, OID, an optional 16-bit index
     * for element packets, a length or skip byte, then the value bytes. Stale packets are ignored.
     * So are values that arrive while a change is pending, when they are unsolicited or equal to
     * the requested bytes. The update marker is checked and set under the param's own lock, and
     * setValue runs after that lock is released.
     */
    private void applyParamChange(OgpPacket packet, ParamTable paramTable, byte[] requestedValue) {
        if (paramTable == null)
            return;
        OgpInputStream ogpInput = null;
        try {
            ogpInput = packet.getInputStream();
            int rc = ogpInput.readUnsignedByte();
            // Non-OK replies carry no value and are ignored.
            if (rc == OgpResponse.RESPONSE_OK) { // check rc
                ObjectID oid = null;
                // REPORT_PARAM_S and types 233, 234, 236 and 237 carry the OID as a string; every
                // other type carries an unsigned 16-bit number.
                switch (packet.getType()) {
                case OgpTypes.REPORT_PARAM_S:
                case 233:
                case 234:
                case 236:
                case 237:
                    oid = OIDUtils.getFrom(ogpInput.readString());
                    break;
                default:
                    oid = OIDUtils.getFrom(ogpInput.readUnsignedShort());
                    break;
                }

                Param<?> param = paramTable.get(oid);
                if (param != null) {
                    int index = OgpResponse.INDEX_ENTIRE_ARRAY;
                    byte[] data = null;
                    boolean doUpdate = false;
                    Param.UpdateType updateType = Param.UpdateType.Unknown;
                    // Classifies the update passed to setValue; types not listed here stay
                    // Unknown.
                    switch (packet.getType()) {
                    case OgpTypes.REPORT_PARAM:
                    case OgpTypes.REPORT_PARAM_S:
                        updateType = Param.UpdateType.Report;
                        break;
                    case 202:
                    case 205:
                    case 234:
                    case 237:
                        updateType = Param.UpdateType.SetResponse;
                        break;
                    case 201:
                    case 204:
                    case 233:
                    case 236:
                        updateType = Param.UpdateType.GetResponse;
                        break;

                    default:
                        break;
                    }
                    synchronized (param) {
                        // array element packets carry an index
                        if (204 == packet.getType()
                                || 205 == packet.getType()
                                || 236 == packet.getType()
                                || 237 == packet.getType()) {
                            index = ogpInput.readUnsignedShort();

                            // A marker that compares greater than this packet's ID means a newer
                            // packet has already set this element, so the older one is dropped.
                            if (param.getUpdateMarker(index).compareTo(packet.getPacketID()) > 0)
                                return;
                        } else {
                            if (param.getUpdateMarker().compareTo(packet.getPacketID()) > 0)
                                return;
                        }
                        int dataLength = 0;
                        // String values carry a one-byte length; other types skip one byte and
                        // take all remaining bytes as the value.
                        if (param.getType() == Param.STRING_PARAM) {
                            dataLength = ogpInput.readUnsignedByte();
                        } else {
                            ogpInput.skip(1);
                            dataLength = ogpInput.available();
                        }
                        data = new byte[dataLength];
                        ogpInput.readFully(data);
                        // index changes only when read from an element packet; a non-negative
                        // index selects the per-element pending check, marker and setValue.
                        if (index >= 0) {
                            // While a change for this OID and index is queued, an unsolicited
                            // report (requestedValue null) or a reply equal to the requested bytes
                            // is dropped. A reply whose bytes differ from the request is applied.
                            if (changes.isChangePending(param.getOid(), index)
                                    && (requestedValue == null || Arrays.equals(requestedValue, data)))
                                return;
                            // The marker is recorded before the value is set, so an older packet
                            // processed later sees it and is skipped.
                            param.setUpdateMarker(this, packet.getPacketID(), index);
                        } else {
                            if (changes.isChangePending(param.getOid())
                                    && (requestedValue == null || Arrays.equals(requestedValue, data)))
                                return;
                            param.setUpdateMarker(this, packet.getPacketID());
                        }
                        doUpdate = true;
                        paramValueUpdated(param);
                    }

                    // The value is decoded and applied outside the param lock, as an element or as
                    // the whole array.
                    if (doUpdate && data != null) {
                        if (index >= 0)
                            param.setValue(this, serializer.elementFromBytes(param, data), index, updateType);
                        else
                            param.setValue(this, serializer.arrayFromBytes(param, data), updateType);
                    }
                }
            }
        }

        catch (Exception any) {
            // Any decoding failure, such as a short packet, is logged at debug level and the
            // packet is dropped.
            cat.debug("Exception applying param change: (" + packet.toString() + ")", any);
        } finally {
            if (ogpInput != null)
                try {
                    ogpInput.close();
                } catch (IOException ioex) {
                }
        }
    }

    /**
     * Fallback for traps and rebuilds that cannot be handled piece by piece: runs a full
     * refreshAll.
     */
    private void notifyRefreshThread() {
        refreshAll();
    }

    @Override
    public void packetReceived(OgpPacket packet) {
        // Closed devices ignore packets entirely, including listener notification.
        if (isClosed())
            return;

        // Takes a local copy because invalidateInitCache and refreshAll can replace the field.
        // Before initialization, responses are recorded for the build. Afterwards, a response
        // invalidates the whole init cache, which nulls initRecList, so later responses are not
        // recorded.
        Collection<OgpPacket> recList = initRecList;
        if (recList != null && packet.isResponse()) {
            if (this.isInitialized()) {
                invalidateInitCache();
            } else {
                recList.add(packet);
            }
        }

        this.lastPacket = packet;
        // Captured before the timestamp update, so notifyStatusChanged fires only on an
        // offline-to-online transition.
        boolean wasOnline = isOnline();
        this.lastPacketTime = System.currentTimeMillis();

        // True when the sender matched this packet as the reply to its own request; such packets
        // skip the value switch below, because the sending code applies them itself, as
        // serviceDevice does.
        boolean isResponse = this.getCmdSender().testResponse(packet);

        if ((packet.getType() & OgpTypes.RESPONSE_FLAG) != 0) {
            // Type 206 is parsed as a StartInitBlastResponse, and DeviceLink is told when it
            // reports the blast complete.
            if (packet.getType() == 206) {
                try {
                    StartInitBlastResponse resp = new StartInitBlastResponse(packet);
                    if (resp.isResponseOk()) {
                        if (resp.isBlastComplete()) {
                            this.getDeviceLink().blastComplete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (OgpResponse.getReturnCode(packet) == OgpResponse.RESPONSE_OK) {
                deviceBootIssue = false;
            }
        } else {
            // An unsolicited packet other than boot or print after a boot issue shows the device
            // is running, so the issue is cleared and the device refreshed.
            if ((packet.getType() != OgpTypes.DEVICE_BOOT) && (packet.getType() != OgpTypes.PRINT_MESSAGE)) {
                if (deviceBootIssue) {
                    deviceBootIssue = false;
                    this.refreshAll();
                }
            }
        }

        // Unsolicited packets are always dispatched; responses are dispatched only when the sender
        // did not claim them, or when the device is initialized or initializing.
        if (((packet.getType() & OgpTypes.RESPONSE_FLAG) == 0) || isResponse || initialized || isInInit) {

            switch (packet.getType()) {
            case OgpTypes.PRINT_MESSAGE:
                notifyDebugListeners(packet);
                break;

            case OgpTypes.REPORT_PARAM:
            case OgpTypes.REPORT_PARAM_S:
                applyParamChange(packet, null);
                break;

            // A first DEVICE_BOOT only sets deviceBootIssue. A second one while it is still set
            // renames the device to the content text up to the first space, so "X100 v2" gives
            // "X100", and refreshes unless the error page is showing.
            case OgpTypes.DEVICE_BOOT:
                if (deviceBootIssue) {
                    String msg = packet.getContentString(0);
                    int blank = msg.indexOf(' ');
                    if (blank < 0)
                        blank = msg.length();
                    setBaseName(msg.substring(0, blank));
                    if (!errorPageVisible)
                        this.refreshAll();
                } else {
                    deviceBootIssue = true;
                }
                break;

            case 201:
            case 204:
            case 202:
            case 205:
            case 234:
            case 237:
            case 233:
            case 236:
                // Replies claimed by the sender are skipped here to avoid applying them twice.
                if (!isResponse)
                    applyParamChange(packet, null);
                break;

            case 193:
            case 194:
                // Content byte 1 equal to 0x10 triggers updateAlarmStatus; anything else,
                // including content shorter than two bytes, sets an upgrade warning.
                if ((packet.getContentLength() >= 2) && (packet.getContent()[1] == (byte) 0x10))
                    this.updateAlarmStatus();
                else
                    this.setAlarmStatus(Alarm.WARNING, "Upgrade in progress");
                break;

            case OgpTypes.REPORT_TRAP: {
                boolean valueSet = false;
                int intValue = 0;
                byte[] value = packet.getContent();
                // The first content byte is the trap ID; a trap with empty content is ignored.
                if (value.length > 0) {
                    intValue = value[0] & 0xFF;
                    valueSet = true;
                }
                if (valueSet) {
                    this.processTrap(intValue, packet);
                }
            }
                break;

            default:
                break;
            }
        }

        this.notifyAllPacketListeners(packet);
        // Any packet marks the device online.
        if (!this.isOnline())
            setOnline(true);
        if (!wasOnline)
            this.notifyStatusChanged();
    }

    /**
     * Re-requests one parameter and swaps it into the table under construction if one exists,
     * otherwise into the live table; a null result removes the OID. Property listeners are
     * notified only when the live table changed, and the old Param is told what replaced it. On
     * any exception it calls notifyRefreshThread and returns false.
     */
    public boolean rebuildParameter(ObjectID oid) {
        try {
            Param<?> param = null;
            ParamTable tableToUse = null;
            tableToUse = getParams();
            if (tableToUse != null)
                param = tableToUse.get(oid);

            // When a build is running, both the table and the old param come from tmpParamTable.
            synchronized (paramSyncObject) {
                if (tmpParamTable != null) {
                    param = tmpParamTable.get(oid);
                    tableToUse = tmpParamTable;
                }
            }

            Param<?> p = this.getDeviceLink().requestAndBuildParam(oid, tableToUse.getExternalObjectTable());
            if (p != null)
                tableToUse.put(p);
            else
                tableToUse.remove(oid);

            if (tableToUse == this.getParams()) {
                this.notifyPropertyUpdated(true, "Param", param, p);
            }

            if (param != null) {
                param.paramReplaced(p);
            }

            return true;
        } catch (Exception e) {
            notifyRefreshThread();
        }

        return false;
    }

    /**
     * Re-fetches only the choice list of a parameter. A result of 1 tells the caller to rebuild
     * the whole parameter. Otherwise the result of replaceConstraint is returned, which
     * processTrap handles: 2 leads to paramReplaced, and other values are ignored.
     */
    protected int rebuildParamChoices(Param<?> param) throws IOException {
        ParamTable pTable = this.getParams();
        if (param == null || pTable == null) {
            return 1;
        }

        Constraint oldConstraint = param.getConstraint();
        if (oldConstraint == null) {
            return 1;
        }

        ConstraintMonitor.ConstraintFetchResult newConstraint = null;

        if (oldConstraint.getType() != Constraint.CHOICE_CONSTRAINT
                && oldConstraint.getType() != Constraint.CHOICE_LONG_CONSTRAINT
                && oldConstraint.getType() != Constraint.STRING_CHOICE) {
            // only these constraint types can be refetched on their own
            return 1;
        }

        newConstraint = this.getDeviceLink().requestParamConstraint(param.getOid(),
                pTable.getExternalObjectTable());

        // The refetched constraint must exist and have the same type as the old one; otherwise a
        // full rebuild is requested.
        if (newConstraint == null || newConstraint.getConstraint() == null
                || oldConstraint.getType() != newConstraint.getConstraint().getType())

        {
            return 1;
        }

        // Options from the fetch are copied onto the param before the constraint is swapped.
        param.putAllConfigProperties(newConstraint.getParameterOptions());
        return param.replaceConstraint(oldConstraint, newConstraint.getConstraint());
    }

    /**
     * Runs only on the processor thread: a call from another thread re-queues itself with the same
     * arguments and returns. Handles boot, parameter change, menu change, external object change,
     * element reveal/hide/reload and rebuild-all-UI traps. Any exception is reported and falls
     * back to a full refresh.
     */
    protected void processTrap(final int trapID, final OgpPacket packet) {
        if (!this.packetProcessorThread.isInQueueThread()) {
            this.packetProcessorThread.invokeLater(new Runnable() {
                public void run() {
                    processTrap(trapID, packet);
                }
            });

            return;
        } // else we're in right thread so keep going.

        OgpInputStream is = null;
        try {
            is = new OgpInputStream(new ByteArrayInputStream(packet.getContent()));

            // Skips the trap ID byte, already passed in as trapID.
            is.readUnsignedByte();

            // A boot trap clears the boot issue and reinitializes.
            if (trapID == OgpTypes.TRAP_VALUE_BOOT) {
                deviceBootIssue = false;
                refreshAll();
            } else if (trapID == OgpTypes.TRAP_VALUE_PARAM_CHANGE
                    || trapID == OgpTypes.TRAP_VALUE_PARAM_S_CHANGE) {
                ObjectID oid = null;

                // The two parameter-change traps differ only in whether the OID is numeric or a
                // string.
                if (trapID == OgpTypes.TRAP_VALUE_PARAM_CHANGE)
                    oid = OIDUtils.getFrom(is.readUnsignedShort());// oid
                else
                    oid = OIDUtils.getFrom(is.readString());// oid

                Param<?> param = null;
                ParamTable tableToUse = null;
                tableToUse = getParams();
                if (tableToUse != null)
                    param = tableToUse.get(oid);

                // A table under construction takes the update in place of the live table.
                synchronized (paramSyncObject) {
                    if (tmpParamTable != null) {
                        param = tmpParamTable.get(oid);
                        tableToUse = tmpParamTable;
                    }
                }

                if (param != null) {
                    int changeType = is.readUnsignedByte();

                    // Read-only and read-write changes set access directly; a descriptor change
                    // invalidates the cache for that OID and rebuilds; unknown change types
                    // refresh everything.
                    switch (changeType) {
                    case OgpTypes.P_TRAP_READ_ONLY:
                        param.setAccess(Param.ACCESS_READ_ONLY);
                        break;
                    case OgpTypes.P_TRAP_READ_WRITE:
                        param.setAccess(Param.ACCESS_WRITE);
                        break;
                    case OgpTypes.P_TRAP_DESCRIPTOR:
                        // descriptor change
                        invalidateInitCache(oid);

                        // The descriptor part is optional; when absent, the whole parameter is
                        // rebuilt.
                        int descriptorPart = OgpTypes.PD_TRAP_EVERYTHING;
                        if (is.available() > 0) {
                            descriptorPart = is.readUnsignedShort();
                        }

                        switch (descriptorPart) {
                        case OgpTypes.PD_TRAP_CHOICES:
                            // choices only
                            int rebuildChoices = this.rebuildParamChoices(param);
                            // 1 means choices could not be refetched alone, so the whole parameter
                            // is rebuilt; 2 notifies listeners by replacing the param with itself.
                            switch (rebuildChoices) {
                            case 1:
                                this.rebuildParameter(oid);
                                break;
                            case 2:
                                param.paramReplaced(param);
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            // reparse the whole parameter
                            this.rebuildParameter(oid);
                            break;

                        }
                        break;
                    default:
                        this.notifyRefreshThread();
                    }
                } else
                    this.notifyRefreshThread();

            } else if (trapID == OgpTypes.TRAP_VALUE_MENU_CHANGE) {
                int menuGroup = is.readUnsignedByte();
                int subMenu = is.readUnsignedByte();

                // Group in the high byte, sub-menu in the low byte: group 2 and sub-menu 5 give
                // 0x0205, or 517.
                int menuID = (menuGroup << 8) | subMenu;

                int changeType = is.readUnsignedByte();

                DeviceMenu dMenu = null;
                // Only status and config menu groups are handled; any other group, or an unknown
                // menu, triggers a full refresh.
                if (menuGroup == DeviceMenu.MENU_ID_STATUS) {
                    dMenu = this.getStatusMenu();
                } else if (menuGroup == DeviceMenu.MENU_ID_CONFIG) {
                    dMenu = this.getConfigMenu();
                }

                if (dMenu != null) {
                    OidMenu menu = dMenu.getMenu(menuID);
                    if (menu != null) {
                        // Change types 0 to 2 set the menu state; 3 re-requests the sub-menu and
                        // swaps it in; anything else refreshes.
                        switch (changeType) {
                        case 0:
                            menu.setState(OidMenu.STATE_HIDDEN);
                            break;
                        case 1:
                            menu.setState(OidMenu.STATE_DISABLED);

                            break;
                        case 2:
                            menu.setState(OidMenu.STATE_NORMAL);
                            break;
                        case 3:
                            // refresh menu

                            try {
                                // The init cache is invalidated before the sub-menu is
                                // re-requested; any failure falls back to a full refresh.
                                this.invalidateInitCache();
                                OidMenu newMenu = this.getDeviceLink().requestSubMenu(menuID, dMenu, this);
                                dMenu.replaceMenu(menu, newMenu);
                            }

                            catch (Exception e) {
                                this.notifyRefreshThread();
                            }
                            break;
                        default:
                            this.notifyRefreshThread();
                        }
                    } else {
                        notifyRefreshThread();
                    }
                } else {
                    notifyRefreshThread();
                }
            } else if (trapID == OgpTypes.TRAP_VALUE_EXTOBJ_CHANGE) {
                // 16-bit external object ID followed by one byte that is read and discarded.
                int oid = is.readUnsignedShort();
                is.readUnsignedByte();

                this.invalidateInitCache();
                ExternalObject eo = null;
                ParamTable tableToUse = null;
                tableToUse = getParams();
                if (tableToUse != null) {
                    ExternalObjectTable eoTable = tableToUse.getExternalObjectTable();
                    if (eoTable != null) {
                        eo = eoTable.get(OIDUtils.getFrom(oid));
                    }
                }

                synchronized (paramSyncObject) {
                    if (tmpParamTable != null) {
                        eo = tmpParamTable.getExternalObjectTable().get(OIDUtils.getFrom(oid));
                        tableToUse = tmpParamTable;
                    }
                }

                // An object with listeners is revalidated against this device; otherwise it is
                // only invalidated. Listeners are notified either way, with the numeric ID as the
                // new value.
                if (eo != null) {
                    if (eo.hasListeners()) {
                        eo.revalidate(this);
                    } else {
                        eo.invalidate();
                    }
                }

                this.notifyPropertyUpdated(false, "EO_CHANGED", "", oid);
            }

            else if (trapID == OgpTypes.TRAP_VALUE_REVEAL_ELEMENT) {
                // The rest of the content is a sequence of strings; an empty list sends no
                // notification.
                List<String> ids = new LinkedList<String>();
                while (is.available() > 0) {
                    ids.add(is.readString());
                }

                if (ids.size() > 0)
                    this.notifyPropertyUpdated(false, "ElementReveal", null,
                            ids.toArray(new String[ids.size()]));
            }

            else if (trapID == OgpTypes.TRAP_VALUE_HIDE_ELEMENT) {
                List<String> ids = new LinkedList<String>();
                while (is.available() > 0) {
                    ids.add(is.readString());
                }

                if (ids.size() > 0)
                    this.notifyPropertyUpdated(false, "ElementHide", null,
                            ids.toArray(new String[ids.size()]));
            }

            else if (trapID == OgpTypes.TRAP_VALUE_RELOAD_ELEMENT) {
                List<String> ids = new LinkedList<String>();
                while (is.available() > 0) {
                    ids.add(is.readString());
                }

                if (ids.size() > 0)
                    this.notifyPropertyUpdated(false, "ElementReload", null,
                            ids.toArray(new String[ids.size()]));
            }

            else if (trapID == OgpTypes.TRAP_REBUILD_ALL_UI) {
                // This trap only notifies that the device changed.
                this.notifyDeviceChanged();
            }
        }

        catch (Exception any) {
            // Debug info may be absent, in which case the exception is only followed by a refresh.
            IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
            if (bugInfo != null) {
                bugInfo.reportException(
                        this.getCmdSender().getLastCommandSent(), this.lastPacket,
                        "Exception processing trap for " + this.getSlotName() + ": " + this.getBaseName() + " on "
                                + this.getOwnerName(),
                        any);
            }
            this.notifyRefreshThread();
        }

        finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception ioex) {
                }
        }
    }

    protected void invalidateInitCache() {
        this.invalidateInitCache(null);
    }

    /**
     * Stops response recording by nulling initRecList, and drops DeviceLink's cache for the given
     * OID, or all of it when null. Only a full invalidation, with a null OID, clears the fetcher's
     * cache. The fetcher is read into a local so the null check and the call use the same object.
     */
    protected void invalidateInitCache(ObjectID oid) {
        DeviceLink dl = this.getDeviceLink();
        if (dl != null) {
            this.initRecList = null;
            dl.destroyCache(oid);
        }
        OgpExternalObjectFetcher localFetcher = this.fetcher;
        if (oid == null && localFetcher != null) {
            localFetcher.destroyCache();
        }
    }

    protected DeviceLink getDeviceLink() {
        return this.dlink;
    }

    public OgpCmdSender getCmdSender() {
        return sender;
    }

    /**
     * No-op hook, called under the param's lock from applyParamChange just before the value is
     * set.
     */
    protected void paramValueUpdated(Param<?> param) {
        return;
    }

    /**
     * No-op hook, called after a successful initDevice and from refreshAll.
     */
    protected void updatePort() {
    }

    /**
     * Clears initialized; if it was set, DeviceLink is told the blast is complete. A fresh
     * recording queue is created and handed to the current fetcher, then service is requested and
     * device-changed listeners are notified.
     */
    @Override
    public void refreshAll() {
        boolean wasInit = initialized;
        initialized = false;
        if (wasInit) {
            DeviceLink dl = this.getDeviceLink();
            if (dl != null) {
                dl.blastComplete();
            }
        }

        this.initRecList = new ConcurrentLinkedQueue<OgpPacket>();
        OgpExternalObjectFetcher localFetcher = this.fetcher;
        if (localFetcher != null) {
            localFetcher.setRecList(initRecList);
        }

        updatePort();
        notifyServiceNeeded();
        this.notifyDeviceChanged();
    }

    public void reboot() throws IOException {
        getDeviceLink().requestReboot();
    }

    /**
     * Ends any DeviceLink blast state before the base class stops the device.
     */
    protected void stopDevice() {
        DeviceLink dl = this.getDeviceLink();
        if (dl != null) {
            dl.blastComplete();
        }
        super.stopDevice();
    }

    public OgpPacket send(OgpRequest req) throws IOException {
        return getCmdSender().send(req);
    }

    private String repNull(String str) {
        return ((str == null) ? "" : str);
    }

    /**
     * Builds the device's parameter table. Returns at once if the device is closed or offline, and
     * goes offline instead if no packet arrived within the device timeout. On an OgpGearFrame, the
     * build runs under the frame's init lock and publishes the new table as tmpParamTable so that
     * concurrent packets and traps land in it. DeviceLink then builds it from recorded responses,
     * and the table is installed. After MAX_FAILED_INITS failures or a boot issue, a failure page
     * is installed instead.
     */
    public void initDevice() {
        if (isClosed() || !isOnline()) {
            return;
        }

        // Queued edits are discarded at the start of every initialization attempt.
        changes.clear();

        long deviceTimeout = getDeviceTimeout();
        if (deviceTimeout > 0) {
            // With a 10000 ms timeout and a last packet 12000 ms ago, the device goes offline and
            // no build is attempted.
            if (isOnline() && (System.currentTimeMillis() - this.lastPacketTime) > deviceTimeout) {
                setOnline(false);
                notifyStatusChanged();
                return;
            }
        }
        errorPageVisible = false;
        Exception exception = null;
        // initialize parameters from OGP device
        long initStart = System.currentTimeMillis();
        // Starts true because only an OgpGearFrame takes a lock; the catch block uses it to
        // release the lock exactly once.
        boolean released = true;
        try {
            if (getFrame() instanceof OgpGearFrame) {
                ((OgpGearFrame) getFrame()).takeInitLock();
                released = false;
            }

            isInInit = true;

            // With a boot issue nothing is built; the failure page below is used.
            if (!deviceBootIssue) {
                // initRecList may have been nulled by invalidateInitCache.
                if (initRecList == null) {
                    initRecList = new ConcurrentLinkedQueue<OgpPacket>();
                }

                ExternalObjectTable eot = new ExternalObjectTable();
                ParamTable paramTable = new ParamTable(this);
                paramTable.setExternalObjectTable(eot);

                OgpExternalObjectFetcher fetcher = new OgpExternalObjectFetcher(getDeviceLink(), this, eot,
                        initRecList);

                this.fetcher = fetcher;

                // this element gets fixed up later once the device has been
                // build
                synchronized (paramSyncObject) {
                    tmpParamTable = paramTable;
                }
                getDeviceLink().buildDevice(this, paramTable, fetcher, this.initRecList);

                setParams(paramTable);

                // initialized is set and the frame lock released before super.doInitDevice runs.
                initialized = true;

                if (getFrame() instanceof OgpGearFrame) {
                    ((OgpGearFrame) getFrame()).releaseInitLock();
                    released = true;
                }

                super.doInitDevice();

                failedInitCount = 0;
                IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
                if (bugInfo != null) {
                    bugInfo.addToAvgInitTime(System.currentTimeMillis() - initStart);
                }

                this.updatePort();
            }

        } catch (Exception any) {
            if (!released && getFrame() instanceof OgpGearFrame) {
                ((OgpGearFrame) getFrame()).releaseInitLock();
                released = true;
            }
            exception = any;
            IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
            if (bugInfo != null) {
                bugInfo.reportException(
                        this.getCmdSender().getLastCommandSent(), this.lastPacket,
                        "Exception on initialization for " + this.getSlotName() + ": " + this.getBaseName() + " on "
                                + this.getOwnerName(),
                        any);
                bugInfo.addToFailedInits();
            }

            // Failures below the limit take the device offline with a fresh queue: with
            // MAX_FAILED_INITS of 5, failures 1 to 4 do so. The fifth leaves it online and falls
            // through to the failure page.
            if (++failedInitCount < MAX_FAILED_INITS) {
                initialized = false;
                initRecList = new ConcurrentLinkedQueue<OgpPacket>();
                setOnline(false);
            }
            this.notifyStatusChanged();

            if (cat.isDebugEnabled()) {
                cat.debug("Exception initializing device: " + repNull(getDeviceName()) + " ("
                        + repNull(this.getFrame().getName()) + " " + repNull(this.getSlotName()) + ")", any);
            }
        }
        // Installs a minimal table and menus holding only a help-text parameter, plus the product
        // name and name override when they can be fetched, and raises a SEVERE alarm.
        if (deviceBootIssue || (failedInitCount >= MAX_FAILED_INITS)) {
            ParamTable pt = new ParamTable(this);

            DeviceMenu statMenu = new DeviceMenu("", this, DeviceMenu.MENU_ID_STATUS);
            this.setParams(pt);
            this.setStatusMenu(statMenu);
            this.setConfigMenu(new DeviceMenu("", this, DeviceMenu.MENU_ID_CONFIG));

            String cardStatusText = null;
            String helpText = null;

            if (deviceBootIssue) {
                errorPageVisible = true;

                cardStatusText = "Software load failed";
                helpText = "&nbsp;This device is unable to load its "
                        + "software.  Please attempt the following:&nbsp;" + "<ul>" + "<li>Reboot the device</li>"
                        + "<li>Upload device software</li><li>Obtain a software upgrade</li>" + "</ul>"
                        + "&nbsp;If your device is still unable to initialize, please "
                        + "contact your vendor for support.&nbsp;";
            } else {
                String exceptionMessage = "";
                if (exception != null && exception.getLocalizedMessage() != null) {
                    // "&" is escaped first so the entities added afterwards are not escaped again;
                    // newlines become line breaks.
                    exceptionMessage = "<br/>" + exception.getLocalizedMessage().replace("&", "&amp;")
                            .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br/>");
                }

                cardStatusText = "Device initialization failed";
                helpText = "&nbsp;Error initializing card.  Please check the following conditions:&nbsp;" + "<ul>"
                        + "<li>Is the card connected and communicating?</li>"
                        + "<li>Is a software update available for the card?</li>"
                        + "<li>Is an update available for DashBoard?</li>" + "</ul>"
                        + "&nbsp;If your device is still unable to initialize, please "
                        + "contact your vendor for support.&nbsp;" + exceptionMessage;

                Param<?> prodNameParam;
                try {
                    // If either request throws IOException, nothing fetched here is added and the
                    // table keeps only the help parameter.
                    prodNameParam = this.getDeviceLink().requestAndBuildParam(OIDUtils.getFrom(CommonOids.PRODUCT_NAME),
                            pt.getExternalObjectTable());
                    Param<?> nameOverrideParam = this.getDeviceLink()
                            .requestAndBuildParam(OIDUtils.getFrom(CommonOids.NAME_OVERRIDE), pt.getExternalObjectTable());
                    if (prodNameParam != null) {
                        pt.put(prodNameParam);
                    }

                    if (nameOverrideParam != null) {
                        pt.put(nameOverrideParam);
                    }
                } catch (IOException e) {
                }
            }

            // Help text is shown as a read-only rich-text label with OID -1, referenced by the
            // single Status menu.
            Param<String> ps = new ParamString(this, "Help", OIDUtils.getFrom(-1), Param.ACCESS_READ_ONLY, Param.STRING_PARAM, ParamString.WIDGET_RICH_TEXT_LABEL,
                    new String[] { helpText }, 0, 0);
            pt.put(ps);

            OidMenu oidMenu = new OidMenu("Status", 1, 1, statMenu,
                    new ObjectID[] { ps.getOid() }, OidMenu.STATE_NORMAL, null);
            statMenu.addMenu(oidMenu);

            // The failure page counts as initialized and online, so packets keep being handled
            // while the SEVERE alarm shows the failure.
            this.invalidateInitCache();
            initialized = true;
            setOnline(true);

            super.doInitDevice();

            setAlarmStatus(Alarm.SEVERE, cardStatusText);
            this.notifyStatusChanged();
        }
        // Cleared in every outcome, so later traps and rebuilds go to the live table.
        synchronized (paramSyncObject) {
            tmpParamTable = null;
        }
        isInInit = false;
    }

    @Override
    public void close() {
        super.close();
        removeAllDebugListeners();
        removeAllAllPacketListeners();
        removeAllSendListeners();
    }

    /**
     * On a read-only device the param is reset instead of queued; otherwise the serialized value
     * is queued for serviceDevice to send.
     */
    public void requestParamChange(Param<?> param, Object value) throws ParameterEncodingException {
        if (isReadOnly()) {
            resetParam(param);
            return;
        }
        changes.put(new ParamChangeRequest(param.getOid(), param.getType(), serializer.arrayToBytes(param, value)));
        notifyServiceNeeded();
    }

    /**
     * Same as the whole-value form, but the request carries an element index and element bytes.
     */
    public void requestParamChange(Param<?> param, int index, Object value) throws ParameterEncodingException {
        if (isReadOnly()) {
            resetParam(param, index);
            return;
        }
        changes.put(new ParamChangeRequest(param.getOid(), param.getType(), index,
                serializer.elementToBytes(param, value)));
        notifyServiceNeeded();
    }

    /**
     * Only OgpDeviceDebugListener2 instances receive init progress; an exception from one listener
     * is logged and the rest still run.
     */
    public void notifyDebugInitListeners(int progress, int total, ObjectID currentOID) {
        if (this.debugListeners.isEmpty()) {
            return;
        }

        for (OgpDeviceDebugListener l : this.debugListeners) {
            try {
                if (l instanceof OgpDeviceDebugListener2) {
                    ((OgpDeviceDebugListener2) l).initUpdate(progress, total, currentOID);
                }
            } catch (Exception e) {
                cat.error("Exception thrown in debug listener", e);
            }

        }
    }

    /**
     * Forwards print-message packets; each listener's exception is logged without stopping the
     * loop.
     */
    protected void notifyDebugListeners(OgpPacket packet) {
        if (this.debugListeners.isEmpty()) {
            return;
        }

        for (OgpDeviceDebugListener l : this.debugListeners) {
            try {
                l.debugMessageReceived(packet);
            } catch (Exception e) {
                cat.error("Exception thrown in debug listener", e);
            }

        }
    }

    public void addDebugListener(OgpDeviceDebugListener deviceDebugListener) {
        if (!this.isClosed()) {
            this.debugListeners.add(deviceDebugListener);
        }
    }

    public void removeDebugListener(OgpDeviceDebugListener deviceDebugListener) {
        this.debugListeners.remove(deviceDebugListener);
    }

    /**
     * Replaces the list rather than clearing it; a loop already running finishes over the old
     * list.
     */
    public void removeAllDebugListeners() {
        this.debugListeners = new CopyOnWriteArrayList<OgpDeviceDebugListener>();
    }

    public void addSendListener(OgpCmdSendListener deviceDebugListener) {
        if (!this.isClosed()) {
            this.getCmdSender().addSendListener(deviceDebugListener);
        }
    }

    public void removeSendListener(OgpCmdSendListener deviceDebugListener) {
        this.getCmdSender().removeSendListener(deviceDebugListener);
    }

    public void removeAllSendListeners() {
        this.getCmdSender().removeAllSendListeners();
    }

    /**
     * Each handler's exception is logged so that one failing handler does not block the others.
     */
    protected void notifyAllPacketListeners(OgpPacket packet) {
        if (this.allPacketListeners.isEmpty()) {
            return;
        }

        for (OgpPacketHandler handler : this.allPacketListeners) {
            try {
                handler.packetReceived(packet);
            } catch (Exception e) {
                cat.error("Exception thrown in all packet listener", e);
            }

        }
    }

    public void addAllPacketListener(OgpPacketHandler allListener) {
        if (!this.isClosed()) {
            this.allPacketListeners.add(allListener);
        }
    }

    public void removeAllPacketListener(OgpPacketHandler allListener) {
        this.allPacketListeners.remove(allListener);
    }

    public void removeAllAllPacketListeners() {
        this.allPacketListeners = new CopyOnWriteArrayList<OgpPacketHandler>();
    }

    /**
     * Goes offline and refreshes when online and silent for longer than the timeout; a timeout of
     * zero or less disables the check. Returns the resulting online state.
     */
    public boolean tickOnline() {
        if (isOnline()) {
            long deviceTimeout = getDeviceTimeout();
            if (deviceTimeout > 0) {
                if ((System.currentTimeMillis() - this.lastPacketTime) > deviceTimeout) {
                    setOnline(false);
                    this.refreshAll();
                    this.notifyStatusChanged();
                }
            }
        }

        return isOnline();
    }

    /**
     * Sends at most one queued change per call. Returns true when a change was sent and its reply
     * applied. Returns false when offline, when nothing is queued, or when the send failed, which
     * reports the error and calls refreshAll.
     */
    public boolean serviceDevice() {
        if (isOnline()) {

            tickOnline();

            try {

                ParamChangeRequest pv = changes.get(20);
                if (pv == null) {
                    return false;
                }

                OgpPacket packet = send(pv);
                ParamChangeResponse resp = null;
                // The response is parsed with an index only for element changes, matching how the
                // request was built.
                if (pv.getIndex() == OgpRequest.INDEX_ENTIRE_ARRAY) {
                    resp = new ParamChangeResponse(packet, pv.getMsgType());
                } else {
                    resp = new ParamChangeResponse(packet, pv.getMsgType(), pv.getIndex());
                }
                // An OK reply is applied directly. On a non-OK reply the current value is read
                // back with ParamValueRequest and applied, with the requested bytes still passed
                // for the pending-change check.
                if (resp.isResponseOk()) {
                    this.applyParamChange(packet, pv.getDataBytes());
                } else {
                    packet = this.send(new ParamValueRequest(pv.getOid()));
                    this.applyParamChange(packet, pv.getDataBytes());
                }
                return true;
            }

            catch (Exception any) {
                IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
                if (bugInfo != null) {
                    bugInfo.reportException(
                            this.getCmdSender().getLastCommandSent(), this.lastPacket,
                            "Exception servicing device " + this.getSlotName() + ": " + this.getBaseName() + " on "
                                    + this.getOwnerName(),
                            any);
                }
                this.refreshAll();
            }
        }

        return false;
    }

    /**
     * Going offline while open reports how long the device was silent; a transition from offline
     * to online requests service.
     */
    @Override
    public void setOnline(boolean online) {
        boolean wasOnline = isOnline();
        if (!online && !isClosed()) {
            IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
            if (bugInfo != null) {
                bugInfo.reportMessage("Setting " + this.getSlotName() + ": " + this.getBaseName() + " on "
                        + this.getOwnerName() + " offline after " + (System.currentTimeMillis() - this.lastPacketTime)
                        + "(ms) of inactivity.");
            }
        }

        super.setOnline(online);
        if (online && !wasOnline && !isClosed())
            this.notifyServiceNeeded();
    }

    public boolean isInInit() {
        return this.isInInit;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public OgpPacket getTLastPacket() {
        return this.lastPacket;
    }

    public long getLastPacketTime() {
        return this.lastPacketTime;
    }

    /**
     * All three lookups return null until a successful build has created a fetcher.
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh)
            throws ExternalObjectException {
        if (this.fetcher != null) {
            return fetcher.getExternalObject(oid, storeInCache, forceRefresh);
        }

        return null;
    }

    @Override
    public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
        if (this.fetcher != null) {
            return fetcher.getExternalObject(oid);
        }

        return null;
    }

    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        if (this.fetcher != null) {
            return fetcher.getExternalObject(oid, storeInCache);
        }

        return null;
    }

    @Override
    public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj, int dataType,
            int precision) {
        return DeviceLink.loadExternalConstraint(extObj, dataType, precision);
    }

    /**
     * Lookup failures print the stack trace and return null instead of propagating.
     */
    @Override
    public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID, int dType, int precision) {
        try {
            ExternalObject ext = getExternalObject(eoID.intValue());
            return DeviceLink.loadExternalConstraint(ext, dType, precision);
        } catch (ExternalObjectException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ConstraintMonitor.ConstraintFetchResult deserializeConstraint(ExternalObject extObj, int dType,
            int precision) {
        return DeviceLink.loadExternalConstraint(extObj, dType, precision);
    }
}
