package com.tallarix.gear.dashlight;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Drives the program's windows as a user would, from a test thread: finds showing components,
 * clicks, fills fields and answers message boxes. Actions that open modal dialogs run with
 * invokeLater so the test thread can answer them.
 */
public final class Gui
{
	private Gui()
	{
	}

	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	public static <T> T edt(Callable<T> c) throws Exception
	{
		AtomicReference<T> ref = new AtomicReference<T>();
		AtomicReference<Exception> ex = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				ref.set(c.call());
			}
			catch (Exception e)
			{
				ex.set(e);
			}
		});
		if (ex.get() != null)
			throw ex.get();
		return ref.get();
	}

	/** The DashLight main window, shown. */
	static DashLight openDashLight() throws Exception
	{
		return edt(() -> {
			JFrame f = new JFrame("DashLight");
			DashLight dash = new DashLight(false);
			f.setContentPane(dash);
			f.pack();
			f.setVisible(true);
			return dash;
		});
	}

	/** Add Frame, Advanced tab: name, address and port typed in, then OK. */
	static void addFrame(String name, String address, String port) throws Exception
	{
		click("Add Frame");
		AddFrameDialog dialog = find(AddFrameDialog.class, Component::isShowing);
		JTabbedPane tabs = find(JTabbedPane.class, t -> SwingUtilities.getWindowAncestor(t) == dialog);
		edt(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab("Advanced"));
			List<JTextField> f = fields((Container) tabs.getSelectedComponent());
			f.get(0).setText(name);
			f.get(1).setText(address);
			present(JComboBox.class, c -> SwingUtilities.getWindowAncestor(c) == dialog).setSelectedItem(port);
		});
		click("OK");
	}

	static void await(String what, Callable<Boolean> cond) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!Boolean.TRUE.equals(edt(cond)))
		{
			if (System.currentTimeMillis() > end)
			{
				JOptionPane pane = edt(() -> present(JOptionPane.class, Component::isShowing));
				throw new AssertionError("timed out waiting for " + what + (pane == null ? "" : ", message shown: " + pane.getMessage()));
			}
			Thread.sleep(50);
		}
	}

	/** Waits for a component of the type that matches, in a showing window. */
	static <T extends Component> T find(Class<T> type, Predicate<T> p) throws Exception
	{
		AtomicReference<T> hit = new AtomicReference<T>();
		await(type.getSimpleName(), () -> {
			hit.set(present(type, p));
			return hit.get() != null;
		});
		return hit.get();
	}

	/** The first matching component in a showing window, or null; call on the event thread. */
	static <T extends Component> T present(Class<T> type, Predicate<T> p)
	{
		for (Window w : Window.getWindows())
			if (w.isShowing() && search(w, type, p) != null)
				return search(w, type, p);
		return null;
	}

	private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> p)
	{
		if (type.isInstance(c) && p.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
			{
				T t = search(k, type, p);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Clicks the showing button or menu item with this text, without waiting for what it opens. */
	static void click(String text) throws Exception
	{
		AbstractButton b = find(AbstractButton.class, x -> x.isShowing() && x.isEnabled() && text.equals(String.valueOf(x.getText()).trim()));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The text fields of a container in layout order, leaving out combo box editors. */
	static List<JTextField> fields(Container c)
	{
		List<JTextField> out = new ArrayList<JTextField>();
		for (Component k : c.getComponents())
			if (k instanceof JTextField && !(k.getParent() instanceof JComboBox))
				out.add((JTextField) k);
			else if (k instanceof Container)
				out.addAll(fields((Container) k));
		return out;
	}

	/** Closes the showing message box and returns its text. */
	static String answer(Object value) throws Exception
	{
		JOptionPane pane = find(JOptionPane.class, Component::isShowing);
		return edt(() -> {
			StringBuilder sb = new StringBuilder();
			Object m = pane.getMessage();
			for (Object o : m instanceof Object[] ? (Object[]) m : new Object[] {m})
				sb.append(o).append('\n');
			pane.setValue(value);
			return sb.toString();
		});
	}

	static String answer() throws Exception
	{
		return answer(JOptionPane.OK_OPTION);
	}

	/** Bounds of the first tree row whose node matches. */
	static Rectangle row(JTree tree, Predicate<Object> p) throws Exception
	{
		AtomicReference<Rectangle> r = new AtomicReference<Rectangle>();
		await("tree row", () -> {
			for (int i = 0; i < tree.getRowCount(); i++)
			{
				TreePath path = tree.getPathForRow(i);
				if (p.test(path.getLastPathComponent()))
				{
					r.set(tree.getRowBounds(i));
					return true;
				}
				tree.expandRow(i);
			}
			return false;
		});
		return r.get();
	}

	/** Right-clicks (popup trigger) or double-clicks a component at a point. */
	static void mouse(Component c, int x, int y, boolean popup) throws Exception
	{
		long now = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> {
			if (popup)
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
			else
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 2, false, MouseEvent.BUTTON1));
		});
	}
}
