package com.tallarix.gear.ogp;

import com.tallarix.gear.device.OgpCmdSendListener;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OgpCmdSender is responsible for sending a single packet (typically a command)
 * to an OgpPort and then waiting for a response to be received.
 */
public class OgpCmdSender {
    private static Logger cat = LoggerFactory.getLogger(OgpCmdSender.class);
    private volatile OgpPort ogpFramePort;
    private volatile OgpPort ogpDevicePort;
    private int sourceAddress;
    private int destAddress;
    /**
     * Non-null while a send waits for its reply; testResponse accepts packets only while this is
     * set.
     */
    private volatile OgpCmdPacket command = null;
    private volatile OgpPacket response = null;

    public static final int DEFAULT_TIMEOUT = 2500;     // Timeout (ms)

    private List<OgpCmdSendListener> sendListeners = new CopyOnWriteArrayList<OgpCmdSendListener>();

    private volatile OgpCmdPacket lastCommandSent = null;

    /**
     * Construct an OgpCmdSender using the given port and source and destination addresses.
     */
    public OgpCmdSender(OgpPort pport, int src, int dest) {
        ogpFramePort = pport;
        sourceAddress = src;
        destAddress = dest;
    }

    /**
     * Prefers the device port while it is open; otherwise falls back to the frame port, which may
     * be null.
     */
    protected OgpPort getPort() {
        OgpPort devicePort = ogpDevicePort;
        if ( (devicePort == null) ||
             (devicePort.isOpen() == false) ) {
            return ogpFramePort;
        }
        return devicePort;
    }

    public OgpPort setDevicePort(OgpPort pport) {
        OgpPort oldPort = ogpDevicePort;
        ogpDevicePort = pport;
        return oldPort;
    }

    public OgpPort setFramePort(OgpPort pport) {
        OgpPort oldPort = ogpFramePort;
        ogpFramePort = pport;
        return oldPort;
    }

    protected void setDestAddress(int dest) {
        destAddress = dest;
    }

    /**
     * Send a command and wait for the response. The response may be null due to timeout.
     * A timeout of zero or less uses the default timeout. If another command stays
     * pending for more than a minute, the wait is given up and null is returned.
     */
    public synchronized OgpPacket send(OgpCmdPacket cmd, int timeout)  {
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        long startTime = System.currentTimeMillis();

        do {
            if (command == null) {
                OgpPort port = getPort();
                if (port == null) {
                    // No port for this command.
                    this.notifyAll();
                    return null;
                }
                OgpPacket respPacket = null;
                try {
                    // Set before the write so that a reply arriving during the write is already
                    // accepted by testResponse.
                    command = cmd;
                    response = null;
                    // Turbo mode is on only while this command waits for its reply.
                    port.setTurboMode(true);
                    notifySendListeners(cmd);
                    port.write(cmd);
                    lastCommandSent = cmd;
                    try {
                        // Releases the monitor so testResponse can store the reply and notify.
                        // Returns early on that notify, on cancel(), or at timeout; without a
                        // reply, response stays null.
                        wait(timeout);
                    }
                    catch (InterruptedException e) {
                        // Canceled.
                        command = null;
                        port.setTurboMode(false);
                        // Restores the interrupt flag so callers further up can see the
                        // cancellation.
                        Thread.currentThread().interrupt();     // Lets interrupt rest of stack; and also lets application finish
                        notifyAll();
                        return null;
                    }
                    catch (Exception ex) {
                        // Something is wrong with the port - IO exception will happen later.
                    }
                    port.setTurboMode(false);
                    respPacket = response;
                }
                catch (IOException ioe) {
                    // Ignored; no response is returned.
                    try { port.setTurboMode(false); } catch (Exception e1) { }
                }
                catch (Exception e0) {
                    cat.error("Unexpected exception sending packet: "+command.toString(), e0);
                }
                // Frees the sender and wakes threads queued below so the next command can go out.
                command = null;
                notifyAll();
                // The recorded time includes any time spent waiting for another command to finish.
                IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
                if (bugInfo != null) {
                    bugInfo.addToAvgCmdTime(System.currentTimeMillis() - startTime);
                }
                return respPacket;
            }

            // Someone else is using this Commander. Wait until they're done.
            try {
                // Woken by the notifyAll at the end of another send, or after the timeout, then
                // loops to check whether the sender is free.
                wait(timeout);
            }   catch (InterruptedException e) {
                // Canceled.
                Thread.currentThread().interrupt();     // Lets interrupt rest of stack; and also lets application finish
                notifyAll();
                return null;
            }   catch (Exception ex) {
                // Something is wrong with the port - IO exception will happen later.
            }    
        } while (command == null || (System.currentTimeMillis() - startTime) <= 60000);
        // The give-up path returns null.
        notifyAll();
        return null;
    }

