package com.tallarix.gear.device;

/**
 * This defines the detail level used by a {@link Device}.
 */
public enum DetailLevel
{
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes any comparison based
     * on them.
     */
    full,
    subscription,
    minimal
}//end DetailLevel enum
