/*
 * Uses a string OID on the wire when the message type is GET_DESCRIPTOR_S.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.ObjectID;

public class ParamDescRequest extends ParamInfoRequest
{
	public ParamDescRequest(ObjectID param, int name)
	{
		super(name, param, (name == OgpTypes.GET_DESCRIPTOR_S));
	}

}
