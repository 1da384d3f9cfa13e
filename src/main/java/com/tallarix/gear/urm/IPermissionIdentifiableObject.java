/*
 * Implementers expose a hardware identifier string through one getter.
 */
package com.tallarix.gear.urm;

public interface IPermissionIdentifiableObject {
	public String getHardwareIdentifier();
}
