/*
 * Opens the panel editor host on a temporary panel and drives its editor tools through Swing the
 * way a user would. Each test selects a component by its "XMLElement" client property, then starts
 * a tool, an insert handler or the element editor. It works the dialog that opens by finding
 * showing components, clicking buttons and answering option panes, and then polls with await until
 * the panel DOM or the device file shows the change. Clicks are posted with invokeLater, so the
 * test thread never waits for a handler to return and can keep searching while a dialog is open.
 * Teardown disposes every window, closes the host and deletes the temporary files.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import static com.tallarix.gear.dashlight.Gui.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.standin.PanelEditorHost;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import net.java.balloontip.BalloonTip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The editor tools of the "opengear" context, each opened once as a user would in the host
 * example's editor (PanelEditorHost) on a panel with a device file and panel params, and the
 * checks their dialogs make before they close.
 */
public class PanelEditorToolsTest
{
	/**
	 * Created in a field initializer, so JUnit's fresh instance for each test gives every test its
	 * own temporary directory.
	 */
	private final File dir = Files.createTempDirectory("edit").toFile();
	/**
	 * This is the device file named by the first context's objectid='dev.ogd'. file() reads it
	 * back to see what the parameter editor wrote.
	 */
	private final File ogd = new File(dir, "dev.ogd");
	private PanelEditorHost host;
	private JFrame frame;

	/**
	 * Declared only because the field initializer for dir throws a checked IOException, and every
	 * constructor must then declare it.
	 */
	public PanelEditorToolsTest() throws Exception
	{
	}

	@Before
	public void open() throws Exception
	{
		File panel = new File(dir, "panel.xml");
		// The outer abs holds two opengear contexts. The first is bound to dev.ogd and shows param
		// 0x2. The second has no objectid and defines its own Name (0x1) and Level (0x2) params
		// under meta, and shows 0x1. In document order, "abs" item(1) is the first context and
		// item(2) is the second, which later tests rely on.
		Files.write(panel.toPath(), ("<abs><abs contexttype='opengear' objectid='dev.ogd'><param oid='0x2'/></abs><abs contexttype='opengear'><meta><params>"
				+ "<param oid='0x1' access='1' name='Name' type='STRING' maxlength='64' value='P'/><param oid='0x2' access='1' name='Level' type='INT32' precision='0' value='5'/>"
				+ "</params></meta><param oid='0x1'/></abs></abs>").getBytes());
		PanelEditorHost.prepareDevices(panel, 1000);
		host = new PanelEditorHost(panel);
		// The frame is built and the host attached before load, all on the event thread, so the
		// view is showing before any test searches it.
		edt(() -> {
			frame = new JFrame();
			frame.getContentPane().add(new JScrollPane(host.getView()));
			host.attach(frame);
			host.load();
			frame.setVisible(true);
			return null;
		});
	}

