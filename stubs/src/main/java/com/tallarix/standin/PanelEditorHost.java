// Plain stand-in for the panel editor (the graphnav editor host) that DashLight's editor tools plug into:
// its toolbar, selection, insert, element-editor, copy/paste and save, over a PanelHost's document and contexts.
package com.tallarix.standin;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IEditableContextFactory;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.DefaultTagEditorRegistry;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IContextFactory;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PlaceholderContext;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.swingbean.dialog.IStateValidator;
import com.tallarix.swingbean.dialog.StateValidatingDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The editor host's part, and no more. It keeps the panel's document in memory (every build and
 * rebuild uses it; Save writes it to the panel file). In edit mode a click in the panel selects the
 * element under it; the toolbar holds the host's own buttons and the rows each editable context
 * factory gives for the selection (getToolbarComponents). An armed insert toggle ("InsertHandler")
 * makes the next click insert there: the handler adds its fields to a new-element editor, the
 * dialog validates (IValidatingReplacementFixer and IStateValidator messages) before it closes, and
 * the handler's base tag, run through the fixers, is added to the document. Edit opens the element
 * editor of the selection with the tag editor providers and factories that can edit it; Paste adds
 * a copy of the copied element, letting the contexts above the target add their options.
 */
public class PanelEditorHost extends PanelHost
{
	private static final String[] LEAF_TAGS = {"param", "widget", "label", "button", "config", "task", "subscription"};

	private Document document;
	private JFrame frame;
	private final JPanel factoryRows = new JPanel(new GridLayout(0, 4, 2, 2));
	private final JLabel status = new JLabel(" ");
	private final Shield shield = new Shield();
	private final JToggleButton editMode = new JToggleButton("Edit mode", true);
	private ButtonGroup insertGroup = new ButtonGroup();
	private JComponent selected;
	private Element selectedElement;
	private JComponent copied;
	private boolean dirty = false;

	public PanelEditorHost(File panelFile)
	{
		super(panelFile);
	}

	@Override
	protected synchronized Document readDocument() throws Exception
	{
		if (document == null)
		{
			document = super.readDocument();
		}
		return document;
	}

