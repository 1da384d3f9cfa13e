/*
 * Builds parameter trees and an editor sub-panel that let a user pick a device parameter and turn
 * a placeholder element into a serialized parameter view. The static getParameterTree walks a
 * device's status, config and extra menus through dumpMenuToTree, which calls getParamNodes for
 * each menu OID. OIDs that no menu lists are gathered under a sorted "Not In Menu" node. On the
 * instance side, addAttributesToEditor registers either a no-op fixer or a sub-editor whose
 * MultiParamTreeModel and search field drive a tree. That sub-editor's fixReplacement serializes
 * the selected parameter, copies the placeholder's attributes, and sets the context id and an
 * optional subscription.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.lnf.util.LayeredIcon;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.MultiParamTreeModel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.style.elementfactories.serialize.ParamViewSerializer;
import com.tallarix.swingbean.tree.RestoringJTree;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Insert handler for parameter views; insertion is offered only when getDevice resolves a device
 * for the target, which canInsert, createBaseTag and addAttributesToEditor each check.
 */
public class ParamInsertHandler extends DeviceInsertHandler {

    /**
     * Used by both the no-device fixer and the sub-editor, so isFixerRegistered detects either one
     * and addAttributesToEditor never registers a second.
     */
    public static final String FIXER_ID = ParamInsertHandler.class.getName();

    /**
     * getCategory spells out this same value as a literal.
     */
    public static final String TOOLBAR_CATEGORY_NAME = "ParamWizard";

    /**
     * getCategory spells out this same path as a literal when it registers the category image.
     */
    public static final String TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH = "category-params.png";

    /**
     * Filled lazily by getCategory and reused after that.
     */
    private ToolbarCategories.Category category;

    /**
     * Built lazily by getIcon; null until the first call.
     */
    private Icon myIcon = null;

    /**
     * Set to ParamViewSerializer.getDefault() by the constructor and used by fixReplacement; it is
     * the only state compared by equals and hashCode.
     */
    private ParamViewSerializer serializer;

    /**
     * Convenience form that adds element index nodes, keeps parameter nodes and records no node
     * map.
     */
    public static SimpleTreeNode getParameterTree(IStyledElementContext ctx, IParamFilter filter, boolean useBPI) {
        return getParameterTree(ctx, true, null, filter, useBPI);
    }

    /**
     * Same as the full form with skipParamNodes false, so each menu gets its parameter nodes and
     * empty menus are pruned.
     */
    public static SimpleTreeNode getParameterTree(IStyledElementContext ctx, boolean createElementNodes, Map<ObjectID, SimpleTreeNode> nodeMap, IParamFilter filter, boolean useBPI) {
        return getParameterTree(ctx, false, createElementNodes, nodeMap, filter, useBPI);
    }

