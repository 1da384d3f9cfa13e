/*
 * Loads a panel XML through PanelHost on the event thread and checks the ogscript running in it.
 * The first test covers an onload script that reads, sets and creates params, and a button task
 * that sets a value through a multi-set and then renames and hides elements by id. It also covers
 * direct evaluation against the context and the templates offered for the params object. A second
 * test checks that a failing script call reaches debug message listeners. Each test writes its
 * panel to a temp file, and tearDown closes the host and deletes that file.
 */
package com.tallarix.gear.ogscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugMessageReporter;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.standin.PanelHost;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** ogscript in a panel: the "ogscript" and "params" objects in an onload script and a button's task. */
public class OGScriptCommandsTest
{
	/**
	 * Two writable params: 0x1, a string, and 0x2, an INT32 shown as a button with one choice, key
	 * 1, labelled Press.
	 */
	private static final String PARAMS = "<meta><params><param oid='0x1' access='1' name='Message' type='STRING' maxlength='64' value=''/>"
			+ "<param oid='0x2' access='1' name='Press' type='INT32' value='0' widget='button' constrainttype='INT_CHOICE'><constraint key='1'>Press</constraint></param></params></meta>";

	/**
	 * Set by load and used by tearDown.
	 */
	private File panel;
	private PanelHost host;

	@After
	public void tearDown() throws Exception
	{
		// Closes the host on the event thread, where it was loaded.
		SwingUtilities.invokeAndWait(host::close);
		panel.delete();
	}

	@Test
	public void onloadAndButtonScripts() throws Exception
	{
		IStyledElementContext ctx = load("<abs contexttype='opengear'>" + PARAMS
				+ "<ogscript handles='onload'>params.setValue('0x1', 0, 'Loaded ' + params.getValue('0x2', 0));"
				+ "params.createParam({oid: '0x10', name: 'Made', type: 'STRING', value: 'new'});</ogscript>"
				+ "<param oid='0x1' name='Message' id='message'/>"
				+ "<param oid='0x2' id='press'><task>var m = params.createMultiSet(); m.setValue('0x1', 0, 'Pressed'); m.execute();"
				+ "ogscript.rename('message', 'Renamed'); ogscript.hide('press');</task></param></abs>");
		ParamTable params = ((DevicePageContext) ctx).getDevice().getParams();
		// The onload script read 0x2 as 0 and wrote "Loaded 0" into 0x1 before load returned.
		assertEquals("Loaded 0", params.get(OIDUtils.getFrom(1)).getValue(0));
		// A param created by onload must be readable by a script evaluated later in the same
		// context.
		SwingUtilities.invokeAndWait(() -> assertEquals("new", String.valueOf(OGScriptElementFactory.evaluate(ctx, "return String(params.getValue('0x10', 0));", "t", null, null))));
		// Clicking the button runs its task, whose change arrives later, so the loop below polls
		// for up to 5 s.
		SwingUtilities.invokeAndWait(() -> find(ctx, "press", AbstractButton.class).doClick());
		long end = System.currentTimeMillis() + 5000;
		while (!"Pressed".equals(params.get(OIDUtils.getFrom(1)).getValue(0)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		// Checked on the event thread once the poll ends; the poll also ends at 5 s, so the first
		// assertion fails if the task never ran.
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Pressed", params.get(OIDUtils.getFrom(1)).getValue(0));
			assertEquals("Renamed", find(ctx, "message", JLabel.class).getText());
			assertFalse(find(ctx, "press", AbstractButton.class).isVisible());
		});
		// The first template group for the params object must offer a "Set a value" entry.
		Object[] templates = (Object[]) new ParamGlobalObjectFactory().getGlobalScriptTemplates("params", ctx);
		assertTrue(((Map<?, ?>) templates[0]).containsKey("Set a value"));
	}

	@Test
	public void scriptErrorIsReported() throws Exception
	{
		List<String> messages = new CopyOnWriteArrayList<String>();
		// Debug info is started so that a reporter exists to take the listener, and it is stopped
		// again in finally.
		DebugInfoFactory.startDebugInfo();
		((IDebugMessageReporter) DebugInfoFactory.getDebugInfo()).addDebugMessageListener(messages::add);
		try
		{
			// Calls an undefined function so the onload script fails; the test waits up to 5 s for
			// any message and asserts it names that function.
			load("<abs contexttype='opengear'>" + PARAMS + "<ogscript handles='onload'>params.noSuchCommand();</ogscript></abs>");
			long end = System.currentTimeMillis() + 5000;
			while (messages.isEmpty() && System.currentTimeMillis() < end)
			{
				Thread.sleep(50);
			}
			assertTrue(messages.toString(), messages.toString().contains("noSuchCommand"));
		}
		finally
		{
			DebugInfoFactory.stopDebugInfo();
		}
	}

	/**
	 * Returns the first element with that id that is of the wanted type, or null.
	 */
	private static <T> T find(IStyledElementContext ctx, String id, Class<T> type)
	{
		for (Object o : ctx.getElementsById(id))
		{
			if (type.isInstance(o))
			{
				return type.cast(o);
			}
		}
		return null;
	}

	/** Loads the panel through the host and returns its opengear context. */
	private IStyledElementContext load(String xml) throws Exception
	{
		panel = File.createTempFile("panel", ".xml");
		Files.write(panel.toPath(), xml.getBytes());
		host = new PanelHost(panel);
		// Loading runs on the event thread; a checked exception is wrapped so that invokeAndWait
		// passes it on.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				Component[] comps = host.load();
				// The panel's root must yield exactly one component.
				assertEquals(1, comps.length);
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		return ((AbstractStyledElementContext) host.getContext()).getSubContexts()[0];
	}
}
