/*
 * Runs an external command while a dialog shows the command line and a Cancel button. exec starts
 * a worker thread, shows the dialog and waits for the worker to end. The worker waits until the
 * dialog is visible, runs the process, stores the exit code and output text or an IOException, and
 * then hides the dialog. Cancel or closing the window interrupts the worker, so the process is
 * destroyed and exec throws.
 */
package com.tallarix.gear.install;

import com.tallarix.gear.uitools.AppDialog;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class CommandRunner implements Runnable {
	private Thread thread;
	private AppDialog dialog;
	private IOException ioe;
	private int result;
	private String output;
	private boolean cancelled = false;
	private String args[];

	public int exec(String parray[]) throws IOException {
		args = parray;
		cancelled = false;
		createDialog();
		thread = new Thread(this);
		thread.start();
		dialog.setVisible(true);
		// Polls every 20 ms so the result fields are read only after the worker thread has ended.
		while (thread.isAlive()) {
			try {
				Thread.sleep(20);
			} catch (Exception any) {
			}
		}
		return getResult();
	}

	/**
	 * A stored launch, failure or cancel error is rethrown instead of returning the exit code.
	 */
	protected final int getResult() throws IOException {
		if (ioe != null) {
			throw ioe;
		}
		return result;
	}

	public String getOutput() {
		if (output != null) {
			return output;
		}
		return "";
	}

	private void createDialog() {
		String title = "Running " + args[0];
		dialog = new AppDialog(title, true);

		JPanel jp = new JPanel(new GridLayout(0, 1, 10, 10));
		jp.setBorder(new EmptyBorder(20, 20, 20, 20));

		StringBuffer sb = new StringBuffer();
		sb.append("    ");
		for (int ix = 0; ix < args.length; ix++) {
			sb.append(args[ix] + "  ");
		}
		sb.append("  ");

		JTextField statusField = new JTextField(sb.toString());
		jp.add(new JLabel("Command line:"));
		jp.add(statusField);
		jp.add(new JPanel());

		JPanel buttonPanel = new JPanel();

		JButton cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new CancelHandler());
		buttonPanel.add(cancelButton);

		JPanel content = new JPanel(new BorderLayout());
		content.add(jp, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);

		dialog.setContentPane(content);
		dialog.pack();
		dialog.addWindowListener(new CloseHandler());
	}

	protected void cancel() {
		cancelled = true;
		try {
			thread.interrupt();
		} catch (Exception any) {
		}
	}

	private void runTheProcess() {
		result = 0;
		ioe = null;
		Process proc = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			proc = runtime.exec(args);
			OutputMonitor monitor = new OutputMonitor(proc.getInputStream());
			new OutputMonitor(proc.getErrorStream());
			// This is the call that cancel interrupts; the interruption lands in the generic
			// catch, which destroys the process.
			result = proc.waitFor();
			output = monitor.getOutput();
		} catch (IOException anioe) {
			ioe = anioe;
		} catch (Exception any) {
			if (proc != null) {
				proc.destroy();
			}
			if (cancelled) {
				ioe = new IOException("Action cancelled by user");
			} else {
				ioe = new IOException(any.toString());
			}
		}
	}

	public void run() {
		// Waiting until the dialog shows keeps the later setVisible(false) from running before it
		// opens.
		while (!dialog.isVisible()) {
			try {
				Thread.sleep(20);
			} catch (Exception any) {
			}
		}
		runTheProcess();
		dialog.setVisible(false);
	}

	private class CloseHandler extends WindowAdapter {
		public void windowClosing(WindowEvent ev) {
			cancel();
		}
	}

	private class CancelHandler implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			cancel();
		}
	}

}
