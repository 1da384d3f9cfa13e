/*
 * Serves as a Rhino scope that binds one OGScriptCommands object to both window and ogscript, and
 * a ParamScriptCommands object to params, all built from the same element context.
 * OGScriptCommands.asyncPost creates one per context on demand before calling script callbacks.
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.ScriptableObject;

/**
 * The OGScriptScope is the global javascript scope for all javascripts run within GearVision
**/
public class OGScriptScope extends ScriptableObject {
    private static final long serialVersionUID = 7854618770342745998L;
    
    private OGScriptCommands standardCommands;
    private ParamScriptCommands paramsCommands;
    
    public OGScriptScope(IStyledElementContext context) {
        standardCommands = new OGScriptCommands(context);
        putConst("window",this,standardCommands);
        putConst("ogscript",this,standardCommands);
        
        paramsCommands = new ParamScriptCommands(context);
        putConst("params",this,paramsCommands);
    }
    
    public String getClassName() {
        return OGScriptScope.class.getName();
    }
}
