/*
 * Builds the main panel of a desktop dashboard: a tree of connected frames and their devices on
 * the left, a multi-device view on the right, and popup menus that act on tree nodes. main
 * schedules createAndShowGUI on the event thread. That method applies a look and feel and restores
 * the window geometry from the property file, then creates the panel. The tree and the view are
 * registered as each other's device-select listeners. Opening and closing frames goes through the
 * shared dashboardSettings object. UI preferences live in a Properties file in the working
 * directory. Frame connections are saved to and loaded from .dash settings files, including a
 * default one read at startup and written when the window closes.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.lnf.UISetup;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IConnectableGearFrame.ConnectionResponse;
import com.tallarix.gear.device.OgpGearFrame;
import com.tallarix.gear.ogp.OgpPcanPort;
import com.tallarix.gear.uitools.AppDialog;
import com.tallarix.gear.uitools.DoubleClickListener;
import com.tallarix.gear.uitools.PopupAction;
import com.tallarix.gear.util.BareBonesBrowserLaunch;
import com.tallarix.gear.util.WildcardFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Used as the frame's content pane, and owns the properties, the current settings file path and
 * the settings object that the inner popup and action classes all reach through the enclosing
 * instance.
 */
public class DashLight extends JPanel {

	public static final String version = "3.0.1";
	private static final long serialVersionUID = 1L;
	
	private static final String READ_ONLY = "readOnly";
	private static final String LOCAL_VISIBLE = "localVisible";
	private static final String FILE_VISIBLE = "fileVisible";
	private static final String PROPERTY_FILE = "dashlite.properties";
	
	private String localVisibleDefault = "false";
	private String fileVisibleDefault = "false";

	private String connectionFile = null;
	/**
	 * Uses the user.dir system property, or "." when it is unset; this file is loaded silently at
	 * startup and written on window close when storeSettings is true.
	 */
	private String defaultConnectionFile = System.getProperty("user.dir",".")+File.separator+"connection.dash";
	
	private Properties properties = new Properties();
	
	/**
	 * Stays null until a settings file loads successfully or getFrameConnections creates a manager
	 * on demand.
	 */
	private DashboardSettings dashboardSettings = null;
	private DashTree treePanel;
	private MultiDeviceView viewPanel;
	
	private SystemPopup sysPopup;
	private JCheckBoxMenuItem readOnlyMenuItem;
	
	/**
	 * setReadOnly mirrors this into the tree, the view, the menu check box and the READ_ONLY
	 * property.
	 */
	private boolean readOnly;
	private boolean storeSettings;
	
	/**
	 * Default constructor.  Settings are stored.
	 */
	public DashLight() {
		this(true);
	}
	
