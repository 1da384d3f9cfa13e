// Plain stand-in for the OGLML engine's GPI service: written from this project's callers.
package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.oglml.elementfactories.AbstractElementFactory.CloseableGPIListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of named GPIs and tells them when a GPI is triggered.
 */
public class GPIService
{
	private final Map<String, List<CloseableGPIListener>> listeners = new LinkedHashMap<String, List<CloseableGPIListener>>();
	private final Map<String, String> names = new LinkedHashMap<String, String>();

	/**
	 * @param gpi the GPI the listener waits for
	 * @param name a display name for the GPI; may be null
	 */
	public synchronized void addGPIListener(String gpi, String name, CloseableGPIListener listener)
	{
		if (gpi == null || listener == null)
		{
			return;
		}
		List<CloseableGPIListener> l = listeners.get(gpi);
		if (l == null)
		{
			l = new CopyOnWriteArrayList<CloseableGPIListener>();
			listeners.put(gpi, l);
		}
		l.add(listener);
		if (name != null)
		{
			names.put(gpi, name);
		}
	}

	public synchronized void removeGPIListener(String gpi, CloseableGPIListener listener)
	{
		List<CloseableGPIListener> l = listeners.get(gpi);
		if (l != null)
		{
			l.remove(listener);
			if (l.isEmpty())
			{
				listeners.remove(gpi);
				names.remove(gpi);
			}
		}
	}

	/** The GPIs that have listeners. */
	public synchronized String[] getGPIs()
	{
		return listeners.keySet().toArray(new String[0]);
	}

	/** The display name given for a GPI, or null. */
	public synchronized String getGPIName(String gpi)
	{
		return names.get(gpi);
	}

	/** Tells the listeners of the GPI; returns false when it has none. */
	public boolean triggerGPI(String gpi, String state)
	{
		List<CloseableGPIListener> l;
		synchronized (this)
		{
			List<CloseableGPIListener> found = listeners.get(gpi);
			l = found != null ? new ArrayList<CloseableGPIListener>(found) : null;
		}
		if (l == null || l.isEmpty())
		{
			return false;
		}
		GPIEvent evt = new GPIEvent(this, gpi, state);
		for (CloseableGPIListener listener : l)
		{
			try
			{
				listener.gpiNotify(evt);
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
		}
		return true;
	}
}