    /**
     * Returns null when the context has no device or the param source gives no OID list. Otherwise
     * it returns a root named after the device, with one child per kept status, config and extra
     * group, plus "Not In Menu" for leftovers. With skipParamNodes true only the menu skeleton is
     * built: allOids stays null, no parameter nodes are added and no group is pruned.
     */
    public static SimpleTreeNode getParameterTree(IStyledElementContext ctx, boolean skipParamNodes, boolean createElementNodes, Map<ObjectID, SimpleTreeNode> nodeMap, IParamFilter filter, boolean useBPI) {
        DeviceContextMatcher dcm = new DeviceContextMatcher();
        Device device = dcm.getDevice(ctx);
        IProductRootContext nearestRoot = dcm.getNearestRoot(ctx);
        // Subscription support can only come from a DevicePageContext root; any other root type
        // counts as unsupported.
        boolean subscriptionSupport = nearestRoot instanceof DevicePageContext ? ((DevicePageContext)nearestRoot).isSupportsSubscription() : false;
        ObjectID[] allOidArray = DefaultParamSource.getParamSource().getAllOIDs(ctx, true);
        if(device == null || allOidArray == null) {
            return null;
        } else {
            BasicParamInfoManager bpim = device.getBasicParamInfoManager();
            // Asks the device for basic parameter info before the tree is built, passing the
            // subscription flag derived above.
            bpim.sendBasicParamInfoRequest(subscriptionSupport, true);
            Collection<ObjectID> allOids = null;
            if(!skipParamNodes) {
                // LinkedHashSet keeps the source order and drops duplicate OIDs. Every OID that a
                // menu or struct claims is removed later, so whatever remains has no menu.
                allOids = new LinkedHashSet<ObjectID>(allOidArray.length);
                ObjectID[] ids = allOidArray;
                int length = allOidArray.length;
                for(int i = 0; i < length; ++i) {
                    ObjectID id = ids[i];
                    allOids.add(id);
                }
            }
            SimpleTreeNode root = new SimpleTreeNode(null, device.getDeviceName(), null);
            DeviceMenu group = device.getStatusMenu();
            SimpleTreeNode status;
            if(group != null) {
                status = new SimpleTreeNode(root, group.getName(), group);
                dumpMenuToTree(status, ctx, group, allOids, skipParamNodes, createElementNodes, nodeMap, filter, useBPI);
                // Groups are pruned only when parameters were requested; in skeleton mode a group
                // is kept even if it has no menus.
                if(status.getChildCount() == 0 && !skipParamNodes) {
                    root.remove(status);
                }
            }
            // The config and extra menus follow the same pattern, reusing the group and status
            // variables.
            group = device.getConfigMenu();
            if(group != null) {
                status = new SimpleTreeNode(root, group.getName(), group);
                dumpMenuToTree(status, ctx, group, allOids, skipParamNodes, createElementNodes, nodeMap, filter, useBPI);
                if(status.getChildCount() == 0 && !skipParamNodes) {
                    root.remove(status);
                }
            }
            group = device.getExtraMenu();
            if(group != null) {
                status = new SimpleTreeNode(root, group.getName(), group);
                dumpMenuToTree(status, ctx, group, allOids, skipParamNodes, createElementNodes, nodeMap, filter, useBPI);
                if(status.getChildCount() == 0 && !skipParamNodes) {
                    root.remove(status);
                }
            }
            // Only OIDs that no menu or struct claimed reach this node; when none are left, no
            // "Not In Menu" node is created.
            if(allOids != null && !allOids.isEmpty() && !skipParamNodes) {
                SimpleTreeNode status1 = new SimpleTreeNode(root, "Not In Menu", null);
                // Each pass takes the first remaining OID instead of iterating, because
                // getParamNodes also removes struct member OIDs from allOids, which would break a
                // live iterator. Each pass removes at least the OID it took, so the loop ends.
                while(!allOids.isEmpty()) {
                    Iterator<ObjectID> it = allOids.iterator();
                    ObjectID oid = it.next();
                    it.remove();
                    getParamNodes(status1, ctx, oid, allOids, createElementNodes, nodeMap, filter, useBPI);
                }
                // Only the leftover node is sorted; the menu groups keep the device's menu order.
                status1.sort();
                return root;
            } else {
                return root;
            }
        }
    }

