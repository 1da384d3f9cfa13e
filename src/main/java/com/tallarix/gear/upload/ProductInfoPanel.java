/*
 * Shows five product attributes as labelled text fields in a two-column grid and fills them from a
 * ProductInfoResponse. The constructor builds the rows once, and updateInfo can then be called any
 * number of times to overwrite the text shown.
 */
package com.tallarix.gear.upload;

import com.tallarix.gear.ogp.ProductInfoResponse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel that displays product infomation.
 *
 */
public class ProductInfoPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JTextField supplierNameField = new JTextField(" ");

    private JTextField serialNumberField = new JTextField(" ");

    private JTextField hardwareCodeField = new JTextField(" ");

    private JTextField productCodeField = new JTextField(" ");

    private JTextField productNameField = new JTextField(" ");

    public ProductInfoPanel() {
        super(new GridBagLayout());
        layoutPanel();
    }

    /**
     * Puts the right-aligned label in column 0 with no spare width and the field in column 1
     * taking all spare width. It then advances gridy, so callers must pass one shared constraints
     * object for successive rows to stack.
     */
    private void addRow(String name, JTextField field,
                        GridBagConstraints gbc) {
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        JLabel label = new JLabel(name);
        label.setHorizontalAlignment(JLabel.RIGHT);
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

        addRow("Supplier Name:", supplierNameField, gbc);
        // Rows appear in call order, so Hardware Type is second on screen.
        addRow("Hardware Type:", hardwareCodeField, gbc);
        addRow("Serial Number:", serialNumberField, gbc);
        addRow("Product Code:", productCodeField, gbc);
        addRow("Product Name:", productNameField, gbc);
    }

    /**
     * Replaces the text of all five fields, and a null info throws before any field changes.
     */
    public void updateInfo(ProductInfoResponse info) {
        supplierNameField.setText(info.getSupplierName());
        hardwareCodeField.setText(info.getHardwareCode());
        serialNumberField.setText(info.getSerialNumber());
        productCodeField.setText(info.getProductCode());
        productNameField.setText(info.getProductName());
    }
}
