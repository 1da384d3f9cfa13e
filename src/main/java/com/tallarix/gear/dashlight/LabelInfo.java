/*
 * Holds a label's text and notifies registered listeners when it changes. setLabelText turns null
 * into an empty string and fires only when the text actually differs. A copy-on-write list holds
 * the listeners, so a listener may add or remove listeners while it is being notified. close drops
 * all listeners.
 */
package com.tallarix.gear.dashlight;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class LabelInfo
{
	private String labelText;
	
	/**
	 * Copy-on-write iteration sees a snapshot, so listeners added during a fire are not called
	 * until the next change.
	 */
	private Collection<LabelUpdateListener> listeners = new CopyOnWriteArrayList<LabelUpdateListener>();
	
	public LabelInfo()
	{
		this("");
	}
	public LabelInfo(String labelText)
	{
		if(labelText == null)
			labelText = "";
		this.labelText = labelText;
	}
	
	public void setLabelText(String labelText)
	{
		if(labelText == null)
			labelText = "";
		// Setting the same text twice fires only once.
		if(!labelText.equals(this.labelText))
		{
			this.labelText = labelText;
			fireLabelUpdate(labelText);
		}
	}
	
	public String getLabelText()
	{
		return labelText;
	}

	public void addLabelUpdateListener(LabelUpdateListener listener)
	{
		listeners.add(listener);
	}
	public void removeLabelUpdateListener(LabelUpdateListener listener)
	{
		listeners.remove(listener);
	}
	
	public void close()
	{
		listeners.clear();
	}
	
	protected void fireLabelUpdate(String labelUpdate)
	{
		for(LabelUpdateListener listener : listeners)
			listener.labelUpdated(this, labelUpdate);
	}
	@Override
	public String toString()
	{
		return getLabelText();
	}
}
