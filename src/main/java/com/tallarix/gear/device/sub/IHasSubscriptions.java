package com.tallarix.gear.device.sub;

import com.tallarix.common.oglml.IReloadableContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * An interface which allows for Widgets (oglml components) 
 * to be subscribed from other components or classes
 * which reference components, such as Controls Pages, Renderers, etc.
 * 
 */
public interface IHasSubscriptions {
    
    /**
     * The defaults are no-ops, so an implementer only overrides the subscription hooks it uses.
     */
    public default boolean hasSubscriptionExecutionID(String pid) {return false;}
    
    public default void addSubscriptionExecutionID(String id) {}
    
    public default boolean isWaitingForSubscriptionExecution() {return false;}
    
    /**
     * The default returns a new empty list on every call, so additions and removals made through
     * it are not kept unless an implementer returns a stored collection.
     */
    public default Collection<SubscriptionItem> getSubscriptionsThroughScripts() { return new ArrayList<SubscriptionItem>(); }
    
    public default boolean isOglmlDevicePage() {return false;}
    
    public default boolean isRebuilding() { return false; }
    
    /**
     * By default a subscriber always reports itself as changed.
     */
    public default boolean isSubscriptionChanged() { return true; }

    public default void setSubscriptionChanged(boolean val) {}

    /**
     * Adds the given items to the script subscriptions and returns the ones
     * that were not already present.
     * @param subscription the items to add
     * @return the newly added items
     */
    public default Collection<SubscriptionItem> addToSubscriptionsThroughScripts(Collection<SubscriptionItem> subscription) {
        // The result holds only items not already present; membership relies on SubscriptionItem
        // equals and hashCode, and a duplicate inside the input is added once, because the first
        // copy is put into exist_subs.
        Collection<SubscriptionItem> set_subs_through_xml = new HashSet<SubscriptionItem>();
        Collection<SubscriptionItem> exist_subs = getSubscriptionsThroughScripts();
        if (subscription != null) {
            for(SubscriptionItem si : subscription) {
                if (!exist_subs.contains(si)) {
                    set_subs_through_xml.add(si);
                    exist_subs.add(si);
                }
            }
        }
        // Null, empty or all-duplicate input also lands here; the ID is added before it is
        // reported as executed.
        if (set_subs_through_xml.isEmpty()) {
            //nothing new to subscribe to, so mark a dummy execution as done
            addSubscriptionExecutionID("DUMMY");
            subscriptionExecuted("DUMMY",true);
        }
        return set_subs_through_xml;
    }
           
    /**
     * Removes the given items from the script subscriptions.
     * @param subscription the items to remove
     */
    public default void removeFromSubscriptionsThroughScripts(Collection<SubscriptionItem> subscription) {
        if (subscription != null) {
            getSubscriptionsThroughScripts().removeAll(subscription);
        }
    }

    public default void subscriptionExecuted(String execID, boolean immediately) {}
    
    public default void unsubscribeFromSubscriptionsThroughScripts() {}
    /**
     * Returns the collections of subscriptions that this component subscribes
     * to.
     * @return Returns a Collection of Subscriptions of this object.
     */
    Collection<SubscriptionItem> getSubscriptions();
    
    /**
     * Sets the given subscriptions for the reloadable container and returns
     * the ones that were set.
     * @param inc_subs the subscriptions to set
     * @param rObjRecipient the container which is updated
     * @return the subscriptions that were set
     */
    public default Collection<SubscriptionItem> performSetXMLSubscription(Collection<SubscriptionItem> inc_subs, IReloadableContainer rObjRecipient) {
        // The default returns null, not an empty collection, so callers must check for null.
        return null;
    }
  
}
