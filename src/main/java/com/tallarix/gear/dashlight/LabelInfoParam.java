/*
 * A label whose text always comes from one value of a parameter at a fixed index, rather than from
 * the stored label text. Value changes of the parameter fire a label update with the new value
 * string. A structure change moves both listeners from the current parameter to the replacement
 * and fires an update. close unregisters both listeners from whatever parameter is current.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamStructureListener;

public class LabelInfoParam extends LabelInfo
{
	private Param<?> param;
	private int index;
	
	private ParamListener listener;
	private ParamStructureListener struct;

	/**
	 * param must not be null, because both listeners are registered on it directly; the superclass
	 * text stays empty.
	 */
	public LabelInfoParam(Param<?> param, int theIndex)
	{
		this.param = param;
		index = theIndex;
		listener = new ParamListener()
		{
			@Override
			public void paramChanged(Param<?> _param)
			{
				Param<?> myParam = LabelInfoParam.this.param;
				if(myParam != null)
					fireLabelUpdate(myParam.getValueAsString(getIndex()));
			}
		};
		struct = new ParamStructureListener()
		{
			@Override
			public boolean paramStructureChanged(Param<?> param,
					String propertyName,
					Object oldValue,
					Object newValue)
			{
				// move the listeners from the old param to the new one
				Param<?> old = LabelInfoParam.this.param;
				if(old != null)
				{
					old.removeParamListener(listener);
					old.removeParamStructureListener(struct);
				}
				if(newValue instanceof Param<?>)
					param = (Param<?>)newValue;
				if(param != null)
				{
					param.addParamListener(listener);
					param.addParamStructureListener(struct);
					LabelInfoParam.this.param = param;
					fireLabelUpdate(param.getValueAsString(getIndex()));
				}
				return true;
			}
		};
		// Both listeners are registered on the parameter, so a structure change can re-register
		// them on the parameter that replaces it.
		param.addParamListener(listener);
		param.addParamStructureListener(struct);
	}
	
	public Param<?> getParam()
	{
		return param;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	@Override
	public void close()
	{
		super.close();
		if(param != null)
		{
			param.removeParamListener(listener);
			param.removeParamStructureListener(struct);
		}
	}
	
	@Override
	public String getLabelText()
	{
		// Reads the parameter's current value on each call, so the text stays current even when no
		// update fired.
		return param.getValueAsString(getIndex());
	}
}
