/*
 * Shows a modal Swing chooser that picks the data source for a styled element context: a device
 * from a tree, a device file on disk, or the internal source. It returns the chosen identifier
 * paired with a subscription flag, or null when nothing usable was chosen. The tree is filled from
 * the frame connection manager, and radio-button listeners enable only the controls of the active
 * mode. The starting mode is taken from the current identifier, the panel is laid out for touch or
 * desktop, and after OK the selected mode is turned into the result. The browse action stores the
 * exact picked file in a shared reference, which is read later when a missing file is created from
 * a template; the chosen file's folder is then kept in a system property.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.gear.dashlight.DashTree;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.deviceclasses.DeviceClassManager;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;
import com.tallarix.swingbean.chooser.FileChooserFactory;
import com.tallarix.swingbean.chooser.IFileChooser;
import com.tallarix.swingbean.chooser.IFileChooserParameter;
import com.tallarix.swingbean.dialog.StateValidatingDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javafx.util.Pair;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Custom device selector dialog for the device context resource editor.
*
*/
public class OpenGearDeviceSelectorDialog {
	/**
	 * Returns ("", FALSE) for internal, (path relative to the reference context, FALSE) for a
	 * file, and (primary identifier, checkbox state) for a device; returns null on cancel, on a
	 * file that cannot be found or created, or when no device with an identifier is active.
	 * subscriptionsOnByDefault is unboxed in several conditions, so it must be non-null whenever a
	 * subscription-capable device gets selected.
	 */
	public Pair<String, Boolean> showDialog(JComponent owner, final IStyledElementContext current, String currentIdentifier, final Boolean subscriptionsOnByDefault){
		// Paths are resolved against the parent context when there is one, otherwise against the
		// context itself.
		IStyledElementContext refContext = current.getParentContext() != null ? current.getParentContext() : current;
		JPanel panel = new JPanel(new GridBagLayout());
		final JRadioButton radFromDevice  = new JRadioButton("Select device");
		final JRadioButton radFromFile = new JRadioButton("Select file");
		final JRadioButton radInternal = new JRadioButton("Use internal data source");

		final JTextField fileSelection = new JTextField();
		final JCheckBox subscriptionTag = new JCheckBox("Enable subscriptions for this device");
		// Only a selected device that supports subscriptions ever enables this checkbox; every
		// other path disables and clears it.
		subscriptionTag.setEnabled(false);
		fileSelection.setEditable(false);
		final JButton browseButton = new JButton("Browse...");

		final ButtonGroup buttonGroup = new ButtonGroup();
		// Internal is the default mode; the block that inspects currentIdentifier further down may
		// switch to file or device mode.
		radInternal.setSelected(true);
		buttonGroup.add(radFromDevice);
		buttonGroup.add(radFromFile);
		buttonGroup.add(radInternal);

        final DashTree tree = new DashTree(false);

        // Re-scrolls to the selection on resize and show, because the active device can be set
        // before the tree has its final size and the scroll done then would not hold.
        tree.getTree().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                tree.getTree().scrollPathToVisible(tree.getTree().getSelectionPath());
            }

