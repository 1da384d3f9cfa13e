/*
 * Builds Swing editors that let a user view and change the value constraint (range, choice list or
 * alarm table) attached to a parameter. The first two factory methods choose an editor from the
 * class of an existing constraint, falling back to a numeric type code and the parameter type; the
 * third builds a combo box of named constraints taken from a styled-element context. Each editor
 * keeps the constraint it was created with, builds its widgets when getComponent is called, and
 * turns the widget contents back into a new constraint in getConstraint. getComponent must
 * therefore run before getConstraint and setEnabled, and before updateWidgetHint on the two range
 * editors, because all of these read widgets that only createUI makes.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.oglml.utils.ObjectChoice;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.style.elementfactories.ConstraintElementFactory;
import com.tallarix.swingbean.table.SimpleStringTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Utilities for editing Ross Engine Constraint objects.
 *
 */
public class ConstraintEditorFactory {
    /** Shared instance for a {@link ConstraintEditorFactory}. */
    private static ConstraintEditorFactory shared;
    
    /**
     * Get the shared instance of a {@link ConstraintEditorFactory}. This returns
     * the same instance each time for easier lookup but can be instantiated
     * as usual if different behaviour is required.
     * @return shared instance of {@link ConstraintEditorFactory}, never null.
     */
    public static ConstraintEditorFactory getInstance() {
        // The instance is created on first request and then reused; the implicit public
        // constructor still allows separate instances.
        if (shared == null) {
            shared = new ConstraintEditorFactory();
        }
        return shared;
    }
    
    /**
     * Generate an editor for constraints based on a parameter type and widget
     * hint to determine which kinds of constraints are relevant.
     * @param paramType parameter data type
     * @param widgetHint widget hint indicating how the destination data is
     *  to be edited.
     * @param currentConstraint current constraint to display in the UI
     * @return constraint editor for the specified data type and widget hint,
     *  null if no editor applies.
     */
    public IConstraintEditor getConstraintEditor(int paramType, int widgetHint, Constraint currentConstraint) {
        // With no constraint the code becomes Constraint.UNCONSTRAINED, so the overload below
        // decides from that code and the parameter type alone.
        int constraintType = Constraint.UNCONSTRAINED;
        if (currentConstraint != null) {
            constraintType = currentConstraint.getType();
        }
        return getConstraintEditor(paramType, widgetHint, constraintType, currentConstraint);
    }
    
    /**
     * Pick an editor from the class of the current constraint or, if there is
     * none, from the constraint type code.
     * @param paramType parameter data type
     * @param widgetHint widget hint indicating how the data is to be edited
     * @param constraintType constraint type code
     * @param currentConstraint current constraint to display in the UI, may be null
     * @return constraint editor, null if no editor applies.
     */
    public IConstraintEditor getConstraintEditor(int paramType, int widgetHint, int constraintType, Constraint currentConstraint) {
        // range types 1 and 5 get a float range editor for parameter types 6 and 16
        if (currentConstraint instanceof ConstraintIntChoice || constraintType == Constraint.CHOICE_CONSTRAINT || constraintType == Constraint.CHOICE_LONG_CONSTRAINT) {
            // The branches are tested in order and the first match wins. When currentConstraint is
            // null the cast still succeeds with null, so the editor starts from its own defaults.
            // Plain and long choice codes both reach this integer-choice editor with string values
            // turned off.
            return new ConstraintEditorChoice((ConstraintIntChoice)currentConstraint, widgetHint, false);
        } else if (currentConstraint instanceof ConstraintStringStringChoice || constraintType == Constraint.STRING_STRING_CHOICE) {
            // Passing true makes the editor keep each value as text instead of parsing it as an
            // integer.
            return new ConstraintEditorChoice((ConstraintStringStringChoice)currentConstraint, widgetHint, true);
        } else if (currentConstraint instanceof ConstraintFloatRange || ((constraintType == Constraint.RANGE_CONSTRAINT || constraintType == Constraint.RANGE_STEP_SIZE_CONSTRAINT) && (paramType == Param.FLOAT32_PARAM || paramType == Param.FLOAT32_ARRAY_PARAM))) {
            return new ConstraintEditorFloatRange(widgetHint, (ConstraintFloatRange)currentConstraint);
        } else if (currentConstraint instanceof ConstraintIntRange || constraintType == Constraint.RANGE_CONSTRAINT || constraintType == Constraint.RANGE_STEP_SIZE_CONSTRAINT) {
            // A range code only gets this far when the float test above failed, so every parameter
            // type other than the two float types gets the integer range editor.
            return new ConstraintEditorIntRange(paramType, widgetHint, (ConstraintIntRange)currentConstraint);
        } else if (currentConstraint instanceof AlarmTable || constraintType == Constraint.ALARM_TABLE) {
            return new ConstraintEditorAlarmTable(paramType, widgetHint, (AlarmTable)currentConstraint);
        } else if (currentConstraint instanceof ConstraintStringChoice || constraintType == Constraint.STRING_CHOICE) {
            return new ConstraintEditorStringChoice(widgetHint, (ConstraintStringChoice)currentConstraint);
        }
        // Returned when neither the constraint's class nor the type code matches any branch.
        return null;
    }
    
