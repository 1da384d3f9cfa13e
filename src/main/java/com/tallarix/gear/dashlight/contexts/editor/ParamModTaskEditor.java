/*
 * Provides a Swing form for editing one script command that sets a device parameter: to a fixed
 * value, by a relative step, to an event property, or to a free script expression. getTaskEditor
 * returns this same instance after init, which resets state and builds a parameter tree model.
 * When given an existing command, init parses it with the two regexes to preselect the parameter
 * and the radio choice. Selecting a tree node runs updateSelection, which builds an entry field
 * suited to the parameter's type and constraint. getScriptResult turns the form back into a
 * command plus an optional subscription fixer, and close caches that result before releasing the
 * tree model.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.ui.editor.AChildWindowParentHelper;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditor;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskResult;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.ComboTree;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.IParamTreeModel;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ParamTreeModelBasicParamInfo;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldChoice;
import com.tallarix.gear.uitools.EntryFieldColorChooser;
import com.tallarix.gear.uitools.EntryFieldSlider;
import com.tallarix.gear.uitools.EntryFieldString;
import com.tallarix.gear.uitools.EntryFieldStringCombo;
import com.tallarix.gear.uitools.EntryFieldTextNumber;
import com.tallarix.swingbean.tree.RestoringJTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * One instance acts as provider, editor and closeable resource at once, so its fields carry state
 * from one init call to the next; init and resetPanel clear that state before each use.
 */
public class ParamModTaskEditor extends AChildWindowParentHelper implements ITaskEditor, ITaskEditorProvider, IMustBeClosed {

	/**
	 * A regular expression for matching decimal numbers
	 */
	private static final String PAT_DEC_NUMBER = "^[0-9]+\\.?[0-9]*$";

	/**
	 * A regular expression for matching hexadecimal numbers, possibly
	 * prefixed by "0x"
	 */
	private static final String PAT_HEX_NUMBER = "^(\\Q0x\\E)?[0-9a-fA-F]+$";
	
	public static final String TYPE_ID = "ogparamset";
	public static final String TYPE_NAME = "Data Modification";

	/**
	 * The pattern to use to match parameter modification commands within scripts. For a match, it must
	 * be the case that group 1 refers to the OIDString of the subject parameter, and group 2 is the element
	 * number, group 3 is the new value.
	 */
	public static String PARAM_SET_PATTERN = "\\Qparams.setValue(\\E" + // params.setValue( 
			"\\Q'\\E?([A-Za-z0-9_\\.]+)\\Q'\\E?" + // 'plug.camera.red'
			"\\Q, \\E([0-9]+)" + // , 0
			"\\Q, \\E(.*)" + // , 64
			"\\Q);\\E?"; // );
	
	/**
	 * Same shape as PARAM_SET_PATTERN, but group 3 holds the signed step that is added to the
	 * current value.
	 */
	public static String PARAM_SET_REL_PATTERN = "\\Qparams.setValueRelative(\\E" + // params.setValueRelative( 
			"\\Q'\\E?([A-Za-z0-9_\\.]+)\\Q'\\E?" + // 'plug.camera.red'
			"\\Q, \\E([0-9]+)" + // , 0
			"\\Q, \\E(.*)" + // , 64
			"\\Q);\\E?"; // );
	
	/**
	 * The literal "setValue(" cannot match a setValueRelative call, because "R" follows "setValue"
	 * there. The absolute pattern can therefore be tried first without swallowing relative
	 * commands.
	 */
	private static Pattern PARAM_SET_OBJ = Pattern.compile(PARAM_SET_PATTERN);
	private static Pattern PARAM_SET_REL_OBJ = Pattern.compile(PARAM_SET_REL_PATTERN);
	
