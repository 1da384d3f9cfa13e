package com.tallarix.gear.device.widget;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import org.w3c.dom.Element;

/*
 * Any widget (or OGL ML widget) that work on a single (or multiple) parameters, should
 * use this to manage the storage and monitoring of the parameters. It maintains a cache
 * of values from the parameters as well as monitors the parameters for changes.
 * This class makes sure that the storage/caching is all done using a WidgetSound
 * so that it is also compatible with widgets working on datasource data rather
 * on the Param instances directly for OGLML 1. Also, all values passed around are
 * in the native format (not the string encoding).
 */
public interface IWidgetParamHelper<T> {

	/**
	 * Fetches a value from the internal cache or null if not yet set.
	 * The "array index" is always 0.
	 */
	Object getStoredValue(Param<?> param);
	
	/**
	 * Stores the cache values into the specified xml element.
	 */
	void storeValuesTo(Element e);
	
	/**
	 * Initializes this object with the context and element of a widget.
	 * This will look for "p1" and "p2" params (valid parameters found
	 * will be registered).
	 * Note, this automatically initializes based on the context and the
	 * element and can be called only once.
	 * @param ctxt
	 * @param e
	 */
	Param<?>[] initializeWidget(IStyledElementContext<T> ctxt, Element e) throws OGLMLException;
	
	/**
	 * Stores the value for the param at the specified array index. This will
	 * update the internal cache and notify listeners.
	 */
	void storeParamValue(IUpdateSource src, Param<?> param, int index, Object value)
		throws ParameterEncodingException;
	
	/**
	 * Same as storeParamValue(src, param, 0, value).
	 */
	void storeParamValue(IUpdateSource src, Param<?> param, Object value)
		throws ParameterEncodingException;
}
