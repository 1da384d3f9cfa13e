package com.tallarix.gear.uitools;

import com.tallarix.common.lnf.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An abstract Entry Field from our dictionary. Contains a current value and returns
 * specifics and can get the control of interest.
 * 
 */
public abstract class EntryField<E> {

	/**
	 * Max width for entry fields
	 */
	public static final int DEFAULT_MAX_WIDTH = 300;
	/**
	 * Displays this field differently
	 */
	public static final int DISPLAY_HORIZONTAL = 0;
	/**
	 * Displays this field differently
	 */
	public static final int DISPLAY_VERTICAL = 1;
	/**
	 * Displays this field differently
	 */
	public static final int DISPLAY_COMPACT = 2;

	private volatile E currentValue;
	private volatile int inSetValue = 0;
	private Object setValueMutex = new Object();
	private LinkedList<ChangeListener> listeners;
	private boolean editable = false;
	private ImageIcon imIcon;

	/**
	 * Ctor
	 * 
	 */
	public EntryField() {
		listeners = new LinkedList<ChangeListener>();
	}
	
	private String promptMessage;
	
	/**
	 * Returns the string used to prompt a change that requires external validation
	 * @return may be null, in which no external control prompting is applied.
	 */
	public String getPromptMessage() {
		return promptMessage;
	}
	/**
	 * Sets the string used to prompt a change that requires external validation
	 * @param promptMessage non-null string used to prompt external control confirmation.
	 */
	public void setPromptMessage(String promptMessage) {
		this.promptMessage = promptMessage;
	}
	
	/**
	 * if for some reason, we've got to commit a change to the underlying object.
	 * usually not called.
	 */
	public void commitEdit() {
		// base does nothing
	}

	/**
	 * Sets whether data is synced to the field automatically, based on user
	 * input. If non-editible, outside changes force an instant update
	 * 
	 * 
	 * @param editable
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;

		// set border of control based on flag editable
		setAppropriateBorder();
	}

	protected void setAppropriateBorder() {
		setAppropriateBorder(getEditingControl());
	}

	/**
	 * Method for Setting appropriate BG Color to match Common L&F as an
	 * indication of Editable/Non-ditable state Additionally changes FG Color
	 * for Disabled/Editable on ComboBox too
	 * 
	 * @param editingControl
	 */
	protected void setAppropriateBorder(JComponent editingControl) {
		if (editingControl == null) {
			return;
		}
		// if Ross Common L&F has been set, then set appropriate background
		// color as a indication of enabled/disabled
		if (UIUtils.rossCommonLookAndFeel() && editingControl != null) {
			// get the values for enabled background and disabled background
			// from the default TextField component
			Color myEditableBGColor = UIManager
					.getColor("TextField.background");
			Color myEditableFGColor = UIManager
					.getColor("TextField.foreground");
			Color myDisabledBGColor = UIManager
					.getColor("TextField.inactiveBackground");
			Color myDisabledFGColor = UIManager
					.getColor("TextField.inactiveForeground");

			// The colours are adjusted unless the look and feel defines none of the four keys.
			if (!(myEditableBGColor == null && myEditableFGColor == null
					&& myDisabledBGColor == null && myDisabledFGColor == null)) {

				// get the current background
				Color currentBG = editingControl.getBackground();
				Color currentFG = editingControl.getForeground();
				// set the editable background color
				if (isEditable()) {
					// if currentBG or currentFG equiv to a disabledBGColor set
					// to proper editable value
					if (currentBG != null && currentBG.equals(myDisabledBGColor))
						editingControl.setBackground(myEditableBGColor);
					if (currentFG != null && currentFG.equals(myDisabledFGColor))
						editingControl.setForeground(myEditableFGColor);

				} else {
					// set the disabled background color
					if (currentBG != null && currentBG.equals(myEditableBGColor))
						editingControl.setBackground(myDisabledBGColor);
					if (currentFG != null && currentFG.equals(myEditableFGColor))
						editingControl.setForeground(myDisabledFGColor);
				}
			}
		}
	}

	/**
	 * Gets whether data is synced to the field automatically, based on user
	 * input. If non-editible, outside changes force an instant update
	 * 
	 * 
	 * @return
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Adds a listener for change events
	 * 
	 * @param listener
	 *            NonNull
	 */
	public void addChangeListener(ChangeListener listener) {
		// don't add if already there
		listeners.remove(listener);
		listeners.add(listener);
	}

	private IChangeValidator<E> validator;

	public IChangeValidator<E> getValidator() {
		return validator;
	}

	public void setValidator(IChangeValidator<E> validator) {
		this.validator = validator;
	}

	/**
	 * Removes a change event listener from list
	 * 
	 * @param listener
	 *            NonNull
	 */
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notifies all change event listeners
	 */
	public void notifyListeners() {
		for (Iterator<ChangeListener> i = listeners.iterator(); i.hasNext();) {
			ChangeListener nextListener = i.next();
			// notify, each listener gets its own event
			nextListener.stateChanged(new ChangeEvent(this));
		}
	}
	
	/**
	 * Hook for subclasses to coerce a value before it is compared. Returning null discards it.
	 */
	protected E adjustValue(E value) {
		return value;
	};

	/**
	 * Get the control being edited used for determining visibility etc. Its
	 * colours are adjusted depending on the editable setting
	 * 
	 * @return
	 */
	public abstract JComponent getEditingControl();