    /**
     * Method to obtain a widget that displays all available constraints, indexed
     * by name.
     * @param ctx context that defines the allowed constraints, per {@link ConstraintElementFactory}.
     * @param paramType Styled-specified parameter type.
     * @param currentConstraintID current constraint ID, if null, the method may return an 
     *  empty editor.
     * @return GUI component that allows editing a single constraint, may be the
     *  empty field, never null.
     */
    public JComboBox getConstraintEditor(IStyledElementContext ctx, int paramType, String currentConstraintID) {
        Object selection = null;
        // The lookup may yield null, and that case falls through to an empty model below.
        Map<String, Constraint> cMap = ConstraintElementFactory.getConstraintTable(ctx);
        DefaultComboBoxModel model = null;
        if (cMap != null) {
            // Builds one ObjectChoice per table entry, in the map's iteration order. The first
            // entry whose name equals currentConstraintID becomes the selection.
            ObjectChoice[] options = new ObjectChoice[cMap.size()];
            int i = 0;
            for (Map.Entry<String, Constraint> entry : cMap.entrySet()) {
                options[i] = new ObjectChoice(entry.getKey(), entry.getValue());
                if (selection == null && options[i].getName().equals(currentConstraintID)) {
                    selection = options[i];
                }
                ++i;
            }
            model = new DefaultComboBoxModel(options);
        } else {
            model = new DefaultComboBoxModel();
        }
        // An ID that is absent from the table, or given when there is no table at all, is appended
        // as an ObjectChoice holding a null constraint. For example, the ID "gainRange" with no
        // matching entry adds a final item named "gainRange" and selects it.
        if (currentConstraintID != null && (cMap == null || !cMap.containsKey(currentConstraintID))) {
            selection = new ObjectChoice(currentConstraintID, null);
            model.addElement(selection);
        }
        JComboBox combo = new JComboBox(model);
        // With a null ID no item was picked above, so null is passed here.
        combo.setSelectedItem(selection);
        return combo;
    }
    
    /**
     * SpinnerNumberModel rejects a starting value outside its bounds with
     * IllegalArgumentException. This subclass clamps the value into [minimum, maximum] first. For
     * example, a value of 40000 with 16-bit bounds starts at 32767, and -5 with a minimum of 1
     * starts at 1. The step size is passed through unchanged.
     */
    public static class CorrectingSpinnerModel extends SpinnerNumberModel {
        private static final long serialVersionUID = 4294934861450002566L;

        public CorrectingSpinnerModel(int value, int minimum, int maximum, int stepSize) {
            super(value < minimum ? minimum : value > maximum ? maximum : value, minimum, maximum, stepSize);
        }
    }

    /**
     * Edits an integer range with a step size using three spinners, plus a loop checkbox that only
     * takes effect for the touch wheel. Without a constraint it starts at 0 to 100 with step 1.
     */
    public static class ConstraintEditorIntRange implements IConstraintEditor {
        private ConstraintIntRange currentConstraint;
        private int paramType;
        private int widget;
        private JSpinner minValS;
        private JSpinner maxValS;
        private JSpinner stepSizeS;
        private JCheckBox loopCheckBox;
        private JPanel panel;

