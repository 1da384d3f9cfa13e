/*
 * An OgpDevice that can move its command traffic onto a dedicated TCP connection described by the
 * device's dedicated-connection binary parameter. While at least one observer is registered and
 * the device is initialised and online, it opens or reuses that port, starts an OgpReceiver on it
 * and installs it on the command sender. Otherwise it detaches and closes the port. Changes to
 * that parameter, or to the main port, re-run this check through updatePort. When observers drop
 * to none, a valid HTTP info cache may be dumped to a temp file, which getHttpCacheFromFile can
 * later restore.
 */
package com.tallarix.gear.device;

import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.ogp.OgpCmdSender;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.ogp.OgpPort;
import com.tallarix.gear.ogp.OgpReceiver;
import com.tallarix.gear.ogp.OgpTcpPort;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class OgpDualPortDevice extends OgpDevice
{
	/**
	 * Holds a dumped HTTP info cache. While it is non-null, isCacheInitialized reports true.
	 */
	private File tempCacheFile = null;

	/**
	 * Observers that need the private port. An empty set means the port is torn down.
	 */
	private Set<Object> privatePortDependents = new HashSet<Object>();
	/**
	 * Receiver reading the private port. It is replaced by getReceiverForPort and cleared by
	 * closeReceiverForPort.
	 */
	private OgpReceiver receiver = null;
	/**
	 * Becomes true once an observer is added with generatesValidCache and stays true until the
	 * last observer leaves. Only a valid cache is dumped on clear.
	 */
	private boolean validCache = false;
	
	public OgpDualPortDevice(OgpPort port, GearFrame parent, int srcaddr, int devaddr, int slotnum)
	{
		super(port, parent, srcaddr, devaddr, slotnum);
	}
	
	protected synchronized OgpPort getPrivatePort() throws IOException{
		//we will lookup the binary parameter 0xff0f (devcaps):
		//if the first byte (useHint) is zero, or nothing follows it,
		//we will close the private port and re use the main one.
		//otherwise the following string is the host or ip to connect to,
		//then an unsigned 16 bit port number to connect to.
		
		OgpReceiver receiver = this.receiver;
		ParamTable pTable = this.getParams();
		// A missing table, or a missing or non-binary parameter, yields null without touching the
		// current port.
		if(pTable == null)
			return null;
		Param<?> param = pTable.get(OIDUtils.getFrom(CommonOids.DEVICE_DEDICATED_CONNECTION));
		if(param == null || !(param instanceof ParamBinary))
			return null;
		byte[] values = ParamBinary.unwrap(((ParamBinary) param).getValue(0));
		
		OgpInputStream iStream = new OgpInputStream(new ByteArrayInputStream(values));
		int useHint = iStream.readUnsignedByte();
		// For example, a value holding only a nonzero first byte and nothing after it still counts
		// as not needed.
		if(useHint == 0 || iStream.available() <= 0){
			//private port not needed..
			deactivatePrivatePort();
			return null;
		}
		
		String hostOrIp = iStream.readString();
		int port = iStream.readUnsignedShort();
		
		//first, close old one maybe
		if(receiver != null){
			OgpPort oldPort = receiver.getPort();
			if(oldPort instanceof OgpTcpPort){
				String oldAddress = ((OgpTcpPort)oldPort).getAddress();
				int oldPortNum = ((OgpTcpPort)oldPort).getPortNum();
				// The same open host and port is returned as is, so repeated calls do not
				// reconnect.
				if (oldAddress.equals(hostOrIp) && oldPortNum==port  && !((OgpTcpPort)oldPort).isClosed())
					return oldPort;
				
				//not a match, renew the connection
				deactivatePrivatePort();
			}
		}
		
		// The new port is initialised but not installed; the caller attaches it. An init
		// IOException reaches the caller, which then deactivates.
		OgpPort newPort = new OgpTcpPort(hostOrIp, port,false);
		newPort.init();
		return newPort;
	}
	
	@Override
	public void addDeviceObserver(IDeviceObserver dependent,boolean generatesValidCache)
	{
		synchronized (this)
		{
			// Once set, this flag is not cleared here.
			if(!validCache && generatesValidCache)
				validCache = true;
			
			// A null dependent, as passed from updatePort, only re-evaluates the port without
			// registering anything.
			if(dependent != null)
				privatePortDependents.add(dependent);
			
			if(privatePortDependents.isEmpty() || !isInitialized() || !isOnline()){
				this.deactivatePrivatePort();
				return;
			}
			
			try
			{
				OgpPort port = getPrivatePort();
				if(port == null){
					deactivatePrivatePort();
					return;
				}
				//first set the port
				OgpCmdSender sender = getCmdSender();
				if(sender != null){
					//ok now create a receiver
					getReceiverForPort(port);
					// Only a different, non-null previous port is closed, because getPrivatePort
					// may hand back the port already in use.
					OgpPort oldPort = sender.setDevicePort(port);
					if(oldPort != port && oldPort != null) //close the previous port if it was replaced
						oldPort.close();
				}
				else if(receiver == null || receiver.getPort() != port)
					port.close();
					
			}
			catch (IOException e)
			{
				// Any I/O failure falls back by detaching the private port.
				deactivatePrivatePort();
				return;
			}
		}
	}
	/**
	 * Clears the sender's device port, then closes whatever port it returned and stops the
	 * receiver bound to it. Without a command sender it does nothing.
	 */
	protected void deactivatePrivatePort(){
		OgpCmdSender sender = getCmdSender();
		if(sender != null){
			OgpPort oldPort = sender.setDevicePort(null);
			if(oldPort != null)
			{
				oldPort.close();
				closeReceiverForPort(oldPort);
			}
		}
	}

	@Override
	public void removeDeviceObserver(IDeviceObserver dependent)
	{
		synchronized (this)
		{
			if(dependent != null)
				privatePortDependents.remove(dependent);
			// A null dependent forces teardown even if observers remain. The cache is cleared with
			// dumping requested, so a valid cache is saved to a temp file before validCache is
			// reset.
			if(privatePortDependents.isEmpty() || dependent==null){
				deactivatePrivatePort();
				this.clearCache(false, true);
				validCache = false;
			}
		}
	}
	protected synchronized void closeReceiverForPort(OgpPort port)
	{
		OgpReceiver receiver = this.receiver;
		// The receiver is stopped only if it reads this port, but the field is cleared either way.
		if(receiver != null && receiver.getPort()==port)
			receiver.stop();
		this.receiver = null;
	}
	protected synchronized OgpReceiver getReceiverForPort(OgpPort port){
		OgpReceiver receiver = this.receiver;
		
		// A receiver bound to another port is stopped and replaced, and one for the same port is
		// reused. start is called in every case.
		if(receiver != null && receiver.getPort()!=port){
			receiver.stop();
			receiver = new OgpReceiver(port, this);
		}else if(receiver==null){
			receiver = new OgpReceiver(port, this);
		}
		
		receiver.start();
		this.receiver = receiver;
		return receiver;
	}
	
	@Override
	public void close()
	{
		synchronized(this)
		{
			// Observers are dropped before the superclass closes the device.
			privatePortDependents.clear();
		}
		super.close();
	}
	
	@Override
	protected void updatePort()
	{
		super.updatePort();
		
		synchronized(this)
		{
			// Re-evaluates with a null observer. The remove path tears the port down; the add path
			// reopens it, keeping the current validCache.
			if(privatePortDependents.isEmpty() || !isInitialized() || !isOnline())
				removeDeviceObserver(null);
			else
				//by forcing an update to observers, this will create a new port
				//and start the receiver, etc.
				addDeviceObserver(null,validCache);
				
		}
	}
	
	@Override
	protected void paramValueUpdated(Param<?> param)
	{
		super.paramValueUpdated(param);
		
		// Only the dedicated-connection parameter triggers port re-evaluation.
		if(param!= null && OIDUtils.isReservedOID(param.getOid(), CommonOids.DEVICE_DEDICATED_CONNECTION))//devcaps
			updatePort();
		
	}
	
	@Override
	public boolean isCacheInitialized()
	{
		// True with a dumped temp file, or when the superclass cache is initialised and at least
		// one observer exists.
		if(tempCacheFile!=null ||( super.isCacheInitialized()&& !privatePortDependents.isEmpty()))
			return true;
		else return false;
	}

	protected void clearCache(boolean all,boolean dumpFileFirst)
	{
		// Any earlier dump is deleted first, so at most one temp file is held.
		if(tempCacheFile != null) {
			synchronized(tempCacheFile) {
				tempCacheFile.delete();
				tempCacheFile = null;
			}
		}
		// Dumps only a valid cache of an initialised device, and only when the default factory
		// under an EOInfoCacheFactory is a non-default HttpInfoCache. A failed dump leaves
		// tempCacheFile null.
		if(validCache && dumpFileFirst && isInitialized()) {
			ICacheableInfoFactory fact = getCache(false);
			if(fact instanceof EOInfoCacheFactory) {
				synchronized(fact) {
					ICacheableInfoFactory defaultFact = ((EOInfoCacheFactory)fact).getDefaultFactory();
					if(defaultFact instanceof HttpInfoCache && defaultFact != HttpInfoCache.getDefault()) {
						try {
							tempCacheFile = ((HttpInfoCache)defaultFact).dumpToTempFile(DashboardSettings.getFrameConnectionManager().getTempDir());
							if(tempCacheFile != null)
								tempCacheFile.deleteOnExit();
						}
						catch(IOException e) {
							tempCacheFile = null;
						}
					}
				}
			}
		}
		super.clearCache(all);
	}

	@Override
	protected void clearCache(boolean all)
	{
		// This path never dumps the cache to a file.
		this.clearCache(all, false);
	}
	
	public HttpInfoCache getHttpCacheFromFile() {
		// A local copy keeps the file reference stable if clearCache nulls the field meanwhile.
		// Locking the file object matches clearCache.
		File tempCacheFile = this.tempCacheFile;
		if(tempCacheFile != null) {
			synchronized(tempCacheFile) {
				HttpInfoCache cache;
				try {
					cache = HttpInfoCache.restoreFromTempFile(tempCacheFile);
					if(cache != null) {
						ICacheableInfoFactory fact = getCache(false);
						if(fact instanceof EOInfoCacheFactory) {
							synchronized(fact) {
								ICacheableInfoFactory defaultFact = ((EOInfoCacheFactory)fact).getDefaultFactory();
								if(defaultFact instanceof HttpInfoCache && defaultFact != HttpInfoCache.getDefault()) {
									// Entries from the live HTTP cache are merged into the
									// restored one.
									cache.addAll(((HttpInfoCache)defaultFact), true);
								}
							}
						}
					}
				}
				catch(IOException e) {
					// A failed restore yields null, as does having no temp file.
					return null;
				}
				return cache;
			}
		}
		else return null;
	}

}
