/*
 * Presents device parameter metadata as a lazily built Swing tree. Root holds one node per
 * distinct device context when there is more than one context, then visible device menus, their
 * OID menus, parameters, array elements and struct members, plus a Not In Menu group per manager.
 * Children are computed on each getChild or getChildCount call from the manager's current data and
 * the optional filter. BasicInfoTreeNode instances are cached per value and parent, so repeated
 * calls hand back the same child objects. The constructor requests parameter info and registers
 * for updates; updateComplete moves to the event dispatch thread and fires insert or
 * structure-changed events, and close unregisters from the same managers.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.IBasicParamInfoManagerListener;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashSet;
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
import org.w3c.dom.Element;

/**
 * Acts as the Swing model, the manager's update listener and a closeable resource at once, so one
 * instance both answers tree queries and receives the load notifications that change them.
 */
public class BasicInfoTreeModel implements TreeModel, IBasicParamInfoManagerListener, IMustBeClosed {

	/**
	 * Value of placeholder nodes shown while a child list has not arrived; isLeaf treats any node
	 * holding it as a leaf.
	 */
	private final static String loadingLabel = "Loading...";
	private final static String rootLabel = "Root";
	/**
	 * Value of the per-manager group node for parameters the manager lists outside its menus;
	 * getChild recognises that node by this string.
	 */
	private final static String notInMenuLabel = "Not In Menu";
	/**
	 * Returned bare by getChild for a non-node parent, and used as the value of error nodes for
	 * bad indices or values.
	 */
	private static final String errorLabel = "Error";

	private static Logger logger = LoggerFactory.getLogger(BasicInfoTreeModel.class);

	/**
	 * Its value is rootLabel, and getChild and getChildCount test for it before any dispatch on
	 * value type.
	 */
	private BasicInfoTreeNode root;
	private List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();

	/**
	 * Element wrappers per parameter, kept so the same IndexedBasicParamInfo object is returned
	 * for an index and serves as a stable key in objectToNodes.
	 */
	private Map<BasicParamInfo, List<IndexedBasicParamInfo>> indexedElements = new ConcurrentHashMap<BasicParamInfo, List<IndexedBasicParamInfo>>();
	/**
	 * Maps each displayed value to every node showing it, one per distinct parent, so a parameter
	 * listed under two menus gets two nodes that an update refreshes together.
	 */
	private Map<Object, List<BasicInfoTreeNode>> objectToNodes = new ConcurrentHashMap<Object, List<BasicInfoTreeNode>>();
	/**
	 * One Not In Menu node per manager, kept outside objectToNodes so its identity survives
	 * repeated getChild calls.
	 */
	private Map<BasicParamInfoManager, BasicInfoTreeNode> notInMenuNodes = new ConcurrentHashMap<BasicParamInfoManager, BasicInfoTreeNode>();
	/**
	 * Filtered Not In Menu list per manager; dropped on a full "*" update so the next query
	 * filters the new data.
	 */
	private Map<BasicParamInfoManager, List<BasicParamInfo>> filteredNotInMenuCache = new ConcurrentHashMap<BasicParamInfoManager, List<BasicParamInfo>>();
	/**
	 * Contexts that have a device, deduplicated by ID, in the order given; their count decides
	 * whether device nodes appear under root.
	 */
	private List<IProductRootContext> contexts = new ArrayList<IProductRootContext>();
	/**
	 * Optional; when null every loaded parameter and every OID menu with at least one OID is
	 * shown.
	 */
	private IBasicParamFilter filter;

