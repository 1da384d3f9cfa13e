/*
 * Resolves parameters, basic parameter info, OID menus and OID lists for a styled element context,
 * checking tables stored on the context before the device found in it. Lookups read the
 * "ContextParams" and "ContextOIDMenus" attributes and the device under the "opengear" named
 * scope, and an OID starting with a dot is first joined to the context's "baseOID". getParamSource
 * hands out a static shared instance whose menu builder and view factory serve any context.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;
import com.tallarix.gear.style.elementfactories.DeviceMenuFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * This is the default param source that looks for the params in the following places, in order:
 * 1) params local to this context
 * 2) params global to the device this context relies within
 */
public class DefaultParamSource implements IParamSource {

	/**
	 * Holds no per-context state; every lookup reads the context passed in.
	 */
	private static DefaultParamSource single = new DefaultParamSource();

	public static DefaultParamSource getParamSource() {
		return single;
	}

	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

	private IMenuBuilder menuBuilder = new DeviceMenuFactory();
	private DataViewFactory dvFact = new DataViewFactory();

	/**
	 * An OGLMLException from the owner lookup is swallowed and reported as null.
	 */
	public ParamOwner getLocalParamOwner(IStyledElementContext context) {
		try {
			return ContextParamOwner.getLocalOwner(context, false);
		} catch (OGLMLException e) {
			return null;
		}
	}

	/**
	 * Two empty outcomes differ: null when the context has no local owner, and an empty array when
	 * the lookup throws.
	 */
	@SuppressWarnings("unchecked")
	public Param<?>[] getLocalParams(IStyledElementContext context) {
		try {
			ContextParamOwner owner = ContextParamOwner.getLocalOwner(context);
			if (owner == null)
				return null;
			return owner.getLocalParams();
		} catch (OGLMLException e) {
			return new Param[0];
		}
	}

	/**
	 * Local params win over the device's basic info manager; when neither has the OID, shorter
	 * dotted prefixes are tried.
	 */
	public BasicParamInfo getBasicParamInfo(IStyledElementContext ownerContext,
			ObjectID oid) {
		if (oid == null || ownerContext == null)
			return null;

		// A leading dot marks an OID relative to the "baseOID" attribute: base "1.2" with ".3"
		// gives "1.2.3". With no or empty base the OID stays relative, and null is returned below.
		if (oid != null && oid.toString().startsWith(".")) {
			String relativeOID = null;
			Object relativeOIDObj = ownerContext.getAttribute("baseOID");
			if (relativeOIDObj != null)
				relativeOID = relativeOIDObj.toString();
			if (relativeOID != null && relativeOID.length() > 0) {
				oid = OIDUtils.getFrom(relativeOID + oid.toString());
			}
		}

		Map<ObjectID, Param<?>> localParamMap = null;
		Object localTable = ownerContext.getAttribute("ContextParams");
		if (localTable != null && (localTable instanceof Map<?, ?>))
			localParamMap = (Map<ObjectID, Param<?>>) localTable;

		BasicParamInfoManager bpim = null;
		// The device comes from the named scope attribute, not from getDevice, so without that
		// attribute only local params are searched.
		Device device = (Device) ownerContext.getNamedScopeAttribute("opengear",
				"device");
		if (device != null) {
			bpim = device.getBasicParamInfoManager();
		}

		BasicParamInfo p = null;
		if (localParamMap != null) {
			Param<?> param = localParamMap.get(oid);
			if (param != null)
				p = param.getBasicParamInfo();
		}
		if (p == null && bpim != null)
			p = bpim.getBasicInfo(oid);

		if (oid != null && oid.toString().startsWith(".")) {
			// yeah we don't support relative basic params just yet
			return null;
		}

		// For "1.2.3" the walk tries "1.2" with remainder "3", then "1" with "2.3", and each
		// recursive call walks its own prefixes too. A missing prefix moves on, and a found
		// non-struct prefix gives null. A struct prefix is only logged, since its sub-info cannot
		// be chosen, and the walk goes on, ending with null.
		if (p == null) {
			String strOid = oid.getStrOID();
			if (strOid != null) {
				String leftSide = strOid, rightSide = null;
				int index = leftSide.lastIndexOf('.');
				while (index > 0) {
					rightSide = leftSide.substring(index + 1)
							+ (rightSide == null ? "" : "." + rightSide);
					leftSide = leftSide.substring(0, index);
					int newIndex = leftSide.lastIndexOf('.');
					if (index == newIndex)
						return p;
					index = newIndex;
					BasicParamInfo partial = getBasicParamInfo(ownerContext,
							OIDUtils.getFrom(leftSide));
					if (partial == null || !partial.isStruct()) {
						if (partial == null)
							continue;
						return null;
					} else {
						System.out
								.println("[DefaultParamSource.getBasicParamInfo()] this is a struct partial basic param for which I don't know its subparam to return. \n\t oid: "
										+ strOid);
					}
				}
			}
		}

		return p;
	}