            public void componentShown(ComponentEvent e) {
                tree.getTree().scrollPathToVisible(tree.getTree().getSelectionPath());
            }
        });

        // Each selection change re-derives the checkbox: a subscribing device enables it and ticks
        // it only when the default is on, so a user's earlier choice is left as is; any other
        // selection disables and unticks it, so a non-subscribing device never reports true.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(final TreeSelectionEvent e) {
                final Device device = tree.getActiveDevice();
                if (device != null && device.isSupportsSubscription()) {
                    subscriptionTag.setEnabled(true);
                    if (subscriptionsOnByDefault) {
                        subscriptionTag.setSelected(true);
                    }
                } else {
                    subscriptionTag.setEnabled(false);
                    subscriptionTag.setSelected(false);
                }
            }
        });

		//Add the GearFrames to the tree.
		for (final Object frameObj : DashboardSettings.getFrameConnectionManager().getFrames().toArray()) {
		    final GearFrame gearFrame = (GearFrame)frameObj;
		    tree.addGearFrame(gearFrame);
		}

		//Add the Class Devices
		final DeviceClassManager deviceClassManager = DashboardSettings.getFrameConnectionManager().getDeviceClassManager();

		for (final String className : deviceClassManager.getAvailableClasses()) {
		    // Class names with no class device are skipped, so the tree only lists classes that
		    // yield a device.
		    final Device classDevice = deviceClassManager.getClassDevice(className, false);
		    if (classDevice == null) {
		        continue;
		    }
		    tree.addOtherDevice("Class Devices", classDevice);
		}

		//Add the registered Devices
		for(final Object registeredObj : DashboardSettings.getFrameConnectionManager().getRegisteredDevices().toArray()){
			final Device registeredDevice = (Device)registeredObj;
            tree.addOtherDevice("DashBoard Services", registeredDevice);
		}

        // Hiding the root makes the frame and group nodes appear at the top level.
        tree.getTree().setRootVisible(false);
		tree.setPreferredSize(new Dimension(300,300));
		UIUtils.formatInsetJPanel(tree);

		// The button group already keeps one radio selected; each listener also sets all three
		// explicitly and enables only its own mode's controls. Device mode re-derives the checkbox
		// the same way as the tree selection listener.
		radFromDevice.addActionListener(
		        new ActionListener(){
            public void actionPerformed(final ActionEvent e){
                radFromDevice.setSelected(true);
                radFromFile.setSelected(false);
                radInternal.setSelected(false);
				fileSelection.setEnabled(false);
                browseButton.setEnabled(false);
                tree.getTree().setEnabled(true);

                final Device device = tree.getActiveDevice();
				if (device != null && device.isSupportsSubscription()) {
				    subscriptionTag.setEnabled(true);
				    if (subscriptionsOnByDefault) {
				        subscriptionTag.setSelected(true);
				    }
				} else {
				    subscriptionTag.setEnabled(false);
				    subscriptionTag.setSelected(false);
				}
			}
		});

		// File mode disables the tree and clears the checkbox, since the returned flag for a file
		// is always FALSE.
		radFromFile.addActionListener(
		        new ActionListener(){
            public void actionPerformed(final ActionEvent e){
                radFromDevice.setSelected(false);
                radFromFile.setSelected(true);
                radInternal.setSelected(false);
                fileSelection.setEnabled(true);
                browseButton.setEnabled(true);
                tree.getTree().setEnabled(false);
                subscriptionTag.setEnabled(false);
                subscriptionTag.setSelected(false);
			}
		});

		radInternal.addActionListener(
		        new ActionListener(){
            public void actionPerformed(final ActionEvent e){
                radFromDevice.setSelected(false);
                radFromFile.setSelected(false);
                radInternal.setSelected(true);
                fileSelection.setEnabled(false);
                browseButton.setEnabled(false);
                tree.getTree().setEnabled(false);
                subscriptionTag.setEnabled(false);
                subscriptionTag.setSelected(false);
            }
        });

		final IFileChooser chooser = FileChooserFactory.createFileChooser(new IFileChooserParameter[0], null, false);
		// The combined filter covers all three device extensions and becomes the chooser's
		// starting filter.
		final FileFilter selectedFilter = new FileNameExtensionFilter("All Device Files (*.xml, *.ogd, *.ogjson)", new String[] {"xml", "ogd", "ogjson"});

		{

			chooser.addChoosableFileFilter(new FileNameExtensionFilter("openGear Device Files (*.ogd)", "ogd"));
			chooser.addChoosableFileFilter(new FileNameExtensionFilter("openGear JSON Device Files (*.ogjson)", "ogjson"));
			chooser.addChoosableFileFilter(new FileNameExtensionFilter("XPression DataLinq XML files (*.xml)", "xml"));
			chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
			chooser.setFileFilter(selectedFilter);
		}

		// The identifier is normalised against the reference context before being resolved to a
		// file, and the normalised value is used for the rest of the method.
		currentIdentifier = BasicIDFixer.fix(currentIdentifier, refContext);
		final File selectedFile = ContextUtils.getAsFile(refContext, currentIdentifier);
		// An existing file opens the chooser in its folder; otherwise the context's default
		// directory and a suggested name are used.
		if(selectedFile != null && selectedFile.exists() && !selectedFile.isDirectory()) {
			chooser.setCurrentDirectory(selectedFile.getParentFile());
		} else {
			//fall back to the context's default directory and suggest a file name based on the document URL
			final File defaultDirectory = ContextUtils.getDirectory(refContext, "");
			if(defaultDirectory != null && defaultDirectory.isDirectory()) {
				chooser.setCurrentDirectory(defaultDirectory);
			}
			// Suggested name example: srcurl path "/docs/My%20Board.html" becomes
			// "My%20Board.html" after the last slash, then "My%20Board.xml", then "My Board.xml"
			// after decoding spaces. A name whose only dot is at index 0 keeps it and just gets
			// ".xml" appended.
			final Object documentURLObj = current.getAttribute("srcurl");
			if(documentURLObj instanceof URL) {
				final URL docURL = (URL) documentURLObj;
				String fileName = docURL.getPath();
				int lastDot = fileName.lastIndexOf('/');
				if(lastDot > 0) {
					fileName = fileName.substring(lastDot+1);
				}
				lastDot = fileName.lastIndexOf('.');
				if(lastDot > 0) {
					fileName = fileName.substring(0, lastDot)+".xml";
				} else {
					fileName += ".xml";
				}
				// A null default directory makes this a bare relative file name.
				chooser.setSelectedFile(new File(defaultDirectory, fileName.replace("%20", " ")));
			}
		}

		// An identifier that resolves to an existing file starts in file mode; any other non-empty
		// identifier starts in device mode; null or empty starts in internal mode.
		if(currentIdentifier != null && !currentIdentifier.isEmpty() && selectedFile != null && selectedFile.exists()) {
			fileSelection.setText(currentIdentifier);
			radFromFile.setSelected(true);
			radInternal.setSelected(false);
			radFromDevice.setSelected(false);
		    tree.getTree().setEnabled(false);
			fileSelection.setEnabled(true);
			browseButton.setEnabled(true);
			subscriptionTag.setEnabled(false);
			subscriptionTag.setSelected(false);
		} else if(currentIdentifier != null && !currentIdentifier.isEmpty()) {
			if (currentIdentifier != null) {
			    // When no tree device matches, device mode is still selected with no active
			    // device, and OK would then return null.
			    final Device device = tree.findDevice(currentIdentifier);
			    if (device != null) {
                    tree.setActiveDevice(device);
                    if (device.isSupportsSubscription()) {
                        subscriptionTag.setEnabled(true);
                        if (subscriptionsOnByDefault) {
                            subscriptionTag.setSelected(true);
                        }
                    } else {
                        subscriptionTag.setEnabled(false);
                        subscriptionTag.setSelected(false);
                    }
                    tree.getTree().scrollPathToVisible(tree.getTree().getSelectionPath());
			    }
			}

			radInternal.setSelected(false);
			radFromFile.setSelected(false);
			radFromDevice.setSelected(true);
			tree.getTree().setEnabled(true);
			fileSelection.setEnabled(false);
			browseButton.setEnabled(false);
		} else {
			fileSelection.setText("");
			radInternal.setSelected(true);
			radFromFile.setSelected(false);
			radFromDevice.setSelected(false);
			tree.getTree().setEnabled(false);
			fileSelection.setEnabled(false);
			browseButton.setEnabled(false);
			subscriptionTag.setEnabled(false);
			subscriptionTag.setSelected(false);
		}

		// Holds the file exactly as chosen in the browse dialog, including any appended extension;
		// it stays unset until Browse completes.
		final AtomicReference<File> fileRef = new AtomicReference<File>();
		browseButton.addActionListener( new ActionListener(){
			public void actionPerformed( final ActionEvent e ) {
				int chooserResult = 0;
				// Re-opens the chooser whenever the user approves a file that does not exist and
				// declines to create it; accepting creation, or any other result, leaves the loop.
				while (true) {
					chooserResult = chooser.showDialog(SwingUtilities.getRoot(owner),"Select Device Data Source");
					if(chooserResult == JFileChooser.APPROVE_OPTION && !chooser.getSelectedFile().exists()){
						if(JOptionPane.showConfirmDialog(SwingUtilities.getRoot(owner), chooser.getSelectedFile().getName()+" does not exist.  Would you like to create it?", "Create Data Source",  JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
							continue;
						else
							break;
					}
					break;
				}
				// Only an explicit cancel aborts; other results go on to use the chooser's
				// selected file.
				if(chooserResult == JFileChooser.CANCEL_OPTION){
					return;
				}
				// Walks the active filter's extensions, stopping at one the name already ends
				// with, otherwise ending on the last one. Example: "board" under the combined
				// filter (xml, ogd, ogjson) yields ".ogjson"; "board.OGD" yields ".ogd"; the
				// accept-all filter falls through to ".ogd".
				String extensionToUse = null;
				final FileFilter filter = chooser.getFileFilter();
				if(filter instanceof FileNameExtensionFilter){
					for(final String ext : ((FileNameExtensionFilter)filter).getExtensions()){
						extensionToUse = "."+ext;
						if(chooser.getSelectedFile().getName().toLowerCase().endsWith("."+ext)){
							break;
						}
					}
				} else if(filter instanceof ExtendedFileNameExtensionFilter){
					for(final String ext : ((ExtendedFileNameExtensionFilter)filter).getExtensions()){
						extensionToUse = "."+ext;
						if(chooser.getSelectedFile().getName().toLowerCase().endsWith("."+ext)){
							break;
						}
					}
				}
				if(extensionToUse == null)
					extensionToUse = ".ogd";
				final String lowercaseName = chooser.getSelectedFile().getName().toLowerCase(); 
				// Only a new file lacking a known extension gets one appended, e.g. "board" under
				// the ogd filter becomes "board.ogd"; existing files are taken as chosen.
				if(!chooser.getSelectedFile().exists() && !(lowercaseName.endsWith(".ogd") || lowercaseName.endsWith(".xml") || lowercaseName.endsWith(".ogjson"))){
					fileRef.set(new File(chooser.getSelectedFile().getParentFile(), chooser.getSelectedFile().getName()+extensionToUse));

				} else {
					fileRef.set(chooser.getSelectedFile());
				}
				// The field shows the path relative to the current element's parent context, and
				// this text is what gets resolved after OK.
				fileSelection.setText(ContextUtils.getRelativePath(current.getParentContext(), fileRef.get().toURI()));
			}
		});

		final boolean result;
		// Touch layout puts the radios in column 0 and the tree to the right across three rows,
		// with the dialog as tall as the owner's root pane.
		if(UIUtils.isTouchUI()){
		    tree.setPreferredSize(new Dimension(500, tree.getPreferredSize().height));
            panel.add(radFromDevice, new GridBagConstraints(0,0,1,1,0d,0d,GridBagConstraints.FIRST_LINE_START,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));

            panel.add(subscriptionTag, new GridBagConstraints(0,1,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, new Insets(0,10,0,0),0,0));
            panel.add(radFromFile, new GridBagConstraints(0,3,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            panel.add(radInternal, new GridBagConstraints(0,4,1,1,0d,0d,GridBagConstraints.LINE_START,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            panel.add(tree, new GridBagConstraints(1,0,3,3,1d,1d,GridBagConstraints.FIRST_LINE_END,GridBagConstraints.BOTH, new Insets(0,10,0,0),0,0));

            panel.add(new JLabel("File:"), new GridBagConstraints(1,3,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.NONE, new Insets(0,10,0,5),0,0));
            panel.add(fileSelection, new GridBagConstraints(2,3,1,1,1d,0d,GridBagConstraints.LINE_END,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));

            panel.add(browseButton, new GridBagConstraints(3,3,1,1,0d,0d,GridBagConstraints.LINE_END,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));

            final Dimension dimension = UIUtils.isTouchUI() ? new Dimension(panel.getPreferredSize().width, SwingUtilities.getRootPane(owner).getSize().height) : panel.getPreferredSize();
            result = StateValidatingDialog.showDialog(SwingUtilities.getRootPane(owner), panel, null, "Cancel", "OK", dimension, null);
		} else {
            // Desktop layout stacks one row per control, indenting the mode-specific controls by
            // 30 pixels under their radio.
            int gridy = 0;
            panel.add(radFromDevice, new GridBagConstraints(0,gridy,2,1,0d,0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            gridy++;
            panel.add(tree, new GridBagConstraints(0,gridy,3,1,1d,1d,GridBagConstraints.EAST,GridBagConstraints.BOTH, new Insets(0,30,0,0),0,0));
            gridy++;
            panel.add(subscriptionTag, new GridBagConstraints(0,gridy,2,1,0d,0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL, new Insets(0,30,0,0),0,0));
            gridy++;

            panel.add(radFromFile, new GridBagConstraints(0,gridy,2,1,0d,0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            gridy++;
            panel.add(new JLabel("File:"), new GridBagConstraints(0,gridy,1,1,0d,0d,GridBagConstraints.EAST,GridBagConstraints.NONE, new Insets(0,30,0,5),0,0));
            panel.add(fileSelection, new GridBagConstraints(1,gridy,1,1,1d,0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            panel.add(browseButton, new GridBagConstraints(2,gridy,1,1,0d,0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            gridy++;
            panel.add(radInternal, new GridBagConstraints(0,gridy,2,1,0d,0d,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
            gridy++;

            result = StateValidatingDialog.showDialog(SwingUtilities.getRoot(owner), panel, "Select Device for Context", "Cancel", "OK", null);
		}

		// The tree is closed and detached whether the dialog was confirmed or cancelled.
		tree.close();
		tree.getParent().remove(tree);

		if(!result)
			return null;

		// In file mode a missing file is created by copying the template resource, looked up
		// relative to OpenGearContextFactory's package, into the browsed file; copy errors are
		// swallowed and the existence check below decides the outcome.
		if(radFromFile.isSelected()){
			try{
				final File selFile = ContextUtils.getAsFile(refContext, fileSelection.getText());
				if (selFile != null && !selFile.exists()) {
					FileOutputStream outputStream = null;
					InputStream inputStream = null;
					try {
						outputStream = new FileOutputStream(fileRef.get());
						inputStream = OpenGearContextFactory.class.getResourceAsStream("editor/template.ogd");
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						final byte[] bytes = new byte[1024];
						int bytesRead = 0;
						while((bytesRead = inputStream.read(bytes)) >= 0) {
							outputStream.write( bytes, 0, bytesRead);
						}
					} catch (final Exception ex){
						//failure, but we don't care
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch(final Exception ex) {
								//we don't care
							}
						}
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch(final Exception ex) {
								//we don't care
							}
						}
					}
				}
				// A file that still does not exist after the copy attempt yields null.
				if(selFile == null || !selFile.exists())
					return null;
				// Records the folder so the choice is visible process-wide through the system
				// property.
				setSelectedDirectory(selFile.getParentFile());
				return new javafx.util.Pair<String, Boolean>(ContextUtils.getRelativePath(refContext, selFile.toURI()), Boolean.FALSE);
			} catch (final Exception ex){
				ex.printStackTrace();
				return null;
			}
		} else if(radInternal.isSelected()) {
		    // An empty identifier signals the internal data source.
		    return new Pair<>("", Boolean.FALSE);
		} else {
			// Device mode: the result carries the device's primary identifier and whether
			// subscriptions were ticked.
			final Device device = tree.getActiveDevice();
			if (device != null) {
			    final String id = device.getPrimaryIdentifier();
			    if (id != null) {
			        return new javafx.util.Pair<String, Boolean>(id, subscriptionTag.isSelected());
			    }
			}
			return null;
		}
	}

    /**
     * Stores the directory's absolute path in a JVM-wide system property, so it is shared by all
     * code in the process; null clears the property instead.
     */
    public void setSelectedDirectory(final File selectedDirectory) {
        if (selectedDirectory == null) {
            System.clearProperty("com.tallarix.graphnav.editor.selectedDir");
            return;
        }
        System.setProperty("com.tallarix.graphnav.editor.selectedDir", selectedDirectory.getAbsolutePath());
    }
}
