/*
 * Loads a panel XML through PanelHost on the Swing thread, then checks what the widget and webget
 * tags were built into. The first test expects three things: the local descriptor's param value
 * shows up inside the "box" widget, the non-local descriptor lands in the shared global registry,
 * and the webget finishes loading page.html within 15 seconds. The second test sets disable-javafx
 * and expects a "disabled" label where the webget would be. load() sets the host field, and
 * tearDown() closes that host.
 */
package com.tallarix.gear.style.elementfactories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.util.FXWidgetSwing;
import com.tallarix.standin.PanelHost;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/** Widgets (descriptors in the local and global registries) and webgets built in a panel. */
public class WidgetElementFactoryTest
{
	/**
	 * The temp directory is made per test instance, so each test method writes its panel.xml and
	 * page.html into a fresh directory.
	 */
	private final File dir = Files.createTempDirectory("widgets").toFile();
	private PanelHost host;

	/**
	 * The constructor exists only to declare throws Exception, since the field initializer's
	 * createTempDirectory can throw IOException.
	 */
	public WidgetElementFactoryTest() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
		// Cleared so that disable-javafx from one test cannot change how the webget is built in
		// the next test.
		System.clearProperty("disable-javafx");
		SwingUtilities.invokeAndWait(host::close);
		// File.delete() on a directory fails while it still holds files, so the files are deleted
		// first.
		for (File f : dir.listFiles())
		{
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void widgetsAndWebgetOnJavaFX() throws Exception
	{
		// Selects JavaFX's software renderer, so the webget can load without a graphics pipeline.
		System.setProperty("prism.order", "sw");
		// The webget's relative url page.html needs a file next to panel.xml to load.
		Files.write(new File(dir, "page.html").toPath(), "<html><body>page</body></html>".getBytes());
		// Param 0x1 holds the STRING "in widget". The local-box descriptor places that param, and
		// its widget gets id "box". shared-box omits local='true'.
		IStyledElementContext ctx = load("<abs contexttype='opengear'><meta><params><param oid='0x1' access='1' name='T' type='STRING' maxlength='9' value='in widget'/></params></meta>"
				+ "<widgetdescriptor id='local-box' local='true'><oglml><abs><param oid='0x1' name='T'/></abs></oglml></widgetdescriptor>"
				+ "<widgetdescriptor id='shared-box'><oglml><abs/></oglml></widgetdescriptor>"
				+ "<widget widgetid='local-box' id='box'/><webget id='web' url='page.html'/></abs>");
		assertEquals("in widget", text(ctx.getElementsById("box").iterator().next()));
		assertNotNull(GlobalWidgetRegistry.getSharedRegistry().getWidgetDescriptor("shared-box"));
		FXWidgetSwing web = (FXWidgetSwing) ctx.getElementsById("web").iterator().next();
		// Polls every 100 ms, for at most 15000 ms, because the page loads off the calling thread.
		long end = System.currentTimeMillis() + 15000;
		while (!web.isLoaded() && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		assertTrue(web.isLoaded());
	}

	@Test
	public void webgetWithJavaFXDisabled() throws Exception
	{
		System.setProperty("disable-javafx", "true");
		IStyledElementContext ctx = load("<abs contexttype='opengear'><webget id='web' url='page.html'/></abs>");
		assertEquals("disabled", ((JLabel) ctx.getElementsById("web").iterator().next()).getText());
	}

	/** The text of the first text field inside the component. */
	private static String text(Object comp)
	{
		// Depth-first search that returns the first text component's text, or null when the tree
		// has none.
		if (comp instanceof JTextComponent)
		{
			return ((JTextComponent) comp).getText();
		}
		if (comp instanceof Container)
		{
			for (Component c : ((Container) comp).getComponents())
			{
				String t = text(c);
				if (t != null)
				{
					return t;
				}
			}
		}
		return null;
	}

	private IStyledElementContext load(String xml) throws Exception
	{
		File panel = new File(dir, "panel.xml");
		Files.write(panel.toPath(), xml.getBytes());
		host = new PanelHost(panel);
		// host.load() runs on the Swing thread, and its checked exceptions are wrapped.
		// invokeAndWait then rethrows them wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				host.load();
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		// The elements by id are looked up in the first sub-context of the host's context.
		return ((AbstractStyledElementContext) host.getContext()).getSubContexts()[0];
	}
}
