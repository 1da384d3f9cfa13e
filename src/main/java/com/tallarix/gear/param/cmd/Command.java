/*
 * Wraps a command definition Param whose owner must be an ICommandOwner, collects named argument
 * values for it, and hands itself to that owner to be executed. Callers set values with setValue
 * or setValues, may build editable argument Params through createArgumentParam(s), then call
 * execute. Execute records the time and the response listener before delegating to
 * owner.executeCommand. Argument Params live in a lazily created CommandParamOwner and are linked
 * copies of the sub-params found in the definition's value at index 0.
 */
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a Gear-D command.
 */
public class Command {
	/**
	 * Only a client property equal to Boolean.TRUE counts, so a missing property or any other
	 * value yields false.
	 */
	public static boolean hasCallback(Param<?> param) {
		return Boolean.TRUE.equals(param.getClientProperty("CmdCallback"));
	}

	private Param<?> commandDefinition;
	private CommandParamOwner commandParams;
	private Map<String, Object> mappedValues = new HashMap<String, Object>();
	private ICommandOwner owner;
	private boolean executed = false;
	private long executionTime;
	private String executionID;
	private ICommandResponseListener listener;

	public Command(Param<?> commandDefinition) {
		this.commandDefinition = commandDefinition;
		ParamOwner pOwn = commandDefinition.getParamOwner();
		// A null owner also fails this test, so a constructed Command always has a non-null owner.
		if (pOwn instanceof ICommandOwner)
			owner = (ICommandOwner) pOwn;
		else
			throw new IllegalArgumentException(
					commandDefinition.getOid() + " is not a command");
	}

	public String getExecutionID() {
		return executionID;
	}

	public ICommandOwner getOwner() {
		return owner;
	}

	public void setExecutionID(String executionID) {
		// The first non-empty ID is kept and later ones are ignored; a null or empty ID can still
		// be replaced.
		if (this.executionID == null || this.executionID.isEmpty())
			this.executionID = executionID;
	}

	public boolean hasCallback() {
		return hasCallback(getDefinition());
	}

	public void clearValues() {
		mappedValues.clear();
	}

	public void setValues(Map<String, Object> values) {
		if (values != null)
			mappedValues.putAll(values);
	}

	public void setValue(String key, Object value) {
		// A null value removes the key instead of storing null.
		if (value == null)
			mappedValues.remove(key);
		else
			mappedValues.put(key, value);
	}

	public boolean execute() {
		return this.execute(null);
	}

	public boolean execute(ICommandResponseListener respListener) {
		// Once a listener has been attached, every later call returns false without reaching the
		// owner.
		if (listener != null)
			return false;
		// A callback command that already ran is refused again only when a new listener is given;
		// repeated calls without a listener still go through.
		if (executed && hasCallback() && respListener != null)
			return false;
		// Time, flag and listener are set before delegating, so the owner can read them through
		// getListener during executeCommand.
		this.executionTime = System.currentTimeMillis();
		this.executed = true;
		this.listener = respListener;
		return owner.executeCommand(this);
	}

	public ICommandResponseListener getListener() {
		return listener;
	}

	public Map<String, Object> getArguments() {
		// The view is read-only but live, so later setValue calls show through it.
		return Collections.unmodifiableMap(mappedValues);
	}

	public Param<?> getDefinition() {
		return commandDefinition;
	}

	public ObjectID getCommandID() {
		return commandDefinition.getOid();
	}

	public String[] getArgumentKeys() {
		// Keys are the sub-OIDs of the struct value at index 0; a non-struct definition or a null
		// value gives an empty array.
		if (!(commandDefinition instanceof ParamStruct))
			return new String[0];
		ISubParamParent p = ((ParamStruct) commandDefinition).getValue(0);
		if (p == null)
			return new String[0];
		return p.getSubOids();
	}

	/**
	 * Synchronized so the check for an existing copy and the putParam below happen together, and
	 * two callers asking for the same key get one shared Param.
	 */
	public synchronized Param<?> createArgumentParam(String key) {
		if (!(commandDefinition instanceof ParamStruct))
			return null;
		if (this.commandParams == null)
			this.commandParams = new CommandParamOwner(this);
		ObjectID oid = OIDUtils.getFrom(key);
		Param<?> ret = commandParams.getParam(oid);
		if (ret == null) {
			ISubParamParent p = ((ParamStruct) commandDefinition).getValue(0);
			ISubParam sub = p == null ? null : p.getSubParam(key);
			if (sub != null) {
				Param<?> subP = sub.getParam();
				// The copy is owned by commandParams, so edits to it run through CommandParamOwner
				// and not the device owner.
				ret = subP.createLinkedCopy(commandParams, oid, subP.getType(),
						true);
				commandParams.putParam(ret);
			}
		}
		return ret;
	}

	public Param<?>[] createArgumentParams() {
		String[] argKeys = this.getArgumentKeys();
		if (argKeys != null) {
			Param<?>[] ret = new Param<?>[argKeys.length];
			for (int i = 0; i < ret.length; i++)
				ret[i] = createArgumentParam(argKeys[i]);
			return ret;
		} else
			return null;
	}

}
