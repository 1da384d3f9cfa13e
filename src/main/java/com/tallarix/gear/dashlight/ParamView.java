package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.IConstraintChangeListener;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.util.IParamListenerOwner;
import com.tallarix.gear.param.util.ParamListenerManager;
import com.tallarix.gear.uitools.EntryField;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A param view contains the code needed to display a single
 * parameter of a Gear device in a protocol-independent and
 * hopefully device-independent way.
 *
 */
public abstract class ParamView extends AbstractDataView implements ArrayParamListener, ParamStructureListener, IMustBeClosed, IRevealListener, IConstraintChangeListener, IReloadableContainer, IParamListenerOwner
{
	private Param<?> param;
	/**
	 * True only while paramChanged runs displayParamValue. Subclasses use it to tell param-driven
	 * updates from user edits.
	 */
	private boolean remote = false;
	private int index;
	private LabelInfo label;
	private IRevealListener revealListener = null;
	private ConstraintMonitor cm = null;
	private ParamListenerManager listenerManager;
	private ParamScriptable thisObj;
	private boolean isClosed = false;
	private Map<String,String> configOverrides = null;

	protected ParamView(IStyledElementContext context, IParamViewManager dvOwner, Param<?> param, int index, Map<String,String> configOverrides) throws ParamViewException
	{
		super(context, dvOwner);
		
		if (param == null)
			throw new ParamViewException("Parameter cannot be found");
		
		// The index must be below the element count. With 3 elements, the highest valid index is
		// 2.
		if (index > (param.getElementCount() - 1))
			throw new ParamViewException("Invalid parameter index: "+index);
		
		this.configOverrides = configOverrides;
		
		listenerManager = new ParamListenerManager(param.getParamOwner().getUpdateNotificationThread());
		// this.param is still null here, so setParam registers the listeners and creates the
		// label. It does not call notifyParamSet.
		setParam(param, index);
		
		initComplete();
	}
	
	/**
	 * Gets a map of the given keys that exist in the param
	 * that this view uses (or configOverrides), or null if none exist
	 */
	protected Map<String,String> copyConfigProperties(String[] configKeys)
	{
		// Returns null, not an empty map, when no key has a value. Null keys are skipped.
		Map<String,String> retMap = null;
		if (configKeys != null)
		{
			for (String key: configKeys)
			{
				if (key != null)
				{
					String value = getConfigProperty(key);
					if (value != null)
					{
						if (retMap == null)
							retMap = new HashMap<String,String>();
						
						retMap.put(key, value);
					}
				}
			}
		}
		return retMap;
	}
	
	protected Map<String,String> collectConfigProperties(String[] props)
	{
		Map<String,String> propMap = new HashMap<String,String>();
		if (props != null)
		{
			for (String prop: props)
			{
				// Null props come back null from getConfigProperty and are dropped. The map is
				// never null.
				String value = getConfigProperty(prop);
				if (value != null)
					propMap.put(prop, value);
			}
		}
		return propMap;
	}
	
	protected String getConfigProperty(String key)
	{
		if (key == null)
			return null;
		
		Param<?> p = getParam();
		if (p == null)
			return null;
		
		String retVal = null;
		// An override wins over the param's own property. Either result passes through
		// BasicIDFixer.
		if (configOverrides != null)
			retVal = configOverrides.get(key);
		if (retVal == null)
			retVal = p.getConfigProperty(key);

		return BasicIDFixer.fix(retVal, getContext());
	}
	
	/**
	 * Monitors the given constraint against the param, if it differs from
	 * the constraint the param currently uses.
	 */
	protected synchronized void monitorConstraint(Constraint c)
	{
		// Only one monitor is kept. The same constraint is a no-op; a different one closes the old
		// monitor first.
		if (cm != null)
		{
			//Can't monitor multiple param constraints
			if (cm.getConstraint() != c)
				cm.close();
			else
				return;
		}
		
		//If this constraint is the same as the constraint the param currently uses
		//then no need to add the monitor
		if ((c != getParam().getConstraint()) && (c != null))
			cm = new ConstraintMonitor(c, getParam(), this);
	}
	
	@Override
	public void close()
	{
		// Set first so rebuild() reports true while the rest of the shutdown runs.
		isClosed = true;
		
		super.close();
		
		if (cm != null)
			cm.close();
		
		listenerManager.removeAllParamListeners();
		
		//Stop listening to param and param structure changes of the attached parameter
		param.removeParamStructureListener(this);
		param.removeParamListener(this);
		
		if (label != null)
			label.close();
		
		JComponent control = getControl();
		if (control instanceof IMustBeClosed)
			((IMustBeClosed)control).close();
	}
	
