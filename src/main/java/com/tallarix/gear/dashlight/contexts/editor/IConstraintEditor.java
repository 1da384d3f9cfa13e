package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.Constraint;

import java.awt.Component;

/**
 * An interface that describes the ability for any specific constraint type to edit itself in the
 * context of a widget.
 */
public interface IConstraintEditor {
    /** @return Gets the destination type (one of Param.Type... values) of the constraint */
    public int getDestinationType();
    
    /** @return Gets the display component for the constraint editor */
    public Component getComponent();
    
    /** Gets the edited constraint from the editor, OR whatever the cloned/default constraint was
     * supplied to this constraint editor, if we can't edit this specific type of constraint.
     * @return Constraint.
     */
    public Constraint getConstraint();
    
    /**
     * Gets whether this dialog is in an enabled state for unpublished widgets
     * @return boolean
     */
    public boolean isEnabled();
    
    /**
     * Sets the enabled/disabled state of this widget for unpublished parameters
     * @param enabled boolean
     */
    public void setEnabled(boolean enabled);

    /**
     * Get the widget that is currently active... this may be different from the desired widget
     * because it's the last widget that we can handle.
     * @return int
     */
    public int getCurrentWidget();

    /**
     * Updates the constraint editor to tell it that it should configure itself to be similar to
     * the specified widget hint. Used to adapt to the selected constraint type.
     * If this is not supported, it should be a no-op.
     * @param widgetHint int
     */
    public void updateWidgetHint(int widgetHint);
}
