package com.tallarix.gear.uitools;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.common.oglml.widgets.ModifiedFlowLayout;
import com.tallarix.swingbean.ScrollingGrid;
import com.tallarix.swingbean.ScrollingGridViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * TouchTree implementation of an entry field.
 *
 */
public class EntryFieldTouchTree extends EntryFieldAbstractTree implements ICanUpdateChoices, IRevealListener {

    /**
     * <p>
     * Convenience creation method. Created an EntryFieldTouchTree with the
     * given arguments, then wrap in a EntryFieldIntToNamedChoice and return
     * that.
     * </p>
     *
     * @param id The control name to use.
     * @param theChoices List of choices to use.
     * @param theValue Value of current choice.
     * @param asPopup Display as a pop-up.
     * @return The created EntryFieldIntToNamedChoice
     */
    public static EntryFieldIntToNamedChoice createIntTree(String id, NamedChoice[] theChoices, Integer theValue, IControlFormatter cf, boolean asPopup) {
        // A null theValue throws here. The initial choice uses the integer's own text as its name.
        EntryFieldTouchTree efr = new EntryFieldTouchTree(id, theChoices, new NamedChoice(theValue.intValue(), theValue.toString()), cf, asPopup);
        return new EntryFieldIntToNamedChoice(theValue, efr);
    }

    /**
     * <p>
     * Convenience creation method. Created an EntryFieldTouchTree with the
     * given arguments, then wrap in a EntryFieldStringToNamedChoice and return
     * that.
     * </p>
     *
     * @param id The control name to use.
     * @param theChoices List of choices to use.
     * @param theValue Value of current choice.
     * @param asPopup Display as a pop-up.
     * @return The created EntryFieldStringToNamedChoice
     */
    public static EntryFieldStringToNamedChoice createStringTree(String id, NamedChoice[] theChoices, String theValue, IControlFormatter cf, boolean asPopup) {
        // A null theValue throws here. The initial choice uses the string itself as both value and
        // name.
        EntryFieldTouchTree efr = new EntryFieldTouchTree(id, theChoices, new NamedChoice(theValue, theValue.toString()), cf, asPopup);
        return new EntryFieldStringToNamedChoice(theValue, efr);
    }

    /**
     * Shared by all instances and loaded on the first call to setLastBread.
     */
    private static ImageIcon breadArrow = null;
    private JPanel breadCrumbs;
    private ScrollingGridViewer viewer;
    private DefaultMutableTreeNode root;
    private DefaultMutableTreeNode currentSelection;
    private DefaultMutableTreeNode viewNode; //the node for which children are showing
    private NamedChoice[] choices;
    private ComboBalloonTipControl popup;
    /**
     * Written under the instance lock in updateChoices and read by the rebuild queued on the event
     * thread, so it is volatile.
     */
    private volatile NamedChoice[] pendingChoices;
    /**
     * True while a rebuild is queued and not yet run. Later updateChoices calls then only replace
     * pendingChoices.
     */
    private volatile boolean updatePending;
    /**
     * The one check box currently shown as checked. It is cleared when another is checked, which
     * gives the rows radio-button behaviour.
     */
    private JCheckBox lastCheckBox = null;

