package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.uitools.AppDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class AddFrameDialog extends AppDialog {

	private static final long serialVersionUID = 1L;

	private static final String[] DEFAULT_PORTS = {"5253", "6666"};

	public static final int CONNECTION_TYPE_LOCAL=0;
	public static final int CONNECTION_TYPE_IP=1;
	public static final int CONNECTION_TYPE_SLP=2;
	public static final int CONNECTION_TYPE_FILE=3;


	private boolean proceed = false;

	private JRadioButton localButton, remoteButton;

	private JTextField frameNameField, addressField;

	private JComboBox portField;

	private DetectedFrameList detectedFrameList;

	private JTabbedPane tabPane;

	private boolean localOk = false;
	private boolean fileOk = false;

	/**
	 * Constuct a new add frame dialog to add a new frame.
	 *
	 * @param frameName The frame name to pre-populate in the frame name field.
	 * @param settings The current list of dashboard settings which is used for
	 * determining the list of automatically detected frames.
	 * @param localOk If true then the "local" connection type radio button will
	 * be enabled.
	 */
	public AddFrameDialog(String frameName, DashboardSettings settings, boolean localOk, boolean fileOk) {
		this(frameName, settings, "", DEFAULT_PORTS, false, localOk, fileOk);
	}
	private JTextField filePath;

	private JPanel makeFilePane(){
		JPanel fillPanel = new JPanel();
		JPanel retPanel = new JPanel(new BorderLayout());
		JPanel fileSelect = new JPanel(new BorderLayout());
		final JFileChooser jfc = new JFileChooser();
		filePath = new JTextField();
		JButton button = new JButton("Browse...");
		fileSelect.add(filePath,BorderLayout.CENTER);
		fileSelect.add(button,BorderLayout.EAST);
		button.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				int option = jfc.showOpenDialog(AddFrameDialog.this);
				if(option != JFileChooser.CANCEL_OPTION){
					filePath.setText(jfc.getSelectedFile().getAbsolutePath());
				}
			}
		});
		retPanel.add(fileSelect,BorderLayout.NORTH);
		retPanel.add(fillPanel,BorderLayout.CENTER);
		return retPanel;
	}
	/**
	 * Construct a new add frame dialog.
	 *
	 * @param frameName The frame name to pre-populate in the frame name field.
	 * @param settings The current list of dashboard settings which is used for
	 * determining the list of automatically detected frames.
	 * @param ipAddress The IP Address to pre-populate in the IP address field.
	 * @param port An array of port values which will be listed in & pre-defined
	 * for the port combo box.
	 * @param readOnly Read only flag; not used by this dialog.
	 * @param localOk If true then the "local" connection type radio button will
	 * be enabled.
	 */
	public AddFrameDialog(String frameName, DashboardSettings settings, String ipAddress, String[] port, boolean readOnly, boolean localOk, boolean fileOk) {
		super("Add Frame", true);
		this.fileOk = fileOk;
		this.localOk = localOk;
		JPanel manualConnection =
			makeManualConnectionPane(frameName, ipAddress, port, readOnly, localOk);
		detectedFrameList =
			new DetectedFrameList(true, settings);
		tabPane = new JTabbedPane();
		tabPane.add("Automatic", detectedFrameList);
		manualConnection.setName("Advanced");
		tabPane.add("Advanced", manualConnection);
		if(fileOk){
		JPanel fileTest = makeFilePane();
			fileTest.setName("File");
			tabPane.add("File",fileTest);
		}

		detectedFrameList.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()==2 && e.getButton()==MouseEvent.BUTTON1) {
					if (detectedFrameList.getSelectedElement()!=null) {
						proceed=true;
						setVisible(false);
					}
				}
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}

		});

		// OK / Cancel buttons.
		JPanel buttonPane = new JPanel(new FlowLayout());
		JButton okButton = new JButton("  OK  "); // keep a reference to this for default button
		okButton.addActionListener(new OkAction());
		buttonPane.add(okButton);
		JButton cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new CancelAction());
		buttonPane.add(cancelButton);

		// make sure OK / Cancel buttons are the same size
		okButton.setPreferredSize(cancelButton.getPreferredSize());

		// combine the tabs and the buttons into one panel
		JPanel content = new JPanel(new BorderLayout());
		content.add(tabPane, BorderLayout.CENTER);
		content.add(buttonPane, BorderLayout.SOUTH);

		// now combine the whole thing together
		setContentPane(content);

		// horrible hack to set tab size so we can get the appropriate
		// window size on first pack().
		addressField.setText("XXX.XXX.XXX.XXX.XXX.XXX");
		pack();
		addressField.setText("");
		setResizable(false);

		getRootPane().setDefaultButton(okButton);

	}

	/**
	 * Utility routine which generates the panel containing the manual connection
	 * settings.
	 *
	 * @param frameName The default frame name to display.
	 * @param ipAddress The default IP address to display.
	 * @param port An array of port values to make available in the port
	 * combo box.
	 * @param readOnly Read only flag; not used by this panel.
	 * @param localOk If true, then non-ip connection options will be available.
	 * @return The generated panel.
	 */
	private JPanel makeManualConnectionPane(String frameName, String ipAddress, String[] port, boolean readOnly, boolean localOk) {
		frameNameField = new JTextField(frameName);
		addressField = new JTextField(ipAddress);
		portField = new JComboBox(port);
		portField.setEditable(true);

		if (localOk) {
			localButton=new JRadioButton("use local connection");

			localButton.setToolTipText("connect directly via CAN bus");
			localButton.addActionListener(
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							addressField.setEnabled(false);
							portField.setEnabled(false);
						}
					});

			localButton.setEnabled(localOk);


			remoteButton=new JRadioButton("use remote connection");

			remoteButton.setToolTipText("connect remotely via TCP/IP");
			remoteButton.addActionListener(
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							addressField.setEnabled(true);
							portField.setEnabled(true);
						}
					});
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(localButton);
			buttonGroup.add(remoteButton);
			remoteButton.setSelected(true);
		}

		// make the general settings panel
		final JPanel framePanel =
			makeTitledPanel("Frame", "Frame name:", frameNameField);

		JPanel remotePanel = null;
		JPanel localPanel = null;
		if (localOk) {
			localPanel =
				makeTitledPanel("Local", localButton);
			remotePanel = 
				makeTitledPanel("Remote", remoteButton);
		} else {
			remotePanel = makeTitledPanel("Remote");
		}


		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 10, 5,0);
		gbc.gridy = 1;
		addRow(remotePanel, "IP Address:", addressField, gbc);
		gbc.gridy++;

		addRow(remotePanel, "Port:", portField, gbc);

		JPanel mainPane = new JPanel(new GridBagLayout());
		mainPane.setBorder(new EmptyBorder(10, 10, 10, 10));
		gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;
		mainPane.add(framePanel, gbc);

		if(localOk){
			gbc.gridy++;
			mainPane.add(localPanel,gbc);
		}
		gbc.gridy++;
		mainPane.add(remotePanel, gbc);

		return mainPane;
	}

	/**
	 * Utility function which generates a Titled border panel with a label on
	 * the left and text box on the right.
	 *
	 * @param title The panel title.
	 * @param label The label to display on the left.
	 * @param field The text box to display on the right.
	 * @return The generated panel.
	 */
	private JPanel makeTitledPanel(String title, String label, JTextField field) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder(title));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 10, 5, 0);
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		panel.add(new JLabel(label), gbc);
		gbc.weightx = 1.0;
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, gbc);
		return panel;
	}

	/**
	 * Utility routine which generates a Titled border panel with no components
	 * in the center.
	 *
	 * @param title The panel Title.
	 * @return The generated panel.
	 */
	protected JPanel makeTitledPanel(String title) {
		return makeTitledPanel(title, null);
	}

	/**
	 * Utility routine which generates a Titled border panel with the specified
	 * component in the center.
	 *
	 * @param title The panel title.
	 * @param button The radio button to display.
	 * @return The generated panel.
	 */
	protected JPanel makeTitledPanel(String title, JRadioButton button) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder(title));

		// add the button at the end
		if (button!=null) {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 2;
			panel.add(button, gbc);
		}

		return panel;
	}

	/**
	 * Utility function which makes a label and a component entry on a GridBag
	 * layout.
	 *
	 * @param panel
	 * @param title
	 * @param field
	 * @param gbc
	 */
	protected void addRow(JPanel panel, String title, JComponent field, GridBagConstraints gbc) {
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		// Add the label to the left.
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(new JLabel(title), gbc);
		gbc.gridx++;
		gbc.weightx= 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Add the component to the right.
		gbc.anchor= GridBagConstraints.WEST;
		panel.add(field, gbc);
	}


	/**
	 * Set the current visibility of the dialog.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible)
			proceed=false;
		super.setVisible(visible);
	}

	/**
	 * Return if the user has been prompted with this window and indicated it
	 * should add the frame.
	 *
	 * @return True if the user has clicked OK (double clicked a detected
	 * frame, or clicked on an OK button). False if it was cancelled.
	 */
	public boolean isProceed() {
		return proceed;
	}

	private String getFrameName() {
		return frameNameField.getText().trim();
	}

	private String getFrameAddress() {
		return addressField.getText().trim();
	}
	private int getFramePort() {
		String ret = portField.getSelectedItem().toString().trim();
		try {
			return Integer.parseInt(ret);
		} catch (Exception e) {
			return 0;
		}
	}

	private int getConnectionSettingsType(){
		if(tabPane.getSelectedIndex() == 0){
			return CONNECTION_TYPE_SLP;
		}else if(fileOk && "File".equals(tabPane.getSelectedComponent().getName())){
			return CONNECTION_TYPE_FILE;
		}else if(localOk && "Advanced".equals(tabPane.getSelectedComponent().getName())){
			if(remoteButton.isSelected()) {
				return CONNECTION_TYPE_IP;
			}else if(localButton.isSelected()){
				return CONNECTION_TYPE_LOCAL;
			}else {
				return -1;
			}
		}else{
			return CONNECTION_TYPE_IP;
		}
	}

	public String getFrameFile(){
		return filePath.getText();
	}
	public Collection<ConnectionSettings> getConnectionSettings() throws Exception {
		if (!isProceed())
			return null;

		int type=getConnectionSettingsType();
		if (type==CONNECTION_TYPE_SLP) {
			return detectedFrameList.getSelectedElements();
		}else if(type==CONNECTION_TYPE_FILE) {
			ConnectionSettings gfcs = new ConnectionSettings("MANUAL");
		gfcs.setPersistentSetting("equipmentType", "opengear");
		gfcs.setPersistentSetting("connectionType", "TEST");
		gfcs.setPersistentSetting("access", "full");
		gfcs.setPersistentSetting("node-name", getFrameName());
		gfcs.setPersistentSetting("file", getFrameFile());
		gfcs.setPersistentSetting("node-id", getFrameAddress());
		gfcs.setPersistentSetting("port", String.valueOf(getFramePort()));
		gfcs.setPersistentSetting("rememberConnection", String.valueOf(true));
		gfcs.setTemporarySetting("valid", String.valueOf(true));
		Collection<ConnectionSettings> retCol =
			new LinkedList<ConnectionSettings>();
		retCol.add(gfcs);
		return retCol;
		}else if (type==CONNECTION_TYPE_IP) {
			ConnectionSettings gfcs = new ConnectionSettings("MANUAL");
			gfcs.setPersistentSetting("equipmentType", "opengear");
			gfcs.setPersistentSetting("connectionType", "TCP");
			gfcs.setPersistentSetting("access", "full");
			gfcs.setPersistentSetting("node-name", getFrameName());
			gfcs.setPersistentSetting("address", getFrameAddress());
			gfcs.setPersistentSetting("node-id", getFrameAddress());
			gfcs.setPersistentSetting("port", String.valueOf(getFramePort()));
			gfcs.setPersistentSetting("rememberConnection", String.valueOf(true));
			gfcs.setTemporarySetting("valid", String.valueOf(true));
			if (getFrameName().length()==0) {
				throw new Exception("invalid name");
			} else if (getFrameAddress().length()<1) {
				throw new Exception("invalid address");
			}  else if (getFramePort()<1) {
				throw new Exception("invalid port number");
			}
			Collection<ConnectionSettings> retCol =
				new LinkedList<ConnectionSettings>();
			retCol.add(gfcs);
			return retCol;
		}else if (type==CONNECTION_TYPE_LOCAL) {
			if (getFrameName().length()==0) {
				throw new Exception("invalid name");
			}
			ConnectionSettings gfcs = new ConnectionSettings("MANUAL");
			gfcs.setPersistentSetting("equipmentType", "opengear");
			gfcs.setPersistentSetting("connectionType", "CAN");
			gfcs.setPersistentSetting("node-name", getFrameName());
			gfcs.setPersistentSetting("node-id", "openGear:local:"+getFrameName());
			gfcs.setPersistentSetting("access", "edit");
			gfcs.setPersistentSetting("rememberConnection", String.valueOf(true));
			gfcs.setTemporarySetting("valid", String.valueOf(true));
			Collection<ConnectionSettings> retCol =
				new LinkedList<ConnectionSettings>();
			retCol.add(gfcs);
			return retCol;
		}
		return null;

	}

	private class OkAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			proceed = true;
			setVisible(false);
		}
	}

	private class CancelAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			setVisible(false);
		}
	}
}