	/**
	 * @param storeSettings whether properties and settings are loaded from and saved to disk
	 */
	public DashLight(boolean storeSettings) {
		super(new BorderLayout());
		this.storeSettings = storeSettings;
		
		// Must come before loadProperties, because SystemPopup's constructor assigns
		// readOnlyMenuItem and setReadOnly dereferences it; it also reads storeSettings, which the
		// previous line sets.
		sysPopup = new SystemPopup();
		
		//Create the components.
		ImageIcon icon = createImageIcon("images/dblogo.jpg");
		JPanel logoLabel = new LogoPanel(icon);
		logoLabel.addMouseListener(new AboutDashBoardAction());
		logoLabel.setBackground(new Color(232,232,232));
		logoLabel.setBackground(Color.WHITE);
		logoLabel.setOpaque(true);
		
		// The panels start with readOnly false here; loadProperties later pushes any stored value
		// into them through setReadOnly.
		treePanel = new DashTree(isReadOnly());
		treePanel.setPreferredSize(new Dimension(300, 150));
		treePanel.addTreeMouseListener(new DashTreeListener());
		treePanel.addTreeMouseListener(new DashTreePopup());
		// Enter on the tree does the same as a double click, acting on the currently selected
		// node.
		treePanel.addTreeKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode()==KeyEvent.VK_ENTER) {
					processSelectedNode(treePanel.getSelectedNode());
				}
			}
			public void keyReleased(KeyEvent e) {/* no action */}
			public void keyTyped(KeyEvent e) {/* no action */}
		});

		JButton addFrameButton = new JButton("Add Frame");
		addFrameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {showAddFrameDialog();}
		});
		
		viewPanel = new MultiDeviceView(isReadOnly());
		
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(treePanel, BorderLayout.CENTER);
		leftPanel.add(logoLabel, BorderLayout.NORTH);
		leftPanel.add(addFrameButton, BorderLayout.SOUTH);
	
		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
		splitPane.setLeftComponent( leftPanel );
		splitPane.setRightComponent( viewPanel );
		
		Dimension minimumSize = new Dimension(150, 100);
		viewPanel.setMinimumSize(minimumSize);
		treePanel.setMinimumSize(minimumSize);
		splitPane.setDividerLocation(240);
		splitPane.setPreferredSize(new Dimension(900, 500));
		
		add(splitPane, BorderLayout.CENTER);
		
		// The two-way wiring lets a selection in either panel be reflected in the other.
		viewPanel.addDeviceSelectListener(treePanel);
		treePanel.addDeviceSelectListener(viewPanel);

		// Properties are read first so the read-only state is applied before the default settings
		// file fills the tree.
		loadProperties();
		loadStartupSettings();
	}

	/**
	 * Reads the property file from the working directory; any failure is swallowed and the
	 * defaults stay. The read-only state is applied only when the file exists.
	 */
	private void loadProperties() {
		if(!isStoreSettings()) return;
		FileInputStream fis = null;
		try {
			File propertyFile = new File(PROPERTY_FILE);
			if(propertyFile.exists()) {
				fis = new FileInputStream(PROPERTY_FILE);
				properties.load(fis);
				// Nulling the stream after closing keeps the finally block from closing it a
				// second time.
				fis.close(); fis = null;
				// setReadOnly also calls saveProperties, so a successful load immediately rewrites
				// the file with the same values.
				setReadOnly(Boolean.valueOf(properties.getProperty(READ_ONLY, "false")));
			}
		} catch (Exception e) {
		} finally {
			if(fis != null) try {fis.close();} catch (Exception e) {/**/}
		}
	}
	
	/**
	 * Overwrites the property file with every current property; errors are ignored, and it does
	 * nothing when storeSettings is false.
	 */
	private void saveProperties() {
		if(!isStoreSettings()) return;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(PROPERTY_FILE);
			properties.store(fos, "DashBoard Lite settings");
			fos.close(); fos = null;
		} catch (Exception e) {
		} finally {
			if(fos != null) try {fos.close();} catch (Exception e) {/**/}
		}
	}

	
	private File getDefaultSettingsFile() {
		return new File(defaultConnectionFile);
	}

	/**
	 * Returns null until a settings file has been loaded or saved in this session.
	 */
	private File getSettingsFile() {
		if(connectionFile != null){
			return new File(connectionFile);
		} else {
			return null;
		}
	}
	
	/**
	 * saveSettingsAs relies on this being the only place that sets connectionFile after a save,
	 * using it as the success signal; it also flushes the properties to disk.
	 */
	private void setSettingsFile(File file){
		connectionFile = file.getAbsolutePath();
		saveProperties();
	}
	
	/**
	 * Closes every frame of the current settings before loading. If the loader throws, those
	 * frames are already closed and dashboardSettings still holds the old object. If it returns
	 * null, the field becomes null and no frames are added to the tree.
	 */
	private void loadSettings(File file) throws Exception {
		if(dashboardSettings != null) {
			dashboardSettings.closeAllFrames(GearFrameListener.CLOSE_REASON_USER);
		}
		dashboardSettings = SettingsLoader.loadSettingsFromFile(file);
		if(dashboardSettings!=null){
			Iterator<GearFrame> frames = dashboardSettings.getFrames().iterator();
			while(frames.hasNext()){
				treePanel.addGearFrame(frames.next());
			}
		}
	}

	/**
	 * A missing or unreadable default file is ignored, leaving the tree empty and
	 * dashboardSettings null.
	 */
	private void loadStartupSettings() {
		try {
			loadSettings(getDefaultSettingsFile());
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * Preselects the current settings file when it exists. Canonicalising the choice is best
	 * effort. connectionFile changes only after the load succeeds, so a failed load keeps the
	 * previous path.
	 */
	private void loadSettings() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Load settings");
		
		File file = getSettingsFile();
		chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(new WildcardFileFilter("Dashboard Settings", "*.dash", false));
		
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(file != null && file.exists()) {
			chooser.setSelectedFile(file);
		}
		int returnVal = chooser.showOpenDialog(AppDialog.getDefaultOwner());
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			try {
				selectedFile = selectedFile.getCanonicalFile();
			} catch (Exception e) {/* ignore */}
			try {
				loadSettings(selectedFile);
				setSettingsFile(selectedFile);
			} catch (Exception ioe) {
				JOptionPane.showMessageDialog(this, "Cannot load settings:  "+ioe.getMessage(),"Loading settings", JOptionPane.WARNING_MESSAGE );
			}
		}
	}
	
	/**
	 * Appends the extension when it is missing, so "rack" becomes "rack.dash". On success it
	 * records the file; on failure it shows a warning and leaves connectionFile unchanged.
	 */
	private void saveSettings(File file) {
		try {
			if(!file.getName().toLowerCase().endsWith(".dash")) {
				file = new File(file.getAbsolutePath()+".dash");
			}
			SettingsLoader.saveSettingsToFile(dashboardSettings, file);
			setSettingsFile(file.getAbsoluteFile());
		} catch (Exception ioe) {
			JOptionPane.showMessageDialog(this, "Cannot save settings:  "+ioe.getMessage(),"Saving settings", JOptionPane.WARNING_MESSAGE );
		}
	}

	/**
	 * Asks for a target file, forcing the .dash extension. It reports success only when
	 * saveSettings actually recorded the file.
	 */
	private void saveSettingsAs() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Save settings as");
		
		chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
		chooser.addChoosableFileFilter(new WildcardFileFilter("Dashboard Settings", "*.dash", false));
		
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		File file = getSettingsFile();
		if(file != null) {
			chooser.setSelectedFile(getSettingsFile());
		}
		
		int returnVal = chooser.showSaveDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			if(!selectedFile.getName().toLowerCase().endsWith(".dash")) {
				selectedFile = new File(selectedFile.getParentFile(),selectedFile.getName()+".dash");			
			}
			
			// Yes accepts the existing file. Cancel abandons the save. No reopens the chooser, and
			// the new choice is checked again, so this loops until a free name is given or the
			// user overwrites or cancels.
			while(selectedFile.exists()) {
			 returnVal = JOptionPane.showConfirmDialog(this, selectedFile.getName() + " already exists.\nAre you sure you want to overwrite it?","Confirm File Replace", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if(returnVal == JOptionPane.YES_OPTION) {
					break;
				} else if (returnVal == JOptionPane.CANCEL_OPTION) {
					return;
				}
				returnVal = chooser.showSaveDialog(this);
				if(returnVal != JFileChooser.APPROVE_OPTION) {
					return;
				}
				selectedFile = chooser.getSelectedFile();
				if(!selectedFile.getName().toLowerCase().endsWith(".dash")) {
					selectedFile = new File(selectedFile.getParentFile(),selectedFile.getName()+".dash");			
				}
			}
		
			try {
				selectedFile = selectedFile.getCanonicalFile();
			} catch (Exception e) {/*ignore*/}
			// Clearing connectionFile lets the next check tell whether saveSettings reached
			// setSettingsFile; if it did not, the previous path is restored.
			String previousFile = connectionFile;
			connectionFile = null;
			saveSettings(selectedFile);
			if(connectionFile == null) {
				connectionFile = previousFile;
			} else {
				JOptionPane.showMessageDialog(this, "Settings saved to \""+selectedFile.getAbsolutePath()+"\".", "Settings Saved", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Writes directly only when the current file exists and is writable; File.canWrite is false
	 * for a file that does not exist, so a first save always goes through the chooser.
	 */
	private void saveSettings(boolean verbose) {
		File file = getSettingsFile();
		if(file != null && file.canWrite()) {
			saveSettings(file);
		} else {
			saveSettingsAs();
		}
	}
	
	
	protected void closeFrame(GearFrame frame) {
		if(dashboardSettings != null) {
			dashboardSettings.closeFrame(frame, GearFrameListener.CLOSE_REASON_USER);
		}
	}

	public void closeAllFrames(boolean shutdown) {
		if(dashboardSettings != null) {
			if(shutdown) {
				dashboardSettings.shutdown();	
			} else {
				dashboardSettings.closeAllFrames(GearFrameListener.CLOSE_REASON_USER);
			}
		}
	}
	
	/**
	 * Lazily creates the manager so that adding a frame works even when no settings file was
	 * loaded.
	 */
	public synchronized DashboardSettings getFrameConnections(){
		if(dashboardSettings == null) {
			dashboardSettings = DashboardSettings.getFrameConnectionManager();
		}
		return dashboardSettings;
	}
	
	/**
	 * Posting through invokeLater lets this be called from any thread; a null frame is ignored.
	 */
	public void addGearFrame(final GearFrame frame){
		if(frame != null) {
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					treePanel.addGearFrame(frame);					
				}	
			});
		}
	}

	/**
	 * Local connections are offered only when the localVisible property is true and a local port
	 * is reported available.
	 */
	protected void showAddFrameDialog() {
		DashboardSettings dSettings = getFrameConnections();
		String name = "Frame";
		boolean localOk = isLocalVisible()&&OgpPcanPort.isPortAvailable();
		AddFrameDialog afd = new AddFrameDialog(name, dSettings, localOk, isFileVisible());
		afd.setVisible(true);
		if(afd.isProceed()){
			// One try wraps the whole loop, so an exception stops the remaining settings while
			// frames already opened stay in the tree.
			try{
				GearFrame tmpFrame = null;
				Collection<ConnectionSettings> cs = afd.getConnectionSettings();
				if(cs!=null&&!cs.isEmpty()){
					Iterator<ConnectionSettings> csIt = cs.iterator();
					while(csIt.hasNext()){
						ConnectionSettings settings = csIt.next();
						if(settings != null) {
							tmpFrame = dSettings.openConnection(settings);
							if(tmpFrame != null){
								treePanel.addGearFrame(tmpFrame);
							}
						}
					}
				}
			} catch (Exception any) {
				JOptionPane.showMessageDialog(this, any.toString(), "Cannot connect to frame", JOptionPane.WARNING_MESSAGE );
			}
		}
	}
	
	/**
	 * Only device nodes have a view; other node types are ignored.
	 */
	protected void closeTabbedView(DefaultMutableTreeNode node) {
		if(node instanceof DeviceTreeNode) {
			DeviceTreeNode dnode = (DeviceTreeNode)node;
			viewPanel.closeDeviceView(dnode.getDevice());
		}
	}

	protected void openTabbedView(DefaultMutableTreeNode node) {
		if(node instanceof DeviceTreeNode) {
			DeviceTreeNode dnode = (DeviceTreeNode)node;
			viewPanel.openDeviceView(dnode.getDevice(),true);
		}
	}
	
	private void showAboutDialog() {
		Object[] message = new Object[] {
				createImageIcon("images/dblogo.jpg"),
				" ",
				"DashBoard Lite version "+version,
				" Copyright (C) 2009 Example Media",
				" "
		};
		JOptionPane.showMessageDialog(this, message, "About DashBoard", JOptionPane.PLAIN_MESSAGE);
	}

	
	public void changePassword(GearFrame frame) {
		ChangePasswordPanel.showInDialog(this, frame);
	}

	/**
	 * Acts only on OGP frames, choosing by the frame's current force type; enum values other than
	 * the three handled cases do nothing.
	 */
	public void processFrame(GearFrame frame){
		if(frame instanceof OgpGearFrame) {
			OgpGearFrame ogpFrame = (OgpGearFrame)frame;
			ConnectionResponse forceType = ogpFrame.getForceType();
			switch (forceType){
				case Refused:
					try {
						// A refused connection is forced directly with the arguments as given,
						// without asking for a password.
						ogpFrame.forceConnect(false, 0);
					} catch (InterruptedException | IOException e) {
						JOptionPane.showMessageDialog(this, e.toString(), "Cannot connect to frame", JOptionPane.WARNING_MESSAGE);
					}
					break;
				case URMRequired:
				case BadPassword:
					try {
						ConnectionResponse newForceType = ConnectionResponse.BadPassword;
						// Seeded with BadPassword so the prompt shows at least once. It repeats
						// while the frame rejects the password and stops on Cancel or on any other
						// response.
						while(newForceType == ConnectionResponse.BadPassword) {
							final JPasswordField passField = new JPasswordField();
							ChangePasswordPanel.restrictPasswordlength(ogpFrame, passField);
							
							// give the password field focus once the dialog has laid it out
							passField.addComponentListener(new ComponentAdapter(){
								public void componentResized(ComponentEvent e) {
									SwingUtilities.invokeLater(new Runnable(){
										public void run() {
											passField.requestFocusInWindow();									
										}
									});	
								}	
							});
							
							int result = JOptionPane.showConfirmDialog(this, new Object[] {
								"Please enter the master password for this frame.", passField
							}, "Password Required", JOptionPane.OK_CANCEL_OPTION);
							if(result != JOptionPane.OK_OPTION) {
								break;
							}
							// Passes the entered text with the flags and timeout value as given;
							// the returned response decides whether the loop repeats.
							newForceType = ogpFrame.tryMasterPassword(new String(passField.getPassword()), true, true, 10000);
							if(newForceType == ConnectionResponse.BadPassword) {
								JOptionPane.showMessageDialog(this, "The password you entered is incorrect.  Please try again", "Password Incorrect", JOptionPane.ERROR_MESSAGE);
							}
						}
						// Leaves the switch after the password loop so the catch's trailing break
						// is reached only on an exception.
						break;
					} catch (InterruptedException | IOException e) {
						JOptionPane.showMessageDialog(this, e.toString(), "Cannot connect to frame", JOptionPane.WARNING_MESSAGE);
					}
					break;
			}
		}
	}
	
	/**
	 * Shared by double click and Enter. Device nodes open a view, frame nodes go to processFrame,
	 * and anything else, including null, is ignored.
	 */
	protected void processSelectedNode(final DefaultMutableTreeNode treeNode) {
		if(treeNode instanceof DeviceTreeNode) {
			openTabbedView(treeNode);
		} else if(treeNode instanceof FrameTreeNode) {
			GearFrame frame = ((FrameTreeNode)treeNode).getGearFrame();
			processFrame(frame);
		}
	}

	private WindowListener getWindowListener() {
		return new WindowListener();
	}
	
	/** Returns an ImageIcon, or null if the path was invalid. */
	private static ImageIcon createImageIcon(String path) {
		URL imgURL = DashLight.class.getResource(path);
		if (imgURL != null) {
			ImageIcon logo = new ImageIcon(imgURL);
			// The image may have a companion "<path>.properties" resource; when its
			// logo.addVersionInfo is "true", the pretext and version are drawn onto a copy of the
			// image.
			URL imgPropertiesURL = DashLight.class.getResource(path+".properties");
			if(imgPropertiesURL != null) {
				try {
					InputStream is = imgPropertiesURL.openStream();
					Properties logoProperties = new Properties();
					try {
						logoProperties.load(is);
					} finally {
						is.close();
					}
					if("true".equals(logoProperties.getProperty("logo.addVersionInfo", "false"))) {
						int logoR = Integer.parseInt(logoProperties.getProperty("logo.logoFont.R", "0"));
						int logoG = Integer.parseInt(logoProperties.getProperty("logo.logoFont.G", "0"));
						int logoB = Integer.parseInt(logoProperties.getProperty("logo.logoFont.B", "0"));
						int versionX = Integer.parseInt(logoProperties.getProperty("logo.version.xoffset", "0"));
						int versionY = Integer.parseInt(logoProperties.getProperty("logo.version.yoffset", "0"));
						int logoFontSize = Integer.parseInt(logoProperties.getProperty("logo.logoFont.size", "0"));
						boolean alignRight = "right".equals(logoProperties.getProperty("logo.version.align", "left"));
						String logoFont = logoProperties.getProperty("logo.logoFont.name", "Helvetica");
						String preText = logoProperties.getProperty("logo.version.pretext", "Version");
						// The ARGB copy receives the original pixels first, so the text is painted
						// on top of the logo.
						BufferedImage image = new BufferedImage(logo.getIconWidth(), logo.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g2d = (Graphics2D)image.getGraphics();
						g2d.drawImage(logo.getImage(), 0, 0, null);
						g2d.setColor(new Color(logoR, logoG, logoB));
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g2d.setFont(new Font(logoFont, Font.PLAIN, logoFontSize));
						Rectangle2D fontBounds = g2d.getFontMetrics().getStringBounds(preText+" "+version, g2d);
						// Right alignment measures from the right edge. For example, a 400 px wide
						// logo, an x offset of 10 and text 80 px wide give x = 400 - 10 - 80 =
						// 310.
						if(alignRight) {
							g2d.drawString(preText+" "+version, logo.getIconWidth()-versionX-(int)fontBounds.getWidth(), versionY+(int)fontBounds.getHeight());
						} else {
							// The text height is added because drawString positions text by its
							// baseline, keeping the text below the y offset.
							g2d.drawString(preText+" "+version, versionX, versionY+(int)fontBounds.getHeight());
						}
						image.flush();
						logo.setImage(image);
					}
				} catch (Exception any) {
					// return default version of display image.
				}
			}
			// If reading or drawing throws, the icon keeps its undecorated image, since setImage
			// is reached only at the end.
			return logo;
		} else {
			return null;
		}
	}

	/**
	 * Create the GUI and show it.  For thread safety,
	 * this method should be invoked from the
	 * event dispatch thread.
	 */
	private static void createAndShowGUI() {
		// The property file is read here separately because the panel does not exist yet; the look
		// and feel must be set before any components are built.
		Properties properties = new Properties();
		try {
			File propertyFile = new File(PROPERTY_FILE);
			if(propertyFile.exists()) {
				FileInputStream fis = new FileInputStream(PROPERTY_FILE);
				properties.load(fis);
				fis.close();
			}
		} catch (Exception any) {any.printStackTrace();}
		
		// "SYSTEM" selects the platform look, "COMMON" the shared UI setup, and "DEFAULT" leaves
		// Swing's own look.
		String lnf = "SYSTEM";
		if(properties != null) {
			lnf = properties.getProperty("dashboard.lnf", "SYSTEM");
		}

		if("SYSTEM".equals(lnf)) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
		        System.err.println("Couldn't use system look and feel.");
			}
		} else if("COMMON".equals(lnf)) {
			try{
				UISetup.loadSwingUI();
			} catch (Throwable t) {
				System.err.println("Couldn't use common look and feel.");
			}
		} else if (!"DEFAULT".equals(lnf)) {
			// Any other value is treated as a look-and-feel class name only if it contains a dot
			// after the first character; otherwise nothing is changed.
			if(lnf.indexOf(".") > 0) {
				try {
					UIManager.setLookAndFeel(lnf);
				} catch (Throwable t) {
					System.err.println("Couldn't use custom look and feel.");
				}
			}
		}
		
		JFrame frame = new JFrame("openGear DashBoard Lite");
		
		frame.setIconImage(DashUtils.getIcon());

		DashLight newContentPane = new DashLight();
		newContentPane.setOpaque(true); //content panes must be opaque
		frame.setContentPane(newContentPane);
		//Add a window listener for close button

		frame.addWindowListener(newContentPane.getWindowListener());
		
		// Makes this frame the parent for dialogs, such as the chooser in loadSettings.
		AppDialog.setDefaultOwner(frame);
		
		// set maximized, location and size to system cache version of these values
		boolean maximized = Boolean.valueOf(properties.getProperty("dashboard.maximized", "false"));
		int locationX = Integer.parseInt(properties.getProperty("dashboard.location.x", "-1"));
		int locationY = Integer.parseInt(properties.getProperty("dashboard.location.y", "-1"));
		int width = Integer.parseInt(properties.getProperty("dashboard.size.width", "-1"));
		int height = Integer.parseInt(properties.getProperty("dashboard.size.height", "-1"));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		
		// Stored bounds are used only if the size fits the screen. Otherwise the frame is packed
		// and centred; for example, a 900x500 pack on a 1920x1080 screen lands at (510, 290).
		if(width > 0 && height > 0 && width <= screenSize.width && height <= screenSize.height) {

			// correct location that recovers off screen windows.
			if(locationY+height < 0) locationY = 0; else if(locationY-height > screenSize.height) locationY = screenSize.height-height;
			if(locationX+width < 0) locationX = 0; else if(locationX-width > screenSize.width) locationX = screenSize.width-width;

			frame.setSize(width, height);
			frame.setLocation(locationX, locationY);
		} else {
			frame.pack();
			frame.setLocation((screenSize.width-frame.getWidth())/2, (screenSize.height-frame.getHeight())/2);
		}
		
		//Display the window.
		frame.setVisible(true);

		
		// Maximizing after the frame is shown means the restored normal bounds are what the window
		// returns to.
		if(maximized) frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
	}
	
	public boolean isStoreSettings() {
		return storeSettings;
	}

	public boolean isFileVisible() {
		// Lower-casing makes the check case-insensitive, so "TRUE" also enables it; the default is
		// "false".
		return "true".equals(properties.getProperty(FILE_VISIBLE, fileVisibleDefault).toLowerCase());
	}
	
	/**
	 * checks the property file to see if local connections should be visible in the AddFrameDialog
	 * @return boolean
	 */
	public boolean isLocalVisible() {
		return "true".equals(properties.getProperty(LOCAL_VISIBLE, localVisibleDefault).toLowerCase());
	}

	public static void main(String[] args) {
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Must not run before sysPopup exists. Selecting the menu item fires its listener, which sees
	 * the field already matching and does not call back here.
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		this.readOnlyMenuItem.setSelected(readOnly);
		treePanel.setReadOnly(readOnly);
		viewPanel.setReadOnly(readOnly);
		properties.setProperty(READ_ONLY, String.valueOf(readOnly));
		saveProperties();
	}

	/**
	 * Built fresh each time it is shown, so item labels and enabled states reflect the frame at
	 * that moment.
	 */
	protected class FrameNodePopup extends JPopupMenu {
		private static final long serialVersionUID = 1L;
		GearFrame frame;
		
		/**
		 * popup menu for frame node in tree view
		 * @param conn
		 */
		public FrameNodePopup(GearFrame conn) {
			frame = conn; 
			
			JMenuItem launchPage = new JMenuItem("open configuration page");
			// The configuration page item is enabled only when the frame has a URL and no
			// configuration device.
			if(frame.hasConfigURL()&&(frame.getConfigurationDevice()==null)) {
				launchPage.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						BareBonesBrowserLaunch.openURL(frame.getConfigURL());
					}
				});
			} else {
				launchPage.setEnabled(false);
			}
			
			JMenuItem closeItem = new JMenuItem("close");
			closeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dashboardSettings.closeFrame(frame, GearFrameListener.CLOSE_REASON_USER);
				}
			});
			
			JMenuItem clearItem = new JMenuItem("update");
			clearItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					frame.closeAllDeadDevices();
				}
			});
			
			JMenuItem renameItem = new JMenuItem("rename");
			if(frame.isNameEditable()) {
				renameItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Object obj = JOptionPane.showInputDialog(DashLight.this, "enter new name", "Change frame name", JOptionPane.QUESTION_MESSAGE, null, null, frame.getName());
						if(obj != null) {
							// The tree node is refreshed by looking up the selected node, which
							// DashTreePopup set to the node under the cursor before building this
							// menu.
							frame.setName(obj.toString());
							((DefaultTreeModel)treePanel.getTree().getModel()).nodeChanged(treePanel.getSelectedNode());
						}
					}
				});
			} else {
				renameItem.setEnabled(false);
			}
			
			JMenuItem forceItem = null;
			// The label changes to "enter password" for password states, and the item is disabled
			// when the force type is None; the click runs the same path as a double click.
			if(frame instanceof OgpGearFrame) {
				forceItem = new JMenuItem("force connection");
				ConnectionResponse forceType = ((OgpGearFrame)frame).getForceType();
				if(forceType == ConnectionResponse.URMRequired || forceType == ConnectionResponse.BadPassword) {
					forceItem.setText("enter password");
				}
				forceItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						processFrame(frame);
					}
				});
				forceItem.setEnabled(forceType != ConnectionResponse.None);
			}

			JMenuItem changePasswordItem = null;
			// Offered only for online OGP frames. The label follows the URM state, and the item is
			// disabled when URM is unavailable.
			if(frame instanceof OgpGearFrame && frame.isOnline()) {
				int urmState = frame.getURMState();
				changePasswordItem = new JMenuItem("lock/unlock unavailable");
				if(urmState == GearFrame.URM_DISABLED) {
					changePasswordItem.setText("lock frame/change password");
				} else if(urmState == GearFrame.URM_ENABLED) {
					changePasswordItem.setText("unlock frame/change password");
				}
				changePasswordItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						changePassword(frame);
					}
				});
				changePasswordItem.setEnabled(urmState != GearFrame.URM_UNAVAILABLE);
			}
			
			if(forceItem != null) {
				add(forceItem);
			}
			if(changePasswordItem != null) {
				add(changePasswordItem);
			}
			// The separator is added only when both optional items exist, so it always sits
			// between them and the rest.
			if(forceItem != null && changePasswordItem != null) {
				add(new JPopupMenu.Separator());
			}
			add(launchPage);
			add(new JPopupMenu.Separator());
			add(renameItem);
			add(new JPopupMenu.Separator());
			add(clearItem);
			add(closeItem);
		}
	}
	
	/**
 	 * this class is  the popup menu for a device node displayed on the tree type node display.
	 */
	protected class DevicePopup extends JPopupMenu {
		private static final long serialVersionUID = 1L;
		Device device;
		
		/**
		 * popup constructor
		 * @param pdevice = device to be affected by the menu
		 */
		public DevicePopup(Device pdevice) {
			device = pdevice;
			JMenuItem openItem = new JMenuItem("open");
			openItem.setToolTipText("open a view for this device");
			openItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					viewPanel.openDeviceView(device,true);
				}
			});
			JMenuItem closeItem = new JMenuItem("close");
			closeItem.setToolTipText("close any open views for this device");
			closeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					viewPanel.closeDeviceView(device);
				}
			});

			JMenuItem removeItem = new JMenuItem("remove");
			removeItem.setToolTipText("remove this device from the frame");
			removeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Remove closes the device itself rather than only its view.
					device.close();
				}
			});

			
			add(openItem);
			add(closeItem);
			add(new JPopupMenu.Separator());
			add(removeItem);
		}
	}

	/**
	 * <p>
	 * A double click listener for the DashTree
	 * </p><p>
	 * When the user double clicks on a node, the node under the cursor is
	 * processed: a device node opens a view for its device, a frame node
	 * is processed as a frame.
	 * </p>
	 * 
	 */
	protected class DashTreeListener extends DoubleClickListener {
		public void mouseDoubleClicked(MouseEvent e) {
			processSelectedNode(treePanel.getNodeAtLocation(e.getX(), e.getY()));
		}
	}

	/**
	 * Shown when the tree is right-clicked on empty space. Its constructor also assigns the
	 * enclosing class's readOnlyMenuItem.
	 */
	protected class SystemPopup extends JPopupMenu {
		private static final long serialVersionUID = 1L;
		
		public SystemPopup() {
			readOnlyMenuItem = new JCheckBoxMenuItem("Read only", false);
			readOnlyMenuItem.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Acting only on a real difference stops the setSelected call inside
					// setReadOnly from recursing.
					if(((e.getStateChange() == ItemEvent.SELECTED)) != isReadOnly()) {
						setReadOnly(e.getStateChange() == ItemEvent.SELECTED);
					}
				}
			});

			JMenuItem openItem = new JMenuItem("Add frame ...");
			openItem.addActionListener(new AddFrameAction());

			JMenuItem closeAllItem = new JMenuItem("Close all");
			closeAllItem.setToolTipText("close all frames");
			closeAllItem.addActionListener(new CloseAllAction());
			
			add(readOnlyMenuItem);
			add(new JPopupMenu.Separator());
			add(openItem);
			// The load and save items are added only when settings are stored, since the property
			// file is not touched otherwise.
			if(isStoreSettings()) {
				JMenuItem loadItem = new JMenuItem("Load settings"); 
				loadItem.addActionListener(new LoadSettingsAction());
				JMenuItem saveItem = new JMenuItem("Save settings"); 
				saveItem.addActionListener(new SaveSettingsAction());
				JMenuItem saveAsItem = new JMenuItem("Save as..."); 
				saveAsItem.addActionListener(new SaveAsAction());
				add(loadItem);
				add(saveItem);
				add(saveAsItem);
			}
			add(new JPopupMenu.Separator());
			add(closeAllItem);
		}
	}

	class CloseAllAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			closeAllFrames(false);
		}
	}
	
	class AboutDashBoardAction extends DoubleClickListener {
		public void mouseDoubleClicked(MouseEvent e) {
			showAboutDialog();
		}
	}
	
	/**
 	 * Shows the popup menu matching the tree node under the cursor, or the system popup when there is no node there.
	 */
	class DashTreePopup extends PopupAction {
		protected void popupAction(MouseEvent e) {
			// Selecting first makes getSelectedNode match the clicked node, which the rename
			// action in FrameNodePopup relies on.
			treePanel.selectNodeAtLocation(e.getX(), e.getY());
			DefaultMutableTreeNode node = treePanel.getNodeAtLocation(e.getX(), e.getY());
			if(node instanceof DeviceTreeNode) {
				DeviceTreeNode dnode = (DeviceTreeNode) node;
				DevicePopup popup = new DevicePopup(dnode.getDevice());
				popup.show(e.getComponent(), e.getX(), e.getY());				
			} else if (node instanceof FrameTreeNode) {
				FrameTreeNode cnode = (FrameTreeNode) node;
				FrameNodePopup popup = new FrameNodePopup(cnode.getGearFrame());
				popup.show(e.getComponent(), e.getX(), e.getY());
			} else {
				sysPopup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	class AddFrameAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {showAddFrameDialog();}
	}
	
	class LoadSettingsAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			loadSettings();
		}
	}
	
	class SaveSettingsAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			saveSettings(true);
		}
	}

	class SaveAsAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			saveSettingsAs();
		}
	}
	
	private class WindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e){
			if(properties != null&&e.getComponent() instanceof JFrame) {
				JFrame frame = (JFrame) e.getComponent();
				// When maximized, only the flag is saved, so the last normal location and size
				// stay in the properties for restoring.
				if(frame.getExtendedState()==JFrame.MAXIMIZED_BOTH) {
					properties.put("dashboard.maximized", "true");
				} else {
					properties.put("dashboard.maximized", "false");
					properties.put("dashboard.location.x", String.valueOf(frame.getLocation().x));
					properties.put("dashboard.location.y", String.valueOf(frame.getLocation().y));
					properties.put("dashboard.size.width", String.valueOf(frame.getSize().width));
					properties.put("dashboard.size.height", String.valueOf(frame.getSize().height));
				}

			} 
			// Saving the default file goes through setSettingsFile, which calls saveProperties;
			// this is how the geometry above reaches disk, and it is not written if that save
			// fails.
			if(isStoreSettings()) {
				saveSettings(getDefaultSettingsFile());
			}
			// Shuts down all frames before the JVM exits.
			closeAllFrames(true);
			System.exit(0);
		}
		
		public void windowIconified(WindowEvent e){}
		public void windowDeiconified(WindowEvent e){}
	}
	
	/**
	 * Scales the logo to the panel's width while keeping its aspect ratio.
	 */
	private class LogoPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private ImageIcon logo;
		private Image scaledImage;
		
		public LogoPanel(ImageIcon image) {
			if(image != null) {
				this.logo = image;
				// Height divided by width. For example, a 400x100 logo
				// gives 0.25, so a panel 240 px wide asks for 60 px of height.
				final double heightToWidthRatio = ((double)image.getIconHeight()/(double)image.getIconWidth());
				// The maximum height is capped at the image's natural height.
				setMaximumSize(new Dimension((int)getMaximumSize().getWidth(), image.getIconHeight()));
				setSize(new Dimension(getWidth(), (int)((double)getWidth()*heightToWidthRatio)));
				addComponentListener(new ComponentListener() {
					public void componentResized(ComponentEvent e) {
						int preferredHeight = (int)getPreferredSize().getHeight();
						// Rescales only when the preferred height is out of step with the width.
						// For example, a 300 px wide panel with a 0.25 ratio wants 75 px of
						// height. scaledImage stays null until the first resize.
						if(preferredHeight != (int)((double)getWidth()*heightToWidthRatio)) {
							setPreferredSize(new Dimension((int)getPreferredSize().getWidth(), (int)((double)getWidth()*heightToWidthRatio)));
							scaledImage = logo.getImage().getScaledInstance(getWidth(), (int)((double)getWidth()*heightToWidthRatio),Image.SCALE_SMOOTH);
							scaledImage.flush();
						}
					}
					public void componentHidden(ComponentEvent e) {}
					public void componentMoved(ComponentEvent e) {}					
					public void componentShown(ComponentEvent e) {}
				});
			}
		}
		
		/**
		 * Draws the scaled image at the panel origin over the background painted by the
		 * superclass.
		 */
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D)g;
			g2d.drawImage(scaledImage, 0, 0, this);
		}

	}
}
