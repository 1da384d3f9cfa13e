/*
 * Tracks reference-counted subscription items and turns each owner's subscribe or unsubscribe into
 * a SubscriptionUpdate holding the items to newly subscribe and the items to unsubscribe. Each
 * tracked item carries a two-slot short counter: how many times it was subscribed, and how many
 * tracked items cover it as supersets. An item is sent only when no superset already covers it,
 * and it is sent again when its last covering superset goes. Owner lists are first reduced with
 * SubscriptionUtils.optimizeSubList against the minimal set cached by cacheMinimalSet. Updates
 * from subscribe wait in a pending map keyed by execution ID, and cleanupPendingUpdates fails
 * those left incomplete past the ten-second timeout.
 */
package com.tallarix.gear.device.sub.internal;

import com.tallarix.gear.device.sub.ISubscriptionUpdateListener;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionRequest;
import com.tallarix.gear.device.sub.SubscriptionUpdate;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.param.IndexedObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionTracker
{
	private static final short SUBSCRPTION_ITEM_COUNTER_INDEX = 0;
	private static final short SUBSCRPTION_SUPERSET_COUNTER_INDEX = 1;
	/**
	 * Created lazily by getNotNullSubscriptions and stays null until the first subscribe with a
	 * non-null list; unsubscribe and getSubscriptionParametersList treat null as nothing tracked.
	 * Counter arrays are changed in place through the reference returned by get, so those changes
	 * show in the map without another put.
	 */
	private Map<SubscriptionItem, short[]> subscriptions; // counters stored as [SUBSCRPTION_ITEM_COUNTER_INDEX, SUBSCRPTION_SUPERSET_COUNTER_INDEX]
	
	private static Logger cat = LoggerFactory.getLogger(SubscriptionTracker.class);
	/**
	 * Holds the OID strings of params flagged as minimal-set and is passed to every
	 * optimizeSubList call; it stays null until cacheMinimalSet runs with a table.
	 */
	private ArrayList<String> minimalSet;
	
	/**
	 * Keyed by each update's execution ID, so a later update with the same ID replaces the earlier
	 * entry.
	 */
	private Map<String, SubscriptionUpdate> pendingUpdates = new ConcurrentHashMap<String, SubscriptionUpdate>();
	/**
	 * Static, so one reset time is shared by every tracker instance; starting at 0 keeps
	 * isRecentlyUpdated false until resetSubscriptionUpdateTimeout is first called.
	 */
	private static long lastSubscriptionUpdate = 0;
	public static final long SUBSCRIPTION_UPDATE_TIMEOUT = 10000; //10 seconds
	
	/**
	 * The non-null result is the live key-set view of the map, so it reflects later subscribe and
	 * unsubscribe calls; forceNotNull only matters before the map exists, where it chooses between
	 * a fresh empty set and null.
	 */
	public Collection<SubscriptionItem> getSubscriptionItems(boolean forceNotNull)
	{
		//Return null if desired, or else a blank list
		if(subscriptions != null) return subscriptions.keySet();
		if(forceNotNull) return new HashSet<SubscriptionItem>();
		return null;
	}
	
	protected Map<SubscriptionItem, short[]> getNotNullSubscriptions()
	{
		//The subscription map is created lazily
		if(subscriptions == null) {
			subscriptions = new ConcurrentHashMap<SubscriptionItem, short[]>();
		}
		return subscriptions;
	}
	
	public Collection<SubscriptionItem> getSubscriptionItems()
	{
		return getSubscriptionItems(true);
	}
	
	/**
	 * Adds the owner's subscription items to the subscription list
	 * and registers the resulting update as pending.
	 * @param owner the owner of the subscription items.
	 * @return the request for the update, or null if there is no owner.
	 */
	public SubscriptionRequest subscribe(SubscriptionOwner owner) {
		if(owner == null) {
			SubscriptionUtils.logDebugStatement(" [Device] No subscription owner");
			return null;
		}
		
		// A null item list still yields an update with both sets empty, so every non-null owner
		// gets a registered pending update.
		SubscriptionUpdate subscriptionUpdate = generateSubscriptionUpdate(owner.getSubscriptionItems());
		addToPendingUpdates(subscriptionUpdate);
		
		return new SubscriptionRequest(owner, subscriptionUpdate, this);
	}
	
	public void addToPendingUpdates(final SubscriptionUpdate update) {
		if(update == null) return;
		
		synchronized (pendingUpdates) {
			update.markStarted();
			pendingUpdates.put(update.getExeID(), update);
		}
		
		// The listener removes the entry under the received update's ID once a message for it
		// arrives, so the map holds only updates still awaiting a reply.
		update.addUpdateListener(new ISubscriptionUpdateListener() {
			@Override
			public void messageReceived(SubscriptionUpdate receivedUpdate) {
				synchronized(pendingUpdates){
					pendingUpdates.remove(receivedUpdate.getExeID());
				}
			}
		});
	}
	
	public void resetSubscriptionUpdateTimeout() {
		// For the next 10,000 ms isRecentlyUpdated is true, which makes shouldWait true and makes
		// cleanupPendingUpdates without clearAll return at once.
		lastSubscriptionUpdate = System.currentTimeMillis();
	}
	
	private SubscriptionUpdate generateSubscriptionUpdate(Collection<SubscriptionItem> subscriptionList)
	{
		Set<SubscriptionItem> subscribeSet = new HashSet<SubscriptionItem>();
		Set<SubscriptionItem> unSubscribeSet = new HashSet<SubscriptionItem>();
		
		// A null list returns empty sets and leaves the map uncreated, while an empty list creates
		// the map but changes nothing.
		if(subscriptionList != null) {
			subscriptions = getNotNullSubscriptions();
			
			if (!subscriptionList.isEmpty()) {
				SubscriptionUtils.logDebugStatement(new StringBuilder(" [Device] Adding subscription list: ")
										.append(" subscription list: ").append(subscriptionList)
										.toString());
				
				// make subscriptionList the smallest subscription list
				subscriptionList = SubscriptionUtils.optimizeSubList(subscriptionList, minimalSet);
				SubscriptionUtils.logDebugStatement(new StringBuilder(" [Device] Optimized subscription list: ").append(subscriptionList).toString());
				
				for (SubscriptionItem itemA : subscriptionList) {
					SubscriptionItem itemToSubscribeTo = null;
					
					short[] counters;
					if (subscriptions.keySet().contains(itemA)) {
						counters = subscriptions.get(itemA);
						
						// An existing item only has its reference count raised; itemToSubscribeTo
						// stays null, so it is never sent again.
						counters[SUBSCRPTION_ITEM_COUNTER_INDEX]++;
						synchronized(this) {
							subscriptions.put(itemA, counters);
						}
					} else {
						counters = new short[]{1, 0}; // [SUBSCRPTION_ITEM_COUNTER_INDEX, SUBSCRPTION_SUPERSET_COUNTER_INDEX]
						
						synchronized(this) {
							subscriptions.put(itemA, counters);
							itemToSubscribeTo = itemA;
						}
					}
					short[] itemACounters = subscriptions.get(itemA);
					
					// Example: with a superset S tracked at {1,0}, a new subset T is stored as
					// {1,0}; finding S raises T to {1,1} and clears itemToSubscribeTo, so T is not
					// sent. The superset counter of A rises only on its first subscription (count
					// 1), so repeat subscriptions of T do not inflate it.
					for (SubscriptionItem itemB : subscriptions.keySet()) {
						if (! itemA.equals(itemB)) {
							//does itemA have any supersets in the list
							if (SubscriptionUtils.wildCardPrefixIsSuperSet(itemB.getOid(), itemA.getOid())) {
								if (itemACounters[SUBSCRPTION_ITEM_COUNTER_INDEX] <= 1) {
									itemACounters[SUBSCRPTION_SUPERSET_COUNTER_INDEX]++;
								}
								itemToSubscribeTo = null;
							}
						}
					}
					
					//Only a new item without a superset in the list is added to the subscribe set
					if (itemToSubscribeTo != null) {
						subscribeSet.add(itemToSubscribeTo);
					}
					
					// check for subsets of this item in the subscription list and unsubscribe from them
					// keep counts of supersets of all subscribed sets
					for (SubscriptionItem itemC : subscriptions.keySet()) {
						short[] itemCCounters = subscriptions.get(itemC);
						
						if (!itemA.equals(itemC)) {
							if (SubscriptionUtils.wildCardPrefixIsSuperSet(itemA.getOid(), itemC.getOid())) {
								itemCCounters[SUBSCRPTION_SUPERSET_COUNTER_INDEX]++;
								if(itemCCounters[SUBSCRPTION_SUPERSET_COUNTER_INDEX] == 1) {
									unSubscribeSet.add(itemC);
								}
							}
						}
					}
					
					
				}
			}
		}
		// Both sets may be empty, for instance when every item was already tracked or covered.
		return new SubscriptionUpdate(subscribeSet, unSubscribeSet);
	}
	
	
	/**
	 * Removes the owner's subscription items from the subscription list
	 * and builds the resulting update.
	 * @param owner the owner of the subscription items.
	 * @return the update, or null if there is nothing to remove.
	 */
	public SubscriptionUpdate unsubscribe(SubscriptionOwner owner) {
		if(owner == null) return null;
		
		Collection<SubscriptionItem> subscriptionList = owner.getSubscriptionItems();
		
		// Unlike subscribe, the update built here is returned without being added to the pending
		// map; null means nothing could be removed, including when the map was never created.
		if(subscriptionList == null || subscriptionList.isEmpty() || subscriptions == null) {
			return null;
		}
		
		Set<SubscriptionItem> subscribeSet = new HashSet<SubscriptionItem>();
		Set<SubscriptionItem> unSubscribeSet = new HashSet<SubscriptionItem>();
		
		SubscriptionUtils.logDebugStatement(new StringBuilder(" [Device] Removing subscription list: ")
								.append(" subscription list: ").append(subscriptionList)
								.toString());
		
		// make subscriptionList the smallest subscription list
		subscriptionList = SubscriptionUtils.optimizeSubList(subscriptionList, minimalSet);
		SubscriptionUtils.logDebugStatement(new StringBuilder(" [Device] Optimized subscription list: ").append(subscriptionList).toString());
		
		for (SubscriptionItem itemA : subscriptionList) {
			SubscriptionItem itemToUnsubscribeFrom = null;
			if (subscriptions.containsKey(itemA)) {
				//reduce the count
				short[] counters = subscriptions.get(itemA);
				
				// Mirrors subscribe: each call lowers the reference count once, and the entry is
				// removed only when the count reaches 0.
				counters[SUBSCRPTION_ITEM_COUNTER_INDEX]--;
				if (counters[SUBSCRPTION_ITEM_COUNTER_INDEX] == 0) {
					subscriptions.remove(itemA);
					itemToUnsubscribeFrom = itemA;
										
				}
				
				// subscribe to subsets of this item that are no longer covered by any superset
				for(SubscriptionItem itemB : subscriptions.keySet()) {
					short[] itemBCounters = subscriptions.get(itemB);
					if(!itemA.equals(itemB)) {
						if(SubscriptionUtils.wildCardPrefixIsSuperSet(itemA.getOid(), itemB.getOid())) {
							itemBCounters[SUBSCRPTION_SUPERSET_COUNTER_INDEX]--;
							if (itemBCounters[SUBSCRPTION_SUPERSET_COUNTER_INDEX] == 0) {
								subscribeSet.add(itemB);
							}
						}
					}
				}
				
				if(itemToUnsubscribeFrom != null) {
					// A removed item is sent for unsubscription only if no remaining tracked item
					// covers it, because a covered item is not subscribed on its own, having been
					// skipped or unsubscribed when its superset arrived.
					for(SubscriptionItem itemC : subscriptions.keySet()) {
						if(!itemA.equals(itemC)) {
							//does itemA have any supersets in the list
							if(SubscriptionUtils.wildCardPrefixIsSuperSet(itemC.getOid(), itemA.getOid())) {
								itemToUnsubscribeFrom = null;
								break;
							}
						}
					}
				}
				
				boolean isSuperset = (itemToUnsubscribeFrom == null);
				if(!isSuperset) {
					unSubscribeSet.add(itemToUnsubscribeFrom);
				}
			} else {
				// Items absent from the map are logged and skipped and change no counters.
				cat.warn(new StringBuilder("Trying to unsubscribe "
												+ " from item that is not in subscription list! Item to unsubscribe from: ")
												.append(itemA.toString()).toString());
			}
		}
		
		return new SubscriptionUpdate(subscribeSet, unSubscribeSet);
	}
	
	public boolean hasSubscriptions() {
		// Uses the forced non-null form, so before the first subscribe this gives false without
		// creating the map.
		return ! getSubscriptionItems().isEmpty();
	}
	
	public ArrayList<String> getSubscriptionParametersList() {
		// Returns null before the map exists; otherwise it returns the optimized OIDs, dropping
		// null items and empty OIDs.
		if(subscriptions == null) return null;
		
		Collection<String> list = new ArrayList<String>();
		
		Collection<SubscriptionItem> optimCol = SubscriptionUtils.optimizeSubList(subscriptions.keySet(), minimalSet);
		for(SubscriptionItem item : optimCol) {
			if(item != null && !item.getOid().isEmpty()) {
				list.add(item.getOid());
			}
		}
		
		// The cast holds because list was built as an ArrayList.
		return (ArrayList<String>) list;
	}
	
	protected Map<SubscriptionItem, short[]> getSubscriptions() {
		return subscriptions;
	}
	
	public String getSubscriptionListAsString()
	{
		return SubscriptionUtils.prettyPrint(getSubscriptions());
	}
	
	public void cacheMinimalSet(ParamTable pTable) {
		// A null table keeps the earlier minimal set; otherwise the set is rebuilt from scratch,
		// so params no longer flagged drop out.
		if(pTable == null) {
			return;
		}
		
		// cache the minimal set
		Iterator<Param<?>> iterator = pTable.iterator();
		
		minimalSet = new ArrayList<String>();
		
		while(iterator.hasNext()) {
			Param<?> p = iterator.next();
			if(p.isInMinimalSet()) {
				minimalSet.add(p.getOid().getStrOID());
				SubscriptionUtils.logDebugStatement(new StringBuilder("\t").append(p.getOid().getStrOID()).toString());
			}
		}
	}
	
	public boolean isSubscribed(IndexedObjectID indexedOID) {
		return SubscriptionUtils.containsItemWithOid(getSubscriptionItems(), indexedOID.toString());
	}
	
	public boolean isSubscribed(Param<?> p) {
		//check the param
		if(p == null) return false;
		
		ParamOwner owner = p.getParamOwner();
		if(owner == null) return false;
		
		// Minimal-set params count as subscribed without any tracked item; the next checks are a
		// tracked item matching the OID string, then the enclosing structure, checked recursively.
		if(owner.isOidInMinimalSet(p.getOid())) {
			return true;
		}
		Collection<SubscriptionItem> subItems = getSubscriptionItems();
		if(SubscriptionUtils.containsItemWithOid(subItems, p.getOid().toString())) {
			return true;
		}
		
		//check the struct
		if(ParamStruct.isInStruct(p)) {
			return isSubscribed(ParamStruct.getStructure(p));
		}
		
		return false;
	}

	public SubscriptionUpdate getSubscriptionUpdateByKey(String subscriptionExecutionID) {
		if(subscriptionExecutionID == null) return null;
		
		return pendingUpdates.get(subscriptionExecutionID);
	}

	public Collection<SubscriptionUpdate> getPendingSubscriptionUpdates() {
		return pendingUpdates.values();
	}
	
	protected boolean isRecentlyUpdated() {
		long timeSince = System.currentTimeMillis()-lastSubscriptionUpdate;
		if(timeSince < SUBSCRIPTION_UPDATE_TIMEOUT) {
			return true;
		} else {
			return false;
		}
	}

	public boolean shouldWait(SubscriptionRequest subscriptionRequest) {
		// The decision rests only on the shared timer; the request argument is not consulted.
		return isRecentlyUpdated();
	}

	public void clearAllSubscriptions() {
		if(subscriptions != null) {
			subscriptions.clear();
		}
		// Counters go first, then every pending update is completed and dropped.
		clearAllPending();
	}

	protected void clearAllPending() {
		SubscriptionUpdate[] updates = null;
		
		synchronized (pendingUpdates) {
			// The snapshot and the clear happen under one lock, and completion runs after it is
			// released, so callbacks run without holding the map lock. Each update is completed
			// with its own current success flag.
			updates = pendingUpdates.values().toArray(new SubscriptionUpdate[pendingUpdates.size()]);
			pendingUpdates.clear();
		}
		
		for(SubscriptionUpdate update : updates) {
			update.updateComplete(update.isSuccess());
		}
	}
	
	public void cleanupPendingUpdates(boolean clearAll) {
		// clearAll completes every pending update at once; without it, nothing is failed within
		// 10,000 ms of the last timeout reset.
		if(clearAll) {
			clearAllPending();
			return;
		} else if(isRecentlyUpdated()) {
			return;
		}
		
		SubscriptionUpdate[] updates = null;
		
		synchronized (pendingUpdates) {
			updates = pendingUpdates.values().toArray(new SubscriptionUpdate[pendingUpdates.size()]);
		}
		
		if(updates != null) {
			for(SubscriptionUpdate update : updates) {
				
				//Fail updates that are still incomplete after the timeout
				
				if(!update.isComplete()) {
					// Example: an update whose start time is 1,000 ms is failed only once the
					// current time passes 11,000 ms; updates already complete are left alone.
					if(System.currentTimeMillis() - update.getStartTime() > SUBSCRIPTION_UPDATE_TIMEOUT) {
						update.updateComplete(false);
					}
				}
			}
		}
	}
}