	/**
	 * A context is kept when it is non-null, not already seen by ID and backed by a device; each
	 * kept context's manager, when present, is sent a request and gets this model as listener.
	 */
	public BasicInfoTreeModel(List<IProductRootContext> allContexts, IBasicParamFilter filter) {

		this.root = getTreeNode(null, null, rootLabel, null);
		this.filter = filter;
		filteredNotInMenuCache = new ConcurrentHashMap<BasicParamInfoManager, List<BasicParamInfo>>();
		this.root = getTreeNode(null, null, rootLabel, null);

		// A context whose ID, or primary identifier when the ID is null, repeats an earlier one is
		// skipped, so duplicate entries yield one subtree.
		Set<String> contextIDs = new HashSet<String>();
		for (IProductRootContext ctx : allContexts) {
			if (ctx != null) {
				String contextID = ctx.getContextID();
				if (contextID == null) {
					contextID = ctx.getPrimaryIdentifier();
				}
				boolean newContext = contextIDs.add(contextID);
				if (newContext) {
					Device device = getDeviceFromContext(ctx);
					if (device != null) {
						// Added before the manager check, so a device without a manager still
						// counts toward hasDeviceNodes and appears as a root child.
						contexts.add(ctx);
						// Hook it up to the listener
						BasicParamInfoManager manager = device.getBasicParamInfoManager();
						// The boolean passed with the request is false with no filter or an
						// accept-all filter, and true otherwise.
						if (manager != null) {
							// Passed to the request as text; it stays "false" unless the context's
							// XML element carries a subscriptions attribute.
							String subscriptionSupport = "false";
							Object panelDoc = ctx.getAttribute("com.tallarix.common.oglml.context.XMLElement");
							if ((panelDoc instanceof Element) && ((Element)panelDoc).hasAttribute("subscriptions")) {
								subscriptionSupport = ((Element)panelDoc).getAttribute("subscriptions");
								if (subscriptionSupport == null) {
									subscriptionSupport = "false";
								}
							}
							// Send a basic info request for the entire device tree
							manager.sendBasicParamInfoRequest(subscriptionSupport,
									(((filter == null) ? false : !filter.acceptsAllParams()) // Don't do a full tree load on filtered tree
							) );
							// Register the listener
							manager.registerParamInfoListener(this);
						}
					}
				}
			}
		}

	}

	/**
	 * Looks each manager up again through the stored contexts, the same route the constructor used
	 * to register.
	 */
	@Override
	public void close() {
		for (IProductRootContext ctx : contexts) {
			Device device = getDeviceFromContext(ctx);
			if (device != null) {
				BasicParamInfoManager manager = device.getBasicParamInfoManager();
				if (manager != null) {
					manager.removeParamInfoListener(this);
				}
			}
		}
	}

	/**
	 * Page contexts carry their device directly; any other context is resolved through the shared
	 * default parameter source.
	 */
	private Device getDeviceFromContext(IProductRootContext ctx) {
		if (ctx instanceof DevicePageContext) {
			return ((DevicePageContext)ctx).getDevice();
		} else {
			return DefaultParamSource.getParamSource().getDevice(ctx);
		}
	}

	/**
	 * Linear search by equals over the kept contexts; returns null for a null device or one that
	 * was not kept.
	 */
	private IProductRootContext getContextFromDevice(Device device) {
		if (device != null) {
			for (IProductRootContext ctx : contexts) {
				if (device.equals(getDeviceFromContext(ctx))) {
					return ctx;
				}
			}
		}
		return null;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// Apparently we don't support editable trees
	}

	/**
	 * Finds the position by calling getChild for each index and comparing identity, which works
	 * for cached node kinds because getTreeNode returns the stored node for the same value and
	 * parent; logs and returns -1 when not found or when either argument is null.
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent != null && child != null) {
			int numChildren = getChildCount(parent);
			for (int i = 0; i < numChildren; i++) {
				if (getChild(parent, i) == child) {
					return i;
				}
			}
			logger.warn("Child " + child + " does not belong to " + parent + ".");
		} else {
			logger.warn("Null parent or child is not allowed. Parent: " + parent + ", child: " + child);
		}
		return -1;
	}

	/**
	 * Manager callback; it may arrive on any thread, which updateTree handles.
	 */
	@Override
	public void updateComplete(final BasicParamInfoUpdate update, final BasicParamInfoManager manager) {
		updateTree(update.getOid(), update.getIndex(), manager);
	}

