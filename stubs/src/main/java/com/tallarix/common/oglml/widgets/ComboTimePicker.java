// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import com.tallarix.gear.uitools.ComboBalloonTipControl;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A time field with spinners in a balloon, one per field of the format. The format is made of
 * field letters and separators: H (hours), m (minutes), s (seconds), S (milliseconds) and f
 * (frames, 0 to frame rate - 1); "HH:mm:ss" by default, with ":ff" added when a frame rate is
 * given. Typed text is taken when Enter is pressed or the field loses the focus; a restricted
 * picker takes only text that fits the format (hours 0-23), and puts the last value back
 * otherwise. Listeners hear of each new value.
 */
public class ComboTimePicker
{
	private final JTextField text;
	private final ComboBalloonTipControl balloonTip;
	private final EventListenerList listeners = new EventListenerList();
	private final List<Field> fields = new ArrayList<Field>();
	private final List<String> separators = new ArrayList<String>();
	private final JPanel spinnerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
	private String value = "";
	private boolean restricted = false;
	private boolean updating = false;

	/** One field of the format. */
	private static class Field
	{
		final char letter;
		final int width;
		int max;
		JSpinner spinner;

		Field(char letter, int width, int max)
		{
			this.letter = letter;
			this.width = width;
			this.max = max;
		}
	}

	public ComboTimePicker(JTextField textField, String initial, String format, String frameRate)
	{
		this.text = textField != null ? textField : new JTextField(10);
		double rate = 0;
		try
		{
			rate = frameRate != null && !frameRate.trim().isEmpty() ? Double.parseDouble(frameRate.trim()) : 0;
		}
		catch (NumberFormatException ex)
		{
			rate = 0;
		}
		if (format == null || format.trim().isEmpty())
		{
			format = rate > 0 ? "HH:mm:ss:ff" : "HH:mm:ss";
		}
		parseFormat(format, rate);
		buildSpinners();
		balloonTip = new ComboBalloonTipControl(text)
		{
			@Override
			protected Component createBalloonContents()
			{
				return spinnerPanel;
			}

			@Override
			public void popup(JComponent trigger)
			{
				if (text.isEnabled())
				{
					valueToSpinners();
					super.popup(trigger);
				}
			}
		};
		balloonTip.removeTrigger(text);
		text.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				commitText();
			}
		});
		text.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				commitText();
			}
		});
		setValue(initial);
	}

	private void parseFormat(String format, double rate)
	{
		StringBuilder sep = new StringBuilder();
		int i = 0;
		while (i < format.length())
		{
			char c = format.charAt(i);
			if ("HhmsSf".indexOf(c) >= 0)
			{
				int j = i;
				while (j < format.length() && format.charAt(j) == c)
				{
					j++;
				}
				separators.add(sep.toString());
				sep.setLength(0);
				int max;
				switch (c)
				{
				case 'H':
				case 'h':
					max = 23;
					break;
				case 'S':
					max = 999;
					break;
				case 'f':
					max = rate > 0 ? Math.max(0, (int)Math.ceil(rate) - 1) : 99;
					break;
				default:
					max = 59;
					break;
				}
				fields.add(new Field(c, j - i, max));
				i = j;
			}
			else
			{
				sep.append(c);
				i++;
			}
		}
		separators.add(sep.toString());
	}

	private void buildSpinners()
	{
		for (int k = 0; k < fields.size(); k++)
		{
			if (!separators.get(k).isEmpty())
			{
				spinnerPanel.add(new JLabel(separators.get(k)));
			}
			final Field f = fields.get(k);
			f.spinner = new JSpinner(new SpinnerNumberModel(0, 0, f.max, 1));
			f.spinner.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (!updating)
					{
						spinnersToValue();
					}
				}
			});
			spinnerPanel.add(f.spinner);
		}
		String last = separators.get(fields.size());
		if (!last.isEmpty())
		{
			spinnerPanel.add(new JLabel(last));
		}
	}

	public void addActionListener(ActionListener l)
	{
		listeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		listeners.remove(ActionListener.class, l);
	}

	public JComponent getComboControl()
	{
		return balloonTip.getComboControl();
	}

	/** The text field showing (and taking) the time. */
	public JComponent getLabelComponent()
	{
		return text;
	}

	public ComboBalloonTipControl getBalloonTip()
	{
		return balloonTip;
	}

	public String getValue()
	{
		return value;
	}

	/** Shows a value; nothing is fired. */
	public void setValue(String newValue)
	{
		value = newValue != null ? newValue : "";
		text.setText(value);
		valueToSpinners();
	}

	public boolean isRestricted()
	{
		return restricted;
	}

	public void setIsRestricted(boolean restricted)
	{
		this.restricted = restricted;
	}

	private void commitText()
	{
		String typed = text.getText();
		if (typed == null || typed.equals(value))
		{
			return;
		}
		if (restricted)
		{
			int[] parts = parse(typed);
			if (parts == null)
			{
				text.setText(value);
				return;
			}
			typed = format(parts);
		}
		changeTo(typed);
	}

	private void changeTo(String newValue)
	{
		value = newValue;
		if (!text.getText().equals(newValue))
		{
			text.setText(newValue);
		}
		valueToSpinners();
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, newValue);
		for (ActionListener l : listeners.getListeners(ActionListener.class))
		{
			l.actionPerformed(evt);
		}
	}

	private void spinnersToValue()
	{
		int[] parts = new int[fields.size()];
		for (int k = 0; k < parts.length; k++)
		{
			parts[k] = ((Number)fields.get(k).spinner.getValue()).intValue();
		}
		String newValue = format(parts);
		if (!newValue.equals(value))
		{
			changeTo(newValue);
		}
	}

	private void valueToSpinners()
	{
		int[] parts = parse(value);
		updating = true;
		try
		{
			for (int k = 0; k < fields.size(); k++)
			{
				fields.get(k).spinner.setValue(parts != null ? parts[k] : 0);
			}
		}
		finally
		{
			updating = false;
		}
	}

	/** Reads the numbers of a value, or null if it does not fit the format. */
	private int[] parse(String s)
	{
		if (s == null)
		{
			return null;
		}
		int[] parts = new int[fields.size()];
		int pos = 0;
		for (int k = 0; k < fields.size(); k++)
		{
			String sep = separators.get(k);
			if (!s.startsWith(sep, pos))
			{
				return null;
			}
			pos += sep.length();
			int start = pos;
			while (pos < s.length() && Character.isDigit(s.charAt(pos)))
			{
				pos++;
			}
			if (pos == start)
			{
				return null;
			}
			try
			{
				parts[k] = Integer.parseInt(s.substring(start, pos));
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
			if (parts[k] > fields.get(k).max)
			{
				return null;
			}
		}
		String last = separators.get(fields.size());
		return s.substring(pos).equals(last) ? parts : null;
	}

	private String format(int[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < fields.size(); k++)
		{
			sb.append(separators.get(k));
			String n = Integer.toString(parts[k]);
			for (int pad = n.length(); pad < fields.get(k).width; pad++)
			{
				sb.append('0');
			}
			sb.append(n);
		}
		sb.append(separators.get(fields.size()));
		return sb.toString();
	}
}
