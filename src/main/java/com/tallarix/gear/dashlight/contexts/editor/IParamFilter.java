package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.Param;

/**
 * Interface that describes the ability to describe whether a given parameter should be used in
 * some large parameter collection.
 */
public interface IParamFilter {

    /**
     * Tests whether or not the filter should include the given parameter.
     * @param param Parameter to test.
     * @return <code>true</code> if the param should be accepted
     */
    public boolean includeParameter(Param<?> param);
}
