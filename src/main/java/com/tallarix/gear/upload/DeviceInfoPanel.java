/*
 * Lays out a five-row grid that pairs right-aligned labels with text fields holding product and
 * version details. Both updateInfo overloads overwrite all five fields and never change the
 * labels. One reads a ProductInfoResponse and the other a SoftwareVersionInfo.
 */
package com.tallarix.gear.upload;

import com.tallarix.gear.ogp.ProductInfoResponse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DeviceInfoPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Each field starts with a single space rather than being empty until updateInfo fills it.
	 */
	private JTextField productNameField = new JTextField(" ");
	private JTextField mainSoftwareField = new JTextField(" ");
	private JTextField mainFirmwareField = new JTextField(" ");
	private JTextField optionSoftwareField = new JTextField(" ");
	private JTextField optionFirmwareField = new JTextField(" ");
	private JLabel productNameLabel = new JLabel("Product Name:");
	private JLabel mainSoftwareLabel = new JLabel("Software Version:");
	private JLabel mainFirmwareLabel = new JLabel("Firmware Version:");
	private JLabel optionSoftwareLabel = new JLabel("Option Software:");
	private JLabel optionFirmwareLabel = new JLabel("Option Firmware:");

	public DeviceInfoPanel() {
		super(new GridBagLayout());
		layoutPanel();
	}

	/**
	 * Same row scheme as the confirm dialog: the label goes in column 0 with no stretch and the
	 * field in column 1 with weightx 1. The shared gbc.gridy is then advanced to the next row.
	 */
	private void addRow(JLabel label, JTextField field, GridBagConstraints gbc) {
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc.gridx = 0;
		add(label, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		add(field, gbc);
		gbc.gridy++;
	}

	private void layoutPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 5, 3, 5);
		addRow(productNameLabel, productNameField, gbc);
		addRow(mainSoftwareLabel, mainSoftwareField, gbc);
		addRow(mainFirmwareLabel, mainFirmwareField, gbc);
		addRow(optionSoftwareLabel, optionSoftwareField, gbc);
		addRow(optionFirmwareLabel, optionFirmwareField, gbc);
	}

	/**
	 * The labels are fixed, so these values appear under them as follows: hardware code under
	 * "Software Version", serial number under "Firmware Version", product code under "Option
	 * Software" and supplier name under "Option Firmware".
	 */
	public void updateInfo(ProductInfoResponse info) {
		productNameField.setText(info.getProductName());
		mainSoftwareField.setText(info.getHardwareCode());
		mainFirmwareField.setText(info.getSerialNumber());
		optionSoftwareField.setText(info.getProductCode());
		optionFirmwareField.setText(info.getSupplierName());
	}

	public void updateInfo(SoftwareVersionInfo info) {
		productNameField.setText(info.getProductName());
		mainSoftwareField.setText(info.getMainSoftware());
		mainFirmwareField.setText(info.getMainFirmware());
		optionSoftwareField.setText(info.getOptionSoftware());
		optionFirmwareField.setText(info.getOptionFirmware());
	}
}
