/*
 * Shows an alarm-table parameter as a coloured severity dot, optionally followed by a read-only
 * text field with the alarm string. The constructor builds the dot label and, only if some alarm
 * has a message, the text field beside it. displayParamValue refreshes the text, the tooltips and
 * the icon from the current value, and the base class calls it on every value change. When the
 * constraint is swapped for another AlarmTable, the new table is adopted in place and redisplayed
 * instead of rebuilding the view.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.uitools.EntryFieldString;
import com.tallarix.gear.uitools.DotIcon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A specific param view that is associated with an ALARM_TABLE parameter.
 * This class takes the AlarmTable constraint and maps it into a String, which
 * is displayed in a small, non-editable text control next to a colored severity
 * icon. The full alarm text is shown as the tooltip.
 *
 */
public class ParamViewAlarm extends ParamView 
{
	/**
	 * The dot is 50 pixels with large fonts on and 20 otherwise.
	 */
	public static final int ICON_SIZE = UIUtils.isLargeFonts() ? 50 : 20;
	
	private JPanel content;
	private JLabel iconLabel;
	private EntryFieldString textField;
	private AlarmTable alarms;
	
	public ParamViewAlarm(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index, 
			AlarmTable constraint, Map<String,String> configOverrides) throws ParamViewException 
	{
		super(context, dvOwner, param, index, configOverrides);
		
		alarms = constraint;
		iconLabel = new JLabel();

		// The longest alarm message sets the field's width, for example messages "OK" and
		// "Overheat" give a width of 8.
		int maxLength = 0;
		for (Alarm al: constraint.getEntries())
		{
			if (al != null)
			{
				String message = al.getMessage();
				if ((message != null) && (message.length() > maxLength))
					maxLength = message.length();
			}
		}
		// If no alarm has a non-empty message, no text field or panel is created, and the view
		// shows only the dot.
		if (maxLength > 0)
		{
			String txt = null;
			if (param instanceof ParamInt)
				txt = alarms.getStringOf(((ParamInt)getParam()).getValue(getIndex()));
			else
				txt = getParam().getValueAsString(getIndex());
			textField = new EntryFieldString(maxLength, txt);
			textField.setEditable(false);
			
			content = new JPanel(new GridBagLayout());
		
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridy = 0;
			gbc.weighty = 1.0;
		
			// The icon column gets no extra width and 5-pixel side margins, while the text column
			// takes all the remaining horizontal space.
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			content.add(iconLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(0, 0, 0, 0);
			content.add(textField.getControl(), gbc);
			
			// Only the text field gets the client properties, such as the script object; the dot
			// label gets none.
			installClientProperties(new JComponent[]{textField.getControl()}, textField);
		
		}
		
		displayParamValue(param);
	}

	@Override
	public void setEditable(boolean editable) 
	{
		//Do nothing, we are always non-editable.
	}
	
	/**
	 * Reads the value at this view's index as an int, which the table maps to a severity and a
	 * full description.
	 */
	protected int getAlarmBits()
	{
		ParamInt ip = (ParamInt)getParam();
		return ip.getValue(getIndex()).intValue();
	}
	
	protected void updateIcon()
	{
		Color color;
		int severity = alarms.getSeverityOf(getAlarmBits());
		// Any severity other than the four listed, including an unknown one, is drawn red.
		if (severity == Alarm.ORANGE)
			color = Color.ORANGE;
		else if (severity == Alarm.GRAY)
			color = Color.GRAY;
		else if (severity == Alarm.GREEN)
			color = Color.GREEN;
		else if (severity == Alarm.YELLOW)
			color = Color.YELLOW;
		else
			color = Color.RED;
		iconLabel.setIcon(new DotIcon(ICON_SIZE, color, Color.BLACK));
	}
	
	@Override
	public void displayParamValue(Param<?> param) 
	{
		if (textField != null)
		{
			if (param instanceof ParamInt)
				textField.setValue(alarms.getStringOf(((ParamInt)getParam()).getValue(getIndex())));
			else
				textField.setValue(getParam().getValueAsString(getIndex()));
			// The tooltip holds the full alarm description, while the field holds the short
			// string, and the dot shows the same tooltip.
			textField.getControl().setToolTipText(alarms.getFullStringOf(getAlarmBits()));
			iconLabel.setToolTipText(textField.getControl().getToolTipText());
		}
		
		// The icon is updated even when there is no text field, because the dot alone then carries
		// the state.
		updateIcon();
	}

	@Override
	public JComponent getControl() 
	{
		return (content != null) ? content : iconLabel;
	}

	@Override
	public int getFillHint() 
	{
		return 5;
	}
	
	/**
	 * Returning false keeps a lock overlay from ever being painted on this always read-only view.
	 */
	@Override
	public boolean isRightsLocked()
	{
		return false;
	}

	@Override
	public int getWidgetHint()
	{
		return Param.WIDGET_DEFAULT;
	}
	
	@Override
	public Constraint getConstraint()
	{
		// The base replaceConstraint compares against this table to decide whether a change
		// applies to this view.
		return alarms;
	}
	
	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
	{
		if ((oldConstraint != null) && (alarms != null))
		{
			// The new table is adopted without a rebuild, so the text field keeps the width
			// computed in the constructor.
			if (oldConstraint.equals(alarms) && (newConstraint instanceof AlarmTable))
			{
				alarms = (AlarmTable)newConstraint;
				displayParamValue(getParam());
				return 0;
			}
		}
		return super.replaceConstraint(oldConstraint, newConstraint);
	}
}
