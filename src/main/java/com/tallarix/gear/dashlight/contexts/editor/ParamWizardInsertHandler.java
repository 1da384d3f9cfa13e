/*
 * Builds a drop wizard that inserts a "param" tag bound to a device parameter. The user either
 * picks an existing parameter from a tree filtered by wizard type or creates a new one on a
 * saveable device. addAttributesToEditor fills the instance fields with the attribute panel
 * (widget-type toggles, existing/new radios, name, initial value, optional timer picker,
 * constraint editor) and registers a replacement fixer. updateEnablement keeps those controls in
 * step with the user's choices. When the fixer runs, createOrGetParam supplies the parameter and
 * the replacement tag gets its oid, element, widget and style attributes. updateEnablement,
 * createOrGetParam and getSelectedElement read fields that only addAttributesToEditor sets, so it
 * must run first.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.common.oglml.widgets.ComboTree;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.IParamTreeModel;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ParamTreeModelBasicParamInfo;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.style.elementfactories.serialize.ParamViewSerializer;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * Each instance serves one InsertWizardType; equals and hashCode look only at that type, so two
 * handlers of the same type compare equal even when their panel state differs.
 */
public class ParamWizardInsertHandler extends DeviceInsertHandler{

	/**
	 * The fixer id is the class name, so every instance shares it; addAttributesToEditor returns
	 * false without building anything when the editor already reports a fixer under this id.
	 */
	public static final String FIXER_ID = ParamWizardInsertHandler.class.getName();
	
	public static final String TOOLBAR_CATEGORY_NAME="ParamWizard";
	public static final String TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH="overlay-ParamWizard.png";
	
	private ParamViewSerializer serializer = ParamViewSerializer.getDefault();

	/**
	 * Client-property key holding each widget toggle's Integer hint; the button scans in
	 * createOrGetParam, fixReplacement and updateEnablement read the hint back from here rather
	 * than from the button order.
	 */
	public static final String WIDGET_PROP = "WidgetHint";
	/**
	 * Optional client-property key whose string is copied into the tag's "style" attribute when
	 * its button is the selected one.
	 */
	public static final String WIDGET_STYLE_INFO = "StyleInfo";

	/**
	 * Label and String produce STRING_PARAM parameters; Choice, Number and Toggle produce
	 * INT32_PARAM parameters.
	 */
	public enum InsertWizardType {Label, Choice, Number, String, Toggle};

	/**
	 * Set once in the constructor; it selects the widget buttons, the constraint editor, the
	 * existing-parameter filter and the type of any new parameter.
	 */
	private InsertWizardType type;

	/**
	 * Stored from the drop target in addAttributesToEditor; createBaseTag, the parameter filter
	 * and the timer tree lookup take the device or document from it.
	 */
	private ISelectionAcceptor acceptor;

	/**
	 * Combo tree over treeModel; its selection names the existing parameter and, through
	 * getSelectedElement, an element index.
	 */
	private ComboTree existingParamTree;

	/**
	 * The same model that is installed on existingParamTree, kept so updateEnablement can ask it
	 * for BasicParamInfo and leaf status without casting.
	 */
	private IParamTreeModel treeModel;

	private JRadioButton existingParamRadio;

	private JRadioButton newParamRadio;

	/**
	 * Exclusive group of widget toggles; its insertion order decides which button counts as
	 * "first" when the scans fall back.
	 */
	private ButtonGroup widgetTypeButtons;

	private JTextField newParamName;

	/**
	 * Built per call by initConstraintEditor; null only for Label, and every null check below
	 * relies on that.
	 */
	private IConstraintEditor cEditor;
	
	private ConstraintEditorFactory factory = new ConstraintEditorFactory();

	/**
	 * The Label timer controls in this field and the three after it exist only when the context
	 * has accessible timers; updateEnablement uses timerCombo being non-null to tell the two
	 * layouts apart.
	 */
	private JPanel initialValueBox;

	private JTextField initialValue;

	private ComboTree timerCombo;

	private JRadioButton useStringValue;

	private JRadioButton useTimerValue;
	
	private ToolbarCategories.Category category;
	
	/**
	 * Registers the shared toolbar category before the type is stored; getCategory does not depend
	 * on the type.
	 */
	public ParamWizardInsertHandler(InsertWizardType type){
		ToolbarCategories.registerCategory(getCategory());
		
		this.type=type;
	}

