// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags the value held in a client property of the source component. The value travels as a
 * JVM-local object of its own class, and as text (its toString()).
 */
public class ClientPropertyTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	private final String property;

	public ClientPropertyTransferHandler(String property)
	{
		this.property = property;
	}

	public String getProperty()
	{
		return property;
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		return COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent c)
	{
		Object value = c.getClientProperty(property);
		if (value == null)
		{
			return null;
		}
		return new ValueTransferable(value);
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action)
	{
		super.exportDone(source, data, action);
	}

	/** Carries one value. */
	public static class ValueTransferable implements Transferable
	{
		private final Object value;
		private final DataFlavor[] flavors;

		public ValueTransferable(Object value)
		{
			this.value = value;
			DataFlavor local = null;
			try
			{
				local = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + value.getClass().getName() + "\"", null, value.getClass().getClassLoader());
			}
			catch (ClassNotFoundException | IllegalArgumentException ex)
			{
				local = null;
			}
			flavors = local != null ? new DataFlavor[] {local, DataFlavor.stringFlavor} : new DataFlavor[] {DataFlavor.stringFlavor};
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return flavors.clone();
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			for (DataFlavor f : flavors)
			{
				if (f.equals(flavor))
				{
					return true;
				}
			}
			return false;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			if (DataFlavor.stringFlavor.equals(flavor))
			{
				return String.valueOf(value);
			}
			if (isDataFlavorSupported(flavor))
			{
				return value;
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
