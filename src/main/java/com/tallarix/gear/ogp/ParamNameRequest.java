/*
 * Uses a string OID on the wire when the message type is GET_PARAM_NAME_S.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.ObjectID;

public class ParamNameRequest extends ParamInfoRequest {

    public ParamNameRequest(ObjectID oid, int msgType) {
        super(msgType, oid, (msgType == OgpTypes.GET_PARAM_NAME_S));
    }
}
