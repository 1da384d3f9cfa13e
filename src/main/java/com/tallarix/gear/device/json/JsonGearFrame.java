/*
 * Connects a gear frame to a host over a JsonChannel, handles the handshake and link liveness, and
 * dispatches incoming JSON messages by slot to JsonDevice instances created on first contact. init
 * swaps in a new channel, closes the old one, and routes received messages to jsonReceived;
 * sendHandshake announces trust, force, password and the requested detail level. A slot-0
 * handshake reply updates whether minimal detail is supported and may refuse the connection, which
 * closes the channel. Status and status text come from the refusal state, the channel's connection
 * and the worst device status. reconnect drops the channel and resets the failure counters before
 * asking the frame manager to reconnect.
 */
package com.tallarix.gear.device.json;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.AbstractConnectableGearFrame;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.IConnectableGearFrame;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.param.Alarm;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonGearFrame extends AbstractConnectableGearFrame implements IConnectableGearFrame {
    private JsonChannel channel;

    private volatile long lastInitAttempt = 0;
    /**
     * Incremented by every init and reset to 0 once a handshake is written or on reconnect, so it
     * counts init attempts not followed by a handshake.
     */
    private volatile int failInitCount = 0;
    /**
     * Cached receive timeout; cleared by deviceChanged so the next getRxTimeout recomputes it.
     */
    private volatile Integer deviceTimeout = null;

    /**
     * Assumed true until a handshake reply reports the peer's detail level.
     */
    private boolean supportsMinimal = true;
    /**
     * True when the "min.detail" property is unset or equals the minimal level's name.
     */
    private boolean minimalEnabled = DetailLevel.minimal.name().equals(System.getProperty("min.detail", DetailLevel.minimal.name()));

    public JsonGearFrame(ConnectionSettings connectionSettings) {
        super(connectionSettings);
    }

    private boolean canRequestMinimal() {
        if (minimalEnabled && supportsMinimal)
            return true;
        return false;
    }

    @Override
    public String getLongName() {
        return super.getName() + ":" + getHost() + ":" + getPort();
    }

    protected long getLastInitAttempt() {
        return lastInitAttempt;
    }

    protected int getFailureCount() {
        return failInitCount;
    }

    @Override
    public void closeGearFrame(int closeReason) {
        super.closeGearFrame(closeReason);
        if (channel != null)
            channel.close();
    }

    @Override
    public void deviceChanged(Device device) {
        deviceTimeout = null;
        super.deviceChanged(device);
    }

    public JsonChannel init(Selector socketSelector, JsonChannel.InitMutex initMutex) throws UnknownHostException, IOException {
        setConnectionRefused(ConnectionResponse.None);
        lastInitAttempt = System.currentTimeMillis();
        failInitCount++;

        // If the JsonChannel constructor throws, the field still holds the old channel, which the
        // finally block closes anyway.
        JsonChannel oldChannel = channel;

        try {
            channel = new JsonChannel(this, socketSelector, getHost(), getPort(), initMutex);

            channel.addJsonListener(new JsonCommunicator.JsonEventListener() {
                @Override
                public void jsonReceived(JsonCommunicator.JsonEvent event) {
                    JsonGearFrame.this.jsonReceived(event);
                }
            });
        } finally {
            updateStatus();
            if (oldChannel != null)
                oldChannel.close();
        }
        return channel;
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
    }

    /**
     * Returns whether the current channel is still establishing its
     * connection.
     * 
     * @return true while the channel is connecting
     * @throws IOException
     */
    public boolean isConnecting() throws IOException {
        JsonChannel jc = channel;
        if (jc == null) {
            return false;
        }

        return jc.isConnecting();
    }

    protected void setConnectionRefused(ConnectionResponse forceType) {
        boolean fireUpdate = false;

        // Every call records the response; init passes None so a new attempt starts with no
        // refusal recorded.
        handshakeResponse(forceType);

        // Any refusal closes the channel and forces a status update; releaseForceConnectionWait
        // runs in both cases.
        if (forceType != ConnectionResponse.None) {
            fireUpdate = true;
            channel.close();
        }

        releaseForceConnectionWait();

        if (fireUpdate)
            updateStatus();
    }

    // sends the handshake packet, reconnecting first when offline.
    @Override
    public void tryHandshake() throws IOException {
        if (!isOnline())
            reconnect();
        else
            sendHandshake();
    }

    protected boolean sendHandshake() throws IOException {
        if (channel != null && channel.isConnected()) {
            Map<String, Object> payload = new HashMap<String, Object>();

            boolean trusted = DashboardSettings.getFrameConnectionManager().getPermissionsService() != null;
            payload.put("trusted", trusted);
            payload.put("force", isForceConnect());
            payload.put("protocol", "1.0");

            String dbVersion = System.getProperty("DashBoard.build");
            if (dbVersion != null)
                payload.put("build", dbVersion);
            // The force flag is one-shot: it is cleared as soon as it is placed in a handshake.
            setForceConnect(false);

            // the password is only sent when no permissions service is present
            if (!trusted && getMasterPassword() != null) {
                payload.put("password", getMasterPassword());
            }

            payload.put("subscriptions", SubscriptionUtils.isSubscriptionSupportEnabled());
            // Minimal detail is requested only when enabled locally and not reported unsupported
            // by the peer.
            payload.put("detail", canRequestMinimal() ? DetailLevel.minimal.name() : DetailLevel.full.name());

            Map<String, Object> output = JsonDeviceLink.getDefault().createMessage(0, "handshake", payload);

            channel.writeJson(output);

            failInitCount = 0; // reset fail count.
            return true;
        }
        // Nothing is sent when there is no connected channel.
        return false;
    }

    public int getRxTimeout() {
        // Without a cached value, takes the largest timeout among online, initialized devices;
        // e.g. devices at 3000 and 8000 ms give 8000. That value is not cached, so it is
        // recomputed on each call.
        Integer timeout = deviceTimeout;
        if (timeout == null) {
            DeviceTable dt = getDevices();
            if (dt != null) {
                for (Device d : dt) {
                    if (d.isOnline() && d.isInitialized()) {
                        int dTimeout = d.getDeviceTimeout();
                        if (timeout == null || timeout.intValue() < dTimeout) {
                            timeout = dTimeout;
                        }
                    }
                }
            }
        }
        // With no qualifying device the default of 10000 ms is used and cached until deviceChanged
        // clears it.
        if (timeout == null) {
            timeout = 10000;
            deviceTimeout = timeout;
        }

        return timeout.intValue();
    }

    public void checkConnection() throws IOException {
        if (isOnline()) {
            JsonChannel channel = this.channel;
            if (channel != null) {
                {
                    int rxTimeout = getRxTimeout();
                    // Fires when the timeout is zero or negative, or when nothing has been
                    // received for longer than the timeout.
                    if (rxTimeout <= 0 || System.currentTimeMillis() - channel.getLastRX() > getRxTimeout()) {
                        long lastRX = channel.getLastRX();
                        long timeSince = System.currentTimeMillis() - lastRX;
                        int txTimeout = rxTimeout;

                        // With a positive timeout, silence is fatal: the channel is closed and the
                        // IOException carries the gap, timeout, last receive time and last
                        // complete message.
                        if (rxTimeout > 0) {
                            String lastMessage = channel.getLastRXMessage();
                            channel.close();
                            throw new IOException("No data received in " + timeSince + "ms" + //
                                    "\nRX Timeout: " + rxTimeout + "ms" + //
                                    "\nLast RX Time: " + lastRX + //
                                    "\nLast Complete Message: " + lastMessage);
                        }

                        // Only a zero or negative receive timeout reaches here; a keepalive goes
                        // out when nothing has been sent for 10000 ms, and a failed write closes
                        // the channel before rethrowing.
                        txTimeout = 10000;
                        if (System.currentTimeMillis() - channel.getLastTX() > 10000) {
                            try {
                                channel.writeJson(JsonDeviceLink.getDefault().createMessage(0, "keepalive"));
                            } catch (IOException IOex) {
                                channel.close();
                                throw IOex;
                            }
                        }
                    }
                }
            }
        }
    }

    protected void jsonReceived(JsonCommunicator.JsonEvent event) {
        if (isClosed())
            return;

        Object payload = event.getPayload();
        // The close sentinel carries no message; it only triggers a status refresh.
        if (event.getPayload() == JsonCommunicator.JsonEvent.CLOSE_OBJECT) {
            updateStatus();
            return;
        } else if (payload instanceof Map) {
            Map<String, Object> pMap = (Map<String, Object>) payload;
            // A message without a slot gets -1 and is dropped.
            int dst = JsonCommunicator.intFromMap(pMap, "slot", -1);

            if (dst < 0)
                return; // bad packet

            boolean passMessage = true;

            if (dst == 0) {
                // packet to base device
                String type = JsonCommunicator.stringFromMap(pMap, "type");

                if ("handshake".equals(type)) {
                    // don't pass this message along to our devices. we handle
                    // it here.
                    Map<String, Object> payloadMap = JsonCommunicator.mapFromMap(pMap, "payload");
                    // Only handshake replies on slot 0 are consumed here; other slot-0 messages
                    // still go to the device in slot 0.
                    passMessage = false;

                    //check for minimal device capabilities
                    String lt = JsonCommunicator.stringFromMap(payloadMap, "detail");
                    // A reply with no "detail" field also clears support, so later handshakes ask
                    // for full detail.
                    supportsMinimal = lt != null && !DetailLevel.full.name().equals(lt); // minimal only when a non-full detail level is reported

                    if (Boolean.TRUE.equals(JsonCommunicator.booleanFromMap(payloadMap, "disconnect", Boolean.FALSE))) {
                        // if we're building a frame without a permissions
                        // service, we're not trusted.
                        String reason = JsonCommunicator.stringFromMap(payloadMap, "reason");
                        // "urm-required" refuses only when no permissions service exists;
                        // otherwise the disconnect request is ignored. Any other reason counts as
                        // a plain refusal.
                        if ("bad-password".equals(reason)) {
                            setConnectionRefused(ConnectionResponse.BadPassword);
                        } else if ("urm-required".equals(reason)) {
                            boolean trusted = DashboardSettings.getFrameConnectionManager().getPermissionsService() != null;
                            if (!trusted) {
                                setConnectionRefused(ConnectionResponse.URMRequired);
                            }
                        } else {
                            setConnectionRefused(ConnectionResponse.Refused);
                        }
                    }
                }
            }

            if (passMessage) {
                // dispatch this message, creating the device on first contact
                Device d = getDevices().get(dst);

                // Checked again under the frame's monitor so two messages for a new slot arriving
                // together create a single JsonDevice.
                if (d == null) {
                    synchronized (this) {
                        d = getDevices().get(dst);
                        if (d == null) {
                            d = new JsonDevice(dst, this);
                            addDevice(d);
                        }
                    }
                }
                ((JsonDevice) d).jsonReceived(pMap);
            }
        }
    }

    public JsonChannel getChannel() {
        return channel;
    }

    public String getHost() {
        return getConnectionSettings().getSetting("address");
    }

    public int getPort() {
        // A missing or non-numeric "port" setting makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getConnectionSettings().getSetting("port"));
    }

    @Override
    public String getStatusText() {
        // Checks run in order: recorded refusal, offline, then the device whose status is strictly
        // worse than all before it; on ties the first such device's text is kept, and with no
        // device above INFO the text stays "Online".
        if (getForceType() != ConnectionResponse.None)
            return getRefusedString();
        if (!isOnline())
            return "Offline";
        String statusMessage = "Online";
        int status = Alarm.INFO;
        for (Device device : getDevices()) {
            if (Alarm.worseThan(device.getStatus(), status)) {
                status = device.getStatus();
                statusMessage = (device.isSlotNumberVisible() ? device.getSlotName() + " - " : "") + device.getDeviceName() + ": "
                        + device.getStatusText();
            }
        }

        return statusMessage;
    }

    @Override
    public int getStatus() {
        // Any of the three refusal kinds wins over connection state; otherwise the result is the
        // numeric maximum of INFO and every device status, unlike getStatusText, which compares
        // with Alarm.worseThan.
        if (getForceType().equals(ConnectionResponse.BadPassword) || getForceType().equals(ConnectionResponse.Refused)
                || getForceType().equals(ConnectionResponse.URMRequired))
            return Alarm.REFUSED;

        if (!isOnline())
            return Alarm.UNKNOWN;

        int status = Alarm.INFO;
        for (Device device : getDevices()) {
            status = Math.max(status, device.getStatus());
        }
        return status;
    }

    public static String getPrimaryIdentifier(ConnectionSettings settings) {
        if (settings != null)
            return settings.getSetting("node-id");
        return null;
    }

    @Override
    public String getPrimaryIdentifier() {
        return getPrimaryIdentifier(getConnectionSettings());
    }

    @Override
    public String[] getSecondaryIdentifiers() {
        JsonChannel channel = getChannel();

        // Null when no channel has been created yet.
        if (channel != null)
            return new String[] { channel.getHost() + ":" + channel.getPort() };
        return null;
    }

    @Override
    public boolean isOnline() {
        if (channel != null && channel.isConnected())
            return true;
        return false;
    }

    @Override
    public void reconnect() throws IOException {
        // The channel field is cleared before the manager reconnects, so isOnline reports false
        // until a new channel connects.
        if (channel != null) {
            channel.close();
            channel = null;
        }

        failInitCount = 0;
        lastInitAttempt = 0;
        DashboardSettings.getFrameConnectionManager().getJsonFrameManager().reconnectJsonFrame(this);
    }
}
