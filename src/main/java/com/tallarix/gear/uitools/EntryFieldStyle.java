/*
 * Holds a style string edited through a StyleDialogPanel. A single listener is registered on this
 * field and also given to the panel, but it acts only on events whose source is a
 * StyleDialogPanel. It then stores the panel's text through attemptSet. updateControls pushes
 * nothing back to the panel.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.graphnav.ui.editor.tags.StyleDialogPanel;
import com.tallarix.common.oglml.context.IStyledElementContext;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldStyle  extends EntryField<String>
{
	private StyleDialogPanel stylePanel;
	
	public EntryFieldStyle(String style, String prefix, IStyledElementContext context)
	{
		
		
		ChangeListener listener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Events whose source is this field itself fail the instanceof test, so only panel
				// events set the value.
				if(e!=null && e.getSource()!=null && e.getSource() instanceof StyleDialogPanel)
				{
					String value = ((StyleDialogPanel)e.getSource()).getTextValue();
					attemptSet(value);
				}
			}
		};
		addChangeListener(listener);
		
		setValue(style);
		
		// The panel is built after setValue so that it starts from the stored style. Until then
		// stylePanel is null, which setEditable and getEditingControl both check.
		stylePanel = new StyleDialogPanel(context, getValue(), false, null, listener); 
	}
	
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		if(stylePanel!=null)
		{
			stylePanel.setEditable(editable);
		}
	}
	
	protected void attemptSet(String newValue)
	{
		String value = getValue();
    	// null becomes "", so a cleared panel stores an empty string, and a repeat of the same
    	// text sets nothing.
    	if(newValue==null) newValue ="";
		if(!newValue.equals(value))
		{
			setValue(newValue, true);
		}
	}
	
	public JComponent getControl() {
		return stylePanel;
	}

	@Override
	public String getSetting() {
		return getValue();
	}

	@Override
	public JComponent getEditingControl() {
		if (stylePanel == null) {
			return null;
		}
		return stylePanel.getTextField();
	}

	@Override
	public void updateControls() {
		//Does nothing
	}
}
