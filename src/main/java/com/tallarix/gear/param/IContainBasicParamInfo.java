/*
 * Read access to the name, type and oid describing a param.
 */
package com.tallarix.gear.param;

public interface IContainBasicParamInfo
{
	String getName();
	int getType();
	ObjectID getOid();
}
