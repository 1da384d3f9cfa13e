package com.tallarix.gear.urm;

/**
 * Marker for classes that contribute permission properties.
 */
public interface IPermissionPropertyContributor {
	
}