    /**
     * Creates an EntryFieldTouchTree.
     *
     * @param id the identifier for this entry field.
     * @param theChoices list of NamedChoice objects.
     * @param theValue NamedChoice object for this id.
     * @param cf the formatter used to style the controls.
     * @param asPopup whether to display the tree in a pop-up.
     */
    public EntryFieldTouchTree(String id, NamedChoice[] theChoices, NamedChoice theValue, IControlFormatter cf, boolean asPopup) {
        this.cf = cf;
        this.choices = theChoices;
        viewer = new ScrollingGridViewer(new ScrollingGrid(UIUtils.getTouchTreeObjectDim(), 4, 4, false));
        // Any change in the grid re-scrolls to the selection, so the selected row stays in view.
        viewer.getScrollingGrid().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                scrollToSelection();
            }
        });

        this.cf.formatControl("<bdr:line;bg#panelbg>", viewer);
        this.cf.formatControl("<bg#dark;>", viewer.getScrollingGrid());

        // This creates root and model, so it must run before showChildren and setLastBread.
        initTree();

        showChildren(root);
        initBread();
        setLastBread(root);

        if (asPopup) {
            // The trigger label starts as a blank space. updateControls later copies the selected
            // row's icon and text onto it.
            popup = new ComboBalloonTipControl(new JLabel(" ")) {

                @Override
                protected Component createBalloonContents() {
                    viewer.setPreferredSize(new Dimension(500, 200));
                    return viewer;
                }

                @Override
                public void popup(JComponent trigger) {
                    // A non-editable field never opens the balloon.
                    if (!EntryFieldTouchTree.this.isEditable()) {
                        return;
                    }
                    super.popup(trigger);
                    JComponent component = this.getLabel();
                    if (component instanceof JLabel) {
                        viewer.requestFocus();
                    }
                }
            };
        }
    }

    protected void initTree() {
        // The model stays null while the tree is rebuilt and is assigned only once root is fully
        // populated.
        this.model = null;
        this.root = new DefaultMutableTreeNode();
        // Stale pairs from the previous choices must go, because updateControls searches
        // pairs.values() for the current value.
        pairs.clear();  //pairs keep a map of namedchoice to treenode in renderer
        // The prefix length of the first choice's name is passed on to initLevel; no choices give
        // an empty tree.
        initLevel(root, choices, 0, choices.length == 0 ? 0 : getPrefix(choices[0].getName())[0].length(), true);
        this.model = new DefaultTreeModel(root);
    }

    /**
     * Creates the breadcrumbs panel that holds the path labels on top of the
     * viewer, if it does not exist yet.
     */
    protected void initBread() {
        // add a panel to hold the breadCrumbs
        if (breadCrumbs == null) {
            // Built only once, so repeated calls do not add a second panel to the toolbar.
            breadCrumbs = new JPanel();
            ModifiedFlowLayout layout = new ModifiedFlowLayout(FlowLayout.LEFT, 0, 0, false, false, false);
            breadCrumbs.setLayout(layout);

            viewer.getToolbarPanel().setLayout(new BorderLayout());
            viewer.getToolbarPanel().add(breadCrumbs, BorderLayout.CENTER);
        }
    }

    /**
     * This method  is called when  components are added  to the touch  tree to
     * ensure the component looks correct in the viewer.
     *
     * @param comp the component you would like to add to the displayed tree
     * view.
     */
    protected void addComponentToViewer(Component comp) {
        if (viewer != null && viewer.getScrollingGrid() != null) {
            viewer.getScrollingGrid().addComponent(comp);
        }
    }

    /**
     * When a row on the touch tree is "opened," displays all of the children
     * of the selected row.
     */
    public void showChildren(MutableTreeNode node) {
        // No children are shown for a null node.
        if (node == null) {
            return;
        }
        // The ancestors of the selection get a highlighted border. This shows which branch holds
        // the selection while a higher level is in view.
        List<TreeNode> pathToRoot = null;
        if (this.currentSelection != null) {
            pathToRoot = Arrays.asList(this.currentSelection.getPath());
        }
        for (int i = 0; i < this.model.getChildCount(node); i++) {
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) model.getChild(node, i);
            // Every non-root node must carry a ValueTreePair, or this cast fails.
            ValueTreePair.LabelWithCheck comp = ((ValueTreePair) currentNode.getUserObject()).getTouchRenderer();
            comp.setLabelActionListener(expandListener);
            comp.setCheckboxActionListener(selectionListener);

            //Highlight currently selected node.
            boolean selected = false;
            if (this.currentSelection == currentNode) {
                selected = true;
                cf.formatControl("<bg#selectbg;bdr#dark;bdr:roundthick;>", comp);
            } else if (pathToRoot != null && pathToRoot.contains(currentNode)) {
                cf.formatControl("<bg#panelbg;bdr#selectbg;bdr:roundthick;>", comp);
            } else {
                cf.formatControl("<bg#panelbg;bdr#dark;bdr:roundthick;>", comp);
            }

            // Formatting embedded in the choice text is applied to the renderer, taking the
            // selected state into account.
            if (cf.containsFormatting(((ValueTreePair) currentNode.getUserObject()).getText())) {
                cf.formatControl("<" + cf.getFormatInfo(((ValueTreePair) currentNode.getUserObject()).getText()) + ">", ((ValueTreePair) currentNode.getUserObject()).getRenderer(), selected);
            }
            comp.putClientProperty("look", "round");

            // A default tree icon is used only when the row has no icon of its own.
            if (comp.getLabel().getIcon() == null) {
                if (currentNode.isLeaf()) {
                    comp.getLabel().setIcon(UIManager.getIcon("Tree.leafIcon"));
                } else {
                    comp.getLabel().setIcon(UIManager.getIcon("Tree.closedIcon"));
                }
            }
            // Rows are appended, so callers clear the grid first to avoid showing two levels at
            // once.
            addComponentToViewer(comp);
        }
    }

    /**
     * Adds clickable parent nodes as a labels above the view. These
     * breadcrumb labels serve as a means to backtrack to view higher-level
     * nodes. Clears the panel first, then adds labels starting from the root.
     */
    public void setLastBread(DefaultMutableTreeNode node) {
        if (breadArrow == null) {
            breadArrow = UIUtils.getBreadArrow();
        }
        clearBread();
        JLabel br;
        //store in stack so that we can add to panel in order
        Stack<DefaultMutableTreeNode> rCol = new Stack<DefaultMutableTreeNode>();
        // Walks up from the node and stops at root. The stack reverses the order so that the
        // crumbs run from root down to the node.
        for (DefaultMutableTreeNode bread = node; bread != null; bread = (DefaultMutableTreeNode) bread.getParent()) {
            rCol.push(bread);
            if (bread == root) {
                break;
            }
        }
        //when stack empty, all bread crumbs added in order
        while (!rCol.isEmpty()) {
            DefaultMutableTreeNode currNode = rCol.pop();
            br = null;
            if ((ValueTreePair) currNode.getUserObject() != null) {
                // The last crumb, which is the node itself, has no arrow. Arrows only separate one
                // crumb from the next.
                br = new JLabel(" " + cf.removeFormatInfo(((ValueTreePair) currNode.getUserObject()).getText()), (rCol.isEmpty() ? null : breadArrow), FlowLayout.LEFT);
            } else {
                // Only root has a null user object, so it is labelled "Home".
                br = new JLabel(" Home", (rCol.isEmpty() ? null : breadArrow), FlowLayout.LEFT); // show "Home" in the case of the root node
            }

            // Stored so that breadListener can navigate to this node.
            br.putClientProperty("node", currNode);
            // Keeps the width the label wants but fixes its height at 30.
            br.setPreferredSize(new Dimension(br.getPreferredSize().width, 30));
            br.setHorizontalTextPosition(SwingConstants.LEFT);
            br.setHorizontalAlignment(SwingConstants.LEFT);

            br.addMouseListener(breadListener);
            breadCrumbs.add(br);
        }
        viewer.validate();
        viewer.repaint();
    }

    /**
     * Clears contents of the breadcrumbs panel
     */
    public void clearBread() {
        breadCrumbs.removeAll();
        breadCrumbs.invalidate();
    }

    /**
     * Handles activation of a row label: a non-leaf node shows its children,
     * a leaf node is passed on to the selection listener.
     */
    private ActionListener expandListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Rows report their ValueTreePair as the event source. Other sources are ignored.
            if (e.getSource() instanceof ValueTreePair) {
                ValueTreePair vtp = (ValueTreePair) e.getSource();
                if (!vtp.getNode().isLeaf()) {
                    //if node is not leaf, display the node's child members
                    viewNode = vtp.getNode();
                    viewer.getScrollingGrid().clear();
                    showChildren(vtp.getNode());
                    setLastBread(vtp.getNode());

                    viewer.validate();
                    scrollToSelection();
                } else {
                    //If node is a leaf and is clicked, select it.
                    //Leaf nodes will not have children to display.
                    selectionListener.actionPerformed(new ActionEvent(vtp, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
                }
            }
        }
    };

    /**
     * Handles activation of a row check box: sets the value of the row and
     * clears the previously checked box. The current selection cannot be
     * unchecked.
     */
    private ActionListener selectionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof ValueTreePair) {
                ValueTreePair vtp = (ValueTreePair) e.getSource();
                JCheckBox jcb = vtp.getTouchRenderer().getCheckBox();
                // Clicking the checked box of the current selection would uncheck it. It is
                // re-checked instead, so the selection cannot be cleared this way.
                if (!jcb.isSelected() && vtp.getNode() == currentSelection) {
                    jcb.setSelected(true);
                } else {
                    setValue(vtp.getChoice(), true);
                    // Only the previously checked box is unchecked, and only when it is a
                    // different box.
                    if (lastCheckBox != jcb) {
                        if (lastCheckBox != null) {
                            lastCheckBox.setSelected(false);
                        }
                        lastCheckBox = jcb;
                    }
                }
            }
        }
    };

    /**
     * Mouse-click behavior for the tree's breadcrumb labels. When a label is
     * clicked, the view will move to that node. Displays the children of that
     * node.
     */
    private MouseAdapter breadListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            DefaultMutableTreeNode node = null;
            if (e.getSource() instanceof JLabel
                    && ((JLabel) e.getSource()).getClientProperty("node") instanceof DefaultMutableTreeNode) {
                node = (DefaultMutableTreeNode) ((JLabel) e.getSource()).getClientProperty("node");
            }
            // Root's crumb has a null user object, so it falls through to the branch that shows
            // root.
            if (node != null && node.getUserObject() instanceof ValueTreePair) {
                viewNode = node;
                viewer.getScrollingGrid().clear();
                showChildren(node);
                setLastBread(node);

                viewer.validate();
                scrollToSelection();
            } else { //otherwise display root
                viewNode = root;
                viewer.getScrollingGrid().clear();
                showChildren(root);
                setLastBread(root);

                viewer.validate();
                scrollToSelection();
            }
        }
    };

    /**
     * Scrolls  to currently  selected objects,  or most  relevant ancestor,  if
     * object not in view. (i.e. if user clicked "Home" breadcrumb label)
     */
    protected boolean scrollToSelection() {
        if (currentSelection != null) {
            //start from currently selected node, and reach up to the nearest
            //ancestor that can be scrolled to.
            TreeNode[] pathToRoot = currentSelection.getPath();

            // Works from the selection upward. The first node whose row is currently shown wins.
            // Root has no row, so it always fails there, and false is returned when nothing is
            // shown.
            for (int i = pathToRoot.length - 1; i >= 0; i--) {
                DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) pathToRoot[i];
                if (scrollToNode(dmtn)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scrolls to the component associated with the given TreeNode. Will fail
     * if the node is not visible within the current view.
     */
    protected boolean scrollToNode(DefaultMutableTreeNode node) {
        if (node == null || node.getUserObject() == null) {
            return false;
        }
        return viewer.scrollToComponent(((ValueTreePair) node.getUserObject()).getTouchRenderer(), true);
    }

    //Whenever the tab containing this is re-revealed, scroll the selected node into view.
    @Override
    public void revealStateChange(IStyledElementContext executionContext, String id, int state, boolean passFocus) {
        scrollToSelection();
    }

    /**
     * Updates the choices  stored in this field. This  is used when the list
     * of pair constraints changes.
     *
     * @param newChoices updated list of NamedChoice objects.
     * @param indexHint index hint, not used by this field.
     */
    @Override
    public synchronized boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
        // Always true, so every call reports that the update was accepted.
        boolean canUpdate = true;
        // The latest choices always win, even while an earlier rebuild is still queued.
        pendingChoices = newChoices;
        // While a rebuild is queued, the new choices are just left for it to pick up.
        if (canUpdate && !updatePending) {
            //Only update if the update actually modifies the tree.
            boolean different = false;
            // A null on either side always counts as a change.
            if (choices == null || pendingChoices == null) {
                different = true;
            } else if (choices.length == pendingChoices.length) {
                for (int i = 0; i < choices.length; i++) {
                    // Compared element by element, so a reordering counts as a change.
                    if (choices[i].compareTo(pendingChoices[i]) != 0) {
                        different = true;
                        break;
                    }
                }
            } else {
                different = true;
            }
            if (!different) {
                return true;
            }
            //The tree is rebuilt later on the event thread.
            updatePending = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    boolean reInit = false;
                    // The flag is cleared and the pending choices are taken under the same lock. A
                    // concurrent updateChoices then either feeds this rebuild or queues a new one.
                    synchronized (EntryFieldTouchTree.this) {
                        updatePending = false;
                        if (pendingChoices != null) {
                            reInit = true;
                            choices = pendingChoices;
                        }
                        pendingChoices = null;
                    }
                    // The rebuild runs outside the lock, on the event thread.
                    if (reInit) {
                        initTree();
                        boolean setView = true;
                        // The rebuilt nodes are new objects. The old view and selection are found
                        // again by ValueTreePair equality.
                        Enumeration<?> nodeEnum = root.depthFirstEnumeration();
                        boolean selectionChanged = false;
                        while (nodeEnum.hasMoreElements()) {
                            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeEnum.nextElement();
                            if (node.getUserObject() != null
                                    && viewNode != null
                                    && viewNode.getUserObject() != null) {
                                if (((ValueTreePair) node.getUserObject()).equals((ValueTreePair) viewNode.getUserObject())) {
                                    setView = false;
                                    viewer.getScrollingGrid().clear();
                                    showChildren(node);
                                    setLastBread(node);
                                    viewer.validate();
                                }
                                if (currentSelection != null
                                        && ((ValueTreePair) node.getUserObject()).equals((ValueTreePair) currentSelection.getUserObject())) {
                                    selectionChanged = true;
                                    currentSelection = node;
                                    lastCheckBox = ((ValueTreePair) node.getUserObject()).getTouchRenderer().getCheckBox();
                                }
                            }
                        }
                        // If the old selection no longer exists, root becomes the selection.
                        if (!selectionChanged) {
                            currentSelection = root;
                        }
                        if (setView) {
                            viewNode = root;
                        }
                        // When the old view was restored, setView is false, so updateControls
                        // leaves the display as it is.
                        updateControls(setView);
                    }
                }
            });
        }
        return canUpdate;
    }

    /**
     * Creates the editing component.
     *
     * @return the combo control when shown as a pop-up, otherwise the viewer.
     */
    @Override
    public JComponent getEditingControl() {
        if (popup != null) {
            return popup.getComboControl();
        }
        return viewer;
    }

    /**
     * Returns the portion of the control that will get added to the dialog.
     *
     * @return the combo control when shown as a pop-up, otherwise the viewer.
     */
    @Override
    public JComponent getControl() {
        if (popup != null) {
            return popup.getComboControl();
        }
        return viewer;
    }

    /**
     * Updates the associated components.
     */
    @Override
    public void updateControls() {
        updateControls(true);
    }

    /*
     * Updates the associated components and allows for deciding whether or not to modify the display.
     */
    public void updateControls(boolean setView) {
        NamedChoice theValue = getValue();

        // The first pair whose choice equals the value is taken as the selection.
        for (ValueTreePair pair : pairs.values()) {
            NamedChoice currentItem = pair.getChoice();
            if (currentItem.equals(theValue)) {
                // The check boxes are only touched when the matching box is not already checked.
                if (!pair.getTouchRenderer().getCheckBox().isSelected()) {
                    if (lastCheckBox != null) {
                        lastCheckBox.setSelected(false);
                    }
                    pair.getTouchRenderer().getCheckBox().setSelected(true);
                    lastCheckBox = pair.getTouchRenderer().getCheckBox();
                }
                if (popup != null) {
                    JComponent trigger = popup.getLabel();
                    if (trigger instanceof JLabel) {
                        JComponent renderer = pair.getRenderer();
                        if (renderer instanceof JLabel) {
                            JLabel comboLabel = (JLabel) trigger;
                            JLabel renderLabel = (JLabel) renderer;
                            comboLabel.setIcon(renderLabel.getIcon());
                            comboLabel.setText(renderLabel.getText());
                        }
                    }
                }
                // Shows the level that contains the selection, that is, its parent's children.
                if (setView) {
                    viewer.getScrollingGrid().clear();
                    currentSelection = pair.getNode();
                    showChildren((DefaultMutableTreeNode) pair.getNode().getParent());
                    setLastBread((DefaultMutableTreeNode) pair.getNode().getParent());
                    viewer.validate();
                    scrollToSelection();
                }
                return;
            }
        }
        // No choice matches the value, so nothing stays checked.
        if (lastCheckBox != null) {
            lastCheckBox.setSelected(false);
        }
        if (setView) {
            viewer.getScrollingGrid().clear();
            currentSelection = root;
            showChildren(root);
            setLastBread(root);
            viewer.validate();
            scrollToSelection();
        }
    }

    /**
     * Gets the representation of the value to be stored.
     *
     * @return the String value of the selected NamedChoice.
     */
    @Override
    public String getSetting() {
        NamedChoice value = getValue();
        if (value != null) {
            return value.getValueString();
        }
        // "0" is returned when there is no value.
        return "0";
    }
}
