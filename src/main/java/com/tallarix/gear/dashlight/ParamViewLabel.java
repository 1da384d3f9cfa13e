package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.uitools.HeaderLabel;
import com.tallarix.swingbean.RossLabel;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Read-only view that shows a param value in a plain or header label. The value can be mapped
 * through an override constraint.
 */
public class ParamViewLabel extends ParamView
{
	private JLabel label;
	private boolean supressLabel;
	
	private LabelInfo emptyLabel;
	
	private IControlFormatter cf;
	private Constraint constraintOverride;
	
	/**
	 * Contructs this Read-Only label view.
	 * @param context The styled element context. Cannot be null.
	 * @param dvOwner Dashboard view owner. Cannot be null.
	 * @param pparam The parameter to display for this paramView.
	 * @param index The index of the parameter.
	 * @param supressLabel True to have the label method return an empty label info.
	 * @param header True if the label should display as a header.
	 * @param constraintOverride If non null and different from the actual param constraint, the param value will be mapped to this. If null, then param value will be used.
	 * @throws ParamViewException If a ParamView error occurs.
	 */
	public ParamViewLabel(IStyledElementContext context, IParamViewManager dvOwner, Param<?> pparam, int index, boolean supressLabel, boolean header, Constraint constraintOverride, Map<String, String> configOverrides) throws ParamViewException
	{
		super(context, dvOwner, pparam, index, configOverrides);
		
		this.constraintOverride = constraintOverride;
		// An override that is the param's own constraint is treated as no override, both here and
		// in displayParamValue.
		if(constraintOverride != null  && constraintOverride != pparam.getConstraint())
		{
			monitorConstraint(constraintOverride);
		}
		
		this.supressLabel = supressLabel;
		
		// Any format info in the raw string is stripped for the visible text and applied to the
		// label through formatControl.
		String val = getParam().getValueAsString(getIndex());
		cf = getContext().getControlFormatter();
		if(header)
		{
			label = new HeaderLabel(cf.removeFormatInfo(val));
		}
		else
		{
			label = new RossLabel(cf.removeFormatInfo(val));
		}
		label.putClientProperty("elementIndex", index);
		cf.formatControl(val, label);
		// Shared empty instance returned whenever the label is suppressed.
		emptyLabel = new LabelInfo("");

		installClientProperties( new JComponent[] {label} , null);
	}
	
	@Override
	public LabelInfo getLabelText()
	{
		if(supressLabel)
		{
			return emptyLabel;
		}
		
		return super.getLabelText();
	}

	/**
	 * Read-only view: editability requests are ignored.
	 */
	@Override
	public void setEditable(boolean editable)
	{
	}

	@Override
	protected void displayParamValue(final Param<?> param)
	{
		// Swing components must only be touched on the event dispatch thread, so calls from other
		// threads are re-posted there and return at once.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() 
				{
					displayParamValue(param);
				}
			});
			return;
		}
		
		// A null param leaves the label text and format unchanged.
		if(param != null)
		{
			String val = null;
			if(constraintOverride != null  && constraintOverride != param.getConstraint())
			{
				//We are using an override constraint, so get string value using it...
				if(param instanceof ParamNumber)
				{
					Number numberVal = ((ParamNumber)param).getValue(getIndex());
					if(numberVal != null)
					{
						// Int choices are looked up with intValue(), which truncates, e.g. 2.7
						// shows the choice for 2.
						if(constraintOverride instanceof ConstraintIntChoice)
						{
							val = ((ConstraintIntChoice)constraintOverride).getStringOf(numberVal.intValue());
						}
						else if(constraintOverride instanceof ConstraintNumberRange)
						{
							val = ((ConstraintNumberRange)constraintOverride).getStringOf(numberVal);
						}
					}
				}
				else if(param instanceof ParamString)
				{
					if(constraintOverride instanceof ConstraintStringStringChoice)
					{
						String strVal = ((ParamString)param).getValue(getIndex());
						val = ((ConstraintStringStringChoice)constraintOverride).getStringOf(strVal);
					}
				}
			}
			
			// Falls back to the param's own string when no override applies or the mapping yields
			// null.
			if(val == null)
			{
				val = param.getValueAsString(getIndex());
			}
			label.setText(cf.removeFormatInfo(val));
			cf.formatControl(val, label);
		}
	}

	@Override
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
	{
		// Replaces only when there is no override yet or the old constraint is the current
		// override, then redisplays the value. Always returns 0.
		if(constraintOverride == null || constraintOverride == oldConstraint)
		{
			constraintOverride = newConstraint;
			monitorConstraint(constraintOverride);
			paramChanged(getParam());
		}
		return 0;
	}
	
	@Override
	public JComponent getControl()
	{
		return label;
	}

	@Override
	public int getFillHint()
	{
		return DataView.FILL_HORIZONTAL;
	}
	
	@Override
	public boolean isRightsLocked()
	{
		return false;
	}

	@Override
	public int getWidgetHint()
	{
		return Param.WIDGET_LABEL;
	}
	
	@Override
	public Constraint getConstraint()
	{
		// Returns the override, which may be null, rather than the param's own constraint.
		return constraintOverride;
	}
}
