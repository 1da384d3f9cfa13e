/*
 * Declares what a device offers remote clients. They can request changes to a param value, whole
 * or at one index, and read param values. They can also create commands by ID, with each call
 * tagged by the client's ID.
 */
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

public interface IRemoteChangeDevice {

	boolean requestRemoteParamChange(String clientID, Param<?> param, Object value)
			throws ParameterEncodingException;

	boolean requestRemoteParamChange(String clientID, Param<?> param, int index, Object value)
			throws ParameterEncodingException;

	Object getParamValue(String clientID, Param<?> param, int index) throws ParameterEncodingException;

	Object[] getParamValue(String clientID, Param<?> param) throws ParameterEncodingException;

	Command createCommand(String clientId, ObjectID cmdID);

}