	private void updateTree(final String oidUpdated, final Integer index, final BasicParamInfoManager bpim) {
		// Re-posts the same call to the event queue, so listeners are always notified on the event
		// dispatch thread, after any events already queued.
		if (EventQueue.isDispatchThread() == false) {
			// We need to run back on the EDT
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateTree(oidUpdated, index, bpim);
				}
			});
		} else {
			if (oidUpdated != null && bpim != null) {
				// "*" marks a whole-tree load for this manager; any other string is a single
				// parameter OID.
				if ("*".equals(oidUpdated)) {
					// Do a full rebuild
					List<DeviceMenu> menus = getVisibleDeviceMenus(bpim);
					// Update all OID menus
					for (DeviceMenu menu : menus) {
						List<OidMenu> oidMenus = getVisibleOidMenus(menu, bpim);
						for (OidMenu oidMenu : oidMenus) {
							// An OID menu never shown has no node, so null arrives at updateNode;
							// getPathTo then logs and nothing is fired.
							updateNode(getSingleTreeNodeFor(oidMenu));
						}
					}
					// Cleared so the next getChildCount or getChild recomputes the filtered list
					// from the new data.
					filteredNotInMenuCache.remove(bpim);
					// Fire Not In Menu params
					BasicInfoTreeNode notInMenu = notInMenuNodes.get(bpim);
					// No node yet means the group has never been shown; if the manager now has
					// params for it, an insertion is announced instead of a structure change.
					if (notInMenu == null) {
						if (bpim.getNotInMenuParams().size() == 0) {
							return;
						}
						BasicInfoTreeNode parent = root;
						// With multiple contexts the group sits under that device's context node;
						// otherwise directly under root.
						if (hasDeviceNodes() && bpim.getDevice() != null) {
							IProductRootContext context = getContextFromDevice(bpim.getDevice());
							if (context != null) {
								parent = getSingleTreeNodeFor(context);
							}
						}
						// The group comes after the visible menus in getChildOfContext, so with 3
						// visible menus it is inserted as child 3.
						int[] indices = {menus.size()};// Should be one more than the last menu
						TreePath p = getPathTo(parent);
						// A missing context node gives no path, and no event is fired.
						if (p == null) {
							return;
						}
						TreeModelEvent e = new TreeModelEvent(this, p, indices, null);
						for (TreeModelListener l : listeners) {
							l.treeNodesInserted(e);
						}
					} else {
						updateNode(notInMenu);
					}
				} else {
					Object updatedParam = null;
					List<BasicInfoTreeNode> nodesToUpdate = null;
					// For an array element the OID names the parent parameter, and the event
					// targets the nodes of the cached element wrapper for that index.
					if (index != null) {
						String parentOid = oidUpdated;
						BasicParamInfo parentParent = bpim.getBasicInfo(OIDUtils.getFrom(parentOid));
						// It's an indexed param, we're only interested in a parent and the index
						updatedParam = getIndexedBasicParamInfo(parentParent, index, bpim);
						nodesToUpdate = getAllTreeNodesFor(updatedParam);
					} else {
						// Nodes exist only for values already shown, so a parameter never expanded
						// gives an empty list and no events.
						updatedParam = bpim.getBasicInfo(OIDUtils.getFrom(oidUpdated));
						nodesToUpdate = getAllTreeNodesFor(updatedParam);
					}
					for (BasicInfoTreeNode node : nodesToUpdate) {
						updateNode(node);
					}
				}
			}
		}
	}

	/**
	 * Tells listeners that everything below the node may have changed, so the tree rereads its
	 * children through getChildCount and getChild.
	 */
	private void updateNode(BasicInfoTreeNode node) {
		TreePath p = getPathTo(node);
		if (p == null) {
			return;
		}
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

	/**
	 * Dispatches on the parent's value type; the root test comes first since root's value is only
	 * a label string.
	 */
	@Override
	public Object getChild(Object parent, int lineIndex) {
		// Returns the bare error string rather than a node, so this child is not a
		// BasicInfoTreeNode.
		if ((parent instanceof BasicInfoTreeNode) == false) {
			logger.error(parent + " is not a BasicInfoTreeNode, can't display child nodes.");
			return errorLabel;
		}
		BasicInfoTreeNode pNode = (BasicInfoTreeNode) parent;
		Object value = pNode.getValue();
		if (root.equals(parent)) {
			// Root
			return getChildOfRoot(lineIndex);
		} else if (value instanceof IProductRootContext) {
			// Menu
			BasicParamInfoManager manager = pNode.getManager();
			// A context node keeps the manager it was created with, so its menus come from that
			// device.
			return getChildOfContext(pNode, lineIndex, manager);
		} else if (notInMenuLabel.equals(value)) {
			// Not In Menu node
			return getChildOfNotInMenu(pNode, lineIndex);
		} else if (value instanceof DeviceMenu) {
			return getChildOfDeviceMenu(pNode, lineIndex, (DeviceMenu)value);
		} else if (value instanceof OidMenu) {
			// OID Menu
			return getChildOfOidMenu(pNode, lineIndex, (OidMenu)value);
		} else if (value instanceof BasicParamInfo) {
			return getChildOfBasicParamInfo(pNode, lineIndex, (BasicParamInfo)value);
		} else if (value instanceof IndexedBasicParamInfo) {
			IndexedBasicParamInfo indexedBpi = (IndexedBasicParamInfo) value;
			return getChildOfBasicParamInfo(pNode, lineIndex, indexedBpi.getParent(), indexedBpi.getIndex());
		} else {
			logger.error(parent + " value: " + value + " is not a valid object for a tree node, can't display child nodes.");
			return createErrorNode(pNode);
		}
	}

	/**
	 * Each branch must agree with getChild, since the tree asks only for indices below the count
	 * returned here.
	 */
	@Override
	public int getChildCount(Object parent) {
		if ((parent instanceof BasicInfoTreeNode) == false) {
			logger.error(parent + " is not a BasicInfoTreeNode, can't display child nodes.");
			return 0;
		}
		BasicInfoTreeNode pNode = (BasicInfoTreeNode) parent;
		Object value = pNode.getValue();
		BasicParamInfoManager manager = pNode.getManager();
		// A single context is folded into root, which then shows that context's menus directly;
		// with no contexts or a null manager, control reaches the error log and 0 is returned.
		if (root.equals(parent)) {
			// Contexts, if multi device
			if (hasDeviceNodes()) {
				return contexts.size();
			} else if (contexts.isEmpty() == false) {
				manager = getDeviceFromContext(contexts.get(0)).getBasicParamInfoManager();
				if (manager != null) {
					return getChildCountOfContext(manager);
				}
			}
		} else if (value instanceof IProductRootContext) {
			// Menu                          
			return getChildCountOfContext(manager);
		} else if (notInMenuLabel.equals(value)) {
			// Not In Menu node
			List<BasicParamInfo> notInMenuParams = getFilteredNotInMenuList(manager);
			if (notInMenuParams != null) {
				// Mirrors getChildOfNotInMenu: an empty filtered list from an incomplete load
				// under a restrictive filter counts as one Loading row.
				if (notInMenuParams.size() == 0 && filter != null && filter.acceptsAllParams() == false && manager.knowsEverything() == false) {
					// No cache, display a "Loading" node
					return 1;
				} else {
					return notInMenuParams.size();
				}
			}
		} else if (value instanceof DeviceMenu) {
			// DeviceMenus
			DeviceMenu menu = (DeviceMenu) value;
			return getVisibleOidMenus(menu, manager).size();
		} else if (value instanceof OidMenu) {
			// OID Menu
			return getLoadedMenuParams((OidMenu)value, manager).size();
		} else if (value instanceof BasicParamInfo) {
			// BasicParamInfo
			BasicParamInfo bpiParent = (BasicParamInfo) value;
			// Arrays show one child per element, so an element count of 4 gives 4 element nodes.
			if (isParamDisplayedAsArray(bpiParent, manager)) {
				return manager.getElementCount(bpiParent);
			} else {
				List<BasicParamInfo> subBPI = getFilteredSubBPI(manager, bpiParent, 0);
				// A null sub-list means the members are not loaded; a struct triggers a request
				// with a null index and reports no children until the update arrives.
				if (subBPI == null) {
					if (manager.isParamAStruct(bpiParent) && isParamDisplayedAsArray(bpiParent, manager) == false) {
						// Request the struct's sub-parameters
						manager.sendBasicParamInfoRequest("true", bpiParent.getOid().toString(), null);
					}
					return 0;
				} else {
					return subBPI.size();
				}
			}
		} else if (value instanceof IndexedBasicParamInfo) {
			// Indexed BasicParamInfo
			IndexedBasicParamInfo indexedParent = (IndexedBasicParamInfo) value;
			List<BasicParamInfo> subBPI = getFilteredSubBPI(manager, indexedParent.getParent(), indexedParent.getIndex());
			if (subBPI == null) {
				// For an element the request carries its index, and one Loading row stands in
				// until the reply.
				if (manager.isParamAStruct(indexedParent.getParent())) {
					// Request the element's sub-parameters
					manager.sendBasicParamInfoRequest("true", indexedParent.getOID().toString(), indexedParent.getIndex());
				}
				// Not loaded yet, display a "Loading" node
				return 1;
			} else {
				return subBPI.size();
			}
		}
		logger.error(parent + " value: " + value + " is not a valid object for a tree node, can't display child nodes.");
		return 0;
	}

	/**
	 * Only Loading nodes, scalar parameters and elements of non-struct arrays are leaves; menus,
	 * contexts, the Not In Menu group and error nodes are not.
	 */
	@Override
	public boolean isLeaf(Object node) {
		if ((node instanceof BasicInfoTreeNode) == false) {
			logger.error(node + " is not a BasicInfoTreeNode.");
			return false;
		}
		// Will return true if it is a BasicParamInfo not representing a struct
		BasicInfoTreeNode pNode = (BasicInfoTreeNode) node;
		Object value = pNode.getValue();
		BasicParamInfoManager bpim = pNode.getManager();
		// Check for a Loading node
		if (value.equals(loadingLabel)) {
			return true;
		}
		// Return the result if it's a BasicParamInfo
		if (value instanceof BasicParamInfo) {
			BasicParamInfo bpi = (BasicParamInfo) value;
			// A non-struct parameter with several elements stays expandable, since each element
			// becomes a child.
			if ((bpim.isParamAStruct(bpi) == false) && isParamDisplayedAsArray(bpi, bpim) == false) {
				return true;
			}
		}
		// Return the result if it's a IndexedBaiscParamInfo
		if (value instanceof IndexedBasicParamInfo) {
			IndexedBasicParamInfo ibpi = (IndexedBasicParamInfo) value;
			if (bpim.isParamAStruct(ibpi.getParent()) == false) {
				return true;
			}
		}
		return false;
	}



	/**
	 * More than one kept context means root lists device nodes; one context is flattened into
	 * root.
	 */
	private boolean hasDeviceNodes() {
		if (contexts.size() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * A non-struct parameter with element count 3 is shown as an array; an array of structs is
	 * shown as one even with a single element.
	 */
	private boolean isParamDisplayedAsArray(BasicParamInfo info, BasicParamInfoManager manager) {
		// Either an array of structs or a parameter with more than one element
		if ((info.isArrayParameter() && info.isStruct()) || manager.getElementCount(info) > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Walks parent links from the node up to root, then fills the array from the end, so a queue
	 * of [param, menu, root] becomes [root, menu, param]. A null node gives an empty walk, so it
	 * logs and returns null.
	 */
	private TreePath getPathTo(BasicInfoTreeNode node) {
		Queue<Object> pathList = new LinkedList<Object>();
		BasicInfoTreeNode curNode = node;
		while (curNode != null) {
			pathList.add(curNode);
			curNode = curNode.getParent();
		}
		Object[] pathParts = new Object[pathList.size()];
		// But we need to reverse it
		for (int i = pathParts.length - 1; i >= 0; i--) {
			pathParts[i] = pathList.poll();
		}
		if (pathParts != null && pathParts.length != 0) {
			return new TreePath(pathParts);
		} else {
			logger.error("Can't generate tree path to " + node +".");
			return null;
		}
	}

	/**
	 * Builds a new list; null input stays null because callers read null as not loaded yet, while
	 * an empty result means loaded but all filtered out.
	 */
	private List<BasicParamInfo> applyFilter(List<BasicParamInfo> fullList, BasicParamInfoManager manager) {
		if (fullList == null) {
			return null;
		}
		List<BasicParamInfo> filteredList = new ArrayList<BasicParamInfo>();
		for (BasicParamInfo info : fullList) {
			if (filter == null || filter.includeParameter(info, manager)) {
				filteredList.add(info);
			}
		}
		return filteredList;
	}

	/**
	 * Computed once per manager and reused until a "*" update removes it.
	 */
	private List<BasicParamInfo> getFilteredNotInMenuList(BasicParamInfoManager manager) {
		if ((filteredNotInMenuCache.containsKey(manager) == false) || (filteredNotInMenuCache.get(manager) == null)) {
			List<BasicParamInfo> filteredList = applyFilter(manager.getNotInMenuParams(), manager);
			filteredNotInMenuCache.put(manager, filteredList);
		}

		return filteredNotInMenuCache.get(manager);
	}

	/**
	 * Not cached; the filter is reapplied on each call.
	 */
	private List<BasicParamInfo> getFilteredSubBPI(BasicParamInfoManager manager, BasicParamInfo info, int index) {
		return applyFilter(manager.getSubBPI(info, index), manager);
	}

	/**
	 * A device menu is visible only when at least one of its OID menus is; null entries are
	 * skipped.
	 */
	private List<DeviceMenu> getVisibleDeviceMenus(BasicParamInfoManager manager) {
		List<DeviceMenu> allMenus = manager.getMenus();
		List<DeviceMenu> visibleMenus = new ArrayList<DeviceMenu>();
		for (DeviceMenu menu : allMenus) {
			if (menu != null && getVisibleOidMenus(menu, manager).size() > 0) {
				visibleMenus.add(menu);
			}
		}
		return visibleMenus;
	}

	/**
	 * An OID menu is visible when any of its OIDs passes includeOID, or names a loaded parameter
	 * that passes includeParameter. Without a filter any menu with at least one OID is visible,
	 * loaded or not. A null or empty OID array hides it.
	 */
	private List<OidMenu> getVisibleOidMenus(DeviceMenu menu, BasicParamInfoManager manager) {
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
						if (info != null && (filter == null || filter.includeParameter(info, manager))) {
							match = true;
						}
					}
					if (match || filter == null) {
						visibleMenus.add(oidMenu);
						// One match is enough, and the break keeps the menu from being added once
						// per matching OID.
						break;
					}
				}
			}
		}
		return visibleMenus;
	}

	/**
	 * Keeps menu order, drops repeated OIDs and OIDs whose info is not loaded yet, and applies the
	 * filter, so the child count grows as parameters load.
	 */
	private List<BasicParamInfo> getLoadedMenuParams(OidMenu menu, BasicParamInfoManager manager) {
		List<BasicParamInfo> existingParams = new ArrayList<BasicParamInfo>();
		ObjectID[] allParams = menu.getOids();
		Set<ObjectID> alreadyStored = new HashSet<ObjectID>();
		for (ObjectID oid : allParams) {
			if (alreadyStored.add(oid)) {
				BasicParamInfo info = manager.getBasicInfo(oid);
				if (info != null && (filter == null || filter.includeParameter(info, manager))) {
					existingParams.add(info);
				}
			}
		}
		return existingParams;
	}

	/**
	 * With one context, root's children are that context's menus, created with root as their
	 * parent.
	 */
	private BasicInfoTreeNode getChildOfRoot(int lineIndex) {
		if (hasDeviceNodes() == false) {
			// Single context

			BasicParamInfoManager manager = getDeviceFromContext(contexts.get(0)).getBasicParamInfoManager();
			return getChildOfContext(root, lineIndex, manager);
		} else {
			// Multiple contexts
			if (lineIndex < contexts.size()) {
				IProductRootContext context = contexts.get(lineIndex);
				Device dev = getDeviceFromContext(context);
				// Labelled with the device name; the node carries that device's manager, which its
				// descendants inherit.
				BasicInfoTreeNode node = getTreeNode(dev.getDeviceName(), root, context, dev.getBasicParamInfoManager());
				return node;
			} else {
				logger.error("Index " + lineIndex + " is out of bounds for children of root.");
				return createErrorNode(root);
			}
		}
	}

	/**
	 * Counts the extra group from the unfiltered Not In Menu list, so the row can appear even when
	 * the filter then leaves it with no params.
	 */
	private int getChildCountOfContext(BasicParamInfoManager manager) {
		// # of visible menus
		int numVisibleMenus = getVisibleDeviceMenus(manager).size();
		// + notInMenuLabel node
		List<BasicParamInfo> notInMenuParams = manager.getNotInMenuParams();
		if (notInMenuParams != null && notInMenuParams.size() > 0) {
			return numVisibleMenus + 1;
		}
		return numVisibleMenus;
	}

	/**
	 * Child layout is the visible device menus first, then the Not In Menu group at index
	 * menus.size(); with 2 menus, index 2 is the group and index 3 is an error node.
	 */
	private BasicInfoTreeNode getChildOfContext(BasicInfoTreeNode parent, int lineIndex, BasicParamInfoManager manager) {
		List<DeviceMenu> menus = getVisibleDeviceMenus(manager);
		if (lineIndex < menus.size()) {
			DeviceMenu menu = menus.get(lineIndex);
			return getTreeNode(menu.getName(), parent, menu, manager);
		} else if (lineIndex == menus.size()) {
			return getNotInMenuNode(parent, manager);
		} else {
			logger.error("Index " + lineIndex + " is out of bounds for children of context " + parent.getValue() + ".");
			return createErrorNode(parent);
		}
	}

	private BasicInfoTreeNode getChildOfNotInMenu(BasicInfoTreeNode parent, int lineIndex) {
		// Get the filtered list, show a Loading node while it's still empty and incomplete
		BasicParamInfoManager manager = parent.getManager();
		List<BasicParamInfo> notInMenuParams = getFilteredNotInMenuList(manager);
		if ( (notInMenuParams.size() == 0) && (filter != null && filter.acceptsAllParams() == false) && (manager.knowsEverything() == false)) {
			return createLoadingNode(parent);
		} else if (lineIndex < notInMenuParams.size()) {
			return getTreeNode(parent, notInMenuParams.get(lineIndex));
		} else {
			logger.error("Index " + lineIndex + " is out of bounds for " + parent.getValue() + " not in menu params.");
			return createErrorNode(parent);
		}
	}

	private BasicInfoTreeNode getChildOfDeviceMenu(BasicInfoTreeNode parent, int lineIndex, DeviceMenu menu) {
		// Get visible OID menus
		BasicParamInfoManager manager = parent.getManager();
		List<OidMenu> visibleMenus = getVisibleOidMenus(menu, manager);
		if (lineIndex >= visibleMenus.size()) {
			logger.error("Index " + lineIndex + " is out of bounds for " + menu.getName() + "'s visible menus.");
			return createErrorNode(parent);
		} else {
			OidMenu oidMenu = visibleMenus.get(lineIndex);
			// Uses the overload that inherits the parent's manager.
			return getTreeNode(oidMenu.getName(), parent, oidMenu);
		}
	}

	private BasicInfoTreeNode getChildOfOidMenu(BasicInfoTreeNode parent, int lineIndex, OidMenu menu) {
		// Get the loaded params of this OID menu
		BasicParamInfoManager manager = parent.getManager();
		List<BasicParamInfo> existingMenuParams = getLoadedMenuParams(menu, manager);
		if (lineIndex >= existingMenuParams.size()) {
			logger.error("Index " + lineIndex + " is out of bounds for " + menu.getName() + "'s loaded params.");
			return createErrorNode(parent);
		}
		return getTreeNode(parent, existingMenuParams.get(lineIndex));
	}

	/**
	 * Arrays show element wrappers; other params, plain structs included, show the members of
	 * element 0.
	 */
	private BasicInfoTreeNode getChildOfBasicParamInfo(BasicInfoTreeNode parent, int lineIndex, BasicParamInfo info) {
		// Check if this is a parameter to be displayed as array, if so return the indexedBasicParamInfo, else index 0
		if (isParamDisplayedAsArray(info, parent.getManager())) {
			IndexedBasicParamInfo element = getIndexedBasicParamInfo(info, lineIndex, parent.getManager());
			if (element == null) {
				return createErrorNode(parent);
			} else {
				return getTreeNode(parent, element);
			}
		} else {
			return getChildOfBasicParamInfo(parent, lineIndex, info, 0);
		}
	}

	/**
	 * The arrayIndex selects which element's members are listed; a null list from the manager
	 * yields a fresh Loading node.
	 */
	private BasicInfoTreeNode getChildOfBasicParamInfo(BasicInfoTreeNode parent, int lineIndex, BasicParamInfo param, int arrayIndex) {
		BasicParamInfoManager manager = parent.getManager();
		// Get SubBPI
		List<BasicParamInfo> subBPI = getFilteredSubBPI(manager, param, arrayIndex);
		// If null, it's still loading
		if (subBPI == null) {
			return createLoadingNode(parent);
		}
		else if (lineIndex < subBPI.size()) {
			return getTreeNode(parent, subBPI.get(lineIndex));
		} else {
			logger.error("Index " + lineIndex + " is out of bounds for " + param + "'s attributes.");
			return createErrorNode(parent);
		}
	}

	/**
	 * The element list is built on the first request and reused, and is extended when the element
	 * count grows; for a count of 4, index 4 logs and returns null.
	 */
	private IndexedBasicParamInfo getIndexedBasicParamInfo(BasicParamInfo parent, int index, BasicParamInfoManager manager) {
		List<IndexedBasicParamInfo> cachedChildren = indexedElements.get(parent);
		if (cachedChildren == null) {
			// Create an indexBasicParamInfo for every index
			cachedChildren = generateIndexedBasicParamInfo(parent, manager);
		} else {
			// Extends without rebuilding, so wrappers already handed out keep their identity; a
			// list of 2 with a count now of 5 gains indices 2, 3 and 4. It never shrinks.
			for (int i = cachedChildren.size(); i < manager.getElementCount(parent); i++) {
				cachedChildren.add(new IndexedBasicParamInfo(parent, i));
			}
		}
		if (index >= cachedChildren.size()) {
			logger.error("Index "+ index +" is out of bounds for " + parent + "'s element count.");
			return null;
		} else {
			return cachedChildren.get(index);
		}
	}

	/**
	 * Replaces any stored list for the parent with wrappers for indices 0 through count minus one.
	 */
	private List<IndexedBasicParamInfo> generateIndexedBasicParamInfo(BasicParamInfo parent, BasicParamInfoManager manager) {
		indexedElements.remove(parent);
		List<IndexedBasicParamInfo> children = new ArrayList<IndexedBasicParamInfo>();
		int numElements = manager.getElementCount(parent);
		for (int i = 0; i < numElements; i++) {
			children.add(new IndexedBasicParamInfo(parent, i));
		}
		indexedElements.put(parent, children);
		return children;
	}

	/**
	 * Returns the first node recorded for the value, or null when none was ever created.
	 */
	private BasicInfoTreeNode getSingleTreeNodeFor(Object value) {
		List<BasicInfoTreeNode> allNodes = getAllTreeNodesFor(value);
		if (allNodes == null || allNodes.size() == 0) {
			return null;
		} else {
			return allNodes.get(0);
		}
	}

	/**
	 * Returns the live stored list, or a new empty list, not stored, for a null or unknown value.
	 */
	private List<BasicInfoTreeNode> getAllTreeNodesFor(Object value) {
		List<BasicInfoTreeNode> allNodes = (value == null) ? null : objectToNodes.get(value);
		if (allNodes == null) {
			return new ArrayList<BasicInfoTreeNode>();
		}
		return allNodes;	
	}

	private BasicInfoTreeNode getTreeNode(BasicInfoTreeNode parent, Object value) {
		return getTreeNode(null, parent, value);
	}

	private BasicInfoTreeNode getTreeNode(String name, BasicInfoTreeNode parent, Object value) {
		BasicParamInfoManager manager = null;
		if (parent != null) {
			manager = parent.getManager();
		}
		return getTreeNode(name, parent, value, manager);
	}

	/**
	 * Finds the node for this value under an equal parent, otherwise creates and records one; name
	 * and manager apply only on creation. Stored candidates are never null, so a null parent never
	 * matches and each such call makes a new node.
	 */
	private BasicInfoTreeNode getTreeNode(String name, BasicInfoTreeNode parent, Object value, BasicParamInfoManager manager) {
		// Try to find the tree node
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
		// It wasn't there, create it, store it and return it
		BasicInfoTreeNode node = new BasicInfoTreeNode(name, parent, value, manager);
		nodeList.add(node);
		return node;
	}

	/**
	 * The recorded parent is the one passed on the first call for that manager.
	 */
	private BasicInfoTreeNode getNotInMenuNode(BasicInfoTreeNode parent, BasicParamInfoManager manager) {
		BasicInfoTreeNode node = notInMenuNodes.get(manager);
		if (node == null) {
			node = new BasicInfoTreeNode(null, parent, notInMenuLabel, manager);
			notInMenuNodes.put(manager, node);
		}
		return node;
	}

	/**
	 * Loading and error nodes are made anew on each call, are not recorded and have no manager.
	 */
	private BasicInfoTreeNode createLoadingNode(BasicInfoTreeNode parent) {
		return new BasicInfoTreeNode(null, parent, loadingLabel, null);
	}

	private BasicInfoTreeNode createErrorNode(BasicInfoTreeNode parent) {
		return new BasicInfoTreeNode(null, parent, errorLabel, null);
	}

}
