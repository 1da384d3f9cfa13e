package com.tallarix.gear.param;

/**
 * Listener notified when the structure of a Param changes,
 * for example when its choices are replaced.
 */

public interface ParamStructureListener {
    /**
     * For replaced choices, message is "Choices" and element1/element2 hold the old and new
     * constraints.
     */
    public boolean paramStructureChanged(Param<?> source, String message, Object element1, Object element2);
}
