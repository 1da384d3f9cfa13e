package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.editor.IBasicParamFilter;
import com.tallarix.gear.dashlight.contexts.editor.IndexedBasicParamInfo;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.BasicParamInfoUpdate;
import com.tallarix.gear.param.IBasicParamInfoListener;
import com.tallarix.gear.param.IndexedObjectID;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.cmd.CommandTable;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TreeModel built from the BasicParamInfo of the device/context. Params are
 * filtered by an optional filter and grouped by menu. The tree is built
 * as follows: 
 * <ul>
 * <li> Root node
 * <ul>
 * <li> [DeviceMenu #0] 
 * <ul>
 * <li> [OidMenu #0] </li>
 * <li> [OidMenu #1] 
 * <ul>
 * <li> [BasicParamInfo #0 (param0)]
 * <li> [BasicParamInfo #1 (param1)] 
 * <ul>
 * <li> [IndexedBasicParamInfo #0] </li>
 * <li> [IndexedBasicParamInfo #1] </li>
 * </ul>
 * </li>
 * <li> [BasicParamInfo #2 (param2)] 
 * <ul>
 * <li> [BasicParamInfo (subattribute #0 of param2)] 
 * <li> ...
 * </ul>
 * </li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * <li> [DeviceMenu #1]... 
 * <ul>
 * <li> [OidMenu #0] 
 * <ul>
 * <li> ... </li>
 * <li> ...</li>
 * </ul>
 * </li>
 * </ul>
 * </li>
 * <li> Not In Menu
 * <ul>
 * <li> [BasicParamInfo] </li>
 * <li> ... </li>
 * </ul>
 * </li>
 * <li> Commands [CommandTable] (optional)
 * <ul>
 * <li> [Param] </li>
 * <li> ... </li>
 * </ul>
 * </li>
 * </ul>
 * The values (objects in brackets) held by each node in this tree:
 * <ul>
 * <li> Value of the root = the root label
 * <li> Value of each node under root = a DeviceMenu, the not in menu label,
 * or the CommandTable
 * <li> Value of each node under a DeviceMenu = an OidMenu
 * <li> Value of each node under an OidMenu or the not in menu node = a
 * BasicParamInfo of a param
 * <li>Value of each node under a BasicParamInfo = a BasicParamInfo of one of
 * its attributes, or an IndexedBasicParamInfo of one of its elements
 * </ul>
 * 
 */
public class BasicInfoTreeModel implements TreeModel, IBasicParamInfoListener, IMustBeClosed {
	
	/**
	 * The not in menu and Loading labels are also node values. Branches match them by string
	 * equality.
	 */
	private static final String COMMANDS_LABEL = "Commands";
	private static final String LOADING_LABEL = "Loading...";
	private static final String ROOT_LABEL = "Root";
	private static final String NOT_IN_MENU_LABEL = "Not In Menu";
	private static final String ERROR_LABEL = "Error";
	
	/** Global logging */
	static private Logger logger = LoggerFactory.getLogger(BasicInfoTreeModel.class);
	
	/** Gets device contexts */
	private DeviceContextMatcher contexMatcher  = new DeviceContextMatcher();

	/** Tree node for the root node, returned by getRoot() */
	private BasicInfoTreeNode root;

	/** Number of filtered parameters that are not in any menu */
	private int notInMenuCount = -1;
	
	/** Tree node for the not in menu node */
	private BasicInfoTreeNode notInMenuNode;

	/** List of typical Swing tree model listeners */
	private List<TreeModelListener> listeners; 

	/** 
	 * Map of BasicParamInfo to a list of IndexedBasicParamInfo that represents
	 * each element in the array: cache of the children of the parent
	 */
	private Map<BasicParamInfo, List<IndexedBasicParamInfo>> indexedElements;

	/**
	 * Map of values (including possibly indexed value objects) that's used to
	 * cache the tree nodes for the value objects, to avoid regenerating these
	 * nodes each query (the tree model contract requires ==)
	 */
	private Map<Object, List<BasicInfoTreeNode>> objectToNodes;
	
	/** Cache of the filtered not in menu list of BasicParamInfo */
	private List<BasicParamInfo> filteredNotInMenuCache;

	/** If this tree model is used in component editing, the nearest context */
	private IStyledElementContext startingContext;
	
	/** Searchable param managers */
	private List<BasicParamInfoManager> searchCollection = new LinkedList<BasicParamInfoManager>();
	
	/** Manager of the first device, registered for info updates */
	private BasicParamInfoManager rootManager;

	/** The filter that's applied to this tree model */
	private IBasicParamFilter filter;

	/** If the tree should include the Commands node */
	private boolean showCommands;

	/**
	 * Create a new tree model for the device of the given context, without the
	 * commands node.
	 * @param docStyledElementContext The nearest context to the component being
	 * edited in which to search, if editing a component. Otherwise, a context
	 * in which to begin searching for the device. The device object that's
	 * shown in this component tree is the one formed by finding the context's
	 * root and then getting its device.
	 * @param filter A filter to choose which params appear in this tree model.
	 * If null, then all params are shown.
	 */
	public BasicInfoTreeModel(IStyledElementContext docStyledElementContext, IBasicParamFilter filter) {
		this(docStyledElementContext, filter, false, null);
	}
	
	/**
	 * Create a new tree model for the given device, but optionally fill in the
	 * commands node. 
	 * @param docStyledElementContext The nearest context to the component being
	 * edited in which to search, if editing a component. Otherwise, a context
	 * in which to begin searching for the device. The device object that's
	 * shown in this component tree is the one formed by finding the context's
	 * root and then getting its device.
	 * @param filter A filter for any parameter other than commands. If null, 
	 * then all params are shown.
	 * @param showCommands If true, shows the commands node with all commands in
	 * the device page. If false, does not include the commands node.
	 */
	public BasicInfoTreeModel(IStyledElementContext docStyledElementContext, IBasicParamFilter filter, boolean showCommands) {
		this(docStyledElementContext, filter, showCommands, null);
	}
	
	/**
	 * @param docStyledElementContext The nearest context to the component being
	 * edited in which to search, if editing a component. Otherwise, a context
	 * in which to begin searching for the device. The device object that's
	 * shown in this component tree is the one formed by finding the context's
	 * root and then getting its device.
	 * @param filter A filter for any parameter other than commands. If null, 
	 * then all params are shown.
	 * @param showCommands If true, shows the commands node with all commands in
	 * the device page. If false, does not include the commands node.
	 * @param rootNameOverride If non-null, the root node will take this as its
	 * name, instead of the device name. 
	 */
	public BasicInfoTreeModel(IStyledElementContext docStyledElementContext, IBasicParamFilter filter, boolean showCommands, String rootNameOverride) {
		this.showCommands = showCommands;
		startingContext = docStyledElementContext;
		
		// Copy-on-write lets updateNode iterate listeners while one is added or removed during
		// dispatch. The concurrent maps hold the node and element caches.
		listeners = new CopyOnWriteArrayList<TreeModelListener>();
		indexedElements = new ConcurrentHashMap<BasicParamInfo, List<IndexedBasicParamInfo>>();
		objectToNodes = new ConcurrentHashMap<Object, List<BasicInfoTreeNode>>();
		this.filter = filter;
		// The root is created before the device name is known. This call also finds the manager
		// and registers this model for its updates.
		root = getTreeNode(null, null, ROOT_LABEL, getFirstManager());
		IProductRootContext ctx = contexMatcher.getNearestRoot(docStyledElementContext);
		// Outside a device page, the root keeps the plain root label.
		if (!(ctx instanceof DevicePageContext)) {
			return;
		}
		Device device = contexMatcher.getDevice(ctx);
		if (device != null) {
			root.setName(rootNameOverride != null ? rootNameOverride : device.getDeviceName());
		}
		getFirstManager();
	}
	
	protected Device getFirstDevice() {
		return contexMatcher.getDevice(startingContext);
	}
	
	/**
	 * Gets the BasicParamInfoManager for the first device in the starting
	 * context and registers for its events (and queries the device for its
	 * basic info if none is present).
	 * @return The BasicParamInfoManager for the first device in the starting
	 * context
	 */
	protected BasicParamInfoManager getFirstManager() {
		Device d = getFirstDevice();
		if (d == null) {
			return null;
		}
		// The manager is cached, and the listener is registered only once. The device is still
		// checked first, so this returns null whenever no device is found.
		if (rootManager != null) {
			return rootManager;
		}
		BasicParamInfoManager manager = d.getBasicParamInfoManager();
		if (manager != null) {
			rootManager = manager;
			manager.addParamInfoListener(this);
			// The full info request is only sent when the manager does not already know
			// everything.
			if (!manager.knowsEverything()) {
				// Get info about all params, even standalone parameters and commands
				manager.sendBasicParamInfoRequest(true,
						filter == null
								? false : !filter.acceptsAllParams());
			}
		}
		return manager;
	}

	/**
	 * Looks up BasicParamInfo in searchCollection.
	 * @param oid The OID to search for
	 * @return <p>The BasicParamInfo for the oid with the lowest index in
	 * searchCollection (i.e. closest device context)</p>
	 * <p>null if it doesn't exist in any BasicParamInfoManager in searchCollection</p>
	 */
	protected BasicParamInfo lookupBasicParamInfo(ObjectID oid) {
		// Called for its side effect: rebuilding the not in menu cache refills searchCollection.
		// The search only happens after that refill, and only when the cache was empty.
		getFilteredNotInMenuList();
		for (BasicParamInfoManager manager : searchCollection) {
			BasicParamInfo bpi = manager.getBasicInfo(oid);
			if (bpi != null) {
				return bpi;
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the TreeNode for the BasicParamInfo of the given oid, and
	 * creates the object and the node if necessary.
	 * @param parent The parent of the child node
	 * @param oid The oid to retrieve the BasicParamInfo, then the
	 * BasicParamInfo for all the node lookups of this object and its children
	 * @param index The index of the object
	 * @return The corresponding tree node, or null if the oid's BPI doesn't
	 * exist in startingContext
	 */
	protected BasicInfoTreeNode getTreeNodeFor(BasicInfoTreeNode parent, ObjectID oid, int index) {
		BasicParamInfo bpi = lookupBasicParamInfo(oid);
		if (bpi == null) {
			return null;
		}
		return getTreeNode(null, parent, new IndexedBasicParamInfo(bpi, index), bpi.getManager());
	}

	/**
	 * Retrieves the TreeNode for the BasicParamInfo of the given oid, and
	 * creates the object and the node if necessary.
	 * @param parent The parent of the child node
	 * @param oid The oid to retrieve the BasicParamInfo, then the
	 * BasicParamInfo for all the node lookups of this object and its children
	 * @return The corresponding tree node, or null if the oid's BPI doesn't
	 * exist in startingContext
	 */
	protected BasicInfoTreeNode getTreeNodeFor(BasicInfoTreeNode parent, ObjectID oid) {
		BasicParamInfo bpi = lookupBasicParamInfo(oid);
		if (bpi == null) {
			return null;
		}
		return getTreeNode(null, parent, bpi, bpi.getManager());
	}
	
	/**
	 * @param parent The parent of the child node
	 * @param oidMenu Gets the tree node for the given OID menu
	 * @return The corresponding tree node
	 */
	protected BasicInfoTreeNode getTreeNodeFor(BasicInfoTreeNode parent, OidMenu oidMenu) {
		
		return getTreeNode(oidMenu.getName(), parent, (Object) oidMenu, getFirstManager());
	}


	/**
	 * @param parent The parent of the child node
	 * @param menu Gets the tree node for the given device menu
	 * @return The corresponding tree node
	 */
	protected BasicInfoTreeNode getTreeNodeFor(BasicInfoTreeNode parent, DeviceMenu menu) {
		return getTreeNode(menu.getName(), parent, (Object) menu, getFirstManager());
	}

	/**
	 * Unregisters from the first manager that was found by this model when it
	 * was created.
	 */
	@Override
	public void close() {
		// Only the listener on the first manager is removed. Nodes and caches are left as they
		// are.
		if (rootManager != null) {
			rootManager.removeParamInfoListener(this);
		}
	}
	
	@Override
	public Object getRoot() {
		return root;
	}
	
	/**
	 * Not supported; does nothing.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		
	}

	/**
	 * A null or unknown child gives -1.
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null) {
			logger.warn("Null parent or child is not allowed. Parent: " + parent + ", child: " + child);
			return -1;
		}
		int numChildren = getChildCount(parent);
		for (int i = 0; i < numChildren; i++) {
			// Identity only works because getTreeNode hands back cached nodes. Loading and error
			// nodes are new on every call, so they never match and give -1.
			if (getChild(parent, i) == child) {
				return i;
			}
		}
		logger.warn("Child " + child + " does not belong to " + parent + ".");
		return -1;
	}

	/**
	 * Updates the tree from a BasicParamInfoUpdate event
	 */
	@Override
	public void updateComplete(BasicParamInfoUpdate update) {
		// Info updates can arrive off the Swing event thread, so the update is reposted to it;
		// tree queries and listener events then all run on that one thread.
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateComplete(update);
				}
			});
			return;
		}
		IndexedObjectID parentOID = update.getParent();
		BasicParamInfoManager bpim = update.getBasicParamInfoManager();
		if (bpim == null) {
			return;
		}
		// A null parent means a top-level update. Every visible OidMenu node is refreshed, and the
		// not in menu cache is dropped so it is rebuilt on the next query. A menu with no node yet
		// yields null, so updateNode finds no path and sends no event.
		if (parentOID == null) {
			List<DeviceMenu> menus = getVisibleDeviceMenus();
			for (DeviceMenu menu : menus) {
				List<OidMenu> oidMenus = getVisibleOidMenus(menu);
				for (OidMenu oidMenu : oidMenus) {
					updateNode(getSingleTreeNodeFor(oidMenu));
				}
			}
			filteredNotInMenuCache = null;
			BasicInfoTreeNode notInMenu = getNotInMenuNode();
			if (notInMenu != null) {
				updateNode(notInMenu);
			}
			return;
		}
		// Update if it's already in the tree:
		// We use the gets so that new objects aren't created
		Object updatedParam = null;
		List<BasicInfoTreeNode> nodesToUpdate = null;
		// A non-negative index means the update is for one array element, so its cached
		// IndexedBasicParamInfo nodes are refreshed rather than the whole param's.
		if (parentOID.getIndex() >= 0) { // indexed
			BasicParamInfo parentParent = bpim.getBasicInfo(parentOID.getOid());
			updatedParam = getIndexedBasicParamInfo(parentParent, parentOID.getIndex());
			nodesToUpdate = getAllTreeNodesFor(updatedParam);
		} else {
			updatedParam = bpim.getBasicInfo(parentOID.getOid());
			nodesToUpdate = getAllTreeNodesFor(updatedParam);
		}
		for (BasicInfoTreeNode node : nodesToUpdate) {
			updateNode(node);
		}
	}
	
	private void runUpdateRootNode() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateNode(root);
			}
		});
	}

	private void updateNode(BasicInfoTreeNode node) {
		// Gets the path to the node, and invokes the correct simple event
		TreePath p = getPathTo(node);
		if (p == null) {
			return;
		}
		// Null child indices and children make listeners reload the whole subtree under the path.
		TreeModelEvent e = new TreeModelEvent(this, p, null, null);
		for (TreeModelListener l : listeners) {
			l.treeStructureChanged(e);
		}
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	@Override
	public Object getChild(Object parent, int lineIndex) {
		if (!(parent instanceof BasicInfoTreeNode)) {
			logger.error(parent + " is not a BasicInfoTreeNode, can't display child nodes.");
			return ERROR_LABEL;
		}
		BasicInfoTreeNode pNode = (BasicInfoTreeNode) parent;
		Object value = pNode.getValue();
		// The root is checked first because its value is only a label. The not in menu node is
		// recognised by its label value.
		if (root.equals(parent)) { // if it's the root node
			return getChildOfRoot(lineIndex);
		} else if (value instanceof IProductRootContext) {
			return getChildOfContext(pNode, lineIndex);
		} else if (NOT_IN_MENU_LABEL.equals(value)) {
			return getChildOfNotInMenu(pNode, lineIndex);
		} else if (value instanceof DeviceMenu) {
			return getChildOfDeviceMenu(pNode, lineIndex, (DeviceMenu) value);
		} else if (value instanceof OidMenu) {
			return getChildOfOidMenu(pNode, lineIndex, (OidMenu) value);
		} else if (value instanceof BasicParamInfo) {
			return getChildOfBasicParamInfo(pNode, lineIndex,
					(BasicParamInfo) value);
		} else if (value instanceof IndexedBasicParamInfo) {
			IndexedBasicParamInfo indexedBpi = (IndexedBasicParamInfo) value;
			return getChildOfBasicParamInfo(pNode, lineIndex,
					indexedBpi.getParent(), indexedBpi.getIndex());
		} else if (value instanceof CommandTable) {
			return getChildOfCommandsNode(pNode, (CommandTable) value, lineIndex);
		}
		logger.error(parent + " value: " + value + " is not a valid object for a tree node, can't display child nodes.");
		return createErrorNode(pNode);
	}
	
	@Override
	public int getChildCount(Object parent) {
		// Without a first manager, every node reports no children.
		if (!(parent instanceof BasicInfoTreeNode) || getFirstManager() == null) {
			logger.error(parent + " is not a BasicInfoTreeNode, can't display child nodes.");
			return 0;
		}
		// Determine the correct method by node class
		BasicInfoTreeNode pNode = (BasicInfoTreeNode) parent;
		Object value = pNode.getValue();
		BasicParamInfoManager manager = pNode.getManager();
		if (root.equals(parent)) {
			if (startingContext != null) {
				return getChildCountOfContext();
			}
		} else if (NOT_IN_MENU_LABEL.equals(value)) {
			return updateNotInMenuCount(manager);
		} else if (value instanceof DeviceMenu) {
			DeviceMenu menu = (DeviceMenu) value;
			return getVisibleOidMenus(menu).size();
		} else if (value instanceof OidMenu) {
			return getLoadedMenuParams((OidMenu) value).size();
		} else if (value instanceof BasicParamInfo) {
			BasicParamInfo bpiParent = (BasicParamInfo) value;
			// An array param has one child per element, so a length of 4 gives four indexed
			// children.
			if (isParamDisplayedAsArray(bpiParent)) {
				return bpiParent.getLength();
			}
			// A null list means the attributes are not loaded yet. For a struct, a request is
			// sent, and one Loading child is shown until updateComplete refreshes the node.
			List<BasicParamInfo> subBPI = getFilteredSubBPI(bpiParent,  0);
			if (subBPI == null) {
				if (bpiParent.isStruct() && !isParamDisplayedAsArray(bpiParent)) {
					manager.sendBasicParamInfoRequest(true,
							OIDUtils.getIndexedOID(bpiParent.getOid(), null));
				}
				return 1; // Loading... node
			}
			return subBPI.size();
		} else if (value instanceof IndexedBasicParamInfo) {
			IndexedBasicParamInfo indexedParent = (IndexedBasicParamInfo) value;
			List<BasicParamInfo> subBPI = getFilteredSubBPI(indexedParent.getParent(),
					indexedParent.getIndex());
			if (subBPI == null) {
				if (indexedParent.getParent().isStruct()) {
					manager.sendBasicParamInfoRequest(true,
							OIDUtils.getIndexedOID(indexedParent.getOID(),
									Integer.valueOf(indexedParent.getIndex())));
				}
				return 1; // Loading... node
			}
			return subBPI.size();
		} else if (value instanceof CommandTable) {
			// Uses the same filtered list as getChildOfCommandsNode, so the count and the children
			// match.
			return getFilteredCommands(((CommandTable) value).listCommands()).length;
		}
		logger.error(parent + " value: " + value + " is not a valid object for a tree node, can't display child nodes.");
		return 0;
	}
	
	private int updateNotInMenuCount(BasicParamInfoManager manager) {
		List<BasicParamInfo> notInMenuParams = getFilteredNotInMenuList();
		if (notInMenuParams == null) {
			return 0;
		}
		// An empty list before the top level has arrived is shown as one Loading child. The count
		// is set to 1 so the node keeps its index after the device menus.
		if (notInMenuParams.size() == 0 && !manager.isTopLevelReceived()) {
			notInMenuCount = 1;
			return 1; // loading node
		}
		int oldNotInMenuCount = notInMenuCount;
		notInMenuCount = notInMenuParams.size();
		int newNotInMenuCount = notInMenuCount;
		// The root's child count only changes when this count moves to or from zero, because that
		// is when the not in menu node appears or disappears. For example, 0 to 5 refreshes the
		// root, but 5 to 7 does not. The refresh is posted for later rather than fired inside this
		// count query.
		if (oldNotInMenuCount != newNotInMenuCount && (oldNotInMenuCount == 0 || newNotInMenuCount == 0)) {
			runUpdateRootNode();
		}
		return notInMenuCount;
	}

	@Override
	public boolean isLeaf(Object node) {
		if (!(node instanceof BasicInfoTreeNode)) {
			logger.error(node + " is not a BasicInfoTreeNode.");
			return false;
		}
		// The not in menu node is a leaf exactly when it has no children, which also covers a
		// count of zero after loading.
		if (node == getNotInMenuNode()) {
			int children = getChildCount(node); 
			if (children == 0) {
				return true;
			} else {
				return false;
			}
		}
		BasicInfoTreeNode pNode = (BasicInfoTreeNode) node;
		Object value = pNode.getValue();
		// Loading and error nodes carry label values, and only the Loading label is a leaf here.
		if (value.equals(LOADING_LABEL)) {
			return true;
		}
		if (value instanceof BasicParamInfo) {
			BasicParamInfo bpi = (BasicParamInfo) value;
			if (!bpi.isStruct() && !isParamDisplayedAsArray(bpi)) {
				return true;
			}
		}
		if (value instanceof IndexedBasicParamInfo) {
			IndexedBasicParamInfo ibpi = (IndexedBasicParamInfo) value;
			// Elements of a non-struct array have no attributes, so they are leaves.
			if (!ibpi.getParent().isStruct()) {
				return true;
			}
		}
		if (value instanceof Param) {
			return true;
		}
		return false;
	}
	
	/**
	 * Struct arrays and any param longer than 1 are shown as elements, not attributes. A
	 * non-struct param of length 1 is a leaf.
	 */
	private boolean isParamDisplayedAsArray(BasicParamInfo info) {
		if ((info.isArrayParameter() && info.isStruct())
				|| (info.getLength() > 1)) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return The tree path pointing to the not in menu node
	 */
	protected TreePath getPathToNotInMenuNode() {
		return getPathTo(getNotInMenuNode());
	}
	
	/**
	 * Collects the node and its ancestors, then fills the array backwards so the root comes first.
	 * For example, a param under an OidMenu under a DeviceMenu gives [root, DeviceMenu, OidMenu,
	 * param].
	 */
	private TreePath getPathTo(BasicInfoTreeNode node) {
		Queue<Object> pathList = new LinkedList<Object>();
		BasicInfoTreeNode curNode = node;
		while (curNode != null) {
			pathList.add(curNode);
			curNode = curNode.getParent();
		}
		Object[] pathParts = new Object[pathList.size()];
		for (int i = pathParts.length - 1; i >= 0; i--) {
			pathParts[i] = pathList.poll();
		}
		if (pathParts == null || pathParts.length == 0) {
			logger.error("Can't generate tree path to " + node + ".");
			return null;
		}
		return new TreePath(pathParts);
	}
	
	/**
	 * Applies the filter and sorts the original list
	 * @param fullList The list of params to filter, may be null
	 * @return The sorted and filtered list of the given parameters, or null if
	 * the given list is null
	 */
	private List<BasicParamInfo> applyFilter(Collection<BasicParamInfo> fullList) {
		// A null input is passed through as null, and callers treat that as "not loaded yet" and
		// show a Loading node.
		if (fullList == null) {
			return null;
		}
		List<BasicParamInfo> filteredList = new ArrayList<BasicParamInfo>();
		for (BasicParamInfo info : fullList) {
			if (info == null) {
				continue;
			}
			if (filter != null) {
				if (filter.includeParameter(info)) {
					filteredList.add(info);
				}
			} else {
				filteredList.add(info);
			}
		}
		// Child positions are indices into this list, so the sort keeps them stable between calls.
		// It uses BasicParamInfo's natural ordering.
		Collections.sort(filteredList);
		return filteredList;
	}
	
	/**
	 * Adds the not in menu params of the owner's manager to the given
	 * collection and adds the manager to the searchable managers. This does
	 * not guarantee that it will be in any order.
	 */
	private void addParamBPIs(Collection<BasicParamInfo> dest, ParamOwner owner) {
		if (dest == null || owner == null) {
			return;
		}
		BasicParamInfoManager manager = owner.getBasicParamInfoManager();
		if (manager == null) {
			return;
		}
		searchCollection.add(manager);
		Collection<BasicParamInfo> notInMenu = manager.getNotInMenuParams();
		if (notInMenu != null) {
			dest.addAll(notInMenu);
		}
	}

	/**
	 * Walks from the starting context up to its root context, then the first device.
	 * searchCollection is rebuilt in that same order, nearest first, so lookups prefer the closest
	 * context. The LinkedHashSet drops a param that is reported by more than one manager.
	 */
	private Collection<BasicParamInfo> getUnfilteredNotInMenuList() {
		LinkedHashSet<BasicParamInfo> set = new LinkedHashSet<BasicParamInfo>();
		searchCollection.clear();
		IProductRootContext rootContext = contexMatcher.getNearestRoot(startingContext);
		IStyledElementContext context = startingContext;
		while (context != null && context != rootContext) {
			addParamBPIs(set, DefaultParamSource.getParamSource().getLocalParamOwner(context));
			context = context.getParentContext();
		}
		// The loop stops before adding the root context itself, so the root is added here when it
		// was reached.
		if (context != null) {
			addParamBPIs(set, DefaultParamSource.getParamSource().getLocalParamOwner(context));
		}
		addParamBPIs(set, getFirstDevice());
		return set;
	}
	
	/**
	 * @return The cached filtered list of params that are not in any menu,
	 * rebuilt if the cache is empty
	 */
	private List<BasicParamInfo> getFilteredNotInMenuList() {
		if (filteredNotInMenuCache == null) {
			filteredNotInMenuCache = applyFilter(getUnfilteredNotInMenuList());
		}
		return filteredNotInMenuCache;
	}
	
	private List<BasicParamInfo> getFilteredSubBPI(BasicParamInfo info,
			int index) {
		return applyFilter(info.getManager().getSubBPI(info, index));
	}
	
	/**
	 * Applies the filter to decide whether or not to include the commands
	 * @param fullList The full list of commands for the device
	 * @return The filtered list of commands, which is the entire command list
	 * if no filter is applied, or null if the passed list is null
	 */
	private ObjectID[] getFilteredCommands(ObjectID[] fullList) {
		if (fullList == null) {
			return null;
		}
		List<ObjectID> filteredList = new ArrayList<ObjectID>();
		for (ObjectID oid : fullList) {
			if (filter == null || filter.includeOID(oid)) {
				filteredList.add(oid);
			}
		}
		// Gives an empty array when the filter rejects every command, so the Commands node is then
		// hidden.
		return filteredList.toArray(new ObjectID[0]);
	}

	private List<DeviceMenu> getVisibleDeviceMenus() {
		List<DeviceMenu> visibleMenus = new ArrayList<DeviceMenu>();
		BasicParamInfoManager manager = getFirstManager();
		if (manager == null) {
			return visibleMenus;
		}
		List<DeviceMenu> allMenus = manager.getMenus();
		for (DeviceMenu menu : allMenus) {
			if (menu == null) {
				continue;
			}
			// A device menu is only shown when it has at least one visible OidMenu, so empty menus
			// never appear under the root.
			if (getVisibleOidMenus(menu).size() > 0) {
				visibleMenus.add(menu);
			}
		}
		return visibleMenus;
	}
	
	/**
	 * @param menu The device menu whose OidMenus are checked
	 * @return The list of OidMenus that include at least one parameter
	 * accepted by the filter, in the order they appear in the device menu
	 */
	protected List<OidMenu> getVisibleOidMenus(DeviceMenu menu) {
		// Without a filter, any OidMenu with at least one OID is visible, even before its info
		// loads. With a filter, the OID alone can qualify it, or else its loaded info. A menu with
		// null OIDs is never visible.
		BasicParamInfoManager manager = getFirstManager();
		List<OidMenu> visibleMenus = new ArrayList<OidMenu>();
		int numOidMenus = menu.getMenuSize();
		for (int i = 0; i < numOidMenus; i++) {
			OidMenu oidMenu = menu.getMenu(i);
			ObjectID[] oids = oidMenu.getOids();
			if (oids != null) {
				for (ObjectID oid : oids) {
					boolean match = false;
					if (filter != null && filter.includeOID(oid)) {
						match = true;
					} else {
						BasicParamInfo info = manager.getBasicInfo(oid);
						if (info != null && (filter == null || filter.includeParameter(info))) {
							match = true;
						}
					}
					if (match || filter == null) {
						visibleMenus.add(oidMenu);
						break;
					}
				}
			}
		}
		return visibleMenus;
	}
	
	private List<BasicParamInfo> getLoadedMenuParams(OidMenu menu) {
		BasicParamInfoManager manager = getFirstManager();
		List<BasicParamInfo> existingParams = new ArrayList<BasicParamInfo>();
		ObjectID[] allParams = menu.getOids();
		Set<ObjectID> alreadyStored = new HashSet<ObjectID>();
		// Each OID is kept once. A repeated OID would map to the same cached node under this
		// parent and break the index to node mapping.
		for (ObjectID oid : allParams) {
			// Skip OIDs that appear more than once in the menu
			if (!alreadyStored.add(oid)) {
				continue;
			}
			BasicParamInfo info = manager.getBasicInfo(oid);
			// Params whose info has not arrived are left out, so the menu's child count grows as
			// info loads.
			if (info != null && (filter == null || filter.includeParameter(info))) {
				existingParams.add(info);
			}
		}
		return existingParams;
	}

	private BasicInfoTreeNode getChildOfRoot(int lineIndex) {
		return getChildOfContext(root, lineIndex);
	}
	
	private int getChildCountOfContext() {
		int numberOfChildren = 0;
		// isLeaf on the not in menu node calls getChildCount, which updates notInMenuCount. This
		// has to run before getIndexOfNotInMenuNode reads that count.
		if (!isLeaf(getNotInMenuNode())) {
			// Not in menu node
			numberOfChildren++;
		}
		numberOfChildren += getVisibleDeviceMenus().size();
		CommandTable commandTable = getFirstManager().getCommandTable();
		if (showCommands && commandTable != null) {
			if (getFilteredCommands(commandTable.listCommands()).length > 0) {
				// Commands node
				numberOfChildren++;
			}
		}
		return numberOfChildren;
	}
	
	private int getIndexOfNotInMenuNode() {
		List<DeviceMenu> menus = getVisibleDeviceMenus();
		// notInMenuCount starts at -1, so the node keeps its slot until a count of zero has been
		// seen. It sits right after the device menus. With 3 visible device menus it is at index 3
		// and Commands is at 4, or Commands is at 3 when the count is 0.
		if (notInMenuCount == 0) {
			return -1;
		}
		return menus.size();
	}
	
	private int getIndexOfCommandsNode() {
		int notInMenuIndex = getIndexOfNotInMenuNode();
		if (notInMenuIndex >= 0) {
			return notInMenuIndex + 1;
		}
		return getVisibleDeviceMenus().size();
	}

	private BasicInfoTreeNode getChildOfContext(BasicInfoTreeNode parent, int lineIndex) {
		List<DeviceMenu> menus = getVisibleDeviceMenus();
		// Visible device menus take indices 0 to size-1, followed by the not in menu node and then
		// Commands.
		if (lineIndex < menus.size()) {
			DeviceMenu menu = menus.get(lineIndex);
			return getTreeNode(menu.getName(), parent, menu, getFirstManager());
		} 
		if (lineIndex == getIndexOfNotInMenuNode()) {
			return getNotInMenuNode();
		}
		// Commands is only returned when enabled and at least one command passes the filter, the
		// same condition getChildCountOfContext counts.
		if (showCommands && (lineIndex == getIndexOfCommandsNode())) {
			CommandTable commands = getFirstManager().getCommandTable();
			if (commands != null) {
				if (getFilteredCommands(commands.listCommands()).length > 0) {
					return getTreeNode(COMMANDS_LABEL, parent, commands, getFirstManager());
				}
			}
		}
		logger.error("Index " + lineIndex + " is out of bounds for children of context "
				+ parent.getValue() + ".");
		return createErrorNode(parent);
	}
	
	private BasicInfoTreeNode getChildOfNotInMenu(BasicInfoTreeNode parent,
			int lineIndex) {
		BasicParamInfoManager manager = parent.getManager();
		List<BasicParamInfo> notInMenuParams = getFilteredNotInMenuList();
		
		// Same Loading condition as updateNotInMenuCount, so the single counted child is this
		// Loading node.
		if (notInMenuParams.size() == 0 && !manager.isTopLevelReceived()) {
			return createLoadingNode(parent);
		}
		if (lineIndex >= notInMenuParams.size()) {
			logger.error("Index " + lineIndex + " is out of bounds for "
					+ parent.getValue() + " not in menu params.");
			return createErrorNode(parent);
		}
		BasicParamInfo bpi = notInMenuParams.get(lineIndex);
		if (bpi == null) {
			return null;
		}
		return getTreeNode(parent, bpi, bpi.getManager());
	}
	
	private BasicInfoTreeNode getChildOfDeviceMenu(BasicInfoTreeNode parent,
			int lineIndex, DeviceMenu menu) {
		List<OidMenu> visibleMenus = getVisibleOidMenus(menu);
		if (lineIndex >= visibleMenus.size()) {
			logger.error("Index " + lineIndex + " is out of bounds for "
					+ menu.getName() + "'s visible menus.");
			return createErrorNode(parent);
		}
		OidMenu oidMenu = visibleMenus.get(lineIndex);
		return getTreeNode(oidMenu.getName(), parent, oidMenu, getFirstManager());
	}
	
	private BasicInfoTreeNode getChildOfOidMenu(BasicInfoTreeNode parent,
			int lineIndex, OidMenu menu) {
		List<BasicParamInfo> existingMenuParams = getLoadedMenuParams(menu);
		if (lineIndex >= existingMenuParams.size()) {
			logger.error("Index " + lineIndex + " is out of bounds for "
					+ menu.getName() + "'s loaded params.");
			return createErrorNode(parent);
		}
		BasicParamInfo bpi = existingMenuParams.get(lineIndex);
		return getTreeNode(parent, bpi, bpi.getManager());
	}
	
	/**
	 * Gets the child node of a param's BasicParamInfo. If it's displayed as an
	 * array, the child is the node of the element at the given index. Otherwise
	 * the child is one of the attributes of the param.
	 * @param lineIndex The index of the child to retrieve
	 * @param info The parent param's BasicParamInfo
	 * @return The node of the array element or attribute, or an error or
	 * loading node
	 */
	private BasicInfoTreeNode getChildOfBasicParamInfo(BasicInfoTreeNode parent,
			int lineIndex, BasicParamInfo info) {
		if (isParamDisplayedAsArray(info)) {
			IndexedBasicParamInfo element = getIndexedBasicParamInfo(info, lineIndex);
			if (element == null) {
				return createErrorNode(parent);
			}
			return getTreeNode(parent, element, info.getManager());
		}
		return getChildOfBasicParamInfo(parent, lineIndex, info, 0);
	}

	private BasicInfoTreeNode getChildOfBasicParamInfo(BasicInfoTreeNode parent,
			int lineIndex, BasicParamInfo param, int arrayIndex) {
		List<BasicParamInfo> subBPI = getFilteredSubBPI(param, arrayIndex);
		if (subBPI == null) {
			return createLoadingNode(parent);
		}
		if (lineIndex >= subBPI.size()) {
			logger.error("Index " + lineIndex + " is out of bounds for "
					+ param + "'s attributes.");
			return createErrorNode(parent);
		}
		BasicParamInfo bpi = subBPI.get(lineIndex);
		return getTreeNode(parent, bpi, bpi.getManager());
	}
	
	private BasicInfoTreeNode getChildOfCommandsNode(BasicInfoTreeNode parent,
			CommandTable commandTable, int lineIndex) {
		ObjectID[] commands = getFilteredCommands(commandTable.listCommands());
		if (lineIndex < commands.length) {
			// Command nodes take their manager from the parent node.
			Param<? extends Object> fullParam = commandTable.getParam(commands[lineIndex]);
			return getTreeNode(fullParam.getName(), parent, fullParam);
		}
		return createErrorNode(parent);
	}
	
	/**
	 * Elements are generated once per array param and then reused, so each element keeps the same
	 * node. An index past the element count gives null, which callers turn into an error node.
	 */
	private IndexedBasicParamInfo getIndexedBasicParamInfo(BasicParamInfo parent, int index) {
		List<IndexedBasicParamInfo> cachedChildren = indexedElements.get(parent);
		if (cachedChildren == null) {
			cachedChildren = generateIndexedBasicParamInfo(parent);
		} else {
			// The element count is live, so elements added since the list was built are appended.
			for (int i = cachedChildren.size(); i < parent.getLength(); i++) {
				cachedChildren.add(new IndexedBasicParamInfo(parent, i));
			}
		}
		if (index >= cachedChildren.size()) {
			logger.error("Index " + index + " is out of bounds for " + parent
					+ "'s element count.");
			return null;
		}
		return cachedChildren.get(index);
	}

	/**
	 * Generates elements of the array of the given BPI and caches them.
	 * @param parent The array param's BasicParamInfo
	 * @return The generated elements
	 */
	private List<IndexedBasicParamInfo> generateIndexedBasicParamInfo(BasicParamInfo parent) {
		// Any old element list is dropped before the new one is stored under the same param.
		indexedElements.remove(parent); // remove old elements if they're present
		List<IndexedBasicParamInfo> children = new ArrayList<IndexedBasicParamInfo>();
		int numElements = parent.getLength();
		for (int i = 0; i < numElements; i++) {
			children.add(new IndexedBasicParamInfo(parent, i));
		}
		indexedElements.put(parent, children);
		return children;
	}
	

	/**
	 * Retrieves the single first tree node for a value object, if one exists.
	 * @param value The value to retrieve the node object of.
	 * @return The first tree node for the value, or null if no node exists.
	 */
	private BasicInfoTreeNode getSingleTreeNodeFor(Object value) {
		List<BasicInfoTreeNode> allNodes = getAllTreeNodesFor(value);
		if (allNodes == null || allNodes.size() == 0) {
			return null;
		}
		return allNodes.get(0);
	}
	
	private List<BasicInfoTreeNode> getAllTreeNodesFor(Object value) {
		List<BasicInfoTreeNode> allNodes = (value == null) ? null : objectToNodes.get(value);
		if (allNodes == null) {
			return new ArrayList<BasicInfoTreeNode>();
		}
		return allNodes;
	}

	/**
	 * Retrieves the tree node for the given object, or creates it if it doesn't
	 * exist. This ensures that each object has only one node representing it
	 * under each parent in this tree.
	 * @param value The value to get the tree node from
	 * @return The corresponding tree node
	 */
	private BasicInfoTreeNode getTreeNode(BasicInfoTreeNode parent, Object value, BasicParamInfoManager manager) {
		return getTreeNode(null, parent, value, manager);
	}
	
	private BasicInfoTreeNode getTreeNode(String name, BasicInfoTreeNode parent, Object value) {
		BasicParamInfoManager manager = null;
		if (parent != null) {
			manager = parent.getManager();
		}
		return getTreeNode(name, parent, value, manager);
	}

	/**
	 * Each value gets at most one node per parent, and later calls return that same instance.
	 * Swing and getIndexOfChild compare nodes with ==, so a fresh node on each getChild call would
	 * never match.
	 */
	private BasicInfoTreeNode getTreeNode(String name, BasicInfoTreeNode parent, Object value, BasicParamInfoManager manager) {
		List<BasicInfoTreeNode> nodeList = objectToNodes.get(value);
		if (nodeList == null) {
			nodeList = new CopyOnWriteArrayList<BasicInfoTreeNode>();
			objectToNodes.put(value, nodeList);
		}
		for (BasicInfoTreeNode candidate : nodeList) {
			if ((parent == null && candidate == null)
					|| (parent != null && parent.equals(candidate.getParent()))) {
				return candidate;
			}
		}
		BasicInfoTreeNode node = new BasicInfoTreeNode(name, parent, value, manager);
		nodeList.add(node);
		return node;
	}

	/**
	 * @return The Not In Menu node
	 */
	protected BasicInfoTreeNode getNotInMenuNode() {
		if (notInMenuNode == null) {
			// The not in menu node is a single instance kept outside objectToNodes. isLeaf and the
			// path lookups compare it with ==.
			notInMenuNode = new BasicInfoTreeNode(null, root, NOT_IN_MENU_LABEL, getFirstManager());
		}
		return notInMenuNode;
	}

	/**
	 * Placeholder nodes are not cached, so a new one is made on each request.
	 */
	private BasicInfoTreeNode createLoadingNode(BasicInfoTreeNode parent) {
		return new BasicInfoTreeNode(null, parent, LOADING_LABEL, null);
	}
	
	private BasicInfoTreeNode createErrorNode(BasicInfoTreeNode parent) {
		return new BasicInfoTreeNode(null, parent, ERROR_LABEL, null); 
	}
}
