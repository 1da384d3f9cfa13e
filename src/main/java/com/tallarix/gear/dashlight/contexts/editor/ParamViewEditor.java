/*
 * Swing panel that edits how one device parameter is shown by an OGLML element: its oid, menu id,
 * array elements, read-only and expand flags, widget hint, constraint override, precision and
 * extra config options. A caller loads state with init, which reads a Param and an Element into
 * the controls and then calls updateUIState to align enablement, the widget list and the embedded
 * constraint editor. fixReplacement later writes the control state back as attributes on a
 * replacement Element. The fields param, firstParam, currentElement, selectedOid and
 * constraintOverride carry state between these calls, and dirty tracking is shared with a
 * ConfigEditor.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.oglml.utils.ObjectChoice;
import com.tallarix.common.oglml.widgets.ComboTree;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.IParamTreeModel;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ITreeSelectionRestore;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ParamTreeModelBasicParamInfo;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.TreeRestoreModelListener;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.style.elementfactories.ConstraintElementFactory;
import com.tallarix.gear.uitools.AcceleratingNumberSpinner;
import com.tallarix.swingbean.dialog.IStateValidator;
import com.tallarix.swingbean.tree.RestoringJTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as a sub-editor fixer, a state validator, a closable object (it closes the tree model) and
 * a tree-selection restorer that re-selects the OID tree path for selectedOid.
 */
