/*
 * Declares a check of whether a param's value, either whole or at one index, is current.
 */
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.param.Param;

public interface IParamValueChecker {

	boolean isParamValueCurrent(Param<?> param, Integer index);

}
