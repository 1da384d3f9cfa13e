package com.tallarix.gear.device.json;

import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.device.json.file.JsonFileDevice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches external objects for one device slot over JSON. Requests are keyed by oid in
 * externalObjectWaits, and a response is matched to its request by the "id" inside its payload.
 */
public class JsonExternalObjectFetcher implements IExternalObjectFetcher {

    private JsonDevice ownerDevice;
    private int slot;

    /**
     * Hand-off between the thread requesting an oid and the thread receiving the response. Its
     * fields are written and read only while holding this object's monitor.
     */
    private class ExternalObjectWait {
        public ExternalObject result;
        public Map<String, Object> eoData;
        public Map<String, Object> fullMessage;
        public boolean resendNecessary = false;
        public byte[] binBlob; // used for binary data in the form of a blob
    }

    /**
     * One entry per oid. Concurrent requesters for the same oid share the entry, and only the
     * first one sends the request. The map also serves as the lock for check-then-act steps.
     */
    private Map<Integer, ExternalObjectWait> externalObjectWaits = new ConcurrentHashMap<Integer, ExternalObjectWait>();

    public JsonExternalObjectFetcher(int slot, JsonDevice ownerDevice) {
        this.slot = slot;
        this.ownerDevice = ownerDevice;
    }

    /**
     * Acts upon an incoming Map parsed from an External Object JSON message.
     * After it is determined that the incoming Map is an external object
     * message, this function is called.
     * 
     * When no request is pending, this will, depending on the success bit in
     * the map, continue parsing the map and call updateCache(). Otherwise the
     * message is handed to the request waiting for it.
     * 
     * @param eoData
     *            incoming map from External Object response
     * @return true if the message was handed to a waiting request
     */
    public boolean releaseExternalObject(Map<String, Object> eoData) {
        // A message counts as an unsolicited update only while no request at all is pending.
        // Otherwise it is delivered only to a waiter whose oid matches, and is not cached here.
        synchronized (externalObjectWaits) {
            if (externalObjectWaits.isEmpty()) {
                ExternalObject ext = readExternalObject(eoData);
                if (ext != null) {
                    updateCache(ext);
                    int oid = ext.getOid().getOldOID();
                    ownerDevice.notifyPropertyUpdated(false, "EO_CHANGED", "", oid);
                }
                return false;
            }
        }
        // The oid of a response is read from payload "id". A message without a payload or id is
        // dropped.
        Map<String, Object> payload = JsonCommunicator.mapFromMap(eoData, "payload");
        if (payload == null)
            return false;
        Integer theInt = JsonCommunicator.intFromMap(payload, "id", null);
        if (theInt == null)
            return false;
        ExternalObjectWait wait = null;
        synchronized (externalObjectWaits) {
            // Removing the entry means a duplicate response for the same oid finds no waiter and
            // returns false.
            wait = externalObjectWaits.remove(theInt);
        }
        if (wait != null) {
            synchronized (wait) {
                wait.eoData = payload;
                wait.fullMessage = eoData;
                if (eoData.containsKey(".bin")) {
                    Object binPossible = eoData.get(".bin");
                    if (binPossible instanceof byte[])
                        wait.binBlob = (byte[]) binPossible;
                }
                // Wakes every thread blocked in requestExternalObject for this oid, not just the
                // one that sent the request.
                wait.notifyAll();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns an external object from the {@link Map<String, Object>} if it has
     * a success message
     * 
     * @param eoData
     *            incoming map from External Object response
     */
    private ExternalObject readExternalObject(Map<String, Object> eoData) {
        // A missing "success" key counts as success.
        boolean found = JsonCommunicator.booleanFromMap(eoData, "success", Boolean.TRUE);
        if (!found) {
            return null;
        }

        return parseExternalObjectPayload(eoData);
    }

    /**
     * Parses the payload from an incoming External Object response.
     * 
     * This will also retrieve the binary blob, if one exists. The old JSON
     * protocol had this as a base64 encoding of the data, the new protocol uses
     * a binary blob appended to the map with a key of ".bin".
     * 
     * This supports additional 'data' fields for the payload that are treated
     * as text data (put into the payload as UTF-8).
     * 
     * @param fullMessage
     *            this is the full message map that has a 'payload' key in it
     * @return the parsed external object, or null if it has no id
     */
    private ExternalObject parseExternalObjectPayload(Map<String, Object> fullMessage) {
        byte[] bytes = null;
        // A "payload" map is required, since containsKey is called on it directly.
        Map<String, Object> payload = JsonCommunicator.mapFromMap(fullMessage, "payload");
        Object binPossible = fullMessage.get(".bin");
        byte[] binBlob = null;
        if (binPossible instanceof byte[])
            binBlob = (byte[]) binPossible;

        // get data, the old way
        if (payload.containsKey("base64")) {
            String encodedBytes = JsonCommunicator.stringFromMap(payload, "base64");
            if (encodedBytes != null) {
                if (encodedBytes.toLowerCase().startsWith("b64://"))
                    encodedBytes = encodedBytes.substring(6);
                bytes = Base64.base64ToByteArray(encodedBytes);
            }
        }
        // get data, the new way, natively in binary format
        else if (binBlob != null) {
            bytes = binBlob;
        }

        // get id
        Integer oid = -1;
        if (payload.containsKey("id")) {
            oid = JsonCommunicator.intFromMap(payload, "id", null);
        }

        // get data (string)
        if (payload.containsKey("data")) {
            String stringBytes = JsonCommunicator.stringFromMap(payload, "data");
            try {
                bytes = stringBytes.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // get type
        int type = -1;
        if (payload.containsKey("type")) {
            Object typeInt = payload.get("type");
            // Only an Integer is accepted; any other type value leaves type at -1.
            if (typeInt instanceof Integer) {
                type = ((Integer) typeInt).intValue();
            }
        }

        // -1 stands for "no id", so a payload whose id really is -1 also yields null.
        if (oid != -1) {
            ExternalObject result = new ExternalObject(OIDUtils.getFrom(oid), type);
            // bytes stays null when the payload carries no base64, ".bin" or "data".
            result.setBytes(bytes, 0);
            return result;
        }

        return null;
    }

    /**
     * Creates the ExternalObject request blob and sends it to the device.
     * Blocks until the fetch is completed (or a timeout)
     * 
     * @param oid
     *            id of the requested external object
     */
    private ExternalObject requestExternalObject(int oid) throws ExternalObjectException {
        // A file-backed device has no channel. Returning before any wait is registered leaves no
        // entry behind.
        if (ownerDevice instanceof JsonFileDevice) {
            // can't fetch from a file
            return null;
        }
        ExternalObjectWait wait = null;
        boolean sendRequest = false;
        // The first caller creates the entry and sends the request. Later callers only wait,
        // unless an earlier send failed and flagged a resend.
        synchronized (externalObjectWaits) {
            wait = externalObjectWaits.get(oid);
            if (wait == null) {
                wait = new ExternalObjectWait();
                externalObjectWaits.put(oid, wait);
                sendRequest = true;
            } else if (wait.resendNecessary) {
                wait.resendNecessary = false;
                sendRequest = true;
            }
        }
        // The request is written while holding the wait's monitor. releaseExternalObject needs the
        // same monitor to fill in the response, so a fast reply cannot slip in before this thread
        // starts waiting.
        synchronized (wait) {
            if (wait.resendNecessary) {
                // An earlier send on this entry failed and the entry was removed; map it again and
                // resend.
                wait.resendNecessary = false;
                synchronized (externalObjectWaits) {
                    if (!externalObjectWaits.containsKey(oid)) {
                        externalObjectWaits.put(oid, wait);
                        sendRequest = true;
                    }
                }
            }
            if (sendRequest) {
                try {
                    Map<String, Object> payload = new HashMap<String, Object>();
                    payload.put("id", oid);
                    Map<String, Object> output = new HashMap<String, Object>();
                    output.put("type", "eo-request");
                    output.put("slot", slot);
                    output.put("payload", payload);
                    if (ownerDevice.isJsonSender()) {
                        ownerDevice.writeJson(output);
                    } else {
                        throw new ExternalObjectException(OIDUtils.getFrom(oid), "No channel to send external object request");
                    }
                } catch (Exception ex) {
                    // The throw below is outside the finally block, so the entry is removed here.
                    // The flag lets a caller already waiting on this entry send the request again.
                    externalObjectWaits.remove(oid, wait);
                    wait.resendNecessary = true;
                    IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
                    if (bugInfo != null) {
                        bugInfo.reportException(null, null, "Exception requesting external object", ex);
                    }
                    throw new ExternalObjectException(OIDUtils.getFrom(oid), "Unable to fetch external object: " + ex);
                }
            }

            // Total wait is capped at about 5000 ms across spurious wakeups. A timeout leaves both
            // result and eoData null, and the method returns null.
            long totalWait = System.currentTimeMillis();
            try {
                while (wait.result == null && wait.eoData == null) {
                    wait.wait(5000L);
                    if (System.currentTimeMillis() - totalWait >= 5000L) {
                        break;
                    }
                }
                if (wait.result != null) {
                    return wait.result;
                }
                if (wait.eoData != null) {
                    boolean found = JsonCommunicator.booleanFromMap(wait.eoData, "success", Boolean.TRUE);
                    if (!found) {
                        // A failed response is reported with UNKNOWN_OID, not with the requested
                        // oid.
                        throw new ExternalObjectException(ExternalObjectException.UNKNOWN_OID, "Unable to fetch " + oid);
                    }
                    // decode external object payload
                    ExternalObject result = parseExternalObjectPayload(wait.fullMessage); 

                    // Saved so that other threads waiting on the same entry return this object
                    // instead of parsing the message again.
                    wait.result = result;
                    return result;
                } else {
                    return null;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ExternalObjectException(OIDUtils.getFrom(oid), "Interrupted while fetching external object");
            } finally {
                // Only the thread that sent the request cleans up, and only if the entry still
                // maps to this wait. This covers a timeout, when the receiver never removed it.
                if (sendRequest) {
                    externalObjectWaits.remove(oid, wait);
                }
            }
        }
    }

    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        // Any failure, including a null param table lookup error, surfaces as an
        // ExternalObjectException carrying this oid.
        try {
            // are we checking our local cache?
            if (!storeInCache) {
                // we aren't storing it. just go fetch it.
                return requestExternalObject(oid);
            }

            // check our cache to see if we have it already.
            ParamTable pt = ownerDevice.getParams();
            if (pt == null) {
                return null;
            }
            // get the external object table from the param table
            ExternalObjectTable eot = pt.getExternalObjectTable();
            if (eot != null) {

                ExternalObject eo = eot.get(OIDUtils.getFrom(oid));
                // A stale entry, or one being force-refreshed, is invalidated before refetching.
                // If the fetch returns null, the invalidated entry stays in the table.
                if (eo != null && (!eo.isValid() || forceRefresh)) {
                    eo.invalidate();
                } else if (eo != null) {
                    return eo;
                }

                eo = requestExternalObject(oid);
                if (storeInCache && eo != null) {
                    eot.put(eo);
                }
                return eo;
            } else {
                return requestExternalObject(oid);
            }
        } catch (Exception e) {
            // if something went wrong, report it as an external object failure.
            throw new ExternalObjectException(OIDUtils.getFrom(oid), e.getMessage());
        }
    }

    /**
     * Returns the external object given by oid. This is found in the parameter
     * table external object table, and if it's not in there, it will attempt to
     * go fetch it, and then cache the result.
     */
    @Override
    public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
        return getExternalObject(oid, true);
    }

    /**
     * Returns the external object given by oid. This is found in the parameter
     * table external object table, and if it's not in there, it will attempt to
     * go fetch it, and then optionally cache the result.
     */
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        return getExternalObject(oid, storeInCache, false);
    }

    /**
     * Updates the ParamTable External Object Table with a fresh external
     * object.
     * 
     * @param ext
     *            external object to be inserted into the cache
     * @return true if the cache was updated
     */
    public boolean updateCache(ExternalObject ext) {
        ParamTable pt = ownerDevice.getParams();
        if (pt == null) {
            return false;
        }

        ExternalObjectTable eot = pt.getExternalObjectTable();
        if (eot != null && ext != null) {
            // item exists in the cache
            ExternalObject existing = null;
            // An existing entry is updated in place, so code already holding that object sees the
            // new data.
            if (eot.contains(ext.getOid())) {
                existing = eot.get(ext.getOid());
                existing.updateFrom(ext);
            } else {
                eot.put(ext);
            }
            return true;
        }
        return false;
    }

    /**
     * Directly writes an external object to the cache. Unlike
     * {@link #updateCache(ExternalObject)}, an existing entry is replaced.
     */
    public boolean putInCache(ExternalObject ext) {
        ParamTable pt = ownerDevice.getParams();
        if (pt == null) {
            return false;
        }

        ExternalObjectTable eot = pt.getExternalObjectTable();
        if (eot != null) {
            eot.put(ext);
            return true;
        }
        return false;
    }

    /**
     * Returns true if the cache contains the EO oid
     */
    @Override
    public boolean containsInCache(int oid) {
        ParamTable pt = ownerDevice.getParams();
        if (pt == null) {
            return false;
        }

        ExternalObjectTable eot = pt.getExternalObjectTable();
        if (eot != null) {
            // The int oid is converted with OIDUtils.getFrom to match the table's keys.
            return eot.contains(OIDUtils.getFrom(oid));
        }
        return false;
    }

    /**
     * Returns true if the cache is empty
     */
    @Override
    public boolean isCacheEmpty() {
        ParamTable pt = ownerDevice.getParams();
        if (pt == null) {
            // No param table or no EO table counts as an empty cache.
            return true;
        }

        ExternalObjectTable eot = pt.getExternalObjectTable();
        if (eot != null) {
            return eot.isEmpty();
        }
        return true;
    }
}