	/**
	 * Redisplays the param's current value. The given value is not used here.
	 */
	public void setParamValue(String value)
	{
		displayParamValue(getParam());
	}
	
	@Override
	protected void installClientProperties(JComponent[] comps, EntryField<?> field) 
	{
		if (comps != null)
		{
			// One ParamScriptable is shared as "thisObj" by all the given components. setParam
			// later retargets it instead of replacing it.
			thisObj = new ParamScriptable(getContext(), getParam(), getIndex());
			for (JComponent comp: comps)
				comp.putClientProperty("thisObj", thisObj);
		}
		super.installClientProperties(comps, field);
	}
	
	/**
	 * Returns true if the change that is about to occur stemmed
	 * from a remote change to the value of the parameter.
	 */
	public boolean isRemoteChange()
	{
		return remote;
	}

	/**
	 * Display the parameter's value in the control
	 */
	protected abstract void displayParamValue(Param<?> param);
	
	@Override
	public void paramChanged(Param<?> param) 
	{
		// The flag is set only for the display call. Listeners get -1 as the index for a
		// whole-param change.
		remote = true;
		displayParamValue(param);
		remote = false;
		
		listenerManager.fireParamValueChange(param, -1);
	}
	
	@Override
	public void paramChanged(Param<?> param, int index) 
	{
		// Single-element views ignore changes to other indices. Multi-element views react to every
		// index.
		if ((index == getIndex()) || isMultiElementView())
		{
			remote = true;
			displayParamValue(param);
			remote = false;
		
			listenerManager.fireParamValueChange(param, index);
		}
	}
	
	/**
	 * Forwards a structure change to the listeners registered on this param view.
	 * 
	 * @return True if all listeners succeeded
	 */
	protected boolean notifyStructureChange(Param<?> param, String propertyName, Object oldValue, Object newValue)
	{
		return listenerManager.fireParamStructureChanged(param, propertyName, oldValue, newValue);
	}
	
	@Override
	public boolean paramStructureChanged(final Param<?> param, String propertyName, Object oldValue, Object newValue) 
	{
		Param<?> myParam = getParam();
		if (myParam == null)
			return true;
		
		boolean success = true;

		// Only changes to our own param (matched by OID) are acted on. Every change is still
		// forwarded to listeners.
		if (param.getOid().equals(myParam.getOid()))
		{
			if ("WriteAccess".equals(propertyName))
			{
				Runnable run = new Runnable()
				{
					@Override
					public void run() 
					{
						Param<?> param = getParam();
						if (param != null)
						{
							setEditable(((IParamViewManager)getOwner()).isParamViewEditable(getContext(), param));
						}
					}
				};

				// Editability is changed on the event dispatch thread. It runs inline when already
				// there.
				if (!SwingUtilities.isEventDispatchThread())
					SwingUtilities.invokeLater(run);
				else
					run.run();

			} else if ("Descriptor".equals(propertyName)) {
				//Rebuild just this view
				getContext().rebuild(this, new RebuildEvent(this));
			} else if ("Choices".equals(propertyName)) {
				Constraint oldC = (Constraint)oldValue, newC = (Constraint)newValue;
				// For "Choices", the old and new values are Constraints. A nonzero result from
				// replaceConstraint counts as a failure.
				success = (replaceConstraint(oldC, newC) == 0);
			}
		}
		
		// Listeners are always notified. Returns false if any listener or the constraint
		// replacement failed.
		if (notifyStructureChange(param, propertyName, oldValue, newValue) && success)
			return true;
		else
			return false;
	}
	
	/**
	 * Change the param displayed in this node, so long as the param count is at least
	 * the index + 1 (i.e. the index is valid)
	 */
	public boolean setParam(Param<?> param, int index)
	{
		// Rejects null and out-of-range indices. With 2 elements, index 2 returns false.
		if ((param == null) || (param.getElementCount() <= index))
			return false;
		
		// Moves both listeners from the old param to the new one before anything else uses it.
		if ((param != null) && (param != this.param))
		{
			this.index = index;
			
			Param<?> oldParam = this.param;
			if (oldParam != null)
			{
				oldParam.removeParamStructureListener(this);
				oldParam.removeParamListener(this);
			}
			
			this.param = param;
			param.addParamListener(this);
			param.addParamStructureListener(this);
			
			//Re-monitor the constraint
			if (cm != null)
				monitorConstraint(cm.getConstraint());
			
			//Create the label if it is null, otherwise update its text
			if (label == null)
				label = new LabelInfo(param.getName());
			else
				label.setLabelText(param.getName());
			
			//Update the thisObj
			if (thisObj != null)
				thisObj.setRawParam(param, index);
			
			//Notify *after* the thisObj is updated
			if (oldParam != null)
			{
				notifyParamSet();
				if (replaceConstraint(oldParam.getConstraint(), param.getConstraint()) != 0)
					return false;
			}
		} else if ((param != null) && (index != getIndex())) {
			this.index = index;
			//Update the thisObj
			if (thisObj != null)
				thisObj.setRawParam(param, index);
			notifyParamSet();
		}
		
		return true;
	}
	
