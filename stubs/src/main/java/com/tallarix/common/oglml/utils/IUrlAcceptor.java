// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

/** Something whose content can be pointed at a URL. */
public interface IUrlAcceptor
{
	public void setUrl(String url);
}
