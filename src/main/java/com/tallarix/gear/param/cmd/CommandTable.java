/*
 * Keeps a device's command definitions in insertion order, keyed by OID, and serves both as
 * ParamOwner of those Params and as ICommandOwner. Identity, online state, locale and notification
 * thread come from realOwner, while execution, cancellation and device lookup are forwarded to
 * cmdOwner. After close, putCommand and deleteCommand do nothing, and createCommand, getCommand
 * and listCommands return null. Commands that have a callback and an execution ID wait in
 * awaitingResponse between registerCommand and removeWaitingCommand. Parameter changes, putParam,
 * deleteParam and multi-set requests are ignored or return false.
 */
package com.tallarix.gear.param.cmd;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.dashlight.i18n.IDeviceLocaleInfo;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamAliasManager;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles command objects as used in protocol.
 * 
 * Stores command objects and provides access to them.
 */
public class CommandTable implements ParamOwner, ICommandOwner {
	/**
	 * Insertion order decides the order of listCommands; replacing an existing OID keeps that OID
	 * in its original position.
	 */
	private LinkedHashMap<ObjectID, Param<?>> commands;
	private ParamOwner realOwner;
	private ParamAliasManager aliasManager = new ParamAliasManager();
	private boolean closed = false;
	/**
	 * Pending commands are keyed by execution ID in a plain HashMap with no locking.
	 */
	private Map<String, Command> awaitingResponse = new HashMap<String, Command>();
	private ICommandOwner cmdOwner;
	private BasicParamInfoManager bpiManager;
	/**
	 * Cleared by every put or delete and rebuilt lazily on the next listCommands call.
	 */
	private ObjectID[] cachedList = null;

	public CommandTable(ICommandOwner cmdOwner, ParamOwner realOwner) {
		this.commands = new LinkedHashMap<ObjectID, Param<?>>();
		this.realOwner = realOwner;
		this.cmdOwner = cmdOwner;
	}

	public void close() {
		this.closed = true;
		// Values are copied before the map is cleared, so each Param is closed after it is no
		// longer reachable through the table.
		Object[] objs = this.commands.values().toArray();
		this.commands.clear();
		for (Object o : objs)
			((Param<?>) o).close();
	}

	public Device getDevice() {
		return cmdOwner.getDevice();
	}

	public void putCommand(Param<?> p) {
		if (this.closed)
			return;
		if (p == null)
			return;
		Param<?> oldP = null;
		oldP = this.commands.put(p.getOid(), p);
		this.cachedList = null;
		// Replacing an entry closes the previous Param, except when the same instance is put
		// again.
		if (oldP != null && oldP != p)
			oldP.close();
	}

	public void deleteCommand(Param<?> p) {
		if (this.closed)
			return;
		if (p == null)
			return;
		Param<?> oldParam = this.commands.get(p.getOid());
		// Only the exact stored instance is removed; a different Param with the same OID leaves
		// the table and its aliases unchanged.
		if (oldParam != null && oldParam == p) {
			this.aliasManager.removeAliases(p.getOid());
			this.commands.remove(p.getOid());
			this.cachedList = null;
			oldParam.close();
		}
	}

	public Command createCommand(ObjectID oid) {
		if (this.closed)
			return null;
		// The Command constructor throws IllegalArgumentException if this Param's owner is not an
		// ICommandOwner.
		Param<?> p = this.getCommand(oid);
		if (p != null)
			return new Command(p);
		return null;
	}

	public boolean hasCommands() {
		return !this.commands.isEmpty();
	}

	public ObjectID[] listCommands() {
		if (this.closed)
			return null;
		// Every caller gets the same cached array until the next put or delete.
		ObjectID[] cache = this.cachedList;
		if (cache != null)
			return cache;
		cache = this.commands.keySet().toArray(
				new ObjectID[this.commands.size()]);
		this.cachedList = cache;
		return cache;
	}

	public Iterator<Param<?>> iterator() {
		return Arrays.asList(getParams()).iterator();
	}

	public Param<?>[] getParams() {
		return this.commands.values().toArray(
				new Param[this.commands.size()]);
	}

	public Param<?> getCommand(ObjectID oid) {
		if (this.closed)
			return null;
		if (oid == null)
			return null;
		return this.commands.get(oid);
	}

	public String getHardwareIdentifier() {
		return this.realOwner.getHardwareIdentifier();
	}

	public boolean isOnline() {
		return this.realOwner.isOnline();
	}

	public String getPrimaryIdentifier() {
		return this.realOwner.getPrimaryIdentifier();
	}

	public boolean executeCommand(Command c) {
		// Executing does not record the command here; waiting for a response is tracked separately
		// through registerCommand.
		return this.cmdOwner.executeCommand(c);
	}

	public void requestParamChange(Param<?> param, Object newValue)
			throws ParameterEncodingException {
		// Not Applicable
	}

	public void requestParamChange(Param<?> param, int index, Object newValue)
			throws ParameterEncodingException {
		// Not Applicable
	}

	public boolean isArrayElementSetEnabled() {
		// Reported as false while the change requests above do nothing.
		return false;
	}

	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}

	public String getDeviceName() {
		return this.realOwner.getDeviceName();
	}

	public void paramUpdateFailed() {
	}

	public IQueueThread getUpdateNotificationThread() {
		return this.realOwner.getUpdateNotificationThread();
	}

	public Param<?> getParam(ObjectID id) {
		// Unlike getCommand, this performs no closed or null check.
		return this.commands.get(id);
	}

	public boolean putParam(Param<?> p) {
		// Not Applicable
		return false;
	}

	public boolean deleteParam(Param<?> p) {
		// Not Applicable
		return false;
	}

	public boolean execute(MultiSetRequest multiSet)
			throws ParameterEncodingException {
		// Not Applicable
		return false;
	}

	public void cancelResponse(Command c) {
		this.cmdOwner.cancelResponse(c);
	}

	public void registerCommand(Command cmd) {
		if (cmd == null)
			return;
		String executionID = cmd.getExecutionID();
		// Commands without an execution ID or without a callback are not tracked; a second command
		// with the same ID replaces the first.
		if (executionID == null || !cmd.hasCallback())
			return;
		awaitingResponse.put(executionID, cmd);
	}

	public Command removeWaitingCommand(String executionID) {
		// Returns null for an unknown ID, and each ID can be taken out only once.
		return awaitingResponse.remove(executionID);
	}

	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj,
			int dType, int dseq) {
		// The table supplies no external constraints; both overloads return null.
		return null;
	}

	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID,
			int dType, int dseq) {
		return null;
	}

	public boolean isProtected(Param<?> p) {
		return false;
	}

	public BasicParamInfoManager getBasicParamInfoManager() {
		if (this.bpiManager == null)
			this.bpiManager = new BasicParamInfoManager(this);
		return this.bpiManager;
	}

	public boolean isOidInMinimalSet(ObjectID oid) {
		return false;
	}

	public void addAlias(ObjectID primaryOID, ObjectID aliasOID) {
		// Aliases are kept in this table, and deleteCommand removes them together with their
		// command.
		this.aliasManager.addAlias(primaryOID, aliasOID);
	}

	public ObjectID[] getAliases(ObjectID oid) {
		return this.aliasManager.getAliases(oid);
	}

	@Override
	public IDeviceLocaleInfo getLocaleInfo() {
		return this.realOwner.getLocaleInfo();
	}
}
