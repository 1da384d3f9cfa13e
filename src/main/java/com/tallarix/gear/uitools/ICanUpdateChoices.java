package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.utils.NamedChoice;

/**
 * Interface for classes that can update the choices they offer.
 */
public interface ICanUpdateChoices {

    /**
     * Update the range choices. It is expected that the caller cannot be certain that a required update is in progress, so the
     * caller just sets the new objects and leaves the details to this object.
     *
     * @param choices the choices to set
     * @param indexHint the hint as to what the new index should be set to
     * @return true if we can update them
     */
    public boolean updateChoices(NamedChoice[] choices, int indexHint);
}
