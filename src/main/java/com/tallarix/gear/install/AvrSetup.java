/*
 * Swing panel that collects the install settings (script, hex file, com port, hardware type,
 * product code and serial number) and restores them from a properties file when it is built. When
 * Install is pressed, it saves the settings and then runs the script through CommandRunner with
 * the six values as its command line. The result is shown in a text dialog. main schedules
 * createAndShowGUI on the event dispatch thread, which builds and centres the frame around this
 * panel.
 */
package com.tallarix.gear.install;

import com.tallarix.gear.uitools.AppDialog;
import com.tallarix.gear.uitools.TextViewDialog;
import com.tallarix.gear.util.WildcardFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Interactive utility for loading the boot loader into the AVR.
 *
 */
public class AvrSetup extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Read only by createAndShowGUI; when true, the platform look and feel is tried before the
	 * frame is built.
	 */
	private static boolean useSystemLookAndFeel = true;
	/**
	 * A relative name, so the settings are read from and written to the process working directory.
	 */
	private static final String settingsFile = "avrsetup.properties";
	/**
	 * Keys of the properties file; loadSettings and saveSettings must use the same tag for each
	 * field or saved values will not come back.
	 */
	private static final String DIRECTORY_TAG = "SearchDirectory";
	private static final String INSTALL_TAG = "InstallScript";
	private static final String HEXFILE_TAG = "BootLoaderFile";
	private static final String COMPORT_TAG = "ComPort";
	private static final String HARDWARE_TAG = "HardwareType";
	private static final String PRODUCT_TAG = "ProductCode";
	private static final String SERIALNUM_TAG = "SerialNumber";

	/**
	 * Defaults shown until loadSettings replaces them with saved values.
	 */
	private String installScript = "avrtest.bat";
	private String hexfileName = "bootavr.hex";
	private String searchDir = ".";

	private String comportChoices[] = { "COM1", "COM2", "COM3", "COM4" };
	private String hardwareTypes[] = { "8220-001", "8201-001", "8203-001", "8310-011" };
	private String productTypes[] = { "MFC-8310", "SEA-8203", "SFS-8221", "SRA-8201", "UDC-8225" };

	private JComboBox comportSelector;
	private JComboBox hardwareSelector;
	private JComboBox productSelector;
	private JTextField sernumSelector;
	/**
	 * Built by field initialisers, so they already exist when the constructor's loadSettings
	 * writes saved text into them.
	 */
	private JTextField scriptSelector = new JTextField(installScript);
	private JTextField hexfileSelector = new JTextField(hexfileName);

	/**
	 * The selectors are created before loadSettings so saved values can be applied to them, and
	 * before createMainPanel so the panel shows the restored values.
	 */
	public AvrSetup() {
		super(new BorderLayout());
		comportSelector = new JComboBox(comportChoices);
		hardwareSelector = new JComboBox(hardwareTypes);
		productSelector = new JComboBox(productTypes);
		sernumSelector = new JTextField("123456-001");
		loadSettings();
		JPanel mainPanel = createMainPanel();
		add(mainPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton installButton = new JButton("Install");
		installButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				doInstall();
			}
		});
		buttonPanel.add(installButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Lays out one grid row: a right-aligned label in column 0 with no extra width, then item and
	 * the optional item2 in columns 1 and 2, which share the spare width. gridy is advanced at the
	 * end, so gbc is shared state and the calls must run in display order.
	 */
	private void addRow(JPanel panel, String name, JComponent item, JComponent item2, GridBagConstraints gbc) {
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		JLabel label = new JLabel(name);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		gbc.gridx = 0;
		panel.add(label, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		panel.add(item, gbc);
		if (item2 != null) {
			gbc.gridx++;
			gbc.weightx = 1;
			panel.add(item2, gbc);
		}
		gbc.gridy++;
	}

	private void addRow(JPanel panel, String name, JComponent item, GridBagConstraints gbc) {
		addRow(panel, name, item, null, gbc);
	}

	/**
	 * Inserts an empty 250x5 panel across columns 0 and 1 as a vertical gap; it leaves gridwidth
	 * at 2, which the next addRow resets to 1.
	 */
	private void addSpacer(JPanel panel, GridBagConstraints gbc) {
		gbc.weightx = 0;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(250, 5));
		panel.add(spacer, gbc);
		gbc.gridy++;
	}

	private JPanel createMainPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		// One constraints object is passed through every addRow and addSpacer call; gridy starts
		// at 0 and each call moves it down one row, giving rows 0 to 6.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 5, 3, 5);
		JButton scriptButton = new JButton("Change");
		scriptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				findInstallScript();
			}
		});
		JButton hexfileButton = new JButton("Change");
		hexfileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				findHexFile();
			}
		});
		addRow(panel, "Install Script", scriptSelector, scriptButton, gbc);
		addRow(panel, "Boot Loader Hex File", hexfileSelector, hexfileButton, gbc);
		addRow(panel, "ComPort", comportSelector, gbc);

		addSpacer(panel, gbc);

		addRow(panel, "Hardware Type:", hardwareSelector, gbc);
		addRow(panel, "Product Code:", productSelector, gbc);
		addRow(panel, "Serial Number:", sernumSelector, gbc);
		return panel;
	}

	private void doInstall() {
		// The order is fixed: index 0 is the program to run, and com port, hex file, hardware
		// type, serial number and product code follow as its positional arguments.
		String args[] = new String[6];
		args[0] = scriptSelector.getText();
		args[1] = comportSelector.getSelectedItem().toString();
		args[2] = hexfileSelector.getText();
		args[3] = hardwareSelector.getSelectedItem().toString();
		args[4] = sernumSelector.getText().trim();
		// A blank serial number becomes "0", and the trimmed value is written back to the field so
		// the saved settings match what is run; for example "  " becomes "0".
		if (args[4].length() < 1) {
			args[4] = "0";
		}
		sernumSelector.setText(args[4]);
		args[5] = productSelector.getSelectedItem().toString();

		// Saved before running, so the choices persist even if the install fails or throws.
		saveSettings();

		// exec blocks until the command ends. A non-zero exit code goes into the dialog title, so
		// rc 2 gives "Installation failed, rc = 2", while a launch error or a cancel arrives as an
		// exception and shows a warning box.
		try {
			CommandRunner cr = new CommandRunner();
			int rc = cr.exec(args);
			String title;
			if (rc == 0) {
				title = "Installation complete";
			} else {
				title = "Installation failed, rc = " + rc;
			}
			TextViewDialog.display(title, cr.getOutput());
		} catch (Exception any) {
			JOptionPane.showMessageDialog(this, "Installation failed: " + any.getMessage(), "Install",
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Opens a single-file chooser in searchDir. On approval, searchDir moves to the chosen file's
	 * folder for the next chooser, and the field gets the canonical path, or the absolute path if
	 * canonicalisation throws. Cancelling changes nothing.
	 */
	private void findInstallScript() {
		JFileChooser chooser = new JFileChooser(searchDir);
		chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());

		// Added last, so this filter is the active one when the dialog opens.
		chooser.addChoosableFileFilter(new WildcardFileFilter("Batch files", "*.bat", false));

		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			String parentDirectory = selectedFile.getParent();
			if (parentDirectory != null) {
				searchDir = parentDirectory;
			}
			String fileName = selectedFile.getAbsolutePath();
			try {
				fileName = selectedFile.getCanonicalPath();
			} catch (Exception any) {
			}
			scriptSelector.setText(fileName);
		}
	}

	/**
	 * Same flow as findInstallScript but for .hex files and the hex file field; both share
	 * searchDir, so either chooser opens where the other last picked.
	 */
	private void findHexFile() {
		JFileChooser chooser = new JFileChooser(searchDir);
		chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());

		chooser.addChoosableFileFilter(new WildcardFileFilter("HEX files", "*.hex", false));

		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			String parentDirectory = selectedFile.getParent();
			if (parentDirectory != null) {
				searchDir = parentDirectory;
			}
			String fileName = selectedFile.getAbsolutePath();
			try {
				fileName = selectedFile.getCanonicalPath();
			} catch (Exception any) {
			}
			hexfileSelector.setText(fileName);
		}
	}

	/**
	 * Any error while reading leaves the properties empty, so every field keeps its default. Text
	 * paths are applied only when non-empty, and the search directory only when it names an
	 * existing directory.
	 */
	private void loadSettings() {
		//First, assume current directory
		File currDir = new File(".");
		try {
			currDir = new File(currDir.getCanonicalPath());
		} catch (Exception any) {
		}

		//Now get install dir from properties
		Properties properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(settingsFile);
			properties.load(fis);
			fis.close();
			// Clearing the reference after a successful close keeps the finally block from closing
			// the stream a second time.
			fis = null;
		} catch (Exception any) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception any) {
				}
			}
		}

		//Load saved settings

		String prop = properties.getProperty(DIRECTORY_TAG);
		if (prop != null && prop.length() > 0) {
			File file = new File(prop);
			if (file.isDirectory()) {
				searchDir = prop;
			}
		}

		prop = properties.getProperty(INSTALL_TAG);
		if (prop != null && prop.length() > 0) {
			scriptSelector.setText(prop);
		}

		prop = properties.getProperty(HEXFILE_TAG);
		if (prop != null && prop.length() > 0) {
			hexfileSelector.setText(prop);
		}

		prop = properties.getProperty(COMPORT_TAG);
		// Applied even when empty; a value that is not among the choices leaves the current
		// selection as it is, because the boxes are not editable.
		if (prop != null) {
			comportSelector.setSelectedItem(prop);
		}

		prop = properties.getProperty(HARDWARE_TAG);
		if (prop != null) {
			hardwareSelector.setSelectedItem(prop);
		}

		prop = properties.getProperty(PRODUCT_TAG);
		if (prop != null) {
			productSelector.setSelectedItem(prop);
		}

		prop = properties.getProperty(SERIALNUM_TAG);
		if (prop != null) {
			sernumSelector.setText(prop);
		}

	}

	/**
	 * Rewrites the whole file with all seven settings each time; a write failure is ignored, so
	 * the install still goes ahead.
	 */
	private void saveSettings() {
		Properties prop = new Properties();
		prop.put(DIRECTORY_TAG, searchDir);
		prop.put(INSTALL_TAG, scriptSelector.getText());
		prop.put(COMPORT_TAG, comportSelector.getSelectedItem().toString());
		prop.put(HEXFILE_TAG, hexfileSelector.getText());
		prop.put(HARDWARE_TAG, hardwareSelector.getSelectedItem().toString());
		prop.put(PRODUCT_TAG, productSelector.getSelectedItem().toString());
		prop.put(SERIALNUM_TAG, sernumSelector.getText());

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(settingsFile);
			prop.store(fos, "Avr boot installation settings");
			fos.close();
			fos = null;
		} catch (Exception any) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception any) {
				}
			}
		}
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event dispatch thread.
	 */
	private static void createAndShowGUI() {
		// On failure the default look and feel stays and only a message goes to stderr.
		if (useSystemLookAndFeel) {
			try {
				UIManager.setLookAndFeel(
						UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				System.err.println("Couldn't use system look and feel.");
			}
		}

		//Make sure we have nice window decorations.
		JFrame.setDefaultLookAndFeelDecorated(true);

		//Create and set up the window.
		JFrame frame = new JFrame("Avr Boot Installer");
		// Closing the window exits the process.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Set before the panel is built, so any AppDialog opened from the panel can use this frame
		// as its default owner.
		AppDialog.setDefaultOwner(frame);

		//Create and set up the content pane.
		AvrSetup newContentPane = new AvrSetup();
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);

		//Display the window.
		frame.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the packed frame; for example, a 1920x1080 screen and a 400x300 frame give the
		// location (760, 390).
		frame.setLocation((screenSize.width - frame.getWidth()) / 2, (screenSize.height - frame.getHeight()) / 2);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		// Defers all GUI construction to the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
}