        private boolean enabled = true;
        public ConstraintEditorIntRange(int paramType, int widget, ConstraintIntRange currentConstraint) {
            this.widget = widget;
            this.paramType = paramType;
            this.currentConstraint = currentConstraint;
        }
        
        /**
         * There is no guard against a second build, so every getComponent call replaces all the
         * widgets with fresh ones seeded from currentConstraint. Edits made in the earlier widgets
         * are lost, and getConstraint reads the newest set.
         */
        protected void createUI() {
            // parameter types 2 and 12 are limited to a 16-bit range
            int minVal = (paramType == Param.INT16_ARRAY_PARAM || paramType == Param.INT16_PARAM) ? Short.MIN_VALUE : Integer.MIN_VALUE;
            int maxVal = (paramType == Param.INT16_ARRAY_PARAM || paramType == Param.INT16_PARAM) ? Short.MAX_VALUE : Integer.MAX_VALUE;
            int startingMin = 0;
            int startingStep = 1;
            int startingMax = 100;

            loopCheckBox = new JCheckBox("Loop (Touch Wheel Only)");
            loopCheckBox.setSelected(false);
            // widget hint 27 is the touch wheel
            loopCheckBox.setEnabled(this.widget == ParamNumber.WIDGET_TOUCH_WHEEL);
            
            // Number values are truncated by intValue. The loop box starts ticked only when it is
            // enabled and both stored bounds equal their display bounds.
            if (currentConstraint != null) {
                startingMin = currentConstraint.getMinval().intValue();
                startingMax = currentConstraint.getMaxval().intValue();
                startingStep = currentConstraint.getStepSize().intValue();
                if (loopCheckBox.isEnabled()) {
                    loopCheckBox.setSelected(currentConstraint.getMinval().equals(currentConstraint.getMinDisplay())
                        && currentConstraint.getMaxval().equals(currentConstraint.getMaxDisplay()));
                }
            }

            // The step spinner is limited to 1..10000, so a stored step of 0 is shown as 1.
            stepSizeS = new JSpinner(new CorrectingSpinnerModel(startingStep, 1, 10000, 1));
            // Minimum and maximum share the bounds chosen above from the parameter width.
            minValS = new JSpinner(new CorrectingSpinnerModel(startingMin, minVal, maxVal, 1));
            maxValS = new JSpinner(
                new CorrectingSpinnerModel(startingMax, minVal, maxVal, 1));

            this.panel = new JPanel();
            AbstractOGLMLEditor.addText(panel, "Range Constraints", true);
            AbstractOGLMLEditor.addParameter(panel, "Minimum:", minValS, true, false);
            AbstractOGLMLEditor.addParameter(panel, "Maximum:", maxValS, true, false);
            AbstractOGLMLEditor.addParameter(panel, "Step Size:", stepSizeS, true, false);
            AbstractOGLMLEditor.addParameter(panel, "", loopCheckBox, true, false);
        }
        
        public Component getComponent() {
            createUI();
            return panel;
        }

        /**
         * Returns null when the minimum is not strictly below the maximum, for example 50 and 50.
         * The display bounds normally equal the value bounds. Only an enabled but unticked loop
         * box shifts both of them up by one, so 0..100 on an unlooped touch wheel gives display
         * bounds 1..101. A widget other than the touch wheel keeps them equal whatever the box
         * shows.
         */
        public Constraint getConstraint() {
            int minVal = ((Number)minValS.getValue()).intValue();
            int maxVal = ((Number)maxValS.getValue()).intValue();
            if (minVal >= maxVal) return null;
            
            int minDisplay = minVal;
            int maxDisplay = maxVal;
            if (loopCheckBox.isEnabled() && !loopCheckBox.isSelected()) {
                ++minDisplay;
                ++maxDisplay;
            }
            return new ConstraintIntRange(minVal, maxVal, minDisplay, maxDisplay,
                ((Number)stepSizeS.getValue()).intValue());
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * The loop box is left alone here; its enabled state follows only the widget hint.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            minValS.setEnabled(enabled);
            maxValS.setEnabled(enabled);
            stepSizeS.setEnabled(enabled);
        }