	/** The document being edited (read on the first load). */
	public Document getDocument()
	{
		return document;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	/** Builds from the edited document, then selects again the element selected before (or the top one). */
	@Override
	public synchronized Component[] load() throws Exception
	{
		Component[] comps = super.load();
		giveAcceptors(getView(), new HashSet<Element>());
		JComponent sel = selectedElement != null ? findComponent(getView(), selectedElement) : null;
		select(sel != null ? sel : (comps != null && comps.length > 0 && comps[0] instanceof JComponent ? (JComponent) comps[0] : null));
		return comps;
	}

	/** Writes the document to the panel file. */
	public void save() throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "no");
		t.transform(new DOMSource(document), new StreamResult(getPanelFile()));
		dirty = false;
		updateTitle();
	}

	// ------------------------------------------------------------------ window

	/** Adds the toolbar and the selection layer to the host's frame, whose centre is the panel's scroll pane. */
	public void attach(JFrame frame)
	{
		this.frame = frame;
		Container cp = frame.getContentPane();
		Component center = ((BorderLayout) cp.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		cp.remove(center);
		JPanel layered = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isOptimizedDrawingEnabled()
			{
				return false;
			}
		};
		layered.setLayout(new OverlayLayout(layered));
		layered.add(shield);
		layered.add(center);
		if (center instanceof JScrollPane)
		{
			((JScrollPane) center).getViewport().addChangeListener(e -> shield.repaint());
		}
		cp.add(layered, BorderLayout.CENTER);

		JPanel hostRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		editMode.setToolTipText("Off: use the panel; on: clicks select elements");
		editMode.addActionListener(e -> shield.setVisible(editMode.isSelected()));
		hostRow.add(editMode);
		hostRow.add(button("Edit", "Edit the selected element", this::editSelected));
		hostRow.add(button("Data Source...", "Choose the data source of the selected context element", this::editDataSource));
		hostRow.add(button("Copy", "Copy the selected element", () -> {
			copied = selected;
			status("Copied " + tagOf(selected));
		}));
		hostRow.add(button("Paste", "Paste the copied element into the selection", this::pasteCopied));
		hostRow.add(button("Delete", "Delete the selected element", this::deleteSelected));
		hostRow.add(button("Save", "Write the panel file", () -> {
			try
			{
				save();
				status("Saved " + getPanelFile().getName());
			}
			catch (Exception ex)
			{
				error(ex);
			}
		}));
		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		hostRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		factoryRows.setAlignmentX(Component.LEFT_ALIGNMENT);
		status.setAlignmentX(Component.LEFT_ALIGNMENT);
		north.add(hostRow);
		north.add(factoryRows);
		north.add(status);
		cp.add(north, BorderLayout.NORTH);
		frame.setMinimumSize(new Dimension(900, 750));
		updateToolbar();
		updateTitle();
	}

	private JButton button(String text, String tip, Runnable r)
	{
		JButton b = new JButton(text);
		b.setToolTipText(tip);
		b.addActionListener(e -> r.run());
		return b;
	}

	private void updateTitle()
	{
		if (frame != null)
		{
			frame.setTitle("Panel editor: " + getPanelFile().getName() + (dirty ? " *" : ""));
		}
	}

	private void status(String text)
	{
		status.setText(text);
	}

	private void error(Exception ex)
	{
		ex.printStackTrace();
		JOptionPane.showMessageDialog(frame, String.valueOf(ex), "Panel editor", JOptionPane.ERROR_MESSAGE);
	}

	/** The toolbar rows of the editable context factories for the selection. */
	private void updateToolbar()
	{
		factoryRows.removeAll();
		insertGroup = new ButtonGroup();
		ISelectionAcceptor acceptor = selected != null ? insertTarget(selected) : null;
		if (acceptor != null)
		{
			for (IEditableContextFactory f : editableFactories())
			{
				JComponent[][] rows = f.getToolbarComponents(acceptor);
				for (JComponent[] row : rows != null ? rows : new JComponent[0][])
				{
					for (JComponent c : row != null ? row : new JComponent[0])
					{
						if (c instanceof AbstractButton && (((AbstractButton) c).getText() == null || "".equals(((AbstractButton) c).getText())))
						{
							((AbstractButton) c).setText(shortLabel(c.getToolTipText()));
						}
						if (c instanceof JToggleButton && c.getClientProperty("InsertHandler") instanceof IInsertHandler)
						{
							insertGroup.add((JToggleButton) c);
							((JToggleButton) c).addActionListener(e -> status("Click where to insert: " + ((JToggleButton) c).getToolTipText()));
						}
						factoryRows.add(c);
					}
				}
			}
		}
		factoryRows.revalidate();
		factoryRows.repaint();
	}

	/** A button's label from its tool tip (the icons may say little): its first words. */
	private static String shortLabel(String tip)
	{
		if (tip == null)
		{
			return "?";
		}
		String[] w = tip.split(" ");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < w.length && i < 3; i++)
		{
			sb.append(i > 0 ? " " : "").append(w[i]);
		}
		return sb.toString();
	}

	private static List<IEditableContextFactory> editableFactories()
	{
		List<IEditableContextFactory> out = new ArrayList<IEditableContextFactory>();
		try
		{
			ContextFactoryRegistry reg = ContextFactoryRegistry.getDefault();
			for (String type : reg.getRegisteredTypes())
			{
				IContextFactory f = reg.getContextFactory(type);
				if (f instanceof IEditableContextFactory)
				{
					out.add((IEditableContextFactory) f);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return out;
	}

	private JToggleButton armedInsert()
	{
		for (Component c : factoryRows.getComponents())
		{
			if (c instanceof JToggleButton && ((JToggleButton) c).isSelected() && ((JToggleButton) c).getClientProperty("InsertHandler") instanceof IInsertHandler)
			{
				return (JToggleButton) c;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ selection

	/**
	 * The nearest component at or above c that the engine marked with an element of the edited
	 * document (not, e.g., one of a widget's own content).
	 */
	private JComponent marked(Component c)
	{
		for (; c != null; c = c.getParent())
		{
			if (c instanceof JComponent && ((JComponent) c).getClientProperty("XMLElement") instanceof Element
					&& inDocument((Element) ((JComponent) c).getClientProperty("XMLElement"))
					&& ((JComponent) c).getClientProperty("populatedContext") instanceof IStyledElementContext)
			{
				return (JComponent) c;
			}
		}
		return null;
	}

	private boolean inDocument(Element e)
	{
		org.w3c.dom.Node n = e;
		while (n.getParentNode() != null)
		{
			n = n.getParentNode();
		}
		return n == document;
	}

	private static Element elementOf(JComponent c)
	{
		return c == null ? null : (Element) c.getClientProperty("XMLElement");
	}

	private static String tagOf(JComponent c)
	{
		Element e = elementOf(c);
		return e == null ? "nothing" : e.getTagName() + (e.hasAttribute("name") ? " \"" + e.getAttribute("name") + "\"" : "");
	}

	private static JComponent findComponent(Component c, Element e)
	{
		if (c instanceof JComponent && ((JComponent) c).getClientProperty("XMLElement") == e)
		{
			return (JComponent) c;
		}
		if (c instanceof Container)
		{
			for (Component k : ((Container) c).getComponents())
			{
				JComponent hit = findComponent(k, e);
				if (hit != null)
				{
					return hit;
				}
			}
		}
		return null;
	}

	/** Selects the marked component (null clears) and shows the factories' tools for it. */
	public void select(JComponent c)
	{
		selected = marked(c);
		selectedElement = elementOf(selected);
		status("Selected: " + tagOf(selected));
		if (frame != null)
		{
			updateToolbar();
		}
		shield.repaint();
	}

	public JComponent getSelected()
	{
		return selected;
	}

	/** A click in edit mode: inserts with the armed tool, or selects; a double click edits. */
	private void clicked(MouseEvent e)
	{
		Point p = SwingUtilities.convertPoint(shield, e.getPoint(), getView());
		JComponent hit = marked(SwingUtilities.getDeepestComponentAt(getView(), p.x, p.y));
		if (hit == null)
		{
			return;
		}
		JToggleButton armed = armedInsert();
		if (armed != null)
		{
			insertGroup.clearSelection();
			insert((IInsertHandler) armed.getClientProperty("InsertHandler"), insertTarget(hit));
			return;
		}
		select(hit);
		if (e.getClickCount() == 2)
		{
			editSelected();
		}
	}

	/** Where an insert at c goes: c's element, or the parent of a leaf element such as a param. */
	public Acceptor insertTarget(JComponent c)
	{
		JComponent m = marked(c);
		if (m == null)
		{
			return null;
		}
		Element e = elementOf(m);
		for (String leaf : LEAF_TAGS)
		{
			if (leaf.equals(e.getTagName()) && m.getParent() != null && marked(m.getParent()) != null)
			{
				return insertTarget(marked(m.getParent()));
			}
		}
		return new Acceptor(m);
	}

	/**
	 * Gives each element built an acceptor (its "dropHelper" node data, which editor tools look up
	 * after their own dialogs), and each product root (e.g. a data source placeholder) one for its
	 * own component.
	 */
	private void giveAcceptors(Component c, Set<Element> done)
	{
		if (c instanceof JComponent && marked(c) == c)
		{
			Element e = elementOf((JComponent) c);
			if (done.add(e))
			{
				NodeDataTracker.getNodeDataTracker(e).setUserData(e, "dropHelper", new Acceptor((JComponent) c));
			}
			IStyledElementContext ctx = (IStyledElementContext) ((JComponent) c).getClientProperty("populatedContext");
			if (ctx instanceof IProductRootContext && ctx.getAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, ISelectionAcceptor.KEY_DROP_ACCEPTOR) == null)
			{
				ctx.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, ISelectionAcceptor.KEY_DROP_ACCEPTOR, new Acceptor((JComponent) c));
			}
		}
		if (c instanceof Container)
		{
			for (Component k : ((Container) c).getComponents())
			{
				giveAcceptors(k, done);
			}
		}
	}

	// ------------------------------------------------------------------ editing

	/** Runs an insert tool at the target; true if an element was added. */
	public boolean insert(IInsertHandler handler, Acceptor target)
	{
		if (target == null || !handler.canInsert(target))
		{
			JOptionPane.showMessageDialog(frame, handler.getName() + " cannot be inserted here.", "Insert", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		Editor editor = new Editor(target, null, null);
		try
		{
			if (!handler.addAttributesToEditor(editor, target, null) && editor.fixers.isEmpty())
			{
				JOptionPane.showMessageDialog(frame, "Nothing to insert here: " + handler.getTypeDescription(), "Insert", JOptionPane.WARNING_MESSAGE);
				return false;
			}
			if (!editor.show("Insert " + handler.getName()))
			{
				return false;
			}
			Element base = handler.createBaseTag(target);
			Element result = base == null ? null : editor.applyFixers(base);
			if (result == null)
			{
				status("Nothing inserted");
				return false;
			}
			add(target.getElement(), result);
			return true;
		}
		catch (Exception ex)
		{
			error(ex);
			return false;
		}
		finally
		{
			editor.close();
		}
	}

	/** Opens the element editor of the selection; true if it was changed. */
	public boolean editSelected()
	{
		if (selected == null)
		{
			return false;
		}
		Acceptor target = new Acceptor(selected);
		if (target.getContext() instanceof PlaceholderContext && target.getElement().hasAttribute("contexttype"))
		{
			((PlaceholderContext) target.getContext()).attemptRestore();
			return false;
		}
		Editor editor = new Editor(target, target.getElement(), selected);
		try
		{
			for (ITagEditorProvider p : DefaultTagEditorRegistry.getDefault().getEditorProviders(editor, target, null))
			{
				p.addAttributesToEditor(editor, target, null);
			}
			for (IEditableContextFactory f : editableFactories())
			{
				if (f.canEdit(editor, target, null))
				{
					f.addAttributesToEditor(editor, target, null);
				}
			}
			if (!editor.show("Edit " + tagOf(selected)))
			{
				return false;
			}
			Element element = target.getElement();
			Element result = editor.applyFixers((Element) element.cloneNode(true));
			if (result == null || element.getParentNode() == null)
			{
				return false;
			}
			element.getParentNode().replaceChild(result, element);
			selectedElement = result;
			changed();
			return true;
		}
		catch (Exception ex)
		{
			error(ex);
			return false;
		}
		finally
		{
			editor.close();
		}
	}

	/** Lets the factory of the selected context element choose its data source. */
	public void editDataSource()
	{
		Element e = elementOf(selected);
		if (e == null || !e.hasAttribute("contexttype"))
		{
			JOptionPane.showMessageDialog(frame, "Select an element with a data source (contexttype).", "Data Source", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try
		{
			IContextFactory f = ContextFactoryRegistry.getDefault().getContextFactory(e.getAttribute("contexttype"));
			IStyledElementContext ctx = (IStyledElementContext) selected.getClientProperty("populatedContext");
			if (f instanceof IEditableContextFactory && ((IEditableContextFactory) f).editContextType(ctx, selected, e, new HashMap<String, String>()))
			{
				changed();
			}
		}
		catch (Exception ex)
		{
			error(ex);
		}
	}

	/** Adds a copy of the copied element to the selection; the contexts above it may add options. */
	public boolean pasteCopied()
	{
		Acceptor target = selected != null ? insertTarget(selected) : null;
		if (copied == null || target == null)
		{
			return false;
		}
		DropEvent event = new DropEvent(copied);
		Editor editor = new Editor(target, null, null);
		try
		{
			for (IStyledElementContext c = target.getContext(); c != null; c = c.getParentContext())
			{
				if (c instanceof ITagEditorProvider)
				{
					((ITagEditorProvider) c).addAttributesToEditor(editor, target, event);
				}
			}
			for (ITagEditorProvider p : DefaultTagEditorRegistry.getDefault().getEditorProviders(editor, target, event))
			{
				p.addAttributesToEditor(editor, target, event);
			}
			if (!editor.show("Paste " + tagOf(copied)))
			{
				return false;
			}
			Element copy = (Element) document.importNode(elementOf(copied), true);
			Element result = editor.applyFixers(copy);
			if (result == null)
			{
				return false;
			}
			add(target.getElement(), result);
			return true;
		}
		catch (Exception ex)
		{
			error(ex);
			return false;
		}
		finally
		{
			editor.close();
		}
	}

	public void deleteSelected()
	{
		Element e = elementOf(selected);
		if (e != null && e.getParentNode() instanceof Element)
		{
			selectedElement = (Element) e.getParentNode();
			e.getParentNode().removeChild(e);
			changed();
		}
	}

	public void setCopied(JComponent c)
	{
		copied = marked(c);
	}

	private void add(Element parent, Element child)
	{
		if (child.getOwnerDocument() != parent.getOwnerDocument())
		{
			child = (Element) parent.getOwnerDocument().importNode(child, true);
		}
		parent.appendChild(child);
		selectedElement = child;
		changed();
	}

	/** The document changed: marks it and rebuilds the view from it. */
	private void changed()
	{
		dirty = true;
		updateTitle();
		rebuildNow();
	}

	private void rebuildNow()
	{
		Runnable r = () -> {
			try
			{
				load();
			}
			catch (Exception ex)
			{
				error(ex);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	/** A place in the panel: a component the engine built, its element and context. */
	public class Acceptor implements ISelectionAcceptor
	{
		private final JComponent component;

		Acceptor(JComponent component)
		{
			this.component = component;
		}

		public IStyledElementContext getContext()
		{
			return (IStyledElementContext) component.getClientProperty("populatedContext");
		}

		public Element getElement()
		{
			return elementOf(component);
		}

		public Document getDocument()
		{
			return document;
		}

		public Component getComponent()
		{
			return component;
		}

		public void markContextDirty()
		{
			dirty = true;
			updateTitle();
		}

		public void makeNextRebuildComplete()
		{
			// every rebuild here is complete
		}

		public void triggerRebuild(boolean complete)
		{
			SwingUtilities.invokeLater(PanelEditorHost.this::rebuildNow);
		}
	}

	/** A component copied in the editor and dropped (pasted) somewhere. */
	private static class DropEvent implements ISelectionDropEvent
	{
		private final Object component;
		private final Map<String, Object> props = new HashMap<String, Object>();

		DropEvent(Object component)
		{
			this.component = component;
		}

		public Object getComponent()
		{
			return component;
		}

		public Object getEventProp(String key)
		{
			return props.get(key);
		}

		public void putEventProp(String key, Object value)
		{
			props.put(key, value);
		}
	}

	/**
	 * The editor of one new or existing element: the sections the plug-ins fill, one tab per
	 * category and per sub editor, in a dialog that closes only when no fixer reports a message.
	 */
	public class Editor extends AbstractOGLMLEditor
	{
		private final Element existing;
		private final Component edited;
		private final List<IReplacementFixer> fixers = new ArrayList<IReplacementFixer>();

		Editor(ISelectionAcceptor acceptor, Element existing, Component edited)
		{
			super(acceptor);
			this.existing = existing;
			this.edited = edited;
		}

		public Element getExistingElement()
		{
			return existing;
		}

		public Component getComponentBeingEdited()
		{
			return edited;
		}

		@Override
		public synchronized void addReplacementFixer(IReplacementFixer fixer)
		{
			super.addReplacementFixer(fixer);
			if (fixer != null && !fixers.contains(fixer))
			{
				fixers.add(fixer);
			}
		}

		/** The first message of a fixer (validating, or an IStateValidator) whose input is incomplete, or null. */
		@Override
		public String getStateMessage()
		{
			for (IReplacementFixer f : fixers.toArray(new IReplacementFixer[0]))
			{
				String msg = f instanceof IValidatingReplacementFixer ? ((IValidatingReplacementFixer) f).getStateMessage()
						: f instanceof IStateValidator ? ((IStateValidator) f).getStateMessage() : null;
				if (msg != null)
				{
					return msg;
				}
			}
			return null;
		}

		/** Shows the editor (nothing to show counts as OK); true if closed with OK. */
		public boolean show(String title)
		{
			Content content = new Content();
			for (String cat : getCategories())
			{
				JPanel page = new JPanel();
				page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
				for (JPanel section : getSections(cat))
				{
					page.add(section);
				}
				content.addTab(cat, new JScrollPane(page));
			}
			for (ISubOGLMLEditor sub : getSubEditors())
			{
				content.addTab(sub.getName(), sub.getComponent());
			}
			if (content.getTabCount() == 0)
			{
				return true;
			}
			return StateValidatingDialog.showDialog(frame != null ? frame : getView(), content, title, "Cancel", "OK", null);
		}

		/** The dialog content, checked through the editor's fixers before OK closes it. */
		private class Content extends JTabbedPane implements IStateValidator
		{
			private static final long serialVersionUID = 1L;

			public boolean isDirty()
			{
				return true;
			}

			public void markDirty()
			{
			}

			public void markClean()
			{
			}

			public String getStateMessage()
			{
				return Editor.this.getStateMessage();
			}
		}
	}

	/** The transparent layer over the panel that takes the clicks in edit mode and outlines the selection. */
	private class Shield extends JComponent
	{
		private static final long serialVersionUID = 1L;

		Shield()
		{
			setOpaque(false);
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					clicked(e);
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			if (selected != null && selected.isShowing())
			{
				Rectangle r = SwingUtilities.convertRectangle(selected.getParent(), selected.getBounds(), this);
				g.setColor(Color.RED);
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
				g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
			}
		}
	}
}