	/**
	 * This method is called if the param is changed via
	 * setParam
	 */
	protected void notifyParamSet()
	{
		// The default redisplays through paramChanged, so listeners also get a value change with
		// index -1.
		paramChanged(getParam());
	}
	
	/**
	 * Returns the constraint used in this param view (or null if not applicable)
	 */
	public abstract Constraint getConstraint();
	
	/**
	 * Get the param attached to this param view
	 */
	public Param<?> getParam()
	{
		return param;
	}
	
	/**
	 * Get the label to display for this param
	 */
	@Override
	public LabelInfo getLabelText()
	{
		return label;
	}
	
	/**
	 * Get the param OID attached to this param view
	 */
	public ObjectID getParamOid()
	{
		return param.getOid();
	}
	
	/**
	 * Return a hint as to which widget to use for a number-based param.
	 */
	public abstract int getWidgetHint();
	
	/**
	 * True only if we are monitoring the entire array, not just an index
	 */
	public boolean isMultiElementView()
	{
		return false;
	}
	
	/**
	 * Get the current index of this param view.
	 */
	public int getIndex() 
	{
		return index;
	}
	
	/**
	 * Returns true if param rights are currently denying writes to this parameter.
	 * We still may have control access to read the param, but not write it.
	 */
	public boolean isRightsLocked()
	{
		// A view without an owner is never rights-locked.
		return (getOwner() == null) ? false : ((IParamViewManager)getOwner()).isRightsLocked(getContext(), getParam());
	}
	
	@Override
	public void revealStateChange(IStyledElementContext executionContext, String id,
			int state, boolean passFocus) 
	{
		IRevealListener listener = getRevealListener();
		if (listener == null)
			return;
		
		String myID = getID();
		if (myID == null)
			return;

		//No ID given
		if (id == null)
			return;

		// Exact and child IDs are matched by prefix. The listener receives the id in lower case.
		id = id.toLowerCase();
		Param<?> p = getParam();
		if (p != null)
		{
			String prefix = ("params["+p.getOid().toString()+"]["+getIndex()+"]").toLowerCase();
			if (!id.startsWith(prefix))
				return;
			
			listener.revealStateChange(executionContext, id, state, passFocus);
		}
	}
	
	protected IRevealListener getRevealListener()
	{
		return revealListener;
	}
	
	/**
	 * Sets the reveal listener which we will call revealStateChange() on, if
	 * the current ID matches the given ID.
	 */
	protected void setRevealListener(IRevealListener revealListener) 
	{
		this.revealListener = revealListener;
	}

	@Override
	public String getID() 
	{
		Param<?> p = getParam();
		if (p != null)
		{
			// The ID has the form params[<oid>][<index>], e.g. index 2 ends in "[2]". It is null
			// when no param is set.
			return "params["+p.getOid().toString()+"]["+getIndex()+"]";
		} else
			return null;
	}
	
	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
	{
		//First sanity check that we have a change to be made.
		if ((oldConstraint != null) && (!oldConstraint.equals(getConstraint())))
			return 0;
		
		//Value not changed
		if (((oldConstraint == null) && (newConstraint == null)) || ((oldConstraint != null) && (oldConstraint.equals(newConstraint))))
			return 0;
		
		//By default, we'll simply trigger a rebuild of just this view.
		getContext().rebuild(this, new RebuildEvent(this));

		return 0;
	}
	
	public boolean isClosed()
	{
		return isClosed;
	}
	
	@Override
	public boolean rebuild(RebuildEvent evt) 
	{
		//If we've started to close, don't react.
		if (isClosed())
			return true;
		
		return false;
	}

	@Override
	public void addParamListener(ParamListener listener) 
	{
		listenerManager.addParamListener(listener);
	}
	
	@Override
	public void removeParamListener(ParamListener listener) 
	{
		listenerManager.removeParamListener(listener);
	}
	
	@Override
	public void addParamStructureListener(
			ParamStructureListener listener) 
	{
		listenerManager.addParamStructureListener(listener);
	}
	
	@Override
	public void removeParamStructureListener(
			ParamStructureListener listener) 
	{
		listenerManager.removeParamStructureListener(listener);
	}
	
	public Object getParentObject()
	{
		JComponent comp = getControl();
		if (comp != null)
			return comp.getParent();
		else
			return null;
	}
}
