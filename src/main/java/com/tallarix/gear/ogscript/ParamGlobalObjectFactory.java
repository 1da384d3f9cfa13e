/*
 * Supplies the ogScript "params" global object and its editor palette content. createGlobalObject
 * returns a new ParamScriptCommands bound to the given context, while getGlobalScriptTemplates
 * returns a pair made of the command templates read from a bundled XML resource and a
 * ScriptPaletteParamPanel listing the parameters of the enclosing device page.
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleTemplateReader;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ParamGlobalObjectFactory implements IOGScriptObjectFactory {
    /**
     * @see com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory#getGlobalScriptTemplates (java.lang.String,
     *      com.tallarix.common.oglml.context.IStyledElementContext)
     */
    public Object getGlobalScriptTemplates( String name, IStyledElementContext context) {
        // A null name yields no templates at all.
        if (name == null) {
            return null;
        }
        List<IProductRootContext> contexts = new ArrayList<IProductRootContext>();
        if (context != null) {
            // Walks up the parent contexts until it reaches the DevicePageContext, which is then
            // cast to IProductRootContext for the palette's parameter tree.
            while (!(context instanceof DevicePageContext)) {
                context = context.getParentContext();
            }
            contexts.add((IProductRootContext) context);
        }
        JPanel retPanel = new ScriptPaletteParamPanel(contexts);
        // Index 0 holds the template choices read from ParamScriptCommands.xml beside
        // ParamScriptCommands, and index 1 holds the palette panel.
        return new Object[] { new SimpleTemplateReader().readChoices(ParamScriptCommands.class.getResource("templates/ParamScriptCommands.xml")),
                retPanel };
    }

    /**
     * @see com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory#createGlobalObject(java.lang.String,
     *      com.tallarix.common.oglml.context.IStyledElementContext)
     */
    public Object createGlobalObject(String name, IStyledElementContext context) {
        // The name argument is not used; each call builds a new commands object for the given
        // context.
        return new ParamScriptCommands(context);
    }
}
