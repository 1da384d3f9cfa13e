/*
 * Keeps a device's definition in a JSON file instead of on a live connection. load() reads the
 * file, takes its "payload" map, restores a Java-serialized HTTP cache if one is embedded, and
 * passes the payload to initDevice. Parameter changes are applied locally and only mark the device
 * dirty. save() writes the device back through saveToJson under saveMutex, and close() saves first
 * when auto-save is on and the device is dirty. saveToJson can also serialize any device, with or
 * without its caches.
 */
package com.tallarix.gear.device.json.file;

import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.datasafe.DeviceAutoSaver;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.EOInfoCacheFactory;
import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDualPortDevice;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDevice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonFileDevice extends JsonDevice implements ISaveableDevice {

    /**
     * Uses slot 0 and a DummyGearFrame; the constructor loads the file and registers the device
     * with the auto-saver.
     */
    public static JsonFileDevice createDeviceWithFrame(File backingFile) throws IOException {
        return new JsonFileDevice(0, new DummyGearFrame(), backingFile);
    }

    /**
     * Returns false when the file or device is null, the device is closed, or writing fails.
     * IOException and ParameterEncodingException are swallowed, so the return value is the only
     * sign of failure.
     */
    public static boolean saveToJson(Device device, File backingFile, boolean includeCache) {
        if (backingFile == null || device == null || device.isClosed()) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            Map<String, Object> outgoing = new LinkedHashMap<>();
            Map<String, Object> deviceDefinition = JsonDeviceLink.getDefault().serializeDevice(device);
            if (includeCache) {
                ICacheableInfoFactory cache = device.getCache(false);
                // On a dual-port device, a cache read from file takes the place of the one from
                // getCache(false).
                if (device instanceof OgpDualPortDevice) {
                    HttpInfoCache cacheFile = ((OgpDualPortDevice) device).getHttpCacheFromFile();
                    if (cacheFile != null) {
                        cache = cacheFile;
                    }
                }
                // The file stores the inner default factory; load wraps it in a new
                // EOInfoCacheFactory bound to the loading device.
                if (cache instanceof EOInfoCacheFactory) {
                    // Serialize the unwrapped default cache factory.
                    cache = ((EOInfoCacheFactory) cache).getDefaultFactory();
                }
                if (cache != null) {
                    // Cache is ready, time to serialize and add to the json
                    try {
                        ByteArrayOutputStream bis = new ByteArrayOutputStream();
                        ObjectOutputStream outputStream = new ObjectOutputStream(bis);
                        // The cache is hardened only around writeObject and softened again
                        // straight after it.
                        if (cache instanceof HttpInfoCache) {
                            ((HttpInfoCache) cache).harden();
                        }
                        outputStream.writeObject(cache);
                        if (cache instanceof HttpInfoCache) {
                            ((HttpInfoCache) cache).soften();
                        }
                        outputStream.close();

                        Map<String, Object> httpCache = new HashMap<>();
                        httpCache.put("base64", Base64.byteArrayToBase64(bis.toByteArray()));
                        // Forced caching defaults to true, except that an XMLDevice with an
                        // HttpInfoCache keeps the cache's own flag. load reads "force" with false
                        // as its default.
                        boolean forceCache = true;
                        if ((device instanceof XMLDevice) && cache instanceof HttpInfoCache) {
                            forceCache = ((HttpInfoCache) cache).isForceCache();
                        }
                        httpCache.put("force", forceCache);
                        deviceDefinition.put("http-cache", httpCache);
                    } catch (IOException e) {
                        // If caching fails, we just ignore it since it isn't absolutely necessary.
                    }
                }
                ParamTable pTable = device.getParams();
                if (pTable != null) {
                    ExternalObjectTable eoTable = pTable.getExternalObjectTable();
                    if (eoTable != null) {
                        try {
                            ByteArrayOutputStream bis = new ByteArrayOutputStream();
                            ObjectOutputStream outputStream = new ObjectOutputStream(bis);
                            outputStream.writeObject(eoTable);
                            outputStream.close();
                            Map<String, Object> eoCache = new HashMap<>();
                            eoCache.put("base64", Base64.byteArrayToBase64(bis.toByteArray()));
                            deviceDefinition.put("eo-cache", eoCache);
                        } catch (IOException e) {
                            // If caching fails, we just ignore it since it isn't absolutely necessary.
                        }
                    }
                }
            }
            // The LinkedHashMap keeps the keys in the order payload, type, slot in the written
            // JSON.
            outgoing.put("payload", deviceDefinition);
            outgoing.put("type", "device");
            outgoing.put("slot", device.getSlot());

            String dest = JsonParserUtils.getDefault().serializeJSON(outgoing, true);
            fos = new FileOutputStream(backingFile);
            fos.write(dest.getBytes("UTF-8"));
            fos.close();
            // Nulling fos after a successful close stops the catch block from closing it a second
            // time.
            fos = null;
            return true;
        } catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                }
            }
        } catch (ParameterEncodingException e) {
        }
        return false;
    }

    /**
     * Volatile because isDirty and markDirty read and write this flag outside saveMutex.
     */
    private volatile boolean dirty = false;
    private File backingFile = null;
    private boolean autoSave = true;
    /**
     * Serializes save and close, so close cannot finish while a save is writing the file.
     */
    private Object saveMutex = new Object();
    private ICacheableInfoFactory cache = null;

    public JsonFileDevice(int slotNum, GearFrame frame, File backingFile) throws IOException {
        super(slotNum, frame);
        this.backingFile = backingFile;
        this.load(); // This also inits the device

        // autosave
        DeviceAutoSaver.getInstance().trackDevice(this);
    }

    /**
     * A file device has no remote cache to clear, no monitor to start and nothing to reboot, so
     * these overrides do nothing.
     */
    @Override
    protected void clearCache(boolean all) {
    }

    @Override
    public ICacheableInfoFactory getCache(boolean createIfNull) {
        // A cache restored by load takes precedence over the superclass cache.
        if (this.cache != null) {
            return this.cache;
        } else {
            return super.getCache(createIfNull);
        }
    }

    @Override
    protected boolean isMultiSetEnabled() {
        return false;
    }

    @Override
    protected void startDeviceMonitor() {
    }

    @Override
    public boolean isAutoSave() {
        return this.autoSave;
    }

    /**
     * Any dirty state is saved at once, whether auto-save is being turned on or off.
     */
    public void setAutoSave(boolean auto) {
        this.autoSave = auto;
        if (this.isDirty()) {
            this.save();
        }
    }

    public void load() throws IOException {
        // With no file, the device is left uninitialised and no error is raised.
        if (this.backingFile == null || !this.backingFile.exists()) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(backingFile);

            // The whole file is read with a single read call into an array sized to the file
            // length.
            byte[] inBytes = new byte[(int) backingFile.length()];
            fis.read(inBytes);
            fis.close();
            fis = null;

            Map<String, Object> map = JsonParserUtils.getDefault().jsonToMap(new String(inBytes, "UTF-8"));
            Map<String, Object> devicePayload = JsonCommunicator.mapFromMap(map, "payload");

            // Any failure while restoring the cache, including a missing class or bad base64,
            // leaves the cache null so that the device still loads.
            try {
                Map<String, Object> httpCache = JsonCommunicator.mapFromMap(devicePayload, "http-cache");
                if (httpCache != null) {
                    byte[] bytes = Base64.base64ToByteArray(JsonCommunicator.stringFromMap(httpCache, "base64"));
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                    Object obj = ois.readObject();
                    if (obj instanceof HttpInfoCache) {
                        HttpInfoCache defaultCache = (HttpInfoCache) obj;
                        defaultCache.setForceCache(JsonCommunicator.booleanFromMap(httpCache, "force", Boolean.FALSE));
                        this.cache = new EOInfoCacheFactory(this, defaultCache);
                    }
                }
            } catch (Exception e) {
                // If loading the cache failed for any reason at all, we should be able to still load the device
                // without it.
                this.cache = null;
            }
            // This runs outside the cache try block, so a ParameterEncodingException here is
            // rethrown as an IOException.
            this.initDevice(devicePayload);
        } catch (ParameterEncodingException e) {
            throw new IOException("Unable to init device", e);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    @Override
    public void reboot() throws IOException {
    }

    /**
     * Reloads from the file, which replaces in-memory values, including unsaved changes; errors
     * are only printed.
     */
    @Override
    public void refreshAll() {
        try {
            this.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is applied directly as a SetResponse, as if the device had confirmed it, and the
     * device is then marked dirty; nothing is sent anywhere.
     */
    @Override
    public void requestParamChange(Param<?> param, Object newValue) {
        try {
            param.setValue(this, newValue, Param.UpdateType.SetResponse);
            this.markDirty();
        } catch (ParameterEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestParamChange(Param<?> param, int index, Object newValue) {
        try {
            param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
            this.markDirty();
        } catch (ParameterEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void close() {
        synchronized (this.saveMutex) {
            if (!this.isClosed() && this.isAutoSave() && this.isDirty()) {
                this.save();
            }
            super.close();
        }
    }

    @Override
    public boolean save() {
        // Checked once cheaply before locking, then again inside the lock in case close ran in
        // between.
        if (this.isClosed()) {
            return false;
        }

        boolean isSaved = false;
        boolean wasDirty = false;
        synchronized (this.saveMutex) {
            if (this.isClosed()) {
                return false;
            }
            wasDirty = this.dirty;
            // The flag is cleared before writing, so a markDirty call made during the write leaves
            // it set afterwards and that change is not lost.
            this.dirty = false;
            // Caches are written only when load restored one from the file.
            isSaved = saveToJson(this, this.backingFile, this.cache != null);
            // On failure, the dirty flag is restored so a later save tries again.
            if (!isSaved && wasDirty) {
                this.dirty = true;
            }
        }
        if (isSaved) {
            // The clean notification is skipped if the device was made dirty again while it was
            // being written, for example by a parameter change during saveToJson.
            if (wasDirty && !this.isDirty()) {
                this.notifyPropertyUpdated(false, "dirtyState", Boolean.TRUE, Boolean.FALSE);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean markDirty() {
        // Listeners hear only the clean-to-dirty change; repeated calls while dirty fire nothing
        // and return true.
        if (!this.isDirty()) {
            this.dirty = true;
            this.notifyPropertyUpdated(false, "dirtyState", Boolean.FALSE, Boolean.TRUE);
        }
        return this.isDirty();
    }

    @Override
    public boolean isSaveableRoot() {
        return true;
    }

}
