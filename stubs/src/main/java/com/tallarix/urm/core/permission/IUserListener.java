// Replacement for the maker's urm library, which cannot be had: written from this project's callers.
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/** Told when the active user of a permissions service changes (newUser is null when signed out). */
public interface IUserListener
{
	public void userChanged(IPermissionsService service, IUser newUser);
}
