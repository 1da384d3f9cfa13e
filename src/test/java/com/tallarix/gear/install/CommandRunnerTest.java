/*
 * Runs shell commands through CommandRunner. The tests check its exit code and captured standard
 * output, that clicking its dialog's Cancel button ends a long command with an IOException, and
 * that a large flood on standard error does not stall it. Each test has a 20 s timeout, so a hang
 * fails instead of blocking. The tests need sh and a display.
 */
package com.tallarix.gear.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * CommandRunner runs a command behind its modal dialog (needs a display), as AvrSetup's Install
 * does, and its Cancel button stops the command.
 */
public class CommandRunnerTest
{
	@Test(timeout = 20000)
	public void returnsExitCodeAndOutput() throws Exception
	{
		CommandRunner runner = new CommandRunner();
		// With sh -c, the word after the script becomes $0, so the script prints "programmed COM1"
		// and exits with 3.
		assertEquals(3, runner.exec(new String[] {"sh", "-c", "echo programmed $0; exit 3", "COM1"}));
		assertEquals("programmed COM1\n", runner.getOutput());
	}

	@Test(timeout = 20000)
	public void cancelStopsTheCommand() throws Exception
	{
		// Clicks the running dialog's Cancel button once it shows.
		Thread canceller = new Thread(() ->
		{
			try
			{
				// A one-element array lets the lambda running on the event thread hand the found
				// button back to this thread.
				final JButton[] cancel = new JButton[1];
				while (cancel[0] == null)
				{
					Thread.sleep(100);
					// Window and component lookups run on the event thread; the loop retries every
					// 100 ms until a showing window has the button.
					SwingUtilities.invokeAndWait(() ->
					{
						for (Window window : Window.getWindows())
						{
							if (window.isShowing() && cancel[0] == null)
							{
								// The label must match exactly, spaces included.
								cancel[0] = findButton(window, " Cancel ");
							}
						}
					});
				}
				SwingUtilities.invokeLater(cancel[0]::doClick);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		canceller.start();
		try
		{
			// exec makes sleep replace the shell, so stopping the process stops the sleep itself;
			// 30 s is longer than the test timeout, so only the cancel lets this pass.
			new CommandRunner().exec(new String[] {"sh", "-c", "exec sleep 30"});
			fail("not cancelled");
		}
		catch (IOException e)
		{
			assertEquals("Action cancelled by user", e.getMessage());
		}
		canceller.join();
	}

	private static JButton findButton(Container container, String text)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JButton && text.equals(((JButton) component).getText()))
			{
				return (JButton) component;
			}
			if (component instanceof Container)
			{
				JButton button = findButton((Container) component, text);
				if (button != null)
				{
					return button;
				}
			}
		}
		return null;
	}

	@Test(timeout = 20000)
	public void commandWithMuchErrorOutputFinishes() throws Exception
	{
		CommandRunner runner = new CommandRunner();
		// 200000 bytes go to standard error while standard output gets only "done", which is all
		// getOutput must return.
		assertEquals(0, runner.exec(new String[] {"sh", "-c", "head -c 200000 /dev/zero >&2; echo done"}));
		assertEquals("done\n", runner.getOutput());
	}
}
