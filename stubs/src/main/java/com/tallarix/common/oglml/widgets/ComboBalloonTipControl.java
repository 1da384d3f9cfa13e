// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;

/**
 * A combo-style control: a label (or other component) followed by a down arrow; either opens a
 * balloon with custom contents, placed below the control and at least as wide as it. (Built on the
 * project's uitools.ComboBalloonTipControl.)
 */
public abstract class ComboBalloonTipControl extends BalloonTipControl
{
	/** Every combo passes this one shared object to setOwner, so one combo is open at a time. */
	protected static Object defaultComboOwner = new Object();

	private final JComponent label;
	private final JButton trigger;
	private final JPanel buttonAndLabel;
	private int menuWidth = -1;

	public ComboBalloonTipControl()
	{
		this(new JLabel());
	}

	public ComboBalloonTipControl(JComponent label)
	{
		super("");
		setOwner(defaultComboOwner);

		this.label = label;
		// the first trigger is the arrow button; the label becomes a second trigger
		this.trigger = (JButton)super.getTriggers()[0];
		this.trigger.setName("Button.ArrowDownLook");
		UIUtils.formatArrowButton(trigger, 2);

		this.buttonAndLabel = new JPanel(new BorderLayout());
		this.buttonAndLabel.add(label, BorderLayout.CENTER);
		UIUtils.formatComboText(label);
		super.addTrigger(label);
		this.buttonAndLabel.add(trigger, BorderLayout.EAST);
	}

	public JComponent getComboControl()
	{
		return buttonAndLabel;
	}

	public JComponent getLabel()
	{
		return label;
	}

	public JButton getButton()
	{
		return trigger;
	}

	/** The balloon is attached to the whole combo control, below it and aligned on its left. */
	@Override
	protected BalloonTip createBalloonTip(JComponent trigger, String title, JComponent contents, Rectangle offsetRect)
	{
		Rectangle attach = new Rectangle(0, 0, buttonAndLabel.getWidth(), buttonAndLabel.getHeight());
		return new CustomBalloonTip(buttonAndLabel, contents, attach, new BalloonTipStyle()
		{
			// no outline; the contents draw their own border
			private final Insets insets = new Insets(-8, 3, 0, 0);

			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
			{
			}

			public Insets getBorderInsets(Component c)
			{
				return insets;
			}
		}, BalloonTip.Orientation.LEFT_BELOW, BalloonTip.AttachLocation.ALIGNED, 0, 0, false);
	}

	@Override
	public void popup(JComponent trigger)
	{
		setMenuWidth(buttonAndLabel.getWidth() - 3);
		// the menu may use the room below the control in its window, between 50 and 200 pixels
		Container root = buttonAndLabel.getTopLevelAncestor();
		if (root != null && root.isShowing() && buttonAndLabel.isShowing())
		{
			Point rootLocation = root.getLocationOnScreen();
			Point myLocation = buttonAndLabel.getLocationOnScreen();
			double myPosition = myLocation.getY() + buttonAndLabel.getHeight() + 10.0 - rootLocation.getY();
			setMenuHeight(Math.min(200, Math.max(50, root.getHeight() - (int)myPosition)));
		}
		else
		{
			setMenuHeight(-1);
		}
		super.popup(trigger);
	}

	/** Never narrower than the combo control; a negative width gives the contents' preferred width. */
	@Override
	public int getMenuWidth()
	{
		Component c = getBalloonContents();
		double pref = c != null ? c.getPreferredSize().getWidth() : 0;
		return (int)Math.max(buttonAndLabel.getWidth(), menuWidth < 0 ? pref : menuWidth);
	}

	@Override
	public void setMenuWidth(int menuWidth)
	{
		this.menuWidth = menuWidth;
	}
}