        @Override
        public void updateWidgetHint(int hint) {
            widget = hint;
            loopCheckBox.setEnabled(this.widget == ParamNumber.WIDGET_TOUCH_WHEEL);
            
            if (currentConstraint != null) {
                loopCheckBox.setSelected(currentConstraint.getMinval().equals(currentConstraint.getMinDisplay())
                    && currentConstraint.getMaxval().equals(currentConstraint.getMaxDisplay()));
            }
        }

        @Override
        public int getDestinationType() {
            // Always reports the step-size range code, even when the editor was chosen for a plain
            // range code.
            return Constraint.RANGE_STEP_SIZE_CONSTRAINT;
        }
        
        @Override
        public int getCurrentWidget() {
            return widget;
        }
    }
    
    /**
     * Float counterpart of the integer range editor. It uses free-text fields instead of spinners,
     * so there are no bounds on input until getConstraint parses it. Without a constraint it
     * starts at 0.0 to 100.0 with step 1.0.
     */
    public static class ConstraintEditorFloatRange implements IConstraintEditor {
        private ConstraintFloatRange currentConstraint;
        private int widget;
        private JTextField minValS;
        private JTextField maxValS;
        private JTextField stepSizeS;
        private JCheckBox loopCheckBox;
        private JPanel panel;
        private boolean enabled = true;
        
        public ConstraintEditorFloatRange(int widget, ConstraintFloatRange currentConstraint) {
            this.widget = widget;
            this.currentConstraint = currentConstraint;
        }
        
        /**
         * Like the integer editor, this rebuilds every widget on each getComponent call.
         */
        protected void createUI() {
            float startingMin = 0;
            float startingStep = 1;   
            float startingMax = 100;

            loopCheckBox = new JCheckBox("Loop (Touch Wheel Only)");
            loopCheckBox.setSelected(false);
            loopCheckBox.setEnabled(this.widget == ParamNumber.WIDGET_TOUCH_WHEEL);
            
            if (currentConstraint != null) {
                startingMin = currentConstraint.getMinval().floatValue();
                startingMax = currentConstraint.getMaxval().floatValue();
                startingStep = currentConstraint.getStepSize().floatValue();
                if (loopCheckBox.isEnabled()) {
                    loopCheckBox.setSelected(currentConstraint.getMinval().equals(currentConstraint.getMinDisplay())
                        && currentConstraint.getMaxval().equals(currentConstraint.getMaxDisplay()));
                }
            }

            // String.valueOf prints floats in Java's usual form, so the defaults appear as "1.0",
            // "0.0" and "100.0".
            stepSizeS = new JTextField(String.valueOf(startingStep));
            minValS = new JTextField(String.valueOf(startingMin));
            maxValS = new JTextField(
                    String.valueOf(startingMax));

            this.panel = new JPanel();
            AbstractOGLMLEditor.addText(panel, "Range Constraints", true);
            AbstractOGLMLEditor.addParameter(panel, "Minimum:", minValS, true, false);
            AbstractOGLMLEditor.addParameter(panel, "Maximum:", maxValS, true, false);
            AbstractOGLMLEditor.addParameter(panel, "Step Size:", stepSizeS, true, false);
            AbstractOGLMLEditor.addParameter(panel, "", loopCheckBox, true, false);
        }
        
        public Component getComponent() {
            createUI();
            return panel;
        }