	/**
	 * Resolves the Device behind a context; used for getTaskEditor, getDevice and getParamForOID.
	 */
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();
	/**
	 * Built lazily by createUI; a non-null value marks the UI as already created.
	 */
	private JPanel component = null;
	private ComboTree paramTree;
	private JPanel activeViewHolder;
	/**
	 * The field currently shown for an absolute value; its runtime value type (String, Integer,
	 * Float, Double) decides how restoreValue parses and how getScriptResult formats.
	 */
	private EntryField<?> activeView;
	private JButton paramModButton = null;
	private IStyledElementContext ctx;
	/**
	 * selectedOid and selectedElement name the parameter and array index that every generated
	 * command targets.
	 */
	private ObjectID selectedOid;
	private int selectedElement;
	private JRadioButton radioAbsolute;
	private JRadioButton radioRelative;
	private JRadioButton radioEvent;
	private JRadioButton radioCustom;
	private CommandComboOption[] eventProperties;
	private JComboBox<CommandComboOption> eventPropCombo;
	private JTextField customTextField;
	private JSpinner relativeValue;
	/**
	 * Owned by this editor: it is closed and replaced in init, in the add/edit button handler, in
	 * resetPanel and in cacheResultAndCleanUp.
	 */
	private IParamTreeModel model;
	private JCheckBox subscribeCheckbox;
	/**
	 * Set only by cacheResultAndCleanUp; while non-null, getScriptResult returns it unchanged, so
	 * it stays usable after the model has been closed.
	 */
	private TaskResult cachedTaskResult;

	/**
	 * The editor is offered only for an open context in which a specific product type is active.
	 */
	public boolean isAvailable(IStyledElementContext context) {
		if ((context == null) || (context.isClosed())) {
			return false;
		}
		return context.isProductTypeActive("opengear");
	}

	public String getTypeID() {
		return TYPE_ID;
	}

	public String getTypeName() {
		return TYPE_NAME;
	}

	public ITaskEditor getTaskEditor(IStyledElementContext context, String script, CommandComboOption[] eventProperties) {
		
		// Without a device no editor is returned; in every other case this instance is returned.
		Device dev = contextMatcher.getDevice(context);
		if (dev == null) return null;

		// An existing script is parsed only when it starts with a setValue or setValueRelative
		// call and contains at most one ";", placed at its very end. "a;b" therefore falls through
		// to the empty init below. Short-circuiting means init runs here only when both text
		// checks pass.
		if ((script != null && script.startsWith("params.setValue")) &&
				( (script.indexOf(';') < 0 || (script.indexOf(';') == script.length()-1) ) &&
				(init(context, dev, script, eventProperties)) ) ) {
			return this;					
		}

		// we return always - the edit panel will init to a reasonable state
		init(context, dev, null, eventProperties);
		return this;
	}

