// Plain stand-in for the OGLML engine's context interfaces: written from this project's callers.
package com.tallarix.common.oglml.context;

/**
 * A context that stands for one data source ("product"), e.g. one device of a panel.
 */
public interface IProductRootContext<E> extends IStyledElementContext<E>
{
	/** Identifies the data source, e.g. a device identifier or a file URL. */
	public String getPrimaryIdentifier();

	/** The type of object behind the root, e.g. the device type name; may be null. */
	public String getRootObjectType();
}