        public Constraint getConstraint() {
            // Float.parseFloat throws NumberFormatException on text that is not a number, and an
            // empty field is included; that exception reaches the caller.
            float minVal = Float.parseFloat(minValS.getText());
            float maxVal = Float.parseFloat(maxValS.getText());
            if (minVal >= maxVal) return null;
            
            float minDisplay = minVal;
            float maxDisplay = maxVal;
            // Loop handling matches the integer editor. Unlooped touch-wheel bounds 0.5..2.5 give
            // display bounds 1.5..3.5.
            if (loopCheckBox.isEnabled() && !loopCheckBox.isSelected()) {
                ++minDisplay;
                ++maxDisplay;
            }
            // The precision is carried over from the original constraint, or is 0 when there was
            // none. This editor offers no field for changing it.
            int precision = 0;
            
            if (currentConstraint != null) {
                precision = currentConstraint.getRealPrecision();
            }
            
            // The step text is parsed only here, after the range check, so a bad step is reported
            // only when the range is valid.
            return new ConstraintFloatRange(minVal, maxVal, minDisplay, maxDisplay,
                Float.parseFloat(stepSizeS.getText()), precision);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            minValS.setEnabled(enabled);
            maxValS.setEnabled(enabled);
            stepSizeS.setEnabled(enabled);
        }

        @Override
        public void updateWidgetHint(int hint) {
            // Same contract as the integer editor: createUI must already have run, and the loop
            // tick is reset from currentConstraint.
            widget = hint;
            loopCheckBox.setEnabled(this.widget == ParamNumber.WIDGET_TOUCH_WHEEL);
            
            if (currentConstraint != null) {
                loopCheckBox.setSelected(currentConstraint.getMinval().equals(currentConstraint.getMinDisplay())
                    && currentConstraint.getMaxval().equals(currentConstraint.getMaxDisplay()));
            }
        }

        @Override
        public int getDestinationType() {
            return Constraint.RANGE_STEP_SIZE_CONSTRAINT;
        }
        
        @Override
        public int getCurrentWidget() {
            return widget;
        }
    }
    
    /**
     * Edits a list of value/name pairs in a two-column table, for either integer or string values.
     * Boolean mode is off at construction and is switched on only by updateWidgetHint. It must be
     * set before the first getComponent to seed the False/True rows and to take effect in the row
     * limits at all.
     */
    public static class ConstraintEditorChoice implements IConstraintEditor {
        private Constraint currentConstraint;
        boolean booleanChoice;
        private JPanel panel;
        SimpleStringTable table;
        private JScrollPane jsp;
        private boolean enabled = true;
        private int widget;
        private boolean allowString;

        public ConstraintEditorChoice(Constraint currentConstraint, int widgetHint, boolean string) {
            this.allowString = string;
            this.currentConstraint = currentConstraint;
            booleanChoice = false;
            widget = widgetHint;
        }

        private void createUI() {
            // The table is built only once, so edits survive repeated getComponent calls. Later
            // hint changes do not reseed the rows.
            if (panel != null) return;

            panel = new JPanel(new BorderLayout());
            // a boolean choice allows inserting only up to two rows and deleting only beyond two
            table = new SimpleStringTable() {
                @Override
                public boolean isInsertAllowed() {
                    // The test reduces to !booleanChoice || rowCount < 2. The isHasDelete override
                    // below likewise reduces to !booleanChoice || rowCount > 2. Both read the
                    // outer table field, which refers to this same object once it has been
                    // assigned.
                    return !(booleanChoice && (!booleanChoice || ConstraintEditorChoice.this.table.getTable().getRowCount() >= 2));
                }
                
                public boolean isHasDelete() {
                    return !(booleanChoice && (!booleanChoice || ConstraintEditorChoice.this.table.getTable().getRowCount() <= 2));
                }
            };
            String[] columnNames = new String[] { "Value", "Name" };
            Collection<Object[]> choices = new LinkedList<Object[]>();
            // Integer choices show their numeric value and string-valued choices their value
            // string. A constraint of any other class leaves the table empty.
            if (currentConstraint != null) {
                NamedChoice[] choiceValues = (null);
                if (currentConstraint instanceof ConstraintIntChoice) {
                    choiceValues = ((ConstraintIntChoice)currentConstraint).getChoices();
                    for (NamedChoice choice : choiceValues) {
                        choices.add(new Object[] { choice.getValue(), String.valueOf(choice.getName()) });
                    }
                } else if (currentConstraint instanceof ConstraintStringStringChoice) {
                    choiceValues = ((ConstraintStringStringChoice)currentConstraint).getChoices();
                    for (NamedChoice choice : choiceValues) {
                        choices.add(new Object[] { choice.getValueString(), String.valueOf(choice.getName()) });
                    }                    
                }
            } else if (booleanChoice) {
                choices.add(new Object[] { 0, String.valueOf("False") });
                choices.add(new Object[] { 1, String.valueOf("True") });
            }
            table.setValues(columnNames,  choices.toArray(new Object[choices.size()][]));
            // Column 1 is the Name column and also the last column, so the auto-resize mode acts
            // on it while it stays capped at 100 pixels.
            table.getTable().getColumnModel().getColumn(1).setPreferredWidth(100);
            table.getTable().getColumnModel().getColumn(1).setMaxWidth(100);
            table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            jsp = new JScrollPane(table.getTable());
            jsp.setPreferredSize(new Dimension(300, 150));
            UIUtils.formatInsetJPanel(jsp);
            panel.add(jsp);
            panel.putClientProperty("HasVFill", Boolean.TRUE);
        }
        