    public OgpCmdPacket getLastCommandSent() {
        return lastCommandSent;
    }
    /**
     * Send a command and wait for the response using the default timeout.
     * The response may be null due to timeout.
     */
    public OgpPacket send(OgpCmdPacket cmd) {
        return send(cmd, DEFAULT_TIMEOUT);
    }

    /*
     * Send a command repeatedly until a response is received or the retry count
     * is exhausted.
     */
    public OgpPacket send(OgpCmdPacket cmd, int timeout, int retries) {
        OgpPacket resp = null;
        // retries counts extra attempts: 1 gives up to two sends; a negative value sends nothing
        // and returns null.
        for (int ix = 0; ix <= retries && resp == null; ix++) {
            resp = send(cmd, timeout);
        }
        return resp;
    }

    /*
     * Send a command and wait for the response using the specified timeout and repeated
     * using the given repeat value if necessary.
     */
    public OgpPacket send(OgpRequest req, int timeout, int repeat) throws IOException {
        // Each call builds a new packet using this sender's current source and destination
        // addresses.
        OgpCmdPacket cmd = new OgpCmdPacket(sourceAddress, destAddress, req.getMsgType(),
                                            req.getContent(), req.getComplen());
        OgpPacket resp = send(cmd, timeout, repeat);
        if (resp == null) {
            throw new IOException("No response from device");
        }
        return resp;
    }

    /*
     * Send a command and wait for the response using the specified timeout,
     * retrying once. Throw an IOException if there is no response.
     */
    public OgpPacket send(OgpRequest req, int timeout) throws IOException {
        // A repeat of 1 means up to two attempts before the IOException.
        return send(req, timeout, 1);
    }

    /*
     * Send a command and wait for the response using the default timeout,
     * retrying once. Throw an IOException if there is no response.
     */
    public OgpPacket send(OgpRequest req) throws IOException {
        return send(req, DEFAULT_TIMEOUT, 1);
    }

    /**
     * Cancel any pending send operation. Only to be called by another thread.
     */
    public synchronized void cancel() {
        // Wakes the waiting sender, which returns whatever response was stored, usually null.
        if (command != null) {
            notifyAll();
        }
    }

    /**
     * Test a packet for acceptability as a response, without setting the
     * response or waking up the sender.
     */
    public synchronized boolean testResponseNoRelease(OgpPacket packet) {
        if (command != null && command.acceptsResponse(packet)) {
            return true;
        }
        return false;
    }

    /**
     * Test a packet for acceptability as a response.
     * If the packet is acceptable, set the response and wake up any sender.
     */
    public synchronized boolean testResponse(OgpPacket packet) {
        if (command != null && command.acceptsResponse(packet)) {
            response = packet;
            notifyAll();
            return true;
        }
        return false;
    }

    /**
     * A failing listener is logged and neither stops the remaining listeners nor the send.
     */
    protected void notifySendListeners(OgpPacket packet ) { 
        try {
            Iterator<OgpCmdSendListener> it = sendListeners.iterator();
            while ( it.hasNext() ) {
                try {
                    it.next().packetSent( packet );
                }
                catch (Exception e) {
                    cat.error("Exception notifying send listener: "+packet.toString(), e);
                }
            }
        }
        catch (Exception e) {
            cat.error("Exception notifying send listeners", e);
        }
    }

    public void addSendListener(OgpCmdSendListener deviceDebugListener) {
        sendListeners.add(deviceDebugListener);
    }

    public void removeSendListener(OgpCmdSendListener deviceDebugListener) {
        sendListeners.remove(deviceDebugListener);
    }

    /**
     * A notify already iterating the old list still reaches the old listeners.
     */
    public void removeAllSendListeners() {
        // Use this to reset the list, rather than removing individual items.
        sendListeners = new CopyOnWriteArrayList<OgpCmdSendListener>();
    }

} // OgpCmdSender
