// Replacement for the maker's urm library, which cannot be had: written from this project's callers.
package com.tallarix.urm.core.permission;

/** Something that uses a permissions service once one is made available to it. */
public interface IPermissionsServiceConsumer
{
	public void setPermissionsService(IPermissionsService service);

	public void unsetPermissionsService(IPermissionsService service);
}
