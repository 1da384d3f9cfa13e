/*
 * Describes a parameter by owner, ObjectID, display name, type code and a fallback length, and
 * sorts the type code into float, int, string, array and struct groups. The length is read live
 * from the owner's Param for the oid when one exists. Equality and hashing use oid, type and
 * owner, while ordering compares the "name (oid)" text.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.dashlight.i18n.PolyglotText;

public class BasicParamInfo implements IContainBasicParamInfo, Comparable<BasicParamInfo> {

	
	private ParamOwner owner;
	private PolyglotText name;
	private ObjectID oid;
	private int type;
	private int length;

	protected BasicParamInfo(ParamOwner owner, ObjectID oid, String name, int type) {
		this(owner, oid, new PolyglotText(name), type, 0);
	}

	protected BasicParamInfo(ParamOwner owner, ObjectID oid, String name, int type, int length) {
		this(owner, oid, new PolyglotText(name), type, length);
	}

	
	/**
	 * The name is held as PolyglotText, and getName returns its display string.
	 */
	protected BasicParamInfo(ParamOwner owner, ObjectID oid, PolyglotText name, int type, int length) {
		super();
		this.owner = owner;
		this.name = name;
		this.oid = oid;
		this.type = type;
		setLength(length);
	}

	public final String getName() {
		return this.name.getDisplayString();
	}
	
	public final void setName(String name) {
		setName(new PolyglotText(name));
	}
	
	public final void setName(PolyglotText name) {
		this.name = name;
	}

	public final ObjectID getOid() {
		return oid;
	}

	public final void setOid(ObjectID oid) {
		this.oid = oid;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}
	public ParamOwner getOwner() {
		return owner;
	}
	
	public BasicParamInfoManager getManager() {
		return owner.getBasicParamInfoManager();
	}

	
    //TODO Remove hardcoding of type numbers.
	public boolean isFloatParameter() {
		
		if ((type != Param.FLOAT32_PARAM) && (type != Param.FLOAT32_ARRAY_PARAM)) {
			return false;
		}
		return true;
		}
	public boolean isIntParameter() {
		if (type != Param.INT16_PARAM &&
				type != Param.INT32_PARAM &&
				type != Param.INT16_ARRAY_PARAM &&
				type != Param.INT32_ARRAY_PARAM ) {
			return false;
		}
		return true;
	}	

	public boolean isNumericParameter() {
		if ((!isIntParameter()) && (!isFloatParameter())) {
			return false;
		}
		return true;
	}	
	public boolean isPrimitiveArrayParameter() {
		if ((type != Param.STRING_ARRAY_PARAM) && (type != Param.INT32_ARRAY_PARAM) && (type != Param.INT16_ARRAY_PARAM) && (type != Param.FLOAT32_ARRAY_PARAM)) {
			return false;
		}
		return true;
	}
	/**
	 * A type counts as an array if it is a primitive array type or a struct array, or whenever the
	 * length is above 1. So a scalar type code whose Param reports 3 elements still counts as an
	 * array.
	 */
	public boolean isArrayParameter() {
		if(!isPrimitiveArrayParameter() && type != Param.PARAM_MAP_ARRAY_PARAM && getLength() <= 1) {
			return false;
		}
		return true;
	}
	
	public boolean isStringParameter() {
		if (type != Param.STRING_PARAM && type != Param.STRING_ARRAY_PARAM ) {
			return false;
		}
		return true;
	}
	
	public boolean isStruct() {
		if (type == Param.PARAM_MAP_PARAM || type == Param.PARAM_MAP_ARRAY_PARAM)
		return true;
		return false;
	}


	/**
	 * Calls owner.getParam on every call. The stored length is used only when the owner has no
	 * Param for this oid.
	 */
	public int getLength() {
		Param<?> param = owner.getParam(getOid());
		if (param != null) {
			return param.getElementCount();
		}
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	@Override
	public String toString() {
		return getName() + " (" + getOid().toString() +")";
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BasicParamInfo)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		
		BasicParamInfo other = (BasicParamInfo) o;
		if (other.getOid().equals(getOid()) && other.getType() == getType()
				&& owner.equals(other.getOwner())) {
			return true;
		}
		return false;
	}
	/**
	 * Sums the same three fields that equals compares, so equal infos hash alike.
	 */
	@Override
	public int hashCode() {
		return getOid().hashCode() + getType() + owner.hashCode();
	}
	/**
	 * A case-sensitive comparison of the toString text, so the name is compared first and the oid
	 * text breaks ties.
	 */
	public int compareTo(BasicParamInfo o) {
		return this.toString().compareTo(o.toString());
	}
}
