package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.editor.IBasicParamFilter;
import com.tallarix.gear.dashlight.contexts.editor.IndexedBasicParamInfo;
import com.tallarix.gear.dashlight.contexts.editor.TextBasedBasicParamFilter;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.swingbean.tree.ICanBeTextFiltered;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.tree.TreePath;

/**
 * Resembles the device structure using {@link Param} and
 * {@link BasicParamInfo} objects.
 */
public class ParamTreeModelBasicParamInfo extends AbstractParamTreeModel
		implements
			IMustBeClosed,
			ICanBeTextFiltered {

	/**
	 * Inner model that all TreeModel calls are delegated to. Null until init finds a product root;
	 * replaced by a new instance on every rebuild.
	 */
	private BasicInfoTreeModel bpiModel;
	
	private boolean showCommands;

	/** The context the model was built for; rebuilds and param lookups start here too. */
	private IStyledElementContext startContext;

	/**
	 * Empty constructor in case we don't have a device.
	 */
	protected ParamTreeModelBasicParamInfo() {
	}

	/**
	 * Create a basic ParamTreeModel loaded from the given context.
	 * 
	 * @param context
	 *            The root context to build the tree from
	 * @param paramFilter
	 *            The filter to filter out params that pass the
	 *            IBasicParamFilter.
	 */
	public ParamTreeModelBasicParamInfo(IStyledElementContext context, IBasicParamFilter paramFilter) {
		this(context, paramFilter, null);
	}

	/**
	 * Create a basic ParamTreeModel loaded from the given context.
	 * 
	 * @param context
	 *            The root context to build the tree from.
	 * @param paramFilter
	 *            The filter used to filter out params that pass the
	 *            IBasicParamFilter.
	 * @param deviceNameOverride
	 *            Overrides the display name for the device. The device display
	 *            name may be null for just a device.
	 */
	public ParamTreeModelBasicParamInfo(IStyledElementContext context, IBasicParamFilter paramFilter, String deviceNameOverride) {
		this(context, paramFilter, deviceNameOverride, false);
	}

	public ParamTreeModelBasicParamInfo(IStyledElementContext context, IBasicParamFilter paramFilter, String deviceNameOverride, boolean showCommands) {
		// Kept so that a later applyFilter rebuild uses the same command setting.
		this.showCommands = showCommands;
		init(context, paramFilter, deviceNameOverride, showCommands);
	}

	/**
	 * Inits a ParamTreeModelBasicParamInfo with the root context and the device.
	 * @param context The root context of this {@code ParamTreeModelBasicParamInfo}
	 * @param paramFilter Filters out parameters that pass the {@code IBasicParamFilter}.
	 * @param deviceOverrideName Overrides the display name for the device. The device display
	 * 			name may be null for just a device.
	 * @param showCommands Whether command entries are shown in the tree.
	 */
	protected void init(IStyledElementContext context, IBasicParamFilter paramFilter, String deviceOverrideName, boolean showCommands) {
		// Find the nearest product root context.
		IProductRootContext rootContext = getNearestProductRoot(context);
		// Bail if we are unable to find the product root context.
		if (rootContext == null) {
			// Without a product root, neither the context nor the inner model is set.
			return;
		}
		// Sets the stored context to the nearest root before the model is built, so getDevice and
		// getContext answer for this root.
		init(rootContext);
		startContext = context;
		if (bpiModel != null) {
			// The previous inner model is closed before being replaced; close() here only closes
			// bpiModel.
			close();
		}
		bpiModel = new BasicInfoTreeModel(context, paramFilter, showCommands, deviceOverrideName);
		setTreeModel(bpiModel); // Tell the parent TreeModel to redirect calls to bpiModel.
	}

	/**
	 * Finds the nearest product root context by walking up the context tree
	 * until we find a context that is an instance of
	 * {@code IProductRootContext} or until we reach a null context.
	 * @param context The starting context to begin searching for the nearest root
	 * @return The {@code IProductRootContext} that is the closest root to the
	 *         context that was provided to this ParamTreeModel.
	 */
	protected IProductRootContext getNearestProductRoot(IStyledElementContext context) {

		IStyledElementContext ctx = context;
		while (ctx != null) {
			if (ctx instanceof IProductRootContext) {
				break;
			}
			ctx = ctx.getParentContext();
		}
		if (ctx != null) {
			return (IProductRootContext) ctx;
		}
		return null;
	}

	public TreePath getPathTo(ObjectID oid, int elementIndex) {
		
		TreePath path = getPathTo(oid);
		
		// Only a node with children gets an element node appended. A leaf path is returned as is,
		// which covers non-array parameters.
		if (path != null && !bpiModel.isLeaf(path.getLastPathComponent())) {
			BasicInfoTreeNode node = (BasicInfoTreeNode)path.getLastPathComponent();
			// Get the sub array node.
			node = bpiModel.getTreeNodeFor(node, oid, elementIndex);
			return path.pathByAddingChild(node);
		}
		
		return path;
	}

	public List<TreePath> getPathsToExpand() {
		List<TreePath> out = new ArrayList<TreePath>();
		
		// The '[Not in Menu]' node is always listed first, before the menu paths.
		out.add(bpiModel.getPathToNotInMenuNode());
		out.addAll(getPathToMenus());
		
		return out;
	}
	
	private List<TreePath> getPathToMenus() {
		List<OidMenu> oidMenus = new ArrayList<OidMenu>();
		
		Device d = getDevice();
		// Null slots in the device menu list are skipped, and only OidMenus the inner model
		// reports as visible are expanded.
		for (DeviceMenu dMenu : d.getDeviceMenus()) {
			if (dMenu != null) {
				oidMenus.addAll(bpiModel.getVisibleOidMenus(dMenu));
			}
		}

		return getPathsToOidMenus(oidMenus);
	}

	/**
	 * Find the paths to each of the given OidMenus in the tree.
	 * 
	 * @param oidMenus
	 *            The menus to retrieve paths for
	 * @return The paths to the given OidMenus, in the same order.
	 */
	private List<TreePath> getPathsToOidMenus(List<OidMenu> oidMenus) {
		List<TreePath> paths = new ArrayList<TreePath>();
		for (OidMenu menu : oidMenus) {
			paths.add(getPathTo(menu));
		}
		return paths;
	}

	public TreePath getPathTo(OidMenu menu) {
		Device d = getDevice();
		DeviceMenu menuGroup = null;

		BasicInfoTreeNode partOfPath = (BasicInfoTreeNode) bpiModel.getRoot();
		TreePath path = new TreePath(partOfPath);

		if (menu != null) {
			menuGroup = d.getDeviceMenu(menu.getGroupID());
		}

		if (menuGroup != null) {
			/*
			 * The OidMenu is bound to a DeviceMenu we know about, so we can do
			 * the lookup for it.
			 */
			partOfPath = bpiModel.getTreeNodeFor(partOfPath, menuGroup);
			// The resulting path has three components: root, DeviceMenu node, OidMenu node.
			path = path.pathByAddingChild(partOfPath);
			partOfPath = bpiModel.getTreeNodeFor(partOfPath, menu);
			path = path.pathByAddingChild(partOfPath);
		} else {
			/*
			 * We were unable to find a DeviceMenu to use. Put everything in the
			 * '[Not in Menu]' node instead.
			 */
			partOfPath = bpiModel.getNotInMenuNode();
			path = path.pathByAddingChild(partOfPath);
		}
		return path;
	}

	/**
	 * Get the path to an object, starting from the given menu.
	 * 
	 * @param menu
	 *            The menu to retrieve the path from
	 * @param oid
	 *            The oid to get the path to
	 * 
	 * @return The path to the object, or null if the oid is unknown.
	 */
	protected TreePath getPathTo(OidMenu menu, ObjectID oid) {
		if (menu != null && !menu.contains(oid)) {
			// Reset menu to null if it doesn't contain our object id
			menu = null;
		}
		// First, get the menu. If null, this will return the
		// '[Not in Menu]' path.
		TreePath path = getPathTo(menu);
		// Then, get the stack from the top-level down to the oid we want
		// entries for.
		Stack<Param<?>> stack = getPathToTopLevel(oid);
		// If we were unable to get the stack because we don't know about the
		// oid, return null.
		if (stack == null) {
			return null;
		}
		// Dump the stack to the path we currently have to display it.
		path = dumpStackToPath(path, stack);

		// Then finish off with the parameter itself.
		BasicInfoTreeNode partOfPath = bpiModel.getTreeNodeFor((BasicInfoTreeNode) path.getLastPathComponent(), oid);
		path = path.pathByAddingChild(partOfPath);

		return path;
	}

	/**
	 * Get the TreePath to the given ObjectID.
	 * 
	 * @param staticMenuID
	 *            The StaticMenuID to get the TreePath to.
	 * @param oid
	 *            The ObjectID to get the path to.
	 * @return The TreePath to the specified ObjectID, or null if we could not
	 *         generate a TreePath.
	 */
	public TreePath getPathTo(int staticMenuID, ObjectID oid) {
		Device d = getDevice();
		return getPathTo(d.getOidMenu(staticMenuID), oid);
	}

	/**
	 * Get the chain of parameters from an object up to the top level of its
	 * hierarchy.
	 * 
	 * @param oid
	 *            The oid to get the path to
	 * 
	 * @return The stack containing the hierarchy from the top level down to the
	 *         oid we want.
	 */
	protected Stack<Param<?>> getPathToTopLevel(ObjectID oid) {
		// The param is looked up from the context the model was built for, so params local to a
		// nested context are found as the inner model lists them.
		Param<?> p = DefaultParamSource.getParamSource().getParam(startContext, oid);

		if (p == null) {
			// We have no record of the given ObjectID. We don't want to build
			// the tree if we don't know about it.
			return null;
		}

		// Initialize the stack and the param we want to start with.
		Stack<Param<?>> stack = new Stack<Param<?>>();
		// The requested param goes in first, so it ends at the bottom with the top-level ancestor
		// on top. Example: oid C inside struct B inside struct A gives C, B, A from bottom to top,
		// popped as A, B, C.
		stack.push(p);

		// ...Then, loop until we can no longer find a parent parameter.
		p = ParamStruct.getStructure(p);

		while (p != null) {
			stack.push(p);
			p = ParamStruct.getStructure(p);
		}
		return stack;
	}

	/**
	 * Find the top-level OidMenu for the given ObjectID. If no OidMenu could be
	 * found for the given ObjectID, it should be considered in the Not In Menu
	 * tree node.
	 * 
	 * @param oid
	 *            The ObjectID to find the top-level OidMenu for
	 * @return The top-level OidMenu for the given ObjectID
	 */
	protected OidMenu getOidMenuFor(ObjectID oid) {
		Device d = getDevice();
		// Loop through all device menus and check for the oid we want.
		for (DeviceMenu dMenu : d.getDeviceMenus()) {
			if (dMenu == null) {
				// The device could have unused device menus.
				continue;
			}
			// The first OidMenu containing the oid wins, in device-menu order and then menu order,
			// so an oid in several menus always maps to the earliest.
			for (OidMenu oidMenu : dMenu) {
				if (oidMenu != null && oidMenu.contains(oid)) {
					return oidMenu;
				}
			}
		}
		/*
		 * The oid wasn't found in any of the OidMenu's we've checked. Add it to
		 * the not-in-menu node.
		 */
		return null;
	}

	/**
	 * Dump all items on the stack onto the tree path, removing them as we go.
	 * 
	 * @param path
	 *            The path to the parent node we want to use
	 * @param stack
	 *            The stack to add to the path
	 * @return The TreePath to the last parameter node
	 */
	protected TreePath dumpStackToPath(TreePath path, Stack<Param<?>> stack) {
		// If we've dumped everything, return immediately.
		if (stack.isEmpty()) {
			return path;
		}

		// Otherwise, pop the param and find the parent's node.
		Param<?> p = stack.pop();
		// Each node is looked up under the node added just before it, so params must be popped
		// from the top-level ancestor downward.
		BasicInfoTreeNode partOfPath = bpiModel.getTreeNodeFor((BasicInfoTreeNode) path.getLastPathComponent(), p.getOid());
		path = path.pathByAddingChild(partOfPath);

		/*
		 * Check if the parent of this param is an array parameter. If so, we
		 * need to add in the array element node for the parent.
		 */
		if (!stack.isEmpty() && p.isArrayParameter() && p instanceof ParamStruct) {
			/*
			 * We want to check if the parent structure is an array parameter.
			 * If so, we should add in the array element node for the parent
			 * first.
			 */
			ISubParamParent parent = ParamStruct.getSubParamParent(stack.peek());
			// The element number comes from the sub-param parent of the next param down, i.e.
			// which element of the array struct it belongs to.
			if (parent != null && parent.getOwnerParam().isArrayParameter()) {
				/*
				 * At this point, we know the parent is an array parameter, so we
				 * add in the array element node for the sub-array item.
				 */
				partOfPath = bpiModel.getTreeNodeFor((BasicInfoTreeNode) path.getLastPathComponent(), p.getOid(), parent.getElementNumber());
				path = path.pathByAddingChild(partOfPath);
			}
		}
		// Recursion depth equals the nesting depth of the parameter; the stack is empty on return.
		return dumpStackToPath(path, stack);
	}

	/**
	 * The menu is chosen by the top-level ancestor's oid, not by the requested oid.
	 */
	public TreePath getPathTo(ObjectID oid) {
		/*
		 * Start by getting the stack of ancestor params that lead up to this
		 * one.
		 */
		Stack<Param<?>> stack = getPathToTopLevel(oid);
		if (stack == null) {
			// We couldn't build the stack, so we don't know about this param.
			return null;
		}
		// At this point, we have a stack of params that includes the parameter
		// we're looking for. We need to find the top-level parent first.
		Param<?> p = stack.peek();

		// ...Next, find the top-level parent's OidMenu to display it in.
		OidMenu oidMenu = getOidMenuFor(p.getOid());
		// ...Then, get the TreePath for the MenuNode. This will go to the
		// '[Not in Menu]' node for us if the oidMenu is null.
		TreePath path = getPathTo(oidMenu);
		// ...Now, dump the stack to the tree path that points to the node path
		// associated with the OidMenu path.
		path = dumpStackToPath(path, stack);

		/*
		 * The stack should now be empty. The path variable should be pointing
		 * to the node path for the last parameter node in the stack.
		 */
		return path;
	}

	@Override
	public Integer getMenuID(ObjectID oid) {
		return null;
	}

	/**
	 * Search the {@code TreePath} and all its parents for an object of the specified type.
	 * @param path The starting {@code TreePath} to begin looking for {@code type}.
	 * @param type The type of the {@code Object} we are searching for
	 * @return An object of {@code type} found at the end of the provided {@code TreePath} or
	 * 		one of the parents of the provided {@code TreePath}, null if
	 * 		one could not be found.
	 */
	protected Object getFirstObjectOfType(TreePath path, Class<?> type) {
		if (path == null) {
			// Bail if the tree path was null
			return null;
		}
		TreePath p = path;

		Object ret = null;
		// Loop until we run out of parent paths or find an object of the type.
		while (p != null && ret == null) {
			// Walks from the leaf toward the root, so the nearest matching value wins; nodes that
			// are not BasicInfoTreeNode are passed over.
			Object obj = p.getLastPathComponent();
			if (obj instanceof BasicInfoTreeNode) {
				Object check = ((BasicInfoTreeNode) obj).getValue();
				if (type.isInstance(check)) {
					ret = check;
				}
			}
			p = p.getParentPath();
		}
		return ret;
	}

	/**
	 * Get the menuID that the given {@code TreePath} is contained by.
	 * @param path The {@code TreePath} to use to find the menuID
	 * @return The menuID that the given {@code TreePath} is contained by
	 */
	public Integer getMenuID(TreePath path) {
		OidMenu menu = (OidMenu) getFirstObjectOfType(path, OidMenu.class);

		if (menu != null) {
			return menu.getStaticMenuID();
		}

		return null;
	}

	/**
	 * Get the {@code BasicParamInfo} contained by the {@code TreePath}.
	 * @param path The TreePath containing the {@code BasicParamInfo} to find.
	 * @return The {@code BasicParamInfo} contained by the provided {@code TreePath}, null
	 * 		if a {@code BasicParamInfo} could not be found.
	 */
	public BasicParamInfo getBasicParamInfo(TreePath path) {
		BasicParamInfo info = (BasicParamInfo) getFirstObjectOfType(path, BasicParamInfo.class);

		if (info != null) {
			return info;
		}

		return null;
	}

	/**
	 * Get the index contained at the provided TreePath.
	 * @param path The {@code TreePath} used to find the
	 * 		index. For example, an array parameter occurs at a sub-node
	 * 		for every index that it contains.
	 * @return The index for the provided {@code TreePath}, -1 if
	 * 		a parameter index could not be found at the provided
	 * 		{@code TreePath}.
	 */
	public int getParameterIndex(TreePath path) {
		if (path != null && path.getLastPathComponent() != null) {
			// Only the last component is checked; unlike the lookups above, ancestors are not
			// searched.
			Object last = ((BasicInfoTreeNode) path.getLastPathComponent()).getValue();
			if (last instanceof IndexedBasicParamInfo) {
				return ((IndexedBasicParamInfo) last).getIndex();
			} else {
				// -1 shows that we didn't have an index in this path.
				return -1;
			}
		}
		return -1;
	}

    public Param<?> getCommand(TreePath treePath)
    {
        // Returns the nearest Param value on the path, searching from the leaf upward.
        return (Param<?>)getFirstObjectOfType(treePath, Param.class);
    }

	/** {@inheritDoc} */
	@Override
	public void close() {
		if (bpiModel != null) {
			bpiModel.close();
		}
	}

	@Override
	public void applyFilter(IBasicParamFilter paramFilter) {
		// Rebuilds the inner model from the starting context with the new filter. The device name
		// override passed is null, and the command setting is kept.
		init(startContext, paramFilter, null, showCommands);
	}

	/** {@inheritDoc} */
	public void applyFilter(String filterText){
		// The anonymous filter captures filterText, so its text is fixed when this is called.
		applyFilter(new TextBasedBasicParamFilter() {
			@Override
			public String getFilterText() {
				return filterText;
			}
		});
	}
}
