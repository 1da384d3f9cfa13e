/*
 * Edits one string element of a parameter in a licensing entry field labelled with the parameter's
 * name. Each edit is sent back as a change request for that index, and values arriving from the
 * parameter refresh the field.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryFieldLicensing;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParamEditorLicensing extends ParamEditor {

    private EntryFieldLicensing entryField;

    public ParamEditorLicensing(IStyledElementContext context, IParamViewManager dvOwner, ParamString param, int index,   Map<String, String> configOverrides) throws ParamViewException {
        super(context, dvOwner, param, index, configOverrides);
        
        // The field starts from the element's current string value.
        entryField = new EntryFieldLicensing(param.getName(), param.getValue(getIndex()));
        setEntryField(entryField);
        
        entryField.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                Param<?> param = getParam();
                if (param instanceof ParamString) {
                    try {
                        ((ParamString)param).requestChange(entryField.getValue(), getIndex());
                    } catch (ParameterEncodingException ex) {
                        // An encoding failure is only printed; the field keeps the rejected text
                        // rather than being reset to the parameter's value.
                        ex.printStackTrace();
                    }
                }
            }

        });

    }


    @Override
    protected void displayParamValue(Param<?> param) {
        if (param instanceof ParamString) {
            // Refreshes the field from the element at this editor's index.
            this.entryField.setValue((String)((ParamString)param).getValue(getIndex()));
        }
    }
    
    @Override
    public JComponent getControl() {
        return entryField.getControl();
    }

    @Override
    public int getFillHint() {
        return 0;
    }
    
    @Override
    public int getWidgetHint() {
        return 9;
    }

}