	/**
	 * Same resolution as getBasicParamInfo, but it returns the Param itself, and a struct prefix
	 * is asked for its sub-param.
	 */
	public Param<?> getParam(IStyledElementContext ownerContext, ObjectID oid) {
		if (oid == null)
			return null;

		if (oid != null && oid.toString().startsWith(".")) {
			String relativeOID = null;
			Object relativeOIDObj = ownerContext.getAttribute("baseOID");
			if (relativeOIDObj != null)
				relativeOID = relativeOIDObj.toString();
			if (relativeOID != null && relativeOID.length() > 0) {
				oid = OIDUtils.getFrom(relativeOID + oid.toString());
			}
		}

		Map<ObjectID, Param<?>> localParamMap = null;
		Object localTable = ownerContext.getAttribute("ContextParams");
		if (localTable != null && (localTable instanceof Map<?, ?>))
			localParamMap = (Map<ObjectID, Param<?>>) localTable;

		ParamTable pTable = null;

		Device device = (Device) ownerContext.getNamedScopeAttribute("opengear",
				"device");
		if (device != null) {
			pTable = device.getParams();
		}

		Param<?> p = null;
		if (localParamMap != null)
			p = localParamMap.get(oid);
		if (p == null && pTable != null)
			p = pTable.get(oid);

		if (oid != null && oid.toString().startsWith(".")) {
			// yeah we don't support relative params just yet
			return null;
		}

		// Example: if "5.1.2" is not found and "5.1" is a ParamStruct, its sub-param "2" is
		// returned; if it has none, "5" is tried with suffix "1.2". A found non-struct prefix
		// gives null.
		if (p == null) {
			String strOid = oid.getStrOID();
			if (strOid != null) {
				String leftSide = strOid, rightSide = null;
				int index = leftSide.lastIndexOf('.');
				while (index > 0) {
					rightSide = leftSide.substring(index + 1)
							+ (rightSide == null ? "" : "." + rightSide);
					leftSide = leftSide.substring(0, index);
					int newIndex = leftSide.lastIndexOf('.');
					if (index == newIndex)
						return p;
					index = newIndex;
					Param<?> partial = getParam(ownerContext,
							OIDUtils.getFrom(leftSide));
					if (partial instanceof ParamStruct) {
						ISubParam sub = ((ParamStruct) partial).getParam(
								null, rightSide);
						if (sub != null)
							return sub.getParam();
						else
							continue;
					}
					if (partial != null)
						return null;
				}
			}
		}

		return p;
	}

	/**
	 * The same builder is returned whatever the context.
	 */
	public IMenuBuilder getMenuBuilder(IStyledElementContext context) {
		return menuBuilder;
	}

	public DataViewFactory getViewFactory(IStyledElementContext context) {
		return dvFact;
	}

	public DataViewFactory getDefaultViewFactory() {
		return dvFact;
	}

	/**
	 * Resolved via the nearest root page context, not the "opengear" named scope attribute that
	 * getParam reads.
	 */
	public Device getDevice(IStyledElementContext context) {
		return contextMatcher.getDevice(context);
	}

	/**
	 * A local "ContextOIDMenus" entry, keyed by the boxed menu ID, wins over the device's menu;
	 * null when neither exists.
	 */
	public com.tallarix.gear.param.OidMenu getOidMenu(
			IStyledElementContext context, int staticMenuID) {
		// try to look for a local static menu id.
		Object localTable = context.getAttribute("ContextOIDMenus");

		if (localTable instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			OidMenu p = ((Map<Integer, OidMenu>) localTable).get(staticMenuID);
			if (p != null)
				return p;
		}

		Device device = getDevice(context);
		if (device == null)
			return null;
		return device.getOidMenu(staticMenuID);
	}

	@SuppressWarnings("unchecked")
	public ObjectID[] getAllOIDs(IStyledElementContext context) {
		return getAllOIDs(context, false);

	}

	@SuppressWarnings("unchecked")
	public ObjectID[] getAllOIDs(IStyledElementContext context,
			boolean onlyTopLevel) {
		// Local OIDs come first, then the device's top-level OIDs; the LinkedHashSet drops
		// duplicates while keeping that order.
		LinkedHashSet<ObjectID> array = new LinkedHashSet<ObjectID>();

		Object localTable = context.getAttribute("ContextParams");
		Map<ObjectID, BasicParamInfo> localParamMap = null;

		if (localTable != null && (localTable instanceof Map<?, ?>)) {
			localParamMap = (Map<ObjectID, BasicParamInfo>) localTable;
			array.addAll(localParamMap.keySet());
		}

		Device device = (Device) context.getNamedScopeAttribute("opengear",
				"device");
		if (device != null) {
			BasicParamInfoManager bpim = device.getBasicParamInfoManager();
			List<ObjectID> params = bpim.getTopLevelOIDs();
			if (params != null)
				for (ObjectID oid : params) {
					array.add(oid);
				}
		}
		return array.toArray(new ObjectID[array.size()]);
	}
}
