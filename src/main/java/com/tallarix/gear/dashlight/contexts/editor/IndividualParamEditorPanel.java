/*
 * Builds a Swing form for defining one device parameter and turns the form back into a Param.
 * Static NamedChoice tables feed the type, constraint and widget combos. Selecting a type can swap
 * the constraint list, and selecting a constraint, through constraintUpdated, swaps the widget
 * list and installs an editor from ConstraintEditorFactory. setParam and setOid load a param or a
 * bare OID into the fields, createParam reads them back, and getStateMessage checks them for
 * IStateValidator. Listeners on most inputs set a dirty flag, which the load methods reset;
 * getNextStrOid and getNextOid pick an OID the device does not use.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.uitools.ComboBalloonTipControl;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.ogp.CommonOids;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.uitools.AcceleratingNumberSpinner;
import com.tallarix.swingbean.dialog.IStateValidator;
import com.tallarix.swingbean.table.SimpleStringTable;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Editor panel for creating or changing a single parameter: name, OID, type,
 *  constraint, widget hint, menus and initial value.
 */
public class IndividualParamEditorPanel extends JPanel implements
                IStateValidator
{
        private static final long serialVersionUID = -8781814599435037205L;
        
        /**
         * Type codes and labels for typeCombo, in display order. createParam, getStateMessage and
         * the type listener match these codes with getValue() against Param constants such as
         * Param.STRING_PARAM, so each code must agree with its constant for those switch cases to
         * run. createUI selects index 0 at startup.
         */
        protected static NamedChoice[] paramTypes = new NamedChoice[] {
                new NamedChoice(7,"String",true),
                new NamedChoice(17,"String Array",true),
                new NamedChoice(2,"Integer (16-bit)",true),
                new NamedChoice(12,"Integer Array (16-bit)",true),
                new NamedChoice(4,"Integer (32-bit)",true),
                new NamedChoice(14,"Integer Array (32-bit)",true),
                new NamedChoice(6,"Float",true),
                new NamedChoice(16,"Float Array",true)
        };
        
        /**
         * Constraint choices for the four integer types. The type listener installs this list and
         * selects its first entry when the type moves into the integer family, and createUI starts
         * constraintCombo with it. constraintUpdated picks the widget list and the constraint
         * editor from the selected code.
         */
        protected static NamedChoice[] intConstraints = new NamedChoice[] {
                new NamedChoice(0,"Unconstrained",true),
                new NamedChoice(2,"Choice Constraint",true),
                new NamedChoice(5,"Range Constraint",true),
                new NamedChoice(10,"Alarm Table",true),
                new NamedChoice(4,"String Choice (for table widget only)",true)
        };
        
        /**
         * Constraint choices for Float and Float Array: only unconstrained and range are offered.
         */
        protected static NamedChoice[] floatConstraints = new NamedChoice[] {
                new NamedChoice(0,"Unconstrained",true),
                new NamedChoice(5,"Range Constraint",true)
                
        };
        
        /**
         * Constraint choices for String and String Array, installed by the type listener when the
         * type moves into the string family.
         */
        protected static NamedChoice[] stringConstraints = new NamedChoice[] {
                new NamedChoice(0,"Unconstrained",true),
                new NamedChoice(4,"Choice Constraint",true),
                new NamedChoice(6,"String Key/Value Constraint",true)
        };
        
        
        /**
         * Widget list for the STRING_CHOICE constraint on an integer type, so the table is the
         * only hint offered. Each entry here and in the lists below holds a code, an identifier
         * string and a label. createParam builds the widget from the identifier string, while
         * setWidget and the widget listener use the code.
         */
        protected static NamedChoice[] stringChoiceWidgetsForInt = new NamedChoice[] {
        	new NamedChoice(36, "table", "Parameter Table", true)
        };
        
        /**
         * Widget list for STRING_CHOICE on non-integer types. A new DefaultComboBoxModel selects
         * its first element, so choosing this constraint makes the editable dropdown the starting
         * hint.
         */
        protected static NamedChoice[] stringChoiceWidgets = new NamedChoice[] {
            new NamedChoice(11,"combo","Editable Dropdown List",true),
            new NamedChoice(0,"default","Default",true),
            new NamedChoice(1, "text-display", "Read-only Text", true),
            new NamedChoice(100, "label", "Label", true),
            new NamedChoice(3, "text", "Text Entry", true),
            new NamedChoice(14, "multiline-text", "Multi-Line Text Entry", true),
            new NamedChoice(13, "html-text", "HTML Content", true),
            new NamedChoice(12, "dot", "Alarm-Style Colored Dot", true),
            new NamedChoice(20, "list", "List", true),
            new NamedChoice(15,"toggle","Toggle Button",true),
            new NamedChoice(16,"checkbox","Checkbox",true),
            new NamedChoice(18, "radio-vertical", "Radio Buttons", true),
            new NamedChoice(19, "radio-toggle", "Toggle Buttons", true),
            new NamedChoice(31, "tree", "Tree", true),
            new NamedChoice(32, "tree-popup", "Tree (popup)", true)
        };
        
        /**
         * Widget list installed for the STRING_STRING_CHOICE constraint.
         */
        protected static NamedChoice[] stringStringChoiceWidgets = new NamedChoice[] {
            new NamedChoice(0,"default","Default",true),
            new NamedChoice(1, "text-display", "Read-only Text", true),
            new NamedChoice(3, "text", "Text Entry", true),
            new NamedChoice(100, "label", "Label", true),
            new NamedChoice(11,"combo","Dropdown List",true),
            new NamedChoice(20, "list", "List", true),
            new NamedChoice(15,"toggle","Toggle Button",true),
            new NamedChoice(16,"checkbox","Checkbox",true),
            new NamedChoice(18, "radio-vertical", "Radio Buttons", true),
            new NamedChoice(19, "radio-toggle", "Toggle Buttons", true),
            new NamedChoice(31, "tree", "Tree", true),
            new NamedChoice(32, "tree-popup", "Tree (popup)", true),
            new NamedChoice(14, "multiline-text", "Multi-Line Text Entry", true),
            new NamedChoice(13, "html-text", "HTML Content", true),
            new NamedChoice(12, "dot", "Alarm-Style Colored Dot", true),
            new NamedChoice(46,"eq-graph","EQ Graph",true)
        };

        
        /**
         * Widget list for unconstrained String and String Array params. It includes the file, date
         * and time pickers, which appear in no other list.
         */
        protected static NamedChoice[] stringWidgets = new NamedChoice[] {
            new NamedChoice(0,"default","Default",true),
            new NamedChoice(1, "text-display", "Read-only Text", true),
            new NamedChoice(100, "label", "Label", true),
            new NamedChoice(3, "text", "Text Entry", true),
            new NamedChoice(14, "multiline-text", "Multi-Line Text Entry", true),
            new NamedChoice(13, "html-text", "HTML Content", true),
            new NamedChoice(11,"combo","Editable Dropdown List",true),
            new NamedChoice(12, "dot", "Alarm-Style Colored Dot", true),
            new NamedChoice(23,"color-picker","Color Chooser",true),
            new NamedChoice(33,"color-picker-popup","Color Chooser (popup)",true),
            new NamedChoice(35,"file-picker","File Picker",true),
            new NamedChoice(43,"date-picker-string","Date Picker",true),
            new NamedChoice(44,"time-picker","Time Picker",true)
        };

        
        
        /**
         * Widget list for RANGE_STEP_SIZE_CONSTRAINT. Unconstrained numeric types also get it,
         * because they fall through the UNCONSTRAINED case in constraintUpdated.
         */
        protected static NamedChoice[] rangeWidgets = new NamedChoice[] {
            new NamedChoice(0,"default","Default",true),
            new NamedChoice(1,"text-display","Read-only Text",true),
            new NamedChoice(6,"text","Text Entry",true),
            new NamedChoice(100, "label", "Label", true),
            new NamedChoice(29,"positioner","Absolute Positioner",true),
            new NamedChoice(34,"joystick","Joy Stick",true),
            new NamedChoice(40,"joystick-absolute","Joy Stick (Absolute)",true),
            new NamedChoice(30,"joystick-crosshair","Joy Stick (Crosshair)",true),
            new NamedChoice(19,"level-meter","Level Meter",true),
            new NamedChoice(23,"color-picker","Color Chooser",true),
            new NamedChoice(33,"color-picker-popup","Color Chooser (popup)",true),
            new NamedChoice(3,"slider-horizontal","Horizontal Slider",true),
            new NamedChoice(24,"slider-horizontal-nolabel","Horizontal Slider (no label)",true),
            new NamedChoice(4,"slider-vertical","Vertical Slider",true),
            new NamedChoice(25,"slider-vertical-nolabel","Vertical Slider (no label)",true),
            new NamedChoice(5,"spinner","Spinner",true),
            new NamedChoice(28,"spinner-hex","Spinner (Hex)",true),
            new NamedChoice(14,"ip","IP Address",true),
            new NamedChoice(17,"progress","Progress Bar",true),
            new NamedChoice(27,"wheel","Touch Wheel",true),
            new NamedChoice(26,"fader","Fader Bar",true),
            new NamedChoice(37,"scroll-horizontal","Horizontal Scroll Bar",true),
            new NamedChoice(38,"scroll-vertical","Vertical Scroll Bar",true),
            new NamedChoice(43,"date-picker","Date Picker",true),
            new NamedChoice(256,"chart","Graph",true),
        };
        
        /**
         * Widget list for CHOICE_CONSTRAINT. createUI also starts widgetCombo with it, and the
         * first type selection then replaces it.
         */
        protected static NamedChoice[] choiceWidgets = new NamedChoice[] {
            new NamedChoice(0,"default","Default",true),
            new NamedChoice(1,"text-display","Read-only Text",true),
            new NamedChoice(6,"text","Text Entry",true),
            new NamedChoice(100, "label", "Label", true),
            new NamedChoice(7,"combo","Dropdown List",true),
            new NamedChoice(35,"list","List",true),
            new NamedChoice(12,"button","Push Button",true),
            new NamedChoice(11,"button-prompt","Prompt Button",true),
            new NamedChoice(13,"toggle","Toggle Button",true),
            new NamedChoice(8,"checkbox","Checkbox",true),
            new NamedChoice(10,"radio-vertical","Radio Buttons",true),
            new NamedChoice(22,"radio-toggle","Toggle Buttons",true),
            new NamedChoice(31,"tree","Tree",true),
            new NamedChoice(32,"tree-popup","Tree (popup)",true),
            new NamedChoice(46,"eq-graph","EQ Graph",true)
        };
        
        /**
         * Built with the three-argument constructor, so these entries carry a code and a label but
         * no separate identifier string.
         */
        protected static NamedChoice[] alarmWidgets = new NamedChoice[] {
            new NamedChoice(0,"Default",true),
            new NamedChoice(1,"Read-only Text",true),
            new NamedChoice(100, "Label", true),
        };
        
        /**
         * The combos form a chain: a type change may replace constraintCombo's model, and a
         * constraint change replaces widgetCombo's model. widgetCombo is editable, so its selected
         * item may be a typed String rather than a NamedChoice.
         */
        private JComboBox typeCombo, constraintCombo, widgetCombo;
        
        /**
         * Its ActionListener in createUI records user clicks in valueWasChanged and
         * statelessCheckboxValue; createParam reads its selected state directly.
         */
        private JCheckBox statelessCheckBox = null;

        
        /**
         * Shows menuSelectionLabel as its face and pops up the menu tree built in createUI. setOid
         * enables it only when given a menu editor that reports menu editing as enabled.
         */
        private ComboBalloonTipControl menuEditCombo;
        private JLabel menuSelectionLabel;
        private JTree menuSelectionTree;
        
        /**
         * Holds the current constraint editor's component at CENTER. setConstraint and
         * constraintUpdated empty it before a new editor goes in.
         */
        private JPanel constraintEditorPanel;
        /**
         * Editor from ConstraintEditorFactory, set in constraintUpdated, or null when the factory
         * returns none. createConstraint returns this editor's constraint when there is one, and
         * the widget listener forwards widget codes to it.
         */
        private IConstraintEditor currentConstraintEditor;
        
        /**
         * Initial value rows. The subclass in createUI reports insert allowed only for the four
         * array types, which sets both the 'Value'/'Values' header and how many rows createParam
         * keeps.
         */
        private SimpleStringTable paramValue;
        private JTextField paramName, paramOid;
        private AcceleratingNumberSpinner precision;

        /**
         * Set by most input listeners through markDirty. markClean clears it once setOid or
         * setParam has loaded the form.
         */
        private boolean dirty = false;
        /**
         * The param last passed to setParam, or null after clear or when that param was a struct
         * or struct member. constraintUpdated reuses its constraint when the selected code
         * matches, and setWidget falls back to its hint string.
         */
        private Param<?> currentParam;
        
        /**
         * Type code from the previous type selection, so the type listener can compare the old and
         * new families. The start value -1 matches no type, so the first selection always counts
         * as incompatible and installs a fresh constraint list.
         */
        private int currentType = -1;
                
        /**
         * The checkbox's ActionListener writes both flags, and setParam reads them. While
         * valueWasChanged is true, the next setParam stores statelessCheckboxValue in the param's
         * 'stateless' client property and resets the flag, rather than loading the checkbox from
         * the param.
         */
        public Boolean valueWasChanged = false;
        public Boolean statelessCheckboxValue = false;
        
        
        /**
         * Suggests a new string parameter OID based on the display name of the
         *  parameter, made unique within the device's parameter table.
         * @param dev device whose parameters are checked for collisions
         * @param paramName suggested (typically from the display name), parameter name or oid
         * @return an OID not yet used by the device
         */
        public static ObjectID getNextStrOid (Device dev, String paramName) {
            // replace spaces with underscores, all other invalid characters are deleted
            paramName = paramName.replace(" ", "_");
            // Example: 'Gain (dB) 2' becomes 'Gain_(dB)_2' after the space step and 'Gain_dB_2'
            // here, since only letters, digits, dots and underscores survive.
            paramName = paramName.replaceAll("[^A-Za-z0-9\\.\\_]", "");
            
            // A name made only of removed characters, such as '()', leaves nothing to build on, so
            // a numeric OID is chosen instead.
            if (paramName.length() == 0)
                return getNextOid(dev);

            // ensure the first character isn't a number unless that is actually a numeric OID,
            //  either hex ("0x" followed by [0-9a-fA-F]+) or decimal digits "[0-9]+".
            if (Character.isDigit(paramName.charAt(0)) 
            		&& !paramName.matches("^(\\Q0x\\E)[A-Fa-f0-9]+$") 
            		&& !paramName.matches("^[0-9]+$"))
                paramName = "a." + paramName;
            
            // remove trailing and leading '.' characters
            while (paramName.endsWith("."))
                paramName = paramName.substring(0, paramName.length() - 1);
            // Example of the prefix and trimming steps: '2nd.gain.' becomes 'a.2nd.gain.' and then
            // 'a.2nd.gain'. '0x1A' and '42' match the numeric patterns and stay unprefixed.
            while (paramName.startsWith("."))
                paramName = paramName.substring(1);
            
            // With no parameter table there is nothing to collide with, so the cleaned name is
            // converted directly.
            ParamTable pTable = dev.getParams();
            if (pTable == null)
                return OIDUtils.getFrom(paramName);
                
            ObjectID id = OIDUtils.getFrom(paramName);
            // The bare name is tried first, then the name with 0, 1, 2 and so on appended with no
            // separator. Example: if 'gain' and 'gain0' exist, the loop tries 'gain0', then
            // returns 'gain1'. A numeric name such as '42' grows to '420', then '421'.
            int counter = 0;
            while (pTable.get(id) != null) {
                id = OIDUtils.getFrom(paramName + counter);
                counter++;
            }
            return id;
        }
        
        
        /**
         * Scans numeric OIDs upward from 1 and returns the first one that no device parameter uses
         * and that is in neither CommonOids.RESERVED_DEVICE_OIDS nor RESERVED_FRAME_OIDS. Unlike
         * getNextStrOid, it reads dev.getParams() without a null check, so the device must have a
         * parameter table.
         */
        public static ObjectID getNextOid (Device dev) {
            
            ObjectID oid = OIDUtils.getFrom(1);
            // Arrays.binarySearch needs sorted input. The reserved arrays are copied before
            // sorting, so the shared CommonOids arrays keep their own order.
            int deviceOIDs[] = Arrays.copyOf(CommonOids.RESERVED_DEVICE_OIDS, CommonOids.RESERVED_DEVICE_OIDS.length);
            Arrays.sort(deviceOIDs);
            int frameOIDs[] = Arrays.copyOf(CommonOids.RESERVED_FRAME_OIDS, CommonOids.RESERVED_FRAME_OIDS.length);
            Arrays.sort(frameOIDs);
            // Each test uses the numeric value from getOldOID(); the loop stops at the first value
            // that passes all three.
            while ((dev.getParams().get(oid) != null)
                    || (Arrays.binarySearch(deviceOIDs, oid.getOldOID().intValue()) >= 0)
                    || (Arrays.binarySearch(frameOIDs, oid.getOldOID().intValue()) >= 0))
                oid = OIDUtils.getFrom(oid.getOldOID().intValue() + 1);
            
            // Legacy Oids are 16-bits, See if we really are out of OID space
            if (oid.getOldOID().intValue() > 0xFE00 && oid.getOldOID().intValue() < 0xFFFF) {
                // Example: a scan that ends at 0xFE01 is replaced by 0x000F0001 here. 0xFE00 and
                // 0xFFFF lie outside the strict bounds and are returned unchanged.
                oid = OIDUtils.getFrom(0x000F0001);
            }
            return oid;
        }
        
        
        /**
         * createUI builds everything and ends by selecting the first type, so the constraint and
         * widget lists are filled before the panel is shown.
         */
        public IndividualParamEditorPanel () {
            
            createUI();
        }
        
        /**
         * Prepares the form for a new parameter with the given OID. It sets the OID text, loads
         * the menu tree from menuEditor when menu editing is enabled, and blanks the name and
         * values. It does not touch type, constraint, widget, precision or the checkbox. setParam
         * and clear both call it.
         */
        public void setOid (ObjectID oid, IMenuEditorInfo menuEditor) {
            if (oid == null)
                paramOid.setText("");
            else
                paramOid.setText(oid.toString());
            
            // Disable menu selection choice if we don't know anything about it!
            if (menuEditor != null && menuEditor.isMenuEditEnabled()) {
                // A new tree model drops any earlier selection, so menus chosen for a previous
                // param do not carry over.
                menuSelectionTree.setModel(new DefaultTreeModel(menuEditor.getMenuStructure()));
                // getRowCount is read again on each pass, so rows revealed by expanding a node are
                // expanded in turn and the whole tree ends up open.
                for (int i = 0; i < menuSelectionTree.getRowCount(); i++)
                    menuSelectionTree.expandRow(i);
                
                menuEditCombo.getComboControl().setEnabled(true);
            }
            else
                menuEditCombo.getComboControl().setEnabled(false);
            
            paramName.setText("");
            // The header follows the current type: 'Values' for array types, 'Value' otherwise.
            paramValue.setValues (paramValue.isInsertAllowed() ? "Values" : "Value", null);
            
            updateSelectedMenuText();
            // Runs last because setting the name text fires the document listener, which marks the
            // form dirty; the freshly loaded form must count as unchanged.
            markClean();
        }
        
        
        /**
         * Loads an existing parameter into the form, and the order of steps matters. setOid blanks
         * the name and values, so those are filled after it. The type is set before the constraint
         * because a type change can swap the constraint list, and the constraint before the widget
         * because a constraint change swaps the widget list. currentParam is assigned before
         * setConstraint so constraintUpdated can reuse its constraint.
         */
        public void setParam (Param<?> param,IMenuEditorInfo menuEditor) {
            
            // see if the values have been updated by a user click            
            if (valueWasChanged) {
            	// the checkbox was clicked, so store its state on the param
            	if (statelessCheckboxValue) {
            		// A pending checkbox click takes priority. The user's choice is written to the
            		// param and the flag is cleared, so the param's stored value is not read back
            		// this time.
            		param.putClientProperty("stateless", true);
            		valueWasChanged = false;
            	}
            	else {
            		param.putClientProperty("stateless", false);
            		valueWasChanged = false;
            	}
            }
            else { 
            	// otherwise mirror the param's stored flag into the checkbox
            	if (Boolean.TRUE.equals(param.getClientProperty("stateless")) ) {
            		// With no click pending, the checkbox shows the param's flag. setSelected
            		// fires no ActionEvent, so this does not set valueWasChanged.
            		statelessCheckBox.setSelected(true);
            	}
            	else {
            		statelessCheckBox.setSelected(false);
            		// An absent or non-true flag is written back as an explicit false, so after
            		// this block the param always carries a Boolean under 'stateless'.
            		param.putClientProperty("stateless", false);
            	}
            }
            
            // don't allow editing of structs or struct member params
            if (param instanceof ParamStruct || ParamStruct.isInStruct(param)) {
                // Structs and struct members cannot be edited here. The form is blanked with menu
                // editing disabled, and nothing from the param is loaded.
                clear();
                currentParam = null;
                return;
            }
            else
               currentParam = param;
            
            if (param != null) {
                // setOid also installs the menu tree for this menuEditor, and the menu selection
                // below is applied to that tree.
                setOid(param.getOid(), menuEditor);
                paramName.setText(param.getName());
                // Selecting the type fires the type listener, which may install a new constraint
                // list and rebuild the value table with the right header before the values are
                // loaded next.
                setParamType(param.getType());
                paramValue.setValues (paramValue.isInsertAllowed() ? "Values" : "Value", param.getValue());
                
                // Selecting the constraint fires constraintUpdated. It installs the matching
                // widget list and a constraint editor, seeded with this param's constraint when
                // the codes match.
                setConstraint (param.getConstraint());
                setWidget (param.getWidgetHint());
                // String params give their precision through getPrecision and numeric ones through
                // getPrecisionFieldValue; any other kind leaves the spinner unchanged.
                if (param instanceof ParamString)
                    this.precision.setRealValue(((ParamString)param).getPrecision());
                else if (param instanceof ParamNumber)
                    this.precision.setRealValue(((ParamNumber)param).getPrecisionFieldValue());
                
                if (menuEditor != null && menuSelectionTree != null) {
                    if (menuSelectionTree.getModel().getRoot() instanceof TreeNode) {
                        // menuEditor finds the menu nodes that hold this OID inside the tree
                        // installed by setOid.
                        SimpleTreeNode[] menus = menuEditor.getMenusForParam((TreeNode)menuSelectionTree.getModel().getRoot(), param.getOid());
                        if (menus  != null && menus.length > 0) {
                            
                            // Each node becomes a full root-to-node path, which setSelectionPaths
                            // needs. The cast depends on the DefaultTreeModel that setOid
                            // installed.
                            TreePath[] paths = new TreePath[menus.length];
                            for (int i = 0; i < menus.length; i++)
                                paths[i] = new TreePath(((DefaultTreeModel)menuSelectionTree.getModel()).getPathToRoot(menus[i]));
                            
                            menuSelectionTree.setSelectionPaths(paths);
                            
                            updateSelectedMenuText();
                        }
                    }
                }
                
            }
            
            // The loading steps fired listeners that marked the form dirty; this resets the flag.
            markClean();
        }
        
        /**
         * Selects the type entry whose code equals paramType. Clearing the selection first makes
         * setSelectedItem always fire a SELECTED event, even for the type already shown, so the
         * type listener runs again. An unknown code gets a new entry: 99 adds 'Param Type 99', and
         * since the listener's switch has no case for it, the constraint selection is cleared.
         */
        public void setParamType (int paramType) {
            typeCombo.setSelectedIndex(-1);
            for (int i = 0; i < typeCombo.getItemCount(); i++) {
                Object value = typeCombo.getItemAt(i);
                if (value instanceof NamedChoice && ((NamedChoice)value).getValue() == paramType) {
                    typeCombo.setSelectedItem(value);
                    break;
                }
            }
            if (typeCombo.getSelectedIndex() < 0) {
                NamedChoice choice = new NamedChoice(paramType,"Param Type " + paramType);
                ((DefaultComboBoxModel)typeCombo.getModel()).addElement(choice);
                typeCombo.setSelectedItem(choice);
            }
        }
        
        /**
         * When editors are added we need to check whether to give the constraint
         * editor panel "weighty" in the grid bag layout, since some editors want
         * to fill the window vertically and others don't.
         */
        private void validateConstraintEditorLayout () {
            
            if (currentConstraintEditor != null) {
                Component comp = currentConstraintEditor.getComponent();
                // An editor panel whose 'HasVFill' client property is TRUE gets weighty 1, so it
                // takes spare height. Any other editor gets 0.
                if (comp instanceof JPanel && 
                        Boolean.TRUE.equals(((JPanel)comp).getClientProperty("HasVFill"))) {          
                    // GridBagLayout.getConstraints returns a copy, so the new weight takes effect
                    // only through setConstraints.
                    GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
                    gbc.weighty = 1.0D;
                    ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
                }
                else {
                    GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
                    gbc.weighty = 0.0D;
                    ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
                }

                constraintEditorPanel.add(currentConstraintEditor.getComponent(), BorderLayout.CENTER);
            }
            else {
                GridBagConstraints gbc = ((GridBagLayout)getLayout()).getConstraints(constraintEditorPanel);
                gbc.weighty = 0.0D;
                ((GridBagLayout)getLayout()).setConstraints(constraintEditorPanel, gbc);
            }

            // validate and repaint apply the changed weights and contents at once.
            validate();
            repaint();
        }
        
        /**
         * Selects the constraint entry for c, where null means unconstrained, and empties the
         * editor holder. If no entry matches, the combo is left with no selection.
         */
        public void setConstraint (Constraint c) {
            constraintEditorPanel.removeAll();
            
            // Clearing the selection first makes the next selection fire a SELECTED event even for
            // the constraint already shown. constraintUpdated then rebuilds the editor that
            // removeAll just took out.
            constraintCombo.setSelectedItem(null);
            int cType = c == null ? Constraint.UNCONSTRAINED : c.getType();
            // Both range kinds therefore select the same entry as RANGE_STEP_SIZE_CONSTRAINT.
            if (cType == Constraint.RANGE_CONSTRAINT)
                cType = Constraint.RANGE_STEP_SIZE_CONSTRAINT;   // shown as a range constraint
            for (int i = 0; i < constraintCombo.getItemCount(); i++) {
                Object value = constraintCombo.getItemAt(i);
                if (value instanceof NamedChoice && ((NamedChoice)value).getValue() == cType) {
                    constraintCombo.setSelectedItem(value);
                    break;
                }
            }
        }
        
        /**
         * Reads the field's current text, so OID edits typed by the user are included.
         */
        public ObjectID getOid () {
            return OIDUtils.getFrom(paramOid.getText());
        }
        
        /**
         * Selects the widget entry whose code equals widget, within the current list, which
         * depends on the selected constraint. With no match it selects currentParam's hint string
         * as typed text, which the editable combo accepts. This relies on setParam having set
         * currentParam first.
         */
        public void setWidget (int widget) {
            widgetCombo.setSelectedItem(null);

            for (int i = 0; i < widgetCombo.getItemCount(); i++) {
                Object value = widgetCombo.getItemAt(i);
                if (value instanceof NamedChoice && ((NamedChoice)value).getValue() == widget) {
                    widgetCombo.setSelectedItem(value);
                    break;
                }
            }
            
            // fall back to the param's own hint string when it isn't one of the known choices
            if (widgetCombo.getSelectedIndex() < 0)
            {
            
            	String text = currentParam.getWidgetHintString();
            	
            	widgetCombo.setSelectedItem(text);

            }
            
        }
        
        /**
         * Forgets the loaded param and blanks the form through setOid. Menu editing is disabled
         * because no menu editor is given.
         */
        public void clear () {
            currentParam = null;
            setOid(null,null);
        }
        
        /**
         * Returns the OidMenu held by the last node of each selected path, in the order the
         * selection reports them. Nodes that are not SimpleTreeNodes, or that hold no OidMenu, are
         * skipped. No selection gives an empty array.
         */
        public OidMenu[] getOidMenusForParameter () {
            TreePath[] paths = menuSelectionTree.getSelectionPaths();
            Collection<OidMenu> selections = new LinkedList<OidMenu>();
            if (paths != null) {
                for (TreePath path : paths) {
                    Object lastPath = path.getLastPathComponent();
                    if (lastPath instanceof SimpleTreeNode) {
                        Object treeObj = ((SimpleTreeNode)lastPath).getObject();
                        if (treeObj instanceof OidMenu) {
                            selections.add((OidMenu)treeObj);
                        }
                    }
                }
            }
            return selections.toArray(new OidMenu[selections.size()]);
        }
        
        /**
         * Builds a new Param from the form. It returns null when a combo has no selection, when a
         * required constraint cannot be built, or when the type code has no case below. Each param
         * it returns has write access and a 'stateless' client property taken from the checkbox.
         * Values are parsed with no checks of their own, so getStateMessage is meant to pass
         * first.
         */
        public Param<?> createParam (ParamOwner dev) {
            if (typeCombo.getSelectedItem() == null || widgetCombo.getSelectedItem() == null ||
                    constraintCombo.getSelectedItem() == null)
                return null;
            
            // A NamedChoice gives its identifier string; text typed into the editable combo
            // arrives as a String and is used as it stands.
            Object selectedWidget = widgetCombo.getSelectedItem();
            String widget = null;
            if (selectedWidget instanceof NamedChoice)
                widget = ((NamedChoice)selectedWidget).getValueString();
            else
                widget = selectedWidget.toString();
            
            int paramType = ((NamedChoice)typeCombo.getSelectedItem()).getValue();
            int constraintType = ((NamedChoice)constraintCombo.getSelectedItem()).getValue();
            // The spinner holds a double, and the cast truncates it to int.
            int precision = (int)this.precision.getRealValue();
            Constraint constraint = createConstraint ();
            
            // A null constraint is accepted only with the unconstrained choice. Example: a String
            // type with no editor gets null from createConstraint. With 'Unconstrained' selected,
            // the param is built without a constraint; with any other choice, null is returned.
            if (constraint == null && constraintType != Constraint.UNCONSTRAINED)
                return null;
            
            Param<?> retParam = null;
            
            switch (paramType) {
            case Param.INT16_PARAM:
            case Param.INT32_PARAM:
            case Param.INT16_ARRAY_PARAM:
            case Param.INT32_ARRAY_PARAM: {
                // Empty rows are skipped, and for the two scalar types the loop stops after the
                // first non-empty value. Example: rows '', '5', '7' give [5] for Integer (16-bit)
                // and [5, 7] for Integer Array (16-bit).
                Collection<Number> values = new LinkedList<Number>();
                String[] strValues = paramValue.getSimpleValues();
                for (String value : strValues) {
                    if (value != null && value.length() > 0) {
                        values.add(StringParseUtils.parseInt(value.trim()));
                        if (paramType == Param.INT16_PARAM || paramType == Param.INT32_PARAM)
                            break;
                    }
                }
                // Use the string in default format if we can't find an appropiate integer widget
                int widgetInt = 
                    (widget.matches("\\d+") ? Integer.parseInt(widget) :
                        ParamNumber.widgetFromString(widget, Param.WIDGET_DEFAULT));
                // The widget string becomes widgetInt. An all-digit string such as '17' is parsed
                // directly; otherwise widgetFromString maps an identifier such as 'spinner',
                // falling back to WIDGET_DEFAULT.
                retParam = new ParamInt(dev, paramName.getText(), OIDUtils.getFrom(paramOid.getText()), Param.ACCESS_WRITE, 
                        paramType, widgetInt, values.toArray(new Number[values.size()]), precision, 
                        (ConstraintNumber)constraint);
                break;
            }
            case Param.FLOAT32_PARAM:
            case Param.FLOAT32_ARRAY_PARAM:
            {
                Collection<Number> values = new LinkedList<Number>();
                String[] strValues = paramValue.getSimpleValues();
                for (String value : strValues) 
                {
                    if (value != null && value.length() > 0) 
                    {
                        // Each non-empty row goes through Float.parseFloat, which throws
                        // NumberFormatException on text that is not a number. getStateMessage
                        // reports such rows beforehand.
                        values.add(Float.parseFloat(value.trim()));
                        if (paramType == Param.FLOAT32_PARAM)
                            break;
                    }
                }
                // Use the string in default format if we can't find an appropiate integer widget
                int widgetInt = 
                    (widget.matches("\\d+") ? Integer.parseInt(widget) :
                        ParamNumber.widgetFromString(widget, Param.WIDGET_DEFAULT));
                retParam = new ParamFloat(dev, paramName.getText(), OIDUtils.getFrom(paramOid.getText()), Param.ACCESS_WRITE, 
                        paramType, widgetInt, values.toArray(new Number[values.size()]), precision, 
                        (ConstraintNumber)constraint);
                
                break;
            }
            case Param.STRING_PARAM:
            case Param.STRING_ARRAY_PARAM: {
            
                // String values are kept as typed, empty rows included. The scalar type keeps only
                // the first row, so rows '', 'a' give [''].
                String[] values = paramValue.getSimpleValues();
                if (paramType == Param.STRING_PARAM) {
                    if (values.length > 1)
                        values = new String[] {values[0]};
                }
                // Use the string in default format if we can't find an appropiate integer widget
                int widgetInt = 
                    (widget.matches("\\d+") ? Integer.parseInt(widget) :
                        ParamString.widgetFromString(widget, Param.WIDGET_DEFAULT));
                // precision fills two argument positions of the ParamString constructor.
                retParam = new ParamString(dev, paramName.getText(), OIDUtils.getFrom(paramOid.getText()), Param.ACCESS_WRITE, 
                        paramType, widgetInt, values, precision, precision, (ConstraintString)constraint);
                break;
            }
            }
            
            // Reached when the type code has no case above, such as an entry that setParamType
            // added for an unknown type.
            if (retParam == null)
                return null;
            
            // The flag comes straight from the checkbox state, not from the pending-click fields
            // that setParam uses.
            if(statelessCheckBox.isSelected()) {
                retParam.putClientProperty("stateless", true);
            }
            else {
            	retParam.putClientProperty("stateless", false);
            }
            
            return retParam;
        }
        
        /**
         * Called from the constraint event and from paramType events
         */
        private void constraintUpdated () {
            // Runs when a constraint is selected and when a type change installs a new constraint
            // list. It replaces the widget list, swaps in a new constraint editor and marks the
            // form dirty. A null or non-NamedChoice selection changes nothing.
            Object item = constraintCombo.getSelectedItem();
            if (item instanceof NamedChoice) {
                switch (((NamedChoice)item).getValue()) {
                
                // unconstrained string needs special handling
                case Constraint.UNCONSTRAINED:
                    // string types get the string widgets, other types fall through to the range widgets
                    NamedChoice paramType = (NamedChoice)typeCombo.getSelectedItem();
                    if (paramType != null &&
                            (paramType.getValue() == Param.STRING_PARAM ||
                                paramType.getValue() == Param.STRING_ARRAY_PARAM)) {
                        // Replacing a model selects the new list's first entry, so the hint resets
                        // to it. That is 'default' for most lists, the editable dropdown for
                        // stringChoiceWidgets, and the table for an integer string choice.
                        widgetCombo.setModel(new DefaultComboBoxModel<NamedChoice>(stringWidgets));
                        break;
                    }
                case Constraint.RANGE_STEP_SIZE_CONSTRAINT:
                    widgetCombo.setModel(new DefaultComboBoxModel<NamedChoice>(rangeWidgets));
                    break;
                case Constraint.CHOICE_CONSTRAINT:
                    widgetCombo.setModel(new DefaultComboBoxModel<NamedChoice>(choiceWidgets));
                    break;
                case Constraint.STRING_CHOICE:{
                	// Integer types get only the table widget for a string choice. The check
                	// covers all four integer type codes.
                	boolean isInt = false;
                	if (typeCombo.getSelectedItem() instanceof NamedChoice) {
                		NamedChoice choice = (NamedChoice)typeCombo.getSelectedItem();
                		isInt = choice.getValue() == Param.INT16_PARAM || choice.getValue() == Param.INT16_ARRAY_PARAM ||
                				choice.getValue() == Param.INT32_PARAM || choice.getValue() == Param.INT32_ARRAY_PARAM;
                	}
                	if(isInt)
                		widgetCombo.setModel(new DefaultComboBoxModel<NamedChoice>(stringChoiceWidgetsForInt));
                	else
                		widgetCombo.setModel(new DefaultComboBoxModel<NamedChoice>(stringChoiceWidgets));
                	break;
                }
                case Constraint.STRING_STRING_CHOICE:
                    widgetCombo.setModel(new DefaultComboBoxModel<NamedChoice>(stringStringChoiceWidgets));
                	break;
               
                }
        
                // The previous editor's component is removed before the new one is added.
                constraintEditorPanel.removeAll();
                int cType = ((NamedChoice)item).getValue();
              
                // try to reuse existing constraints whenever possible
                if (currentParam != null && currentParam.getConstraint() != null &&
                        currentParam.getConstraint().getType() == cType) {
                    // When the loaded param already has a constraint with this code, the editor is
                    // seeded with it so its values show; otherwise the factory builds an empty
                    // editor. Both calls pass WIDGET_DEFAULT, and the chosen widget reaches the
                    // editor later through updateWidgetHint.
                    currentConstraintEditor = ConstraintEditorFactory.getInstance().getConstraintEditor(
                            ((NamedChoice)typeCombo.getSelectedItem()).getValue(),
                            Param.WIDGET_DEFAULT, cType, currentParam.getConstraint());
                } else
                    currentConstraintEditor = ConstraintEditorFactory.getInstance().
                        getConstraintEditor(((NamedChoice)typeCombo.getSelectedItem()).getValue(),
                            Param.WIDGET_DEFAULT, cType, null);
                // The factory may return null, which leaves the holder empty; createConstraint
                // then falls back on the type.
                if (currentConstraintEditor != null)
                    constraintEditorPanel.add(currentConstraintEditor.getComponent(), BorderLayout.CENTER);
                
                // Sets the holder's vertical weight for the new editor and lays the panel out
                // again.
                validateConstraintEditorLayout();
                markDirty();
            }
        }
        
        /**
         * Returns the current editor's constraint. With no editor it returns null for string
         * types, ConstraintFloatNull for float types and ConstraintIntNull for all others. A type
         * must be selected, because the selection is read without a null check. createParam calls
         * it, and so does getStateMessage, which turns any exception from the editor into a
         * message.
         */
        public Constraint createConstraint () {
           int paramType = ((NamedChoice)typeCombo.getSelectedItem()).getValue();
            if (currentConstraintEditor != null)
                return currentConstraintEditor.getConstraint();
            else if (paramType == Param.STRING_PARAM ||
                    paramType == Param.STRING_ARRAY_PARAM)
                return null;
            else if (paramType == Param.FLOAT32_PARAM || paramType == Param.FLOAT32_ARRAY_PARAM)
                return new ConstraintFloatNull();
            else 
                return new ConstraintIntNull();
        }
        
        /**
         * Rebuilds the menu label from the names of the selected OidMenus, joined by ', '. Two
         * selected menus named Audio and Video give 'Audio, Video'; with none selected the label
         * reads 'No menu(s) selected'.
         */
        private void updateSelectedMenuText () {
            TreePath[] paths = menuSelectionTree.getSelectionPaths();
            StringBuffer selections = new StringBuffer();
            if (paths != null) {
                for (TreePath path : paths) {
                    Object lastPath = path.getLastPathComponent();
                    if (lastPath instanceof SimpleTreeNode) {
                        Object treeObj = ((SimpleTreeNode)lastPath).getObject();
                        if (treeObj instanceof OidMenu) {
                            if (selections.length() > 0)
                                selections.append(", ");
                            selections.append(((OidMenu)treeObj).getName());
                        }
                    }
                }
            }
            if (selections.length() == 0)
                menuSelectionLabel.setText("No menu(s) selected");
            else
                menuSelectionLabel.setText(selections.toString());
        }
        
        /**
         * Creates the components, wires their listeners and lays them out in a GridBagLayout, one
         * field per row. It ends by selecting the first type, which fills the constraint and
         * widget lists through the listeners.
         */
        private void createUI () {
            menuSelectionLabel = new JLabel(" ");
            menuSelectionTree = new JTree();
            menuSelectionTree.setRootVisible(false);
            // DefaultTreeSelectionModel allows discontiguous selection by default, so several
            // menus can be chosen at once. Its listener keeps the label in step with the
            // selection.
            DefaultTreeSelectionModel sm = new DefaultTreeSelectionModel();
            menuSelectionTree.setSelectionModel(sm);
            sm.addTreeSelectionListener(new TreeSelectionListener() {

                public void valueChanged(TreeSelectionEvent e) {
                    updateSelectedMenuText();
                }
            });
            JPanel menuPanel = new JPanel(new BorderLayout());
            menuPanel.add(new JScrollPane(menuSelectionTree,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
            menuPanel.setPreferredSize(new Dimension(300, 300));
            menuPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            // The balloon shows menuPanel, a 300 by 300 panel holding the tree in a scroll pane
            // that scrolls vertically only.
            menuEditCombo = new ComboBalloonTipControl(menuSelectionLabel) {
                @Override
                protected Component createBalloonContents() {
                    return menuPanel;
                }
            };
            
            // Any insert, removal or attribute change in the name field marks the form dirty.
            DocumentListener docListener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    markDirty();
                }
                public void removeUpdate(DocumentEvent e) {
                    markDirty();
                }
                public void changedUpdate(DocumentEvent e) {
                    markDirty();
                }
            };
            
            // A JComboBox built from an array gets a DefaultComboBoxModel. setParamType relies on
            // this when it casts the model to add unknown types.
            typeCombo = new JComboBox(paramTypes);
            constraintCombo = new JComboBox(intConstraints);
            widgetCombo = new JComboBox(choiceWidgets);
            widgetCombo.setEditable(true); // allow custom widgets
            
            statelessCheckBox = new JCheckBox("Do not save changes made to parameter value");
            
            // ActionEvents come from user clicks, not from setSelected, so only real clicks set
            // valueWasChanged for setParam to apply.
            statelessCheckBox.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// remember the user's choice so setParam() applies it to the param
					valueWasChanged = true;

					if (statelessCheckBox.isSelected()) {
						statelessCheckboxValue = true;
					}
					else {
						statelessCheckboxValue = false;
					}
					
					markDirty();
				}
			});
            
            // Keeps the constraint list, value table and dirty flag in line with the chosen type.
            // A type in the same family, such as String and String Array, keeps its constraint
            // list and selection. A move to another family installs that family's list, selects
            // its first entry and calls constraintUpdated. Any other code clears the constraint
            // selection.
            typeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) { 
                    Object item = e.getItem();

                    // Only the SELECTED half of a selection change is handled; the DESELECTED
                    // event for the old item is ignored.
                    if (item instanceof NamedChoice && e.getStateChange() == ItemEvent.SELECTED) {
                        Object selectedItem = null;
                        Object oldSelection = constraintCombo.getSelectedItem();
                        Object selectedType = typeCombo.getSelectedItem();
                        
                        // reset the constraint menu only if the old type isn't comparable
                        //   to the new param type
                        boolean compatible = false;
                        
                        // See if we need to change the constraint UI (like string constraints
                        //  cannot be used with non-string paramters).
                        int oldType = -1;
                        // The ItemEvent carries only the new item, so the previous type is read
                        // from currentType before it is overwritten.
                        if (selectedType instanceof NamedChoice) {
                            oldType = currentType;
                            currentType = ((NamedChoice)selectedType).getValue();
                        }
                        else
                            currentType = -1;
                        
                        // Example: going from Integer (16-bit) to Float finds oldType in the
                        // integer family, so compatible is false. floatConstraints is installed
                        // and its first entry becomes selectedItem.
                        switch (((NamedChoice)item).getValue()) {
                        case Param.INT16_PARAM:
                        case Param.INT32_PARAM:
                        case Param.INT16_ARRAY_PARAM:
                        case Param.INT32_ARRAY_PARAM: 
                            compatible = (oldType == Param.INT16_PARAM || oldType == Param.INT16_ARRAY_PARAM
                                    || oldType == Param.INT32_PARAM || oldType == Param.INT32_ARRAY_PARAM);
                            if (!compatible) {
                                // setModel selects the new first entry without firing item events,
                                // so the constraint listener does not run. That is why
                                // constraintUpdated is called explicitly below.
                                constraintCombo.setModel(new DefaultComboBoxModel(intConstraints));
                                selectedItem = intConstraints[0];
                            }
                            
                            break;
                            
                        case Param.FLOAT32_PARAM:
                        case Param.FLOAT32_ARRAY_PARAM:
                        {
                            compatible = (oldType == Param.FLOAT32_PARAM || oldType == Param.FLOAT32_ARRAY_PARAM);
                            if (!compatible) {
                                constraintCombo.setModel(new DefaultComboBoxModel(floatConstraints));
                                selectedItem = floatConstraints[0];
                            }
                            
                            break;
                        }
                            
                        case Param.STRING_ARRAY_PARAM:
                        case Param.STRING_PARAM: {
                            compatible = (oldType == Param.STRING_PARAM || oldType == Param.STRING_ARRAY_PARAM);
                            
                            // Remove the integer or float constraints if available 
                            if (!compatible) {
                                constraintCombo.setModel(new DefaultComboBoxModel(stringConstraints));
                                selectedItem = stringConstraints[0];
                            }
                            
                            break;
                        }
                        
                        // maintain the existing constraint if it is valid across types
                        //   (like toggling string to string array we shouldn't zero the constraint)
                        default: break;
                        }
                        // Don't hang or recurse on the null condition or trigger an update
                        //  when there isn't any.
                        if (!compatible)
                            constraintCombo.setSelectedItem(selectedItem);
                        
                        // constraintUpdated runs only on a family change to a list entry that is a
                        // different object. At startup, the first selection moves from the initial
                        // intConstraints to stringConstraints, whose first entry is a different
                        // object, so the update runs. In the default case selectedItem stays null
                        // and nothing is rebuilt.
                        if (selectedItem != null && selectedItem != oldSelection && 
                                !compatible)
                            constraintUpdated();
                        
                        // isInsertAllowed already reflects the new type here. Example: going from
                        // Integer Array with rows '1', '2' to Integer keeps only '1'; going the
                        // other way keeps every row.
                        String[] values = paramValue.getSimpleValues();
                        
                        // switch between singular and plural editors, keeping any typed values
                        if (paramValue.isInsertAllowed())
                            paramValue.setValues("Values", values);
                        else if (values != null && values.length != 0)
                            paramValue.setValues("Value", new String[] {values[0]});
                        else
                            paramValue.setValues("Value", null);
                            
                        
                        
                        markDirty();
                    }
                }
            });
            // A constraint change, made by the user or by setConstraint, rebuilds the widget list
            // and the constraint editor.
            constraintCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) { 
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        constraintUpdated();
                }
            });
            // Forwards the chosen widget code to the current constraint editor. Text typed into
            // the editable combo arrives as a String, so it is not forwarded and does not mark the
            // form dirty.
            widgetCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) { 
                    Object item = e.getItem();
                    if (item instanceof NamedChoice && e.getStateChange() == ItemEvent.SELECTED) {
                        if (currentConstraintEditor != null) 
                            currentConstraintEditor.updateWidgetHint(((NamedChoice)item).getValue());
                        markDirty();
                    }
                }
            });
            constraintEditorPanel = new JPanel(new BorderLayout());
            // The value table calls this override to ask whether rows may be inserted. It reads
            // typeCombo each time, so the answer follows the current type selection.
            paramValue = new SimpleStringTable() {
                @Override
                public boolean isInsertAllowed() {
                    NamedChoice type = (NamedChoice)typeCombo.getSelectedItem();
                    if(type != null && (type.getValue() == Param.INT16_ARRAY_PARAM ||
                                        type.getValue() == Param.INT32_ARRAY_PARAM ||
                                        type.getValue() == Param.FLOAT32_ARRAY_PARAM ||
                                        type.getValue() == Param.STRING_ARRAY_PARAM)) {
                        return true;
                    }
                    return false;
                }
            };
            paramName = new JTextField("");
            paramName.getDocument().addDocumentListener(docListener);
            
            PropertyChangeListener propListen = new PropertyChangeListener () {
                public void propertyChange(PropertyChangeEvent evt) {
                    markDirty();
                }
            };
            paramOid = new JTextField();
            paramOid.addPropertyChangeListener("realValue", propListen);
            precision = new AcceleratingNumberSpinner(0D, Integer.MAX_VALUE, 0D, 0, false);
            precision.addPropertyChangeListener("realValue", propListen);
            
            // Column 0 holds right-aligned labels and columns 1 and 2 hold the fields; gridY
            // counts the rows.
            setLayout(new GridBagLayout());
            
            int gridY = 0;
            add(new JLabel("Name:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            add(paramName, new GridBagConstraints(1, gridY, 2, 1, 1D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            add(new JLabel("OID:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            add(paramOid, new GridBagConstraints(1, gridY, 2, 1, 0.5D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            JPanel filler = new JPanel();
            filler.setPreferredSize(paramOid.getPreferredSize());
            add(filler, new GridBagConstraints(2, gridY, 1, 1, 0.5D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            

            // The checkbox row has no label and starts in column 1, in line with the fields.
            add(statelessCheckBox, new GridBagConstraints(1, gridY, 2, 1, 0.5D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            
            add(new JLabel("Menu(s):"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            add(menuEditCombo.getComboControl(), new GridBagConstraints(1, gridY, 2, 1, 1D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            add(new JLabel("Precision:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            // Precision spans only column 1, and an empty filler panel takes column 2, so the
            // spinner shares the row width instead of spanning both columns.
            add(precision, new GridBagConstraints(1, gridY, 1, 1, 0.5D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            filler = new JPanel();
            filler.setPreferredSize(precision.getPreferredSize());
            add(filler, new GridBagConstraints(2, gridY, 1, 1, 0.5D, 0D, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;

            add(new JLabel("Type:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            add(typeCombo, new GridBagConstraints(1, gridY, 2, 1, 1D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            add(new JLabel("Constraint:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            add(constraintCombo, new GridBagConstraints(1, gridY, 2, 1, 1D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            
            add(new JLabel("Constraint Value:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            // Weighty 1 is only the starting value here; validateConstraintEditorLayout sets it to
            // 1 or 0 for each editor.
            add(constraintEditorPanel, new GridBagConstraints(1, gridY, 2, 1, 1D, 1D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            add(new JLabel("Widget Hint:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            add(widgetCombo, new GridBagConstraints(1, gridY, 2, 1, 1D, 0D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            
            JScrollPane jsp = new JScrollPane(paramValue.getTable());
            jsp.setPreferredSize(new Dimension(300, 200));
            UIUtils.formatInsetJPanel(jsp);
            add(new JLabel("Initial Value:"), new GridBagConstraints(0, gridY, 1, 1, 0D, 0D, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            // With weighty 1, the value table takes spare height, shared with the constraint
            // editor whenever that editor also has weight.
            add(jsp, new GridBagConstraints(1, gridY, 2, 1, 1D, 1D, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
            gridY++;
            
            // The combo's model starts with index 0 already selected, so the selection is cleared
            // first to make index 0 a real change. The type listener then runs with currentType
            // -1, installs stringConstraints and calls constraintUpdated, which fills the widget
            // list with stringWidgets.
            typeCombo.setSelectedIndex(-1);
            typeCombo.setSelectedIndex(0);
        }
        
        public boolean isDirty() {
            return dirty;
        }
        
        /**
         * Listeners call this on edits. Only markClean, called by setOid and setParam after
         * loading, resets the flag.
         */
        public void markDirty () {
            dirty = true;
        }
        
        public void markClean () {
            dirty = false;
        }
        

        /**
         * @return null if OK otherwise returns an error message
         */
        public String getStateMessage() {
            // The checks run in a fixed order, the first failure is returned, and null means every
            // check passed. The widget check uses getSelectedItem because text typed into the
            // editable combo has no index.
            if (paramName.getText().trim().length() == 0)
                return "Please provide a parameter name";
            else if (typeCombo.getSelectedIndex() < 0)
                return "Please provide a parameter type";
            else if (constraintCombo.getSelectedIndex() < 0)
                return "Please select a constraint type";
            else if (widgetCombo.getSelectedItem() == null)
                return "Please select a widget type";
            else  {
                String[] values = paramValue.getSimpleValues();
                
                // At least one value row is required, scalar types included.
                if (values == null || values.length == 0)
                    return "A parameter value must be provided.";
                
                // String types have no case, so any text is accepted for them.
                switch (((NamedChoice)typeCombo.getSelectedItem()).getValue()) {
                case Param.INT16_PARAM:
                case Param.INT16_ARRAY_PARAM:
                    // The accepted form is an optional '-', an optional '0x', then one or more hex
                    // digits. '12', '-0x1F' and 'ff' pass, while '' and '1.5' fail.
                    for (String strValue : values) {
                        if (!strValue.matches("^(\\Q-\\E)?(\\Q0x\\E)?[0-9A-Fa-f]+$"))
                            return "Invalid parameter value \"" + strValue + "\"";
                        int value = StringParseUtils.parseInt(strValue);
                        // 16-bit values are also parsed and range-checked; for example, 40000
                        // fails against the -32768 to 32767 bounds.
                        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
                            return "Value must be between " + Short.MIN_VALUE + " and " + Short.MAX_VALUE;
                    }
                    break;
                    
                case Param.INT32_PARAM:
                case Param.INT32_ARRAY_PARAM:
                    // 32-bit values are checked for format only.
                    for (String strValue : values) {
                        if (!strValue.matches("^(\\Q-\\E)?(\\Q0x\\E)?[0-9A-Fa-f]+$"))
                            return "Invalid parameter value \"" + strValue + "\"";
                    }
                    break;
                case Param.FLOAT32_PARAM:
                case Param.FLOAT32_ARRAY_PARAM:
                    for (String strValue :  values) { 
                        try { 
                            // A row passes when Float.parseFloat accepts it.
                            Float.parseFloat(strValue);
                        }
                        catch(NumberFormatException e) {
                            return "Invalid parameter value \"" + strValue + "\"";
                        }
                    }
                    break;
                }
                
                // createConstraint is called only to see whether the current editor can produce a
                // constraint. The result is discarded, and any exception's message is reported.
                try {
                    @SuppressWarnings("unused")
                    Constraint c = createConstraint();
                    
                }
                catch (Exception ex) {
                    return "Unable to create constraint: " + ex.getMessage();
                }
            }
            
            return null;
        }
}
