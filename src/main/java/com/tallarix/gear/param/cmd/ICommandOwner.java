/*
 * Contract for objects that store command definitions and run Command executions. CommandTable
 * implements it and forwards executeCommand, cancelResponse and getDevice to another
 * ICommandOwner.
 */
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

public interface ICommandOwner {
	public void close();

	public void putCommand(Param<?> p);

	public void deleteCommand(Param<?> p);

	public Command createCommand(ObjectID oid);

	public boolean hasCommands();

	public ObjectID[] listCommands();

	public Param<?> getCommand(ObjectID oid);

	public boolean executeCommand(Command c);

	public void cancelResponse(Command c);
	
	public Device getDevice();
}
