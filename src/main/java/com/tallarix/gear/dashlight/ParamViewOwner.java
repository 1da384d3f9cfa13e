/*
 * Adds per-parameter checks for locked rights and editability to a data view owner.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.param.Param;

public interface ParamViewOwner extends DataViewOwner {
    boolean isRightsLocked(Param<?> param);
    boolean isParamViewEditable(Param<?> param);
}
