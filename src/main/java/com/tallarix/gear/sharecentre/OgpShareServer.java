/*
 * Shares local devices with OGP clients over TCP. `run` accepts connections on the configured port
 * and starts one reader thread per connection. Each reader thread passes every packet it reads to
 * `processIncomingPacket`, which dispatches by packet type to a `write...` or `handle...` method.
 * Each of those finds the target device from the destination address minus 0x10 and answers on the
 * same port. Each shared device is wrapped in a `SharedDevice` listener that pushes parameter
 * changes and device-change traps to every connection through `spamEveryone`, and a timer sends a
 * periodic text command the same way. Sharing a device starts the server if it is not running, and
 * unsharing the last one closes it. Connections, shares and partially sent external objects sit in
 * concurrent collections, used by the accept thread, the reader threads, the timer and the device
 * listeners.
 */
package com.tallarix.gear.sharecentre;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.ObjectChoice;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.ogp.IVirtualSocket;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpResponse;
import com.tallarix.gear.ogp.OgpSocketPort;
import com.tallarix.gear.ogp.OgpTypes;
import com.tallarix.gear.ogp.OgpValueSerializer;
import com.tallarix.gear.ogp.ParamChangeRequest;
import com.tallarix.gear.ogp.VirtualSocketWrapper;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Serves as the `Runnable` for the accept loop. The base class provides `getSharedDevice`,
 * `getSharedDevices` and `unshareDevice`, which this class uses to map between virtual slots and
 * devices.
 */
public class OgpShareServer extends AbstractGearProxyServer implements Runnable {

    /**
     * External objects that were sent only in part, keyed by the connection that asked for them. A
     * connection's list is dropped whenever that connection is closed or removed, so cached bytes
     * never outlive their client.
     */
    private Map<OgpSocketPort, Collection<ExternalObjectSend>> externalObjects = new ConcurrentHashMap<OgpSocketPort, Collection<ExternalObjectSend>>();
    /**
     * Instance created lazily by `getInstance`; other instances can still be built directly
     * through the public constructor.
     */
    private static OgpShareServer shared;

    /**
     * Caches one external object's full byte image while a client fetches it fragment by fragment.
     * `writeExternalObject` finds an entry again by its id together with its device, compared by
     * identity.
     */
    private class ExternalObjectSend {
        private Device device;
        private int externalObjectID;
        private byte[] externalObject;

        public ExternalObjectSend(Device device, int id, byte[] externalObject) {
            this.device = device;
            this.externalObjectID = id;
            this.externalObject = externalObject;
        }

        public Device getDevice() {
            return device;
        }

        public int getExternalObjectID() {
            return externalObjectID;
        }

        public byte[] getExternalObject() {
            return externalObject;
        }
    }

    /**
     * Links one shared device to its virtual slot. It forwards the device's parameter and device
     * events to every OGP connection until `close` detaches it.
     */
    private class SharedDevice implements ParamListener, DeviceListener {

        private Integer virtualSlot;
        private Device device;

        /**
         * Registering both listeners here means a `SharedDevice` starts reporting as soon as it is
         * built, before it is even placed in `privateShareMap`.
         */
        public SharedDevice(Integer slot, Device dev) {
            this.virtualSlot = slot;
            this.device = dev;

            device.addDeviceListener(this);
            device.addAllParamChangeListener(this);
        }

        /**
         * Removes itself from the share map and unregisters both listeners. After this, changes on
         * the device are no longer broadcast.
         */
        public void close() {
            privateShareMap.remove(device);

            device.removeDeviceListener(this);
            device.removeAllParamChangeListener(this);
        }

