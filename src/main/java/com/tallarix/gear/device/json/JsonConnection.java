package com.tallarix.gear.device.json;

import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class is a container class for the connection and related data
 *
 */
public class JsonConnection {
	
	/**
	 * Indicates that client sent its first message
	 */
	private boolean handShakeDone = false;
	
	private JsonChannel channel;
	/** Client default detail level **/
	private DetailLevel detailLevel = DetailLevel.full;
		
	/** Map of device slots to subscriptions **/
	private Map<Integer,Collection<SubscriptionItem>> deviceSubscriptionsMap = new ConcurrentHashMap<Integer, Collection<SubscriptionItem>>();
	/**
	 * Used to track the default DetailLevel of a connected device to service multi-client support
	 */
	private Map<Integer, DetailLevel> deviceLoadTypeMap = new ConcurrentHashMap<Integer, DetailLevel>();
	
	/** Client supports subscription **/
	private boolean clientSupportsSubscription;
	/**
	 * @param channel The JsonChannel to provide to the connection
	 */
	public JsonConnection(JsonChannel channel){
		this.channel = channel;
	}
		
	/**
	 * Set the detail level of the device at slotNumber to the provided detailLevel.
	 * 
	 * @param slot - the slot number to check.
	 * @param detailLevel - the device detail level
	 */
	public void setDeviceDetailLevel(int slot, DetailLevel detailLevel){
		deviceLoadTypeMap.put(Integer.valueOf(slot), detailLevel);
	}

	public void removeDeviceDetailLevel(int slot){
		deviceLoadTypeMap.remove(Integer.valueOf(slot));
	}
	
	/**
	 * A getter for the loaded device detail level.
	 * @param slotNumber - the slot number to check
	 * @return The DetailLevel of a device at a given slot.
	 */
	public DetailLevel getDeviceDetailLevel(int slotNumber) {
		DetailLevel detailLevel = deviceLoadTypeMap.get(Integer.valueOf(slotNumber));
		if(detailLevel == null) { // no explicitly set detail level for the device so use the client's default
			detailLevel = supportsMinimal() ? DetailLevel.minimal : DetailLevel.full;
		} else if(detailLevel == DetailLevel.minimal && isClientSupportsSubscription()) {
			// if client supports and has subs defined return subscription DetailLevel
			Collection<SubscriptionItem> subs = getSubscriptions(slotNumber);
			if(subs!=null && !subs.isEmpty()) {
				return DetailLevel.subscription;
			}
		}
		return detailLevel;
	}
	
	public JsonChannel getJsonChannel(){
		return channel;
	}
	
	/**
	 * @return The simplest description of determining if the client 
	 * 		supports minimalist data packets.
	 */
	public boolean supportsMinimal(){
		if(detailLevel == DetailLevel.minimal){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Indicate that the client sent in a subscription block.
	 */
	public void setClientSupportsSubscription(boolean supportsSub) {
		this.clientSupportsSubscription = supportsSub;
	}
	
	/**
	 * If set to false, need to disable capability, 
	 * but still allow full and minimal messages
	 * 
	 * @return true if subscription support is enabled and the client supports it
	 */
	public boolean isClientSupportsSubscription() {
		if (SubscriptionUtils.isSubscriptionSupportEnabled()) {
			return clientSupportsSubscription;
		} else {
			return false;	
		}
	}
	
	/**
	 * Carries detail level of the connected client
	 * @param detailLevel
	 */
	public void setDetailLevel(DetailLevel detailLevel) {
		this.detailLevel = detailLevel;
	}
	
	/**
	 * Closes the channel and allows for code neatness
	 */
	public void close(){
		channel.close();
	}
	
	/**
	 * Returns whether the first expected JSON packet has been 
	 * received from the client on the socket.
	 * @return true for first packet handled,
	 * 			false otherwise.
	 */
	public boolean isHandShakeDone() {
		return handShakeDone;
	}
	
	/**
	 * Set the first expected packet was successfully received.
	 * 
	 * @param handDone
	 */
	public void setHandShakeDone(boolean handDone) {
		this.handShakeDone = handDone;
	}
	
	public Collection<SubscriptionItem> getSubscriptions(int slot) {
		return deviceSubscriptionsMap.get(Integer.valueOf(slot));
	}
	
	public void setSubscriptions(int slot, Collection<SubscriptionItem> subscriptions) {
		if (subscriptions != null) {
			deviceSubscriptionsMap.put(Integer.valueOf(slot), subscriptions);
		} else {
			deviceSubscriptionsMap.remove(Integer.valueOf(slot));
		}
	}
}
