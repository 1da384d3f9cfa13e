// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/**
 * Held by a page (and put in its context under "ExitManager") for whatever decides how the page
 * is left; the project only passes it along, so it declares no members.
 */
public interface IExitManager
{
}
