package com.tallarix.gear.uitools;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.common.oglml.widgets.ComboTree;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree component that can be edited.
 */
public class EntryFieldTree extends EntryFieldAbstractTree implements ICanUpdateChoices, IRevealListener {

    /**
     * Static methods to create trees to handle the various choice values.
     *
     * @param id the id of the field
     * @param theChoices the choices
     * @param theValue the current value
     * @param cf the entry field formatter
     * @param asPopup true if the entry field should be a popup
     * @return the int field
     */
    public static EntryFieldIntToNamedChoice createIntTree(final String id, final NamedChoice[] theChoices,
            final Integer theValue, final IControlFormatter cf, final boolean asPopup) {
        // The raw value becomes a NamedChoice named by its decimal string, so 5 gives a choice
        // valued 5 and named "5". theValue must be non-null because it is unboxed here.
        final EntryFieldTree efr = new EntryFieldTree(id, theChoices,
                new NamedChoice(theValue.intValue(), theValue.toString()), cf, asPopup);
        // The adapter keeps the original Integer, and the tree handles display and selection.
        return new EntryFieldIntToNamedChoice(theValue, efr);
    }

    public static EntryFieldStringToNamedChoice createStringTree(final String id, final NamedChoice[] theChoices,
            final String theValue, final IControlFormatter cf, final boolean asPopup) {
        // theValue must be non-null. It serves as both the value and the name of the initial
        // choice.
        final EntryFieldTree efr = new EntryFieldTree(id, theChoices,
                new NamedChoice(theValue, theValue.toString()), cf, asPopup);
        return new EntryFieldStringToNamedChoice(theValue, efr);
    }

    /** The list from which we choose. */
    private NamedChoice[] choices;

    /** The tree. */
    private NamedChoiceTree tree;

    /** The ID of this tree control, or <code>null</code> if unknown. */
    private String id;

    /** The component for popup trees. */
    private ComboTree treePopup = null;

    /** Do we currently have the tree updates in the Swing request queue? */
    private volatile boolean updatePending = false;

    /** The choices for the next panel update operation. */
    private volatile NamedChoice[] pendingChoices = null;