public class ParamViewEditor extends JPanel implements ISubOGLMLEditor, IStateValidator, IMustBeClosed, ITreeSelectionRestore {
    /**
     * Returned by getFixerID; it is the fully qualified class name.
     */
    public final static String FIXER_ID = ParamViewEditor.class.getName();
    private static final long serialVersionUID = 7520212962021353010L;
    private boolean dirty = false;
    /**
     * Constraint-type combo models, one per parameter family; init picks one of them, and the
     * constructor appends an ID Reference choice to each.
     */
    private DefaultComboBoxModel<NamedChoice> cModelString = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.stringConstraints);
    private DefaultComboBoxModel<NamedChoice> cModelInt = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.intConstraints);
    private DefaultComboBoxModel<NamedChoice> cModelFloat = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.floatConstraints);
    /**
     * Widget-hint models that updateUIState swaps into widgetCombo by constraint type; it compares
     * by reference, so these instances must be kept and reused.
     */
    private DefaultComboBoxModel<NamedChoice> wModelChoice = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.choiceWidgets);
    private DefaultComboBoxModel<NamedChoice> wModelRange = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.rangeWidgets);
    private DefaultComboBoxModel<NamedChoice> wModelStringChoice = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.stringChoiceWidgets);
    private DefaultComboBoxModel<NamedChoice> wModelStringStringChoice = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.stringStringChoiceWidgets);
    private DefaultComboBoxModel<NamedChoice> wModelStringChoiceForInt = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.stringChoiceWidgetsForInt);
    private DefaultComboBoxModel<NamedChoice> wModelString = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.stringWidgets);
    private DefaultComboBoxModel<NamedChoice> wModelAlarm = new DefaultComboBoxModel<NamedChoice>(IndividualParamEditorPanel.alarmWidgets);
    /**
     * constraintCombo and widgetCombo are replaced with new instances in createUI, so only
     * menuCombo keeps the instance created here.
     */
    private JComboBox<NamedChoice> constraintCombo = new JComboBox<NamedChoice>();
    private JComboBox<NamedChoice> widgetCombo = new JComboBox<NamedChoice>();
    private JComboBox<NamedChoice> menuCombo = new JComboBox<NamedChoice>();
    
    /**
     * Element seen on the first init; init reuses it when firstParam is reselected, and it is
     * replaced by the element ConfigEditor.init returns.
     */
    private Element currentElement;
    private IStyledElementContext context;
    private JCheckBox chkHintOverride;
    private JCheckBox chkReadOnly;
    
    /**
     * Constraint read from the element's own constraint attributes; null when the element has none
     * or it was rejected as not matching the param.
     */
    private Constraint constraintOverride;
    /**
     * Set to true on every init and read by updateUIState to gate the constraint combo.
     */
    private boolean constraintEditable = false;
    /**
     * Name of the referenced constraint when the element has constrainttype="ID_REFERENCE"; it is
     * passed to the factory that builds comboIdentifiedConstraints.
     */
    private String constraintReferenceID = null;
    /**
     * Reference-picker combo built lazily by updateUIState; init and the non-reference branch
     * reset it to null, which forces a rebuild next time.
     */
    private JComboBox comboIdentifiedConstraints;
    
    private JCheckBox chkConstraintOverride;
    private JCheckBox subscribeCheckbox;
    
    private JPanel constraintEditorPanel;
    /**
     * Editor shown in constraintEditorPanel; updateUIState rebuilds it when it is null or its
     * destination type no longer matches the expected constraint type.
     */
    private IConstraintEditor currentConstraintEditor;
    private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

    private JLabel paramValue;
    private JLabel paramName;
    
    /**
     * Tree model for the OID picker, created on the first restoreTreeSelection call and closed in
     * close().
     */
    private IParamTreeModel ptm;
    private ComboTree paramOid;
    private AcceleratingNumberSpinner precision;
    
    private JCheckBox expandElements = null;
    private JCheckBox includeAll = null;
    private JTextField elements = null;
    
    private Device dev;
    /**
     * Oid written to the replacement's oid attribute; while it is null, fixReplacement leaves the
     * replacement untouched.
     */
    private ObjectID selectedOid = null;
    private Param<?> param;
    /**
     * Param passed to the first init that had no prior element; reselecting it restores
     * currentElement and clean state.
     */
    private Param<?> firstParam = null;

    private JButton editParamButton = null;
    private JButton createParamButton = null;
    private JPanel fillerPanel = null;
    
    /**
     * Edits the extra config options; it takes part in init, fixReplacement and the dirty state.
     */
    private ConfigEditor config = new ConfigEditor();
    
    /**
     * The ID Reference choice is added to all three constraint models before createUI builds the
     * controls.
     */
    public ParamViewEditor() {
        setName("Param Attributes");
        cModelFloat.addElement(new NamedChoice(14, "ID Reference"));
        cModelInt.addElement(new NamedChoice(14, "ID Reference"));
        cModelString.addElement(new NamedChoice(14, "ID Reference"));
        createUI();
    }
    
    @Override
    public String getFixerID() {
        return FIXER_ID;
    }

    /**
     * Dereferences param directly, so it needs a loaded param.
     */
    public int getParamType() {
    	return param.getType();
    }
    
    /**
     * Initializes the editor without marking the value as changed.
     */
    public void init(IStyledElementContext context, ObjectID oid, Param<?> param, Element element) throws OGLMLException {
    	// Passes valueChanged=false, so auto-subscribe starts unchecked.
    	init(context, oid, param, element, false);
    }

    /**
     * The order matters: choose the element to use, resolve the oid, set subscription and
     * constraint state, pick the constraint choice, set read-only and precision, then call
     * updateUIState before setWidget so the widget list matches the constraint type.
     */
    public void init(IStyledElementContext context, ObjectID oid, Param<?> param, Element element, boolean valueChanged) throws OGLMLException {
        boolean markClean = false;
        // Hides the balloon tip on every call, including the early return just below.
        paramOid.getBalloonTip().hide();
        // Loading the same non-null param again is a no-op and leaves every control unchanged.
        if (this.param == param && param != null) {
            return;
        }
        // Going back to the first param restores the element captured at first load and ends
        // clean, so this round trip does not count as an edit.
        if ((param == firstParam) && param != null) {
            element = currentElement;
            markClean = true;
        }
        else if ((null == firstParam) && (null == currentElement)) {
            markClean = true;
            firstParam = param;
            currentElement = element;
        } else if (null == firstParam && null == element) {
            element = currentElement;
            firstParam = param;
        }

        Device dev = contextMatcher.getDevice(context);
        this.dev = dev;
        String oidStr = null;
        // The element's oid attribute takes precedence and is passed through BasicIDFixer with the
        // context; only without it is the param's own oid used.
        if (element != null && element.hasAttribute("oid")) {
            oidStr = BasicIDFixer.fix(element.getAttribute("oid"), context);
        } else {
            if (param != null) {
                oidStr = param.getOid().toString();
            }
        }
        
        if (null == oidStr || oidStr.isEmpty()) {
            oidStr = "0"; //Fail gracefully
        }

        // An explicit oid argument wins; otherwise the oid is parsed from the string above, but
        // only when an element exists, so with no oid and no element selectedOid is null.
        selectedOid = (oid != null) ? oid : (element != null ? OIDUtils.getFrom(oidStr) : null);

        this.context = context;
        this.param = param;
        // The element attribute is split on commas or semicolons and each part parsed as an int,
        // for example "1,3;4" gives {1, 3, 4}.
        String elementStr = element == null ? "" : BasicIDFixer.fix( element.getAttribute("element"), context);
        int[] values = null;
        if (elementStr != null && elementStr.trim().length()>0) {
            String[] elems = elementStr.split("[,;]");
            values = new int[elems.length];
            for (int i = 0; i < elems.length; ++i) {
                values[i] = StringParseUtils.parseInt(elems[i]);
            }
        }
        boolean contextSupportsSubscription = false;
        // Subscription support is taken only from a DevicePageContext root; any other root type
        // leaves it false.
        IProductRootContext nearestRoot = contextMatcher.getNearestRoot(context);
        if (nearestRoot instanceof DevicePageContext) {
            contextSupportsSubscription = ((DevicePageContext) nearestRoot).isSupportsSubscription();
        }

        if (!contextSupportsSubscription) {
            // Subscription is NOT supported. This will always be "false."
            subscribeCheckbox.setEnabled(false);
            subscribeCheckbox.setSelected(false);
        } else {
            // Subscription is supported. Preselect it when the value was changed.
            subscribeCheckbox.setEnabled(true);
            subscribeCheckbox.setSelected(valueChanged);
        }
        // Clears the constraint state from the previous param so that updateUIState rebuilds the
        // editor and the reference picker from scratch.
        currentConstraintEditor = null;
        comboIdentifiedConstraints = null;
        constraintReferenceID = null;
        constraintOverride = null;
        try {
            // A constraint override is read only when the element declares constrainttype.
            if (element!=null && element.hasAttribute("constrainttype")) {
                if ("ID_REFERENCE".equals(element.getAttribute("constrainttype"))) {
                    constraintReferenceID = element.getAttribute("constraint");
                }
                
                
                // Writes a missing precision onto the passed element itself, from the number's
                // precision field or the string's precision, or "0" without a param, so the
                // element carries a precision before the constraint is loaded from it.
                if (!element.hasAttribute("precision")) {
                    if (param != null) {
                        if (param instanceof ParamNumber) {
                            element.setAttribute("precision", String.valueOf(((ParamNumber)param).getPrecisionFieldValue()));
                        } else if (param instanceof ParamString) {
                            element.setAttribute("precision", String.valueOf(((ParamString)param).getPrecision()));
                        }
                    } else {
                        element.setAttribute("precision", "0");
                    }
                }
                if (param != null) {
                    // Loading needs the param's type and owner, so there is no override without a
                    // param; on IOException constraintOverride stays null.
                    constraintOverride = XMLDevice.loadConstraint(dev, element, param.getType(), ConstraintElementFactory.getConstraintTable(context), param.getParamOwner());
                }
            }
        } catch (IOException e) {
        }
        
        Constraint paramConstraint = param != null ? param.getConstraint() : null;
        // Verify that the constraintOverride is even valid.
        if (constraintOverride != null && paramConstraint != null && paramConstraint.getType() != Constraint.UNCONSTRAINED) {
            // The param type should match the constraint type for a different representation of the same constraint
            if (param != firstParam 
                    && paramConstraint.getType() != constraintOverride.getType() 
                    && (paramConstraint.getType() != Constraint.RANGE_CONSTRAINT && paramConstraint.getType() != Constraint.RANGE_STEP_SIZE_CONSTRAINT
                        || constraintOverride.getType() != Constraint.RANGE_CONSTRAINT && constraintOverride.getType() != Constraint.RANGE_STEP_SIZE_CONSTRAINT)) {
                // Not a match. Invalid object for UI
                constraintOverride = null;
            }
        }

        constraintEditable = true;
        // String params use the string list, float ranges (the override's type, or the param's
        // when there is none) use the float list, and all others use the int list; without a param
        // the current model stays.
        if (param != null) {
            if (param instanceof ParamString) {
                constraintCombo.setModel(cModelString);
            }
            else if ((constraintOverride != null && constraintOverride instanceof ConstraintFloatRange) || (constraintOverride == null && param.getConstraint() instanceof ConstraintFloatRange)) {
                constraintCombo.setModel(cModelFloat);
            }
            else if ((constraintOverride != null && constraintOverride instanceof ConstraintIntChoice) || (constraintOverride == null && param.getConstraint() instanceof ConstraintIntChoice)) {
                constraintCombo.setModel(cModelInt);
            } else {
                constraintCombo.setModel(cModelInt);
            }
        }

        // The constraint type to preselect comes from the override when present, otherwise from
        // the param's constraint, and defaults to UNCONSTRAINED.
        int cType = Constraint.UNCONSTRAINED;
        if (constraintOverride != null) {
            chkConstraintOverride.setSelected(true);
            cType = constraintOverride.getType();
        } else if (param != null) {
            chkConstraintOverride.setSelected(false);
            constraintOverride = null;
            if (param.getConstraint() != null) {
                cType = param.getConstraint().getType();
            }
        }
        // Clearing first means the combo stays empty when no choice below matches cType.
        constraintCombo.setSelectedItem(null);
        if (cType == Constraint.RANGE_CONSTRAINT) {
            // Range constraints are listed as float range constraints in the combo models
            cType = Constraint.RANGE_STEP_SIZE_CONSTRAINT;
        }
        // A constraint reference takes precedence over any loaded type and implies the override
        // checkbox.
        if (constraintReferenceID != null) {
            cType = Constraint.CONSTRAINT_ID_REFERENCE;
            chkConstraintOverride.setSelected(true);
        }
        // Selects the first choice whose value equals cType.
        for (int i = 0; i < constraintCombo.getItemCount();++i) {
            Object value = constraintCombo.getItemAt(i);
            if (value instanceof NamedChoice && ((NamedChoice)value).getValue() == cType) {
                constraintCombo.setSelectedItem(value);
                break;
            }
        }

        // Read-only can be forced only on writable params; it shows checked when the param is
        // read-only or the element says editable="false".
        chkReadOnly.setEnabled(param != null && param.getAccess() != Param.ACCESS_READ_ONLY);
        if ((param != null && param.getAccess()==Param.ACCESS_READ_ONLY) || (element != null && element.hasAttribute("editable")  && "false".equals(element.getAttribute("editable")))) {
            chkReadOnly.setSelected(true);
        }
        else {
            chkReadOnly.setSelected(false);
        }

        // Precision comes from the element, then the param, then 0; a param that is neither
        // ParamNumber nor ParamString and has no attribute leaves the spinner at its previous
        // value.
        if (element != null && element.hasAttribute("precision")) {
            precision.setValue((double) StringParseUtils.parseInt(element.getAttribute("precision")));
        }
        else {
            if (param != null) {
                if (param instanceof ParamNumber) {
                    precision.setValue((double) ((ParamNumber)param).getPrecisionFieldValue());
                } else if (param instanceof ParamString) {
                    precision.setValue((double) ((ParamString)param).getPrecision());
                }
            }
            else {
                precision.setValue(0.0);
            }
        }

        // To Manage the state of elements
        updateUIState();

        // A purely numeric widget attribute is turned into a hint string by the param, so "3"
        // becomes param.getWidgetHintStringFor(3). An explicit widget unticks "Get value from
        // parameter"; otherwise the param's hint or "default" is shown with it ticked.
        String widgetValue = element != null && element.hasAttribute("widget") ? element.getAttribute("widget") : null;
        if (widgetValue != null && widgetValue.length() > 0) {
            if (widgetValue.matches("^\\d+$") && param != null) {
                widgetValue = param.getWidgetHintStringFor(StringParseUtils.parseInt(widgetValue));
            }
            chkHintOverride.setSelected(false);
            setWidget(widgetValue);
        }
        else if (param != null) {
            // Take the widget hint from the parameter
            chkHintOverride.setSelected(true);
            setWidget(param.getWidgetHintString());
        }
        else {
            // Without a parameter, fall back to the default widget
            chkHintOverride.setSelected(true);
            setWidget("default");
        }


        // The tree selection is restored in both cases; it is needed by initMenu as a menu-id
        // fallback.
        TreePath treeSelection = null;
        if (param == null) {
            treeSelection = restoreTreeSelection();
            paramValue.setText("MISSING " + selectedOid.toString());
            paramName.setText("MISSING " + selectedOid.toString());
        } else {

            treeSelection =  restoreTreeSelection();
            paramValue.setText(param.getValueAsString());
            paramName.setText(param.getName());
        }
        initMenu(element, treeSelection);

        // Element controls appear only for array params whose element count is not 1; "Include
        // all" is ticked when the element has no element attribute. Otherwise they are hidden and
        // "Include all" is forced on, so fixReplacement drops the attribute.
        if (param != null && param.isArrayParameter() && param.getElementCount() != 1) {
            ((JComponent)includeAll.getClientProperty("label")).setVisible(true);
            includeAll.setVisible(true);
            elements.setVisible(true);
        String elementValues = element == null ? "0" : element.getAttribute("element");
        elements.setText(elementValues);
        includeAll.setSelected(element == null || !element.hasAttribute("element"));
            includeAll.setEnabled(true);
        } else {
            includeAll.setSelected(true);
            includeAll.setEnabled(false);
            elements.setText("");
            ((JComponent)includeAll.getClientProperty("label")).setVisible(false);
            includeAll.setVisible(false);
            elements.setVisible(false);
        }

        // The checkbox is inverted against the attribute: it is unticked for a null element or
        // expand="true" and ticked otherwise, and fixReplacement writes expand="true" when it is
        // unticked.
        expandElements.setSelected(!(element == null || "true".equals(element.getAttribute("expand"))));
        
        // currentElement takes the element ConfigEditor returns, but only when an element was
        // passed in.
        Element initializedElement = config.init(element);
        if (element != null) {
            currentElement = initializedElement;
        }

        // Must come last: updateUIState marks the editor dirty during init, and this clears it for
        // the baseline cases.
        if (markClean ) {
            markClean();
        }

    }

    /**
     * On first use it builds the tree model and registers a TreeRestoreModelListener for this
     * editor; then it selects the path for selectedOid, or clears the selection and sets the label
     * to a single space, and returns the path or null.
     */
    @Override
    public TreePath restoreTreeSelection() {
        if (ptm == null) {
            ptm = new ParamTreeModelBasicParamInfo(context, null);
            ( paramOid.getTree() ).setModel(ptm);
            (ptm).addTreeModelListener(new TreeRestoreModelListener(this));
        }
        TreePath selection = ((IParamTreeModel) paramOid.getTree().getModel()).getPathTo(selectedOid);
        if (selection != null) {
            ( paramOid.getTree() ).setSelectionPath(selection);
        }
        else {
            ( paramOid.getTree() ).setSelectionPath(null);
            ( paramOid.getLabel() ).setText(" ");
        }
        return selection;
    }
    
    /**
     * The menu id comes from the element's mid attribute (passed through BasicIDFixer), else from
     * the tree model for the selected path. Menus are listed only when both a device and an id >=
     * 0 exist; otherwise the combo holds just "Undefined" (-1).
     */
    protected void initMenu( Element element, TreePath treeSelection ) {
        NamedChoice selObject = new NamedChoice(-1, "Undefined");
        Collection<NamedChoice> menus = new LinkedList<NamedChoice>();
        menus.add(selObject);
        int mid = -1;
        // DOM getAttribute gives an empty string for a missing attribute, which the trimmed-length
        // check treats as no mid.
        if (element != null && element.getAttribute("mid").trim().length() > 0) {
            mid = StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("mid"), context));
        }
        if (mid < 0 && treeSelection != null) {
        	Integer menuIDInteger = ptm.getMenuID(treeSelection);
        	if( null != menuIDInteger ) {
        		mid = menuIDInteger;
        	}
        }
        
        if (dev != null && mid >= 0) {
            // Status, config and extra menus are scanned in that order and null groups are
            // skipped.
            DeviceMenu[] menuGroups = new DeviceMenu[] { dev.getStatusMenu(), dev.getConfigMenu(), dev.getExtraMenu() };
            for ( DeviceMenu group : menuGroups ) {
                if (group==null) {
                    continue;
                }
                for ( OidMenu oidMenu : group ) {
                    if ( oidMenu == null ) {
                        continue;
                    }
                    // Each entry is labelled "group : menu" and valued by the static menu id; if
                    // several menus share the id, the last one scanned is selected.
                    NamedChoice choice = new NamedChoice(oidMenu.getStaticMenuID(), group.getName() + " : " + oidMenu.getName(), true);
                    menus.add(choice);
                    if (choice.getValue() == mid) {
                        selObject = choice;
                    }
                }
            }
        }
        // Create and Edit need a saveable device, and Edit also needs a loaded param because it
        // passes that param's oid.
        createParamButton.setEnabled(dev instanceof ISaveableDevice);
        editParamButton.setEnabled(dev instanceof ISaveableDevice && param != null);
        menuCombo.setModel(new DefaultComboBoxModel<NamedChoice>(menus.toArray(new NamedChoice[menus.size()])));
        menuCombo.setSelectedItem(selObject);
    }
    
    
    
    
    
    /**
     * Selects the widget choice matching the given widget hint string. When no choice
     * matches, the string itself is set as the selected item.
     * @param widget widget hint string; null selects "default".
     */
    public void setWidget(String widget) {
        if (widget == null) {
            widget = "default";
        }
        // Clearing first makes the null check below reliable when no choice matches.
        widgetCombo.setSelectedItem(null);
        for (int i = 0; i < widgetCombo.getItemCount();++i) {
            Object value = widgetCombo.getItemAt(i);
            if (value instanceof NamedChoice && widget.equals(((NamedChoice)value).getValueString())) {
                widgetCombo.setSelectedItem(value);
                break;
            }
        }
        // The combo is editable, so an unknown hint string is kept as a plain String item;
        // fixReplacement writes it back with toString.
        if (widgetCombo.getSelectedItem() == null) {
            widgetCombo.setSelectedItem(widget);
        }
        // A ticked "Get value from parameter" locks the combo.
        if (chkHintOverride.isSelected()) {
            widgetCombo.setEnabled(false);
        }
        else {
            widgetCombo.setEnabled(true);
        }
    }

    /**
     * Returns null while the ID-reference picker is shown, because updateUIState then sets
     * currentConstraintEditor to null.
     */
    public Constraint createConstraint() {
        if (currentConstraintEditor != null) {
            return currentConstraintEditor.getConstraint();
        }
        return null;
    }

    /**
     * Opens the parameter dialog (with the current oid when editing, otherwise none) and, when a
     * param comes back, reloads this editor for it on the event thread.
     */
    protected void showCreateParam(final boolean edit) {
        if (!(dev instanceof ISaveableDevice)) {
            return;
        }
        ParamEditorDialog dialog = new ParamEditorDialog();
        final Param<?> newParam = dialog.showUI(context, this, dev, edit ? param.getOid() : null);
        if (newParam != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Walks up from currentElement to the nearest element whose node data
                        // holds a "dropHelper" selection acceptor.
                        Element chkElement = currentElement;
                        ISelectionAcceptor acceptor = (ISelectionAcceptor) NodeDataTracker.getNodeDataTracker(chkElement).getUserData(chkElement, "dropHelper");
                        while (acceptor == null && chkElement.getParentNode() instanceof Element) {
                            chkElement = (Element)chkElement.getParentNode();
                            acceptor = (ISelectionAcceptor) NodeDataTracker.getNodeDataTracker(chkElement).getUserData(chkElement, "dropHelper");
                        }
                        
                        // Without an acceptor or with a closed context, the task reschedules
                        // itself while this panel is showing and stops otherwise.
                        if (acceptor == null || acceptor.getContext().isClosed()) {
                            if (ParamViewEditor.this.isShowing()) {
                                SwingUtilities.invokeLater(this);
                                System.out.println("LATER");
                            }
                            else {
                                System.out.println("I GIVE UP");
                            }
                            return;
                        }
                        // Takes the acceptor's context before init, so the new param is loaded
                        // against the live context.
                        context = acceptor.getContext();
                        init(context, newParam.getOid(), newParam, null);
                    } catch (OGLMLException e) {
                        e.printStackTrace();
                    }
                };
            });
        }
    }

    private void createUI() {
        createParamButton = new JButton("Create Param");
        createParamButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showCreateParam(false);
            }
        });
        
        editParamButton = new JButton("Edit Param");
        editParamButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showCreateParam(true);
            }
        });
        
        // Toggling the override checkbox drops the current constraint editor so that updateUIState
        // builds one for the new choice; the other checkboxes only resync state.
        ActionListener aListen = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == chkConstraintOverride) {
                    currentConstraintEditor = null;
                }
                updateUIState();
            }
        };
        
        ItemListener itemListen = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateUIState();
            }
        };
        
        
        // A tree click loads that node's param from the default param source and re-inits with
        // valueChanged=true, which preselects auto-subscribe where the context supports it. Nodes
        // without basic param info are ignored.
        TreeSelectionListener treeListen = new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                    BasicParamInfo bpi = ptm.getBasicParamInfo(e.getNewLeadSelectionPath());
                    if (bpi != null) {
                            Param<?> p = DefaultParamSource.getParamSource().getParam(context, bpi.getOid());
                            boolean valueChanged = true;
                            try {
                                    init(context, bpi.getOid(), p, null, valueChanged);
                            } catch (OGLMLException e1) {
                            }
                    }
            }
        };

        constraintCombo = new JComboBox<NamedChoice>(IndividualParamEditorPanel.intConstraints);
        widgetCombo = new JComboBox<NamedChoice>(IndividualParamEditorPanel.choiceWidgets);
        // Editable so that a hint missing from the list can be typed.
        widgetCombo.setEditable(true);
        
        constraintCombo.addItemListener(itemListen);
        widgetCombo.addItemListener(itemListen);
        
        chkConstraintOverride = new JCheckBox("Override constraint");
        
        constraintEditorPanel = new JPanel(new BorderLayout());
        elements = new JTextField();
        paramValue = new JLabel("0");
        paramName = new JLabel("New Parameter");
        paramOid = new ComboTree(new RestoringJTree(false, true));
        // The tree listener ties OID selection to init.
        paramOid.getTree().addTreeSelectionListener(treeListen);
        subscribeCheckbox = new JCheckBox("Auto-subscribe");
        subscribeCheckbox.setToolTipText("Auto-subscribe to parameters");
        precision = new AcceleratingNumberSpinner(0.0, Integer.MAX_VALUE, 0.0, 0, false);
        // Listeners are added after the combos and checkboxes are created, so building the UI
        // triggers no updateUIState.
        chkConstraintOverride.addActionListener(aListen);
        chkReadOnly = new JCheckBox("Force Read Only");
        chkHintOverride = new JCheckBox("Get value from parameter");
        chkHintOverride.addActionListener(aListen);

        includeAll = new JCheckBox("Include all");
        includeAll.addActionListener(aListen);

        expandElements = new JCheckBox("Keep returned elements together (applies to arrays, radio buttons, and toggle buttons, etc.)");
        
        // Rows use three columns (label, main control, side option), and gridY advances once per
        // row.
        setLayout(new GridBagLayout());
        int gridY = 0;
        add(new JLabel("Name:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(paramName, new GridBagConstraints(1, gridY, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("OID:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(paramOid.getComboControl(), new GridBagConstraints(1, gridY, 1, 1, 0.5, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        add(subscribeCheckbox, new GridBagConstraints(2, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        JLabel includeLbl = new JLabel("Element(s):");
        // The label is stored on the checkbox so that init can hide it together with the element
        // controls.
        includeAll.putClientProperty("label", includeLbl);
        add(includeLbl, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(elements, new GridBagConstraints(1, gridY, 1, 1, .5, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        add(includeAll, new GridBagConstraints(2, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Menu:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(menuCombo, new GridBagConstraints(1, gridY, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Constraint:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(constraintCombo, new GridBagConstraints(1, gridY, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        add(chkConstraintOverride, new GridBagConstraints(2, gridY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Precision:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(precision, new GridBagConstraints(1, gridY, 1, 1, .5, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Constraint Value:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        // This row and the filler row trade vertical weight in updateUIState, so only one of them
        // takes the spare height.
        add(constraintEditorPanel, new GridBagConstraints(1, gridY, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Widget Hint:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(widgetCombo, new GridBagConstraints(1, gridY, 1, 1, 1, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        add(chkHintOverride, new GridBagConstraints(2, gridY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(chkReadOnly, new GridBagConstraints(1, gridY, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel(), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(expandElements, new GridBagConstraints(1, gridY, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Current Value:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(paramValue, new GridBagConstraints(1, gridY, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        add(new JLabel("Config Options:"), new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        add(config.getComponent(), new GridBagConstraints(1, gridY, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        ++gridY;
        JPanel panel = new JPanel(new GridLayout(1, 0, 5, 0));
        panel.add(createParamButton);
        panel.add(editParamButton);
        add(panel, new GridBagConstraints(0, gridY, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
        ++gridY;
        // The bottom filler absorbs the spare height when the constraint editor does not.
        fillerPanel = new JPanel();
        add(fillerPanel, new GridBagConstraints(1, gridY, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
    }

    @Override
    public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
        // Without a selected oid the replacement is returned unchanged, even if other controls
        // were edited.
        if (selectedOid == null) {
            return replacement;
        }
        
        replacement.setAttribute("oid", selectedOid.toString());
        // A missing selection or the "Undefined" choice (-1) removes mid; any other choice writes
        // its menu id.
        if (menuCombo.getSelectedItem() == null) {
            replacement.removeAttribute("mid");
        }
        else {
            NamedChoice choice = (NamedChoice)menuCombo.getSelectedItem();
            if (choice.getValue() < 0) {
                replacement.removeAttribute("mid");
            }
            else {
                replacement.setAttribute("mid", String.valueOf(choice.getValue()));
            }
        }
        
        // editable="false" is written only when the checkbox is both enabled and ticked, so
        // read-only params never get it.
        if (chkReadOnly.isEnabled() && chkReadOnly.isSelected()) {
            replacement.setAttribute("editable", "false");
        }
        else {
            replacement.removeAttribute("editable");
        }
        
        // Inverse of init: an unticked checkbox writes expand="true".
        if (!(expandElements.isSelected())) {
            replacement.setAttribute("expand", "true");
        }
        else {
            replacement.removeAttribute("expand");
        }
        
        // The element text is written verbatim when "Include all" is off and the text is not
        // blank, for example "0,2".
        if (includeAll.isSelected()) {
            replacement.removeAttribute("element");
        }
        else {
            String txt = elements.getText();
            if (txt.trim().length() == 0) {
                replacement.removeAttribute("element");
            }
            else {
                replacement.setAttribute("element", txt);
            }
        }
        
        // The widget attribute is removed when the hint comes from the param; a list choice writes
        // its value string and typed text is written as is.
        if (chkHintOverride.isSelected() || widgetCombo.getSelectedItem() == null) {
            replacement.removeAttribute("widget");
        }
        else {
            Object item = widgetCombo.getSelectedItem();
            if (item instanceof NamedChoice) {
                NamedChoice choice = (NamedChoice)widgetCombo.getSelectedItem();
                replacement.setAttribute("widget", choice.getValueString());
            }
            else {
                replacement.setAttribute("widget", item.toString());
            }
        }
        
        boolean constraintHandled = false;
        Constraint cOverride = null;
        // The override branch either records a referenced constraint by name or builds one from
        // the constraint editor; an ID reference with nothing picked writes neither.
        if (chkConstraintOverride.isSelected()) {
            if (constraintCombo.getSelectedItem() != null && ((NamedChoice)constraintCombo.getSelectedItem()).getValue() == Constraint.CONSTRAINT_ID_REFERENCE) {
                cOverride = null;
                if (comboIdentifiedConstraints != null) {
                    @SuppressWarnings("unchecked")
                    ObjectChoice<Constraint> selected = (ObjectChoice<Constraint>)comboIdentifiedConstraints.getSelectedItem();
                    if (selected != null) {
                        replacement.setAttribute("constrainttype", "ID_REFERENCE");
                        replacement.setAttribute("constraint", selected.getName());
                        constraintHandled = true;
                    }
                }
            }
            else {
                cOverride = createConstraint();
            }
        }
        
        // delete possible constraint if present
        NodeList nl = replacement.getElementsByTagName("constraint");
        for (int i = nl.getLength()-1; i >= 0; --i ) {
            Node node = nl.item(i);
            node.getParentNode().removeChild(node);
        }
        
        // Without an override the constraint attributes are cleared, so an unticked override falls
        // back to the param's constraint.
        if (cOverride == null && !constraintHandled) {
            replacement.removeAttribute("constrainttype");
            replacement.removeAttribute("constraint");
        }
        else {
            if (!constraintHandled) {
                if (cOverride.getExternalObject() != null) {
                    replacement.setAttribute("constrainttype", "eo://0x" + Integer.toHexString(cOverride.getExternalObject().getOid().getOldOID()).toUpperCase());
                } else {
                    DeviceSaver.dumpConstraint(replacement, cOverride);
                }
            }
            // Precision is written only alongside an override, truncated to an int.
            replacement.setAttribute("precision", String.valueOf((int)precision.getRealValue()));
        }
        
        // Config options are applied after the param attributes and may return a different
        // element.
        replacement = config.fixReplacement(editor, replacement);
            
        if (subscribeCheckbox.isSelected()) {
            IProductRootContext nearestRoot = contextMatcher.getNearestRoot(context);
            SubscriptionHelper subscriptionHelper = new SubscriptionHelper();
            // When adding the oid to the nearest root's subscription succeeds, the editor's
            // acceptor is asked to make the next rebuild complete.
            if (subscriptionHelper.addParameterToSubscription(nearestRoot, selectedOid)) {
                editor.getAcceptor().makeNextRebuildComplete();
            }
        }
        return replacement;
    }

    @Override
    public Component getComponent() {
        return this;
    }
    
    
    /**
     * Update the UI to ensure that its state is consistent.
     */
    public void updateUIState() {
        chkReadOnly.setEnabled(param != null && param.getAccess() != Param.ACCESS_READ_ONLY);
        chkConstraintOverride.setEnabled(param != null);
        chkHintOverride.setEnabled(param != null);
        constraintCombo.setEnabled(param != null);
        widgetCombo.setEnabled(param != null);
        expandElements.setEnabled(param != null);
        includeAll.setEnabled(param != null);
        menuCombo.setEnabled(param != null);
        precision.setEnabled(param != null);
        
        // Disable widget if an override
        widgetCombo.setEnabled(chkHintOverride.isEnabled() && !chkHintOverride.isSelected());
        
        elements.setEnabled(includeAll.isEnabled() && !includeAll.isSelected());
        precision.setEnabled(chkConstraintOverride.isEnabled() && chkConstraintOverride.isSelected());
        constraintCombo.setEnabled(chkConstraintOverride.isEnabled() && chkConstraintOverride.isSelected() && constraintEditable);
        if (param == null) {
            if (currentConstraintEditor != null) {
                constraintEditorPanel.removeAll();
                currentConstraintEditor = null;
            }
            return;
        }
        
        
        // The widget id is a list choice's value or, for typed text, the param's id for that text;
        // otherwise WIDGET_DEFAULT is used.
        int widget = Param.WIDGET_DEFAULT;
        if (widgetCombo.getSelectedItem() != null) {
            Object selectedItem = widgetCombo.getSelectedItem();
            if (selectedItem instanceof NamedChoice) {
                widget = ((NamedChoice)widgetCombo.getSelectedItem()).getValue();
            }
            else if (selectedItem != null && param != null) {
                Integer w = param.getWidgetHintFor(selectedItem.toString());
                if (w != null) {
                    widget = w;
                }
            }
        }
        
        // The override is used only while the override checkbox is ticked; otherwise the param's
        // own constraint applies.
        Constraint constraintInUse = constraintOverride;
        if (constraintInUse == null || !chkConstraintOverride.isSelected()) {
            constraintInUse = param.getConstraint();
        }
        
       // Normalises to the values the combos list: RANGE becomes RANGE_STEP_SIZE and CHOICE_LONG
       // becomes CHOICE.
       int expectedConstraintType = Constraint.UNCONSTRAINED;
       if (constraintInUse != null) {
           switch (constraintInUse.getType()) {
           case Constraint.RANGE_CONSTRAINT:
           case Constraint.RANGE_STEP_SIZE_CONSTRAINT:
               expectedConstraintType = Constraint.RANGE_STEP_SIZE_CONSTRAINT;
               break;
           case Constraint.CHOICE_CONSTRAINT:
           case Constraint.CHOICE_LONG_CONSTRAINT:
               expectedConstraintType = Constraint.CHOICE_CONSTRAINT;
               break;
           default:
               expectedConstraintType = constraintInUse.getType();
           }
       }

       // In ID-reference mode the picker is built once per reset, the filler takes the vertical
       // space, and the expected type becomes that of the referenced constraint when one is
       // selected.
       if (constraintCombo.getSelectedItem() != null && ((NamedChoice)constraintCombo.getSelectedItem()).getValue() == Constraint.CONSTRAINT_ID_REFERENCE) {
           currentConstraintEditor = null;
           if (comboIdentifiedConstraints == null) {
               comboIdentifiedConstraints = ConstraintEditorFactory.getInstance().getConstraintEditor(context, param.getType(), constraintReferenceID);
               comboIdentifiedConstraints.addItemListener(new ItemListener() {
                   @Override
                    public void itemStateChanged(ItemEvent e) {
                       updateUIState();
                   }
               });
               comboIdentifiedConstraints.setPreferredSize(comboIdentifiedConstraints.getPreferredSize());
               comboIdentifiedConstraints.setMinimumSize(comboIdentifiedConstraints.getPreferredSize());
               constraintEditorPanel.removeAll();
               constraintEditorPanel.add(comboIdentifiedConstraints, BorderLayout.WEST);
               GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
               gbc.weighty = 0.0;
               ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
               
               gbc = ((GridBagLayout)getLayout()).getConstraints(fillerPanel);
               gbc.weighty = 1.0;
               ((GridBagLayout)getLayout()).setConstraints(fillerPanel, gbc);
               validate();
               repaint();
           }
           
           @SuppressWarnings("unchecked")
           ObjectChoice<Constraint> current = (ObjectChoice<Constraint>)comboIdentifiedConstraints.getSelectedItem();
           if (current != null) {
               Constraint c = current.getObject();
               if (c != null) {
                   expectedConstraintType = c.getType();
               }
           }
       }
       else {
           comboIdentifiedConstraints = null;
           // On disagreement without an override, the combo snaps back to the param's type, for
           // example a CHOICE_LONG param reselects CHOICE. With an override the user's choice wins
           // and constraintInUse is cleared so that the new editor starts empty. setSelectedItem
           // fires the item listener, which calls this method again.
           if (constraintCombo.getSelectedItem() != null && ((NamedChoice)constraintCombo.getSelectedItem()).getValue() != expectedConstraintType) {
               if (!chkConstraintOverride.isSelected()) {
                   if (expectedConstraintType == Constraint.RANGE_CONSTRAINT) {
                       expectedConstraintType = Constraint.RANGE_STEP_SIZE_CONSTRAINT;
                   }
                   for (int i = 0; i < constraintCombo.getItemCount();++i) {
                       Object value = constraintCombo.getItemAt(i);
                       if (value instanceof NamedChoice && ((NamedChoice)value).getValue() == expectedConstraintType) {
                           constraintCombo.setSelectedItem(value);
                           break;
                       }
                   }
               }
               else {
                   expectedConstraintType = ((NamedChoice)constraintCombo.getSelectedItem()).getValue();
                   constraintInUse = null;
               }
           }
       }

       // Picks the widget list for the constraint type, replacing the model only when it differs
       // so that an unchanged model keeps its selection. Int params with string choices get their
       // own list.
       switch (expectedConstraintType) {
       case Constraint.UNCONSTRAINED: 
           if (param.getType() == 7 || param.getType() == 7) {
               if (widgetCombo.getModel() != wModelString) {
                   widgetCombo.setModel(wModelString);
               } 
           }
           else if (widgetCombo.getModel() != wModelRange) {
               widgetCombo.setModel(wModelRange);
           } 
           break;
       case Constraint.RANGE_CONSTRAINT: 
       case Constraint.RANGE_STEP_SIZE_CONSTRAINT:
           if (widgetCombo.getModel() != wModelRange) {
               widgetCombo.setModel(wModelRange);
           } 
           break;
       case Constraint.CHOICE_CONSTRAINT:
       case Constraint.CHOICE_LONG_CONSTRAINT:
           if (widgetCombo.getModel() != wModelChoice) {
               widgetCombo.setModel(wModelChoice);
           }
           break;
       case Constraint.STRING_CHOICE:
           if (param!=null && param instanceof ParamInt) {
               if (widgetCombo.getModel() != wModelStringChoiceForInt) {
                   widgetCombo.setModel(wModelStringChoiceForInt);
               }
           }
           else if (widgetCombo.getModel() != wModelStringChoice) {
               widgetCombo.setModel(wModelStringChoice);
           }
           break;
           
       case Constraint.STRING_STRING_CHOICE:
           if (widgetCombo.getModel() != wModelStringStringChoice) {
               widgetCombo.setModel(wModelStringStringChoice);
           }
           break;
           
       case Constraint.ALARM_TABLE:
           if (widgetCombo.getModel() != wModelAlarm) {
               widgetCombo.setModel(wModelAlarm);
           }
           break;
       }

       // Builds a new editor for the param type, widget, expected type and starting constraint. A
       // panel flagged HasVFill takes the vertical weight, otherwise the filler takes it, and with
       // no editor the panel stays empty.
       if (comboIdentifiedConstraints == null && (currentConstraintEditor == null || currentConstraintEditor.getDestinationType() != expectedConstraintType)) {
           currentConstraintEditor = ConstraintEditorFactory.getInstance().getConstraintEditor(param.getType(), widget, expectedConstraintType, constraintInUse);
           constraintEditorPanel.removeAll();
           if (currentConstraintEditor != null) {
               Component comp = currentConstraintEditor.getComponent();
               if ((comp instanceof JPanel && Boolean.TRUE.equals(((JPanel) comp).getClientProperty("HasVFill")))) {
                   GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
                   gbc.weighty = 1.0;
                   ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
                   gbc = ((GridBagLayout)getLayout()).getConstraints(fillerPanel);
                   gbc.weighty = 0.0;
                   ((GridBagLayout)getLayout()).setConstraints(fillerPanel, gbc);
               } 
               else {
                   GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
                   gbc.weighty = 0.0;
                   ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
                   gbc = ((GridBagLayout)getLayout()).getConstraints(fillerPanel);
                   gbc.weighty = 1.0;
                   ((GridBagLayout)getLayout()).setConstraints(fillerPanel, gbc);
               }
               constraintEditorPanel.add(currentConstraintEditor.getComponent(), BorderLayout.CENTER);
           }
           else {
               GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
               gbc.weighty = 0.0;
               ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
               gbc = ((GridBagLayout)getLayout()).getConstraints(fillerPanel);
               gbc.weighty = 1.0;
               ((GridBagLayout)getLayout()).setConstraints(fillerPanel, gbc);
           }
           validate();
           repaint();
       }
       // Passes widget changes to an existing editor instead of rebuilding it.
       if (currentConstraintEditor != null && currentConstraintEditor.getCurrentWidget() != widget) {
           currentConstraintEditor.updateWidgetHint(widget);
       }
       // The editor's enabled state is flipped to match the override checkbox.
       if (currentConstraintEditor != null && currentConstraintEditor.isEnabled() != chkConstraintOverride.isSelected()) {
           currentConstraintEditor.setEnabled(!currentConstraintEditor.isEnabled());
       }
       // Each pass with a param marks the editor dirty, which is why init clears it at the end.
       markDirty();
    }

    @Override
    public boolean isDirty() {
        // Dirty when this panel or the config editor has unsaved changes.
        if (!dirty && (config == null || !config.isDirty())) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void markDirty() {
        dirty = true;
    }


    @Override
    public void markClean() {
        // Clears both this flag and the config editor's.
        dirty = false;
        if (config != null) {
            config.markClean();
        }
    }

    @Override
    public String getStateMessage() {
        // Always null; no state message is produced.
        return null;
    }

    public void close() {
		// ptm is null until restoreTreeSelection runs, and then the instanceof check skips it.
		if( ptm instanceof IMustBeClosed ) {
			(( IMustBeClosed )ptm).close();
	}

    }
    
    public boolean   isSelectionRestoreNeeded( ) {
    	// True when a param is loaded but the OID tree has no selection.
    	if ( ( null == paramOid.getTree().getSelectionPath() ) && ( null != param ) ) {
    		return true;
    	}
    	return false;
    }

    
}
