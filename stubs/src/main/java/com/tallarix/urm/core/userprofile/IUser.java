// Replacement for the maker's urm library, which cannot be had: written from this project's callers.
package com.tallarix.urm.core.userprofile;

/** A signed-in user of the permissions service. The project only passes it along. */
public interface IUser
{
}