        public Component getComponent() {
            createUI();
            return panel;
        }

        /**
         * Rebuilds choices from the table rows in order. A row is skipped when it has fewer than
         * two cells or a null value, or, in integer mode, when the value fails to parse.
         */
        public Constraint getConstraint() {
            String[][] values = table.getValues();
            if (values == null) return null;
            
            Collection<NamedChoice> choices = new LinkedList<NamedChoice>();
            for (String[] choiceStrs : values) {
                if (choiceStrs.length < 2) continue;
                String valueStr = choiceStrs[0];
                String nameStr = choiceStrs [1];
                if (valueStr == null) continue;
                
                try {
                    // A name containing the two characters backslash and n, after the first
                    // position and with no '<', becomes centred multi-line HTML. For example,
                    // "On\nOff" becomes "<html><center>On<br/>Off</center></html>". A name
                    // starting with that sequence, or one already containing '<', is left as
                    // typed.
                    if (nameStr != null && (nameStr.indexOf('<') < 0) && nameStr.indexOf("\\n") > 0) {
                        StringBuilder sb = new StringBuilder("<html><center>");
                        sb.append(nameStr.replace("\\n", "<br/>"));
                        sb.append("</center></html>");
                        nameStr = sb.toString();
                    }

                    if (allowString) {
                        choices.add(new NamedChoice(valueStr, nameStr));
                    } else {
                        // StringParseUtils.parseInt signals bad text with NumberFormatException,
                        // which is caught below and simply drops that row.
                        int realVal = StringParseUtils.parseInt(valueStr);
                        choices.add(new NamedChoice(realVal, nameStr));
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
            }

            Constraint retConstraint = null;
            if (allowString) {
                // In string mode a boolean choice needs an even number of rows, or the result is
                // null. An empty table counts as even and yields an empty constraint.
                if (!booleanChoice || (choices.size() % 2) == 0) {
                    retConstraint = new ConstraintStringStringChoice(choices.toArray(new NamedChoice[choices.size()]), booleanChoice);
                }
            } else {
                // Integer mode accepts any row count when not boolean. In boolean mode it needs an
                // even count, or exactly one row when the widget is one of the two button-prompt
                // kinds. For example, three rows with a checkbox widget give null, and one row
                // with a prompt button is accepted.
                if (!booleanChoice || ((choices.size() % 2) == 0) || (choices.size() == 1 && (this.widget == ParamNumber.WIDGET_BUTTON_PROMPT || this.widget == ParamNumber.WIDGET_BUTTON_NO_PROMPT))) {
                    retConstraint = new ConstraintIntChoice(choices.toArray(new NamedChoice[choices.size()]));
                }
            }
            // When the rebuilt constraint equals the original, the original object is returned
            // instead of the new one.
            if (retConstraint != null && currentConstraint != null && retConstraint.equals(currentConstraint)) {
                return currentConstraint;
            }
            return retConstraint;
        }
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Needs the table built by createUI.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            table.getTable().setEnabled(enabled);
            table.getTable().repaint();
        }
        
        /**
         * Toggle button, checkbox and both prompt-button hints switch on boolean mode. This
         * changes the row limits and the validation in getConstraint, but not rows already in the
         * table.
         */
        public void updateWidgetHint(int widgetHint) {
            this.widget = widgetHint;
            this.booleanChoice = (widgetHint == ParamNumber.WIDGET_BUTTON_TOGGLE || widgetHint == ParamNumber.WIDGET_CHECKBOX || widgetHint == ParamNumber.WIDGET_BUTTON_PROMPT || widgetHint == ParamNumber.WIDGET_BUTTON_NO_PROMPT);
        }

        @Override
        public int getDestinationType() {
            // Reports the plain choice code for every instance, including long-choice and
            // string-valued editing.
            return Constraint.CHOICE_CONSTRAINT;
        }
        
        public int getCurrentWidget() {
            return widget;
        }
    }
    
