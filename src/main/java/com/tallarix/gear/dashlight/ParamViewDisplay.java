/*
 * Shows a parameter's value, stripped of formatting tags, in a text field that cannot be edited.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.uitools.EntryFieldString;

import java.util.Map;

import javax.swing.JComponent;

/**
 * A particularly simple variation of param view, this merely displays
 * the value of the param in a non-editable field.
 *
 */
public class ParamViewDisplay extends ParamView
{
	private EntryFieldString field;
	private IControlFormatter cf;

	public ParamViewDisplay(IStyledElementContext context, IParamViewManager dvOwner, 
			Param<?> param, int index, Map<String,String> configOverrides) throws ParamViewException 
	{
		super(context, dvOwner, param, index, configOverrides);
		// The context's formatter strips markup tags so that only plain text reaches the field,
		// both here and on later updates.
		cf = context.getControlFormatter();
		field = new EntryFieldString(-1, cf.removeAllTags(param.getValueAsString(getIndex())));
		field.setEditable(false);
		
		installClientProperties(new JComponent[]{field.getControl()}, field);
	}

	@Override
	public void setEditable(boolean editable) 
	{
		//Always non-editable
	}

	@Override
	public void displayParamValue(Param<?> param) 
	{
		// The field check skips updates that arrive before the constructor has created the field.
		if ((param != null) && (field != null))
		{
			String value = param.getValueAsString(getIndex());
			// A null value clears the field instead of being passed to the formatter.
			if (value == null)
				field.setValue("");
			else
				field.setValue(cf.removeAllTags(value));
		}
	}

	@Override
	public JComponent getControl() 
	{
		return field.getControl();
	}

	@Override
	public int getFillHint() 
	{
		return 5;
	}
	
	/**
	 * Always false, so no rights lock overlay is shown on this display-only field.
	 */
	@Override
	public boolean isRightsLocked()
	{
		return false;
	}

	@Override
	public int getWidgetHint()
	{
		return Param.WIDGET_TEXT_DISPLAY;
	}

	/**
	 * With no constraint, the base replaceConstraint ignores any change whose old constraint is
	 * non-null.
	 */
	@Override
	public Constraint getConstraint()
	{
		return null;
	}
}
