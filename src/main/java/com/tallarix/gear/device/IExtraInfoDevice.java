/*
 * Lets a device supply one additional free-form information string.
 */
package com.tallarix.gear.device;

public interface IExtraInfoDevice
{
	public String getExtraInfo();
}