	@After
	public void close() throws Exception
	{
		// Windows are disposed first so that a dialog left open by a failing test cannot outlive
		// the test. Each dispose runs on the event thread and is waited for.
		for (Window w : Window.getWindows())
			SwingUtilities.invokeAndWait(w::dispose);
		SwingUtilities.invokeAndWait(host::close);
		// Only the top-level files are deleted, and dir.delete succeeds only once the directory is
		// empty.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	@Test
	public void insertHandlersAddTheirElements() throws Exception
	{
		// Picks the second context, whose params are defined inline rather than in a device file.
		Element abs = select(e -> e.hasAttribute("contexttype") && !e.hasAttribute("objectid"));
		insert("Display or edit");
		JTree tree = find(JTree.class, t -> t.getRowCount() > 0);
		edt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
			// After every row is expanded, the second-to-last row is chosen. The await below
			// expects this pick to add a param view of OID 0x2.
			tree.setSelectionRow(tree.getRowCount() - 2);
			return null;
		});
		click("OK");
		// The OK click was only posted, so the DOM is polled until exactly one direct param child
		// with that OID appears.
		await(() -> params(abs, "0x2") == 1);
		insert("Insert a label");
		click("OK");
		// OK with no parameter chosen must pop this message. Answering it leaves the insert dialog
		// open for the "Create New Parameter" path.
		assertEquals("Please select an existing parameter or create a new one.", answer(JOptionPane.OK_OPTION).trim());
		click("Create New Parameter");
		edt(() -> {
			fieldAfter("Name:").setText("Status");
			return null;
		});
		click("OK");
		await(() -> params(abs, "Status") == 1);
		// The new param must also be registered on the device of the selected component's
		// populated context, looked up by the OID made from the name "Status".
		assertNotNull(((DevicePageContext) host.getSelected().getClientProperty("populatedContext")).getDevice().getParam(com.tallarix.gear.param.OIDUtils.getFrom("Status")));
	}

	@Test
	public void dataSourcesTakeANewDeviceFile() throws Exception
	{
		Element abs = select(e -> e.hasAttribute("objectid"));
		tool("Modify data sources");
		// The table is recognised by its model class, not by position, because several tables may
		// be showing.
		JTable table = find(JTable.class, t -> t.getModel() instanceof DataConnectionsEditor.DataConnectionsTableModel);
		// Starting an edit on column 4 of the first row is what makes its "Edit" button appear.
		edt(() -> table.editCellAt(0, 4));
		click("Edit");
		click("Select file");
		click("Browse...");
		JFileChooser fc = find(JFileChooser.class, c -> true);
		edt(() -> {
			fc.setSelectedFile(new File(dir, "new.ogd"));
			fc.approveSelection();
			return null;
		});
		// The chosen file does not exist yet. Answering yes to the warning lets the editor go on
		// with it, and the last assertion expects the file to be created with "New Device" in it.
		assertTrue(answer(JOptionPane.YES_OPTION).contains("new.ogd does not exist"));
		click("OK");
		await(() -> "new.ogd".equals(table.getValueAt(0, 2)));
		click("OK");
		// Waiting for the view to be showing again as well as for the new objectid means the host
		// has finished reloading before the file is read.
		await(() -> "new.ogd".equals(abs.getAttribute("objectid")) && host.getView().isShowing());
		assertTrue(new String(Files.readAllBytes(new File(dir, "new.ogd").toPath())).contains("New Device"));
	}

	@Test
	public void paramEditorChangesTheDeviceFile() throws Exception
	{
		select(e -> e.hasAttribute("objectid"));
		tool("Add or modify");
		click("Commit Changes");
		// An empty name is refused with this message, and nothing is written to the device file.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("Please provide a parameter name"));
		edt(() -> {
			fieldAfter("Name:").setText("Gain2");
			return null;
		});
		click("Commit Changes");
		await(() -> file().contains("Gain2"));
		click("Delete Parameter");
		answer(JOptionPane.YES_OPTION);
		await(() -> !file().contains("Gain2"));
		click("Edit Menu Structure");
		// Waiting for the "Menu Name:" label makes sure the menu editor has replaced the parameter
		// view before its tree is looked up.
		find(JLabel.class, l -> "Menu Name:".equals(l.getText()));
		JTree menus = find(JTree.class, t -> true);
		edt(() -> {
			menus.setSelectionRow(0);
			fieldAfter("Menu Name:").setText("Extra");
			return null;
		});
		click("Insert Menu");
		await(() -> file().contains("Extra"));
		edt(() -> {
			// Rows are matched by their displayed text, because inserting the menu can change its
			// row index.
			for (int i = 0; i < menus.getRowCount(); i++)
				if ("Extra".equals(String.valueOf(menus.getPathForRow(i).getLastPathComponent())))
					menus.setSelectionRow(i);
			fieldAfter("Menu Name:").setText("Renamed");
			return null;
		});
		click("Save Menu");
		await(() -> file().contains("Renamed"));
		// The first Done closes the menu editor and the second closes the parameter editor.
		click("Done");
		click("Done");
	}

	@Test
	public void paramViewEditorWritesTheParamViewAndItsConfig() throws Exception
	{
		Element param = select(e -> "param".equals(e.getTagName()) && "0x1".equals(e.getAttribute("oid")));
		SwingUtilities.invokeLater(host::editSelected);
		JTable config = find(JTable.class, t -> t.getColumnCount() == 2 && "Key".equals(t.getColumnName(0)));
		// A right-button press with popupTrigger set to true at (5, 5) opens the table's context
		// menu, which holds "Insert Row".
		SwingUtilities.invokeLater(() -> config.dispatchEvent(new MouseEvent(config, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		click("Insert Row");
		await(() -> config.getRowCount() == 1);
		edt(() -> {
			// Any edit still open is stopped first. Otherwise its editor would write its own value
			// over the cell when it stops later.
			if (config.isEditing())
				config.getCellEditor().stopCellEditing();
			config.setValueAt("w.format", 0, 0);
			config.setValueAt("%s!", 0, 1);
			return null;
		});
		click("Force Read Only");
		click("OK");
		await(() -> host.getDocument().getElementsByTagName("config").getLength() == 1);
		Element edited = (Element) host.getDocument().getElementsByTagName("config").item(0).getParentNode();
		assertEquals("false", edited.getAttribute("editable"));
		assertEquals("%s!", edited.getTextContent().trim());
		// The edited view replaces the original element rather than changing it in place, so the
		// selected param is detached from the document.
		assertTrue(param.getParentNode() == null);
	}

	@Test
	public void statelessBoxTickedAndClearedKeepsTheParamsStreamSetting() throws Exception
	{
		// Marks the param named "Value" in the device file as streamed, then reloads so the editor
		// reads that setting.
		Files.write(ogd.toPath(), file().replace("name=\"Value\"", "name=\"Value\" stream=\"true\"").getBytes());
		edt(host::load);
		select(e -> e.hasAttribute("objectid"));
		tool("Add or modify");
		JTree params = find(JTree.class, t -> t.getRowCount() > 1);
		edt(() -> {
			for (int i = 0; i < params.getRowCount(); i++)
				if (String.valueOf(params.getPathForRow(i).getLastPathComponent()).startsWith("Value"))
					params.setSelectionRow(i);
			fieldAfter("Name:").setText("Level");
			return null;
		});
		JCheckBox stateless = find(JCheckBox.class, c -> c.getText().startsWith("Do not save changes"));
		edt(() -> {
			// Ticking and clearing the box leaves it as it started. The test checks that
			// committing afterwards still keeps stream="true" in the file.
			stateless.doClick();
			stateless.doClick();
			return null;
		});
		click("Commit Changes");
		await(() -> file().contains("Level"));
		assertTrue(file().contains("stream=\"true\""));
		click("Done");
	}

	@Test
	public void contextElementEditorSetsTheStreamingPort() throws Exception
	{
		Element abs = select(e -> e.hasAttribute("objectid"));
		SwingUtilities.invokeLater(host::editSelected);
		click("Enable Streaming");
		// The port spinner is found by being enabled, which is only true once streaming has been
		// turned on.
		JSpinner port = find(JSpinner.class, s -> s.isEnabled());
		edt(() -> {
			port.setValue(2345);
			return null;
		});
		click("OK");
		// The replacement context takes item(1) in document order, while the element selected
		// earlier is detached.
		await(() -> "2345".equals(((Element) host.getDocument().getElementsByTagName("abs").item(1)).getAttribute("dblinqport")));
		assertTrue(abs.getParentNode() == null);
	}

	@Test
	public void constraintEditorsBuildEachKind() throws Exception
	{
		ConstraintEditorFactory f = ConstraintEditorFactory.getInstance();
		int[][] kinds = {{4, 1}, {6, 1}, {4, 2}, {7, 4}, {7, 6}, {4, 10}};
		for (int[] k : kinds)
		{
			// Each pair is passed as the first and third arguments. The editor's component is
			// built before its constraint is read.
			IConstraintEditor ed = f.getConstraintEditor(k[0], 0, k[1], null);
			Constraint c = edt(() -> ed.getComponent() != null ? ed.getConstraint() : null);
			assertNotNull("kind " + k[1], c);
			// An editor rebuilt from the produced constraint must be of the same class and must
			// yield a constraint of the same type.
			IConstraintEditor again = f.getConstraintEditor(k[0], 0, c);
			assertEquals(ed.getClass(), again.getClass());
			assertEquals(c.getType(), edt(() -> again.getComponent() != null ? again.getConstraint() : null).getType());
		}
	}

	@Test
	public void paramModTaskEditorReadsAndWritesItsScript() throws Exception
	{
		select(e -> e.hasAttribute("objectid"));
		IStyledElementContext ctx = (IStyledElementContext) host.getSelected().getClientProperty("populatedContext");
		String script = "params.setValue(0x2, 0, 7);";
		ITaskEditor ed = edt(() -> new ParamModTaskEditor().getTaskEditor(ctx, script, null));
		assertEquals(script, edt(() -> ed.getScriptResult().getScript()));
		// a new task, as "Add Data Modification" opens it: the parameter is picked in the combo's tree
		ITaskEditor add = edt(() -> new ParamModTaskEditor().getTaskEditor(ctx, null, null));
		edt(() -> {
			frame.getContentPane().add(add.getComponent(), BorderLayout.NORTH);
			frame.validate();
			return null;
		});
		// Clicking the combo's arrow button opens its tree inside a balloon tip, which is how the
		// tree below is told apart from others.
		SwingUtilities.invokeLater(find(AbstractButton.class, b -> "Button.ArrowDownLook".equals(b.getName()))::doClick);
		JTree tree = find(JTree.class, t -> SwingUtilities.getAncestorOfClass(BalloonTip.class, t) != null);
		edt(() -> {
			tree.expandRow(0);
			return null;
		});
		// Waits until the tree has three rows and the last one is scrolled into view, so the
		// balloon is laid out before a row is picked.
		await(() -> tree.getRowCount() == 3 && tree.getVisibleRect().contains(tree.getRowBounds(2)));
		edt(() -> {
			tree.setSelectionRow(1);
			return null;
		});
		assertTrue(edt(() -> add.getScriptResult().getScript()).startsWith("params.setValue(0x1, 0, "));
	}

	/** A param view of a JSON card (which supports subscriptions) pasted into another context of the card. */
	@Test
	public void pasteOnAJsonCardAddsTheParamToItsSubscription() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		// The resource must be a plain file on the class path, because new File(URI) accepts only
		// file URIs.
		cs.setPersistentSetting("file", new File(getClass().getResource("/two-card-frame.xml").toURI()).getPath());
		FileGearFrame served = new FileGearFrame(cs);
		int port;
		// Binding port 0 lets the system pick a free port. The socket is closed straight away so
		// the JSON server can bind that same port.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		JsonShareServer json = new JsonShareServer(port);
		json.shareDevice(1, served.getDevice(1));
		// Pairs of setting name and value that connect a client frame over TCP to the local JSON
		// server.
		String[] s = {"equipmentType", "opengear-json", "connectionType", "TCP", "address", "127.0.0.1", "port", "" + port, "node-id", "127.0.0.1:" + port};
		cs = new ConnectionSettings("MANUAL");
		for (int i = 0; i < s.length; i += 2)
			cs.setPersistentSetting(s[i], s[i + 1]);
		GearFrame client = DashboardSettings.getFrameConnectionManager().openConnection(cs);
		try
		{
			await(() -> client.getDevice(1) != null && client.getDevice(1).isInitialized());
			NodeList abs = host.getDocument().getElementsByTagName("abs");
			Element source = (Element) abs.item(1), target = (Element) abs.item(2);
			// Both contexts are pointed at the served card, so the copy and the paste happen
			// within the same device.
			for (Element e : new Element[] {source, target})
				e.setAttribute("objectid", client.getDevice(1).getPrimaryIdentifier());
			target.setAttribute("subscriptions", "true");
			((Element) source.getFirstChild()).setAttribute("oid", "0x201");
			edt(host::load);
			select(e -> "0x201".equals(e.getAttribute("oid")));
			click("Copy");
			select(e -> e == target);
			click("Paste");
			// Pasting into a context with subscriptions="true" must open a dialog whose
			// auto-subscribe box is already ticked.
			find(JCheckBox.class, c -> "Auto-subscribe to parameters".equals(c.getText()) && c.isSelected());
			click("OK");
			await(() -> target.getElementsByTagName("subscription").getLength() == 1);
			assertEquals("0x201", ((Element) target.getElementsByTagName("subscription").item(0)).getAttribute("oids"));
		}
		finally
		{
			// Closed in reverse order of opening: first the client, then the server, then the
			// frame it served.
			DashboardSettings.getFrameConnectionManager().closeFrame(client, 0);
			json.close();
			served.closeGearFrame(0);
		}
	}

	// ------------------------------------------------------------------ helpers

	private String file() throws Exception
	{
		// Reads the whole device file on each call, so polls see the latest write.
		return new String(Files.readAllBytes(ogd.toPath()));
	}

	private static int params(Element parent, String oid)
	{
		// Counts only direct param children with the given OID, so param views nested deeper are
		// not counted.
		int n = 0;
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i) instanceof Element && "param".equals(nl.item(i).getNodeName()) && oid.equals(((Element) nl.item(i)).getAttribute("oid")))
				n++;
		return n;
	}

	/** Selects the component of the first element that matches, as a click in edit mode does. */
	private Element select(Predicate<Element> p) throws Exception
	{
		// Uses find, so it waits until a matching component is showing. The first match in search
		// order wins.
		JComponent c = find(JComponent.class, k -> k.getClientProperty("XMLElement") instanceof Element && p.test((Element) k.getClientProperty("XMLElement")));
		edt(() -> {
			host.select(c);
			return null;
		});
		return (Element) c.getClientProperty("XMLElement");
	}

	/** Presses the factory's toolbar button whose tip starts so. */
	private AbstractButton tool(String tip) throws Exception
	{
		AbstractButton b = find(AbstractButton.class, x -> x.getToolTipText() != null && x.getToolTipText().startsWith(tip));
		SwingUtilities.invokeLater(b::doClick);
		return b;
	}

	/** Arms an insert tool and inserts into the selection. */
	private void insert(String tip) throws Exception
	{
		// Only buttons that carry an "InsertHandler" client property are insert tools. The handler
		// runs against the insert target worked out from the current selection.
		AbstractButton b = find(AbstractButton.class, x -> x.getToolTipText() != null && x.getToolTipText().startsWith(tip) && x.getClientProperty("InsertHandler") != null);
		SwingUtilities.invokeLater(() -> host.insert((IInsertHandler) b.getClientProperty("InsertHandler"), host.insertTarget(host.getSelected())));
	}

	private static JTextField fieldAfter(String label)
	{
		// Uses present rather than find, so callers run it on the event thread once the label is
		// known to be showing.
		JLabel l = present(JLabel.class, x -> label.equals(String.valueOf(x.getText()).trim()));
		Container p = l.getParent();
		// The text field must be the label's next sibling in the same container. If the label is
		// the last child, null is returned.
		for (int i = 0; i < p.getComponentCount() - 1; i++)
			if (p.getComponent(i) == l)
				return (JTextField) p.getComponent(i + 1);
		return null;
	}

	private static void click(String text) throws Exception
	{
		// Only an enabled button counts. Text is compared trimmed, and String.valueOf turns a
		// missing text into "null" instead of throwing.
		AbstractButton b = find(AbstractButton.class, x -> x.isEnabled() && text.equals(String.valueOf(x.getText()).trim()));
		SwingUtilities.invokeLater(b::doClick);
	}

	private static String answer(Object value) throws Exception
	{
		// Reads the message before setting the value, because setting it is what ends a dialog
		// built by JOptionPane's show methods.
		JOptionPane pane = find(JOptionPane.class, x -> true);
		return edt(() -> {
			String m = String.valueOf(pane.getMessage());
			pane.setValue(value);
			return m;
		});
	}

	private static void await(Callable<Boolean> cond) throws Exception
	{
		// Allows 15 seconds in all. The condition is checked on the event thread every 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!Boolean.TRUE.equals(edt(cond)))
		{
			// On timeout, the message of any option pane still showing is added to the failure,
			// since an unexpected dialog is a likely reason the condition never came true.
			JOptionPane pane = edt(() -> present(JOptionPane.class, x -> true));
			assertTrue("timed out" + (pane == null ? "" : ", message: " + pane.getMessage()), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits for a showing component that matches, in the newest window that has one. */
	private static <T extends Component> T find(Class<T> type, Predicate<T> p) throws Exception
	{
		// The lambda cannot assign a local variable, so the match it finds is carried out through
		// the reference.
		AtomicReference<T> hit = new AtomicReference<T>();
		await(() -> {
			hit.set(present(type, p));
			return hit.get() != null;
		});
		return hit.get();
	}

	private static <T extends Component> T present(Class<T> type, Predicate<T> p)
	{
		// Windows are scanned from the end of the array, skipping any that are not showing.
		Window[] ws = Window.getWindows();
		for (int i = ws.length - 1; i >= 0; i--)
		{
			T t = ws[i].isShowing() ? search(ws[i], type, p) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> p)
	{
		// Search is depth first. A component must itself be showing to match, but containers of
		// any type are searched into.
		if (type.isInstance(c) && c.isShowing() && p.test(type.cast(c)))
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

	@Test
	public void deleteParameterRemovesTheSelectedParam() throws Exception
	{
		select(e -> e.hasAttribute("objectid"));
		tool("Add or modify");
		edt(() -> {
			fieldAfter("Name:").setText("Gain2");
			return null;
		});
		click("Commit Changes");
		await(() -> file().contains("Gain2"));
		// the OID box of the selected Gain2 is edited to the Name param's OID before deleting
		edt(() -> {
			fieldAfter("OID:").setText("0x1");
			return null;
		});
		click("Delete Parameter");
		answer(JOptionPane.YES_OPTION);
		await(() -> !file().contains("Gain2"));
		assertTrue(file().contains("New Device"));
		click("Done");
	}

	@Test
	public void paramModTaskEditorShowsANegativeFloat() throws Exception
	{
		// A card with one FLOAT32 param of precision 2 and a negative value. The first context is
		// repointed to it and reloaded.
		Files.write(new File(dir, "f.ogd").toPath(), ("<card slot='0' online='true' status='0' statustext='' version='2.0'><params>"
				+ "<param oid='0x3' access='1' name='Trim' type='FLOAT32' precision='2' value='-2.5'/></params><statsmenu/><configmenu/></card>").getBytes());
		((Element) host.getDocument().getElementsByTagName("abs").item(1)).setAttribute("objectid", "f.ogd");
		edt(host::load);
		select(e -> "f.ogd".equals(e.getAttribute("objectid")));
		IStyledElementContext ctx = (IStyledElementContext) host.getSelected().getClientProperty("populatedContext");
		ITaskEditor ed = edt(() -> new ParamModTaskEditor().getTaskEditor(ctx, "params.setValue(0x3, 0, -2.5);", null));
		edt(() -> {
			frame.getContentPane().add(ed.getComponent(), BorderLayout.NORTH);
			frame.validate();
			return null;
		});
		// the value box shows the parameter's negative value, not the bottom of a range above zero
		find(JTextField.class, t -> "-2.50".equals(t.getText().trim()));
		assertEquals("params.setValue(0x3, 0, -2.5);", edt(() -> ed.getScriptResult().getScript()));
	}
}
