package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IDataViewManager;
import com.tallarix.gear.uitools.EntryField;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;

import javax.swing.JComponent;

/**
 * Base data view: keeps the context and the owner that tracks it. Subclasses call initComplete
 * once their control exists, and installClientProperties on the components that stand for them.
 */
public abstract class AbstractDataView implements DataView
{
	private IStyledElementContext context;
	private IDataViewManager owner;
	private boolean registered = false;
	protected PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	public AbstractDataView(IStyledElementContext context, IDataViewManager owner)
	{
		this.context = context;
		this.owner = owner;
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	public IDataViewManager getOwner()
	{
		return owner;
	}

	/**
	 * Registers this view with its owner and marks its control, once the subclass is set up.
	 */
	protected void initComplete()
	{
		// ParamView calls this from its constructor, before its subclasses make their controls; they mark their own.
		JComponent control = (this instanceof ParamView) ? null : getControl();
		if (control != null)
			installClientProperties(new JComponent[] { control }, null);

		if ((owner != null) && !registered)
		{
			registered = true;
			owner.registerDataView(context, this);
		}
	}

	/**
	 * Marks each component with this view, its context and (if given) its entry field.
	 */
	protected void installClientProperties(JComponent[] comps, EntryField<?> field)
	{
		if (comps == null)
			return;

		for (JComponent comp : comps)
		{
			if (comp == null)
				continue;
			comp.putClientProperty(PROP_DATA_VIEW, this);
			comp.putClientProperty(PROP_CONTEXT, context);
			if (field != null)
				comp.putClientProperty(PROP_ENTRY_FIELD, field);
		}
	}

	@Override
	public void close()
	{
		if ((owner != null) && registered)
		{
			registered = false;
			owner.unregisterDataView(context, this);
		}
	}

	@Override
	public void collectComponents(Object comp, Collection<Component> collector)
	{
		JComponent control = getControl();
		if (control != null)
			collector.add(control);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		propertySupport.addPropertyChangeListener(propertyName, listener);
	}
}
