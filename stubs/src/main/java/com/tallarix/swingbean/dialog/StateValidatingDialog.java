// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog around a content component. Before the accepting button (OK, or the single close
 * button) closes it, the content's InputVerifier must accept the content, and content that is an
 * IStateValidator (and the extra validator, if given) must report no state message; otherwise
 * the dialog stays open, showing the message. Cancel closes without checks.
 */
public class StateValidatingDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JComponent content;
	private final IStateValidator extraValidator;
	private final boolean hasCancel;
	private boolean accepted = false;

	protected StateValidatingDialog(Window owner, JComponent content, String title, String cancelText, String okText,
			Dimension size, IStateValidator extraValidator)
	{
		super(owner, title == null ? "" : title, ModalityType.APPLICATION_MODAL);
		this.content = content;
		this.extraValidator = extraValidator;
		this.hasCancel = cancelText != null;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(okText);
		ok.addActionListener(e -> accept());
		buttons.add(ok);
		if (hasCancel)
		{
			JButton cancel = new JButton(cancelText);
			cancel.addActionListener(e -> cancel());
			buttons.add(cancel);
		}
		JPanel main = new JPanel(new BorderLayout());
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		main.add(content, BorderLayout.CENTER);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeRequested();
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
		getRootPane().getActionMap().put("closeDialog", new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				closeRequested();
			}
		});

		if (size != null)
		{
			main.setPreferredSize(size);
		}
		pack();
		setLocationRelativeTo(owner);
	}

	/** Window close or Escape: cancels when there is a cancel button, otherwise acts as the close button. */
	private void closeRequested()
	{
		if (hasCancel)
		{
			cancel();
		}
		else
		{
			accept();
		}
	}

	/**
	 * @return true when the content may be accepted; shows the reason otherwise
	 */
	protected boolean validateState()
	{
		InputVerifier verifier = content.getInputVerifier();
		if (verifier != null && !verifier.verify(content))
		{
			return false;
		}
		String message = null;
		if (content instanceof IStateValidator)
		{
			message = ((IStateValidator) content).getStateMessage();
		}
		if (message == null && extraValidator != null)
		{
			message = extraValidator.getStateMessage();
		}
		if (message != null)
		{
			JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	private void accept()
	{
		if (!validateState())
		{
			return;
		}
		accepted = true;
		close();
	}

	private void cancel()
	{
		accepted = false;
		close();
	}

	private void close()
	{
		setVisible(false);
		getContentPane().remove(content);
		dispose();
	}

	public boolean isAccepted()
	{
		return accepted;
	}

	private static Window windowOf(Component owner)
	{
		if (owner == null)
		{
			return null;
		}
		return owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
	}

	/**
	 * Shows content with one closing button (e.g. "Done"), which closes only once the content
	 * validates.
	 */
	public static void showDialog(Component owner, JComponent content, String title, String closeText)
	{
		StateValidatingDialog d = new StateValidatingDialog(windowOf(owner), content, title, null, closeText, null, null);
		d.setVisible(true);
	}

	/**
	 * Shows content with cancel and OK buttons.
	 *
	 * @param size preferred size of the dialog's content area, or null to fit the content
	 * @return true if closed with OK
	 */
	public static boolean showDialog(Component owner, JComponent content, String title, String cancelText, String okText, Dimension size)
	{
		return showDialog(owner, content, title, cancelText, okText, size, null);
	}

	/**
	 * As showDialog(owner, content, title, cancelText, okText, size), with a further validator
	 * that must also report no state message (may be null).
	 */
	public static boolean showDialog(Component owner, JComponent content, String title, String cancelText, String okText, Dimension size,
			IStateValidator validator)
	{
		StateValidatingDialog d = new StateValidatingDialog(windowOf(owner), content, title, cancelText, okText, size, validator);
		d.setVisible(true);
		return d.isAccepted();
	}
}