	/**
	 * Validates the data in the form before saving. Used by the InputVerifier attached to the component
	 * @return true if the form appears valid, otherwise false
	 */
	protected boolean validateForm() {
		// An empty script field makes the form invalid only while "Set to script" is selected.
		if (radioCustom.isSelected() && customTextField.getText().isEmpty()) {
			return false;
		}
		if (ctx != null && selectedOid != null) {
			BasicParamInfo activeBPI = DefaultParamSource.getParamSource().getBasicParamInfo(ctx, selectedOid);
			if (activeBPI != null) {
				// The value '' (two quote characters) is accepted as a script only for string
				// parameters.
				if (!activeBPI.isStringParameter() && radioCustom.isSelected() && customTextField.getText().equals("\'\'")) {
					return false;
				}
				// For int parameters given as text, "12", "12.5", "0x1F" and "ff" pass the checks,
				// while "-5" and "1e3" match neither pattern and fail.
				if (activeBPI.isIntParameter() && radioAbsolute.isSelected() && activeView != null) {
					Object value = activeView.getValue();
					if (value instanceof String) {
						if (!value.toString().matches(PAT_HEX_NUMBER) && !value.toString().matches(PAT_DEC_NUMBER)) {
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs once per instance; later init calls reuse the same widgets and only refresh models and
	 * state.
	 */
	protected void createUI() {
		if (component != null) {
			return;
		}

		component = new JPanel(new BorderLayout());
		// The verifier ties focus transfer out of the panel to validateForm.
		component.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent input) {
				return validateForm();
			}
		});
				
		// create the parameter tree; wrap it in an icon/text selector
		JTree theTree = new RestoringJTree();
		theTree.setRootVisible(false);
		paramTree = new ComboTree(theTree);
		// Every tree selection change, including those caused by setModel or restoreTreeSelection,
		// rebuilds the value field through updateSelection.
		theTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				updateSelection();
			}			
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Parameter: "), BorderLayout.WEST);
		panel.add(paramTree.getComboControl(), BorderLayout.CENTER);
		component.add(panel, BorderLayout.NORTH);
		activeViewHolder = new JPanel(new BorderLayout());

		subscribeCheckbox = new JCheckBox("Auto-subscribe");
		subscribeCheckbox.setToolTipText("Auto-subscribe to parameters");
		panel.add(subscribeCheckbox, BorderLayout.EAST);
		
		final ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateRadios();
			}
		};

		eventPropCombo = new JComboBox<CommandComboOption>();
		customTextField = new JTextField();
		// The step defaults to 1 and is limited to -1000..1000.
		relativeValue = new JSpinner(new SpinnerNumberModel(1, -1000, 1000, 1));
		radioAbsolute = new JRadioButton("Set to value");
		radioAbsolute.addActionListener(al);
		radioRelative = new JRadioButton("Increment/Decrement value");
		radioRelative.addActionListener(al);
		radioEvent = new JRadioButton("Set to event property");
		radioEvent.addActionListener(al);
		radioCustom = new JRadioButton("Set to script");
		radioCustom.addActionListener(al);
		
		// The group keeps exactly one value mode selected, starting with "Set to value"; each
		// radio's listener then enables only the matching input.
		ButtonGroup bg = new ButtonGroup();
		bg.add(radioAbsolute);
		bg.add(radioRelative);
		bg.add(radioEvent);
		bg.add(radioCustom);
		radioAbsolute.setSelected(true);

		JPanel valueSetPanel = new JPanel(new GridBagLayout());
		AbstractOGLMLEditor.addText(valueSetPanel, "Parameter Value", true);
		AbstractOGLMLEditor.addParameter(valueSetPanel, null, radioAbsolute, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, "", activeViewHolder, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, null, radioRelative, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, "", relativeValue, false, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, null, radioEvent, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, "", eventPropCombo, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, null, radioCustom, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, "Script", customTextField, true, false);
		AbstractOGLMLEditor.addParameter(valueSetPanel, null, new JPanel(), true, true);
		UIUtils.formatInsetJPanel(valueSetPanel);
		component.add(valueSetPanel, BorderLayout.CENTER);
		
		paramModButton = new JButton("Add/Edit Parameters");
		paramModButton.addActionListener(new ActionListener() {

			// The dialog is created on first click and reused afterwards.
			ParamEditorDialog panel = null;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				Device dev = getDevice();
				// Editing is possible only on devices that can be saved, which matches the
				// button's enabled state set in init.
				if (!(dev instanceof ISaveableDevice)) return;

				if (panel == null) panel = new ParamEditorDialog();
				Param<?> p = panel.showUI(ctx, SwingUtilities.getRoot(component), dev, selectedOid);
				if (p != null) {
					// The selection is captured before the model swap and reapplied afterwards, so
					// the tree reselects the same parameter and element if the new model still
					// contains it.
					ObjectID oldOid = selectedOid;
					int oldElem = selectedElement;
					// replace the model with a new one - this ensures that
					// newly added parameters and tasks are reflected accurately.
					// close the model or we leak listeners
					if (model instanceof IMustBeClosed) ((IMustBeClosed) model).close();
					// last null so no filters
					model = new ParamTreeModelBasicParamInfo(ctx, null);
					paramTree.getTree().setModel(model);
					setSelection(oldOid, oldElem);
					restoreTreeSelection();
				}
			}
		});
		component.add(paramModButton, BorderLayout.SOUTH);
	}
		
	/**
	 * Closes and drops the tree model, and clears the cached result, the value field and the
	 * selection, so a reused instance carries nothing over from the previous task.
	 */
	private void resetPanel() {
		if (model instanceof IMustBeClosed) {
			((IMustBeClosed) model).close();
			model = null;
		}

		cachedTaskResult = null;
		activeViewHolder.removeAll();
		activeView = null;
		selectedOid = null;
		selectedElement = 0;		
	}
	
	/**
	 * The order matters: activeView is replaced before restoreValue runs, so the previous field's
	 * value, as text, is parsed into the new field. A change from an int slider showing 5 to
	 * another numeric field keeps 5. Passing null leaves the holder empty.
	 */
	private void setActiveView(EntryField<?> f) {
		activeViewHolder.removeAll();
		Object oldValue = null;
		if (activeView != null) {
			oldValue = activeView.getValue();
		}
		
		activeView = f;
		
		if (oldValue != null) {
			restoreValue(oldValue.toString());
		}

		if (activeView != null) {
			updateRadios();
		}
		
		if (activeView != null) {
			activeViewHolder.add(activeView.getControl(), BorderLayout.CENTER);
		}
	}
	
	/**
	 * Fills eventProperties and ctx, builds the UI if needed, then resets and rebuilds the tree
	 * model. With a script, the parsed OID and element are selected first, so that updateSelection
	 * has created a field before the value is loaded into it. In every path shown here it returns
	 * true.
	 */
	protected boolean init(IStyledElementContext context, final Device dev, String script, CommandComboOption[] eventProperties) {
		this.eventProperties = eventProperties;
		ctx = context;
		createUI();
		
		// ensure we don't leak listeners
		resetPanel();
		
		
		// The event option is usable only when event properties were supplied; otherwise its radio
		// and combo are disabled and emptied.
		if (eventProperties != null && eventProperties.length > 0) {
			radioEvent.setEnabled(true);
			eventPropCombo.setEnabled(radioEvent.isSelected());
			eventPropCombo.setModel(
					new DefaultComboBoxModel<CommandComboOption>(eventProperties));
		} else {
			radioEvent.setEnabled(false);
			eventPropCombo.setEnabled(false);
			eventPropCombo.setModel(
					new DefaultComboBoxModel<CommandComboOption>());
		}
		
		// The add/edit button is enabled only for devices that can be saved.
		paramModButton.setEnabled(dev instanceof ISaveableDevice);
		
		// create the model for the tree
		if (model instanceof IMustBeClosed) {
			((IMustBeClosed) model).close();
		}
		// last null so no filters
		model = new ParamTreeModelBasicParamInfo(ctx, null);
		paramTree.getTree().setModel(model);
		restoreTreeSelection();
		// The combo keeps its own height but takes the tree's preferred width, so the closed
		// control is as wide as the tree.
		paramTree.getComboControl().setPreferredSize(
				new Dimension(paramTree.getTree().getPreferredSize().width,
						paramTree.getComboControl().getPreferredSize().height));
		
		// This needs the new model, because it reads the model's context.
		updateAutoSubscribeCheckbox();
		
		// if we are empty, everything is done
		if (script == null) {
			return true;
		}
		
		// otherwise let's see if we can make some reasonable decisions about this the pre-existing applet command
		Matcher setValueMatcher = PARAM_SET_OBJ.matcher(script);
		Matcher relativeSetValueMatcher = PARAM_SET_REL_OBJ.matcher(script);
		ObjectID oid = null;
		int element = -1;
		String valueStr = null;
		if (setValueMatcher.find()) {
			oid = OIDUtils.getFrom(setValueMatcher.group(1));
			// When the element cannot be parsed, the result depends on StringParseUtils.parseInt.
			element = StringParseUtils.parseInt(setValueMatcher.group(2));
			valueStr = setValueMatcher.group(3);
		} else if (relativeSetValueMatcher.find()) {
			oid = OIDUtils.getFrom(relativeSetValueMatcher.group(1));
			element = StringParseUtils.parseInt(relativeSetValueMatcher.group(2));
			valueStr = relativeSetValueMatcher.group(3);
		} else {
			// A script that neither pattern matches keeps the defaults and only syncs the enabled
			// states.
			updateRadios();
			return true;
		}
		
		// Selecting the tree path fires the selection listener, and updateSelection builds
		// activeView from the parameter's current value.
		setSelection(oid, element);
		restoreTreeSelection();
		
		// Modes are tried in fixed order: relative, then event property, then an absolute value
		// the field can parse, then raw script. The first one that succeeds sets its radio.
		if (!loadScriptAsRelativeTask(script, valueStr)) {
			if (!loadScriptAsEventTask(eventProperties, valueStr)) {
				if (!loadScriptAsAbsoluteTask(valueStr)) {
					loadScriptAsCustomTask(valueStr);
					// strip out the 's
					if (valueStr.startsWith("\'") && valueStr.endsWith("\'")) {
						valueStr = valueStr.substring(1, valueStr.length() - 1);
					}
				}
			}
		}
		
		// fall back to a plain string field when no view was created
		if (activeView == null) {
			setActiveView(new EntryFieldString(-1, valueStr));
		}
				
		updateRadios();
		return true;
	}

	/**
	 * The whole script is matched again, so this succeeds for any setValueRelative command; the
	 * step is parsed from group 3.
	 */
	private boolean loadScriptAsRelativeTask(String script, String valueStr) {
		Matcher relativeMatcher = PARAM_SET_REL_OBJ.matcher(script);
		if (relativeMatcher.find()) {
			radioRelative.setSelected(true);
			relativeValue.setValue(StringParseUtils.parseInt(valueStr));
			return true;
		}
		return false;
	}
	
	private boolean loadScriptAsEventTask(CommandComboOption[] eventProperties, String valueStr) {
		if (eventProperties != null) {
			for (CommandComboOption option: eventProperties) {
				// This is a prefix test, so a value such as an event command followed by further
				// text still selects that option.
				if (valueStr.startsWith(option.getRealCmd())) {
					radioEvent.setSelected(true);
					eventPropCombo.setSelectedItem(option);
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	private boolean loadScriptAsAbsoluteTask(String valueStr) {
		if (restoreValue(valueStr)) {
			radioAbsolute.setSelected(true);
			customTextField.setText("");
			return true;
		}
		return false;
	}
	
	private void loadScriptAsCustomTask(String valueStr) {
		radioCustom.setSelected(true);
		customTextField.setText(valueStr);;
	}
	
	/**
	 * Loads a script value into activeView and reports whether the field accepted it as an
	 * absolute value. For a text field, a quoted value like 'abc' is loaded as abc and returns
	 * true. An unquoted value is still written into the field, but false is returned, so init
	 * treats it as a script.
	 */
	protected boolean restoreValue(String valueStr) {
		if ((activeView == null) || (valueStr == null)) {
			return false;
		}

		Object viewValue = activeView.getValue();
		if (viewValue instanceof String) {
			// if the value starts and ends with ', we have a string
			if (valueStr.startsWith("\'") && valueStr.endsWith("\'")) {
				((EntryField) activeView).setValue(valueStr.substring(1, valueStr.length()-1), true, false);
				return true;
			}
			((EntryField) activeView).setValue(valueStr, true, false);
		} else if (viewValue instanceof Number) {
			Number parsedValue = null;
			// Decimal is tried before hex, so "10" is ten, not sixteen. "1F" fails the decimal
			// check, matches hex, becomes "0x1F" and goes to StringParseUtils.parseInt. For an
			// Integer field, "12.7" parses as 12.7 and is stored as 12.
			if (viewValue instanceof Number && valueStr.matches(PAT_DEC_NUMBER)) {
				parsedValue = Double.parseDouble(valueStr);
			} else if (viewValue instanceof Number && valueStr.matches(PAT_HEX_NUMBER)) {
				if (!valueStr.toLowerCase().startsWith("0x")) valueStr = "0x" + valueStr;
				parsedValue = StringParseUtils.parseInt(valueStr);
			}
			if (parsedValue != null) {
				if (viewValue instanceof Double) {
					((EntryField) activeView).setValue(parsedValue.doubleValue(), true, false);
					return true;
				} else if (viewValue instanceof Integer) {
					((EntryField) activeView).setValue(parsedValue.intValue(), true, false);
					return true;
				} else if (viewValue instanceof Float) {
					((EntryField) activeView).setValue(parsedValue.floatValue(), true, false);
					return true;
				}
			}
		}
		// Any other field value type, or a value that matches neither number pattern, such as "-3"
		// or a script call, is rejected.
		return false;
	}
	
	protected void setSelection(ObjectID oid, int element) {
		selectedOid = oid;
		selectedElement = element;
	}

	/**
	 * Only the absolute field is editable while its radio is selected; each other input is enabled
	 * only with its own radio.
	 */
	protected void updateRadios() {
		if (activeView != null) activeView.setEditable(radioAbsolute.isSelected());
		eventPropCombo.setEnabled(radioEvent.isSelected());
		customTextField.setEnabled(radioCustom.isSelected());
		relativeValue.setEnabled(radioRelative.isSelected());
	}
		
	@SuppressWarnings("cast")
	protected void updateSelection() {
		EntryField<?> ef = null;
		Param<?> param = null;
		int element = 0;
		TreePath path = paramTree.getTree().getSelectionPath();
		BasicParamInfo bpi = null;
		if (path != null) {
			bpi = model.getBasicParamInfo(path);
			// A negative index from the model is clamped to element 0.
			element = Math.max(0, model.getParameterIndex(path));
			if (bpi != null) {
				selectedOid = bpi.getOid();
				selectedElement = element;
				param = DefaultParamSource.getParamSource().getParam(ctx, selectedOid);
			}
		}
		updateAutoSubscribeCheckbox();
		if (param != null) {
			// Int parameters get, in priority order: a choice list for choice constraints, a
			// colour chooser for either colour widget hint, a bounded slider for range
			// constraints, and otherwise a slider over the full int range at the parameter's
			// precision.
			if (param instanceof ParamInt) {
				Integer value = (Integer) param.getValue(element);
				Constraint c = param.getConstraint();
				if (c instanceof ConstraintIntChoice) {
					ef = new EntryFieldChoice(((ConstraintIntChoice)c).getChoices(), value, ctx.getControlFormatter());
				} else if ((param.getWidgetHint().intValue() == ParamNumber.WIDGET_COLOR_CHOOSER) ||
						(param.getWidgetHint().intValue() == ParamNumber.WIDGET_COLOR_CHOOSER_POPUP)) {
					String format = (param.getConfigProperty("w.format"));
					ef = new EntryFieldColorChooser(value, ((ParamInt) param).getPrecisionFieldValue(), true, false, false, true, format);
				} else if (c instanceof ConstraintIntRange) {
					ConstraintIntRange range = (ConstraintIntRange) c;
					ef = new EntryFieldSlider(range, value.doubleValue(), 2, EntryFieldSlider.SpinnerType.Normal, null, true);
				} else {
					ConstraintIntRange range = new ConstraintIntRange((Integer) Integer.MIN_VALUE, (Integer) Integer.MAX_VALUE);
					range.setRealPrecision(((ParamInt) param).getRealPrecision());
					ef = new EntryFieldSlider(range, value.doubleValue(), 2, EntryFieldSlider.SpinnerType.Normal, null, true);
				}
			} else if (param instanceof ParamString) {
				String value = (String) param.getValue(element);
				Constraint c = param.getConstraint();
				if (c instanceof ConstraintStringChoice) {
					ef = new EntryFieldStringCombo(((ConstraintStringChoice) c).getChoices(), ((ParamString) param).getPrecision(), value, false);
				} else {
					ef = new EntryFieldString(-1, value);
				}			
			} else if (param instanceof ParamFloat) {
				Float value = (Float) param.getValue(element);
				Constraint c = param.getConstraint();
				if (c instanceof ConstraintFloatRange) {
					ConstraintFloatRange range = (ConstraintFloatRange) c;
					ef = new EntryFieldSlider(range, value.doubleValue(), 2, EntryFieldSlider.SpinnerType.Normal, null, true);
				} else {
					ConstraintFloatRange range = new ConstraintFloatRange((Float) (-Float.MAX_VALUE), (Float) Float.MAX_VALUE);
					range.setRealPrecision(((ParamFloat) param).getRealPrecision());
					// A slider cannot span the whole float range, so a number field is used, as in
					// ParamEditorNumberRange.
					ef = new EntryFieldTextNumber(range, value.doubleValue());
				}
			}
		} else {
			// Without a loaded Param, only the basic info is known, so int parameters get a
			// full-range slider starting at 0.
			if (bpi != null && bpi.isIntParameter()) {
				ConstraintIntRange range = new ConstraintIntRange((Integer) Integer.MIN_VALUE, (Integer) Integer.MAX_VALUE);
				ef = new EntryFieldSlider(range, 0.0, 2, EntryFieldSlider.SpinnerType.Normal, null, true);
			} else {
				// other types get an empty string field
				ef = new EntryFieldString(-1, "");
			}
		}
		setActiveView(ef);
		if (path != null && bpi != null) {
			// The balloon tip is hidden only once a node that carries parameter info has been
			// chosen.
			paramTree.getBalloonTip().hide();
		}
	}
	
	/**
	 * Requires a non-null model. Both enabled state and checked state follow the context, so any
	 * user change to the box is overwritten on each selection change or init.
	 */
	protected void updateAutoSubscribeCheckbox() {
		IProductRootContext rootContext = model.getContext();
		boolean contextSupportsSubscription = false;
		if (rootContext instanceof DevicePageContext) {
			contextSupportsSubscription = ((DevicePageContext) rootContext).isSupportsSubscription();
		}
		subscribeCheckbox.setEnabled(contextSupportsSubscription);
		subscribeCheckbox.setSelected(contextSupportsSubscription);
	}

	/**
	 * Builds a readable summary of a command, or returns null for null or unmatched scripts. For
	 * example, "params.setValueRelative(x, 2, 5);" becomes "Relative Modify: " plus the parameter
	 * label and " by 5". The parameter name is added before the OID when the device has the Param,
	 * and "[element]" is appended for array parameters or when no basic info exists.
	 */
	public String getDescription(IStyledElementContext context, String script, CommandComboOption[] eventProperties) {
		if (script == null) return null;
		
		boolean relative = false;
		boolean found = false;
		Matcher match = PARAM_SET_OBJ.matcher(script);
		found = match.find();
		if (!found) {
			match = PARAM_SET_REL_OBJ.matcher(script);
			found = match.find();
			// This flag is set before the second match is known; it only affects output when that
			// match succeeds.
			relative = true;
		}
		if (found) {
			String typeStr = "Modify Data: ";
			if (relative) {
				typeStr = "Relative Modify: ";
			}
			String paramName = null;
			ObjectID oid = OIDUtils.getFrom(match.group(1));
			if (oid != null) {
				Param<?> p = getParamForOID(context, oid);
				if (p != null) {
					paramName = p.getName() + " (" + oid.toString() + ")";
				}
				if (paramName == null) {
					paramName = oid.toString();
				}
				int element = StringParseUtils.parseInt(match.group(2));
				BasicParamInfo bpi = DefaultParamSource.getParamSource().getBasicParamInfo(context, oid);
				if ((bpi != null && bpi.isArrayParameter()) || (bpi == null)) {
					paramName += "[" + element+ "]";
				}

				String valueStr = match.group(3);
				// The quotes are stripped only when the value both starts and ends with one.
				if (valueStr.length() > 1 && valueStr.startsWith("\'") && valueStr.endsWith("\'")) {
					valueStr = valueStr.substring(1, valueStr.length() - 1);
				}

				// convert int params with int choice constraints to string...
				if (!relative && p instanceof ParamInt && (p.getConstraint() instanceof ConstraintIntChoice)) {
					// Only plain digits are converted. "3" becomes the choice's string in quotes,
					// while "0x3" or an expression is left as written.
					if (valueStr.matches("^\\d+$")) {
						valueStr = "'" +
							((ConstraintIntChoice) p.getConstraint()).getStringOf(
									StringParseUtils.parseInt(valueStr)) + "'";
					}
				}
				
				// A value that starts with an event property's command is shown by that option's
				// display name instead.
				if (eventProperties != null) {
					for (CommandComboOption option: eventProperties) {
						if (valueStr.startsWith(option.getRealCmd())) {
							valueStr = option.getCmdName();
							break;
						}
					}
				}
				
				return typeStr + paramName + (relative ? " by " : " to ") + valueStr;
			}
		}
		
		return null;
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * Builds the command for the selected mode, or returns null when no field or parameter is
	 * selected or the chosen mode yields no value.
	 */
	public TaskResult getScriptResult() {
		if (cachedTaskResult != null) return cachedTaskResult;
		
		if (activeView == null || selectedOid == null) {
			return null;
		}
		
		String script = null;
		if (radioAbsolute.isSelected()) {
			Object retObj = activeView.getValue();
			String paramValue = null;
			BasicParamInfo bpi = DefaultParamSource.getParamSource().getBasicParamInfo(ctx, selectedOid);
			// Text is inserted bare for numeric parameters and in single quotes otherwise. With no
			// basic info, text yields no command.
			if (retObj instanceof String) {
				if (bpi != null) {
					if (bpi.isNumericParameter()) {
						paramValue = (String) retObj;
					} else {
						// wrap in ' chars
						paramValue = "'" + (String) retObj + "'";
					}
				}
			} else if (retObj instanceof Number) {
				// Number values are narrowed to the parameter's type. A slider's Double 12.0 on an
				// int parameter gives "params.setValue(<oid>, 0, 12);", with the OID formatted by
				// toOGScriptString.
				if (bpi != null && bpi.isIntParameter()) {
					paramValue = String.valueOf(((Number) retObj).intValue());
				} else if (bpi != null && bpi.isFloatParameter()) {
					paramValue = String.valueOf(((Number) retObj).floatValue());
				} else {
					paramValue = retObj.toString();
				}
			}
			if (paramValue != null) {
				script = "params." + "setValue("
						+ selectedOid.toOGScriptString() + ", "
						+ selectedElement + ", "
						+ paramValue
						+ ");";
			}
		} else if (radioEvent.isSelected()) {
			if (eventPropCombo.getSelectedItem() instanceof CommandComboOption) {
				script = "params." + "setValue("
						+ selectedOid.toOGScriptString() + ", "
						+ selectedElement + ", "
						+ ((CommandComboOption) eventPropCombo.getSelectedItem()).getRealCmd()
						+ ");";				
			}
		} else if (radioRelative.isSelected()) {
			// The spinner step is written as a signed integer, for example setValueRelative(<oid>,
			// 0, -3).
			int change = ((Number)relativeValue.getValue()).intValue();
			script = "params." + "setValueRelative("
					+ selectedOid.toOGScriptString() + ", "
					+ selectedElement + ", "
					+ change
					+ ");";
		} else if (radioCustom.isSelected()) {
			// The script text is inserted verbatim, so any quoting is up to the user.
			script = "params." + "setValue("
					+ selectedOid.toOGScriptString() + ", "
					+ selectedElement + ", "
					+ customTextField.getText()
					+ ");";
		}
		
		if (script == null) return null;
		
		Collection<IReplacementFixer> additionalReplacementFixers = new ArrayList<IReplacementFixer>();
		// With auto-subscribe checked, a fixer is attached that maps the model's context ID to a
		// one-item list holding the selected OID's string form.
		if (subscribeCheckbox.isSelected()) {
			String contextId = model.getContextID();
			String oidToAdd =  selectedOid.toString();
			if (contextId != null && oidToAdd != null) {
				HashMap<String, ArrayList<String>> deviceAndParamsToAdd = new HashMap<String, ArrayList<String>>();
				ArrayList<String> paramsToAdd = new ArrayList<String>();
				paramsToAdd.add(oidToAdd);
				deviceAndParamsToAdd.put(contextId, paramsToAdd);
				additionalReplacementFixers.add(
						new SubscriptionTaskReplacementFixer(deviceAndParamsToAdd));
			}
		}
		return new TaskResult(TaskResult.ResultType.OGScript, getTypeID(), script, getDescription(ctx, script, eventProperties), false,
				additionalReplacementFixers);
	}

	/**
	 * Requires a non-null model. When the selected OID and element have a tree path, it is
	 * selected and returned. Otherwise the combo label shows "oid[element]", or a blank when
	 * nothing is selected, and any stale tree selection is cleared, which runs updateSelection.
	 */
	public TreePath restoreTreeSelection() {
		TreePath selection = model.getPathTo(selectedOid, selectedElement);
		if (selection != null) {
			paramTree.getTree().setSelectionPath(selection);
			return selection;
		} else {
			if (selectedOid != null) {
				paramTree.getLabel().setText(selectedOid.toString() + "[" + selectedElement + "]");
			} else {
				paramTree.getLabel().setText(" ");
			}
		}
		if (paramTree.getTree().getSelectionPath() != null) {
			paramTree.getTree().setSelectionPath(null);
		}
		return null;
	}
	
	/**
	 * @return The device that is handling this context
	 */
	public Device getDevice() {
		return contextMatcher.getDevice(ctx);
	}
	
	/**
	 * Gets the Param object for the supplied ObjectID
	 * @param oid The ObjectID of the param to fetch
	 * @return The Param, or null if not found
	 */
	public Param<?> getParamForOID(IStyledElementContext context, ObjectID oid) {
		// Looks the parameter up in the device's own table, so it is null when the context has no
		// device or the device has no table.
		Device dev = contextMatcher.getDevice(context);
		if (dev != null) {
			ParamTable params = dev.getParams();
			if (params != null) {
				return params.get(oid);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getTypeName();
	}

	@Override
	public void close() {
		if (validateForm()) {
			cacheResultAndCleanUp();
		}
	}

	/**
	 * getScriptResult must run before the model closes, because it reads the model's context ID.
	 * The cache and close happen only when the model is closeable.
	 */
	private void cacheResultAndCleanUp() {
		if (model instanceof IMustBeClosed) {
			cachedTaskResult = getScriptResult();
			((IMustBeClosed) model).close();
			model = null;
		}		
	}
}
