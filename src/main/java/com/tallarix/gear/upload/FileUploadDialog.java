/*
 * Runs an IFileSender on its own thread while a dialog shows the file name, size, progress and
 * status, and lets the user cancel. sendFile rebuilds the dialog contents, registers the dialog
 * with the sender through setDialog, starts the thread and shows the dialog. It then polls until
 * the thread ends and returns the sender's result string, rethrowing the sender's exception unless
 * the upload was cancelled. The sender calls the update methods from its own thread, so each one
 * passes its Swing work to the event dispatch thread. The progress bar switches between byte mode
 * (maximum = file length) and percent mode (maximum 100).
 */
package com.tallarix.gear.upload;

import com.tallarix.gear.uitools.AppDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FileUploadDialog extends AppDialog implements IFileUploadDialog {

	private static final long serialVersionUID = 1L;

	private Thread sendThread;
	/**
	 * Set only by cancel() and reset by each sendFile; while true, sendFile does not rethrow the
	 * sender's exception.
	 */
	private boolean cancelled = false;

	private StatusField statusField;
	private JLabel progressField;
	private JProgressBar progressBar;
	private JButton cancelButton;

	/**
	 * The sender's file length; it becomes the bar maximum whenever updateProgress switches back
	 * to byte mode.
	 */
	private int byteMax = 0;

	/**
	 * Tracks which maximum the bar has, so the maximum is changed only when the sender switches
	 * between percent and byte reporting.
	 */
	private boolean progressInPercentMode = false;

	private IFileSender sender;

	private String titleOverride = null;

	/**
	 * Hand-off slot that getStatus fills on the dispatch thread and then returns to the calling
	 * thread.
	 */
	private String statusStr;

	public FileUploadDialog(Component c) {
		this(c, "Uploading File");
	}

	public FileUploadDialog(Component c, String title) {
		super(JOptionPane.getFrameForComponent(c), title, true);

		titleOverride = title;
		addWindowListener(new CloseHandler());
	}

	public String sendFile(IFileSender send) throws IOException {

		// With the one-argument constructor and destination "Frame A", the title becomes
		// "Uploading File to Frame A".
		setTitle(new StringBuilder().append(
				(titleOverride != null) ? titleOverride : "Uploading file")
				.append(" to ").append(send.getDestination()).toString());
		sender = send;
		byteMax = sender.getFileLength();
		cancelled = false;
		progressInPercentMode = false;

		// Removes everything from the previous sendFile, so one dialog can be reused for several
		// uploads.
		getContentPane().removeAll();

		JPanel jp = new JPanel(new GridLayout(0, 1, 10, 10));

		jp.setBorder(new EmptyBorder(20, 20, 20, 20));

		JLabel filenameField = new JLabel(new StringBuilder().append(
				"Sending file:  ").append(send.getFileName()).toString());
		filenameField.setPreferredSize(new Dimension(250, 20));
		jp.add(filenameField);

		String byteString = new StringBuilder().append(send.getFileLength())
				.append(" bytes").toString();

		// A length of zero or less is shown as "unknown", though byteMax keeps the raw value; the
		// bar maximum is not taken below zero.
		if (send.getFileLength() <= 0) {
			byteString = "unknown";
		}
		JLabel sizeField = new JLabel(new StringBuilder().append("Total size:  ").append(
				byteString).toString());
		sizeField.setPreferredSize(new Dimension(250, 20));
		jp.add(sizeField);

		progressField = new JLabel("");
		progressField.setPreferredSize(new Dimension(250, 20));
		jp.add(progressField);

		progressBar = new JProgressBar(0, Math.max(0, byteMax));
		progressBar.setPreferredSize(new Dimension(250, 20));
		progressBar.setStringPainted(true);
		jp.add(progressBar);

		statusField = new StatusField();
		statusField.setPreferredSize(new Dimension(250, 20));
		jp.add(statusField);

		JPanel buttonPanel = new JPanel();
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new CancelHandler());
		buttonPanel.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout());
		content.add(jp, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(content);

		pack();

		// The dialog is registered before the thread starts, so the sender can report progress and
		// status from its first step.
		sender.setDialog(this);

		sendThread = new Thread(sender);
		sendThread.start();
		setVisible(true);

		// Waits for the sender thread by polling every 20 ms, whether or not setVisible returned
		// first; interruptions of this thread are ignored.
		while (sendThread.isAlive()) {
			try {
				Thread.sleep(20);
			} catch (Exception any) {
			}
		}

		// If the user cancelled, the return string is returned even when the sender failed.
		if ((sender.getException() != null) && (!isCancelled())) {
			throw sender.getException();
		}
		return sender.getReturnString();
	}

	/**
	 * A negative percent puts the bar into indeterminate "please wait..." mode. On the first
	 * percent update after byte mode, a value above 100 is clamped before the maximum drops to
	 * 100. For example, a bar at 5000 bytes receiving 40 is set to 40, and then its maximum
	 * becomes 100.
	 */
	public void updatePercent(int percent) {
		Runnable updateProg = new Runnable() {
			public void run() {
				if (percent >= 0) {
					progressBar.setString(null);
					progressBar.setIndeterminate(false);

					String progress = new StringBuilder().append("Percent complete:  ")
							.append(percent).append("%").toString();

					progressField.setText(progress);

					if (!progressInPercentMode) {
						progressInPercentMode = true;

						if (100 < progressBar.getValue()) {
							progressBar.setValue(percent);
						}

						progressBar.setMaximum(100);
					}

					progressBar.setValue(percent);
				} else {
					progressBar.setIndeterminate(true);
					progressBar.setString("please wait...");

					progressField.setText("");
				}
			}
		};
		// Called from the sender thread, the update is queued and this method returns before the
		// bar changes.
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(updateProg);
		else
			updateProg.run();
	}

	/**
	 * Mirror of updatePercent. Switching back from percent mode clamps the value to byteMax before
	 * the maximum is restored. A negative count shows the indeterminate wait state.
	 */
	public void updateProgress(int bytesSent) {
		Runnable updateProg = new Runnable() {
			public void run() {
				if (bytesSent >= 0) {
					progressBar.setString(null);
					progressBar.setIndeterminate(false);

					String progress = new StringBuilder().append("Bytes sent:  ")
							.append(bytesSent).toString();
					progressField.setText(progress);

					if (progressInPercentMode) {
						progressInPercentMode = false;

						if (byteMax < progressBar.getValue()) {
							progressBar.setValue(byteMax);
						}

						progressBar.setMaximum(byteMax);
					}

					progressBar.setValue(bytesSent);
				} else {
					progressBar.setString("please wait...");
					progressBar.setIndeterminate(true);

					progressField.setText("");
				}
			}
		};
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(updateProg);
		else
			updateProg.run();
	}

	/**
	 * invokeAndWait blocks the caller until the label has been read on the dispatch thread. If
	 * that fails, the exception is ignored and the previous statusStr is returned, which is null
	 * if none has been read yet.
	 */
	public String getStatus() {
		Runnable updateStatus = new Runnable() {
			public void run() {
				statusStr = statusField.getText();
			}
		};
		if (!SwingUtilities.isEventDispatchThread())
			try {
				SwingUtilities.invokeAndWait(updateStatus);
			} catch (Exception any) {
			}
		else {
			updateStatus.run();
		}
		return statusStr;
	}

	public void updateStatus(final String text) {
		Runnable updateStatus = new Runnable() {
			public void run() {
				statusField.setText(text);
			}
		};
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(updateStatus);
		else
			updateStatus.run();
	}

	public void setCancelEnabled(final boolean enable) {
		Runnable updateStatus = new Runnable() {
			public void run() {
				cancelButton.setEnabled(enable);
			}
		};
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(updateStatus);
		else
			updateStatus.run();
	}

	/**
	 * Off the dispatch thread the call is only queued, so it returns before the dialog actually
	 * appears or disappears.
	 */
	public void setVisible(final boolean visible) {
		Runnable runner = new Runnable() {
			public void run() {
				FileUploadDialog.super.setVisible(visible);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			runner.run();
		else
			SwingUtilities.invokeLater(runner);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Does nothing while the Cancel button is disabled. A sender that calls
	 * setCancelEnabled(false) therefore blocks both the button and window-close cancellation.
	 * Exceptions from the sender's cancel or from the interrupt are ignored.
	 */
	public void cancel() {
		if (cancelButton.isEnabled()) {
			cancelled = true;
			try {
				sender.cancel();

				sendThread.interrupt();
			} catch (Exception any) {
			}
		}
	}

	/**
	 * A label that also serves as a StatusListener; its updateStatus simply replaces the label
	 * text.
	 */
	private class StatusField extends JLabel implements StatusListener {
		private static final long serialVersionUID = 1L;

		private StatusField() {
		}

		public void updateStatus(String text) {
			setText(text);
		}
	}

	private class CancelHandler implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			cancel();
		}
	}

	/**
	 * Closing the window counts as pressing Cancel.
	 */
	private class CloseHandler extends WindowAdapter {
		public void windowClosing(WindowEvent ev) {
			cancel();
		}
	}
}