	public String getName() {
		return "Parameter View";
	}

	/**
	 * Returns null for a non-saveable device, otherwise a fresh "param" element from the target's
	 * document; the device comes from the acceptor field, which addAttributesToEditor sets.
	 */
	public Element createBaseTag(ISelectionAcceptor target) {
		Device device = getDevice(acceptor);
		if(!(device instanceof ISaveableDevice)) return null;
		return target.getElement().getOwnerDocument().createElement("param");
	}
	
	/**
	 * In existing mode returns the device parameter at the selected tree path; in new mode builds,
	 * registers and saves a new one. Returns null for a null device, a tree model of another kind,
	 * a non-saveable device in new mode, or a Choice or Toggle whose constraint is not an int
	 * choice.
	 */
	public Param<?> createOrGetParam(Device device){
		if(device==null) return null;
		if(existingParamRadio.isSelected()){
			JTree tree = existingParamTree.getTree();
			TreePath path = tree.getSelectionPath();
			if(!(tree.getModel() instanceof ParamTreeModelBasicParamInfo)) return null;
			ParamTreeModelBasicParamInfo model = (ParamTreeModelBasicParamInfo) tree.getModel();
			BasicParamInfo bpi = model.getBasicParamInfo(path);
			return device.getParam(bpi.getOid());
		}
		else if (device instanceof ISaveableDevice){
			Integer selectedWidget=null;
			// Takes the hint of the selected button, else the first button that carries an Integer
			// hint; for buttons with hints 0, 100 and 7 and none selected, the result is 0.
			Enumeration<AbstractButton> bEnum = widgetTypeButtons.getElements();
			while(bEnum.hasMoreElements()){
				AbstractButton button = bEnum.nextElement();
				Object typeObj = button.getClientProperty(WIDGET_PROP);
				if(!(typeObj instanceof Integer)) continue;
				int val = ((Integer)typeObj).intValue();
				if(selectedWidget==null) selectedWidget = val;
				if(button.isSelected()) {
					selectedWidget = val;
					break;
				}
			}
			// Reached only when no button carries an Integer hint.
			if(selectedWidget == null) selectedWidget = Param.WIDGET_DEFAULT;
			Constraint constraint = cEditor!=null ? cEditor.getConstraint() : null;
			// The new oid is derived from the device and the typed name by
			// IndividualParamEditorPanel.
			ObjectID nextOid = IndividualParamEditorPanel.getNextStrOid(device, newParamName.getText());
			// INT16_PARAM is only a starting value; each case of the switch below replaces it.
			int paramType = Param.INT16_PARAM;
			String paramValue = null;
			switch(type){
			case Choice:
				paramType = Param.INT32_PARAM;
				// A choice widget needs an int-choice constraint; without one no parameter is
				// created and the fixer gets null.
				if(!(constraint instanceof ConstraintIntChoice)) return null;
				break;
			case Number:
				paramType = Param.INT32_PARAM;
				break;
			case String:
			case Label:
				paramType = Param.STRING_PARAM;
				// String and Label keep the text field's content as the initial string value; the
				// constraint, possibly null, is cast to ConstraintString further down.
				paramValue = initialValue.getText();
				break;
			case Toggle:
				paramType = Param.INT32_PARAM;
				if(!(constraint instanceof ConstraintIntChoice)) return null;
				else if(((ConstraintIntChoice)constraint).getChoiceCount()==1) return null;
				break;
			}
			Param<?> retParam = null;
			switch(paramType){
			case Param.FLOAT32_PARAM:
				retParam = new ParamFloat(device, newParamName.getText(), nextOid, Integer.valueOf(Param.ACCESS_WRITE), paramType, selectedWidget, new Number[]{Float.valueOf(constraint==null ? 0.0F : ((ConstraintNumber)constraint).getClosestValue(Double.valueOf(0.0)).floatValue())}, Integer.valueOf(0), (ConstraintNumber)constraint);break;
			case Param.INT16_PARAM:
			case Param.INT32_PARAM:
				// The initial value is whatever the constraint's getClosestValue returns for 0, or
				// 0 with no constraint; the cast means a non-null constraint here must be a
				// ConstraintNumber.
				retParam = new ParamInt(device, newParamName.getText(), nextOid, Integer.valueOf(Param.ACCESS_WRITE), paramType, selectedWidget, new Number[]{Integer.valueOf(constraint==null ? 0 : ((ConstraintNumber)constraint).getClosestValue(Integer.valueOf(0)).intValue())}, Integer.valueOf(0), (ConstraintNumber)constraint);break;
			case Param.STRING_PARAM:
				retParam = new ParamString(device, newParamName.getText(), nextOid, Integer.valueOf(Param.ACCESS_WRITE), paramType, selectedWidget, new String[]{paramValue}, Integer.valueOf(0), Integer.valueOf(0), (ConstraintString)constraint);break;
			}
			// The new parameter is stored under its own oid and the device is saved before
			// returning, so it persists as soon as this method succeeds.
			device.getParams().put(retParam.getOid(), retParam);
			((ISaveableDevice)device).save();
			return retParam;
		}
		return null;
	}

