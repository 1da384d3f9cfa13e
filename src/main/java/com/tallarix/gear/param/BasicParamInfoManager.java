/*
 * Answers questions about an owner's parameters by looking them up live through the ParamOwner:
 * top-level oids (those not inside a struct), basic info, struct children, and which parameters
 * appear in no device menu. Only the not-in-menu list is cached. paramCreated, deleteParam,
 * invalidateCache and close clear it, so the next call rebuilds it. Menu, command and subscription
 * queries give results only when the owner is a Device. The request methods do nothing here.
 * Listeners sit in a copy-on-write list, so notification can iterate while listeners are added or
 * removed.
 */
package com.tallarix.gear.param;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.cmd.CommandTable;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasicParamInfoManager implements IMustBeClosed {

	private ParamOwner owner;
	private List<IBasicParamInfoListener> listeners;
	private List<BasicParamInfo> cachedNotInMenu;

	public BasicParamInfoManager(ParamOwner d) {
		this.owner = d;
		this.listeners = new CopyOnWriteArrayList<IBasicParamInfoListener>();
	}

	public ParamOwner getOwner() {
		return owner;
	}
	/**
	 * Non-Device owners never count as supporting subscriptions.
	 */
	protected boolean isSupportsSubscriptions() {
		ParamOwner owner = getOwner();
		if (!(owner instanceof Device))  {
			return false;
		}
		return ((Device)owner).isSupportsSubscription();
	}

	/**
	 * This and knowsEverything return true unconditionally in this class.
	 */
	public boolean isTopLevelReceived() {
		return true;
	}

	public boolean knowsEverything() {
		return true;
	}

	
	/**
	 * Returns null when the owner has no Param for the oid.
	 */
	public BasicParamInfo getBasicInfo(ObjectID oid) {
		ParamOwner owner = getOwner();
		Param<?> p = owner.getParam(oid);
		if (p != null) {
			return  p.getBasicParamInfo();
		}
		return null;
	}

	/**
	 * Retrieve the OIDs of all top level parameters, sorted.
	 * 
	 * @return the list of top level parameter OIDs
	 */
	public List<ObjectID> getTopLevelOIDs() {
		return getTopLevelOIDs(true);
	}

	/**
	 * Walks every Param of the owner and keeps those not inside a struct. A null owner gives an
	 * empty list.
	 */
	public List<ObjectID> getTopLevelOIDs(boolean sort) {
		ArrayList<ObjectID> returnSet = new ArrayList<ObjectID>();
		ParamOwner owner = getOwner();
		if (owner == null) {
			return returnSet;
		}

		for (Iterator iterator = owner.iterator(); iterator.hasNext();) {
			Param<?> p = (Param<?>) iterator.next();
			if (checkTopLevelParam(p)) {
				returnSet.add(p.getOid());
			}
		}

		if (sort) {
			sortOIDs(returnSet);
		}
		return returnSet;
	}

	protected boolean checkTopLevelParam(Param<?> p) {
		return !(ParamStruct.isInStruct(p));
	}

	/**
	 * Override this if you want specific sorting. By default the OIDs are
	 * sorted case-insensitively on the string form of their basic param info.
	 * 
	 * @param returnSet
	 */
	protected void sortOIDs(List<ObjectID> returnSet) {
		// Each comparison looks up both infos again. An oid whose getBasicInfo is null makes the
		// sort throw NullPointerException.
		Comparator<ObjectID> compareByName = new Comparator<ObjectID>() {
			 public int compare(ObjectID o1, ObjectID o2) { 
				 BasicParamInfo bpi1 = getBasicInfo(o1);
				 BasicParamInfo bpi2 = getBasicInfo(o2);

		    	return bpi1.toString().compareToIgnoreCase(bpi2.toString());				           			
			}
		 };
		 Collections.sort(returnSet, compareByName);
	}

	public void close() {
		this.invalidateCache();
	}

	public void invalidateNotInMenuCache() {
		this.cachedNotInMenu = null;
	}

	public void invalidateCache() {
		this.invalidateNotInMenuCache();
	}

	protected boolean hasFullParam(ObjectID oid) {
		ParamOwner owner = getOwner();
		if (owner.getParam(oid) != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasParam(ObjectID oid) {
		return hasFullParam(oid);
	}

	public boolean isParamAStructChild(BasicParamInfo p) {
		ParamOwner owner = getOwner();
		Param<?> param = owner.getParam(p.getOid());
		if (param != null) {
			return ParamStruct.isInStruct(param);
		}
		return true; // if its not a param then its a child of something (or we have no idea)?
	}

	public boolean isStruct(ObjectID oid) {
		BasicParamInfo bpi = getBasicInfo(oid);
		if (bpi != null && bpi.isStruct()) {
			return true;
		}
		return false;
	}

	public List<BasicParamInfo> getSubBPI(BasicParamInfo p, int index) {
		List<BasicParamInfo> children = new ArrayList<BasicParamInfo>();
		// need to get proper oid's now.
		String subOids[] = getSubOids(p, index);
		if (subOids == null) {
			return null;
		}
		String divider = ".";
		if (p.isArrayParameter()) {
			divider = "." + index + ".";
		}
		for (String subOid : subOids) {
			children.add(getBasicInfo(OIDUtils.getFrom(p.getOid().toString() + divider + subOid)));
		}
		return children;
	}

	public String[] getSubOids(BasicParamInfo p, int index) {
		// The index is passed only for array parameters; otherwise it is null.
		IndexedObjectID indexedOid = OIDUtils.getIndexedOID(p.getOid(), p.isArrayParameter() ? index : null);
		return getSubOids(indexedOid);
	}

	public String[] getSubOids(IndexedObjectID indexedOid) {
		ParamOwner owner = getOwner();
		Param<?> param = owner.getParam(indexedOid.getOid());
		if (param == null || !(param instanceof ParamStruct)) {
			return null;
		}
		// A negative index is treated as 0, so the first struct element is read.
		int index = indexedOid.getIndex();
		if (index < 0) {
			index = 0;
		}
		ISubParamParent subParent = ((ParamStruct) param).getValue(index);
		if (subParent == null) {
			return null;
		} else {
			return subParent.getSubOids();
		}
	}

	/**
	 * Order is status, config, then extra, with absent menus skipped. The list is empty for
	 * non-Device owners.
	 */
	public List<DeviceMenu> getMenus() {
		List<DeviceMenu> menus = new ArrayList<DeviceMenu>();
		ParamOwner owner = getOwner();
		if (!(owner instanceof Device)) {
			return menus;
		}

		Device d = (Device) owner;
		DeviceMenu status = d.getStatusMenu();
		if (status != null) {
			menus.add(status);
		}
		DeviceMenu config = d.getConfigMenu();
		if (config != null) {
			menus.add(config);
		}
		DeviceMenu extra = d.getExtraMenu();
		if (extra != null) {
			menus.add(extra);
		}
		
		return menus;
	}

	/**
	 * The cached list itself is returned, so every caller shares one instance until the cache is
	 * cleared. It is built from the sorted top-level oids, leaving out any oid found in a menu.
	 */
	public List<BasicParamInfo> getNotInMenuParams() {
		if (this.cachedNotInMenu != null) {
			return this.cachedNotInMenu;
		}
		List<ObjectID> allOids = getTopLevelOIDs();
		List<BasicParamInfo> allBpi = new ArrayList<BasicParamInfo>();
		for (ObjectID oid : allOids) {
			if (!isMenuOID(oid)) {
				allBpi.add(getBasicInfo(oid));
			}
		}
		this.cachedNotInMenu = allBpi;
		return allBpi;
	}

	/**
	 * Rebuilds the menu list on each call and scans every OidMenu of every DeviceMenu, so one
	 * lookup costs menus times entries.
	 */
	private boolean isMenuOID(ObjectID oid) {
		Iterator iterator = getMenus().iterator();
		while (iterator.hasNext()) {
			DeviceMenu devMenu = (DeviceMenu) iterator.next();
			Iterator iterator0 = devMenu.iterator();
			while (iterator0.hasNext()) {
				OidMenu menu = (OidMenu) iterator0.next();
				if (menu.contains(oid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for non-Device owners.
	 */
	public CommandTable getCommandTable() {
		if (owner instanceof Device) {
			return ((Device) owner).getCommands();
		}
		return null;
	}

	/**
	 * These overloads fill in a null parent and a false recursive flag, and end in the
	 * three-argument request method.
	 */
	public void sendBasicParamInfoRequest(boolean subscriptionSupport) {
		this.sendBasicParamInfoRequest(subscriptionSupport, false);
	}
	
	public void sendBasicParamInfoRequest(boolean subscriptionSupport, boolean recursive) {
		this.sendBasicParamInfoRequest(subscriptionSupport, null, recursive);
	}

	public void sendBasicParamInfoRequest(boolean subscriptionSupport, IndexedObjectID parent) {
		this.sendBasicParamInfoRequest(subscriptionSupport, parent, false);
	}
	
	/**
	 * Request for basic param info. Does nothing here; subclasses that talk to
	 * a device provide the actual request.
	 * @param parent null means params, otherwise its our parent and get none or many all of its immediate children.
	 * @param recursive <code>true</code> will send a recursive request
	 */
	public void sendBasicParamInfoRequest(boolean subscriptionSupport, IndexedObjectID parent, boolean recursive) {
	}

	/**
	 * Iterates a snapshot of the copy-on-write list, so a listener may add or remove listeners
	 * during notification.
	 */
	protected void notifyUpdateComplete(BasicParamInfoUpdate update) {
		for (IBasicParamInfoListener l : this.listeners) {
			l.updateComplete(update);
		}
	}

	public void addParamInfoListener(IBasicParamInfoListener listener) {
		this.listeners.add(listener);
	}

	public void removeParamInfoListener(IBasicParamInfoListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Call when a parameter is deleted
	 * 
	 * @param p
	 */
	public void deleteParam(Param<?> p) {
		// Only clears the not-in-menu cache, so the next getNotInMenuParams call reflects the
		// removal.
		invalidateNotInMenuCache();
	}

	/**
	 * Call when a parameter is added
	 * 
	 * @param p
	 */
	public void paramCreated(Param<?> p) {
		// Only clears the not-in-menu cache, so the next getNotInMenuParams call includes the new
		// parameter if it qualifies.
		invalidateNotInMenuCache();
	}
	
	public BasicParamInfo createBasicParamInfo(ObjectID oid, String name,
			int type) {
		return createBasicParamInfo(oid, name, type, 0);
	}

	/**
	 * The three-argument form passes length 0.
	 */
	public BasicParamInfo createBasicParamInfo(ObjectID oid, String name,
			int type, int length) {
			 return new BasicParamInfo(owner, oid, name, type, length);
	 }
}
