package com.tallarix.gear.uitools;

/**
 * Implemented by classes that support the apply-cancel pattern.
 *
 */
public interface IDelayedCommitEditor {

    /** Apply the changes. */
    public void apply();

    /** Cancel the changes. */
    public void cancel();
}
