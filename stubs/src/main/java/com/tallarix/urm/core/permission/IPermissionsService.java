// Replacement for the maker's urm library, which cannot be had: written from this project's callers.
package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/** A permissions service that also reports who is signed in and when that changes. */
public interface IPermissionsService extends ISimplePermissionsService
{
	public void addUserListener(IUserListener listener);

	public void removeUserListener(IUserListener listener);

	/** The signed-in user, or null when nobody is. */
	public IUser getActiveUser();
}
