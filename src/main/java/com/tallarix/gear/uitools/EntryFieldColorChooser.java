/*
 * Edits a color value held either as an Integer ARGB number or as a hex string. The constructor
 * builds a panel with a JColorChooser cut down to one panel, a preview strip, and an alpha slider
 * when the chooser cannot carry transparency. In popup mode that panel becomes the balloon of a
 * combo opened from a small label, with Live and Ok buttons. One shared ChangeListener turns
 * chooser and slider changes into a color: inline mode commits it at once, while popup mode stages
 * it in tempValue and commits on hide, or immediately when Live is selected. updateControls pushes
 * the stored value back into the widgets, and the static converters map ints to and from
 * "#RRGGBB", "#AARRGGBB" or "#RRGGBBAA".
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldColorChooser extends EntryField<Object>
{

	/**
	 * Range 0 to 255; it stays null unless hasAlpha is set and the chooser lacks transparency, so
	 * every use checks for null.
	 */
	private JSlider alpha;

	@Override
	public void commitEdit()
	{
		// This only acts in popup mode with the balloon open; the hide override below applies
		// tempValue again while the popup is still visible.
		if (combo != null)
		{
			if (combo.isPopupVisible())
			{
				setValue(tempValue, true);
				combo.hide();
			}
		}
	}

	/**
	 * This is the label used as the combo trigger; it also saves and restores the Live toggle
	 * state under the key "liveUpdate.selected".
	 */
	protected class RememberLiveStatePanel extends JLabel implements ISelectionPersists
	{
		private static final long serialVersionUID = 6082407547461562617L;

		@Override
		public String getID()
		{
			return null;
		}

		@Override
		public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose)
		{
			SimpleSelectionInfo info = new SimpleSelectionInfo();
			info.putValue("liveUpdate.selected", liveUpdate.isSelected());
			return info;
		}

		@Override
		public boolean restoreSelectionInfo(ISelectionInfo info)
		{
			if (info != null)
			{
				if (liveUpdate != null)
				{
					// Boolean.TRUE.equals deselects the toggle when the key is missing or not a
					// Boolean; the method returns false when there is no info or no toggle.
					liveUpdate.setSelected(Boolean.TRUE.equals(info.getValue("liveUpdate.selected")));
					return true;
				}
			}
			return false;
		}

	};

	private JPanel preview = new JPanel();
	private JLabel previewCurrent;

	private JPanel parent;

	private JColorChooser chooser;
	/**
	 * A null combo means inline mode and a non-null one means popup mode; most methods branch on
	 * this.
	 */
	private ComboBalloonTipControl combo = null;
	/**
	 * Staged color while the popup is open; it is seeded with the current value when the popup
	 * opens.
	 */
	private Object tempValue;
	private JToggleButton liveUpdate;
	private boolean postConstructor = false;
	/**
	 * Cleared when precision is 1, which also makes colorFromValue ignore the alpha bits.
	 */
	private boolean hasAlpha = true;
	private boolean chooserSupportsTransparency = false;
	private boolean showString;
	private boolean asString = false;
	private String format;

	public static final String FORMAT_RGBA = "rgba";
	public static final String FORMAT_ARGB = "argb";

	public EntryFieldColorChooser(Object currentValue, int precision, boolean asPopup, boolean showString, boolean valAsString, boolean defaultLive, String format)
	{
		super();
		this.asString = valAsString;
		this.showString = showString;
		this.format = format;
		this.chooserSupportsTransparency = !System.getProperty("java.version").contains("1.6");	// Java 1.6 choosers have no transparency support
		if (precision == 1)
			this.hasAlpha = false;

		if (this.hasAlpha && !this.chooserSupportsTransparency)	// separate alpha slider when the chooser can't handle transparency
			this.alpha = new JSlider(0, 255);

		this.parent = new JPanel(new BorderLayout());
		// Inline mode uses the preview itself; popup mode wraps it in a row holding the preview
		// (70% width), Live and Ok (15% each).
		JPanel previewPanel = this.preview;
		this.preview.setOpaque(true);

		if (asPopup)
		{
			previewPanel = new JPanel();
			previewPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 0.70;
			gbc.weighty = 1.0;
			previewPanel.add(this.preview, gbc);
			gbc.gridx = 1;
			gbc.weightx = 0.15;
			this.liveUpdate = new JToggleButton("Live");
			this.liveUpdate.setSelected(defaultLive);
			this.liveUpdate.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					// Switching Live on while the popup is open commits the staged color at once;
					// switching it off commits nothing.
					if (liveUpdate.isSelected() && combo != null && combo.isPopupVisible())
						setValue(tempValue, true);
				}
			});
			previewPanel.add(this.liveUpdate, gbc);
			gbc.gridx = 2;
			gbc.weightx = 0.15;
			JButton closeButton = new JButton(" Ok ");
			closeButton.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					// Ok only hides the balloon; the hide override does the commit.
					combo.hide();
				}
			});
			previewPanel.add(closeButton, gbc);
			this.parent.setOpaque(true);
			this.parent.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

			this.previewCurrent = new RememberLiveStatePanel();
			this.previewCurrent.setMinimumSize(new Dimension(50, 20));
			this.previewCurrent.setPreferredSize(new Dimension(50, 20));
			this.combo = new ComboBalloonTipControl(previewCurrent)
			{

				@Override
				protected Component createBalloonContents()
				{
					return EntryFieldColorChooser.this.parent;
				}

				@Override
				public void hide()
				{
					// Visibility is read before super.hide(), because afterwards it would be
					// false; only a balloon that was open commits tempValue.
					boolean applyChange = combo.isPopupVisible();
					super.hide();
					if (applyChange)
						EntryFieldColorChooser.this.setValue(tempValue, true);
				}

				@Override
				public void popup(JComponent trigger)
				{
					// Seeding tempValue means that closing without changes re-commits the current
					// value.
					tempValue = EntryFieldColorChooser.this.getValue();

					Color value = colorFromValue(EntryFieldColorChooser.this.getValue());
					if (chooserSupportsTransparency)
					{
						chooser.setColor(value);
						// The preview is always opaque; new Color(rgb, false) drops the alpha.
						preview.setBackground(new Color(value.getRGB(), false));
					}
					else
					{
						// Without transparency only RGB goes to the chooser, and the slider
						// carries the alpha.
						chooser.setColor(value.getRed(), value.getGreen(), value.getBlue());
						preview.setBackground(chooser.getColor());
					}
					if (alpha != null)
						alpha.setValue(value.getAlpha());

					super.popup(trigger);
				}
			};
		}
		else
			this.parent.setOpaque(false);

		this.preview.setOpaque(true);
		this.preview.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		if (this.alpha != null)
		{
			this.alpha.putClientProperty("SliderPanelBG", Boolean.FALSE);	// Tell alternate slider L&F we don't want any fancy graphics
			JPanel alphaPanel = new JPanel(new BorderLayout());
			alphaPanel.add(new JLabel("Alpha:"), BorderLayout.WEST);
			alphaPanel.add(this.alpha, BorderLayout.CENTER);
			this.parent.add(alphaPanel, BorderLayout.NORTH);
		}

		this.preview.setMinimumSize(new Dimension(50, 50));
		this.parent.add(previewPanel, BorderLayout.SOUTH);
		// Calls to setChooserPanels are dropped until postConstructor is set, so only the panel
		// list chosen below gets installed.
		this.chooser = new JColorChooser()
		{
			@Override
			public void setChooserPanels(AbstractColorChooserPanel[] panels)
			{
				if (!postConstructor)
					return;
				super.setChooserPanels(panels);
			}

			private static final long serialVersionUID = 5769938992975008255L;

		};
		this.postConstructor = true; // ignore all attempts to change the color panels, except our own.
		AbstractColorChooserPanel[] panels = ColorChooserComponentFactory.getDefaultChooserPanels();
		// With transparency and more than two default panels, the third is kept; otherwise the
		// second is kept and its "B" button is relabeled "L".
		if (panels != null && panels.length > 1)
		{
			if (panels.length > 2 && this.chooserSupportsTransparency) // keep only the third panel
			{
				AbstractColorChooserPanel cp = panels[2];
				panels = new AbstractColorChooserPanel[] { cp };
			}
			else if (panels.length > 1) // otherwise only give them one panel - HSB only!
			{
				changeHSBtoHSL(panels[1]);
				panels = new AbstractColorChooserPanel[] { panels[1] };
			}
			this.chooser.setChooserPanels(panels);
		}
		// An empty panel replaces the chooser's built-in preview, since the preview strip shows
		// the color instead.
		this.chooser.setPreviewPanel(new JPanel());
		this.chooser.setColor(colorFromValue(currentValue));
		setEditable(true);
		setValue(currentValue);

		// Example: inline mode, chooser red (255,0,0), slider at 128 gives ARGB 0x80FF0000, stored
		// as Integer -2130771968, or as "#80FF0000" in string mode when the format is null.
		ChangeListener cl = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				Color color = chooser.getColor();
				Color newCol = null;
				// The chooser can carry alpha, but this field must not, so the alpha is stripped
				// here.
				if (chooserSupportsTransparency && !hasAlpha)
					newCol = new Color(color.getRGB(), false);
				else if (alpha != null)
					newCol = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha.getValue());
				else
					newCol = color;

				if (combo == null)
				{
					if (asString)
						setValue(intToString(newCol.getRGB(), getFormat()), true);
					else
						setValue(Integer.valueOf(newCol.getRGB()), true);
				}
				else
				{
					if (combo.isPopupVisible())
					{
						if (asString)
							tempValue = intToString(newCol.getRGB(), getFormat());
						else
							tempValue = newCol.getRGB();
						preview.setBackground(new Color(newCol.getRGB(), false));

						if (liveUpdate.isSelected())
						{
							if (asString)
								setValue(intToString(newCol.getRGB(), getFormat()), true);
							else
								setValue(Integer.valueOf(newCol.getRGB()), true);
						}
					}
				}

			}
		};

		if (this.alpha != null)
			this.alpha.addChangeListener(cl);
		this.chooser.getSelectionModel().addChangeListener(cl);
		this.parent.add(this.chooser, BorderLayout.CENTER);

		this.parent.addComponentListener(new ComponentAdapter()
		{

			@Override
			public void componentResized(ComponentEvent e)
			{
				// Relabeling may find no "B" button before layout, so this retries on each resize
				// and removes itself once it succeeds.
				if (changeHSBtoHSL(EntryFieldColorChooser.this.parent))
				{
					EntryFieldColorChooser.this.parent.removeComponentListener(this);
				}
			}

		});
	}

	public boolean isShowString()
	{
		return this.showString;
	}

	public void setShowString(boolean showString)
	{
		this.showString = showString;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	/**
	 * Searches depth-first and stops at the first radio button labeled "B"; JRadioButton is itself
	 * a Container, so the recursion reaches it.
	 */
	private boolean changeHSBtoHSL(Container comp) // relabel the HSB "B" button to "L"
	{
		if (comp instanceof JRadioButton)
		{
			if (((JRadioButton) comp).getText().equals("B"))
			{
				((JRadioButton) comp).setText("L");
				return true;
			}
		}
		for (Component subComp : comp.getComponents())
		{
			if (subComp instanceof Container)
			{
				if (changeHSBtoHSL((Container) subComp))
					return true;
			}
		}
		return false;
	}

	/**
	 * Numbers use intValue and anything else is parsed with the current format; when hasAlpha is
	 * false the Color is fully opaque.
	 */
	private Color colorFromValue(Object value)
	{
		if (value == null)
			return null;
		int colorNumber = 0;
		if (value instanceof Number)
			colorNumber = ((Number) value).intValue();
		else
			colorNumber = stringToInt(value.toString(), getFormat());


		return new Color(colorNumber, this.hasAlpha);

	}

	@Override
	public JComponent getEditingControl()
	{
		if (this.combo != null)
			return this.combo.getComboControl();
		return null;
	}

	@Override
	public JComponent getControl()
	{
		// Popup mode exposes the trigger control; inline mode exposes the whole chooser panel.
		return this.combo != null ? this.combo.getComboControl() : this.parent;
	}

	/**
	 * Null or empty input yields opaque black, 0xFF000000. For "#FF8000" in argb format the string
	 * becomes "FFFF8000", which parses to 0xFFFF8000 and casts to int -32768. Long parsing is
	 * needed because eight hex digits can exceed Integer.MAX_VALUE. Parse failures give 0, and
	 * lengths other than 6 or 8 are parsed as they are, so "FFF" becomes 0x00000FFF.
	 */
	public static int stringToInt(String color, String format)
	{
		boolean isRgba = format != null && format.equals(FORMAT_RGBA);
		if (color == null || color.length() == 0)
			return 0xFF000000;
		if (color.startsWith("#")) // remove the pound for the parser to interpret as hex
			color = color.substring(1);

		if (color.length() == 6) // add full opacity for 6-digit string
			color = isRgba ? color + "FF" : "FF" + color;

		long col = 0L;
		try
		{
			col = isRgba ? rgbaToArgb(color) : Long.parseLong(color, 16);
		}
		catch (NumberFormatException nfe)
		{
		}
		return (int) col;
	}

	/**
	 * Moves the last two digits to the front, so "FF800080" becomes "80FF8000"; any length other
	 * than 8 yields 0.
	 */
	private static long rgbaToArgb(String color)
	{
		if (color.length() != 8)
			return 0;
		String alpha = color.substring(6);
		color = alpha + color.substring(0, 6);
		return Long.parseLong(color, 16);
	}

	/**
	 * Each byte becomes two uppercase hex digits. Because only the low 32 bits are read, a
	 * sign-extended int works. For example, 0x80FF0000 gives "#80FF0000" in argb or "#FF000080" in
	 * rgba, and -32768 gives "#FF8000".
	 */
	public static String intToString(long intValue, String format)
	{
		boolean returnRgba = format != null && format.equals(FORMAT_RGBA);
		String b = Long.toHexString(intValue & 0xFF);
		b = b.toUpperCase();
		if (b.length() < 2)
			b = "0" + b;
		String g = Long.toHexString((intValue >> 8) & 0xFF);
		g = g.toUpperCase();
		if (g.length() < 2)
			g = "0" + g;
		String r = Long.toHexString((intValue >> 16) & 0xFF);
		r = r.toUpperCase();
		if (r.length() < 2)
			r = "0" + r;
		String a = Long.toHexString((intValue >> 24) & 0xFF);
		a = a.toUpperCase();
		if (a.length() < 2)
			a = "0" + a;
		if (a.equals("FF")) // leave out the alpha if it's full opacity
			return "#" + r + g + b;
		else
			return "#" + (returnRgba ? r + g + b + a : a + r + g + b);
	}

	@Override
	public void updateControls()
	{
		Color value = colorFromValue(getValue());
		if (this.combo == null)
		{
			if (this.chooserSupportsTransparency)
			{
				this.chooser.setColor(value);
				// The chooser's color is read back and made opaque for the preview.
				this.preview.setBackground(new Color(this.chooser.getColor().getRGB(), false));
			}
			else
			{
				this.chooser.setColor(value.getRed(), value.getGreen(), value.getBlue());
				if (this.alpha != null)
					this.alpha.setValue(value.getAlpha());
				this.preview.setBackground(this.chooser.getColor());
			}
		}
		else
		{
			if (this.showString)
			{
				Object colValue = getValue();
				if (colValue instanceof Number)
					this.previewCurrent.setText(intToString(((Number) colValue).intValue(), getFormat()));
				else if (colValue != null)
					this.previewCurrent.setText(colValue.toString());
				else
					this.previewCurrent.setText("");
				// set display text to black or white depending on the display color's lightness
				if (value != null)
				{
					float[] hsl = ControlFormatter.RGBtoHSL(value.getRed(), value.getGreen(), value.getBlue());
					// Dark colors (lightness below .5) get white text and lighter ones get black,
					// so the text stays readable on the background.
					if (hsl[2] < .5)
						this.previewCurrent.setForeground(Color.WHITE);
					else
						this.previewCurrent.setForeground(Color.BLACK);
				}
			}
			else
				this.previewCurrent.setText("");
			if (value != null)
				this.previewCurrent.setBackground(new Color(value.getRed(), value.getGreen(), value.getBlue()));
		}
	}

	@Override
	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		// In popup mode each non-null combo trigger is enabled or disabled too; a null trigger
		// array ends the method early.
		if (this.chooser != null)
			this.chooser.setEnabled(editable);
		if (this.combo != null)
		{
			JComponent[] comps = this.combo.getTriggers();
			if (comps == null)
				return;
			for (JComponent comp : comps)
			{
				if (comp != null)
					comp.setEnabled(editable);
			}
		}
	}

	@Override
	public String getSetting()
	{
		// Integers come out in decimal (e.g. "-32768"), strings unchanged, and a null value as
		// "null".
		return String.valueOf(getValue());
	}

	public String getFormat()
	{
		// Any value other than "rgba", including null, makes both converters use ARGB order.
		return format;
	}

}