	/**
	 * Returns the model's parameter index for the selected path, or null in new mode, for a tree
	 * model of another kind, or when the model answers -1.
	 */
	public Integer getSelectedElement() {
		if(!existingParamRadio.isSelected()) return null;
		JTree tree = existingParamTree.getTree();
		TreePath path = tree.getSelectionPath();
		if(!(tree.getModel() instanceof ParamTreeModelBasicParamInfo)) return null;
		ParamTreeModelBasicParamInfo model = (ParamTreeModelBasicParamInfo) tree.getModel();
		int parameterIndex = model.getParameterIndex(path);
		if(parameterIndex==-1) return null;
		return parameterIndex;
	}

	/**
	 * Returns false and adds nothing when this fixer id is already registered, the device is not
	 * saveable, or a type other than Label gets no constraint editor. Otherwise it fills the "Tag
	 * Attributes" panel, sets initial states through updateEnablement, registers the fixer and
	 * returns true.
	 */
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, ISelectionDropEvent event) {
		if(editor.isFixerRegistered(FIXER_ID)) return false;
		this.acceptor = target;
		// The Label timer controls are cleared first so that this call, not an earlier one,
		// decides whether they exist.
		this.initialValueBox=null;
		this.timerCombo=null;
		this.useStringValue=null;
		this.useTimerValue=null;
		Device device = getDevice(target);
		if(!(device instanceof ISaveableDevice)) return false;
		String constraintEditorTitle = "Constraint";
		// A new constraint editor is made on every call, replacing one held from an earlier drop.
		cEditor = initConstraintEditor(editor, target, event);
		String dataSource = null;
		switch(type){
		case Choice:
			dataSource="Insert Choice";
			if(cEditor==null) return false;
			break;
		case Number:
			dataSource="Insert Number";
			if(cEditor==null) return false;
			break;
		case Toggle:
			dataSource="Insert Toggle";
			if(cEditor==null) return false;
			break;
		case String:
			dataSource="Insert String";
			// Only the String type marks its constraint as optional in the heading.
			constraintEditorTitle+=" (optional)";
			initialValue = new JTextField();
			if(cEditor==null) return false;
			break;
		case Label:
			dataSource="Insert Label";
			initialValue = new JTextField();
			break;
		}
		// Shared by the mode radios and the Label value radios so that any switch re-runs
		// updateEnablement.
		ActionListener enablementActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnablement();
			}
		};
		// The panel is the editor's "Tag Attributes" category under the type's data-source
		// heading.
		JPanel panel = editor.getComponentForCategory("Tag Attributes", dataSource);
		// Six columns per row; the filler loop below pads the last row.
		JPanel radioButtons = new JPanel(new GridLayout(0,6));
		widgetTypeButtons = new ButtonGroup();
		// Format spec handed unchanged to the context's control formatter for every widget button.
		String overlayString = "<t:bg#selectbg;t:fg#selectfg;f:bg#panelbg;f:fg#panelfg>";
		
		switch(type){
		case Label:
			JToggleButton widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-label.png")));
			widgetType.putClientProperty(WIDGET_PROP, 100);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			// The read-only string button and the initial-value/timer box are added for Label only
			// when the context has accessible timers.
			if(ContextTimerManager.hasAccessibleTimers(target.getContext())){
				widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-readonly.png")));
				widgetType.putClientProperty(WIDGET_PROP, 1);
				radioButtons.add(widgetType);
				widgetTypeButtons.add(widgetType);
				initialValueBox = new JPanel(new GridBagLayout());
				ButtonGroup bg = new ButtonGroup();
				useStringValue = new JRadioButton("Initial Value");
				bg.add(useStringValue);
				useStringValue.setSelected(true);
				useTimerValue = new JRadioButton("Timer Value");
				useStringValue.addActionListener(enablementActionListener);
				useTimerValue.addActionListener(enablementActionListener);
				bg.add(useTimerValue);
				timerCombo = new ComboTree(new JTree());
				timerCombo.getTree().setRootVisible(false);
				// The timer tree is built from the document root; a null result leaves the combo
				// with its default empty tree.
				SimpleTreeNode tn = ContextTimerManager.initTree(acceptor.getElement().getOwnerDocument().getDocumentElement());
				if(tn!=null){
					timerCombo.getTree().setModel(new DefaultTreeModel(tn));
					// The row count is read again on each pass, so rows uncovered by expanding a
					// path are visited too; the first row becomes the selection if nothing is
					// selected yet.
					for(int i=0; i<timerCombo.getTree().getRowCount(); i++){
						TreePath tp = timerCombo.getTree().getPathForRow(i);
						if(timerCombo.getTree().getSelectionPath()==null) timerCombo.getTree().setSelectionPath(tp);
						timerCombo.getTree().expandPath(tp);
					}
				}
				initialValueBox.add(useStringValue, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 5, 0));
				initialValueBox.add(initialValue, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 0));
				initialValueBox.add(useTimerValue, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				initialValueBox.add(timerCombo.getComboControl(), new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			// This button shares hint 100 with the plain label button and differs only in its
			// style info, so matching by hint in updateEnablement stops at the plain one.
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-timer.png")));
			widgetType.putClientProperty(WIDGET_PROP, 100);
			widgetType.putClientProperty(WIDGET_STYLE_INFO, "style:timerLabel");
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			break;
		case Choice:
			// Choice offers six buttons, exactly one full row; Number below offers twelve, String
			// six and Toggle four, which gets two fillers.
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-default.png")));
			widgetType.putClientProperty(WIDGET_PROP, 0);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-label.png")));
			widgetType.putClientProperty(WIDGET_PROP, 100);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-choice-combo.png")));
			widgetType.putClientProperty(WIDGET_PROP, 7);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-choice-radios.png")));
			widgetType.putClientProperty(WIDGET_PROP, 10);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-choice-toggles.png")));
			widgetType.putClientProperty(WIDGET_PROP, 22);
			widgetType.putClientProperty(WIDGET_STYLE_INFO, "style:toggleButton");
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-choice-list.png")));
			widgetType.putClientProperty(WIDGET_PROP, 35);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			break;
		case Number:
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-default.png")));
			widgetType.putClientProperty(WIDGET_PROP, 0);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-label.png")));
			widgetType.putClientProperty(WIDGET_PROP, 100);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-fader.png")));
			widgetType.putClientProperty(WIDGET_PROP, 26);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-hslider.png")));
			widgetType.putClientProperty(WIDGET_PROP, 3);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-hslider-nl.png")));
			widgetType.putClientProperty(WIDGET_PROP, 24);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-vslider.png")));
			widgetType.putClientProperty(WIDGET_PROP, 4);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-vslider-nl.png")));
			widgetType.putClientProperty(WIDGET_PROP, 25);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-spin-d.png")));
			widgetType.putClientProperty(WIDGET_PROP, 5);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-spin-h.png")));
			widgetType.putClientProperty(WIDGET_PROP, 28);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-wheel.png")));
			widgetType.putClientProperty(WIDGET_PROP, 27);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-prog.png")));
			widgetType.putClientProperty(WIDGET_PROP, 17);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-num-level.png")));
			widgetType.putClientProperty(WIDGET_PROP, 19);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);

			break;
		case String:
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-default.png")));
			widgetType.putClientProperty(WIDGET_PROP, 0);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-label.png")));
			widgetType.putClientProperty(WIDGET_PROP, 100);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-text.png")));
			widgetType.putClientProperty(WIDGET_PROP, 3);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-readonly.png")));
			widgetType.putClientProperty(WIDGET_PROP, 1);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-combo.png")));
			widgetType.putClientProperty(WIDGET_PROP, 11);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-dot.png")));
			widgetType.putClientProperty(WIDGET_PROP, 12);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			break;
		case Toggle:
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-default.png")));
			widgetType.putClientProperty(WIDGET_PROP, 0);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-string-label.png")));
			widgetType.putClientProperty(WIDGET_PROP, 100);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-toggle-checkbox.png")));
			widgetType.putClientProperty(WIDGET_PROP, 8);
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			widgetType = new JToggleButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/w-toggle-button.png")));
			widgetType.putClientProperty(WIDGET_PROP, 13);
			widgetType.putClientProperty(WIDGET_STYLE_INFO, "style:toggleButton");
			radioButtons.add(widgetType);
			widgetTypeButtons.add(widgetType);
			break;
		}
		
		if(radioButtons!=null){
			for(Component comp : radioButtons.getComponents()){
				if(comp instanceof AbstractButton){
					// Each button is formatted through the context and, when clicked, pushes its
					// Integer hint to the constraint editor.
					target.getContext().getControlFormatter().formatControl(overlayString, comp);
					((AbstractButton)comp).addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							updateConstraint(((Integer)((AbstractButton)e.getSource()).getClientProperty(WIDGET_PROP)));
						}
					});
				}
			}
			// pad the grid with empty cells up to a full row
			while((radioButtons.getComponentCount()%6)!=0){
				JPanel filler =  new JPanel();
				UIUtils.formatInsetJPanel(filler);
				// The filler background is changed only if the look and feel defines this color
				// key.
				Color col = UIManager.getColor("JPanel.darkBackground");
				if(col!=null) filler.setBackground(col);
				radioButtons.add(filler);
			}
			
			// Decides which parameters the existing-parameter tree shows: Label shows all, Choice
			// needs an int-choice constraint, Number a ParamNumber with no constraint or a range
			// or null constraint, String a ParamString, Toggle an int choice with exactly two
			// entries.
			AbstractBasicParamFilter filter = new AbstractBasicParamFilter(){
				public boolean includeOID(ObjectID oid) {
					return(includeParam(getParamFrom(oid)));
				}
					
					public boolean acceptsAllParams() {
						// Only Label claims to accept every parameter.
						if(type==InsertWizardType.Label) return true;
						return false;
					}
					
					public boolean includeIndividualParameter(BasicParamInfo info) {
						return includeParam(getParamFrom(info.getOid()));
					}
					
					private boolean includeParam(Param<?> param) {
						switch(type)
						{
						case Label:
							return true;
						case Choice:
							if(param!=null && (param.getConstraint() instanceof ConstraintIntChoice)) return true;
							return false;
						case Number:
							if(param instanceof ParamNumber && (((ParamNumber)param).getConstraint()==null || ((ParamNumber)param).getConstraint() instanceof ConstraintNumberRange || ((ParamNumber)param).getConstraint() instanceof ConstraintNumberNull)) return true;
							return false;
						case String:
							return param instanceof ParamString;
						case Toggle:
							if(param!=null && (param.getConstraint() instanceof ConstraintIntChoice) && ((ConstraintIntChoice)param.getConstraint()).getChoiceCount()==2) return true;
							return false;
						}
						return false;
					}
					
					private Param<?> getParamFrom(ObjectID oid) {
						// The device is looked up through the acceptor field each time, so the
						// filter follows the latest drop target.
						return getDevice(acceptor).getParam(oid);
					}
					
				};
			existingParamTree = new ComboTree(new JTree());
			// The model is built from the target's context with the filter, so only matching
			// parameters show up.
			treeModel = new ParamTreeModelBasicParamInfo(target.getContext(), filter);
			existingParamTree.getTree().setModel(treeModel);
			existingParamTree.getTree().setRootVisible(false);
			// Same expanding loop as the timer tree, but nothing is selected, so existing mode
			// starts without a chosen parameter.
			for(int i=0; i<existingParamTree.getTree().getRowCount(); i++){
				TreePath rowPath = existingParamTree.getTree().getPathForRow(i);
				existingParamTree.getTree().expandPath(rowPath);
			}
			
			existingParamTree.getTree().addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					updateEnablement();
				}
			});
			ButtonGroup createGroup = new ButtonGroup();
			existingParamRadio = new JRadioButton("Existing Parameter");
			createGroup.add(existingParamRadio);
			// Existing-parameter mode is the default.
			existingParamRadio.setSelected(true);
			newParamRadio = new JRadioButton("Create New Parameter");
			createGroup.add(newParamRadio);
			newParamRadio.addActionListener(enablementActionListener);
			existingParamRadio.addActionListener(enablementActionListener);
			newParamName = new JTextField();
			// Rows go in this order: existing radio, tree, new radio, name, initial value,
			// constraint, display type.
			AbstractOGLMLEditor.addParameter(panel, null, existingParamRadio, true, false);
			AbstractOGLMLEditor.addParameter(panel, "", existingParamTree.getComboControl(), true, false);
			AbstractOGLMLEditor.addParameter(panel, null, newParamRadio, true, false);
			AbstractOGLMLEditor.addParameter(panel, "\tName:", newParamName, true, false);
			if(initialValue!=null){
				// Without timer controls the initial-value field gets its own labelled row; the
				// timer box has its own radio labels, so its row label is empty.
				if(initialValueBox==null){
					initialValueBox = new JPanel(new BorderLayout());
					initialValueBox.add(initialValue, BorderLayout.CENTER);
					AbstractOGLMLEditor.addParameter(panel, "Initial Value:", initialValueBox, true, false);
				}
				else{
					AbstractOGLMLEditor.addParameter(panel, "", initialValueBox, true, false);
				}
			}
			if(cEditor!=null){
				JLabel label = new JLabel(constraintEditorTitle);
				UIUtils.formatHeader(label);
				AbstractOGLMLEditor.addParameter(panel, "", label, true, false);
				AbstractOGLMLEditor.addParameter(panel, "", cEditor.getComponent(), true, true);
			}
			AbstractOGLMLEditor.addText(panel, "Display Type", true);
			AbstractOGLMLEditor.addParameter(panel, null, radioButtons, true, false);
			// Sets the starting enable states and widget selection before the panel is shown.
			updateEnablement();
		}

		// The fixer always reports itself dirty; validity is decided only through getStateMessage,
		// where null means ready.
		editor.addReplacementFixer (new IValidatingReplacementFixer(){
			public boolean isDirty() {
				return true;
			}
			
			public void markDirty() {}

			public void markClean() {}

			public String getStateMessage() {
				// Existing mode needs a selection the model maps to a BasicParamInfo; new mode
				// needs a non-blank name and, when the timer value is chosen, a selected timer.
				if(existingParamRadio.isSelected()){
					JTree tree = existingParamTree.getTree();
					TreePath selPath = tree.getSelectionPath();
					TreeModel model = tree.getModel();
					if(!(model instanceof ParamTreeModelBasicParamInfo) || ((ParamTreeModelBasicParamInfo)model).getBasicParamInfo(selPath)==null) return "Please select an existing parameter or create a new one.";
				}
				else if(newParamRadio.isSelected()){
					if(newParamName.getText().trim().length()==0) return "Please specify a name for your parameter.";
					if(useTimerValue!=null && useTimerValue.isSelected()){
						TreePath selPath = timerCombo.getTree().getSelectionPath();
						if(selPath==null) return "Please select a timer.";
					}
				}
				return null;
			}

			public String getFixerID() {
				return FIXER_ID;
			}

			// Returns null when the timer selection is not a tree node holding an Element, or when
			// no parameter can be created or found; otherwise the replacement with its attributes
			// set.
			public Element fixReplacement(IOGLMLEditor editor,
					Element replacement) throws OGLMLException {
				Element selectedTimer=null;
				// The combo is editable only in new mode with the timer radio chosen (see
				// updateEnablement), so otherwise no timer is used.
				if(timerCombo!=null && timerCombo.isEditable()) {
					TreePath sel = timerCombo.getTree().getSelectionPath();
					if(sel==null) return null;
					Object selectedTimerObj = sel.getLastPathComponent();
					if(!(selectedTimerObj instanceof SimpleTreeNode) || !(((SimpleTreeNode)selectedTimerObj).getObject() instanceof Element)) return null;
					selectedTimer = (Element) ((SimpleTreeNode)selectedTimerObj).getObject();
				}
				// The parameter is created or looked up only after the timer checks pass, so a
				// failed timer check never adds a parameter.
				Param<?> param = createOrGetParam(getDevice(target));
				if(param==null) return null;
				Integer selectedWidget=null;
				String styleInfo = null;
				// Same scan as in createOrGetParam, but it also picks up the selected button's
				// style info.
				Enumeration<AbstractButton> bEnum = widgetTypeButtons.getElements();
				while(bEnum.hasMoreElements()){
					AbstractButton button = bEnum.nextElement();
					Object typeObj = button.getClientProperty(WIDGET_PROP);
					if(!(typeObj instanceof Integer)) continue;
					int val = ((Integer)typeObj).intValue();
					if(selectedWidget==null) selectedWidget = val;
					if(button.isSelected()) {
						selectedWidget = val;
						Object obj = button.getClientProperty(WIDGET_STYLE_INFO);
						if(obj!=null) {
							styleInfo = obj.toString();
						}
						break;
					}
				}
				if(styleInfo!=null) replacement.setAttribute("style", styleInfo);
				replacement.setAttribute("expand", "true");
				// The widget attribute is left out when it equals the parameter's own hint; for a
				// parameter with hint 7 and the combo button (7) selected, no widget attribute is
				// written.
				if(selectedWidget==null || selectedWidget.intValue()==param.getWidgetHint().intValue()) selectedWidget = null;
				replacement.setAttribute("oid", param.getOid().toString());
				if(existingParamRadio.isSelected()){
					// An element index is written only when an existing parameter was picked.
					Integer element = getSelectedElement();
					if(element!=null) {
						replacement.setAttribute("element", element.toString());
					}
				}
				if(selectedWidget!=null){
					replacement.setAttribute("widget", selectedWidget.toString());
				}
				if(selectedTimer!=null){
					// Appends a timertask to the chosen timer whose script calls params.setValue
					// with this parameter's oid, 0 and the event's display.
					Element taskElement = selectedTimer.getOwnerDocument().createElement("timertask");
					taskElement.setAttribute("tasktype", "ogparamset");
					taskElement.setTextContent("params.setValue("+param.getOid().toOGScriptString()+", 0, "+"event.getDisplay());");
					selectedTimer.appendChild(taskElement);
					// A full rebuild is requested because the change lands in the timer element,
					// not in the replacement.
					editor.getAcceptor().makeNextRebuildComplete();
				}
				return replacement;
			}
			
		});
		return true;
	}

	/**
	 * Enables controls per mode, then syncs the widget buttons. In existing mode with a leaf
	 * selected, it selects the button matching the parameter's hint or the first one and hides the
	 * balloon tip. In new mode it makes sure a button is selected and pushes its hint to the
	 * constraint editor.
	 */
	protected void updateEnablement() {
		existingParamTree.setEditable(existingParamRadio.isSelected());
		if(cEditor!=null) cEditor.setEnabled(newParamRadio.isSelected());
		if(timerCombo!=null){
			// The Label value radios work only in new mode; the timer combo follows the timer
			// radio and the text field follows the initial-value radio.
			useTimerValue.setEnabled(newParamRadio.isSelected());
			useStringValue.setEnabled(newParamRadio.isSelected());
			timerCombo.setEditable(newParamRadio.isSelected() && useTimerValue.isSelected());
			initialValue.setEnabled(newParamRadio.isSelected() && useStringValue.isSelected());
		}
		else if(initialValue!=null)
		{
			// Without timer controls the initial-value field follows new mode alone.
			initialValue.setEnabled(newParamRadio.isSelected());
		}
		newParamName.setEnabled(newParamRadio.isSelected());
		if(existingParamRadio.isSelected() && existingParamTree.getTree().getSelectionCount()>0){
			TreePath path = existingParamTree.getTree().getSelectionPath();
			BasicParamInfo bpi = treeModel.getBasicParamInfo(path);
			// Non-leaf rows and rows without parameter info leave the widget selection as it is.
			if(bpi !=null && treeModel.isLeaf(path.getLastPathComponent())){
				Param<?> p = bpi.getOwner().getParam(bpi.getOid());
				existingParamTree.getBalloonTip().hide();
				AbstractButton first=null;
				Enumeration<AbstractButton> bEnum = widgetTypeButtons.getElements();
				while(bEnum.hasMoreElements()){
					AbstractButton button = bEnum.nextElement();
					if(first==null) first = button;
					Object typeObj = button.getClientProperty(WIDGET_PROP);
					if(!(typeObj instanceof Integer)) continue;
					int val = ((Integer)typeObj).intValue();
					// The first button with an equal hint wins; for hint 100 in Label that is the
					// plain label button, not the timer-styled one.
					if(val==p.getWidgetHint().intValue()) {
						button.setSelected(true);
						first = null;
						break;
					}
				}
				// No button matches the parameter's hint, so the first button is chosen instead.
				if(first!=null) first.setSelected(true);
				
				return;
			}
		}
		else if(newParamRadio.isSelected()){
			AbstractButton first=null;
			Enumeration<AbstractButton> bEnum = widgetTypeButtons.getElements();
			int widget=Param.WIDGET_DEFAULT;
			while(bEnum.hasMoreElements()){
				AbstractButton button = bEnum.nextElement();
				if(first==null) first = button;
				if(button.isSelected()) {
					// The cast assumes every button carries an Integer hint, which holds for each
					// button built in addAttributesToEditor.
					widget =  ((Integer)button.getClientProperty(WIDGET_PROP)).intValue();
					first = null;
					break;
				}
			}
			if(first!=null) {
				first.setSelected(true);
				widget =  ((Integer)first.getClientProperty(WIDGET_PROP)).intValue();
			}
			// Runs in new mode only, so the constraint editor tracks the widget hint even when the
			// selection was forced to the first button.
			updateConstraint(widget);
			return;
		}
	}

	/**
	 * Returns a constraint editor built by the factory for each type's param type, widget and
	 * constraint kind; Label gets null, so it proceeds without a constraint section.
	 */
	protected IConstraintEditor initConstraintEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		switch(type)
		{
		case Choice:
			return factory.getConstraintEditor(Param.INT16_PARAM, ParamNumber.WIDGET_COMBO_BOX, Constraint.CHOICE_CONSTRAINT,null);
		case Number:
			return factory.getConstraintEditor(Param.INT32_PARAM, ParamNumber.WIDGET_SLIDER_HORIZONTAL, Constraint.RANGE_CONSTRAINT,null);
		case String:
			return factory.getConstraintEditor(Param.STRING_PARAM, ParamString.WIDGET_COMBO_ENTRY, Constraint.STRING_CHOICE,null);
		case Toggle:
			return factory.getConstraintEditor(Param.INT16_PARAM, ParamNumber.WIDGET_BUTTON_TOGGLE, Constraint.CHOICE_CONSTRAINT,null);
		}
		return null;
	}

	/**
	 * Insertion is offered only for devices that implement ISaveableDevice.
	 */
	public boolean canInsert(ISelectionAcceptor target) {
		Device device = getDevice(target);
		if(!(device instanceof ISaveableDevice)) return false;
		return true;
	}

	/**
	 * Lets the constraint editor adapt to a new widget hint; ignored when there is no editor.
	 */
	public void updateConstraint(int newHint) {
		if(cEditor!=null) cEditor.updateWidgetHint(newHint);
	}

	public Icon getIcon() {
		return null;
	}

	public String getTypeDescription() {
		return null;
	}

	/**
	 * Caches the category on first use, reusing one already registered under the name or
	 * registering it with an overlay image found relative to ParamInsertHandler.
	 */
	public ToolbarCategories.Category getCategory() {
		if(category==null){
			if(ToolbarCategories.categoryExist(TOOLBAR_CATEGORY_NAME)){
				category = ToolbarCategories.getCategory(TOOLBAR_CATEGORY_NAME);
			}else {
				category = ToolbarCategories.registerCategory(TOOLBAR_CATEGORY_NAME, ParamInsertHandler.class.getResource(TOOLBAR_CATEGORY_OVERLAY_IMAGE_FILE_PATH));
			}
		}
		return category;
	}

	/**
	 * Hash is built from the type alone to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParamWizardInsertHandler other = (ParamWizardInsertHandler) obj;
		if (type != other.type)
			return false;
		return true;
	}

}
