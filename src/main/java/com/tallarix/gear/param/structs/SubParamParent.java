/*
 * Holds the sub parameters of one element of a ParamStruct, keyed by sub oid in insertion order.
 * Each is wrapped in a SubParam that reports changes back through fireChange to the struct.
 * getSubParam tries the map first, then a dotted prefix that resolves to a nested ParamStruct,
 * then the owner by full oid, and stores any hit with putParam. Missing entries can be created as
 * linked copies taken from the base struct, its template, or element 0. The cached key and value
 * arrays must be cleared whenever the map changes.
 */
package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubParamParent implements ISubParamParent {

	private ParamStruct structParam;
	private Integer elementNumber;

	/**
	 * The LinkedHashMap keeps insertion order, so getSubOids and getSubParams return entries in
	 * the order they were put.
	 */
	private Map<String, ISubParam> subParams = new LinkedHashMap<String, ISubParam>();
	/**
	 * Lazily built snapshots of the map's keys and values, where null means stale. Every change to
	 * subParams sets both back to null.
	 */
	private String[] keyCache = null;
	private ISubParam[] valueCache = null;

	public SubParamParent(ParamStruct structParam) {
		this.structParam = structParam;
	}

	@Override
	public String[] getSubOids() {
		// Reading into a local first means a concurrent reset to null between the check and the
		// return cannot make this return null.
		String[] tmpKeyCache = keyCache;
		if(tmpKeyCache == null) {
			tmpKeyCache = subParams.keySet().toArray(
					new String[subParams.size()]);
			keyCache = tmpKeyCache;
		}
		return tmpKeyCache;
	}

	public void removeSubParam(String subOid, ISubParam param) {
		subParams.remove(subOid, param);
		valueCache = null;
		keyCache = null;
		// Removing the last sub parameter closes the whole parent.
		if(subParams != null && subParams.isEmpty()) {
			close();
		}
	}

	@SuppressWarnings("unchecked")
	public void close() {
		if(subParams != null) {
			// This iterates over an array copy because each SubParam.close calls removeSubParam,
			// which modifies the map.
			for (Map.Entry<String, ISubParam> entry : subParams.entrySet()
					.toArray(
							new Map.Entry[subParams.keySet().size()])) {

				entry.getValue().close();
			}
			subParams.clear();
		}
	}
	
	public Param<?> getOwnerParam() {
		return structParam;
	}

	/**
	 * Used to create full OIDs for sub parameters
	 */
	protected String getPathSeparator() {
		return structParam.getParamOwner().getStructPathSeparator();
	}

	public ObjectID createFullOid(String subOid) {
		Integer elementNumber = getElementNumber();
		// Example with separator "/": struct oid "a.b", element 2 and subOid "x" give "a.b/2/x",
		// while a non-array struct at element -1 or 0 gives "a.b/x".
		if (structParam.isArrayParameter()
				|| (elementNumber != null && elementNumber > 0)) {
			return OIDUtils.getFrom(structParam.getOid()
					+ getPathSeparator() + elementNumber
					+ getPathSeparator() + subOid);
		}
		return OIDUtils.getFrom(structParam.getOid()
				+ getPathSeparator() + subOid);
	}

	public void populateFromBase() {
		ISubParamParent parent = getFromBase(getElementNumber(), null);
		if(parent != null) {
			String[] subOids = parent.getSubOids();
			if(subOids == null) {
				return;
			}
			// Each sub oid is looked up with create set to true, so missing entries become linked
			// copies of the base value.
			for (String subOID : parent.getSubOids()) {
				getSubParam(subOID, true);
			}
		}
	}

	public ISubParam getSubParam(String subOid, boolean create) {
		ISubParam subParam = getSubParam(subOid);
		if (subParam == null && create) {
			// The copy is registered under this element's full oid with the owner param's
			// ParamOwner.
			Param<?> baseParam = getBase(getElementNumber(), subOid);
			if (baseParam != null) {
				return putParam(
						subOid,
						baseParam.createLinkedCopy(getOwnerParam()
								.getParamOwner(),
								createFullOid(subOid), null, true));
			} else {
				return null;
			}
		}
		return subParam;
	}

	public ISubParam getSubParam(String subOid) {
		if(subOid == null) {
			return null;
		}
		ISubParam ret = subParams.get(subOid);
		if (ret != null) {
			return ret;
		}

		String leftSide = subOid;
		String rightSide = null;
		int index = leftSide.lastIndexOf('.');
		// Example: "a.b.c" first tries "a.b" with the rest "c", then "a" with the rest "b.c". The
		// first prefix whose Param is a ParamStruct resolves the rest there. A prefix that maps to
		// anything else is skipped and the loop keeps shortening.
		while (index > 0) {
			rightSide = leftSide.substring(index + 1)
					+ (rightSide == null ? "" : ("." + rightSide));
			leftSide = leftSide.substring(0, index);
			index = leftSide.lastIndexOf('.');
			ISubParam partial = subParams.get(leftSide);
			if (partial != null) {
				Param<?> subParam = partial.getParam();
				if (subParam instanceof ParamStruct) {
					return ((ParamStruct) subParam).getParam(null, rightSide);
				}
			}
		}

		// We should only try to look up if the StructParam still exists.
		if(structParam == null || structParam.isClosed()) {
			return null;
		}
		ParamOwner owner = structParam.getParamOwner();
		if (owner == null)
			return null;
		ObjectID fullOid = createFullOid(subOid);

		// A found Param is wrapped and stored, so later calls hit the map directly.
		Param<?> p = owner.getParam(fullOid);

		if (p != null) {
			return putParam(subOid, p);
		}
		return null;
	}

	protected ISubParamParent getFromBase(int index, String targetSubOid) {
		ISubParamParent s = getSubParamParentFrom(
				(ParamStruct) structParam.getBase(),	index);
		// The base struct is used only when it contains the target sub oid, or when no target is
		// given. Otherwise the template is used, and for any index other than 0 the first element
		// of this struct.
		if (s != null && (targetSubOid == null || s.getSubParam(targetSubOid) != null)) {
			return s;
		}
		s = getSubParamParentFrom(
				structParam.getTemplate(), index);
		if(s == null) {
			if(index != 0) {
				s = getSubParamParentFromFirstElement();
			}
		}

		return s;
	}

	protected ISubParamParent getSubParamParentFromFirstElement() {
		ISubParamParent parent = structParam.getValue(0);
		if(parent != null) {
			return parent;
		}
		return null;
	}

	private ISubParamParent getSubParamParentFrom(ParamStruct struct, int index) {
		if(struct == null) {
			return null;
		}
		// Non-array structs and out-of-range or negative indexes fall back to element 0.
		if (!struct.isArrayParameter()
				|| struct.getElementCount() <= index
				|| index < 0) {
			index = 0;
		}
		return struct.getValue(index);
	}
	
	public Param<?> getBase(int index, String subOid) {
		ISubParamParent parent = getFromBase(index, subOid);
		if (parent != null) {
			ISubParam param = parent.getSubParam(subOid);
			if (param != null) {
				return param.getParam();
			}
		}
		return null;

	}
	
	public boolean isFromBase() {
		for(ISubParam sp : getSubParams()) {
			Param<?> p = sp == null ? null : sp.getParam();
			// Missing params, and those whose structure and value both come from base, do not
			// count against the result. An empty parent therefore counts as from base.
			if(p == null || (p.isStructureInBase() && p.isValueInBase())) {
				continue;
			}
			return false;
		}
		return true;
	}

	public ISubParam[] getSubParams() {
		ISubParam[] tmpValueCache = valueCache;
		if(tmpValueCache == null) {
			tmpValueCache = subParams.values().toArray(
					new ISubParam[subParams.size()]);
			valueCache = tmpValueCache;
		}
		return tmpValueCache;
	}

	public void setElementNumber(int i) {
		this.elementNumber = i;
	}

	/**
	 * The result is found by identity in the struct's value array and cached. If it is not found,
	 * -1 is returned and the search runs again on the next call.
	 */
	public int getElementNumber() {
		if (elementNumber == null) {
			ISubParamParent[] subs = structParam.getValue();
			for (int i = 0; i < subs.length; i++) {
				if (subs[i] == this) {
					elementNumber = i;
					break;
				}
			}
		}
		return elementNumber != null ? elementNumber.intValue() : -1;
	}

	public SubParam putParam(String subOid, Param<?> p) {
		if(subOid != null) {
			// Interning lets every element share one string instance per sub oid.
			subOid = subOid.intern();
		}
		if(p != null) {
			p.putClientProperty("subOid", subOid);
		}
		if (p.getOid() == null) {
			p.setOid(createFullOid(subOid));
		}
		SubParam ret = new SubParam(this, subOid, p);
		ISubParam old = subParams.put(subOid, ret);
		if(old != null) {
			// An old wrapper around the same Param is not closed, because closing it could close
			// the Param that was just wrapped again.
			if(old.getParam() != p) {
				old.close();
			}
		}
		valueCache = null;
		keyCache = null;
		return ret;
	}

	public SubParam putParam(String subOid, ObjectID oid) {
		SubParam ret = new SubParam(this, subOid, oid);
		ISubParam old = subParams.put(subOid, ret);
		if(old != null) {
			// Closing the replaced wrapper calls removeSubParam, which leaves the new entry in
			// place because removal matches on the old value.
			old.close();
		}
		valueCache = null;
		keyCache = null;
		return ret;
	}

	@Override
	public void resetValue(ISubParamParent base) throws ParameterEncodingException {
		//
		// Make sure we're not holding onto any values not in
		// the base parameter
		//
		String[] subs = base.getSubOids().clone();
		// Sorting a clone allows binarySearch for membership without reordering the base's own key
		// array.
		Arrays.sort(subs);

		String[] mine = getSubOids();
		// getSubOids returns a snapshot array, so removing entries from the map inside this loop
		// does not disturb it.
		for(int i = 0; i < mine.length; i++) {
			if (Arrays.binarySearch(subs, mine[i]) < 0) {
				// Owned sub parameters are removed directly, which skips SubParam.close() and its
				// cache reset. The caches are reset at the end of this method.
				ISubParam sub = subParams.remove(mine[i]);
				if(sub != null && !sub.isReference()) {
					Param<?> p = sub.getParam();
					if(p != null) {
						p.close();
					}
				} else if(sub != null) {
					sub.close();
				}
			}
		}

		// Every base sub oid is then ensured: a missing one gets a linked copy of the base's
		// Param, and an existing one has its value reset.
		for(int i = 0; i < subs.length; i++) {
			ISubParam sub = getSubParam(subs[i]);
			if(sub == null) {
				ISubParam subP = base.getSubParam(subs[i]);
				Param<?> p = subP.getParam();
				if(p != null) {
					p = p.createLinkedCopy(getOwnerParam().getParamOwner(), createFullOid(subs[i]), null, true);
					putParam(subs[i], p);
				}
			}
			else {
				Param<?> p = sub.getParam();
				if(p != null) {
					p.resetValue();
				}
			}
		}
		valueCache = null;
		keyCache = null;
	}

	protected void fireChange(ISubParam subParam,
			int rowIndex,
			String subOid,
			Param<?> subParamChanged,
			int index) {
		// Forwarded to the owning struct along with this element's row index.
		structParam.fireChange(subParam, rowIndex, subOid, subParamChanged, index);
	}
}
