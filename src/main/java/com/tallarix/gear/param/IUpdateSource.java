package com.tallarix.gear.param;

/** Marker interface for objects that fire ParamChangeEvents.
 */
public interface IUpdateSource
{
}
