/*
 * Joins IParamViewManager and IMenuBuilder into one type, adding no members of its own.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.dashlight.contexts.IParamViewManager;

public interface ParamViewOwnerWithMenuFactory extends IParamViewManager, IMenuBuilder {
}
