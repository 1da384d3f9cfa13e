// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Touch-screen scroller without scroll bars: the view is moved by dragging it, and (when
 * pageButtons is set) by arrow buttons that move one page at a time. A JViewport given as the view
 * is used directly and becomes this panel's child; any other component is put in a new viewport.
 */
public class PageScrollingViewer extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JViewport viewport;
	private final boolean vertical, horizontal;
	private JButton up, down, left, right;
	private Point dragStart;
	private Point dragStartPosition;

	/**
	 * @param view a JViewport (used as is) or the component to scroll
	 * @param vertical allow vertical scrolling
	 * @param horizontal allow horizontal scrolling
	 * @param pageButtons show page up/down (and left/right) buttons
	 */
	public PageScrollingViewer(Component view, boolean vertical, boolean horizontal, boolean pageButtons)
	{
		super(new BorderLayout());
		this.vertical = vertical;
		this.horizontal = horizontal;
		if (view instanceof JViewport)
		{
			viewport = (JViewport) view;
		}
		else
		{
			viewport = new JViewport();
			viewport.setView(view);
		}
		add(viewport, BorderLayout.CENTER);
		if (pageButtons)
		{
			if (vertical)
			{
				JPanel buttons = new JPanel(new GridLayout(2, 1));
				buttons.setOpaque(false);
				up = createButton(SwingConstants.NORTH, 0, -1);
				down = createButton(SwingConstants.SOUTH, 0, 1);
				buttons.add(up);
				buttons.add(down);
				add(buttons, BorderLayout.EAST);
			}
			if (horizontal)
			{
				JPanel buttons = new JPanel(new GridLayout(1, 2));
				buttons.setOpaque(false);
				left = createButton(SwingConstants.WEST, -1, 0);
				right = createButton(SwingConstants.EAST, 1, 0);
				buttons.add(left);
				buttons.add(right);
				add(buttons, BorderLayout.SOUTH);
			}
			viewport.addChangeListener(e -> updateButtons());
		}
		MouseAdapter drag = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				dragStart = e.getLocationOnScreen();
				dragStartPosition = viewport.getViewPosition();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (dragStart == null || !SwingUtilities.isLeftMouseButton(e))
				{
					return;
				}
				Point p = e.getLocationOnScreen();
				scrollTo(dragStartPosition.x - (p.x - dragStart.x), dragStartPosition.y - (p.y - dragStart.y));
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				dragStart = null;
			}
		};
		viewport.addMouseListener(drag);
		viewport.addMouseMotionListener(drag);
		if (viewport.getView() != null)
		{
			viewport.getView().addMouseListener(drag);
			viewport.getView().addMouseMotionListener(drag);
		}
		updateButtons();
	}

	private JButton createButton(int direction, final int dx, final int dy)
	{
		JButton b = new BasicArrowButton(direction);
		b.setPreferredSize(new Dimension(40, 40));
		b.setFocusable(false);
		b.addActionListener(e -> page(dx, dy));
		return b;
	}

	/**
	 * Moves by whole pages: dx, dy are -1, 0 or 1.
	 */
	public void page(int dx, int dy)
	{
		Point pos = viewport.getViewPosition();
		Dimension extent = viewport.getExtentSize();
		scrollTo(pos.x + dx * extent.width, pos.y + dy * extent.height);
	}

	/**
	 * Moves the view to the given position, kept inside the view's bounds and the allowed axes.
	 */
	public void scrollTo(int x, int y)
	{
		Component view = viewport.getView();
		if (view == null)
		{
			return;
		}
		Dimension size = view.getSize();
		Dimension extent = viewport.getExtentSize();
		Point pos = viewport.getViewPosition();
		int nx = horizontal ? Math.max(0, Math.min(x, size.width - extent.width)) : pos.x;
		int ny = vertical ? Math.max(0, Math.min(y, size.height - extent.height)) : pos.y;
		if (nx != pos.x || ny != pos.y)
		{
			viewport.setViewPosition(new Point(nx, ny));
		}
	}

	private void updateButtons()
	{
		Component view = viewport.getView();
		Rectangle r = viewport.getViewRect();
		Dimension size = view == null ? new Dimension() : view.getSize();
		if (up != null)
		{
			up.setEnabled(r.y > 0);
			down.setEnabled(r.y + r.height < size.height);
		}
		if (left != null)
		{
			left.setEnabled(r.x > 0);
			right.setEnabled(r.x + r.width < size.width);
		}
	}

	public JViewport getViewport()
	{
		return viewport;
	}
}
