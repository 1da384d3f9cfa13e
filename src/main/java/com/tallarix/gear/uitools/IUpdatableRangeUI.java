package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

/**
 * Interface for classes that can update the range data.
 */
public interface IUpdatableRangeUI {

    /**
     * Update the range data.
     *
     * @param rangeData the range data
     * @param expansionMode the expansion mode to use
     * @param disableSlider should the slider be disabled
     * @return true if this method handled the data
     */
    public boolean updateRangeData(ConstraintNumberRange rangeData, Number expansionMode, String[] disableSlider);
}
