/*
 * Runs one onchange script for a parameter element, passing the parameter wrapped as
 * ParamScriptable as the script's this, inside the context's shared OGScriptScope. The script text
 * is id-fixed and compiled as a function body on each run. Errors are logged and reported rather
 * than thrown.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.contexts.IParamViewContext;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.ogscript.OGScriptScope;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.Param;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

class OnChangeScriptRunnable implements Runnable {
	final OnChangeParamListener listener;
	private final String attribValue;
	private final Param param;
	private final int index;
	private final IParamViewContext context;
	private final int oid;
	OnChangeScriptRunnable(OnChangeParamListener listener, String attribValue, Param param,
			int index, IParamViewContext context, int oid) {
		this.listener = listener;
		this.attribValue = attribValue;
		this.param = param;
		this.index = index;
		this.context = context;
		this.oid = oid;
	}

	@Override
	public void run() {
		String modified = attribValue;
		try {
			ParamScriptable pScript = new ParamScriptable(param, index);
			try {
				// Uses or creates the shared scope the same way the factory's other script runners
				// do.
				ScriptableObject scope = (ScriptableObject) this.context.getAttribute(2, "OGScriptScope");
				if (scope == null) {
					scope = new OGScriptScope(this.context);
					this.context.putAttribute(1, "OGScriptScope", scope);
				}
				Context cx = Context.enter();
				cx.initStandardObjects(scope);
				cx.getWrapFactory().setJavaPrimitiveWrap(false);				
				// Id fixing happens after Context.enter, so a failure here still leaves the
				// context through the finally block, and the error message then shows the unfixed
				// text.
				modified = BasicIDFixer.fix(attribValue, this.context);
				// The source name joins the oid in hex with the element index, which identifies
				// the binding in Rhino error messages.
				Function func = cx.compileFunction(scope,
						"function foo(){" + modified + "}", 
						"onchange[" +StringParseUtils.formatAsHex(this.oid) + "][" + this.index + "]", 0, null);
				func.call(cx, scope, pScript.getAsScriptable(cx, scope), null);
			} finally {
				Context.exit();
			}
		} catch(Exception ex) {
			OGScriptElementFactory.cat.debug("OGScript exception in " + modified, ex);
			DebugInfoFactory.reportException("OGScript exception in " + modified, ex);
		}
	}
}