        /**
         * Param listener
         */
        @Override
        public void paramChanged(Param<?> param) {
            // Struct parameters have no OGP encoding here, so they are logged and skipped rather
            // than sent.
            if (param instanceof ParamStruct) {
                System.out.println("Unable to report \"" + param.getOid() + "\" to OGP");
                return;
            }
            try {
                // An encoding failure is only printed; the change is then lost for every connected
                // client.
                reportParam(virtualSlot, param);
            } catch (ParameterEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void statusChanged(Device device) {
            // We don't care
        }

        /**
         * Device listener
         */
        @Override
        public void deviceChanged(Device device) {
            // Announces the change as a boot trap, sent from the slot's address (slot plus 16), so
            // clients treat the device as restarted.
            OgpPacket packet = new OgpPacket(virtualSlot + 16, 2, (byte)OgpTypes.REPORT_TRAP, new byte[]{OgpTypes.TRAP_VALUE_BOOT});
            spamEveryone(packet);
        }

        @Override
        public void deviceClosed(Device device) {
            // Hands the slot to the base class's `unshareDevice`; no more traffic is sent for this
            // device from here on.
            unshareDevice(virtualSlot);
        }
    }

    /**
     * The first call creates a server on port 5253, and every later call returns that same object.
     * Creating it does not start listening; `start` or a share does that.
     */
    public static OgpShareServer getInstance() {
        if (shared == null) {
            shared = new OgpShareServer(5253);
        }
        return shared;
    }

    /**
     * The current listening socket. `run` compares its own copy against this field to tell whether
     * it has been replaced or cleared.
     */
    private volatile ServerSocket socket;
    /**
     * Cleared by `close` and set again by `start`. The accept loop and `isRunning` both read it
     * from other threads, hence `volatile`.
     */
    private volatile boolean alive = true;
    private volatile Thread runThread = null;
    private int port;
    /**
     * Every open client connection. A copy-on-write list lets `spamEveryone` and the reader
     * threads iterate while others add or remove entries.
     */
    private Collection<OgpSocketPort> connections = new CopyOnWriteArrayList<OgpSocketPort>();
    /**
     * Maps each shared `Device` to its listener wrapper. `reallyUnshareDevice` closes the server
     * once this map is empty.
     */
    private Map<Device, SharedDevice> privateShareMap = new ConcurrentHashMap<Device, SharedDevice>();
    /**
     * Periodic broadcaster created by `start` and cancelled by `close`.
     */
    private Timer timer;
    private OgpValueSerializer serializer = new OgpValueSerializer();
    /**
     * When true, `writeNumParams` adds a link to the device definition external object (id 0xFF00)
     * to its reply.
     */
    private boolean sendOGDFile = true;
    /**
     * Largest chunk of an external object sent per fragment: 0x4000, which is 16384 bytes.
     */
    private int maxEOBytes = 0x4000;

    public OgpShareServer(int port) {
        super();
        this.port = port;
    }

    public boolean isClosed() {
        return !alive;
    }

    /**
     * True only when the server has not been closed and its accept thread is still alive. A server
     * whose thread died after an accept error therefore counts as not running.
     */
    public boolean isRunning() {
        if (alive && runThread != null && runThread.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shuts everything down: it stops the timer, closes the listening socket, closes each
     * connection and each `SharedDevice`, then clears the caches. `alive` is cleared first so the
     * accept loop and later calls to `close` stop at once.
     */
    public void close() {
        if (!alive) {
            return;
        }
        alive = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Closing the socket makes a blocked `accept` throw. Because the field is then set to
        // null, `run` sees that its socket was replaced and does not call `close` again.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
        }
        // Closing a port also ends its reader thread's loop, and that thread's `finally` block
        // removes it from the collections too.
        for (OgpSocketPort player : connections) {
            player.close();
        }
        // `SharedDevice.close` removes its own entry from `privateShareMap` during this loop; the
        // concurrent map allows that.
        for (SharedDevice sd : privateShareMap.values()) {
            sd.close();
        }
        externalObjects.clear();
        connections.clear();
    }

    /**
     * Makes the server live again. It binds a new `ServerSocket` and accept thread only if no
     * accept thread is alive or no socket exists, and it creates the timer only if none exists.
     * Calling it again on a running server only sets `alive`.
     */
    public void start() throws IOException {
        alive = true;
        // A daemon accept thread does not keep the JVM alive on its own.
        if (runThread == null || !runThread.isAlive() || socket == null) {
            socket = new ServerSocket(port);

            runThread = new Thread(this, "OGP Share Server");
            runThread.setDaemon(true);
            runThread.start();
        }

        if (timer == null) {
            timer = new Timer();
            // Starts right away and repeats every 5000 ms.
            timer.scheduleAtFixedRate(new TimerTask() {

                public void run() {
                    ObjectChoice[] entries = getSharedDevices();
                    for (ObjectChoice entry : entries) {
                        // Only online devices are sent the command. The address is the device's
                        // slot number plus 0x10, for example slot 3 gives address 19.
                        if ( ((Device)entry.getObject()).isOnline()) {
                            int dest = entry.getIntValue() + 0x10;
                            // Two bytes: the letter A followed by a zero byte left at its default
                            // value.
                            byte[] content = new byte[2];
                            content[0] = 65; // A
                            OgpPacket packet = new OgpPacket(dest, 2, (byte)OgpTypes.TEXT_COMMAND, content);
                            spamEveryone(packet);
                        }
                    }
                }

            }, 0, 5000);
        }
    }

    /**
     * Main packet server.
     */
    public void run() {
        // The loop keeps a local copy of the socket. Once `close` or `start` swaps the field, this
        // loop exits, and only the current accept thread keeps serving.
        ServerSocket serverSocket = socket;
        while (alive && serverSocket == socket) {
            try {
                // Blocks until a client connects or the socket is closed.
                final Socket sock = serverSocket.accept();
                IVirtualSocket vSock = new VirtualSocketWrapper(sock);
                // Wraps the accepted socket as a port that always returns this same socket and
                // never opens a new one. Address and port come straight from the TCP peer.
                final OgpSocketPort socketPort = new OgpSocketPort() {

                    protected IVirtualSocket getSocket(boolean attemptCreation) throws IOException {
                        return vSock;
                    }

                    public String getAddress() {
                        return sock.getInetAddress().getHostAddress();
                    }

                    public int getPortNum() {
                        return sock.getPort();
                    }

                    /**
                     * The accepted socket is used as-is, so there is nothing to test.
                     */
                    protected void testSocket() throws IOException {
                    }
                };
                // The port must be initialised before it is made visible in `connections`, where
                // broadcasts can write to it.
                socketPort.init();
                connections.add(socketPort);

                // One daemon reader thread per client. It reads packets with a 1000 ms timeout, so
                // it can notice at least once a second that the port was closed or removed from
                // `connections`.
                Thread serverThread = new Thread(new Runnable() {

                    public void run() {
                        try {
                            System.out.println("Start Listening: " + connections.size());
                            // The port opens on its own thread, so the first read comes before the check.
                            do {
                                try {
                                    // A null result means no packet arrived within the timeout,
                                    // and the loop just checks again.
                                    OgpPacket readMe = socketPort.read(1000);
                                    if (readMe != null) {
                                        processIncomingPacket(readMe, socketPort);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Any I/O error ends this client; the `finally` block below
                                    // does the cleanup.
                                    return;
                                }
                            } while (socketPort.isOpen() && connections.contains(socketPort));
                        } finally {
                            System.out.println("Thread Death: " + connections.size());
                            // Cleans up however the loop ended: it closes the port, discards the
                            // client's pending external objects and removes it from broadcasts.
                            socketPort.close();
                            externalObjects.remove(socketPort);
                            connections.remove(socketPort);
                        }
                    }});
                serverThread.setDaemon(true);
                serverThread.setName("Message RX Thread For: " + socketPort.getAddress() + ":" + socketPort.getPortNum());
                serverThread.start();
            } catch (IOException e) {
                // If the failed socket is still the current one, the error is treated as fatal and
                // the whole server is closed. If the socket was already replaced or cleared by
                // `close`, the loop simply exits.
                if (serverSocket == socket) {
                    close();
                }
            }
        }
    }

    /**
     * Wraps the device, which starts its event forwarding, stores it, and starts the server if it
     * is not running yet. A failure to bind the port is only printed, so the device stays recorded
     * as shared.
     */
    protected void reallyShareDevice(Integer slot, Device dev) {
        privateShareMap.put(dev, new SharedDevice(slot, dev));
        if (!isRunning()) {
            try {
                start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detaches the device's listener if it was shared. When no shared devices remain, the whole
     * server is closed, including all client connections.
     */
    protected void reallyUnshareDevice(Integer slot, Device dev) {
        SharedDevice sd = privateShareMap.remove(dev);
        if (sd != null) {
            sd.close();
        }

        if (privateShareMap.isEmpty()) {
            close();
        }
    }

    /**
     * Sends one packet to every connected client and silently ignores a null packet. A client
     * whose write fails is closed and removed, along with its pending external objects, and the
     * remaining clients still get the packet.
     */
    public void spamEveryone(OgpPacket packet) {
        if (packet == null) {
            return;
        }
        // Iterates over a snapshot array so that removing a failed port inside the loop cannot
        // upset the iteration.
        for (Object port : connections.toArray()) {
            try {
                ((OgpSocketPort) port).write(packet);
            } catch (IOException ex) {
                ex.printStackTrace();
                ((OgpSocketPort) port).close();
                externalObjects.remove(port);
                connections.remove(port);
            }
        }
    }

    /**
     * Broadcasts a parameter's full current value to all clients, sent from the address `slot`
     * plus 0x10. A parameter with an integer OID is sent as `REPORT_PARAM`; otherwise it uses the
     * string form `REPORT_PARAM_S`. Struct parameters are skipped without any message.
     */
    public void reportParam(int slot, Param<?> p) throws ParameterEncodingException {

        if (p instanceof ParamStruct) {
            return;
        }

        // The value is serialised as the whole array form, even for single-valued parameters, and
        // wrapped in the same layout as a change request.
        ParamChangeRequest pcr = new ParamChangeRequest(p.getOid(), p.getType(), serializer.arrayToBytes(p, p.getValue()));
        OgpPacket packet = new OgpPacket(slot + 0x10, 2, p.getOid().hasIntOID() ? (byte)OgpTypes.REPORT_PARAM : (byte)OgpTypes.REPORT_PARAM_S, pcr.getContent());
        spamEveryone(packet);
    }

    /**
     * Routes one client packet by type. Each handler replies on the same port with the type plus
     * `RESPONSE_FLAG`, and with the device address and the requester's address in the same order
     * as the request. Encoding errors are rethrown as `IOException`, which ends the reader thread
     * for that client.
     */
    public void processIncomingPacket(OgpPacket packet, OgpSocketPort port) throws IOException {
        try {
            switch (packet.getType()) {
            // Init
                case (byte) OgpTypes.GET_NUMPARAMS:
                    writeNumParams(packet, port);
                    break;
                case (byte) OgpTypes.GET_PARAM_OIDS_S:
                case (byte) OgpTypes.GET_PARAM_OIDS:
                    writeOIDs(packet, port);
                    break;
                case (byte) OgpTypes.GET_DESCRIPTOR_S:
                case (byte) OgpTypes.GET_DESCRIPTOR:
                    writeDescriptor(packet, port);
                    break;
                // Get value
                case (byte) OgpTypes.GET_PARAM_VALUE:
                case (byte) OgpTypes.GET_ARRAY_ELEMENT:
                case (byte) OgpTypes.GET_PARAM_VALUE_S:
                case (byte) OgpTypes.GET_ARRAY_ELEMENT_S:
                    writeValue(packet, port);
                    break;
                // Param Change Request
                case (byte) OgpTypes.SET_PARAM_ABS:
                case (byte) OgpTypes.SET_ARRAY_ELEMENT:
                case (byte) OgpTypes.SET_PARAM_ABS_S:
                case (byte) OgpTypes.SET_ARRAY_ELEMENT_S:
                    handleParamChangeRequest(packet, port);
                    break;
                // Menu stuff
                case (byte) OgpTypes.GET_MENUSET_NAME:
                case (byte) OgpTypes.GET_MENU_COUNT:
                    writeMenuGroup(packet, port);
                    break;
                case (byte) OgpTypes.GET_MENU_NAME:
                case (byte) OgpTypes.GET_MENU_OIDS:
                case (byte) OgpTypes.GET_MENU_STATE:
                case (byte) OgpTypes.GET_MENU_OIDS_S:
                    writeSubMenu(packet, port);
                    break;
                case (byte) OgpTypes.GET_EXTENRAL_OBJECT:
                    writeExternalObject(packet, port);
                    break;
                default:
                    // Unsupported type: echo back with an error status.
                    byte[] retContent = packet.getContent();
                    // Puts the unsupported status into the first byte of the array from
                    // `getContent` and sends that array back under the request's type with the
                    // response flag.
                    retContent[0] = (byte) OgpResponse.RESPONSE_UNSUPPORTED;
                    port.write(new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG,
                            retContent));
                    break;
            }
        } catch (ParameterEncodingException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Answers a get-value request with: OK status, the OID in the form the request used, the index
     * for array-element requests, a length byte, and then the serialised value. If the device,
     * parameter table, OID or parameter cannot be found, no reply is sent.
     */
    protected void writeValue(OgpPacket packet, OgpSocketPort port) throws IOException, ParameterEncodingException {
        // Packets address devices at their slot plus 0x10, so address 0x13 refers to slot 3.
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }
        ParamTable pTable = destDevice.getParams();
        if (pTable == null) {
            return;
        }

        OgpInputStream is = packet.getInputStream();
        // Skips the first content byte; every handler does the same before reading its fields.
        is.skip(1);
        // The two integer-OID request types carry an unsigned 16-bit id; the two string-OID types
        // carry a string, and both are turned into an `ObjectID`.
        ObjectID oid = OIDUtils.getFrom(packet.getType() == OgpTypes.GET_PARAM_VALUE || packet.getType() == OgpTypes.GET_ARRAY_ELEMENT ? is.readUnsignedShort() : is.readString());
        if (oid == null) {
            return;
        }

        Param<?> param = pTable.get(oid);
        if (param == null) {
            return;
        }

        // An index of -1 means the whole value. Only the two array-element types read a 16-bit
        // index, so the index range is 0 to 65535.
        int index = -1;
        if (packet.getType() == OgpTypes.GET_ARRAY_ELEMENT || packet.getType() == OgpTypes.GET_ARRAY_ELEMENT_S) {
            index = is.readUnsignedShort();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(OgpResponse.RESPONSE_OK);
        // Passes true for the string-OID request types, so the reply echoes the OID in the same
        // form it was asked in.
        dos.write(oid.getOIDBytes(packet.getType() == OgpTypes.GET_PARAM_VALUE_S
            || packet.getType() == OgpTypes.GET_ARRAY_ELEMENT_S));
        if (index >= 0) {
            dos.writeShort(index);
        }

        // Reserves a one-byte length field that is filled in once the value size is known.
        int lengthPosition = bos.size();
        dos.writeByte(0);

        if (index >= 0) {
            dos.write(serializer.elementToBytes(param, param.getValue(index)));
        } else {
            dos.write(serializer.arrayToBytes(param, param.getValue()));
        }

        byte[] responseBytes = bos.toByteArray();
        // The length is the number of bytes after the length field. For example, a 4-byte value
        // gives 4, and a 300-byte value wraps to 44 because of the cast to byte.
        responseBytes[lengthPosition] = (byte) (responseBytes.length - lengthPosition - 1);

        OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, responseBytes);
        port.write(responePacket);
    }

    /**
     * Answers per-menu queries. The first two content bytes select the menu group (0 status, 1
     * config, 2 extra) and the sub-menu. The reply carries a status, those two bytes, and then
     * data that depends on the request type. An unknown group or menu gets status 1 and no data.
     */
    protected void writeSubMenu(OgpPacket packet, OgpSocketPort port) throws IOException {
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }
        ParamTable pTable = destDevice.getParams();
        if (pTable == null) {
            return;
        }

        OgpInputStream is = packet.getInputStream();
        is.skip(1);
        OidMenu oidMenu = null;
        DeviceMenu devMenu = null;
        // Reads the same two bytes twice: first as one 16-bit menu id, then, after `reset`, as
        // group and sub-menu. Group 1 with sub-menu 3 therefore gives menu id 0x0103, which is
        // 259.
        is.mark(2);
        int menuID = is.readUnsignedShort();
        is.reset();
        int menuGroup = is.readUnsignedByte();
        int subMenu = is.readUnsignedByte();
        if (menuGroup == 0) {
            devMenu = destDevice.getStatusMenu();
        } else if (menuGroup == 1) {
            devMenu = destDevice.getConfigMenu();
        } else if (menuGroup == 2) {
            devMenu = destDevice.getExtraMenu();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // `getMenu` is passed the combined id, not just the sub-menu number.
        if (devMenu != null) {
            oidMenu = devMenu.getMenu(menuID);
            if (oidMenu != null) {
                dos.writeByte(OgpResponse.RESPONSE_OK);
            } else {
                dos.writeByte(1);
            }
        } else {
            dos.writeByte(1);
        }

        dos.writeByte(menuGroup);
        dos.writeByte(subMenu);
        byte[] responseBytes = null;

        if (oidMenu != null) {
            // Name reply: the name as a length byte (length plus 1) followed by UTF-8 bytes and a
            // zero, then the static menu id as a short, then the layout data in the same string
            // form or a single zero byte when there is none.
            if (packet.getType() == OgpTypes.GET_MENU_NAME) {
                byte[] nameBytes = oidMenu.getName().getBytes("UTF-8");
                dos.writeByte(nameBytes.length + 1);
                dos.write(nameBytes);
                dos.writeByte(0);
                dos.writeShort(oidMenu.getStaticMenuID());

                // The OID count is added only when at least one of the menu's OIDs is a string
                // OID; menus with only integer OIDs leave it out.
                boolean hasStrings = false;
                for (ObjectID oid : oidMenu.getOids()) {
                    if (oid.hasStringOID()) {
                        hasStrings = true;
                        break;
                    }
                }
                String layoutURL = oidMenu.getRawLayoutData();
                if (layoutURL != null && !layoutURL.isEmpty()) {
                    nameBytes = layoutURL.getBytes("UTF-8");
                    dos.writeByte(nameBytes.length + 1);
                    dos.write(nameBytes);
                    dos.writeByte(0);
                } else {
                    dos.writeByte(0);
                }
                if (hasStrings) {
                    dos.writeShort(oidMenu.getOids().length);
                }
            } else if (packet.getType() == OgpTypes.GET_MENU_STATE) {
                // The state is written as a single byte, keeping only its low eight bits.
                dos.writeByte(oidMenu.getState());
            } else if (packet.getType() == OgpTypes.GET_MENU_OIDS) {
                // Lists only integer OIDs as 16-bit values, at most 128 of them, and patches the
                // count into the byte reserved before the list. String OIDs are skipped and do not
                // count toward the 128.
                ObjectID[] oids = oidMenu.getOids();
                int lengthPosition = bos.size();
                dos.writeByte(0);
                int count = 0;
                for (int i = 0; i < oids.length && count < 128; i++) {
                    if (oids[i].hasIntOID()) {
                        dos.writeShort(oids[i].getOldOID());
                        count++;
                    }
                }
                responseBytes = bos.toByteArray();
                responseBytes[lengthPosition] = (byte) (count & 0xFF);
            } else if (packet.getType() == OgpTypes.GET_MENU_OIDS_S) {
                // String listing is paged: a 32-bit start index follows the group and sub-menu
                // bytes and is echoed back, followed by a 16-bit count.
                int startIndex = is.readInt();
                dos.writeInt(startIndex);
                int lengthPosition = bos.size();
                dos.writeShort(0);
                byte numParams = 0;
                ObjectID[] oids = oidMenu.getOids();
                // A start index past the end produces a count of zero followed by one zero byte.
                if (startIndex >= oids.length) {
                    dos.writeByte(0);
                } else {
                    // Appends OIDs until the reply reaches 250 bytes. The last OID can take it
                    // past that, because the size is checked only before each write.
                    while (bos.size() < 250 && startIndex < oids.length) {
                        dos.write(oids[startIndex].getOIDBytes(true));
                        startIndex++;
                        numParams++;
                    }
                }
                responseBytes = bos.toByteArray();
                // The count is split into the two bytes of the reserved short. `numParams` is a
                // byte, so its sign bits fill the high byte once it passes 127.
                responseBytes[lengthPosition] = (byte) ((numParams >> 8) & 0xFF);
                responseBytes[lengthPosition+1] = (byte)(numParams & 0xFF);
            }
        }

        if (responseBytes == null) {
            responseBytes = bos.toByteArray();
        }

        OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, responseBytes);
        port.write(responePacket);
    }

    /**
     * Answers questions about a whole menu group: its name, or its menu count. The reply starts
     * with OK or status 1 followed by the group number; the data part is sent only when the group
     * exists.
     */
    protected void writeMenuGroup(OgpPacket packet, OgpSocketPort port) throws IOException {
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }

        OgpInputStream is = packet.getInputStream();
        is.skip(1);
        DeviceMenu devMenu = null;
        int menuGroup = is.readUnsignedByte();
        // Groups 0, 1 and 2 map to the status, config and extra menus; any other number gets
        // status 1.
        if (menuGroup == 0) {
            devMenu = destDevice.getStatusMenu();
        } else if (menuGroup == 1) {
            devMenu = destDevice.getConfigMenu();
        } else if (menuGroup == 2) {
            devMenu = destDevice.getExtraMenu();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        if (devMenu != null) {
            dos.writeByte(OgpResponse.RESPONSE_OK);
        } else {
            dos.writeByte(1);
        }
        dos.writeByte(menuGroup);
        if (devMenu != null) {
            if (packet.getType() == OgpTypes.GET_MENUSET_NAME) {
                byte[] groupName = devMenu.getName().getBytes("UTF-8");
                // Name reply: a zero byte, then the name as a length byte (length plus 1), UTF-8
                // bytes and a trailing zero.
                dos.writeByte(0);
                dos.writeByte(groupName.length + 1);
                dos.write(groupName);
                dos.writeByte(0);
            } else {
                // Used for `GET_MENU_COUNT`. `write(int)` sends only the low eight bits of the
                // size.
                dos.write(devMenu.getMenuSize());
            }
        }
        byte[] responseBytes = bos.toByteArray();

        OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, responseBytes);
        port.write(responePacket);
    }

    /**
     * Applies a client's set-value request and then echoes the request content back as the
     * response. If the device, table, OID or parameter is missing, the request is dropped without
     * a reply. Decoding errors propagate to `processIncomingPacket`.
     */
    protected void handleParamChangeRequest(OgpPacket packet, OgpSocketPort port) throws IOException, ParameterEncodingException {
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }
        ParamTable pTable = destDevice.getParams();
        if (pTable == null) {
            return;
        }

        OgpInputStream is = packet.getInputStream();
        is.skip(1);
        // The `_S` request types carry a string OID; the others carry a 16-bit id.
        ObjectID oid = OIDUtils.getFrom(packet.getType() == OgpTypes.SET_ARRAY_ELEMENT_S || packet.getType() == OgpTypes.SET_PARAM_ABS_S ? is.readString() : is.readUnsignedShort());
        if (oid == null) {
            return;
        }

        Param<?> param = pTable.get(oid);
        if (param == null) {
            return;
        }

        int index = -1;
        if (packet.getType() == OgpTypes.SET_ARRAY_ELEMENT || packet.getType() == OgpTypes.SET_ARRAY_ELEMENT_S) {
            index = is.readUnsignedShort();
        }
        // Skips the single byte between the OID (and index) and the value bytes; all remaining
        // content is treated as the value.
        is.skip(1);
        byte[] content = new byte[is.available()];
        is.readFully(content);
        if (index < 0) {
            // Devices that implement `IRemoteChangeDevice` receive the requester as address:port
            // together with the decoded value. Any other device has the change requested directly
            // on the parameter.
            if (destDevice instanceof IRemoteChangeDevice) {
                ((IRemoteChangeDevice) destDevice).requestRemoteParamChange(port.getAddress() + ":" + port.getPortNum(), param,
                        serializer.arrayFromBytes(param, content));
            } else {
                param.requestChange(serializer.arrayFromBytes(param, content));
            }

        } else {
            // With an index, only that one array element is decoded and changed.
            if (destDevice instanceof IRemoteChangeDevice) {
                ((IRemoteChangeDevice) destDevice).requestRemoteParamChange(port.getAddress() + ":" + port.getPortNum(), param, index,
                        serializer.elementFromBytes(param, content));
            } else {
                param.requestChange(serializer.elementFromBytes(param, content), index);
            }
        }

        // The reply reuses the request content unchanged, so it does not report whether the change
        // was accepted.
        OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, packet.getContent());
        port.write(responePacket);
    }

    /**
     * Sends external objects in fragments of up to `maxEOBytes` bytes. Each reply holds: OK
     * status, the object id, this fragment number, the next fragment number (0 when this is the
     * last), a length byte, and the chunk itself. If the bytes cannot be produced, nothing is
     * sent.
     */
    protected void writeExternalObject(OgpPacket packet, OgpSocketPort port) throws IOException {
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }

        OgpInputStream is = packet.getInputStream();
        is.skip(1);
        // The object id and the requested fragment number are both unsigned 16-bit values.
        int oid = is.readUnsignedShort();
        int fragment = is.readUnsignedShort();
        Collection<ExternalObjectSend> externals = null;
        ExternalObjectSend sent = null;
        byte[] eoBytes = null;

        // Only fragments after the first look in the per-connection cache. Fragment 0 always
        // rebuilds the bytes, so a fresh request sees current data.
        if (fragment > 0) {
            externals = externalObjects.get(port);
            if (externals != null) {
                for (ExternalObjectSend send : externals.toArray(new ExternalObjectSend[externals.size()])) {
                    if (send != null && send.getExternalObjectID() == oid && send.getDevice() == destDevice) {
                        eoBytes = send.getExternalObject();
                        sent = send;
                        break;
                    } else if (send != null && !privateShareMap.containsKey(send.getDevice())) {
                        externals.remove(send);
                    }
                }
            }
        }

        if (eoBytes == null) {
            try {
                // Id 0xFF00 is built here as an XML dump of the device under a `card` element,
                // rather than being taken from the device. Any other id is taken from the device's
                // own external objects.
                if (oid == 0xFF00) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();
                    Element cardElement = document.createElement("card");

                    DeviceSaver.dumpDevice(document, cardElement, destDevice, null, false);
                    document.appendChild(cardElement);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    // The XML text follows a short 4 and a byte 3 written into the same buffer, so
                    // these three bytes become part of the object's contents.
                    dos.writeShort(4);
                    dos.writeByte(3);

                    ParserWithInput dom = ParserWithInput.getParserWithInput();
                    LSSerializer ser = dom.createSerializer(true);
                    LSOutput out = dom.createOutput();
                    out.setByteStream(bos);
                    ser.write(document.getDocumentElement(), out);

                    eoBytes = bos.toByteArray();
                } else {
                    ExternalObject eo = destDevice.getExternalObject(oid);
                    if (eo != null) {
                        eoBytes = eo.getBytes(true);
                    }
                }
            } catch (Exception ex) {
                // Any failure while building the bytes is only printed, and the client gets no
                // reply.
                ex.printStackTrace();
            }
        }

        if (eoBytes != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(OgpResponse.RESPONSE_OK);
            dos.writeShort(oid);
            dos.writeShort(fragment);
            // The first byte of this fragment. With the default 16384-byte chunks, fragment 2
            // starts at 32768.
            int startByte = fragment * maxEOBytes;

            // This is the last fragment when the rest fits in one chunk. A 40000-byte object
            // therefore goes out as fragments 0 and 1 with 16384 bytes each, then fragment 2 with
            // 7232 bytes and next fragment 0. The cached entry, and the connection's list if it is
            // now empty, is discarded on that last fragment.
            if (startByte + maxEOBytes >= eoBytes.length) {
                dos.writeShort(0);

                if (sent != null) {
                    externals.remove(sent);
                    if (externals.isEmpty()) {
                        externalObjects.remove(port);
                    }
                }
            } else {
                // Caches the bytes so that later fragments are cut from the same image, even if
                // the device changes in the meantime.
                if (sent == null) {
                    sent = new ExternalObjectSend(destDevice, oid, eoBytes);
                    if (externals == null) {
                        externals = new CopyOnWriteArrayList<ExternalObjectSend>();
                        externalObjects.put(port, externals);
                    }
                    externals.add(sent);
                }

                dos.writeShort(fragment+1);
            }

            // The length byte holds the chunk size only when it is 255 or less; larger chunks,
            // such as the default 16384, write 0.
            if (Math.min(maxEOBytes, eoBytes.length - startByte) <= 255) {
                dos.writeByte(Math.min(maxEOBytes, eoBytes.length - startByte));
            } else {
                dos.writeByte(0);
            }

            dos.write(eoBytes, startByte, Math.min(maxEOBytes, eoBytes.length - startByte));

            OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, bos.toByteArray());
            port.write(responePacket);
        }
    }

