/*
 * Edits a colour held by a numeric or string param through one EntryFieldColorChooser. The
 * constructor configures the field from the param type and config properties, and sends each
 * change back to the param at the current index. displayParamValue pushes values from the param
 * into the field, converting strings with the "w.format" property.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryFieldColorChooser;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParamEditorColorChooser extends ParamEditor {
	/**
	 * Read only for non-numeric params; any value except "false", including absence, shows the
	 * colour string.
	 */
	public static final String PROP_SHOW_COLOR_STRING = "w.showstring";

	private EntryFieldColorChooser entryIP;
	private int fillHint;
	private int widgetHint;

    public ParamEditorColorChooser( IStyledElementContext context,
            IParamViewManager dvOwner, Param<?> param, int index, boolean asPopup, Map<String, String> override )
    throws ParamViewException {
    	super( context, dvOwner, param, index, override );
		// Stores one of two fixed hint values depending on asPopup; getWidgetHint reports it.
		if (asPopup) {
			widgetHint = 33;
		}
		else {
			widgetHint = 23;
		}
    	// Fills horizontally only when the owner reports status for this context; otherwise no
    	// fill.
    	if ( ! dvOwner.isStatus( context ))
    		fillHint = DataView.FILL_NONE;
    	else
    		fillHint = DataView.FILL_HORIZONTAL;
        Object paramValue = param.getValue( index );
        int precision = 0;
        boolean showStr = true;
        boolean asString = true;
        // Numeric params hand the value over as a number, with no string shown and the param's
        // precision. Other params are handled as strings.
        if ( param instanceof ParamNumber ) {
        	asString = false;
        	showStr = false;
        	precision = ( ( ParamNumber )param ).getPrecisionFieldValue();
        } else
        	showStr = ! "false".equals( getConfigProperty( PROP_SHOW_COLOR_STRING ) );
        // "w.immediate" takes effect only when it is exactly "true". "w.format" is passed as read,
        // and the same value is used for string conversion in displayParamValue.
        entryIP = new EntryFieldColorChooser( paramValue, precision, asPopup, showStr, asString, "true".equals( getConfigProperty( "w.immediate" ) ), getConfigProperty( "w.format" ) );
        setEntryField( entryIP );
        entryIP.addChangeListener( new ChangeListener() {
            public void stateChanged( ChangeEvent e ) {
                Param<?> param = getParam();
                // Any param type gets the change request. On an encoding failure the trace is
                // printed and the field is reset from the param.
                try {
                    param.requestChange( entryIP.getValue(), getIndex() );
                } catch ( ParameterEncodingException ex ) {
                    ex.printStackTrace();
                    displayParamValue( param );
                }
            }
        } );
    }
    
    /**
     * Returns without change when the field, the param or its value at the current index is null.
     * Only ParamInt and ParamString values are copied; strings are converted through stringToInt
     * with "w.format".
     */
    protected void displayParamValue( Param<?> param ) {
        if ( ( entryIP == null ) || ( param == null ) || ( param.getValue( getIndex() ) == null ) )
            return;
        if ( param instanceof ParamInt )
            entryIP.setValue( ( ( ParamInt )param ).getValue( getIndex() ).intValue() );
        else if ( param instanceof ParamString ) {
            String format = getConfigProperty( "w.format" );
            entryIP.setValue( EntryFieldColorChooser.stringToInt( ( ( ParamString )param ).getValue ( getIndex() ), format ) );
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
	    return widgetHint;
    }
}
