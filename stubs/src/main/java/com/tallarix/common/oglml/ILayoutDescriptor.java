// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

/** Describes where the layout of a page comes from. */
public interface ILayoutDescriptor
{
}