    /**
     * Describes one parameter. The reply holds: status, OID, a length byte for the integer form
     * only, the byte 2, the type, the data size, access, precision, the widget hint, the name, an
     * optional config-options block, and one constraint section. If the device, table, OID or
     * parameter is missing, no reply is sent.
     */
    protected void writeDescriptor(OgpPacket packet, OgpSocketPort port) throws IOException {
        try {
            int dst = packet.getDest() - 0x10;
            Device destDevice = getSharedDevice(dst);
            if (destDevice == null) {
                return;
            }
            ParamTable pTable = destDevice.getParams();
            if (pTable == null) {
                return;
            }

            OgpInputStream is = packet.getInputStream();
            is.skip(1);
            ObjectID oid = OIDUtils.getFrom(packet.getType() == OgpTypes.GET_DESCRIPTOR ? is.readUnsignedShort() : is.readString());
            if (oid == null) {
                return;
            }
            Param<?> param = pTable.get(oid);
            if (param == null) {
                return;
            }
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeByte(OgpResponse.RESPONSE_OK);
            dos.write(oid.getOIDBytes(packet.getType() == OgpTypes.GET_DESCRIPTOR_S));
            int lengthPosition = -1;
            // Only the integer-OID request reserves a total-length byte. The string form relies on
            // its field contents alone.
            if (packet.getType() == OgpTypes.GET_DESCRIPTOR) {
                lengthPosition = bos.size();
                dos.writeByte(0);
            }
            dos.writeByte((byte) 2);
            dos.writeByte((byte) param.getType());
            int dataSize = 0;
            int precision = 0;

            // The data size depends on the type: 2 bytes for 16-bit numbers, 4 for 32-bit ints and
            // floats, the maximum length for strings, and the current encoded length for binary
            // data. Each is sent as one byte, so sizes above 255 wrap.
            switch (param.getType()) {
                case (byte)Param.INT16_PARAM:
                case (byte)Param.INT16_ARRAY_PARAM:
                    dataSize = 2;
                    precision = ((ParamNumber) param).getPrecisionFieldValue();
                    break;
                case (byte)Param.INT32_PARAM:
                case (byte)Param.FLOAT32_PARAM:
                case (byte)Param.INT32_ARRAY_PARAM:
                case (byte)Param.FLOAT32_ARRAY_PARAM:
                    dataSize = 4;
                    precision = ((ParamNumber) param).getPrecisionFieldValue();
                    break;
                case (byte)Param.STRING_PARAM:
                case (byte)Param.STRING_ARRAY_PARAM:
                    dataSize = ((ParamString) param).getMaxLength();
                    precision = ((ParamString) param).getPrecision();
                    break;
                case (byte)Param.BINARY_DATA_PARAM:
                    // Binary data has no fixed size, so the parameter's current value is
                    // serialised only to measure its length.
                    byte[] binData = serializer.arrayToBytes(param, param.getValue());
                    dataSize = binData.length;
                    precision = 0;
                    break;
                default:
                    break;
            }

            dos.writeByte((byte) dataSize);
            dos.writeByte((byte) param.getAccess());
            dos.writeByte((byte) precision);
            dos.writeByte(param.getWidgetHint());
            byte[] nameBytes = param.getName().getBytes("UTF-8");
            dos.writeByte(nameBytes.length + 1);
            dos.write(nameBytes);
            dos.writeByte(0);
            boolean constraintWritten = false;

            String[] configKeys = param.getAllConfigPropertyKeys();
            // Each config property goes out as key=value with a leading length byte and a trailing
            // zero. Unlike names, this length byte counts only the string bytes, so an 11-byte
            // entry is sent as 11, then the text, then 0. The whole block is prefixed by a 16-bit
            // byte count.
            if (configKeys.length > 0) {
                dos.writeByte((byte)Constraint.CONSTRAINT_PARAM_OPTIONS);
                ByteArrayOutputStream configOutput = new ByteArrayOutputStream();

                for (String key : configKeys) {
                    String strToWrite = key + "=" + param.getConfigProperty(key);
                    byte[] strBytes = strToWrite.getBytes("UTF-8");
                    configOutput.write(strBytes.length);
                    configOutput.write(strToWrite.getBytes("UTF-8"));
                    configOutput.write(0);
                }

                byte[] bytes = configOutput.toByteArray();
                configOutput.close();
                dos.writeShort(bytes.length);
                dos.write(bytes);
            }
            
            Constraint c = param.getConstraint();
            // Number parameters can carry a range, an integer choice list or an alarm table;
            // string parameters can carry a string choice list.
            if (param instanceof ParamNumber) {
                if (c instanceof ConstraintNumberRange) {
                    ConstraintNumberRange range = (ConstraintNumberRange) c;
                    // Range: a size byte, then min, max, display min, display max and step. These
                    // are five shorts (10 bytes) for 16-bit types, or five ints or floats (20
                    // bytes) for 32-bit types.
                    dos.writeByte(Constraint.RANGE_STEP_SIZE_CONSTRAINT);
                    if (param.getType() == (byte)Param.INT16_ARRAY_PARAM || param.getType() == (byte)Param.INT16_PARAM) {
                        dos.writeByte(10);
                        dos.writeShort(range.getMinval().shortValue());
                        dos.writeShort(range.getMaxval().shortValue());
                        dos.writeShort(range.getMinDisplay().shortValue());
                        dos.writeShort(range.getMaxDisplay().shortValue());
                        dos.writeShort(range.getStepSize().shortValue());
                        constraintWritten = true;
                    } else if (param.getType() == (byte)Param.INT32_ARRAY_PARAM || param.getType() == (byte)Param.INT32_PARAM) {
                        dos.writeByte(20);
                        dos.writeInt(range.getMinval().intValue());
                        dos.writeInt(range.getMaxval().intValue());
                        dos.writeInt(range.getMinDisplay().intValue());
                        dos.writeInt(range.getMaxDisplay().intValue());
                        dos.writeInt(range.getStepSize().intValue());
                        constraintWritten = true;
                    } else if (param.getType() == (byte)Param.FLOAT32_ARRAY_PARAM || param.getType() == (byte)Param.FLOAT32_PARAM) {
                        dos.writeByte(20);
                        dos.writeFloat(range.getMinval().floatValue());
                        dos.writeFloat(range.getMaxval().floatValue());
                        dos.writeFloat(range.getMinDisplay().floatValue());
                        dos.writeFloat(range.getMaxDisplay().floatValue());
                        dos.writeFloat(range.getStepSize().floatValue());
                        constraintWritten = true;
                    }
                } else if (c instanceof ConstraintIntChoice) {
                    // Each choice list is first built in its own buffer so its size is known
                    // before the header is written.
                    ByteArrayOutputStream serializedChoiceBytes = new ByteArrayOutputStream();
                    DataOutputStream serializedChoiceStream = new DataOutputStream(serializedChoiceBytes);
                    NamedChoice[] choices = ((ConstraintIntChoice) c).getChoices();
                    serializedChoiceStream.writeShort(choices.length);
                    for (NamedChoice choice : choices) {
                        if (param.getType() == (byte)Param.INT16_ARRAY_PARAM || param.getType() == (byte)Param.INT16_PARAM) {
                            serializedChoiceStream.writeShort(choice.getValue());
                        } else {
                            serializedChoiceStream.writeInt(choice.getValue());
                        }
                        byte[] choiceNameBytes = choice.getName().getBytes("UTF-8");
                        serializedChoiceStream.writeByte(choiceNameBytes.length + 1);
                        serializedChoiceStream.write(choiceNameBytes);
                        serializedChoiceStream.writeByte(0);
                    }
                    byte[] serializedConstraint = serializedChoiceBytes.toByteArray();
                    // Lists of 256 bytes or more fit only in the string-form reply, with 0 in the
                    // length byte. In the integer form they are left out, and the parameter is
                    // then described as unconstrained.
                    if (serializedConstraint.length < 256 || packet.getType() == OgpTypes.GET_DESCRIPTOR_S) {
                        // Numeric choice constraint
                        dos.writeByte(Constraint.CHOICE_LONG_CONSTRAINT);
                        if (serializedConstraint.length < 256) {
                            dos.writeByte(serializedConstraint.length);
                        } else {
                            dos.writeByte(0);
                        }
                        dos.write(serializedConstraint);
                        constraintWritten = true;
                    }
                } else if (c instanceof AlarmTable) {
                    ByteArrayOutputStream serializedChoiceBytes = new ByteArrayOutputStream();
                    DataOutputStream serializedChoiceStream = new DataOutputStream(serializedChoiceBytes);
                    Alarm[] choices = ((AlarmTable) c).getEntries();
                    // The alarm count is a single byte. Each alarm carries its bit number, its
                    // severity and its message.
                    serializedChoiceStream.writeByte(choices.length);
                    for (Alarm choice : choices) {
                        serializedChoiceStream.writeByte(choice.getBitno());
                        serializedChoiceStream.writeByte(choice.getSeverity());
                        byte[] choiceNameBytes = choice.getMessage().getBytes("UTF-8");
                        serializedChoiceStream.writeByte(choiceNameBytes.length + 1);
                        serializedChoiceStream.write(choiceNameBytes);
                        serializedChoiceStream.writeByte(0);
                    }

                    byte[] serializedConstraint = serializedChoiceBytes.toByteArray();
                    if (serializedConstraint.length < 256 || packet.getType() == OgpTypes.GET_DESCRIPTOR_S) {
                        dos.writeByte(Constraint.ALARM_TABLE);
                        if (serializedConstraint.length < 256) {
                            dos.writeByte(serializedConstraint.length);
                        } else {
                            dos.writeByte(0);
                        }
                        dos.write(serializedConstraint);

                        constraintWritten = true;
                    }
                }
            } else if (param instanceof ParamString) {
                if (c instanceof ConstraintStringChoice) {
                    ByteArrayOutputStream serializedChoiceBytes = new ByteArrayOutputStream();
                    DataOutputStream serializedChoiceStream = new DataOutputStream(serializedChoiceBytes);
                    String[] choices = ((ConstraintStringChoice) c).getChoices();
                    serializedChoiceStream.writeShort(choices.length);
                    for (String choice : choices) {
                        byte[] choiceNameBytes = choice.getBytes("UTF-8");
                        serializedChoiceStream.writeByte(choiceNameBytes.length + 1);
                        serializedChoiceStream.write(choiceNameBytes);
                        serializedChoiceStream.writeByte(0);
                    }
                    byte[] serializedConstraint = serializedChoiceBytes.toByteArray();
                    if (serializedConstraint.length < 256 || packet.getType() == OgpTypes.GET_DESCRIPTOR_S) {
                        // String choice constraint
                        dos.writeByte(Constraint.STRING_CHOICE);
                        if (serializedConstraint.length < 256) {
                            dos.writeByte(serializedConstraint.length);
                        } else {
                            dos.writeByte(0);
                        }
                        dos.write(serializedConstraint);
                        constraintWritten = true;
                    }
                }
            }

            // This check does not look at the parameter type, so a string-to-string choice list is
            // added for any parameter that has one. It starts with a strictness flag and a 16-bit
            // count, then gives each choice's value string and name string.
            if (c instanceof ConstraintStringStringChoice) {
                ByteArrayOutputStream serializedChoiceBytes = new ByteArrayOutputStream();
                DataOutputStream serializedChoiceStream = new DataOutputStream(serializedChoiceBytes);
                NamedChoice[] choices = ((ConstraintStringStringChoice) c).getChoices();
                serializedChoiceStream.writeByte(((ConstraintStringStringChoice) c).isStrict() ? 1 : 0);
                serializedChoiceStream.writeShort(choices.length);
                for (NamedChoice choice : choices) {
                    byte[] choiceNameBytes = choice.getValueString().getBytes("UTF-8");
                    serializedChoiceStream.writeByte(choiceNameBytes.length + 1);
                    serializedChoiceStream.write(choiceNameBytes);
                    serializedChoiceStream.writeByte(0);
                    choiceNameBytes = choice.getName().getBytes("UTF-8");
                    serializedChoiceStream.writeByte(choiceNameBytes.length + 1);
                    serializedChoiceStream.write(choiceNameBytes);
                    serializedChoiceStream.writeByte(0);
                }
                byte[] serializedConstraint = serializedChoiceBytes.toByteArray();
                if (serializedConstraint.length < 256 || packet.getType() == OgpTypes.GET_DESCRIPTOR_S) {
                    // String-String choice constraint
                    dos.writeByte(Constraint.STRING_STRING_CHOICE);
                    if (serializedConstraint.length < 256) {
                        dos.writeByte(serializedConstraint.length);
                    } else {
                        dos.writeByte(0);
                    }
                    dos.write(serializedConstraint);
                    constraintWritten = true;
                }
            }

            // If no constraint section was written, including the case where one was too large,
            // the reply ends with the unconstrained marker and a zero length.
            if (!constraintWritten) {
                dos.writeByte(Constraint.UNCONSTRAINED);
                dos.writeByte(0);
            }

            byte[] responseBytes = bos.toByteArray();
            // Filled only in the integer form, with the number of bytes after the length byte.
            if (lengthPosition > 0) {
                responseBytes[lengthPosition] = (byte) (responseBytes.length - lengthPosition - 1);
            }
            OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, responseBytes);
            port.write(responePacket);
        } catch (ParameterEncodingException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Lists a page of parameter OIDs, in the table's order, starting at a client-given index. The
     * string form takes a 32-bit start and a 16-bit count and lists only string OIDs. The integer
     * form takes a 16-bit start and an 8-bit count and lists only integer OIDs.
     */
    protected void writeOIDs(OgpPacket packet, OgpSocketPort port) throws IOException {
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }
        ParamTable pTable = destDevice.getParams();
        if (pTable == null) {
            return;
        }
        // Both forms page through this one ordered array. The start index counts only OIDs of the
        // requested kind.
        Param[] params = pTable.getOrderedParams(false);
        if (params == null) {
            return;
        }

        OgpInputStream is = packet.getInputStream();
        is.skip(1);
        int startIndex = packet.getType() == OgpTypes.GET_PARAM_OIDS_S ? is.readInt() : is.readUnsignedShort();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(OgpResponse.RESPONSE_OK);
        if (packet.getType() == OgpTypes.GET_PARAM_OIDS_S) {
            dos.writeInt(startIndex);
        } else {
            dos.writeShort(startIndex);
        }
        int lengthPosition = bos.size();
        if (packet.getType() == OgpTypes.GET_PARAM_OIDS_S) {
            dos.writeShort(0);
        } else {
            dos.writeByte(0);
        }

        byte numParams = 0;
        // This check compares against the number of parameters of all kinds. A start past that
        // answers with a count of zero and one extra zero byte.
        if (startIndex >= params.length) {
            dos.writeByte(0);
        } else {
            if (packet.getType() == OgpTypes.GET_PARAM_OIDS_S) {
                // First walks past `startIndex` parameters of the requested kind. For example,
                // with `[A int, B string, C int]` and integer start 1, it passes A and stops at C,
                // so C is the first entry listed.
                int counter = 0;
                int arrayPosition = 0;
                for (Param<?> p : params) {
                    if (p.getOid().hasStringOID()) {
                        if (counter >= startIndex) {
                            break;
                        }
                        counter++;
                    }
                    arrayPosition++;
                }
                // Keeps adding string OIDs until the reply reaches 250 bytes. The last one may
                // cross that limit, since the size is checked before each write.
                while (bos.size() < 250 && arrayPosition < params.length) {
                    if (params[arrayPosition].getOid().hasStringOID()) {
                        dos.write(params[arrayPosition].getOid().getOIDBytes(true));
                        numParams++;
                    }
                    arrayPosition++;
                }
            } else if (packet.getType() == OgpTypes.GET_PARAM_OIDS) {
                int arrayPosition = 0;
                int counter = 0;
                for (Param<?> p : params) {
                    if (p.getOid().hasIntOID()) {
                        if (counter >= startIndex) {
                            break;
                        }
                        counter++;
                    }
                    arrayPosition++;
                }
                // The integer form uses a 256-byte limit and the same check-before-write order.
                while (bos.size() < 256 && arrayPosition < params.length) {
                    if (params[arrayPosition].getOid().hasIntOID()) {
                        dos.write(params[arrayPosition].getOid().getOIDBytes(false));
                        numParams++;
                    }
                    arrayPosition++;
                }
            }
        }
        byte[] writeBytes = bos.toByteArray();

        // The count is a byte, so in the string form a count above 127 puts sign bits into the
        // high byte of the short.
        if (packet.getType() == OgpTypes.GET_PARAM_OIDS_S) {
            writeBytes[lengthPosition] = (byte) ((numParams >> 8) & 0xFF);
            writeBytes[lengthPosition+1] = (byte)(numParams & 0xFF);
        } else {
            writeBytes[lengthPosition] = numParams;
        }

        OgpPacket responePacket = new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, writeBytes);
        port.write(responePacket);
    }

    public boolean isSendOGDFile() {
        return sendOGDFile;
    }

    public void setSendOGDFile(boolean sendOGDFile) {
        this.sendOGDFile = sendOGDFile;
    }

    public int getMaxEOBytes() {
        return maxEOBytes;
    }

    /**
     * A value of zero or less would break the fragment arithmetic in `writeExternalObject`; the
     * setter accepts any value unchecked.
     */
    public void setMaxEOBytes(int maxEOBytes) {
        this.maxEOBytes = maxEOBytes;
    }

    /**
     * Reports how many parameters a device has, in a layout that depends on whether the table has
     * string OIDs and whether the client says it supports them. With `sendOGDFile` set, it also
     * adds a link to external object 0xFF00.
     */
    protected void writeNumParams(OgpPacket packet, OgpSocketPort port) throws IOException {
        int dst = packet.getDest() - 0x10;
        Device destDevice = getSharedDevice(dst);
        if (destDevice == null) {
            return;
        }
        ParamTable pTable = destDevice.getParams();
        if (pTable == null) {
            return;
        }
        Param[] params = pTable.getOrderedParams(false);
        int allParams = 0;
        if (params != null) {
            allParams = params.length;
        }

        OgpInputStream is = packet.getInputStream();
        is.skip(1);
        // The client signals string support with an optional byte after the skipped one; a missing
        // byte or a zero means no support.
        boolean isStringSupported = is.available() >= 1 && is.readUnsignedByte() >= 1;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeByte(OgpResponse.RESPONSE_OK);

        byte[] definition = null;
        // The link string is 11 bytes, so it is sent with length byte 12, its bytes, and then the
        // trailing zero written below.
        if (isSendOGDFile()) {
            // Points the client at the device definition external object.
            definition = "eo://0xFF00".getBytes();
        }

        if (!pTable.hasStringOIDs() && !isStringSupported) {
            // No string OIDs and no string support: plain count.
            dos.writeShort(allParams);
        } else if (pTable.hasStringOIDs() && isStringSupported) {
            // Has string OIDs and the client supports strings.
            dos.writeShort(0);
            if (definition != null) {
                dos.writeByte(definition.length + 1);
                dos.write(definition);
            }
            dos.writeByte(0);
            dos.writeInt(allParams);
        } else {
            // Only one side uses string OIDs: count each kind.
            int intParams = 0;
            // This branch covers both mixed cases. With 5 integer and 3 string OIDs and a client
            // without string support, it reports 5 and 0; a string OID is counted only when the
            // client supports strings.
            int stringParams = 0;
            for (Param<?> p : params != null ? params : new Param[0]) {
                if (p.getOid().hasStringOID() && isStringSupported) {
                    stringParams++;
                } else if (p.getOid().hasIntOID()) {
                    intParams++;
                }
            }

            dos.writeShort(intParams);
            if (definition != null) {
                dos.writeByte(definition.length + 1);
                dos.write(definition);
            }
            dos.writeByte(0);
            dos.writeInt(stringParams);
        }

        port.write(new OgpPacket(packet.getDest(), packet.getSource(), packet.getType() | OgpTypes.RESPONSE_FLAG, bos.toByteArray()));
    }

    /**
     * A snapshot of the number of open clients, which may change right after the call.
     */
    public int getConnectionCount() {
        return connections.size();
    }
}
