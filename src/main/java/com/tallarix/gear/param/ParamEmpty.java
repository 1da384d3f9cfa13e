/*
 * A parameter that holds no value: construction stores a zero-length array, and every cast, resize
 * and string conversion yields an empty or placeholder result. Linked copies keep the name, access
 * and widget hint but take a new owner and ID.
 */
package com.tallarix.gear.param;

public class ParamEmpty extends Param<Object> {
	public ParamEmpty(ParamOwner device, String pname, ObjectID poid, Integer paccess, int type, Integer widgetHint) {
		this(device, pname, poid, paccess, type, widgetHint, null);
	}
	protected ParamEmpty(ParamOwner device, String pname, ObjectID poid, Integer paccess, int type, Integer widgetHint, ParamEmpty base) {
		super(device, pname, poid, paccess, type, widgetHint);

		setValue(device, new Object[0], true, UpdateType.Init);
		this.initComplete();
	}

	@Override
	public Param<Object> createLinkedCopy(ParamOwner owner, ObjectID newID, Integer updatedType, boolean linkBaseValue) {
		// A null updatedType keeps this parameter's type; otherwise the given type is used.
		return new ParamEmpty(owner, this.getName(), newID, this.getAccess(), (updatedType != null ? updatedType : this.getType()), this.getWidgetHint(), this);
	}

	@Override
	public boolean isArrayParameter() {
		return false;
	}

	@Override
	protected Object[] doArrayCast(Object value) throws ParameterEncodingException {
		return new Object[0];
	}

	@Override
	protected Object doSingleCast(Object value) throws ParameterEncodingException {
		// Each call returns a new Object, so no two results are the same reference.
		return new Object();
	}

	@Override
	public boolean isUIOnly() {
		return false;
	}

	@Override
	public Object[] createResizedArray(Object[] oldValues, int newSize) {
		// The result has length zero whatever newSize is.
		return new Object[0];
	}

	@Override
	public Constraint getConstraint() {
		return null;// not supported
	}

	@Override
	public String getValueAsString(Object value) {
		return "";
	}
}
