package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;

/**
 * Interface that describes the ability to describe whether a given parameter should be used in
 * some large parameter collection.
 */
public interface IBasicParamFilter {

    /**
     * Tests whether or not the filter should include the given parameter.
     * @param param Parameter to test.
     * @return <code>true</code> if the param should be accepted
     */
    public boolean includeParameter(BasicParamInfo param);

    /**
     * Tests whether or not the parameter with the given OID should be filtered.
     * @param oid Object ID to filter.
     * @return <code>true</code> if the param should be accepted
     */
    public boolean includeOID(ObjectID oid);

    /**
     * Function that describes whether this parameter filters <em>anything</em> - a <code>false</code>
     * return guarantees that includeParameter will return <code>true</code>, but a
     * <code>true</code> return does not guarantee the opposite.
     * @return flag to look at (see note)
     */
    public boolean acceptsAllParams();
}
