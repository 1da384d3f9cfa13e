/*
 * Edits one 32-bit int parameter element as an IP address text field, and sends each edit back as
 * a change request for that index. The fill hint is horizontal in status views and none otherwise.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryFieldIPAddressText;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParamEditorIP extends ParamEditor {
	private EntryFieldIPAddressText entryIP;
	private int fillHint;

	public ParamEditorIP(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param, int index, Map<String, String> configOverrides) throws ParamViewException {
		super(context, dvOwner, param, index, configOverrides);
		if (!dvOwner.isStatus(context)) {
			fillHint = DataView.FILL_NONE;
		} else {
			fillHint = DataView.FILL_HORIZONTAL;
		}
		// The field starts from the element's current int value.
		entryIP = new EntryFieldIPAddressText(param.getValue(index).intValue());
		
		setEntryField(entryIP);
		
		entryIP.addChangeListener(new ChangeListener() {

			// Every change in the field is sent as a change request for this editor's index.
			// Encoding failures are printed and the field is reset to the param's value.
			public void stateChanged(ChangeEvent e) {
				Param<?> param = getParam();
				if (param instanceof ParamInt) {
					try {
						((ParamInt)param).requestChange(entryIP.getValue(), getIndex());
					} catch (ParameterEncodingException ex) {
						ex.printStackTrace();
						displayParamValue(param);
					}
				}
			}

		});
	}

	protected void displayParamValue(Param<?> param) {
		if (param instanceof ParamInt) {
			// Refreshes the field from the element at this editor's index.
			this.entryIP.setValue(((ParamInt)param).getValue(getIndex()).intValue());
		}
	}

	public JComponent getControl() {
		return entryIP.getControl();
	}

	public int getFillHint() {
		return fillHint;
	}

	@Override
	public int getWidgetHint() {
		return ParamNumber.WIDGET_IP_ADDRESS;
	}
}
