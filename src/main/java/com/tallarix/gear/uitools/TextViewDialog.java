/*
 * Read-only text viewer dialog: the content sits in a non-editable text area inside a scroll pane
 * whose vertical scrollbar is always shown, and an OK button hides the dialog. The preferred
 * height is capped at 400 pixels so long text scrolls instead of growing the dialog. The static
 * display helper builds a modal instance and shows it.
 */
package com.tallarix.gear.uitools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class TextViewDialog extends AppDialog {
	
	private static final long serialVersionUID = 1L;

	public TextViewDialog(String title, String content, boolean modal) {
		super(title, modal);
		
		JPanel panel = new JPanel(new BorderLayout());
		
		JTextArea jta = new JTextArea(content);
		jta.setEditable(false);
		jta.setBorder(new EmptyBorder(2,3,2,3));
		
		JScrollPane jsp = new JScrollPane(jta);
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		panel.add(jsp, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		
		JButton closeButton = new JButton("  OK  ");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// OK only hides the dialog, so the same instance can be shown again.
				TextViewDialog.this.setVisible(false);
			}
		});
		buttonPanel.add(closeButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		// The size is measured before packing; content 900 px tall is cut to 400 px, with the
		// width kept, and the scroll pane takes up the rest.
		Dimension dim = panel.getPreferredSize();
		if (dim.height > 400) {
			dim.height = 400;
			panel.setPreferredSize(dim);
		}
		
		setContentPane(panel);
		pack();
	}
	
	public TextViewDialog(String title, String content) {
		this(title, content, true);
	}

	/**
	 * Uses the two-argument constructor, so the dialog is created with modal set to true.
	 */
	public static void display(String title, String content) {
		TextViewDialog tvd = new TextViewDialog(title, content);
		tvd.setVisible(true);
	}

}