    /**
     * Adds a node per OidMenu under menuRoot and, unless skipParamNodes is set, the parameter
     * nodes for each of its OIDs. allOids must be non-null whenever skipParamNodes is false.
     */
    private static void dumpMenuToTree(SimpleTreeNode menuRoot, IStyledElementContext ctx, DeviceMenu devMenu, Collection<ObjectID> allOids, boolean skipParamNodes, boolean createElementNodes, Map<ObjectID, SimpleTreeNode> nodeMap, IParamFilter filter, boolean useBPI) {
        if(devMenu != null) {
            Iterator it = devMenu.iterator();

            while(it.hasNext()) {
                OidMenu menu = (OidMenu)it.next();
                SimpleTreeNode menuNode = new SimpleTreeNode(menuRoot, menu.getName(), menu);
                if(!skipParamNodes) {
                    ObjectID[] oids = menu.getOids();
                    int length = oids.length;

                    for(int i = 0; i < length; ++i) {
                        ObjectID oid = oids[i];
                        // Removing the OID claims it for this menu so it will not reappear under
                        // "Not In Menu". An OID listed in two menus still gets a node in each,
                        // because getParamNodes builds the node even when the removal finds
                        // nothing.
                        allOids.remove(oid);
                        getParamNodes(menuNode, ctx, oid, allOids, createElementNodes, nodeMap, filter, useBPI);
                    }

                    // A menu whose parameters were all filtered out or were struct members ends up
                    // childless and is removed; in skeleton mode menus stay as leaves.
                    if(menuNode.isLeaf()) {
                        TreeNode parent = menuNode.getParent();
                        if(parent instanceof SimpleTreeNode) {
                            ((SimpleTreeNode)parent).remove(menuNode);
                        }
                    }
                }
            }

        }
    }

    /**
     * Top-level form: struct members are skipped here and only appear when reached through their
     * parent struct.
     */
    public static void getParamNodes(SimpleTreeNode parent, IStyledElementContext ctx, ObjectID oid, Collection<ObjectID> allOids, boolean createElementNodes, Map<ObjectID, SimpleTreeNode> nodeMap, IParamFilter filter, boolean useBPI) {
        getParamNodes(parent, ctx, oid, allOids, createElementNodes, nodeMap, filter, useBPI, false);
    }

    /**
     * Adds one node for oid under parent, labelled "name (oid)", with the OID stored as the "oid"
     * property. The node holds the BasicParamInfo when useBPI is set, otherwise the device's
     * parameter object. Nothing is added when the info is missing, when the filter rejects the
     * parameter, or when it is a struct member and includeStructInternals is false.
     */
    public static void getParamNodes(SimpleTreeNode parent, IStyledElementContext ctx, ObjectID oid, Collection<ObjectID> allOids, boolean createElementNodes, Map<ObjectID, SimpleTreeNode> nodeMap, IParamFilter filter, boolean useBPI, boolean includeStructInternals) {
        allOids.remove(oid);
        Device device = DefaultParamSource.getParamSource().getDevice(ctx);
        BasicParamInfo p = DefaultParamSource.getParamSource().getBasicParamInfo(ctx, oid);
        BasicParamInfoManager bpim = device.getBasicParamInfoManager();
        // The filter is consulted only when useBPI is false; with useBPI set, a filter never
        // excludes anything here.
        Boolean includedInFilter = Boolean.valueOf(true);
        if(filter != null && !useBPI && p != null) {
            includedInFilter = Boolean.valueOf(filter.includeParameter(device.getParam(p.getOid())));
        }

        if(p != null && (includeStructInternals || !bpim.isParamAStructChild(p)) && (filter == null || includedInFilter.booleanValue())) {
            int paramLength = p.getLength();
            SimpleTreeNode pNode = null;
            if(useBPI) {
                pNode = new SimpleTreeNode(parent, p.getName() + " (" + oid + ")", p);
            } else {
                pNode = new SimpleTreeNode(parent, p.getName() + " (" + oid + ")", device.getParam(p.getOid()));
            }
            pNode.putProperty("oid", oid);
            // Each struct element gets its members as children. An array struct gets an
            // intermediate "name[i]" node with an "index" property per element, while a single
            // struct puts its members straight under pNode. Recursion passes
            // includeStructInternals true so the members are not rejected as struct children.
            if(p.isStruct()) {
                boolean createSubParentNodes = p.isArrayParameter();

                for(int i = 0; i < paramLength; ++i) {
                    String[] subOids = bpim.getSubOids(p, i);
                    SimpleTreeNode structParent = pNode;
                    if(createSubParentNodes) {
                        structParent = new SimpleTreeNode(pNode, p.getName() + "[" + i + "]", p);
                        structParent.putProperty("index", Integer.valueOf(i));
                    }

                    if(subOids != null) {
                        String[] ss = subOids;
                        int length = subOids.length;

                        for(int j = 0; j < length; ++j) {
                            String subOid = ss[j];
                            // A member OID is the parent OID, then the element index for arrays,
                            // then the sub-OID. For example, parent "100", element 2 and sub-OID
                            // "3" give "100.2.3", while a non-array struct gives "100.3". The
                            // recursive call also removes the member from allOids.
                            getParamNodes(structParent, ctx, OIDUtils.getFrom(p.getOid().toString() + "." + (p.isArrayParameter()?i + ".":"") + subOid), allOids, createElementNodes, nodeMap, filter, useBPI, true);
                        }
                    }
                }
            } else if(createElementNodes && p.isArrayParameter() && paramLength > 1) {
                // When createElementNodes is set, a non-struct array of more than one element gets
                // a leaf "name[i]" with an "index" property per element; a single-element array
                // stays one node.
                for(int i = 0; i < paramLength; ++i) {
                    SimpleTreeNode indexNode = new SimpleTreeNode(pNode, p.getName() + "[" + i + "]", p);
                    indexNode.putProperty("index", Integer.valueOf(i));
                }
            }

            // Struct members are entered too, because recursion passes the same map; a repeated
            // OID replaces the earlier node.
            if(nodeMap != null) {
                nodeMap.put(oid, pNode);
            }
        }

    }

