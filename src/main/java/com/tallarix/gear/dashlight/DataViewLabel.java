package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.gear.dashlight.contexts.IDataViewManager;
import com.tallarix.gear.uitools.HeaderLabel;

import javax.swing.JComponent;

/**
 * Label to be used on data view frames
 *
 */

public class DataViewLabel extends AbstractDataView implements DataView {

	private HeaderLabel control;
	private LabelInfo info;
	private IControlFormatter cf;
	private LabelInfo emptyLabel = new LabelInfo("");
	/**
	 * A null labelInfo is replaced with an empty label, so info is never null after construction.
	 */
	public DataViewLabel(IStyledElementContext context, IDataViewManager owner, LabelInfo labelInfo) {
		super( context, owner);
		this.info = labelInfo;
		if ( info == null )
			info = new LabelInfo( "" );
		this.cf = context.getControlFormatter();

		// The control shows the text with format markup stripped. The formatter then styles the
		// control from the raw text.
		control = new HeaderLabel( cf.removeFormatInfo( info.getLabelText() ));
		cf.formatControl( info.getLabelText(), control );
		// Called last, once the control exists.
		initComplete();
	}

	/**
	 * close this control
	 *
	 * @see com.tallarix.gear.dashlight.AbstractDataView#close()
	 *
	 */
	@Override
	public void close() {
		super.close();
		if ( info != null )
			info.close();
	}

	/**
	 * @return	the underlying swing component
	 */
	public JComponent getControl() {
		return control;
	}

	/**
	 * @return	the label associated with this data view
	 */
	public LabelInfo getLabelText() {
		// Always returns the shared empty label, not the one passed to the constructor.
		return emptyLabel;
	}

	/**
	 * @return	hint of how this view wishes to be located in its space
	 */
	public int getFillHint() {
		return DataView.FILL_HORIZONTAL;
	}

	public boolean isEmpty() {
		// Whitespace-only text counts as empty.
		if ( control.getText().trim().length() == 0 ) return true;
		return false;
	}

	/**
	 * set editable to enabled / disabled.
	 * @param editable
	 */
	public void setEditable(boolean editable) {
	}

	@Override
	public String getID() {
		return null;
	}

}
