package com.tallarix.gear.device;

import com.tallarix.common.connection.util.cache.IURLCacheControl;

import java.net.URL;

/**
 * Forces cached copies of every URL while the device is offline; the URL itself is not examined.
 */
public class DeviceURLCacheControl implements IURLCacheControl
{

    private Device d;

    public DeviceURLCacheControl(Device d)
    {
        this.d = d;
    }

    /**
     * Called to determine whether the cache must be used for the URL.
     *
     * @param url the url to evaluate for forcing caching.
     * @return true if the device is not online, false otherwise. 
     */
    public boolean forceCache(URL url)
    {
        // Force the cache while the device is not online.
        if (d.isOnline() == false)
        {
            return true;
        }
        return false;
    }
    
}
