/*
 * Base context for param views. It keeps a copy-on-write list of registered DataViews and also
 * indexes each view by its ID in the element map. It resolves a param by object ID, first from the
 * "ContextParams" attribute map and then from the device's param table. It runs the queued
 * "OnLoad" runnables on the Swing event dispatch thread, and a rebuild made on that thread
 * schedules them to run. Closing runs the base close and then closes every registered view, which
 * leaves the list null until the next registration recreates it.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public abstract class AbstractParamViewContext extends AbstractStyledElementContext implements IParamViewContext {

	//--------------------------------
	// MEMBERS
	//-------------------------------- 
	private Collection<DataView> views = new CopyOnWriteArrayList<DataView>();

	public void registerDataView(DataView dv) {
		// The list is null after closeAllViews, so a view registered after closing gets a fresh
		// list instead of failing.
		Collection<DataView> l2 = views;
		if (l2 == null) {
			l2 = new CopyOnWriteArrayList<DataView>();
			views = l2;
		}
		l2.add(dv);

		String id = dv.getID();
		if (id != null)
			putElementById(id, dv);
	}

	/**
	 * Both lookups convert the int through OIDUtils.getFrom. The result is null when neither the
	 * attribute map nor the device table has the param, or when no "device" attribute is set.
	 */
	public Param<?> getParam(int oid)
	{
		// 1) Start with the declared context attribute
		Object o = getAttribute("ContextParams");
		if (o instanceof Map<?,?>) {
			// The map is keyed by ObjectID. A param found here takes precedence over the device's table.
			Param<?> p = (Param<?>) ((Map<?,?>)o).get(OIDUtils.getFrom(oid));
			if (p != null)
				return p;
		}

		// 2) If there's no found param, use the device.
		Device dev = (Device) getAttribute("device");
		if (dev!=null)
		{
			ParamTable pTable = dev.getParams();
			if (pTable != null) return pTable.get(OIDUtils.getFrom(oid));
		}
		return null;
	}

	public void unregisterDataView(DataView dv) {
		String id = dv.getID();
		if (id != null)
			removeElementById(id, dv);

		Collection<DataView> l = views;
		if (l != null) {
			l.remove(dv);
		}
	}
	
	public void closeAllViews() {
		Collection<DataView> l = views;
		if (l != null) {
			// The field is cleared before the loop, so a register during closing starts a new list
			// and an unregister skips removal. The copy-on-write list lets the loop keep iterating
			// its snapshot.
			views = null;
			for (DataView dv : l) {
				// A failing view is reported to the debug info, if one exists, and the loop goes
				// on so the remaining views still close.
				try {
					dv.close();
				} catch (Exception ex) {
					IDebugInfo di = DebugInfoFactory.getDebugInfo();
					if (di != null)
						di.reportException(null, null, ex.getMessage(), ex);
				}
			}
		}
	}

	// --------------------------------
	// METHODS IMustBeClosed
	// --------------------------------
	public void close() {
		// The base context closes first, then the registered views.
		super.close();
		closeAllViews();
	}

	public IStyledElementContext createSubContext() {
		// Each sub-context is bound to this context as its parent.
		return new SubParamViewContext(this);
	}
	
	public void runOnLoads() {
		// When called off the event dispatch thread, the method queues itself and returns, so the
		// runnables only ever run on that thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-run on the event dispatch thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					runOnLoads();
				}
			});
			return;
		}
		// Run and then discard the registered onload runnables
		Object o = getAttribute("OnLoad");
		// Entries that are not Runnable are skipped. The collection is cleared afterwards, so each
		// queued runnable runs once.
		if (o instanceof Collection<?>) {
			for (Object obj : (Collection<?>)o) {
				if (obj instanceof Runnable) ((Runnable)obj).run();
			}
			((Collection<?>)o).clear();
		}
	}
	
	/*
	 * Schedule the onload runnables after a rebuild on the event dispatch thread
	 */
	public void rebuild(Object src, RebuildEvent evt) {
		super.rebuild(src, evt);
		// Only a rebuild on the event dispatch thread schedules the onloads, and invokeLater
		// defers them until the current event, including the rebuild, has finished. A rebuild on
		// another thread schedules nothing.
		if (SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					runOnLoads();
				}
			});
		}
	}
}
