package com.tallarix.gear.param;

import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectListener;
import com.tallarix.gear.param.util.IParamListenerOwner;
import com.tallarix.gear.param.util.ParamListenerManager;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base class for parameter representations.
 */
public abstract class Param<E> implements ExternalObjectListener, IConstraintChangeListener, IParamListenerOwner, IContainBasicParamInfo {
	protected static Logger cat = LoggerFactory.getLogger(Param.class);
	
	/**
	 * Used during the setting of a value to indicate from what source the value was obtained so the code can
	 * properly broadcast an appropriate update notice.
	 * @see #setValue(IUpdateSource, Object, UpdateType)
	 */
	public enum UpdateType {
		Unknown, UI, Init, GetResponse, SetResponse, Report, LinkedInit
	}
	
	public static final int INT16_PARAM = 2;
	public static final int INT16_ARRAY_PARAM = 12;
	
	public static final int INT32_PARAM = 4;
	public static final int INT32_ARRAY_PARAM = 14;
	
	public static final int FLOAT32_PARAM = 6;
	public static final int FLOAT32_ARRAY_PARAM = 16;
	
	public static final int STRING_PARAM = 7;
	public static final int STRING_ARRAY_PARAM = 17;
	
	public static final int BINARY_DATA_PARAM = 18;
	
	public static final int PARAM_MAP_PARAM = 10;
	public static final int PARAM_MAP_ARRAY_PARAM = 26;
	
	public static final int WIDGET_DEFAULT = 0;
	public static final String S_WIDGET_DEFAULT = "default";
	public static final int WIDGET_TEXT_DISPLAY = 1;
	public static final String S_WIDGET_TEXT_DISPLAY = "text-display";
	public static final int WIDGET_HIDDEN = 2;
	public static final String S_WIDGET_HIDDEN = "hidden";
	public static final int WIDGET_LABEL = 100;
	public static final String S_WIDGET_LABEL = "label";
	public static final int WIDGET_SCRIPT_TABLE = 101;
	public static final String S_WIDGET_SCRIPT_TABLE = "script-table";
	
	/**
	 * Indicates that the parameter is read only.
	 * @see #getAccess
	 * @see #setAccess
	 */
	public static final int ACCESS_READ_ONLY = 0;
	
	/**
	 * Indicates that the parameter is read/write.
	 * @see #getAccess
	 * @see #setAccess
	 */
	public static final int ACCESS_WRITE = 1;
	
	public static final String PROP_WRITE_ACCESS = "WriteAccess";
	public static final String PROP_STREAM = "stream";
	public static final String PROP_PARENT_OID = "parent";
	public static final String PROP_INDEX = "index";
	public static final String PROP_DESCRIPTOR = "Descriptor";
	public static final String PROP_DEPENDENCY = "Dependency";
	public static final String PROP_CONSTRAINT_CHOICES = "Choices";
	public static final String PROP_CLOSED = "Closed";
	public static final String PROP_SCOPE = "Scope";
	public static final String PROP_CMD_HAS_CALLBACK = "CmdCallback";
	public static final String PROP_ALWAYS_NOTIFY = "p.alwaysnotify";
	public static final String PROP_BASE_PARAM = "BaseParam";
	public static final String PROP_SYNC_WITH_CONSUMER = "p.syncwithconsumer";
	public static final String PROP_CONSUME_ENABLED = "p.consume";
	public static final String PROP_CONSUME_ON_INIT = "p.consumeoninit";
	public static final String PROP_RESET = "p.reset";
	public static final String PROP_CHECK_IF_CURRENT = "p.checkifcurrent";
	
	/**
	 * Stays null until addAlwaysNotify is called, and null means no type forces notification.
	 */
	private Set<UpdateType> alwaysReportTypes;

	/**
	 * Creates a copy of this param for the given owner, oid and type.
	 */
	public abstract Param<E> createLinkedCopy(ParamOwner newOwner, ObjectID newOID, Integer newType, boolean copyValueFlag);
	
	/**
	 * Converts the textual name of a widget to the integer widget constant value.
	 * @param val the textual widget name
	 * @param defaultValue the value to return if the textual name is null.
	 * @return
	 */
	public static Integer widgetFromString(String val, Integer defaultValue) {
		// Only null uses defaultValue. A digit string such as "7" gives 7, and any other unknown
		// name gives WIDGET_DEFAULT.
		if (val == null) return defaultValue;
		switch (val) {
		case S_WIDGET_DEFAULT: return WIDGET_DEFAULT;
		case S_WIDGET_HIDDEN: return WIDGET_HIDDEN;
		case S_WIDGET_TEXT_DISPLAY: return WIDGET_TEXT_DISPLAY;
		case S_WIDGET_LABEL: return WIDGET_LABEL;
		case S_WIDGET_SCRIPT_TABLE: return WIDGET_SCRIPT_TABLE;
		default: 
			if (val.matches("^\\d+$")) return StringParseUtils.parseInt(val);
			else return WIDGET_DEFAULT;
		}
	}
	
	/**
	 * Converts an integer widget constant to its string representation.
	 * @param num
	 * @return
	 */
	public static String stringFromWidget(int num) {
		switch (num) {
		case WIDGET_DEFAULT: return S_WIDGET_DEFAULT;
		case WIDGET_HIDDEN: return S_WIDGET_HIDDEN;
		case WIDGET_TEXT_DISPLAY: return S_WIDGET_TEXT_DISPLAY;
		case WIDGET_LABEL: return S_WIDGET_LABEL;
		case WIDGET_SCRIPT_TABLE: return S_WIDGET_SCRIPT_TABLE;
		// Numbers without a name come out in decimal, e.g. 42 gives "42", which widgetFromString
		// parses back.
		default: return Integer.toString(num);
		}
	}
	
