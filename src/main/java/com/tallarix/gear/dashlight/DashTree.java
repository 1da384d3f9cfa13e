package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.IConnectableGearFrame;
import com.tallarix.gear.device.OgpGearFrame;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.uitools.GrayDotIcon;
import com.tallarix.gear.uitools.GreenDotIcon;
import com.tallarix.gear.uitools.RedDotIcon;
import com.tallarix.gear.uitools.YellowDotIcon;
import com.tallarix.gear.uitools.DotIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree view of the frames and devices in the system.
 * 
 */
public class DashTree extends JPanel implements DeviceSelector {

	private static final long serialVersionUID = 1L;

	/**
	 * This is volatile because listener callbacks read it on non-event threads before deciding to
	 * post work.
	 */
	private volatile boolean isClosed = false;

	protected DefaultMutableTreeNode rootNode;
	protected DefaultTreeModel treeModel;

	protected JTree tree;

	private LinkedList<DeviceSelector> deviceSelectListeners;

	private boolean readOnly; // system view is read only

	private Map<String, OtherTreeNode> otherNodes = new HashMap<String, OtherTreeNode>();

	/**
	 * Constructor
	 */
	public DashTree(boolean readOnly) {

		super(new GridLayout(1, 0));

		this.readOnly = readOnly;
		this.deviceSelectListeners = new LinkedList<DeviceSelector>();

		rootNode = new DefaultMutableTreeNode("System View");
		treeModel = new DefaultTreeModel(rootNode);
		// Leaf status comes from getAllowsChildren instead of the child count, so an empty frame
		// node still shows as a folder.
		treeModel.setAsksAllowsChildren(true);
		tree = new JTree(treeModel);

		tree.setBorder(new EmptyBorder(4, 0, 0, 0));
		tree.setEditable(false);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DashTreeRenderer());

		// JTree shows renderer tooltips only while it is registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tree);

		// Create the scroll pane and add the tree to it.
		JScrollPane scrollPane = new JScrollPane(tree);
		UIUtils.formatScrollPane(scrollPane);
		add(scrollPane);

