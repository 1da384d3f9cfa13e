// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Two-axis position control. Axis 0 is x (min0..max0), axis 1 is y (min1..max1). Value changes
 * fire ChangeEvents; the adjusting flag fires the property " valueAdjusting" (with the leading
 * space). Drawing and mouse handling live in a {@link JoyStickUI}.
 */
public class JoyStick extends JComponent
{
	private static final long serialVersionUID = 1L;

	/** Name of the property fired when the adjusting flag changes. */
	public static final String VALUE_ADJUSTING_PROPERTY = " valueAdjusting";

	private final int min0, max0, min1, max1;
	private int xValue, yValue;
	private boolean valueAdjusting = false;

	public JoyStick(int min0, int max0, int min1, int max1)
	{
		this.min0 = Math.min(min0, max0);
		this.max0 = Math.max(min0, max0);
		this.min1 = Math.min(min1, max1);
		this.max1 = Math.max(min1, max1);
		xValue = clamp(0, this.min0, this.max0);
		yValue = clamp(0, this.min1, this.max1);
		setFocusable(true);
		updateUI();
	}

	private static int clamp(int v, int min, int max)
	{
		return Math.max(min, Math.min(max, v));
	}

	@Override
	public void updateUI()
	{
		setUI(getUI() instanceof JoyStickUI ? getUI() : new JoyStickUI());
	}

	public void setUI(JoyStickUI ui)
	{
		super.setUI(ui);
	}

	public JoyStickUI getUI()
	{
		return (JoyStickUI) ui;
	}

	@Override
	public String getUIClassID()
	{
		return "JoyStickUI";
	}

	public int getMinX()
	{
		return min0;
	}

	public int getMaxX()
	{
		return max0;
	}

	public int getMinY()
	{
		return min1;
	}

	public int getMaxY()
	{
		return max1;
	}

	public int getxValue()
	{
		return xValue;
	}

	public int getyValue()
	{
		return yValue;
	}

	/**
	 * Sets both axes, clamped to their ranges; listeners hear one ChangeEvent if either moved.
	 */
	public void setValue(int x, int y)
	{
		x = clamp(x, min0, max0);
		y = clamp(y, min1, max1);
		if (x == xValue && y == yValue)
		{
			return;
		}
		xValue = x;
		yValue = y;
		fireStateChanged();
		repaint();
	}

	public boolean isValueAdjusting()
	{
		return valueAdjusting;
	}

	public void setValueAdjusting(boolean adjusting)
	{
		boolean old = valueAdjusting;
		valueAdjusting = adjusting;
		firePropertyChange(VALUE_ADJUSTING_PROPERTY, old, adjusting);
	}

	public void addChangeListener(ChangeListener l)
	{
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged()
	{
		ChangeEvents.fireStateChanged(listenerList, this);
	}
}
