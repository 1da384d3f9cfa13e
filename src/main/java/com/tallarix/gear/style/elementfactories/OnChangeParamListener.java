/*
 * Parameter listener behind each onchange binding: it tracks the last seen value of one element of
 * one parameter and, when that value changes, queues OnChangeScriptRunnable on the event dispatch
 * thread.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.gear.dashlight.contexts.IParamViewContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;

import javax.swing.SwingUtilities;

class OnChangeParamListener implements ParamListener {
	private Object originalValue;
	private final int oid;
	private final int index;
	private final String attribValue;
	private final IParamViewContext context;
	
	OnChangeParamListener(Object originalValue, int oid, int index, String attribValue, IParamViewContext context) {
		this.oid = oid;
		this.index = index;
		this.attribValue = attribValue;
		this.context = context;
		this.originalValue = originalValue;
	}
	@Override
	public void paramChanged(Param<?> p) {
		// Ignores other parameters and indices at or past the element count, so with index 2 and
		// two elements nothing runs.
		if (p == null || p.getOid() != oid || p.getElementCount() <= this.index) {
			return;
		}
		Object newValue = p.getValue(this.index);
		if (originalValue.equals(newValue)) {
			return;
		}
		originalValue = newValue;

		SwingUtilities.invokeLater(new OnChangeScriptRunnable(this, this.attribValue, p, this.index, this.context, this.oid));
	}

}