		// Set up a listener for the tree so changes to it can be used in a unified way
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				notifyDeviceSelectChangeListeners();
			}
		});
	}

	/**
	 * Expose the ability to add a tree selection listener.
	 * 
	 * @param listener To listen for tree selection events.
	 */
	public void addTreeSelectionListener(TreeSelectionListener listener) {
		tree.addTreeSelectionListener(listener);
	}

	/**
	 * Expose the ability to add a mouse listener to the tree directly.
	 * 
	 * @param listener To listen for tree mouse events.
	 */
	public void addTreeMouseListener(MouseListener listener) {
		tree.addMouseListener(listener);
	}

	/**
	 * Expose the ability to add a key listener to the tree directly.
	 * 
	 * @param listener To listen for tree key events.
	 */
	public void addTreeKeyListener(KeyListener listener) {
		tree.addKeyListener(listener);
	}

	/**
	 * Create a special tree renderer that shows the icon with the proper status receives the online/offline
	 * notification changes we should be able to tell when the device is offline
	 */
	class DashTreeRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = 1L;

		public DashTreeRenderer() {
			if (UIUtils.isClassicUI()) {
				this.setBackgroundNonSelectionColor(null);
			}
			else {
				this.setBorder(null);
				this.setTextSelectionColor(UIUtils.convertToStandardColor(UIManager
						.getColor("Color.activetext")));
				this.setTextNonSelectionColor(UIUtils.convertToStandardColor(UIManager
						.getColor("Color.inactivetext")));
				Color transparentColor = UIUtils.convertToStandardColor(UIManager
						.getColor("Color.transparent"));
				this.setBackgroundNonSelectionColor(transparentColor);
				this.setBackgroundSelectionColor(transparentColor);
			}
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// The super call sets the text and selection colours first; the icons set below
			// replace its default icon.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof DeviceTreeNode) {
				DeviceTreeNode dnode = (DeviceTreeNode) value;
				Device device = dnode.getDevice();
				if (device != null) {
					// An offline frame overrides the device's own status. Its devices show gray,
					// with the frame status text on a second tooltip line.
					if (!device.getFrame().isOnline()) {
						setIcon(new GrayDotIcon(16));
						setToolTipText("<html>"
								+ (device.isSlotNumberVisible() ? device.getSlotName() + ", "
										: "") + device.getDeviceName() + "<br>"
								+ device.getFrame().getStatusText() + "</html>");
						return this;
					}
					setToolTipText((device.isSlotNumberVisible() ? device.getSlotName() + ", "
							: "") + device.getDeviceName());
					// Device status 0 shows green, 1 shows yellow, and any other value shows red.
					if (device.getStatus() == Alarm.GREEN) {
						setIcon(new GreenDotIcon(16));
					}
					else {
						if (device.getStatus() == Alarm.YELLOW) {
							setIcon(new YellowDotIcon(16));
						}
						else {
							setIcon(new RedDotIcon(16));
						}
					}
				}
			}
			else if (value instanceof FrameTreeNode) {
				FrameTreeNode cnode = (FrameTreeNode) value;
				GearFrame frame = cnode.getGearFrame();
				if (frame instanceof OgpGearFrame) {
					IConnectableGearFrame.ConnectionResponse forceType = ((OgpGearFrame) frame).getForceType();
					// Any forced connection response other than None replaces the status colour
					// with a lock or an orange dot.
					if (forceType != IConnectableGearFrame.ConnectionResponse.None) {
						switch (forceType) {
						case URMRequired:
						case BadPassword:
							// The break sits inside the try, so it is reached only when the lock
							// image loads. If the read throws, control falls through to the orange
							// dot in the default branch.
							try {
								setIcon(new ImageIcon(ImageIO.read(DashLight.class
										.getResource("images/lock_16_icon.png"))));

								break;
							}
							catch (IOException ignored) {
							}
							// intentional fall-through
						default:
							setIcon(new DotIcon(16, Color.ORANGE, Color.BLACK));
							break;
						}

						setToolTipText("<html>" + frame.getLongName() + "<br>"
								+ frame.getStatusText() + "</html>");
						return this;
					}
				}

				setToolTipText(frame.getLongName());
				// Frame status 0 shows green, 1 yellow, 3 gray, and any other value red.
				if (frame.getStatus() == Alarm.GREEN) {
					setIcon(new GreenDotIcon(16));
				}
				else {
					if (frame.getStatus() == Alarm.YELLOW) {
						setIcon(new YellowDotIcon(16));
					}
					else {
						if (frame.getStatus() == Alarm.GRAY) {
							setIcon(new GrayDotIcon(16));
						}
						else {
							setIcon(new RedDotIcon(16));
						}
					}
				}
			}
			else {
				// Any node that is not a device or frame node gets this hint, including the root.
				setToolTipText("right-click to add a frame");
			}
			// The disabled icon is kept equal to the status icon so a disabled tree still shows
			// status colours.
			setDisabledIcon(getIcon());
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.tree.DefaultTreeCellRenderer#getBackground()
		 */
		@Override
		public Color getBackground()
		{
			// no background of its own
			return null;
		}
	}

	/**
	 * Clear the tree.
	 */
	public void clear() {
		// removeAllChildren fires no model events, so reload() is required for the view to notice.
		rootNode.removeAllChildren();
		treeModel.reload();
	}

	/**
	 * Close all of the listeners. This can be called before the DashTree is closed
	 * in the event of a remapping to clear the tree.
	 */
	protected void closeAll() {
		// Both collections are copied and cleared before any close() runs, because each listener's
		// close() removes itself from the same collection. Iterating the live collection while
		// that happens would throw ConcurrentModificationException.
		Object[] tfls = this.tfls.toArray();
		this.tfls.clear();
		Object[] tdls = this.tdls.toArray();
		this.tdls.clear();
		
		for (Object obj : tfls) {
			TreeFrameListener tfl = (TreeFrameListener) obj;
			tfl.close();
		}
		for (Object obj : tdls) {
			TreeDeviceListener tfl = (TreeDeviceListener) obj;
			tfl.close();
		}
	}
	
	/**
	 * Close down everything.
	 */
	public void close() {
		// isClosed is set before the listeners are unregistered, so callbacks arriving during
		// shutdown are dropped.
		isClosed = true;
		closeAll();
	}

	/**
	 * Remove a node by calling the treeModel
	 * 
	 * @param node
	 *            to remove.
	 */
	protected void removeNode(DefaultMutableTreeNode node) {
		if (node == null) {
			return;
		}
		// Root or detached nodes have no parent, and removeNodeFromParent would reject them, so
		// they are ignored.
		MutableTreeNode parent = (MutableTreeNode) (node.getParent());
		if (parent != null) {
			treeModel.removeNodeFromParent(node);
		}
	}

	/**
	 * Return the selected node by checking the selection path or by returning the root node if none is selected.
	 * 
	 * @return the seleted node.
	 */
	public DefaultMutableTreeNode getSelectedNode() {
		TreePath parentPath = tree.getSelectionPath();
		if (parentPath == null) {
			// Callers get the root rather than null when nothing is selected.
			return rootNode;
		}
		return (DefaultMutableTreeNode) parentPath.getLastPathComponent();
	}

	/**
	 * Return the selected node by the mouse location or the root node.
	 * 
	 * @param xpos
	 *            From mouse.
	 * @param ypos
	 *            From mouse.
	 * @return the seleted node.
	 */
	public DefaultMutableTreeNode getNodeAtLocation(int xpos, int ypos) {
		TreePath parentPath = tree.getPathForLocation(xpos, ypos);
		if (parentPath == null) {
			return rootNode;
		}
		return (DefaultMutableTreeNode) parentPath.getLastPathComponent();
	}

	/**
	 * Allow setting the correct path, even if the tree isn't being clicked on. This is because if the tree
	 * is covered, the click will do nothing. You need to know where the mouse is to use up/down to select the
	 * proper items.
	 * 
	 * @param xpos
	 *            Mouse position.
	 * @param ypos
	 *            Mouse position.
	 */
	public void selectNodeAtLocation(int xpos, int ypos) {
		TreePath parentPath = tree.getPathForLocation(xpos, ypos);
		// A point over empty space leaves the current selection unchanged.
		if (parentPath != null)
			tree.setSelectionPath(parentPath);
	}

	/*
	 * Determine the correct insertion point
	 */
	private int getInsertionPoint(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
		// Device nodes are ordered by slot, and a new one goes before the first device with a
		// strictly greater slot, so equal slots keep arrival order. With slots 1, 3, 5, inserting
		// slot 3 returns index 2. Other nodes are ordered by case-sensitive toString() comparison.
		// If no earlier place is found, the result is the child count, which appends.
		int count = parent.getChildCount();
		String name = child.toString();
		int ix = 0;
		for (ix = 0; ix < count; ++ix) {
			// Existing non-device children are skipped when placing a device, so they never stop
			// the search.
			if (child instanceof DeviceTreeNode && treeModel.getChild(parent, ix) instanceof DeviceTreeNode) {

				Device childDev = ((DeviceTreeNode) child).getDevice();
				Device devAtIndex = ((DeviceTreeNode) treeModel.getChild(parent, ix)).getDevice();
				if (devAtIndex.getSlot() > childDev.getSlot())
					return ix;
			}
			else if (!(child instanceof DeviceTreeNode)) {
				String cname = treeModel.getChild(parent, ix).toString();
				if (name.compareTo(cname) < 0)
					return ix;
			}
		}
		return ix;
	}

	/**
	 * Perform a really simple node add.
	 * 
	 * @param parent
	 *            to add to.
	 * @param child
	 *            to add.
	 * @param shouldBeVisible
	 *            true to make visible when added.
	 */
	protected void addNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child,
			boolean shouldBeVisible) {

		// check if tree is being closed, in which case ignore any updates
		if (isClosed) {
			return;
		}

		if (parent == null || child == null) {
			return;
		}

		int index = getInsertionPoint(parent, child);
		treeModel.insertNodeInto(child, parent, index);

		if (shouldBeVisible) {
			// scrollPathToVisible also expands the ancestors so the new node can be seen.
			tree.scrollPathToVisible(new TreePath(child.getPath()));
		}
	}

	/**
	 * Add a frame to the system view.
	 * 
	 * @param ogpc
	 *            that has been connected to by the adapter.
	 */
	public void addGearFrame(final GearFrame ogpc)
	{
		// check if tree is being closed, in which case ignore any updates
		if (isClosed) {
			return;
		}

		if (SwingUtilities.isEventDispatchThread()) {
			FrameTreeNode node = new FrameTreeNode(ogpc);
			ogpc.addGearFrameListener(new TreeFrameListener(node));
			// Frame nodes are appended in arrival order rather than sorted through addNode.
			treeModel.insertNodeInto(node, rootNode, rootNode.getChildCount());
			tree.scrollPathToVisible(new TreePath(node.getPath()));
			// Every child of a new frame node is cast to DeviceTreeNode, so a frame node must hold
			// only device nodes at this point.
			for (Enumeration<?> children = node.children(); children.hasMoreElements();) {
				DeviceTreeNode deviceNode = (DeviceTreeNode) children.nextElement();
				deviceNode.getDevice().addDeviceListener(new TreeDeviceListener(deviceNode));
				tree
						.scrollPathToVisible(new TreePath(deviceNode.getPath()));
			}
		}
		else {
			// Off the event thread the whole call is re-posted, and isClosed is checked again when
			// it runs.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					addGearFrame(ogpc);
				}
			});
		}
	}

	/**
	 * @param category
	 *            - String corresponding to the category tree node to add (e.g. ETHERNET).
	 * @param d
	 *            is the device to add.
	 */

	public void addOtherDevice(String category, Device d) {
		OtherTreeNode others = otherNodes.get(category);

		// Check to see if node exists.
		if (others == null) {
			// One category node exists per category string. It is created on first use and
			// appended after the existing root children.
			others = new OtherTreeNode(category);
			otherNodes.put(category, others);
			treeModel.insertNodeInto(others, rootNode, rootNode.getChildCount());
		}
		DeviceTreeNode dtn = new DeviceTreeNode(d);
		d.addDeviceListener(new TreeDeviceListener(dtn));
		treeModel.insertNodeInto(dtn, others, others.getChildCount());
		tree.scrollPathToVisible(new TreePath(dtn.getPath()));
	}

	/**
	 * Remove the selected frame from the tree and close it.
	 */
	public void removeSelectedFrame() {
		DefaultMutableTreeNode selected = getSelectedNode();
		if (selected instanceof FrameTreeNode) {
			FrameTreeNode cnode = (FrameTreeNode) selected;
			// The frame is closed before its node is removed from the tree.
			cnode.closeGearFrame();
			removeNode(cnode);
		}
	}

	/**
	 * Find a frame (linear search) and return it
	 * 
	 * @param frame
	 *            to get.
	 * @return the node with that frame.
	 */
	protected FrameTreeNode findFrameNode(GearFrame frame) {
		for (Enumeration<?> en = rootNode.children(); en.hasMoreElements();) {
			Object obj = en.nextElement();
			if (obj instanceof FrameTreeNode) {
				FrameTreeNode cnode = (FrameTreeNode) obj;
				// Frames are matched by identity, not equals.
				if (cnode.getGearFrame() == frame) {
					return cnode;
				}
			}
		}
		return null;
	}

	/**
	 * Find a device in the frame by its primary identifier
	 * 
	 * @param cnode
	 *            frame node to search.
	 * @param id
	 *            primary identifier of the device.
	 * @return the device, or null if not found.
	 */
	protected Device findDevice(FrameTreeNode cnode, String id) {
		if (cnode != null) {
			for (Enumeration<?> en = cnode.children(); en.hasMoreElements();) {
				Object obj = en.nextElement();
				if (obj instanceof DeviceTreeNode) {
					DeviceTreeNode dnode = (DeviceTreeNode) obj;
					// Frame devices match on exact primary identifier, while root-level and
					// category devices below use matchesIdentifier. A null id throws here.
					if (id.equals(dnode.getDevice().getPrimaryIdentifier())) {
						return dnode.getDevice();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the device from a frame
	 * 
	 * @param cnode
	 *            to search.
	 * @param device
	 *            to get.
	 * @return the device tree node for it on a device.
	 */
	protected DeviceTreeNode findDeviceNode(FrameTreeNode cnode, Device device) {
		if (cnode != null) {
			for (Enumeration<?> en = cnode.children(); en.hasMoreElements();) {
				Object obj = en.nextElement();
				if (obj instanceof DeviceTreeNode) {
					DeviceTreeNode dnode = (DeviceTreeNode) obj;
					if (dnode.getDevice() == device) {
						return dnode;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Return the Jtree (so a proper selection listener can be added)
	 * 
	 * @return the tree.
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * Find a device anywhere in the tree by its identifier.
	 * 
	 * @param id
	 *            to find.
	 * @return the appropriate device.
	 */
	public Device findDevice(String id) {
		for (Enumeration<?> en = rootNode.children(); en.hasMoreElements();) {
			Object obj = en.nextElement();
			if (obj instanceof FrameTreeNode) {
				FrameTreeNode cnode = (FrameTreeNode) obj;
				Device dnode = findDevice(cnode, id);
				if (dnode != null) {
					return dnode;
				}
			}
			else if (obj instanceof OtherTreeNode) {
				for (Enumeration<?> en2 = ((OtherTreeNode) obj).children(); en2.hasMoreElements();) {

					Object obj2 = en2.nextElement();
					if (obj2 instanceof DeviceTreeNode) {
						DeviceTreeNode cnode = (DeviceTreeNode) obj2;
						Device dnode = cnode.getDevice();
						if (dnode != null && dnode.matchesIdentifier(id))
							return dnode;
					}
				}
			}
			else if (obj instanceof DeviceTreeNode) {
				DeviceTreeNode cnode = (DeviceTreeNode) obj;
				Device dnode = cnode.getDevice();
				if (dnode != null && dnode.matchesIdentifier(id))
					return dnode;
			}
		}
		return null;
	}

	/**
	 * Very similar to finding a device node above.
	 */
	protected DeviceTreeNode findDeviceNode(Device device) {
		for (Enumeration<?> en = rootNode.children(); en.hasMoreElements();) {
			Object obj = en.nextElement();
			if (obj instanceof FrameTreeNode) {
				FrameTreeNode cnode = (FrameTreeNode) obj;
				DeviceTreeNode dnode = findDeviceNode(cnode, device);
				if (dnode != null) {
					return dnode;
				}
			}
			else if (obj instanceof OtherTreeNode) {
				for (Enumeration<?> en2 = ((OtherTreeNode) obj).children(); en2.hasMoreElements();) {

					Object obj2 = en2.nextElement();
					if (obj2 instanceof DeviceTreeNode) {
						DeviceTreeNode cnode = (DeviceTreeNode) obj2;
						Device dnode = cnode.getDevice();
						if (dnode == device)
							return cnode;
					}
				}
			}
			else if (obj instanceof DeviceTreeNode) {
				DeviceTreeNode cnode = (DeviceTreeNode) obj;
				Device dnode = cnode.getDevice();
				if (dnode == device)
					return cnode;
			}
		}
		return null;
	}

	/**
	 * Implementation of {@link DeviceSelector}
	 * that allows an outside world to tell what device is selected in the tree.
	 */
	@Override
	public Device getActiveDevice() {
		DefaultMutableTreeNode node = getSelectedNode();
		if (!(node instanceof DeviceTreeNode))
			return null;
		DeviceTreeNode tn = (DeviceTreeNode) node;
		return tn.getDevice();
	}

	/**
	 * Implementation of {@link DeviceSelector} that
	 * allows an outside world to set the current device in the tree.
	 */
	@Override
	public void setActiveDevice(Device device) {
		// This returns early when the device is already active, which stops a selector that echoes
		// the change back from reselecting and renotifying in a loop. A null device never clears
		// the selection.
		if (device == null || device.equals(this.getActiveDevice()))
			return;
		DeviceTreeNode node = findDeviceNode(device);
		if (node != null) {
			tree.setSelectionPath(new TreePath(node.getPath()));
		}
	}

	/**
	 * Notify our listeners when the users selects a different tree node that
	 * represents a Device.
	 */
	private void notifyDeviceSelectChangeListeners() {
		// Listeners must not add or remove selectors while being notified, or the iterator throws
		// ConcurrentModificationException.
		Iterator<DeviceSelector> it = deviceSelectListeners.iterator();
		// A frame, a category or no selection passes a null device to every listener.
		Device device = getActiveDevice();
		while (it.hasNext()) {
			it.next().setActiveDevice(device);
		}
	}

	@Override
	public void addDeviceSelectListener(DeviceSelector listener)
	{
		// Removing before adding prevents duplicates and moves a re-added listener to the end of
		// the notification order.
		this.deviceSelectListeners.remove(listener);
		this.deviceSelectListeners.add(listener);
	}

	@Override
	public void removeDeviceSelectListener(DeviceSelector listener)
	{
		this.deviceSelectListeners.remove(listener);
	}
	
	// registered listeners, kept so they can be closed together
	private Collection<TreeDeviceListener> tdls = Collections.synchronizedCollection(new ArrayList<TreeDeviceListener>());
	private Collection<TreeFrameListener> tfls = new ArrayList<TreeFrameListener>();

	/**
	 * A frame listener
	 */
	class TreeFrameListener implements GearFrameListener {

		FrameTreeNode ftn;

		public TreeFrameListener(FrameTreeNode ftn)
		{
			this.ftn = ftn;
			// Every listener registers itself on construction and stays tracked until close().
			tfls.add(this);
		}

		public void close()
		{
			ftn.getGearFrame().removeGearFrameListener(this);
			tfls.remove(this);
		}

		public void deviceAdded(final GearFrame frame, final Device device)
		{

			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						deviceAdded(frame, device);
					}
				});
			}
			else {

				FrameTreeNode cnode = findFrameNode(frame);
				// The duplicate check searches the whole tree, not just this frame, so a device
				// already shown anywhere is not added again.
				if (cnode != null && findDeviceNode(device) == null) {
					// The device may have closed between the original callback and this deferred
					// run on the event thread.
					if (device.isClosed()) // possible race condition
						return;

					// Don't show devices that may not be read in the tree.
					if (!device.isAllowed("read"))
						return;

					DeviceTreeNode dnode = new DeviceTreeNode(device);
					// The node is inserted before its listener is registered, so the listener
					// always has a node to update.
					addNode(cnode, dnode, true);
					device.addDeviceListener(new TreeDeviceListener(dnode));
				}
			}
		}

		/**
		 * Handle removal
		 */
		public void deviceRemoved(final GearFrame frame, final Device device)
		{
			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						deviceRemoved(frame, device);
					}
				});
			}
			else {
				FrameTreeNode cnode = findFrameNode(frame);
				if (cnode != null) {
					DeviceTreeNode dnode = findDeviceNode(cnode, device);
					if (dnode != null) {
						removeNode(dnode);
					}
				}
			}
		}

		/**
		 * If the frame was closed, it can be removed
		 */
		public void frameClosed(final GearFrame frame, final int closeReason)
		{
			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						frameClosed(frame, closeReason);
					}
				});
			}
			else {
				FrameTreeNode cnode = findFrameNode(frame);
				if (cnode != null)
					removeNode(cnode);
				// This calls the listener's own close(), which unregisters it from the frame; it
				// does not close the tree.
				close();
			}
		}

		/**
		 * When the status changes see that a simple repaint is done
		 */
		public void statusChanged(final GearFrame frame, final int status, final String message)
		{
			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						FrameTreeNode cnode = findFrameNode(frame);
						if (cnode != null) {
							// nodeChanged makes the renderer run again so the frame icon and
							// tooltip reflect the new status.
							treeModel.nodeChanged(cnode);
						}
					}
				});
			}
			else {
				FrameTreeNode cnode = findFrameNode(frame);
				if (cnode != null) {
					treeModel.nodeChanged(cnode);
				}
			}
		}
	}

	/**
	 * Listen for device changes so the tree can update names and remove, and update
	 * status from offline.
	 */
	private class TreeDeviceListener implements DeviceListener {

		DeviceTreeNode dnode;

		TreeDeviceListener(DeviceTreeNode dtn)
		{
			dnode = dtn;
			tdls.add(this);
		}

		/**
		 * Cleanup during close.
		 */
		public void close() {
			dnode.getDevice().removeDeviceListener(this);
			tdls.remove(this);
		}

		/**
		 * Generate a tree model node change
		 */
		@Override
		public void statusChanged(Device device)
		{
			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						treeModel.nodeChanged(dnode);
					}
				});
			}
			else {
				treeModel.nodeChanged(dnode);
			}
		}

		/**
		 * Generate a tree model node change
		 */
		@Override
		public void deviceChanged(Device device)
		{
			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						treeModel.nodeChanged(dnode);
					}
				});
			}
			else {
				treeModel.nodeChanged(dnode);
			}
		}

		/**
		 * Remove the node. This will get generated by the frame listener sometimes but a
		 * device can also close after that...
		 */
		@Override
		public void deviceClosed(Device device)
		{
			// check if tree is being closed, in which case ignore any updates
			if (isClosed) {
				return;
			}

			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The node may already be gone, removed by the frame listener's
						// deviceRemoved. removeNodeFromParent needs a parent.
						if (dnode.getParent() != null) {
							treeModel.removeNodeFromParent(dnode);
						}
					}
				});
			}
			else {
				if (dnode.getParent() != null) {
					treeModel.removeNodeFromParent(dnode);
				}
			}
			// The listener unregisters immediately on the calling thread, even when the node
			// removal above is still queued.
			close();
		}

	}

	/**
	 * Determine if this is read only.
	 * 
	 * @return true if read only.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Set if this is read only now so the device menu can handle it.
	 * 
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;

		if (readOnly) {
			rootNode.setUserObject("System View (Read Only)");
		}
		else {
			rootNode.setUserObject("System View");
		}
		// Changing the user object fires no model event, so the UI is refreshed to show the new
		// root label.
		tree.updateUI(); // refresh the root label
	}
}