	public abstract JComponent getControl();

	public void setValue(E value, boolean validateAndNotify) {
		setValue(value, false, validateAndNotify);
	}

	@SuppressWarnings("unchecked")
	public void setValue(E value, final boolean forceUpdate, boolean validateAndNotify) {

		// Programmatic updates on the EDT can fire control events that call back into setValue.
		// Ignoring unforced calls while updateControls runs stops that echo.
		if (isUpdatingControls() && SwingUtilities.isEventDispatchThread() && !forceUpdate)
			return;

		// A nested call made while another setValue is still running, such as one from a listener
		// or from updateControls, is dropped unless forceUpdate is set. This check is made outside
		// the mutex.
		if (inSetValue > 0 && (!forceUpdate))
			return;

		// The counter is raised inside the try so that every early return (null value, validator
		// rejection, cancelled prompt) still lowers it in the finally block.
		try {
			synchronized (setValueMutex) {
				inSetValue++;
			}
			value = adjustValue(value);
			// adjustValue may return null to discard the value. Nothing is stored, redrawn or
			// notified.
			if (value == null)
				return;

			// only notify if new value is different from old value
			if (!value.equals(getValue())) {
				if (validateAndNotify) {
					// validate against an external validator (eg model)
					IChangeValidator<E> myValidator = getValidator();
					if (myValidator != null) {
						// The validator may substitute a different value. Null rejects the change,
						// and the controls are redrawn from the stored value.
						value = myValidator.validateChange(this, getValue(), value);
						if (value == null) {
							callUpdateControls();
							return;
						}
					}
				}

				// The confirmation prompt is shown only for unforced, editable, validated changes
				// made on the EDT.
				if (SwingUtilities.isEventDispatchThread() && !forceUpdate && validateAndNotify && isEditable()) {
					// prompt user for changes that require external validation
					String promptMessage = getPromptMessage();
					if (promptMessage != null && !promptMessage.isEmpty()) {
						Component control = getEditingControl();
						control = SwingUtilities.getRootPane(control);
						// If the editing control is not inside a root pane, the dialog is parented
						// on the first of the array controls. A null parent is still accepted by
						// JOptionPane.
						if (control == null && this instanceof IControlArrayEntryField) {
							JComponent[] controls = ((IControlArrayEntryField) this)
									.getControls();
							if (controls != null && controls.length > 0) {
								control = SwingUtilities.getRootPane(controls[0]);
							}
						}
						
						// Only an explicit Cancel aborts the change. Any other result goes on to
						// store it.
						if (JOptionPane.showConfirmDialog(
								control,
								promptMessage, "Apply Change",
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.CANCEL_OPTION) {
							callUpdateControls();
							return;
						}					
					}
				}						
				
				// On the EDT, a non-editable field stores only forced values. The redraw below
				// then shows the stored value again, replacing what was entered.
				if (editable || 
						!SwingUtilities.isEventDispatchThread() ||
						forceUpdate) {
					setValueInternal(value);
				} 
				// call update to reflect value entered
				// even if its bad, since rejecting it!
				callUpdateControls();

				if (validateAndNotify) {
					notifyListeners();
				}
			}
		} finally {
			synchronized (setValueMutex) {
				inSetValue--;
			}
		}
	}

	private boolean isUpdatingControls = false;

	protected boolean isUpdatingControls() {
		return isUpdatingControls;
	}

	protected void setIsUpdatingControls(boolean value) {
		isUpdatingControls = value;
	}

	private volatile boolean awaitingUpdate = false;

	/**
	 * Off the EDT, at most one invokeLater is pending at a time. updateControls reads getValue
	 * when it runs, so several calls in a row collapse into one redraw of the latest value.
	 */
	protected void callUpdateControls() {
		if (!SwingUtilities.isEventDispatchThread()) {
			if (awaitingUpdate)
				return;

			awaitingUpdate = true;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					callUpdateControls();
				}

			});
		} else {
			// The flag is cleared before redrawing, so an off-EDT call that arrives during the
			// redraw schedules another one.
			awaitingUpdate = false;
			try {
				setIsUpdatingControls(true);
				updateControls();
			} finally {
				setIsUpdatingControls(false);
			}
		}
	}

	public abstract void updateControls();

	/**
	 * Synchronized together with getValue, so a reader never sees a partly published value.
	 */
	private synchronized void setValueInternal(E newValue) {
		currentValue = newValue;
	}

	/**
	 * The single-argument form always forces the store and never validates or notifies.
	 */
	public void setValue(E theValue) {
		setValue(theValue, true, false);
	}

	public synchronized E getValue() {
		return currentValue;
	}

	public abstract String getSetting();

	protected Border getAppropriateBorder() {
		if (editable) {
			// show rounded border
			return BorderFactory.createLoweredBevelBorder();
		} else {
			// show live feedback border
			return BorderFactory.createLineBorder(Color.BLACK);
		}
	}

	public void setImageOverlay(ImageIcon imIcon) {
		this.imIcon = imIcon;
	}

	public ImageIcon getImageOverlay() {
		return this.imIcon;
	}
	
	public interface IChangeValidator<E> {
		public E validateChange(EntryField<E> source, E oldValue, E newValue);
	}
}
