/*
 * Fetches external objects for a device through its DeviceLink, using an ExternalObjectTable as a
 * cache keyed by OIDUtils.getFrom(oid). The three-argument getExternalObject does the work, and
 * the shorter overloads pass it the defaults of caching on and no forced refresh. Any failure is
 * reported to the debug info, if one exists, and rethrown as ExternalObjectException.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.device.DeviceLink;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.OIDUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OgpExternalObjectFetcher implements IExternalObjectFetcher{
    
    private DeviceLink dLink;
    private OgpDevice device;
    
    /**
     * Packet collection exposed through getRecList; the fetch methods here do not read it.
     */
    private Collection<OgpPacket> recList;
    
    private ExternalObjectTable eot;


    public OgpExternalObjectFetcher(DeviceLink dLink, OgpDevice device, ExternalObjectTable eot, 
                                    Collection<OgpPacket> recList){
        this.recList = recList;
        this.dLink = dLink;
        this.device = device;
        this.eot = eot;
    }

    public Collection<OgpPacket> getRecList() {
        return recList;
    }
    
    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
        try{
            /** Uncached requests go straight to the device link
             */
            if (!storeInCache){
                // Without caching, the table is neither read nor passed to the link.
                return this.dLink.requestExternalObject(oid,null);
            }
            if (eot!=null){
                ExternalObject eo = eot.get(OIDUtils.getFrom(oid));

                // A cached entry that is invalid, or that must be refreshed, is invalidated and
                // fetched again; a valid entry is returned as is.
                if ((eo!=null) && (!eo.isValid() || forceRefresh)){
                    eo.invalidate();
                }else if (eo!=null){
                    return eo;
                }                           

                // not cached or invalidated, so request it again
                eo = this.dLink.requestExternalObject(oid,this.eot);

                // Only non-null results are stored, so an oid the link returns nothing for is
                // requested again on the next call.
                if (storeInCache && eo!=null){
                    eot.put(eo);
                }                 
                return eo;
            }
            // With no table, every call goes to the link.
            return this.dLink.requestExternalObject(oid,this.eot);
        }catch(Exception e){
            IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
            if (bugInfo != null) {
                // Reports the last command sent and the device's last packet together with the
                // error.
                bugInfo.reportException(device.getCmdSender().getLastCommandSent(), device.getTLastPacket(),
                                        "Exception fetching external object for "+device.getSlotName()+": "+device.getBaseName()+" on "+device.getOwnerName(), e);
            }
            throw new ExternalObjectException(OIDUtils.getFrom(oid),e);
        }          
    }

    
    @Override
    public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
        // Defaults to caching the result.
        return this.getExternalObject(oid,true);
    }


    @Override
    public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
        return this.getExternalObject(oid,storeInCache,false);
    }


    @Override
    public boolean containsInCache(int oid) {  
        if (eot !=null){
            return eot.contains(OIDUtils.getFrom(oid));
        }
        return false; 
    }


    @Override
    public boolean isCacheEmpty() {
        if (eot !=null){
            return eot.isEmpty();
        }
        // A missing table counts as empty.
        return true; 
    }
    
    public void setRecList(
            ConcurrentLinkedQueue<OgpPacket> recList) {
        this.recList = recList;
    }
    
    /**
     * Drops only the packet list reference and leaves the object table in place.
     */
    public void destroyCache(){
         /** Release the reference to the packet list
          */
         this.recList = null;
    }
    
}
