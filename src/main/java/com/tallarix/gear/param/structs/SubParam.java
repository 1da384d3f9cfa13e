package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamStructureListener;

/**
 * A wrapper for sub parameters of a StructParam. If the sub parameter is
 * stand alone, the resource used to represent the sub parameter will be a Param
 * that has been constructed especially for it. If this sub parameter represents
 * a parameter that is not stand alone, i.e. it's a StructParam or StringArrayParam,
 * the reference resource will be the Param's OID that can be used to resolve the
 * resource at run-time.
 *
 */
public class SubParam implements ISubParam, ArrayParamListener, ParamStructureListener {

	private Param<?> subParam;
	private ObjectID oid;
	private String subOid;
	private SubParamParent parent;

	/**
	 * 
	 * @param parent the ISubParamParent that represents the StructParam that contains
	 *        the sub parameter represented by this Param.
	 * @param subOid
	 *            The mapping of the sub parameter, i.e. the path of the sub
	 *            parameter in the StructParam.
	 * @param oid The oid of the sub parameter.
	 */
	public SubParam(SubParamParent parent, String subOid, ObjectID oid) {
		// Parent and oid must be set before getParam(), because a reference resolves through them.
		this.parent = parent;
		this.subOid = subOid;
		this.oid = oid;
		// A reference whose Param cannot be resolved yet gets no listeners and reports no changes.
		Param<?> me = getParam();
		if(me != null) {
			me.addParamListener(this);
			me.addParamStructureListener(this);
		}
	}
	
	/**
	 * 
	 * @param parent the ISubParamParent that represents the StructParam that contains
	 *        the sub parameter represented by this Param.
	 * @param subOid
	 *            The mapping of the sub parameter, i.e. the path of the sub
	 *            parameter in the StructParam.
	 * @param param
	 *            The Param resource to represent the sub parameter.
	 */
	public SubParam(SubParamParent parent, String subOid, Param<?> param) {
		// These client properties let the Param find its wrapper and parent. close() clears them
		// again for protected Params.
		param.putClientProperty("in-struct", Boolean.TRUE);
		param.putClientProperty("sub-param-obj", this);
		param.putClientProperty("sub-param-parent", parent);
		this.parent = parent;
		this.subOid = subOid;
		this.subParam = param;
		this.subParam.addParamListener(this);
		this.subParam.addParamStructureListener(this);
	}

	/**
	 * An explicit oid takes precedence. Otherwise the oid is built from the parent's oid, element
	 * number and this sub oid.
	 */
	public ObjectID getFullOid() {
		if (oid != null)
			return oid;
		return parent.createFullOid(subOid);
	}

	public String getSubOid() {
		return subOid;
	}

	public Param<?> getParam() {
		if (subParam != null)
			return subParam;
		ISubParamParent parent = getParent();
		if (parent == null)
			return null;
		Param<?> ownerParam = parent.getOwnerParam();
		if (ownerParam == null)
			return null;
		ParamOwner owner = ownerParam.getParamOwner();
		if (owner == null)
			return null;
		return owner.getParam(oid);
	}

	public void close() {
		Param<?> subParam = getParam();
		if (subParam != null) {
			subParam.removeParamListener(this);
			subParam.removeParamStructureListener(this);
			// Only Params owned by this wrapper are closed. A protected one is kept alive and
			// unlinked from the struct instead.
			if(!isReference()) {
				if(!subParam.isProtected()) {
					subParam.close();
				}
				else {
					subParam.putClientProperty("in-struct", Boolean.FALSE);
					subParam.putClientProperty("sub-param-obj", null);
					subParam.putClientProperty("sub-param-parent", null);
				}
			}
		}
		// The parent closes itself once its last sub parameter is removed.
		parent.removeSubParam(subOid, this);
	}

	public ISubParamParent getParent() {
		return parent;
	}

	public boolean isReference() {
		if(subParam == null) {
			return true;
		}
		return false;
	}
	
	@Override
	public void paramChanged(Param<?> param) {
		// For a reference, subParam is null, so the changed Param passed on is null.
		parent.fireChange(this, parent.getElementNumber(), subOid, subParam, -1);
	}

	@Override
	public void paramChanged(Param<?> param, int index) {
		parent.fireChange(this, parent.getElementNumber(), subOid, subParam, index);
	}

	@Override
	public boolean paramStructureChanged(Param<?> param, String property,
			Object oldValue, Object newValue) {
		// Drops this wrapper from its parent when the underlying Param closes.
		if("Closed".equals(property)) {
			close();
		}
		return true;
	}
}