    /**
     * Edits a single-column list of strings. The widget hint is only stored and reported back; it
     * changes nothing in the editor.
     */
    public static class ConstraintEditorStringChoice implements IConstraintEditor {
        private int widgetHint;
        private ConstraintStringChoice currentConstraint;
        private JPanel panel;
        private SimpleStringTable table;
        private JScrollPane jsp;
        private boolean enabled = true;

        public ConstraintEditorStringChoice(int widgetHint, ConstraintStringChoice currentConstraint) {
            this.widgetHint = widgetHint;
            this.currentConstraint = currentConstraint;
        }

        private void createUI() {
            // Built once, so edits are kept across getComponent calls.
            if (panel != null) return;

            panel = new JPanel(new BorderLayout());
            table = new SimpleStringTable();
            if (currentConstraint != null) {
                table.setValues("Value", currentConstraint.getChoices());
            } else {
                // With no constraint the table starts with no rows.
                table.setValues("Value", null);                
            }

            jsp = new JScrollPane(table.getTable());
            jsp.setPreferredSize(new Dimension(300, 150));
            UIUtils.formatInsetJPanel(jsp);
            panel.add(jsp);
            panel.putClientProperty("HasVFill", Boolean.TRUE);
        }
        
        public Component getComponent() {
            createUI();
            return panel;
        }

        public Constraint getConstraint() {
            String[] choices = table.getSimpleValues();
            // An empty table yields null rather than a constraint with no choices.
            if (choices ==null || choices.length <= 0) return null;
            for (int i=0; i<choices.length; ++i) {
                String nameStr = choices[i];
                // This applies the same backslash-n to HTML conversion as the value/name editor,
                // writing the result back into the array before the constraint is made.
                if (nameStr != null && (nameStr.indexOf('<') < 0) && nameStr.indexOf("\\n") > 0) {
                    StringBuilder sb = new StringBuilder("<html><center>");
                    sb.append(nameStr.replace("\\n", "<br/>"));
                    sb.append("</center></html>");
                    choices[i] = sb.toString();
                }
            }
            return new ConstraintStringChoice(choices);
        }
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            table.getTable().setEnabled(enabled);
            table.getTable().repaint();
        }
        
        public void updateWidgetHint(int widgetHint) {
            this.widgetHint = widgetHint;
        }
        
        @Override
        public int getDestinationType() {
            return Constraint.STRING_CHOICE;
        }
        
        public int getCurrentWidget() {
            return widgetHint;
        }
    }
    
    /**
     * Edits an alarm table with one row per alarm: bit number, severity and message. The severity
     * column draws its labels from a fixed list, and getConstraint maps those labels back to Alarm
     * severity codes.
     */
    public static class ConstraintEditorAlarmTable implements IConstraintEditor {
        private AlarmTable currentConstraint;
        private JPanel panel;
        private SimpleStringTable table;
        private JScrollPane jsp;
        private boolean enabled = true;
        private int widget;

        public ConstraintEditorAlarmTable(int paramType, int widgetHint, AlarmTable currentConstraint) {
            this.currentConstraint = currentConstraint;
            this.widget = widgetHint;
        }

