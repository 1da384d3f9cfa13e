// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.chooser;

/**
 * Option handed to FileChooserFactory when a chooser is made. The program passes none, and the
 * factory defines none.
 */
public interface IFileChooserParameter
{
}
