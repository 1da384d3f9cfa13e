// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;
import net.java.balloontip.styles.RoundedBalloonStyle;

/**
 * A popup balloon opened from one or more trigger components. The first trigger is an arrow
 * button the control makes itself; addTrigger adds more (buttons open on action, other components
 * on a mouse press). The contents are made by createBalloonContents each time the balloon opens.
 * A press outside the balloon and its triggers, or Escape, closes it. Of the controls sharing an
 * owner only one is open at a time.
 */
public class BalloonTipControl
{
	private static final Map<Object, BalloonTipControl> openByOwner = new WeakHashMap<Object, BalloonTipControl>();

	private final String title;
	private final List<JComponent> triggers = new ArrayList<JComponent>();
	private final ActionListener triggerAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			toggle((JComponent)e.getSource());
		}
	};
	private final MouseAdapter triggerMouse = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (SwingUtilities.isLeftMouseButton(e) && e.getComponent().isEnabled())
			{
				toggle((JComponent)e.getComponent());
			}
		}
	};
	private final AWTEventListener outsideListener = new AWTEventListener()
	{
		public void eventDispatched(AWTEvent event)
		{
			if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_PRESSED)
			{
				Object src = event.getSource();
				if (src instanceof Component && !isInside((Component)src))
				{
					hide();
				}
			}
			else if (event instanceof KeyEvent && event.getID() == KeyEvent.KEY_PRESSED && ((KeyEvent)event).getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				hide();
			}
		}
	};

	/** Fits the open balloon to its contents again when they change size (e.g. a tree node expands). */
	private final ComponentAdapter resizer = new ComponentAdapter()
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			if (balloon != null)
			{
				balloon.refreshLocation();
			}
		}
	};

	private Object owner;
	private int menuWidth = -1;
	private int menuHeight = -1;
	private Component contents;
	private BalloonTip balloon;
	private boolean closed = false;

	public BalloonTipControl()
	{
		this(null);
	}

	public BalloonTipControl(String title)
	{
		this.title = title;
		JButton arrow = new JButton(new ArrowIcon());
		arrow.setFocusable(false);
		arrow.setMargin(new java.awt.Insets(0, 2, 0, 2));
		addTrigger(arrow);
	}

	public String getTitle()
	{
		return title;
	}

	/** Makes the balloon contents; called each time the balloon opens. Null opens nothing. */
	protected Component createBalloonContents()
	{
		return null;
	}

	/** The contents last shown, made now if there are none yet. */
	public Component getBalloonContents()
	{
		if (contents == null)
		{
			contents = createBalloonContents();
		}
		return contents;
	}

	public JComponent[] getTriggers()
	{
		return triggers.toArray(new JComponent[triggers.size()]);
	}

	public void addTrigger(JComponent trigger)
	{
		if (trigger == null || triggers.contains(trigger))
		{
			return;
		}
		triggers.add(trigger);
		if (trigger instanceof AbstractButton)
		{
			((AbstractButton)trigger).addActionListener(triggerAction);
		}
		else
		{
			trigger.addMouseListener(triggerMouse);
		}
	}

	public void removeTrigger(JComponent trigger)
	{
		if (triggers.remove(trigger))
		{
			if (trigger instanceof AbstractButton)
			{
				((AbstractButton)trigger).removeActionListener(triggerAction);
			}
			else
			{
				trigger.removeMouseListener(triggerMouse);
			}
		}
	}

	public Object getOwner()
	{
		return owner;
	}

	/** Controls with the same owner close each other when they open. */
	public void setOwner(Object owner)
	{
		this.owner = owner;
	}

	/** The least width of the balloon contents; -1 (or 0) for their preferred width. */
	public int getMenuWidth()
	{
		return menuWidth;
	}

	public void setMenuWidth(int menuWidth)
	{
		this.menuWidth = menuWidth;
	}

	/** The greatest height of the balloon contents; -1 (or 0) for their preferred height. */
	public int getMenuHeight()
	{
		return menuHeight;
	}

	public void setMenuHeight(int menuHeight)
	{
		this.menuHeight = menuHeight;
	}

	public boolean isPopupVisible()
	{
		return balloon != null && balloon.isVisible();
	}

	private void toggle(JComponent trigger)
	{
		if (isPopupVisible())
		{
			hide();
		}
		else if (trigger.isEnabled())
		{
			popup(trigger);
		}
	}

	/** Opens the balloon at the trigger. */
	public void popup(JComponent trigger)
	{
		if (closed || trigger == null || !trigger.isShowing())
		{
			return;
		}
		hide();
		if (owner != null)
		{
			BalloonTipControl other;
			synchronized (openByOwner)
			{
				other = openByOwner.get(owner);
			}
			if (other != null && other != this)
			{
				other.hide();
			}
		}
		contents = createBalloonContents();
		if (contents == null)
		{
			return;
		}
		JComponent body = sizedContents(contents);
		if (title != null && !title.isEmpty())
		{
			JPanel withTitle = new JPanel(new BorderLayout());
			withTitle.setOpaque(false);
			withTitle.add(new JLabel(title), BorderLayout.NORTH);
			withTitle.add(body, BorderLayout.CENTER);
			body = withTitle;
		}
		Rectangle offset = new Rectangle(0, 0, trigger.getWidth(), trigger.getHeight());
		balloon = createBalloonTip(trigger, title, body, offset);
		if (balloon == null)
		{
			return;
		}
		balloon.setVisible(true);
		contents.addComponentListener(resizer);
		if (owner != null)
		{
			synchronized (openByOwner)
			{
				openByOwner.put(owner, this);
			}
		}
		Toolkit.getDefaultToolkit().addAWTEventListener(outsideListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	/**
	 * The contents in a scroll pane held to the menu width and height. The size is worked out at
	 * each layout, as contents such as a menu page build themselves only once they are shown.
	 */
	private JComponent sizedContents(final Component c)
	{
		final JScrollPane scroll = new JScrollPane(c, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize()
			{
				Dimension pref = c.getPreferredSize();
				int w = Math.max(getMenuWidth(), pref.width);
				int h = getMenuHeight() > 0 ? Math.min(getMenuHeight(), pref.height) : pref.height;
				int extraW = h < pref.height ? getVerticalScrollBar().getPreferredSize().width : 0;
				// room for the border the balloon pads its contents with, and for what a style's negative insets take
				java.awt.Insets in = getInsets();
				java.awt.Insets out = getParent() != null ? getParent().getInsets() : in;
				return new Dimension(w + extraW + in.left + in.right - Math.min(0, out.left + out.right),
						h + in.top + in.bottom - Math.min(0, out.top) - Math.min(0, out.bottom));
			}
		};
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		return scroll;
	}

	/** Makes the balloon shown below the trigger; subclasses may place it differently. */
	protected BalloonTip createBalloonTip(JComponent trigger, String title, JComponent contents, Rectangle offsetRect)
	{
		Color fill = UIManager.getColor("Panel.background");
		if (fill == null)
		{
			fill = Color.WHITE;
		}
		BalloonTipStyle style = new RoundedBalloonStyle(5, 5, fill, Color.DARK_GRAY);
		return new BalloonTip(trigger, contents, style, BalloonTip.Orientation.LEFT_BELOW, BalloonTip.AttachLocation.ALIGNED, 10, 10, false);
	}

	/** Closes the balloon if it is open. */
	public void hide()
	{
		Toolkit.getDefaultToolkit().removeAWTEventListener(outsideListener);
		if (owner != null)
		{
			synchronized (openByOwner)
			{
				if (openByOwner.get(owner) == this)
				{
					openByOwner.remove(owner);
				}
			}
		}
		BalloonTip b = balloon;
		balloon = null;
		if (b != null)
		{
			contents.removeComponentListener(resizer);
			b.closeBalloon();
		}
	}

	/** Closes the balloon and detaches from the triggers for good. */
	public void close()
	{
		hide();
		closed = true;
		for (JComponent t : getTriggers())
		{
			removeTrigger(t);
		}
		contents = null;
	}

	private boolean isInside(Component c)
	{
		BalloonTip b = balloon;
		for (Component p = c; p != null; p = p.getParent())
		{
			if (p == b || triggers.contains(p))
			{
				return true;
			}
		}
		// popups opened from the balloon (e.g. a combo list) sit in their own windows
		Component root = SwingUtilities.getRoot(c);
		return b != null && root != null && root != SwingUtilities.getRoot(b) && root instanceof java.awt.Window && ((java.awt.Window)root).getOwner() == SwingUtilities.getWindowAncestor(b);
	}

	/** A small down arrow. */
	private static class ArrowIcon implements javax.swing.Icon
	{
		public void paintIcon(Component c, java.awt.Graphics g, int x, int y)
		{
			g.setColor(c.isEnabled() ? c.getForeground() : Color.GRAY);
			int[] xs = {x, x + 8, x + 4};
			int[] ys = {y + 1, y + 1, y + 5};
			g.fillPolygon(xs, ys, 3);
		}

		public int getIconWidth()
		{
			return 9;
		}

		public int getIconHeight()
		{
			return 6;
		}
	}
}
