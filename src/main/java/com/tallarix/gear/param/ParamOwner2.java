package com.tallarix.gear.param;

import com.tallarix.gear.param.cmd.ICommandOwner;

/**
 * An extension to ParamOwner which adds
 * {@link ICommandOwner} to it's
 * methods.
 *
 */
public interface ParamOwner2 extends ParamOwner, ICommandOwner {

}