        private void createUI() {
            if (panel != null) return;

            panel = new JPanel(new BorderLayout());
            table = new SimpleStringTable();
            String[] columnNames = new String[] { "Bit", "Severity",  "String" };
            Collection<Object[]> choices = new LinkedList<Object[]>();
            if (currentConstraint != null) {
                Alarm[] choiceValues = currentConstraint.getEntries();
                for (Alarm alarm : choiceValues) {
                    // Severity codes map to labels, with SEVERE shown as "Error" and UNKNOWN as
                    // "No Info". Any code outside the four cases keeps the "Info" label, so it is
                    // saved back as INFO.
                    String severity = "Info";
                    switch (alarm.getSeverity()) {
                        case Alarm.INFO:
                            severity = "Info";
                            break;
                        case Alarm.WARNING:
                            severity = "Warning";
                            break;
                        case Alarm.SEVERE:
                            severity = "Error";
                            break;
                        case Alarm.UNKNOWN:
                            severity = "No Info";
                            break;
                        default:
                            break;
                    }
                    
                    // The bit number is shown as decimal text so that getConstraint can parse it
                    // back.
                    choices.add(new Object[] { String.valueOf(alarm.getBitno()), severity, alarm.getMessage() });
                }
            }
            // the severity column offers a fixed list of choices
            String[][] columnChoices = new String[2][];
            // Only index 1, the severity column, gets a choice list. The bit and message columns
            // have null entries and stay free text.
            columnChoices[1] = new String[] { "Info", "Warning", "Error", "No Info" };
            table.setValues(columnNames, columnChoices, choices.toArray(new Object[choices.size()][]));

            // Severity is capped at 60 pixels. The message column is last, so it takes the
            // auto-resize but is capped at 100.
            table.getTable().getColumnModel().getColumn(1).setPreferredWidth(60);
            table.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
            table.getTable().getColumnModel().getColumn(2).setPreferredWidth(100);
            table.getTable().getColumnModel().getColumn(2).setMaxWidth(100);
            table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            
            jsp = new JScrollPane(table.getTable());
            jsp.setPreferredSize(new Dimension(300, 150));
            UIUtils.formatInsetJPanel(jsp);
            panel.add(jsp);
            panel.putClientProperty("HasVFill", Boolean.TRUE);
        }
        
        public Component getComponent() {
            createUI();
            return panel;
        }

        /**
         * Rows with fewer than three cells, a null bit or a null severity are skipped. A bit that
         * fails to parse drops its row, and an unrecognised severity label falls back to INFO. For
         * example, the row "3", "Error", "Overheat" becomes an alarm on bit 3 with SEVERE
         * severity.
         */
        public Constraint getConstraint() {
            String[][] values = table.getValues();
            if (values == null) return null;
            
            Collection<Alarm> choices = new LinkedList<Alarm>();
            for (String[] choiceStrs : values) {
                if (choiceStrs.length < 3) continue;
                String bitStr = choiceStrs[0];
                String severityStr = choiceStrs [1];
                String nameStr = choiceStrs [2];
                if (bitStr == null || severityStr == null) continue;
                
                try {
                    int realVal = StringParseUtils.parseInt(bitStr);
                    int severity = Alarm.INFO;
                    if ("Info".equals(severityStr)) {
                        severity = Alarm.INFO;
                    } else if ("Warning".equals(severityStr)) {
                        severity = Alarm.WARNING;
                    } else if ("Error".equals(severityStr)) {
                        severity = Alarm.SEVERE;
                    } else if ("No Info".equals(severityStr)) {
                        severity = Alarm.UNKNOWN;
                    }
                    choices.add(new Alarm(realVal, severity, nameStr));
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            
            // Unlike the choice editors, this returns a table even when no row survived, as long
            // as getValues gave an array.
            return new AlarmTable(choices.toArray(new Alarm[choices.size()]));
        }
        
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            table.getTable().setEnabled(enabled);
            table.getTable().repaint();
        }
        
        /**
         * The hint is only stored for getCurrentWidget and does not affect the table.
         */
        public void updateWidgetHint(int widgetHint) {
            this.widget = widgetHint;
        }

        @Override
        public int getDestinationType() {
            return Constraint.ALARM_TABLE;
        }
        
        @Override
        public int getCurrentWidget() {
            return widget;
        }
    }
}