	public static QueueThread globalNotificationQueue = null;
	public static Collection<ParamListener> globalParamListeners = new CopyOnWriteArrayList<ParamListener>();
	
	/**
	 * Adds a ParamListener to receive events for every update (real-time monitoring of all params).  When the first 
	 * listener is added a new QueueThread is created (and never destroyed).  The handling of subsequent events is
	 * run within that thread (instead of in the thread generating the event) to avoid lengthening the updating process.
	 * @param listener the listener to add.
	 */
	public static void addGlobalParamListener(ParamListener listener) {
		// The lock makes sure that concurrent first registrations create only one queue thread.
		// Removing listeners never stops it.
		synchronized(globalParamListeners) {
			if (globalNotificationQueue == null) globalNotificationQueue = new QueueThread("Global Param Notification Thread", 1, true);
		}
		globalParamListeners.add(listener);
	}
	
	/**
	 * Removes a global ParamListener.
	 * @see #addGlobalParamListener(ParamListener)
	 * @param listener the listener to remove.
	 */
	public static void removeGlobalParamListener(ParamListener listener) {
		globalParamListeners.remove(listener);
	}
	
	/**
	 * Broadcasts the given param to all global param listeners.
	 * @param param
	 * @param index 
	 */
	public static void notifyGlobalListeners(final Param<?> param, final int index)
	{
		if (globalParamListeners.isEmpty()) return;
		// Events raised on the notification thread itself are not forwarded, so a global listener
		// that changes a param does not queue further global events. The queue is always created
		// before the first listener is added, so a non-empty list implies a non-null queue.
		if (!globalNotificationQueue.isInQueueThread()) {
			globalNotificationQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (ParamListener listener : globalParamListeners) {
						// Indexed events reach only ArrayParamListener instances with the index.
						// All other listeners, or any event with index -1, get the whole-param
						// call.
						if (index >= 0 && listener instanceof ArrayParamListener)
							((ArrayParamListener)listener).paramChanged(param, index);
						else
							listener.paramChanged(param);
					}
				}
			});
		}
	}
	
	private Integer widgetHint;
	private ParamOwner paramOwner;
	private BasicParamInfo basicInfo;
	private Integer accessLevel;
	private volatile E[] value;
	private long updateTime = System.currentTimeMillis();
	private volatile BigInteger updateMarker = BigInteger.ZERO;
	private volatile IUpdateSource updateSource = null;
	private boolean inMinimalSet;
	/**
	 * Holds one marker per element. It starts with a single ZERO slot before any array value is
	 * set.
	 */
	private BigInteger[] updateMarkerByIndex = { BigInteger.ZERO };
	private Map<String, Object> props = null;
	private Map<String, String> persistProps = null;
	private volatile boolean closed = false;
	private ParamListenerManager listenerManager;
	private Param<E> base;
	/**
	 * Set by requestChange and cleared by the next value write.
	 */
	private volatile boolean awaitingChange = false;
	private ConstraintMonitor cm;
	private Collection<ConstraintMonitor> constraintDependencies;
	private ParamValueAndStructureListener baseListener;
	
	/**
	 * paramUser must be non-null. The listener manager delivers events on the owner's update
	 * notification thread.
	 */
	public Param(ParamOwner paramUser, String pname, ObjectID poid, Integer paccess, int ptype, Integer pWidgetHint)
	{
		basicInfo = paramUser.getBasicParamInfoManager().createBasicParamInfo(poid, pname, ptype);
		listenerManager = new ParamListenerManager(paramUser.getUpdateNotificationThread());
		accessLevel = paccess;
		widgetHint = pWidgetHint;
		paramOwner = paramUser;
	}
	
	/**
	 * The constructor does not register with the owner. A subclass must call this method once
	 * construction is done so that the owner's putParam sees a fully built param.
	 */
	protected void initComplete() 
	{
		setParamOwner(paramOwner);
	}
	
	public Param<E> getBase()
	{
		return base;
	}
	
	public boolean isValueInBase() {
		// The value is inherited only when a base exists and there is no local value.
		if (getBase() != null && internalIsValueNull()) {
			return true;
		}
		return false;
	}
	
	public boolean isStructureInBase()
	{
		Param<?> base = getBase();
		if (base == null) return false;
		// Structure counts as inherited only if the constraint and config-property map are the
		// same instances as the base's, not merely equal. The widget hint and access comparisons
		// pass automatically when the local values are unset, because both getters fall back to
		// the base.
		if (!base.getWidgetHint().equals(getWidgetHint())) return false;
		if (base.getConstraint() != getConstraint()) return false;
		if (base.getAccess() != getAccess()) return false;
		if (base.getConfigProperties() != getConfigProperties()) return false;
		
		return true;
	}
	
	protected void baseParamChanged(int index)
	{
		// Base changes are forwarded only while this param has no local value. Once it has one,
		// the base value is hidden.
		if (internalIsValueNull())
			getListenerManager().fireParamValueChange(this, index);
	}
	
	public boolean isAlwaysNotifyParam()
	{
		return "true".equals(getConfigProperty(PROP_ALWAYS_NOTIFY));
	}
	
	/**
	 * Updates structure changes for the param.  Certain changes may be ignored depending on what property has changed and local
	 * override conditions that may exist.
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	protected boolean baseParamStructureChanged(String propertyName, Object oldValue, Object newValue)
	{
		Param<?> base = getBase();
		if (base == null) return true;
		// Only constraint, descriptor and write access changes of the base are passed on, and only when
		// this param does not override them locally.
		boolean fireUpdate = true;
		if (Param.PROP_CONSTRAINT_CHOICES.equals(propertyName) || PROP_DESCRIPTOR.equals(propertyName)) {
			// Returning true without firing means the base change is accepted but hidden, because
			// this param shows its own constraint.
			if (base.getConstraint() != getConstraint()) return fireUpdate; // Constraint is our own, so ignore
		}
		else if (Param.PROP_WRITE_ACCESS.equals(propertyName)) {
			if (accessLevel != null) return fireUpdate;	// If locally set, we won't be affected
		}
		else if (PROP_CLOSED.equals(propertyName)) {
			// Closing the base closes every param linked to it.
			close();
			return fireUpdate;
		}
		else return fireUpdate;
		// The listeners' result is passed back to the base's listener manager. False reports that
		// a listener refused the change.
		fireUpdate = getListenerManager().fireParamStructureChanged(this, propertyName, oldValue, newValue);
		return fireUpdate;
	}
	
	public void close()	{
		// The flag is set first, so a repeated or re-entrant close is a no-op, and add-listener
		// calls are refused from here on.
		if (closed) return;
		closed = true;
		if (cm != null) cm.close();
		getListenerManager().setClosing();
		updateBasicParamInfoCachedLength();
		// The closed event is fired before the base and owner are detached, so listeners still see
		// the param as linked. setBase then fires no base-change event because the param is
		// already closed.
		getListenerManager().fireParamStructureChanged(this, PROP_CLOSED, this, null);
		setBase(null);
		setParamOwner(null);
		if (constraintDependencies != null && !constraintDependencies.isEmpty()) {
			removeAllConstraintDependencies();
		}
		// The listener manager is closed last, after the final closed event has been delivered.
		getListenerManager().close();
	}
	
	public void setBase(Param<E> base)
	{
		Param<E> oldBase = getBase();
		// A single listener object is created lazily and reused for every base this param is
		// linked to.
		if (baseListener == null && base != null) {
			baseListener = new ParamValueAndStructureListener() {
				@Override
				public void paramChanged(Param<?> param) {
					baseParamChanged(-1);
				}
				
				@Override
				public void paramChanged(Param<?> param, int index) {
					baseParamChanged(index);
				}

				@Override
				public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
					return Param.this.baseParamStructureChanged(propertyName, oldValue, newValue);
				}
			};
		}
		// The listener is detached from the old base before it is attached to the new one, so no
		// base ever keeps a listener for a param that has moved on.
		if (this.base != null && baseListener != null) {
			this.base.removeParamListener(baseListener);
			this.base.removeParamStructureListener(baseListener);
		}
		if (base != null) {
			base.addParamListener(baseListener);
			base.addParamStructureListener(baseListener);
		}
		this.base = base;
		// An event is fired only when the base object actually changes.
		if (!isClosed() && oldBase != base) {
			getListenerManager().fireParamStructureChanged(this, Param.PROP_BASE_PARAM, oldBase, base);
		}
	}
	
	public long getUpdateTime()
	{
		if (isValueInBase()) {
			Param<?> base = getBase();
			if (base != null) return base.getUpdateTime();
		}
		return updateTime;
	}
	
	public BigInteger getUpdateMarker()
	{
		return updateMarker;
	}
	
	/**
	 * Queries the original source of the last update applied to this param, which may be in a base param.
	 * @return
	 */
	public IUpdateSource getUpdateSource() {
		if (internalIsValueNull() && base != null) {
			return base.getUpdateSource();
		}
		else return updateSource;
	}
	
	/**
	 * Updates the update marker for this param without setting its value.  Pass null for the update source to clear the update source.
	 * @param updateSource
	 * @param updateMarker
	 */
	public void setUpdateMarker(IUpdateSource updateSource, BigInteger updateMarker)
	{
		this.updateSource = updateSource;
		updateTime = System.currentTimeMillis();
		this.updateMarker = updateMarker;
		for (int i = 0; i < updateMarkerByIndex.length; i++)
			updateMarkerByIndex[i] = updateMarker;
	}
	
	/**
	 * Queries the update marker for the given index
	 * @param index the element index to query
	 * @return the current update marker
	 */
	public BigInteger getUpdateMarker(int index)
	{
		// An index out of range in either direction reads as ZERO, the same as a never-marked
		// element.
		if (index >= 0 && updateMarkerByIndex.length > index) return updateMarkerByIndex[index];
		else return BigInteger.ZERO;
	}
	
	/**
	 * Updates the update marker for the given element index without setting its value.  Also sets the overall update marker for the param.
	 * @param updateOwner the owner of the update
	 * @param updateMarker the new update marker to record
	 * @param index the element index to update with the given marker
	 */
	public void setUpdateMarker(IUpdateSource updateOwner, BigInteger updateMarker, int index)
	{
		this.updateSource = updateOwner;
		updateTime = System.currentTimeMillis();
		// An index past the marker array changes neither the per-element nor the overall marker.
		// The source and update time are still replaced.
		if (index < updateMarkerByIndex.length) {
			updateMarkerByIndex[index] = updateMarker;
			this.updateMarker = updateMarker;
		}
	}
	
	public void setWidgetHint(Integer widgetHint)
	{
		this.widgetHint = widgetHint;
	}
	
	public Integer getWidgetHint()
	{
		// With no local hint, the base's hint is used, and WIDGET_DEFAULT if there is no base.
		if (widgetHint == null) {
			if (base != null)
				return base.getWidgetHint();
			else return WIDGET_DEFAULT;
		}
		return widgetHint;
	}
	
	public void setType(int type)
	{
		basicInfo.setType(type);
	}
	
	public void setOid(ObjectID oid)
	{
		basicInfo.setOid(oid);
	}
	
	public void setName(String name)
	{
		basicInfo.setName(name);
	}
	
	@Override
	public String getName()
	{
		if (basicInfo.getName() == null) {
			Param<?> p = getBase();
			if (p != null) return p.getName();
		}
		return basicInfo.getName();
	}
	
	@Override
    public int getType()
	{
		return basicInfo.getType();
	}
	
	@Override
    public ObjectID getOid()
	{
		return basicInfo.getOid();
	}
	
	public BasicParamInfo getBasicParamInfo()
	{
		return basicInfo;
	}

	/**
	 * Copies the current element count into the basic info, which keeps it once this param is
	 * detached.
	 */
	protected void updateBasicParamInfoCachedLength()
	{
		if (basicInfo != null) basicInfo.setLength(getElementCount());
	}
	
	/**
	 * Indicates if the specific implementation of the parameter handles array values or not.
	 * @return
	 */
	public abstract boolean isArrayParameter();
	
	/**
	 * Gets the current valid element count of the parameter, taken from the base param if no local value is set.
	 * @return
	 */
	public int getElementCount()
	{
		// With no local value and no base, the count is 0.
		if (internalIsValueNull()) {
			Param<?> p = getBase();
			if (p != null) return p.getElementCount();
			else return 0;
		}
		else return internalGetElementCount();
	}
	
	public void setInMinimalSet(boolean inMinimalSet)
	{
		this.inMinimalSet = inMinimalSet;
	}
	
	public boolean isRightsLocked()
	{
		ParamOwner owner = getParamOwner();
		if (owner == null) return false;
		return owner.isRightsLocked(this);
	}
	
	public boolean isProtected()
	{
		ParamOwner owner = getParamOwner();
		if (owner == null) return false;
		return owner.isProtected(this);
	}
	
	public boolean isInMinimalSet()
	{
		return inMinimalSet;
	}
	
	/**
	 * Queries the access-level of the param.  If no access level is set locally,
	 * the access level of the base param is used.
	 * 
	 * @return
	 */
	public int getAccess()
	{
		if (accessLevel == null) {
			Param<?> base = getBase();
			if (base != null) return base.getAccess();
			return ACCESS_WRITE;
		}
		return accessLevel;
	}
	
	public void setAccess(Integer accessLevel)
	{
		Integer oldAccessLevel = this.accessLevel;
		
		this.accessLevel = accessLevel;
		// Going from no local level to any level always counts as a change.
		if (oldAccessLevel == null || !oldAccessLevel.equals(this.accessLevel)) {
			// With the default widget, the change goes out as a descriptor event, and a rejection
			// is reported to the owner as a failed update. Other widgets get a write-access event
			// with the old and new levels.
			if (getWidgetHint() == Param.WIDGET_DEFAULT) {
				// If widget==WIDGET_DEFAULT then we're locally defining the parameter, so we'll use
				// Descriptor to update the min set tables.
				if (!getListenerManager().fireParamStructureChanged(this, PROP_DESCRIPTOR, this, this)) {
					ParamOwner owner = getParamOwner();
					if (owner != null) owner.paramUpdateFailed();
				}
			}
			else {
				// Non-default widget indicates that we're not locally defining this as part of the min-set
				getListenerManager().fireParamStructureChanged(this, Param.PROP_WRITE_ACCESS, oldAccessLevel, accessLevel);
			}
		}
	}
	
	public boolean isReadOnly()
	{
		// With no local level and no base, the param is writable. Any level at or below
		// ACCESS_READ_ONLY is read-only.
		if (accessLevel == null) {
			if (base != null) return base.isReadOnly();
			return false;
		}
		if (accessLevel <= ACCESS_READ_ONLY) return true;
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addParamListener(ParamListener listener) {
		if (closed) return;
		listenerManager.addParamListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeParamListener(ParamListener listener) {
		listenerManager.removeParamListener(listener);
	}
	
	/**
	 * Removes all param listeners from the param instance.
	 */
	public void removeAllParamListeners() {
		listenerManager.removeAllParamListeners();
	}
	
	protected ParamListenerManager getListenerManager() {
		return listenerManager;
	}
	
	public void addConstraintDependency(ConstraintMonitor ex) {
		if (closed) return;
		synchronized(this) {
			if (ex != null) {
				if (constraintDependencies == null) constraintDependencies = new LinkedList<ConstraintMonitor>();
				constraintDependencies.add(ex);
			}
		}
	}
	
	public void removeConstraintDependency(ConstraintMonitor ex) {
		synchronized(this) {
			if (ex != null && constraintDependencies != null) {
				constraintDependencies.remove(ex);
				// An emptied list is dropped, so null always means there are no dependencies.
				if (constraintDependencies.isEmpty()) constraintDependencies = null;
			}
		}
	}
	
	@Override
	public void externalObjectChanged(ExternalObject object)
	{
		getListenerManager().fireParamStructureChanged(this, Param.PROP_DEPENDENCY, object, object);
	}
	
	protected void removeAllConstraintDependencies() {
		synchronized(this) {
			if (this.constraintDependencies == null) return;
			// The field is cleared before the monitors are closed. The loop then iterates a list
			// that removeConstraintDependency can no longer reach.
			Collection<ConstraintMonitor> constraintDependencies = this.constraintDependencies;
			this.constraintDependencies = null;
			for (Iterator<ConstraintMonitor> eIt = constraintDependencies.iterator(); eIt.hasNext();) {
				ConstraintMonitor ex = eIt.next();
				ex.close();
			}
		}
	}


	public void paramReplaced(Param<?> p) {
		// A param replaced by itself keeps its dependencies and listeners. Otherwise listeners
		// receive the descriptor event carrying the replacement before they are removed.
		if (p != this) removeAllConstraintDependencies();
		// If any listener rejects the descriptor change, the owner is told the update failed.
		if (!getListenerManager().fireParamStructureChanged(this, PROP_DESCRIPTOR, this, p)) {
			ParamOwner owner = getParamOwner();
			if (owner != null) owner.paramUpdateFailed();
		}
		if (p != this)
			removeAllParamListeners();

	}
	
	/**
	 * Converts the given parameter the requested parameter value array (which may be single valued or of arbitrary but consistent size depending on
	 * the parameter return).
	 * This method is used by the client either to provide a value for
	 * {@link #setValue(IUpdateSource, Object, UpdateType)}, or {@link #setValue(IUpdateSource, Object, int, UpdateType)},
	 * or to perform validation prior to calling one of those methods.
	 * 
	 * @param o		the object to be converted to the appropriate array value
	 * @return		the converted array
	 * @throws ParameterEncodingException if the object cannot be cast to the appropriate type.
	 */
	public Object[] toSimpleArray(Object o) throws ParameterEncodingException {
		return doArrayCast(o);
	}
	
	/**
	 * Converts the given parameter to a single array element value.  This method can be called when
	 * using {@link #setValue(IUpdateSource, Object, int, UpdateType)} to evaluate the element
	 * prior to setting it into the array, if necessary.  If the object does not need to be evaluated
	 * or the Param-casting knows how to handle it, then such evaluation is not necessary.
	 * 
	 * @param o		the object to convert to a single array element value
	 * @return		the single element value
	 * @throws ParameterEncodingException if the object cannot be cast to the appropriate type.
	 */
	public Object toSimpleObject(Object o) throws ParameterEncodingException {
		return doSingleCast(o);
	}
	
	/**
	 * Helper method to convert the given parameter value arbitrary encoding (if necessary)
	 * into the more natural array type of the parameter.  This method is particularly helpful
	 * for supporting subclass parameters that support simple value array, but which are persisted
	 * in a more compact encoded type (like a single string).  This allows the subclass to more simply
	 * use a definition method to encode the array into binary representation within the single parameter
	 * value, but to perform operations on the param using the array object directly by converting it
	 * into the "true" internal array representation on demand. The method is also called when setting
	 * the values of the parameter in order to cast the object to the object array type and also to
	 * size the actual array necessary to hold the value range received (padding any gaps with defaults).
	 * 
	 * @param value		the simple value object (must be of the subclass specific simple cast type)
	 * @return			the cast array value
	 * @throws ParameterEncodingException
	 * 
	 * @see #getValue()
	 */
	protected abstract E[] doArrayCast(Object value) throws ParameterEncodingException;
	
	/**
	 * Helper method to convert the given parameter into the single value representation of
	 * the parameter.
	 * 
	 * @param value		the simple value object (must be of the subclass specific single cast type)
	 * @return			the cast object (may be null)
	 * @throws ParameterEncodingException
	 * 
	 * @see #getValue(int)
	 */
	protected abstract E doSingleCast(Object value) throws ParameterEncodingException;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		String name = getName();
		// An unnamed param, or one with an empty name, is shown by its oid.
		if (name == null || name.isEmpty()) name = this.getOid().toString();
		return name + ": " + this.getValueAsString();
	}
	
	/**
	 * Notifies all param listeners that a proposed set value operation was rejected.  This may occur if the new value
	 * fails to pass a constraint.
	 * 
	 */
	public void notifyParamChangeRejected()
	{
		getListenerManager().fireParamValueChange(this, -1);
	}
	
	/**
	 * Resets the value of the param to that provided by the base param.  If no base param exists, this effectively is a no-op.
	 */
	public void resetValue() throws ParameterEncodingException
	{
		Param<?> base = getBase();
		if (base != null) {
			// Clearing the local value makes the value, element count, update time and source all
			// read through to the base. The update source is cleared as well.
			internalSetValue(null, null);
			getListenerManager().fireParamValueChange(this, -1);
		}
	}
	
	/**
	 * Gets the complete current value array of the param.
	 * 
	 * @return	the param value array or null if not set here or in a base param.
	 * 
	 * @see #isArrayParameter()
	 * @see #getValue(int)
	 */
	public E[] getValue()
	{
		if (internalIsValueNull()) {
			Param<E> base = this.base;
			if (base != null) return base.getValue();
			else return null;
		}
		else return internalGetValue();
	}
	
	/**
	 * Returns whether a change was pending and clears the flag, all under the param's lock.
	 */
	private synchronized boolean privateSetValue(IUpdateSource updateSource, E[] value)
	{
		internalSetValue(updateSource, value);
		if (value != null) {
			// The per-element markers are resized to the new length, and every slot is reset to
			// the current overall marker. A null value leaves no slots, so getUpdateMarker(index)
			// then returns ZERO for every index.
			updateMarkerByIndex = new BigInteger[value.length];
			setUpdateMarker(updateSource, getUpdateMarker());
		}
		else updateMarkerByIndex = new BigInteger[0];
		boolean awaitingChange = isAwaitingChange();
		setAwaitingChange(false);
		return awaitingChange;
	}
	
	/**
	 * Retrieves the object value of the param, given the index of the "element" to
	 * get (if this is an array param, otherwise use {@link #getValue()} instead).
	 * 
	 * @param index the index of the element to retrieve.
	 * 
	 * @return
	 * 
	 * @see #isArrayParameter()
	 * @see #getValueAsString(int)
	 */
	public E getValue(int index)
	{
		if (internalIsValueNull()) {
			Param<E> base = this.base;
			if (base != null) return base.getValue(index);
			else return null;
		}
		else if (index < getElementCount()) return internalGetValue(index);
		return null;
	}
	
	private synchronized boolean privateSetValue(IUpdateSource us, E newValue, int index)
	{
			// The array is grown first, so the element write never indexes past the end.
			internalCapacityCheck(us, index);
			internalSetValue(us, newValue, index);
			boolean awaitingChange = isAwaitingChange();
			setAwaitingChange(false);
			return awaitingChange;
	}
	
	public void setValue(IUpdateSource owner, Object values, UpdateType updateType) throws ParameterEncodingException {
		setValue(owner, doArrayCast(values), true, updateType);
	}
	
	public void setValue(IUpdateSource owner, Object value, int index, UpdateType updateType) throws ParameterEncodingException
	{
		// Single-element sets notify listeners except during Init.
		setValue(owner, doSingleCast(value), index, true, updateType != UpdateType.Init, updateType);
	}
	
	protected void setValue(IUpdateSource updateSource, E[] values, boolean forceEdit, UpdateType updateType)
	{
		if (values == null) return;
		Object[] currentValues = getValue();
		// Only arrays of the same length are compared element by element. A length change replaces
		// the whole array and always notifies, except for Init updates.
		if (currentValues != null && currentValues.length == values.length) {
			boolean notify = false;
			for (int i = 0; i < values.length; ++i)
				notify |= setValue(updateSource, values[i], i, forceEdit, false, updateType);
			if (notify || isAlwaysNotifyParam())
				getListenerManager().fireParamValueChange(this, -1);
		}
		else {
			privateSetValue(updateSource, values);
			// Init loads replace the value silently.
			if (updateType != UpdateType.Init)
				getListenerManager().fireParamValueChange(this, -1);
		}
	}
	
	/**
	 * Sets an individual element value of an array param.
	 * This convenience method is recommended as an optimization over having to set the entire array if
	 * an individual element is being set over and over again.
	 * 
	 * @param updateSource the owner of the update
	 * @param value
	 * @param index the index of the element to set
	 * 
	 * @return true if the value was set without notifying listeners and a notification is still due
	 * 
	 * @see ParamListener
	 */
	protected boolean setValue(IUpdateSource updateSource, E value, int index, boolean forceEdit, boolean notify, UpdateType updateType)
	{
		// A null element is ignored and leaves the update time untouched.
		if (value == null) return false;
		// The update time moves on every non-null attempt, even when nothing is written.
		updateTime = System.currentTimeMillis();
		// An element still read from the base must be written locally even if it equals the base
		// value, because any local value stops the param reading through to the base.
		final boolean valueSetNeeded = forceEdit || isValueInBase();
		// A write happens when a requested change is pending, when this update type is registered
		// to always notify, or when the element needs writing (forced, inherited from the base, or
		// different from the current value) and either the edit is forced or the param is
		// writable.
		if (isAwaitingChange() || isAlwaysNotify(updateType) || ((valueSetNeeded || !value.equals(this.getValue(index))) && (forceEdit || !isReadOnly()))) {
			internalCapacityCheck(updateSource, index);
			privateSetValue(updateSource, value, index);
			// When notify is false, listeners are not told here, and true is returned so the
			// caller can send a single notification for the whole array. Init updates return false
			// and are never reported.
			if (notify || isAlwaysNotifyParam())
				getListenerManager().fireParamValueChange(this, index);
			else if (updateType != UpdateType.Init) return true;
		}
		else if (isAlwaysNotifyParam()) getListenerManager().fireParamValueChange(this, index);
		return false;
	}
	
	/**
	 * Creates a new array of the same type as is being represented and with the given index added.
	 * 
	 * @param oldArray the old array to copy values and type information from.
	 * @param len the new length to create the array to.
	 * @return an array large enough to hold up to the max of the given index, the old array element count, or the minimum number requested.
	 */
	public abstract E[] createResizedArray(E[] oldArray, int len);
	
	/**
	 * Returns a boolean value indicating whether or not this parameter is generated
	 * for use strictly within the user interface (i.e., is this parameter updated
	 * on the remote system for local use only, or is it linked to/fed from the actual
	 * broadcasted media).
	 * 
	 * @return
	 */
	public abstract boolean isUIOnly();
	
	/**
	 * The constraint currently associated with this parameter.
	 * 
	 * @return
	 */
	public abstract Constraint getConstraint();
	
	/**
	 * Returns a string representation of the parameter's complete
	 * value (or values, if this is an indexed array parameter).
	 * 
	 * @return
	 */
	public String getValueAsString()
	{
		StringBuilder sb = new StringBuilder();
		Object[] values = getValue();
		// A param with no value here or in the base renders as "". Elements are joined with ", ",
		// so [1, 2, 3] becomes "1, 2, 3".
		if (values == null) return "";
		
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(getValueAsString((E)values[i]));
		}
		return sb.toString();
	}
	
	/**
	 * Convenience method for retrieving the current string value of the parameter at the specified
	 * index (assumes this is an indexed array parameter), useful for displaying
	 * table values, for example.
	 * <P>
	 * This method can be overridden by a sub-class that needs to alter the way that the parameter
	 * instance value is represented in string form (for example to change the display of a label
	 * relative to it's stored value).
	 * 
	 * @param index
	 * @return
	 * 
	 * @see #getValueAsString()
	 */
	public String getValueAsString(int index)
	{
		// An index at or past the element count gives null rather than an empty string.
		if (index < getElementCount()) {
			return getValueAsString(getValue(index));
		}
		return null;
	}
	
	/**
	 * Gets the string representation corresponding to the given object value.  This is typically for presenting param values in a UI since param
	 * values can be streamed in different forms which may not be appropriate for presentation to the end user.
	 * 
	 * @param val
	 * @return
	 */
	public abstract String getValueAsString(E val);
	
	/**
	 * Helper method to submit change requests from the UI or other sources that
	 * may need to alter the parameter more than just setting values.  This allows
	 * complex sub-types to offer more advance control to these external entities
	 * without needed to directly understand the complex underpinnings of the sub-type
	 * state.
	 * 
	 * @param value
	 */
	public void requestChange(Object value) throws ParameterEncodingException {
		if (isClosed()) return;
		Param<?> base = getBase();
		if (base != null && internalIsValueNull() && value != null && value.equals(base)) return;
		// The pending flag makes the next value write go through and notify, even if the value is
		// unchanged.
		setAwaitingChange(true);
		if (!isReadOnly()) paramOwner.requestParamChange(this, value);
		else setValue(updateSource, getValue(), UpdateType.UI);
	}
	
	protected E[] internalGetValue() { return value; }
	
	protected void internalSetValue(IUpdateSource us, E[] value) {
		updateSource = us;
		updateTime = System.currentTimeMillis();
		this.value = value;
	}
	
	@SuppressWarnings("unchecked")
	protected E internalGetValue(int index) { 
		Object[] localValue = value;
		if (localValue != null && index < localValue.length)
			return (E) localValue[index];
		else return null;
	}
	@SuppressWarnings("unchecked")
	protected void internalSetValue(IUpdateSource us, E val, int index) { 
		updateSource = us;
		// A null local value means the param is reading through to the base. The local array is
		// built from the base's values, at least index + 1 long: a base of 3 elements written at
		// index 5 gives a local array of 6.
		if (value == null) {
			Object[] oldValue = getValue();
			value = createResizedArray((E[]) oldValue, Math.max(index + 1, (oldValue != null ? oldValue.length : 0)));
		}
		value[index] = val;
	}
	protected int internalGetElementCount() { return value.length; }
	/**
	 * A null value is the marker for reading through to the base.
	 */
	protected boolean internalIsValueNull() { if(value == null) return true; return false; }
	protected void internalCapacityCheck(IUpdateSource us, int index)
	{
		// The element count may come from the base. With 2 elements and index 4, the array grows
		// to length 5 and becomes the local value, which also updates the source and time.
		if (index >= getElementCount()) {
			Object[] newArray = createResizedArray(getValue(), index + 1);
			if (newArray != null && newArray.length > index)
				internalSetValue(us, (E[])newArray);
		}
	}
	
	public boolean isClosed()
	{
		return closed;
	}
	
	/**
	 * Helper method to submit change requests from the UI or other sources that
	 * may need to alter the parameter more than just setting values.  This allows
	 * complex sub-types to offer more advance control to these external entities
	 * without needed to directly understand the complex underpinnings of the sub-type
	 * state.
	 * <p>
	 * This call forwards the setting operation to {@link ParamOwner#requestParamChange},
	 * overriding the displayed param value to whatever the current value of the parameter
	 * is (which won't be updated until the request has been processed).
	 * The parameter will be modified based on a UI type request.<p>
	 * 
	 * <b>Note:</b> If a request is made of an indexed array parameter at an index that is out of
	 * range, that index and all unfilled but covered indexes will be filled with the defaults of the
	 * sub-type.
	 * 
	 * @param value
	 * @param index
	 */
	public void requestChange(Object value, int index) throws ParameterEncodingException
	{
		if (isClosed()) return;
		if (index >= 0) {
			Param<?> base = getBase();
			if (base != null && internalIsValueNull() && value != null && value.equals(base.getValue(index))) return;
			setAwaitingChange(true);
			if (!isReadOnly()) {
				// When the owner cannot set single elements, the whole array is sent with the one
				// element replaced.
				if (isArrayParameter() && paramOwner.isArrayElementSetEnabled())
					paramOwner.requestParamChange(this, index, value);
				else {
					Object[] values = null;
					if (index >= 0 && index < getElementCount())
						values = toSimpleArray(getValue());
					else if (index >= 0)
						values = toSimpleArray(createResizedArray(getValue(), index + 1));
					if (values != null) {
						values[index] = toSimpleObject(value);
						paramOwner.requestParamChange(this, values);
					}
				}
			}
			else setValue(null, getValue(index), index, UpdateType.UI);
		}
	}
	
	protected synchronized boolean isAwaitingChange() { return awaitingChange; }
	protected synchronized void setAwaitingChange(boolean value) { awaitingChange = value; }
	
	/**
	 * The owner of this parameter.  May be null if no owner has ever been set.
	 * @return
	 */
	public ParamOwner getParamOwner() {
		// An unset owner falls back to the base's owner.
		if (paramOwner == null) {
			if (base != null) return base.getParamOwner();
			else return null;
		}
		return paramOwner;
	}
	
	/**
	 * Utility method for getting a user-friendly name of the owner, suitable for log messages, etc.
	 * If the owner is not set or otherwise indeterminant, <i>&lt;unknown&gt;</i> is returned.
	 * @return the owner name.
	 */
	protected String getOwnerName()
	{
		ParamOwner powner = getParamOwner();
		if (powner != null && powner.getDeviceName() != null)
			return powner.getDeviceName();
		else return "<unknown>";
	}
	
	/**
	 * Utility method for getting a user-friendly name for the owner, suitable for device communication messages, etc.
	 * If the owner is not set or otherwise indeterminant, <i>&lt;unknown&gt;</i> is returned.
	 * @return
	 */
	protected String getOwnerID()
	{
		ParamOwner powner = getParamOwner();
		// Any failure while querying the owner is logged as the unknown name rather than passed to
		// the caller.
		try {
			if (powner == null || powner.getPrimaryIdentifier() == null)
				return "<unknown>";
			else return powner.getPrimaryIdentifier();
		}
		catch (Exception e) {
			return "<unknown>";
		}
	}
	
	/**
	 * Sets the parameter's owner (note that the old owner will be automatically unregistered
	 * while the new owner will be registered for the parameter).  Once a parameter is set to
	 * an owner, requests for various chunks of data associated with the param should be made
	 * through that owner.
	 * 
	 * @param paramOwner
	 */
	public void setParamOwner(ParamOwner paramOwner) {
		ParamOwner oldOwner = this.paramOwner;
		this.paramOwner = paramOwner;
		// The new owner registers the param before the old one deletes it. Reassigning the same
		// owner only registers again.
		if (paramOwner != null)
			paramOwner.putParam(this);
		if (oldOwner != null && oldOwner != paramOwner)
			oldOwner.deleteParam(this);
	}
	
	protected synchronized void updateConstraintMonitor() {
		Constraint constraint = getConstraint();
		// The monitor is kept while the constraint is the same instance. Otherwise the old monitor
		// is closed, and a new one watches the new constraint, with this param as its listener.
		if (cm != null && cm.getConstraint() != constraint) {
			cm.close();
		}
		else if (cm != null && cm.getConstraint() == constraint) return;
		if (constraint != null) {
			cm = new ConstraintMonitor(constraint, this, this);
		}
	}

	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		// Returns 0 when the constraints are the same instance and 1 otherwise. No replacement is
		// stored here.
		if (oldConstraint == newConstraint) return 0;
		return 1;
	}
	
	public boolean isAlwaysNotify(UpdateType updateType)
	{
		if (alwaysReportTypes != null && alwaysReportTypes.contains(updateType))
			return true;
		else return false;
	}
	
	public void addAlwaysNotify(UpdateType updateType)
	{
		if (alwaysReportTypes == null)
			alwaysReportTypes = new HashSet<UpdateType>();
		alwaysReportTypes.add(updateType);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void addParamStructureListener(ParamStructureListener listener) {
		if (closed) return;
		listenerManager.addParamStructureListener(listener);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void removeParamStructureListener(ParamStructureListener listener) {
		listenerManager.removeParamStructureListener(listener);
	}

	protected interface ParamValueAndStructureListener extends ArrayParamListener, ParamStructureListener { }

	public synchronized Object getClientProperty(String id)
	{
		if (props == null) return null;
		return props.get(id);
	}
	
	public Object putClientProperty(String id, Object property)
	{
		synchronized(this) {
			// The map is created and written under the lock. Ids are
			// interned so that programmatic ids can be compared with ==.
			if (props == null) props = new HashMap<String, Object>(4, 1);
			if (id != null) id = id.intern();
			return props.put(id, property);
		}
	}
	
	/**
	 * Returns the current set of properties.  Admittedly, this is not very thread safe
	 * but for read purposes, this provides among the least overhead.  Always use
	 * interned strings for the property ids when adding if they are programmatic and very
	 * unlikely to be part of user-defined constraint choices (thus allowing == to test
	 * success on the name).
	 */
	public synchronized Map<String, Object> getClientProperties()
	{
		return props;
	}
	
	public synchronized String getConfigProperty(String id)
	{
		if (persistProps == null) {
			if (base != null) return base.getConfigProperty(id);
			return null;
		}
		// A local value overrides the base for each key separately. With local {"a":"1"} and base
		// {"b":"2"}, "b" resolves to "2".
		String ret = persistProps.get(id);
		if (ret == null && base != null) return base.getConfigProperty(id);
		return ret;
	}
	
	/**
	 * Returns a view of the current set of properties.
	 */
	public synchronized Map<String, String> getConfigProperties()
	{
		// Returns the live local map, or null if none is set. Base properties are not included.
		return persistProps;
	}
	
	public Object putConfigProperty(String id, String property)
	{
		synchronized(this) {
			if (persistProps == null) persistProps = new HashMap<String,String>();
			return persistProps.put(id, property);
		}
	}
	
	/**
	 * Queries the local config property set and returns a list of all of the property keys.
	 * @return
	 */
	public String[] getAllConfigPropertyKeys()
	{
		// Only locally stored keys are listed.
		if (persistProps == null) return new String[0];
		else return persistProps.keySet().toArray(new String[persistProps.size()]);
	}
	
	/**
	 * Deletes all configuration properties that are stored locally for this parameter.
	 */
	public synchronized void removeAllConfigProperties()
	{
		persistProps = null;
	}
	
	/**
	 * Sets all of the given configuration properties as long as they are not null.
	 * @param options
	 */
	public void putAllConfigProperties(Map<String,?> options) {
		if (options != null) {
			for (Map.Entry<String, ?> entry : options.entrySet()) {
				// Values are stored as their toString form.
				if (entry.getValue() != null)
					putConfigProperty(entry.getKey(), entry.getValue().toString());
			}
		}
	}
	
	/**
	 * This can be used to consistently query the widget hint presented for the given widget name.  In most cases,
	 * this simply will use the standard widget setting constants to return a value, however sub-classes
	 * can choose to allow custom display types based on the list of widgets provided.  Sub-classes
	 * can also alter the return to indicate how the widgets should be translated to an integer value.
	 * 
	 * @param widget the widget string
	 * @return
	 */
	public Integer getWidgetHintFor(String widget) {
		// This is null only when widget is null. Unrecognised names come back as WIDGET_DEFAULT,
		// and digit strings come back as their number.
		Integer widgetHint = widgetFromString(widget, null);
		if (widgetHint != null) return widgetHint;
		else if (widget != null && widget.matches("^\\d+$")) return StringParseUtils.parseInt(widget);
		return null;
	}
	
	/**
	 * Helper method to automatically parse and set the widget hint from the given string.
	 * 
	 * @param widget
	 */
	public final void setWidgetHint(String widget) {
		Integer widgetForString = getWidgetHintFor(widget);
		// A null widget string leaves the current hint unchanged.
		if (widgetForString != null) setWidgetHint(widgetForString);
	}
	
	/**
	 * Returns the string equivalent of the given widget hint.  The default implementation simply returns
	 * a string form of the integer value.
	 * 
	 * @param widget
	 * @return
	 */
	public String getWidgetHintStringFor(int widget) {
		return Integer.toString(widget);
	}
	
	/**
	 * Returns a string representation of the current widget hint, as given by
	 * {@link #getWidgetHintStringFor(int)}.
	 * 
	 * @return
	 */
	public final String getWidgetHintString() {
		return getWidgetHintStringFor(getWidgetHint());
	}
}