    /**
     * Construct the tree field
     *
     * @param id the id of the field
     * @param theChoices the choices
     * @param theValue the current value
     * @param cf the control formatter
     * @param asPopup true if this should be a popup
     */
    public EntryFieldTree(final String id, final NamedChoice[] theChoices, final NamedChoice theValue,
            final IControlFormatter cf, final boolean asPopup) {
        super();

        this.id = id;
        this.cf = cf;
        this.choices = theChoices;

        tree = new NamedChoiceTree();
        // do any column / label init necessary
        tree.init();
        // Inline trees get a lowered bevel and an opaque background only outside the common look
        // and feel. Popup trees are wrapped in a ComboTree instead.
        if (!asPopup) {
            // Only add our own border if We're not using the CommonLaF
            if (!UIUtils.rossCommonLookAndFeel()) {
                tree.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
                tree.setOpaque(true);
            }
        } else {
            // The label text is left alone on selection because updateControls copies the icon and
            // text from the selected pair's renderer.
            treePopup = new ComboTree(tree) {
                protected void updateLabelText(final TreePath sel) {
                    return;
                }
            };
        }

        // Order matters. initPanel builds pairs and the model before setValue selects anything.
        // The selection listener is added last, so selections made while building never reach
        // setValue(..., true).
        initPanel();
        this.setEditable(true);
        this.setValue(theValue);

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(final TreeSelectionEvent e) {
                // Only the new lead path is used. A cleared selection gives null and leaves the
                // value unchanged.
                Object obj = e.getNewLeadSelectionPath();
                if (obj != null) {
                    obj = ((TreePath)obj).getLastPathComponent();
                    if (obj instanceof DefaultMutableTreeNode) {
                        // Assumes each selectable node holds a ValueTreePair as its user object.
                        final ValueTreePair vtp = (ValueTreePair)((DefaultMutableTreeNode)obj).getUserObject();
                        setValue(vtp.getChoice(), true);
                    }
                }
            }
        });
    }

    /**
     * Update the panel. Does nothing.
     */
    protected void updatePanel() {
    }

    /**
     * Init the panel by clearing it and laying out the newconstraints.
     */
    protected void initPanel() {

        // Expansion is captured only when an earlier build exists. On the first build pairs is
        // empty, and choices with a "+" prefix are expanded instead.
        ISelectionInfo previousSelection = null;
        if (!pairs.isEmpty()) {
            previousSelection = tree.persistSelectionInfo(null);
        }

        //cleanup
        if (!pairs.isEmpty()) {
            for(final Map.Entry<String, ValueTreePair> vtp : pairs.entrySet()) {
                // cancel any icon loading worker attached to the renderer that is still running
                final javax.swing.JComponent comp = vtp.getValue().getRenderer();
                if (comp != null) {
                    // A renderer may hold a running icon-loading worker under this client
                    // property. It is cancelled before its pair is discarded so it stops working
                    // on a renderer that will no longer be shown.
                    final Object worker = comp.getClientProperty("i-u:iconSwingWorker");
                    if (worker instanceof SwingWorker) {
                        final SwingWorker<?, ?> wk = (SwingWorker<?, ?>)worker;
                        if (!wk.isDone()) {
                            wk.cancel(true);
                        }
                    }
                }
            }
        }
        // Cleared here so initLevel refills it from the current choices only.
        pairs.clear();

        // The field is read once, so the whole build uses a single array.
        final NamedChoice[] choices = this.choices;
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        root.setAllowsChildren(true);
        // The prefix length of the first choice's name sets the starting depth; no choices give
        // an empty tree.
        initLevel(root, choices, 0, choices.length == 0 ? 0 : getPrefix(choices[0].getName())[0].length());

        //TODO remove dummy root and push treeModel into NamedChoiceTree
        tree.setRootVisible(false);
        // The root stays hidden, so top-level choices appear as roots. This setModel also strips
        // old renderer components.
        tree.setModel(new DefaultTreeModel(root));

        if (treePopup != null) {
            // The popup reinitialises its view only after the new model is in place.
            treePopup.initTree();
        }

        // okay we have the old model restore the previous selection; otherwise, expand
        // descendants where we can
        if (previousSelection == null) {

            for(final ValueTreePair vtp : pairs.values()) {
                if (vtp.getPrefix().startsWith("+")) {
                    tree.expandPath(vtp.getPath());
                }
            }
        } else {
            // Expansion is matched back by choice value string. Values missing from the rebuilt
            // pairs are skipped.
            tree.restoreSelectionInfo(previousSelection);
        }
    }

    /**
     * Set to enable / disable the editability of the field.
     *
     * @param editable true if editable
     */
    public void setEditable(final boolean editable) {

        super.setEditable(editable);
        tree.setEnabled(editable);
        if (treePopup != null) {
            treePopup.setEditable(editable);
        }
    }

    /**
     * Sets the appropriate border for the current state. Overridden to do nothing.
     */
    protected void setAppropriateBorder() {
        // Does nothing, so whatever border the constructor chose is kept.
        return;
    }

    /**
     * Get the display control (if different to the entry control).
     *
     *@return the display control
     */
    public JComponent getControl() {
        // In popup mode the display control and the editing control are the same combo component.
        if (treePopup != null) {
            return treePopup.getComboControl();
        }
        return tree;
    }

    /**
     * Get the entry control (if different to the display control or null).
     *
     *@return the entry control
     */
    public JComponent getEditingControl() {
        if (treePopup != null) {
            return treePopup.getComboControl();
        }
        return tree;
    }

    /**
     * Get the setting string for the current selection.
     *
     * @return the setting string
     */
    public String getSetting() {
        // fall back to "0" when there is no value
        final NamedChoice value = getValue();
        if (value != null) {
            return value.getValueString();
        }
        // With no value, "0" is reported as the setting.
        return "0";
    }

    /**
     * Update the GUI to reflect the current state of the controller.
     */
    public void updateControls() {

        boolean found = false;
        final NamedChoice theValue = this.getValue();
        // Stops at the first pair whose choice equals the current value.
        for(final ValueTreePair pair : pairs.values()) {

            // look for the choice with the matching value
            if (pair.getChoice().equals(theValue)) {

                found = true;
                tree.setSelectionPath(pair.getPath());
                if (treePopup != null) {
                    // The popup label mirrors the icon and text only when both the trigger and the
                    // renderer are JLabels.
                    final JComponent trigger = treePopup.getLabel();
                    if (trigger instanceof JLabel) {
                        final JComponent renderer = pair.getRenderer();
                        if (renderer instanceof JLabel) {
                            final JLabel comboLabel = (JLabel)trigger;
                            final JLabel renderLabel = (JLabel)renderer;
                            comboLabel.setIcon(renderLabel.getIcon());
                            comboLabel.setText(renderLabel.getText());
                        }
                    }
                }
                break;
            }
        }
        // A null value leaves the selection and label untouched. A value not among the choices
        // clears the selection and shows that value's own name, formatted by cf.
        if (!found) {
            // not found the next best thing is a null selection but only if there was any selection to begin with.
            if (theValue != null) {
                tree.clearSelection();
                if (treePopup != null) {
                    treePopup.getLabel().setText(cf.removeFormatInfo(theValue.getName()));
                    cf.formatControl(theValue.getName(), treePopup.getLabel());
                }
            }
        }
    }

    /**
     * Update the tree choices. It is expected that the caller cannot be certain that a required update is in
     * progress, so the caller just sets the new objects and leaves the details to this object.
     *
     * @param newChoices the new choices to set
     * @param indexHint the hint as to what the new index should be set to
     * @return true if we can update them
     */
    public synchronized boolean updateChoices(final NamedChoice[] newChoices, final int indexHint) {

        final boolean canUpdate = true;
        // The latest array is always stored, so an update already queued applies this one instead
        // of older ones.
        this.pendingChoices = newChoices;

        // Do we already have a pending operation?
        if (canUpdate && !this.updatePending) {
            // no, is this new operation actually significantly different?
            boolean different = false;
            // Arrays are compared element by element with compareTo. Same length with every result
            // zero queues nothing. A null on either side counts as different.
            if ((this.choices != null) && (pendingChoices != null)) {
                if (this.choices.length == pendingChoices.length) {
                    for(int i = 0; i < this.choices.length; i++) {
                        if (this.choices[i].compareTo(pendingChoices[i]) != 0) {
                            different = true;
                            break;
                        }
                    }
                } else {
                    different = true;
                }
            } else {
                different = true;
            }

            // Is there a difference?
            if (!different) {
                // no,
                // abort anymore work and claim success
                return true;
            }
            // set the flag to mark that this update is in progress
            this.updatePending = true;
            // and push the update back into the SwingEvent queue for execution
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    boolean reInit = false;

                    // The flag is reset under the same lock that updateChoices holds. A call
                    // arriving after this point queues a fresh run rather than being lost.
                    synchronized (EntryFieldTree.this) {
                        // initially reset the flag so that future updates can be queued
                        updatePending = false;
                        // Is there still a pending change?
                        if (pendingChoices != null) {
                            reInit = true;
                            // Only the newest pending array is applied. Arrays set while this run
                            // was waiting in the queue are never built.
                            EntryFieldTree.this.choices = pendingChoices;
                        }
                        pendingChoices = null;
                    }
                    if (reInit) {
                        // The rebuild and reselection run outside the lock, on the event thread.
                        EntryFieldTree.this.initPanel();
                        EntryFieldTree.this.updateControls();
                    }
                }

            });

        }
        return canUpdate;
    }

    /**
     * Custom JTree that allows setting of custom renderer for value, prefix & choice string triplets This should encourage
     * painting logic to be left to the renderer and not be implemented in parts of the entry field or worse in
     * change/mouse listeners.
     * <p>
     * Consumers of this class may invoke
     * <code>setCellRenderer(TreeCellRenderer renderer)</code> to override this rendering logic.
     */
    protected class NamedChoiceTree extends JTree implements ISelectionPersists {
        private static final long serialVersionUID = -371800913913104005L;

        public NamedChoiceTree() {
            super();
        }

        public void init() {

            // Nodes holding a ValueTreePair are drawn with that pair's own component. Any other
            // node falls back to the default renderer.
            final DefaultTreeCellRenderer tcr = new DefaultTreeCellRenderer() {
                private static final long serialVersionUID = -1382503599283671359L;

                public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
                        final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {

                    if (value instanceof DefaultMutableTreeNode) {
                        final Object obj = ((DefaultMutableTreeNode)value).getUserObject();
                        if (obj instanceof ValueTreePair) {
                            final ValueTreePair vtp = (ValueTreePair)obj;
                            final JComponent label = vtp.getRenderer();

                            //TODO Figure out why the preferred width changes when selecting/unselecting row.
                            if (!vtp.isIconSet() && (label instanceof JLabel)) {
                                // A leaf, open or closed look-and-feel icon is used only when the
                                // pair has no icon of its own.
                                if (leaf) {
                                    ((JLabel)label).setIcon(UIManager.getIcon("Tree.leafIcon"));
                                } else if (expanded) {
                                    ((JLabel)label).setIcon(UIManager.getIcon("Tree.openIcon"));
                                } else {
                                    ((JLabel)label).setIcon(UIManager.getIcon("Tree.closedIcon"));
                                }
                            }

                            // Handle the case when you're not in any look & feel with the default font colors.
                            Color fg;
                            Color bg;
                            fg = UIManager.getColor("Tree.selectionForeground");
                            bg = UIManager.getColor("Tree.selectionBackground");
                            // Colours change only if the look and feel defines both selection
                            // colours. Selected rows take both selection colours. Unselected
                            // rows turn transparent and use the tree foreground.
                            if ((fg != null) && (bg != null)) {
                                if (sel) {
                                    label.setOpaque(true);
                                    label.setBackground(bg);
                                    label.setForeground(fg);
                                } else {
                                    label.setOpaque(false);
                                    label.setForeground(tree.getForeground());
                                }
                            }

                            return label;
                        }
                    }

                    // TODO Perhaps try to create a default renderer so we don't have to have prefix associations?
                    final Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
                            hasFocus);
                    return comp;
                }

            };

            /*
             * NOTE: don't see this in a sep method because a diff renderer might not inherit from component.
             */
            tcr.setForeground(tree.getForeground());
            this.setCellRenderer(tcr);
        }

        /**
         * Returns null, so this tree reports no ID of its own.
         */
        public String getID() {
            return null;
        }

        public ISelectionInfo persistSelectionInfo(final Collection<IMustBeClosed> collectionToClose) {

            final SimpleSelectionInfo info = new SimpleSelectionInfo();
            // Only expansion is persisted, keyed by each choice's value string, so it can be
            // matched after the nodes are rebuilt. collectionToClose is not used.
            final Enumeration<TreePath> pathsEnum = getExpandedDescendants(new TreePath(getModel().getRoot()));
            final Collection<String> expandedValues = new LinkedList<String>();
            while (pathsEnum.hasMoreElements()) {
                final TreePath path = pathsEnum.nextElement();

                final Object obj = path.getLastPathComponent();
                if ((obj != null) && (obj instanceof DefaultMutableTreeNode)) {
                    final Object user = ((DefaultMutableTreeNode)obj).getUserObject();
                    if (user instanceof ValueTreePair) {
                        final ValueTreePair pair = (ValueTreePair)user;
                        expandedValues.add(pair.getChoice().getValueString());
                    }
                }
            }
            // This key must match the one read in restoreSelectionInfo.
            info.putValue("expandedByChoice", expandedValues);

            return info;
        }

        public boolean restoreSelectionInfo(final ISelectionInfo info) {

            // Any non-null info returns true, even with no expansion data in it.
            if (info == null) {
                return false;
            }

            final Object expObj = info.getValue("expandedByChoice");
            if (expObj instanceof Collection<?>) {
                for(final Object obj : (Collection<?>)expObj) {
                    if (obj instanceof String) {
                        final ValueTreePair pair = pairs.get((String)obj);
                        if (pair != null) {
                            expandPath(pair.getPath());
                        }
                    }
                }
                return true;
            }

            return true;

        }

        /**
         * {@inheritDoc}<br/>
         * <p>
         * Prior to setting the model, we check the existing Components in the JTree for CellRendererPane instances and call
         * removeAll on them, so that old renderers do not stay in the container hierarchy.
         *
         * @param newModel of type javax.swing.tree.TreeModel
         *
         * @see javax.swing.JTree#setModel(javax.swing.tree.TreeModel)
         */
        public void setModel(final TreeModel newModel) {
            final Component[] comps = getComponents();
            for(final Component comp : comps) {
                if (comp instanceof CellRendererPane) {
                    ((CellRendererPane)comp).removeAll();
                }
            }

            super.setModel(newModel);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tallarix.common.oglml.IRevealListener#revealStateChange(com.tallarix.common.oglml.context.IStyledElementContext,
     * java.lang.String, int, boolean)
     */
    public void revealStateChange(final IStyledElementContext executionContext, final String id, final int state,
            final boolean passFocus) {

        /*
         * The expection here is that we have a nested set of id's that match - the latter being a subset
         */
        if ((this.id != null) && ((id.length() > this.id.length()))) {
            // we have a subelement id!
            final String subID = id.substring(this.id.length());
            // Text after this field's id is parsed as an integer key. A non-numeric suffix is
            // ignored by the catch below.
            try {

                final int subIDInt = StringParseUtils.parseInt(subID);
                final ValueTreePair vtp = pairs.get(String.valueOf(subIDInt));
                if (vtp != null) {

                    // state 1 collapses, state 0 expands
                    if (state == 1) {
                        tree.collapsePath(vtp.getPath());
                    } else if (state == 0) {
                        tree.expandPath(vtp.getPath());
                    }
                    // TODO do we want to stop changing focus as trees expand/collapse? passFocus has no effect.
                }
            } catch (NumberFormatException pe) {
                // ignore, do nothing
            }
        }
    }

}
