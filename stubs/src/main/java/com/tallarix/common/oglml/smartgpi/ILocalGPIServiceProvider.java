// Plain stand-in for the OGLML engine's GPI provider interface: written from this project's callers.
package com.tallarix.common.oglml.smartgpi;

/**
 * Something (e.g. a page) that owns a local GPI service.
 */
public interface ILocalGPIServiceProvider
{
	public GPIService getLocalGPIService();
}
