/*
 * Implements a parameter editor for one device, shown as a modal dialog with a parameter tree on
 * the left and an IndividualParamEditorPanel on the right. showUI binds the device and context,
 * rebuilds the tree and blocks until the dialog closes. It then returns the parameter that was
 * last selected or committed. Tree selection loads a parameter into the editor panel, and this
 * object acts as the InputVerifier that offers to save unsaved edits before the selection moves.
 * Menu structure can be edited through tree popups or a second dialog, and every commit, delete or
 * menu change rebuilds the tree model from the context.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.BasicInfoTreeNode;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.IParamTreeModel;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ParamTreeModelBasicParamInfo;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.dialog.IStateValidator;
import com.tallarix.swingbean.dialog.StateValidatingDialog;
import com.tallarix.swingbean.tree.RestoringJTree;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ParamEditorDialog extends InputVerifier implements
		IStateValidator, IMenuEditorInfo {
	/**
	 * Records that this session changed the device (commit, delete or menu edit); it is reset at
	 * the start of each showUI call and is separate from the editor panel's own dirty state.
	 */
	private boolean dirty = false;
	private JButton saveButton;
	private JButton deleteButton;
	private JTree tree;
	private IndividualParamEditorPanel editPanel;
	private JComponent dialogContent;
	/**
	 * Set by showPopupMenu while it moves the selection itself, so the tree selection listener
	 * does not prompt a second time.
	 */
	private boolean ignoreSelection = false;
	private JPanel treeSide = null;
	private JButton editMenuButton = null;
	private Device currentDevice;
	private IStyledElementContext ctx;
	/**
	 * The parameter loaded in the editor panel, or null when a new parameter is being composed;
	 * saveChanges uses it to carry properties and menu membership over to the rebuilt parameter.
	 */
	private Param<?> currentParam;
	private IParamTreeModel model;

	public ParamEditorDialog() {
		initUI();
	}

	/**
	 * Opens a second modal dialog to add, rename and delete OidMenus, and returns true if any of
	 * those actions succeeded. The AtomicReference lets the anonymous listener set the result flag
	 * from inside a local-variable capture.
	 */
	private boolean editMenus() {
		final AtomicReference<Boolean> changeRef = new AtomicReference<Boolean>(
				Boolean.FALSE);
		JSplitPane menuEditPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		// These locals shadow the fields tree, saveButton and deleteButton; every listener in this
		// method works on the menu dialog's own tree and buttons.
		final JTree tree = new JTree();
		tree.setRootVisible(false);
		tree.setModel(new DefaultTreeModel(getMenuStructure()));
		// getRowCount is read again on each pass, so rows revealed by expanding a node are
		// expanded too and the whole tree ends up open.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		final JTextField menuName = new JTextField();
		final JButton createButton = new JButton("Insert Menu");
		final JButton saveButton = new JButton("Save Menu");
		final JButton deleteButton = new JButton("Delete Menu");
		JScrollPane treeJsp = new JScrollPane(tree,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel detailsPanel = new JPanel(new GridBagLayout());
		detailsPanel.add(new JLabel("Menu Name:"), new GridBagConstraints(0, 0,
				1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		detailsPanel.add(menuName, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(5, 0, 0, 5), 0, 0));
		detailsPanel.add(new JPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		JPanel buttons = new JPanel(new GridLayout(1, 0));
		buttons.add(createButton);
		buttons.add(saveButton);
		buttons.add(deleteButton);
		detailsPanel.add(buttons, new GridBagConstraints(0, 2, 2, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		UIUtils.formatInsetJPanel(treeJsp);
		UIUtils.formatInsetJPanel(detailsPanel);
		menuEditPanel.setLeftComponent(treeJsp);
		menuEditPanel.setRightComponent(detailsPanel);
		menuEditPanel.setPreferredSize(new Dimension(640, 380));
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SimpleTreeNode selection = null;
				TreePath sPath = tree.getSelectionPath();
				if (sPath != null
						&& sPath.getLastPathComponent() instanceof SimpleTreeNode) {
					selection = (SimpleTreeNode) sPath.getLastPathComponent();
				}
				if (selection == null) {
					return;
				}
				boolean rebuild = false;
				Object selectedObject = selection.getObject();
				// Create is enabled for any selection: an OidMenu gets a new sibling right after
				// it, a DeviceMenu gets a new first child, and any other object makes createMenu
				// return false.
				if (e.getSource() == createButton) {
					if (createMenu(selectedObject, menuName.getText())) {
						changeRef.set(Boolean.TRUE);
						rebuild = true;
					}
				} else if (e.getSource() == saveButton) {
					((com.tallarix.gear.param.OidMenu) selectedObject)
							.setName(menuName.getText());
					// The cast above holds because the save button is enabled only when an OidMenu
					// is selected; a rename only marks the device dirty and does not save it.
					if (currentDevice instanceof ISaveableDevice) {
						((ISaveableDevice) currentDevice).markDirty();
					}
					changeRef.set(Boolean.TRUE);
					rebuild = true;
				} else if (e.getSource() == deleteButton) {
					if (deleteMenu(selectedObject)) {
						changeRef.set(Boolean.TRUE);
						rebuild = true;
					}
				}
				// After a change the model is rebuilt from getMenuStructure, and clearing the
				// selection fires the listener below, which disables all three buttons again.
				if (rebuild) {
					tree.setModel(new DefaultTreeModel(getMenuStructure()));
					for (int i = 0; i < tree.getRowCount(); i++) {
						tree.expandRow(i);
					}
					tree.clearSelection();
				}
			}
		};
		createButton.addActionListener(al);
		saveButton.addActionListener(al);
		deleteButton.addActionListener(al);
		createButton.setEnabled(false);
		saveButton.setEnabled(false);
		deleteButton.setEnabled(false);
		// Keeps button state in step with the selection and copies the selected menu's name into
		// the text field for editing.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				SimpleTreeNode selection = null;
				TreePath sPath = tree.getSelectionPath();
				if (sPath != null
						&& sPath.getLastPathComponent() instanceof SimpleTreeNode) {
					selection = (SimpleTreeNode) sPath.getLastPathComponent();
				}
				createButton.setEnabled(selection != null);
				saveButton.setEnabled(selection != null
						&& selection.getObject() instanceof com.tallarix.gear.param.OidMenu);
				deleteButton.setEnabled(selection != null
						&& selection.getObject() instanceof com.tallarix.gear.param.OidMenu);
				if (selection == null) {
					return;
				}
				if (selection.getObject() instanceof com.tallarix.gear.param.OidMenu) {
					menuName.setText(((com.tallarix.gear.param.OidMenu) selection
							.getObject()).getName());
				}
			}
		});
		StateValidatingDialog.showDialog(dialogContent, menuEditPanel,
				"Add/Edit Menus", "Done");
		return changeRef.get();
	}

	/**
	 * Called after a menu change made through the popup or the menu dialog: rebuilds the tree from
	 * the context, starts a new parameter and flags the session as changed.
	 */
	protected void refreshDeviceAndUI() {
		editPanel.markClean();
		// markClean comes first so the selection change made by createNew does not trigger a save
		// prompt for edits that belong to the old tree.
		model = new ParamTreeModelBasicParamInfo(ctx, null);
		tree.setModel(model);
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		createNew();
		markDirty();
	}

	protected void showPopupMenu(MouseEvent e) {
		// The closest path is used, so a click below the last row still acts on the nearest row.
		TreePath tp = tree.getClosestPathForLocation(e.getX(), e.getY());
		if (tp == null) {
			return;
		}
		Object lastOnPath = tp.getLastPathComponent();
		if (lastOnPath instanceof BasicInfoTreeNode) {
			final BasicInfoTreeNode selectedTreeNode = (BasicInfoTreeNode) lastOnPath;
			final BasicInfoTreeNode parentNode = selectedTreeNode.getParent();
			Object selectedObject = selectedTreeNode.getValue();
			ignoreSelection = true;
			// Select the tree node first!
			if (!verify(tree)) {
				ignoreSelection = false;
				return;
			}
			tree.setSelectionPath(tp);
			ignoreSelection = false;
			// An OidMenu below a parent gets Insert and Delete; a DeviceMenu gets Insert only.
			// Insert trims the typed name, and a cancelled input dialog returns null, which skips
			// the insert.
			if (parentNode != null
					&& selectedObject instanceof com.tallarix.gear.param.OidMenu) {
				JPopupMenu jpm = new JPopupMenu();
				JMenuItem insert = new JMenuItem("Insert Menu");
				insert.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String name = JOptionPane.showInputDialog(tree,
								"Menu Name:");
						if (name != null
								&& ParamEditorDialog.this.createMenu(
										parentNode, name.trim())) {
							refreshDeviceAndUI();
						}
					}
				});
				JMenuItem delete = new JMenuItem("Delete");
				delete.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (ParamEditorDialog.this
								.deleteMenu(selectedTreeNode)) {
							refreshDeviceAndUI();
						}
					}
				});
				jpm.add(insert);
				jpm.add(delete);
				jpm.show(tree, e.getX(), e.getY());
			} else if (selectedObject instanceof DeviceMenu) {
				JPopupMenu jpm = new JPopupMenu();
				JMenuItem insert = new JMenuItem("Insert Menu");
				insert.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String name = JOptionPane.showInputDialog(tree,
								"Menu Name:");
						if (name != null
								&& ParamEditorDialog.this.createMenu(
										selectedTreeNode, name.trim())) {
							refreshDeviceAndUI();
						}
					}
				});
				jpm.add(insert);
				jpm.show(tree, e.getX(), e.getY());
			}
		}
	}

	protected void initUI() {
		tree = new RestoringJTree();
		// Popup triggers are checked on both press and release because platforms differ in which
		// of the two events reports isPopupTrigger.
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}
		});
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			// Set just before the listener reverts a refused selection, so the valueChanged event
			// caused by that revert is skipped once.
			private boolean selectionChange = false;

			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (ignoreSelection) {
					return;
				}
				if (selectionChange) {
					selectionChange = false;
					return;
				}
				// verify may call saveChanges, which swaps in a new model; comparing roots before
				// and after detects that case.
				Object oldRoot = tree.getModel().getRoot();
				if (!verify(tree)) {
					selectionChange = true;
					tree.setSelectionPath(e.getOldLeadSelectionPath());
					return;
				}
				// The new lead path belongs to the old tree, so the parameter is looked up from it
				// and selected again by OID in the rebuilt model.
				if (oldRoot != tree.getModel().getRoot()) {
					// Our model changed out from underneath us. Attempt to
					// preserve our current selection
					TreePath path = e.getNewLeadSelectionPath();
					if (path != null) {
						BasicParamInfo bpi = model.getBasicParamInfo(path);
						if (bpi != null) {
							forceSelectParam(bpi.getOid());
						}
					}
				} else {
					TreePath path = e.getNewLeadSelectionPath();
					if (path != null) {
						BasicParamInfo bpi = model.getBasicParamInfo(path);
						// Struct parameters and children of a struct are not edited here; they
						// fall through and clear the editor, like a menu node or an empty
						// selection.
						if (bpi != null && !bpi.isStruct()
								&& !bpi.getManager().isParamAStructChild(bpi)) {
							Param<?> param = DefaultParamSource.getParamSource()
									.getParam(ctx, bpi.getOid());
							editPanel.setParam(param, ParamEditorDialog.this);
							currentParam = param;
							deleteButton.setEnabled(true);
							return;
						}
					}
					editPanel.clear();
					currentParam = null;
					deleteButton.setEnabled(false);
				}
			}
		});
		editPanel = new IndividualParamEditorPanel();
		JScrollPane jsp = new JScrollPane(tree,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setPreferredSize(new Dimension(300, 500));
		treeSide = new JPanel(new BorderLayout());
		treeSide.add(jsp, BorderLayout.CENTER);
		// Add New clears the selection, so the usual verify prompt runs before the editor is
		// reset.
		JButton newButton = new JButton("Add New");
		newButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createNew();
			}
		});
		treeSide.add(newButton, BorderLayout.SOUTH);
		editMenuButton = new JButton("Edit Menu Structure");
		editMenuButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (editMenus()) {
					refreshDeviceAndUI();
				}
			}
		});
		treeSide.add(editMenuButton, BorderLayout.NORTH);
		JPanel editSide = new JPanel(new BorderLayout());
		editSide.add(editPanel, BorderLayout.CENTER);
		// Add buttons, etc below
		saveButton = new JButton("Commit Changes");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveChanges();
			}
		});
		deleteButton = new JButton("Delete Parameter");
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteParam();
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 0));
		buttons.add(saveButton);
		buttons.add(deleteButton);
		editSide.add(buttons, BorderLayout.SOUTH);
		// The tree side takes 30% of the width at first, and the split pane becomes the content
		// used by both dialogs as their parent.
		JSplitPane optionPanel = new JSplitPane();
		optionPanel.setContinuousLayout(true);
		optionPanel.add(treeSide, "left");
		optionPanel.add(editSide, "right");
		optionPanel.setDividerLocation(.3);
		UIUtils.formatInsetJPanel(optionPanel);
		dialogContent = optionPanel;
	}

	/**
	 * Clearing the selection first fires the selection listener, which empties the editor; the
	 * editor is then primed with the next free OID for the current device.
	 */
	protected void createNew() {
		tree.setSelectionPath(null);
		editPanel.setOid(IndividualParamEditorPanel.getNextOid(currentDevice),
				this);
	}

	/**
	 * Returns true only if the editor produced a parameter and it was stored in the device. A
	 * non-null state message from the editor blocks the save and is shown as an error.
	 */
	protected boolean saveChanges() {
		String statusString = editPanel.getStateMessage();
		if (statusString != null) {
			JOptionPane.showMessageDialog(
					SwingUtilities.getWindowAncestor(editPanel),
					statusString, "Unable To Save",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		ObjectID oldOID = null;
		OidMenu[] existingMenuList = null;
		// The old OID and its menus are captured before currentParam is replaced, so menu
		// membership can be diffed against the new selection.
		if (currentParam != null) {
			oldOID = currentParam.getOid();
			existingMenuList = getMenusForParam(currentParam.getOid());
		}
		Param<?> retParam = editPanel.createParam(currentDevice);
		if (retParam != null) {
			// Config properties of the replaced parameter are copied over wholesale, while client
			// properties are copied only for keys the new parameter does not already carry.
			if (currentParam != null) {
				Map<String, String> configProps = currentParam
						.getConfigProperties();
				if (configProps != null) {
					retParam.putAllConfigProperties(configProps);
				}
				Map<String, Object> clientProps = currentParam
						.getClientProperties();
				if (clientProps != null) {
					for (String key : clientProps.keySet()) {
						if (retParam.getClientProperty(key) == null) {
							retParam.putClientProperty(key,
									clientProps.get(key));
						}
						// When the editor reports a changed value and its stateless checkbox is
						// unchecked, the stateless client property is forced to FALSE.
						if (editPanel.valueWasChanged
								&& !editPanel.statelessCheckboxValue) {
							retParam.putClientProperty("stateless", Boolean.FALSE);
						}
					}
				}
			}
			OidMenu[] selectedMenus = editPanel.getOidMenusForParameter();
			editPanel.markClean();
			currentParam = retParam;
			// If the OID changed, the old menu list is dropped, so no menu has an OID removed and
			// every selected menu gets the new OID.
			if (oldOID == null || !oldOID.equals(retParam.getOid())) {
				existingMenuList = null;
			}
			// Menus present in both lists are taken out of both sets. For example, existing {A, B}
			// and selected {B, C} leave A to remove the OID from and C to add it to, while B is
			// untouched.
			Collection<OidMenu> toBeAdded = new LinkedList<OidMenu>();
			Collections.addAll(toBeAdded, selectedMenus);
			if (existingMenuList != null) {
				Collection<OidMenu> toBeRemoved = new LinkedList<OidMenu>();
				Collections.addAll(toBeRemoved, existingMenuList);
				Iterator<OidMenu> addIter = toBeAdded.iterator();
				while (addIter.hasNext()) {
					OidMenu selected = addIter.next();
					if (toBeRemoved.remove(selected)) {
						addIter.remove();
					}
				}
				for (OidMenu remove : toBeRemoved) {
					remove.removeOid(retParam.getOid());
				}
			}
			for (OidMenu add : toBeAdded) {
				add.addOid(retParam.getOid());
			}
			// The parameter is stored under its OID, replacing any entry with the same key, and
			// the device is saved at once if it is saveable.
			currentDevice.getParams().put(retParam.getOid(), retParam);
			if (currentDevice instanceof ISaveableDevice) {
				((ISaveableDevice) currentDevice).save();
			}
			editPanel.markClean();
			model = new ParamTreeModelBasicParamInfo(ctx, null);
			tree.setModel(model);
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
			forceSelectParam(retParam.getOid());
			markDirty();
			return true;
		}
		return false;
	}

	/**
	 * Asks for confirmation, then removes the selected parameter from the device map, from every
	 * OidMenu of the device's menus and from the BasicParamInfoManager. It saves the device,
	 * rebuilds the tree and resets the editor to a new parameter.
	 */
	protected boolean deleteParam() {
		if (currentParam != null) {
			if (JOptionPane.showConfirmDialog(SwingUtilities
					.getRootPane(deleteButton),
					"Are you sure you want to delete this parameter?",
					"Delete Parameter", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return false;
			}
			// The entry removed is the one under the selected param's OID.
			Param<?> retParam = currentDevice.getParams().remove(
					currentParam.getOid());
			// A null result means the device map held no entry under that OID; then nothing else
			// is touched.
			if (retParam != null) {
				removeParamFromMenu(retParam);
				currentDevice.getBasicParamInfoManager().deleteParam(retParam);
				if (currentDevice instanceof ISaveableDevice) {
					((ISaveableDevice) currentDevice).save();
				}
				markDirty();
				editPanel.markClean();
				model = new ParamTreeModelBasicParamInfo(ctx, null);
				tree.setModel(model);
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
				editPanel.markClean();
				createNew();
				return false;
			}
		}
		return false;
	}

	private void removeParamFromMenu(Param<?> retParam) {
		// Walks getDeviceMenus, skipping null entries, and removes the OID from each OidMenu
		// inside each DeviceMenu.
		for (DeviceMenu menu : currentDevice.getDeviceMenus()) {
			if (menu == null) {
				continue;
			}
			for (OidMenu oidMenu : menu) {
				oidMenu.removeOid(retParam.getOid());
			}
		}
	}

	public Param<?> showUI(IStyledElementContext ctx, Component owner,
			Device dev) {
		return showUI(ctx, owner, dev, null);
	}

	/**
	 * Each call rebinds the same UI to a new device and context. A given OID is selected in the
	 * tree; otherwise the editor starts a new parameter. The return value is currentParam at
	 * close, so it is null if nothing was selected or committed.
	 */
	public Param<?> showUI(IStyledElementContext ctx, Component owner,
			Device dev, ObjectID selectedParamOid) {
		markClean();
		currentDevice = dev;
		this.ctx = ctx;
		editPanel.markClean();
		model = new ParamTreeModelBasicParamInfo(ctx, null);
		tree.setModel(model);
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		if (selectedParamOid != null) {
			forceSelectParam(selectedParamOid);
		} else {
			createNew();
		}
		// Installing this object as the content's InputVerifier lets verify run when focus leaves
		// the dialog content.
		dialogContent.setInputVerifier(this);
		// The panel is reused across calls, so the menu button is removed or re-added each time to
		// match the current device.
		if (!isMenuEditEnabled()) {
			treeSide.remove(editMenuButton);
			treeSide.validate();
			treeSide.repaint();
		} else {
			treeSide.add(editMenuButton, BorderLayout.NORTH);
			treeSide.validate();
			treeSide.repaint();
		}
		StateValidatingDialog.showDialog(owner, dialogContent,
				"Add/Edit Parameters", "Done");
		return currentParam;
	}

	/**
	 * The editor is marked clean first so the selection change does not raise a save prompt; if
	 * getPathTo finds no path the selection is cleared.
	 */
	protected void forceSelectParam(ObjectID selectedParamOid) {
		editPanel.markClean();
		TreePath path = model.getPathTo(selectedParamOid);
		tree.setSelectionPath(path);
	}

	@Override
	public boolean verify(JComponent input) {
		if (!editPanel.isDirty()) {
			return true;
		}
		int result = JOptionPane.showConfirmDialog(
				SwingUtilities.getRoot(input),
				"Would you like to save your changes?", "Save Changes",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.NO_OPTION) {
			editPanel.valueWasChanged = false;
			return true;
		} else if (result == JOptionPane.CANCEL_OPTION) {
			return false;
		} else {
			return saveChanges();
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	public void markDirty() {
		dirty = true;
	}

	public void markClean() {
		dirty = false;
	}

	/**
	 * Returns null in every case, so this object never reports a blocking state message of its
	 * own.
	 */
	public String getStateMessage() {
		return null;
	}

	@Override
	public SimpleTreeNode getMenuStructure() {
		return ParamInsertHandler.getParameterTree(ctx, true, false, null, null,
				false);
	}

	@Override
	public boolean createMenu(BasicInfoTreeNode parent, String menuName) {
		if (parent == null || currentDevice == null) {
			return false;
		}
		return createMenu(parent.getValue(), menuName);
	}

	/**
	 * Resolves the target DeviceMenu: an OidMenu target means insert right after it within its
	 * owner, and a DeviceMenu target means insert at index 0. Any other object returns false.
	 */
	private boolean createMenu(Object pObj, String menuName) {
		DeviceMenu dMenu = null;
		OidMenu previousSibling = null;
		if (pObj instanceof OidMenu) {
			previousSibling = (OidMenu) pObj;
			pObj = previousSibling.getOwner();
		}
		if (pObj instanceof DeviceMenu) {
			int insertIndex = 0;
			dMenu = (DeviceMenu) pObj;
			int staticID = 0;
			// The static ID is the menu ID shifted into the high byte, masked to 16 bits and ORed
			// with a counter. For menu ID 2 it tries 0x0200, 0x0201 and so on until
			// getMenuByStaticID finds no match.
			while (dMenu.getMenuByStaticID(dMenu.getMenuID() << 8 & 0xFFFF
					| staticID) != null) {
				staticID++;
			}
			if (previousSibling != null) {
				insertIndex = dMenu.indexOf(previousSibling) + 1;
			}
			if (insertIndex >= 0) {
				// The second argument combines menu ID and position; for menu ID 2 inserted at
				// index 3 it is 0x0203, or 515.
				OidMenu oidMenu = new OidMenu(menuName, dMenu.getMenuID() << 8
						| insertIndex, dMenu.getMenuID() << 8 & 0xFFFF
						| staticID, dMenu, new ObjectID[0],
						OidMenu.STATE_NORMAL, null, null);
				dMenu.addMenu(oidMenu, insertIndex);
				if (currentDevice instanceof ISaveableDevice) {
					((ISaveableDevice) currentDevice).markDirty();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean deleteMenu(BasicInfoTreeNode menuNode) {
		if (menuNode == null || currentDevice == null) {
			return false;
		}
		return deleteMenu(menuNode.getValue());
	}

	/**
	 * For an OidMenu, removes it from its owning DeviceMenu, invalidates the manager's not-in-menu
	 * cache and marks a saveable device dirty; returns false when no DeviceMenu owner is found.
	 */
	private boolean deleteMenu(Object pObj) {
		OidMenu toRemove = null;
		if (pObj instanceof OidMenu) {
			toRemove = (OidMenu) pObj;
			pObj = toRemove.getOwner();
		}
		if (pObj instanceof DeviceMenu) {
			((DeviceMenu) pObj).removeMenu(toRemove);
			currentDevice.getBasicParamInfoManager().invalidateNotInMenuCache();
			if (currentDevice instanceof ISaveableDevice) {
				((ISaveableDevice) currentDevice).markDirty();
			}
			return true;
		}
		return false;
	}

	/**
	 * Scans the status, config and extra menus, skipping null menus and entries, and returns every
	 * OidMenu that contains the OID; without a device it returns an empty array.
	 */
	public OidMenu[] getMenusForParam(ObjectID oid) {
		if (currentDevice == null) {
			return new OidMenu[0];
		}
		Collection<OidMenu> foundMenus = new LinkedList<OidMenu>();
		for (DeviceMenu dm : new DeviceMenu[] {
				currentDevice.getStatusMenu(), currentDevice.getConfigMenu(),
				currentDevice.getExtraMenu() }) {
			if (dm == null) {
				continue;
			}
			for (OidMenu menu : dm) {
				if (menu == null) {
					continue;
				}
				if (menu.contains(oid)) {
					foundMenus.add(menu);
				}
			}
		}
		return foundMenus.toArray(new OidMenu[foundMenus.size()]);
	}

	@Override
	public SimpleTreeNode[] getMenusForParam(TreeNode root, ObjectID oid) {
		Collection<SimpleTreeNode> foundNodes = null;
		if (root instanceof SimpleTreeNode
				&& ((SimpleTreeNode) root).getObject() instanceof OidMenu) {
			OidMenu menu = (OidMenu) ((SimpleTreeNode) root).getObject();
			if (menu.contains(oid)) {
				return new SimpleTreeNode[] { (SimpleTreeNode) root };
			}
		}
		if (root.getChildCount() > 0) {
			for (int i = 0; i < root.getChildCount(); i++) {
				TreeNode node = root.getChildAt(i);
				if (!(node instanceof SimpleTreeNode)) {
					continue;
				}
				SimpleTreeNode[] nodes = getMenusForParam(root.getChildAt(i),
						oid);
				if (nodes != null && nodes.length > 0) {
					if (foundNodes == null) {
						foundNodes = new LinkedList<SimpleTreeNode>();
					}
					for (SimpleTreeNode matchNode : nodes) {
						foundNodes.add(matchNode);
					}
				}
			}
		}
		return foundNodes == null ? new SimpleTreeNode[0] : foundNodes
				.toArray(new SimpleTreeNode[foundNodes.size()]);
	}

	@Override
	public boolean isMenuEditEnabled() {
		if (currentDevice instanceof OpenGearContextFactory.DummyDevice) {
			return false;
		}
		return true;
	}
}
