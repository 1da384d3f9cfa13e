// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import com.tallarix.gear.uitools.ComboBalloonTipControl;
import com.toedter.calendar.JCalendar;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A date field with a calendar in a balloon. The text field can be typed in (the owner reads it
 * with getLabelContents); picking a day in the calendar updates the text and closes the balloon.
 */
public class ComboDatePicker
{
	private final JCalendar calendar = new JCalendar();
	private final JTextField text = new JTextField(12);
	private final ComboBalloonTipControl balloonTip;
	private DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private boolean editable = true;

	public ComboDatePicker()
	{
		balloonTip = new ComboBalloonTipControl(text)
		{
			@Override
			protected Component createBalloonContents()
			{
				return calendar;
			}

			@Override
			public void popup(JComponent trigger)
			{
				if (editable)
				{
					super.popup(trigger);
				}
			}
		};
		// typing in the field must not open the balloon: only the arrow does
		balloonTip.removeTrigger(text);
		calendar.addPropertyChangeListener("calendar", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				updateLabelText();
			}
		});
		calendar.getDayChooser().addPropertyChangeListener("day", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (balloonTip.isPopupVisible())
				{
					balloonTip.hide();
				}
			}
		});
		updateLabelText();
	}

	public JCalendar getCalendar()
	{
		return calendar;
	}

	public JComponent getComboControl()
	{
		return balloonTip.getComboControl();
	}

	/** The text field showing (and taking) the date. */
	public JComponent getLabelComponent()
	{
		return text;
	}

	/** The text currently in the field. */
	public String getLabelContents()
	{
		return text.getText();
	}

	public ComboBalloonTipControl getBalloonTip()
	{
		return balloonTip;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		text.setEditable(editable);
		for (JComponent t : balloonTip.getTriggers())
		{
			t.setEnabled(editable);
		}
		calendar.setEnabled(editable);
		if (!editable)
		{
			balloonTip.hide();
		}
	}

	/** Sets the format of the text, and the calendar's time zone. */
	public void setFormat(DateFormat format, TimeZone zone)
	{
		if (format != null)
		{
			this.format = format;
			if (zone != null)
			{
				this.format.setTimeZone(zone);
			}
		}
		if (zone != null)
		{
			Calendar cal = Calendar.getInstance(zone);
			Date d = calendar.getDate();
			if (d != null)
			{
				cal.setTime(d);
			}
			calendar.setCalendar(cal);
		}
		updateLabelText();
	}

	/** Shows the date in the calendar and the field. */
	public void updateDate(Date date)
	{
		if (date != null && !date.equals(calendar.getDate()))
		{
			calendar.setDate(date);
		}
		updateLabelText();
	}

	/** Writes the calendar's date into the field. */
	public void updateLabelText()
	{
		Date d = calendar.getDate();
		text.setText(d != null ? format.format(d) : "");
	}
}