    public ParamInsertHandler() {
        this.serializer = ParamViewSerializer.getDefault();
    }

    /**
     * The "param" element is created in the target element's document but not attached; null means
     * there is no device, so nothing is inserted.
     */
    public Element createBaseTag(ISelectionAcceptor target) {
        Device device = this.getDevice(target);
        return device == null?null:target.getElement().getOwnerDocument().createElement("param");
    }

    public String getName() {
        return "Parameter View";
    }

    /**
     * Returns true only when it added the parameter-picking sub-editor. If a fixer with FIXER_ID
     * is already registered it does nothing. Without a device it registers a fixer whose
     * fixReplacement returns null; a later call then also sees FIXER_ID and returns false.
     */
    public boolean addAttributesToEditor(IOGLMLEditor editor, final ISelectionAcceptor target, ISelectionDropEvent event) {
        if(editor.isFixerRegistered(FIXER_ID)) {
            return false;
        } else {
            Device device = this.getDevice(target);
            if(device == null) {
                editor.addReplacementFixer(new IReplacementFixer() {
                    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                        return null;
                    }

                    public String getFixerID() {
                        return FIXER_ID;
                    }
                });
                return false;
            } else {
                editor.addSubEditor(new ISubOGLMLEditor() {
                    // Replaced by updateTree on each search change; null until the first build.
                    private MultiParamTreeModel model;
                    final JTextField jtf = new JTextField();
                    private ContextMatcher contextMatcher = new DeviceContextMatcher();
                    // Filters the model by the current search-field text each time applyFilter
                    // runs.
                    final IBasicParamFilter filter = new TextBasedBasicParamFilter() {
                        public String getFilterText() {
                            return jtf.getText();
                        }
                    };
                    RestoringJTree tree;
                    JCheckBox chkIncludeSubscriptions;
                    JCheckBox chkIncludeName;
                    JCheckBox chkUnGroup;
                    boolean initDone;

                    {
                        // The field initializers above run before this block, so jtf, filter and
                        // contextMatcher already exist when updateTree builds the first model. The
                        // tree must be created before updateTree, which sets its model, while the
                        // checkboxes can come afterwards because updateTree does not touch them.
                        this.tree = new RestoringJTree();
                        this.tree.setRootVisible(false);
                        this.updateTree();
                        this.chkIncludeSubscriptions = new JCheckBox("Auto-subscribe to parameters", true);
                        this.chkIncludeName = new JCheckBox("Include parameter name");
                        this.chkUnGroup = new JCheckBox("Extract individual controls (radio buttons, toggle buttons, etc.)", true);
                        this.initDone = false;
                    }

                    // Returns null, which leaves no replacement, when nothing is selected, when
                    // the selection carries no parameter info, or when serialization yields
                    // nothing.
                    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
                        TreePath path = this.tree.getSelectionPath();
                        if(path == null) {
                            return null;
                        } else {
                            // Element index, menu id, parameter info and context id are all read
                            // from the selected path through the model.
                            int elementIndex = this.model.getParameterIndex(path);
                            Integer menuID = this.model.getMenuID(path);
                            BasicParamInfo bpi = this.model.getBasicParamInfo(path);
                            String contextID = this.model.getContextID(path);
                            if(bpi == null) {
                                return null;
                            } else {
                                // The parameter name is passed only when "Include parameter name"
                                // is ticked; otherwise null is passed.
                                Element realReplacement = ParamInsertHandler.this.serializer.serializeParameter(replacement.getOwnerDocument(), menuID, bpi.getOid().toString(), elementIndex, -1, this.chkIncludeName.isSelected()?bpi.getName():null, 3, this.chkUnGroup.isSelected());
                                if(realReplacement == null) {
                                    return null;
                                } else {
                                    // The placeholder's attributes are carried over only where the
                                    // serializer did not already set them, and its id never is.
                                    ParamInsertHandler.copyElementAttributes(replacement, realReplacement);
                                    IProductRootContext nearestRoot = this.contextMatcher.getNearestRoot(editor.getAcceptor().getContext());
                                    // A context id that matches the editor's own nearest root is
                                    // dropped, so the attribute is written only for a parameter
                                    // from another context. A contextid copied from the
                                    // placeholder is then removed.
                                    if(this.contextMatcher.matches(nearestRoot, contextID)) {
                                        contextID = null;
                                    }

                                    if(contextID != null) {
                                        realReplacement.setAttribute("contextid", contextID);
                                    } else {
                                        realReplacement.removeAttribute("contextid");
                                    }

                                    // Subscribing happens only when the checkbox is both enabled
                                    // and ticked. The root is looked up by contextID, which is
                                    // null at this point when the parameter is local. A true
                                    // result marks the acceptor's next rebuild as complete.
                                    if(this.chkIncludeSubscriptions.isEnabled() && this.chkIncludeSubscriptions.isSelected() && this.addSubscriptionToContext(this.contextMatcher.getRoot(editor.getAcceptor().getContext(), contextID), bpi.getOid())) {
                                        editor.getAcceptor().makeNextRebuildComplete();
                                    }

                                    return realReplacement;
                                }
                            }
                        }
                    }

                    private boolean addSubscriptionToContext(IProductRootContext context, ObjectID oid) {
                        SubscriptionHelper subscriptionHelper = new SubscriptionHelper();
                        return subscriptionHelper.addParameterToSubscription(context, oid);
                    }

                    // Expands each path the model reports; returns at once if the tree does not
                    // exist yet.
                    public void expandTopLevels() {
                        JTree tree = this.tree;
                        if(tree == null) {
                            return;
                        }

                        for(TreePath path : this.model.getPathsToExpand()) {
                            tree.expandPath(path);
                        }

                    }

                    // Builds a fresh model over every relevant context, applies the search filter,
                    // hands the model to the editor for clean-up, and installs it before closing
                    // the old one, so the tree is never left holding a closed model.
                    public void updateTree() {
                        List contexts = this.getContextsOfParamInsertHandler(target);
                        MultiParamTreeModel oldModel = this.model;
                        this.model = new MultiParamTreeModel();
                        Iterator it = contexts.iterator();

                        while(it.hasNext()) {
                            IProductRootContext context = (IProductRootContext)it.next();
                            this.model.addParamTreeModel(context);
                        }

                        this.model.applyFilter(this.filter);
                        editor.addElementToCleanUp(this.model);
                        this.tree.setModel(this.model);
                        if(oldModel != null) {
                            oldModel.close();
                        }

                        this.expandTopLevels();
                    }

                    // Returns the target's own opengear root first, if that product type is
                    // active. Other roots from getProductRoots("opengear") are added only when
                    // that lookup returns more than one root; with one or none, the list holds at
                    // most the local root.
                    private List<IProductRootContext> getContextsOfParamInsertHandler(ISelectionAcceptor target) {
                        IProductRootContext[] ctxs = target.getContext().getProductRoots("opengear");
                        ArrayList contexts = new ArrayList();
                        IProductRootContext localRoot = null;

                        // Walk up to the nearest product root of the target
                        Object context;
                        // The loop has no body; it stops at the target context itself or at the
                        // first ancestor that is a product root.
                        for(context = target.getContext(); !(context instanceof IProductRootContext); context = ((IStyledElementContext)context).getParentContext()) {
                            ;
                        }

                        // The nearest root is used only if its opengear product type is active.
                        if(context instanceof IProductRootContext && ((IProductRootContext)context).isProductTypeActive("opengear")) {
                            localRoot = (IProductRootContext)context;
                        }

                        if(localRoot != null) {
                            contexts.add(localRoot);
                        }

                        if(ctxs != null && ctxs.length > 1) {
                            IProductRootContext[] roots = ctxs;
                            int length = ctxs.length;

                            for(int i = 0; i < length; ++i) {
                                IProductRootContext ctx = roots[i];
                                // Identity comparison keeps the local root from being listed
                                // twice.
                                if(ctx != localRoot) {
                                    contexts.add(ctx);
                                }
                            }
                        }

                        return contexts;
                    }

                    // Builds a new panel on every call, but the key and selection listeners are
                    // added only once, guarded by initDone.
                    public Component getComponent() {
                        if(!this.initDone) {
                            this.jtf.addKeyListener(new KeyAdapter() {
                                private String oldText;

                                {
                                    this.oldText = jtf.getText();
                                }

                                public void keyReleased(KeyEvent e) {
                                    // Key releases that leave the text unchanged, such as arrow
                                    // keys, do not rebuild the tree.
                                    if(!this.oldText.equals(jtf.getText())) {
                                        this.oldText = jtf.getText();
                                        updateTree();
                                    }

                                }
                            });
                        }

                        JScrollPane jsp = new JScrollPane(this.tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                        jsp.setPreferredSize(new Dimension(this.tree.getPreferredSize().width + 40, 300));
                        JPanel optionPanel = new JPanel(new BorderLayout(5, 5));
                        JPanel searchPanel = new JPanel(new BorderLayout());
                        searchPanel.add(new JLabel(" Search: "), "West");
                        searchPanel.add(this.jtf, "Center");
                        optionPanel.add(searchPanel, "North");
                        optionPanel.add(jsp, "Center");
                        JPanel grid = new JPanel(new GridLayout(0, 1));
                        // Each new panel resets ungrouping to ticked and the subscription box to
                        // unticked and disabled; only the selection listener turns the
                        // subscription box back on.
                        this.chkUnGroup.setSelected(true);
                        grid.add(this.chkIncludeName);
                        grid.add(this.chkUnGroup);
                        grid.add(this.chkIncludeSubscriptions);
                        this.chkIncludeSubscriptions.setSelected(false);
                        this.chkIncludeSubscriptions.setEnabled(false);
                        optionPanel.add(grid, "South");
                        optionPanel.putClientProperty("ScrollsAlready", Boolean.TRUE);
                        optionPanel.putClientProperty("HasVFill", Boolean.TRUE);
                        if(!this.initDone) {
                        // Subscription is enabled and ticked only when the selected path's context
                        // is a DevicePageContext that supports subscription; every other case
                        // clears and disables it.
                        this.tree.addTreeSelectionListener(new TreeSelectionListener() {
                            public void valueChanged(TreeSelectionEvent e) {
                                TreePath path = tree.getSelectionPath();
                                if(path == null) {
                                    chkIncludeSubscriptions.setEnabled(false);
                                    chkIncludeSubscriptions.setSelected(false);
                                } else {
                                    IProductRootContext root = model.getContext(path);
                                    if(!(root instanceof DevicePageContext)) {
                                        chkIncludeSubscriptions.setEnabled(false);
                                        chkIncludeSubscriptions.setSelected(false);
                                    } else if(((DevicePageContext)root).isSupportsSubscription()) {
                                        chkIncludeSubscriptions.setEnabled(true);
                                        chkIncludeSubscriptions.setSelected(true);
                                    } else {
                                        chkIncludeSubscriptions.setEnabled(false);
                                        chkIncludeSubscriptions.setSelected(false);
                                    }
                                }
                            }
                        });
                        // Set after both listeners are in place, so later calls skip adding either
                        // one again.
                        this.initDone = true;
                        }
                        return optionPanel;
                    }

                    public String getName() {
                        return "Select Parameter";
                    }

                    public String getFixerID() {
                        return FIXER_ID;
                    }
                });
                return true;
            }
        }
    }

    /**
     * Copies each attribute of src onto dst, except "id" in any letter case and any name dst
     * already has, so dst's own values win. Each attribute is cloned and adopted into dst's
     * document, which leaves src unchanged.
     */
    public static void copyElementAttributes(Element src, Element dst) {
        NamedNodeMap attribs = src.getAttributes();

        for(int i = 0; i < attribs.getLength(); ++i) {
            Node node = attribs.item(i);
            if(node instanceof Attr) {
                Attr attribute = (Attr)node;
                String name = attribute.getName();
                if(!"id".equals(name.toLowerCase()) && !dst.hasAttribute(name)) {
                    attribute = (Attr)dst.getOwnerDocument().adoptNode(attribute.cloneNode(true));
                    dst.setAttributeNode(attribute);
                }
            }
        }

    }

    /**
     * Insertion is possible exactly when a device can be resolved for the target.
     */
    public boolean canInsert(ISelectionAcceptor target) {
        Device device = this.getDevice(target);
        return device != null;
    }

    /**
     * Builds the layered icon once, with both images loaded relative to OpenGearContextFactory.
     */
    public Icon getIcon() {
        if(this.myIcon == null) {
            this.myIcon = new LayeredIcon(new ImageIcon(OpenGearContextFactory.class.getResource("editor/insert-param-default.png")), new ImageIcon(OpenGearContextFactory.class.getResource("editor/overlay-param-default.png")));
        }

        return this.myIcon;
    }

    public String getTypeDescription() {
        return "Display or edit a parameter backed by your data source";
    }

    /**
     * Reuses a "ParamWizard" category registered elsewhere, otherwise registers it with an image
     * resolved relative to this class, then caches the result.
     */
    public ToolbarCategories.Category getCategory() {
        if(this.category == null) {
            if(ToolbarCategories.categoryExist("ParamWizard")) {
                this.category = ToolbarCategories.getCategory("ParamWizard");
            } else {
                this.category = ToolbarCategories.registerCategory("ParamWizard", ParamInsertHandler.class.getResource("category-params.png"));
            }
        }

        return this.category;
    }

    /**
     * Hashes only the serializer, which matches what equals compares.
     */
    public int hashCode() {
        int result = 1;
        result = 31 * result + (this.serializer == null?0:this.serializer.hashCode());
        return result;
    }

    /**
     * Two handlers of exactly the same class are equal when their serializers are equal or both
     * null; no other state counts.
     */
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null) {
            return false;
        } else if(this.getClass() != obj.getClass()) {
            return false;
        } else {
            ParamInsertHandler other = (ParamInsertHandler)obj;
            if(this.serializer == null) {
                if(other.serializer != null) {
                    return false;
                }
            } else if(!this.serializer.equals(other.serializer)) {
                return false;
            }

            return true;
        }
    }
}
