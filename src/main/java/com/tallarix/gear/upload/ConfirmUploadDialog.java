/*
 * Shows a confirmation dialog that summarizes a file about to be uploaded and records whether the
 * user chose to continue. Each constructor builds the title "Confirm upload to <target>" and an
 * info grid, built either from a local File (name, optional destination, size, modification date)
 * or from a FileUpload (name, content type, size, creation date, CRC). initWithInfo then wraps the
 * grid with Continue and Cancel buttons. Callers show the dialog and afterwards read isProceed.
 * Showing it again clears the earlier answer.
 */
package com.tallarix.gear.upload;

import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.uitools.AppDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ConfirmUploadDialog extends AppDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Only ProceedAction sets this to true; Cancel and Escape hide the dialog and leave it false.
	 */
	private boolean proceed = false;

	/**
	 * Shared by every constructor: puts the info grid above a centred button row, wires Enter and
	 * Escape, and fixes the size to the packed content.
	 */
	private void initWithInfo(JPanel infoPane) {
		JPanel content = new JPanel(new BorderLayout());
		JPanel mainPane = new JPanel(new BorderLayout());
		mainPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPane.add(infoPane, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel(new FlowLayout());
		JButton proceedButton = new JButton(" Continue ");
		proceedButton.addActionListener(new ProceedAction());
		buttonPane.add(proceedButton);
		JButton cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new CancelAction());
		buttonPane.add(cancelButton);
		content.add(mainPane, BorderLayout.CENTER);
		content.add(buttonPane, BorderLayout.SOUTH);
		setContentPane(content);
		// The listener is on the dialog itself, so Escape only hides it when the dialog holds key
		// focus; proceed stays false.
		addKeyListener(new EscapeMonitor());
		// Enter presses Continue, so Enter alone confirms the upload.
		getRootPane().setDefaultButton(proceedButton);
		// pack() runs before setResizable(false), so the fixed size is the size that fits the grid
		// and buttons.
		pack();
		setResizable(false);
	}

	/**
	 * c is only used to find the owning frame; a null destination leaves out the Destination row.
	 */
	public ConfirmUploadDialog(Component c, File info, String target,
			String destination) {
		super(JOptionPane.getFrameForComponent(c), new StringBuilder().append(
				"Confirm upload to ").append(target).toString(), true);
		initWithInfo(createInfoPane(info, destination));
	}

	public ConfirmUploadDialog(File info, String target, String destination) {
		super(new StringBuilder().append("Confirm upload to ").append(target)
				.toString(), true);
		initWithInfo(createInfoPane(info, destination));
	}

	public ConfirmUploadDialog(Component c, FileUpload info, String target) {
		super(JOptionPane.getFrameForComponent(c), new StringBuilder().append(
				"Confirm upload to ").append(target).toString(), true);
		initWithInfo(createInfoPane(info));
	}

	public ConfirmUploadDialog(FileUpload info, String target) {
		super(new StringBuilder().append("Confirm upload to ").append(target)
				.toString(), true);
		initWithInfo(createInfoPane(info));
	}

	/**
	 * Places one label/value row at gbc.gridy and then advances gridy, so the shared constraints
	 * must start at row 0 and rows appear in call order. A null value leaves the value cell empty
	 * but still uses up a row.
	 */
	private void addRow(JPanel panel, String varname, String value,
			GridBagConstraints gbc) {
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		JLabel label = new JLabel(varname);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc.gridx = 0;
		panel.add(label, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		if (value != null) {
			// The value is shown with a leading space, so "abc" is displayed as " abc".
			JTextField dfield = new JTextField(new StringBuilder().append(" ")
					.append(value).toString());
			// The background is read before setEditable(false) and put back afterwards, so the
			// read-only field keeps the colour it had while editable.
			Color c = dfield.getBackground();
			dfield.setEditable(false);
			dfield.setBackground(c);
			panel.add(dfield, gbc);
		}
		gbc.gridy++;
	}

	private JPanel createInfoPane(File info, String destination) {
		JPanel infoPane = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 10, 3, 10);
		addRow(infoPane, "File Name:", info.getName(), gbc);
		if (destination != null)
			addRow(infoPane, "Destination:", destination, gbc);
		// The length is shown in raw bytes, so a 2048-byte file reads "2048 (bytes)".
		addRow(infoPane,
				"Load Size:",
				new StringBuilder().append(Long.toString(info.length()))
						.append(" (bytes)").toString(), gbc);
		// Uses the default locale's date-time format. File.lastModified() returns 0 for a missing
		// file, which shows as the epoch.
		addRow(
				infoPane,
				"Modification Date:",
				SimpleDateFormat.getDateTimeInstance().format(
						new Date(info.lastModified())), gbc);
		return infoPane;
	}

	/**
	 * This variant has no Destination row, and it needs getCreationDate() to be non-null because
	 * toString() is called on it.
	 */
	private JPanel createInfoPane(FileUpload info) {
		JPanel infoPane = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 10, 3, 10);
		addRow(infoPane, "File Name:", info.getFilename(), gbc);
		addRow(infoPane, "File Type:", info.getContentType(), gbc);
		addRow(infoPane, "Load Size:",
				Integer.toString(info.getContentLength()), gbc);
		addRow(infoPane, "Creation Date:", info.getCreationDate().toString(),
				gbc);
		// The CRC is shown in lowercase hex with no padding, so 255 appears as "ff".
		addRow(infoPane, "CRC:", Integer.toHexString(info.getContentCrc()), gbc);
		return infoPane;
	}

	/**
	 * Clearing proceed each time the dialog is shown means a reused dialog never reports the
	 * previous answer.
	 */
	public void setVisible(boolean v) {
		if (v)
			proceed = false;
		super.setVisible(v);
	}

	public boolean isProceed() {
		return proceed;
	}

	private class ProceedAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			proceed = true;
			setVisible(false);
		}
	}

	private class CancelAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			setVisible(false);
		}
	}

	private class EscapeMonitor implements KeyListener {
		public void keyPressed(KeyEvent ke) {
			if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
				setVisible(false);
		}

		public void keyTyped(KeyEvent ke) {
		}

		public void keyReleased(KeyEvent ke) {
		}
	}
}
