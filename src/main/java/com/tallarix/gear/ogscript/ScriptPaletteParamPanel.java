/*
 * Builds a palette panel that shows the parameters of the given product contexts as a tree and
 * turns a dragged parameter into an ogScript snippet. Two radio items choose whether the drag
 * produces a params.setValue call or a params.getValue assignment; the transfer handler reads that
 * choice at drag time. The panel owns its tree model and closes it in close().
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.MultiParamTreeModel;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.swingbean.dnd.ListTransferHandler;
import com.tallarix.swingbean.tree.RestoringJTree;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ScriptPaletteParamPanel extends JPanel implements IMustBeClosed {
    private MultiParamTreeModel model;

    public ScriptPaletteParamPanel(List<IProductRootContext> contexts) {
        super(new BorderLayout());
        // The two items sit in one ButtonGroup, so exactly one is selected, and "Set Value" starts
        // selected.
        JRadioButtonMenuItem setValue = new JRadioButtonMenuItem("Set Value");
        JRadioButtonMenuItem getValue = new JRadioButtonMenuItem("Get Value");
        ButtonGroup bg = new ButtonGroup();
        bg.add(setValue);
        bg.add(getValue);
        JPanel buttonPanel = new JPanel(new GridLayout(0, 1));
        buttonPanel.add(setValue);
        buttonPanel.add(getValue);
        setValue.setSelected(true);
        add(buttonPanel, BorderLayout.NORTH);
        // One combined model gathers the parameter trees of all given contexts; an empty list
        // gives an empty tree.
        model = new MultiParamTreeModel();
        for (IProductRootContext cont : contexts) {
            model.addParamTreeModel(cont);
        }
        final JTree tree = new RestoringJTree(model, false, true);
        tree.setModel(model);
        tree.setRootVisible(false);
        tree.setDragEnabled(true);

        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // dragging a parameter produces an ogScript getValue/setValue snippet
        tree.setTransferHandler(new ListTransferHandler() {
            protected String objectToString(Object obj) {
                TreePath path = tree.getSelectionPath();
                BasicParamInfo bpi = model.getBasicParamInfo(path);
                // A negative index from the model is clamped to 0, so every snippet names a valid
                // index.
                int index = Math.max(0, model.getParameterIndex(path));
                return paramToOGScriptString(bpi, index);
            }

            String paramToOGScriptString(BasicParamInfo info, int index) {
                // Example: with Set Value selected and a string parameter at index 0 this gives
                // params.setValue(<oid>, 0, '[value]'); with Get Value it gives var [paramValue] =
                // params.getValue(<oid>, 0);.
                return getPrefix() + info.getOid().toOGScriptString() + ", " + index + getSuffix(info.isStringParameter());
            }

            private String getPrefix() {
                if (setValue.isSelected()) {
                    return "params.setValue(";
                }
                return "var [paramValue] = params.getValue(";
            }

            private String getSuffix(boolean isStringValue) {
                String suffix = "";
                if (setValue.isSelected()) {
                    String valueString = "[value]";
                    if (isStringValue) {
                        valueString = "'" + valueString + "'";
                    }
                    suffix += ", " + valueString;
                }
                suffix += ");";
                return suffix;
            }
        });
        JScrollPane jsp = new JScrollPane(tree);
        UIUtils.formatInsetJPanel(jsp);
        add(jsp, BorderLayout.CENTER);
        setName("Param List");
    }

    /**
     * @see com.tallarix.common.oglml.IMustBeClosed#close()
     */
    public void close() {
        // Closes the model and drops the reference, so a second call does nothing.
        if (model != null) {
            model.close();
        }
        model = null;
    }

}
