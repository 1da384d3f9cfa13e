// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * JSON and script-value conversions for the engine; the work is done by
 * {@link com.tallarix.common.util.json.JsonParserUtils}.
 */
public class JsonParserUtils
{
	private static final JsonParserUtils DEFAULT = new JsonParserUtils();

	private final com.tallarix.common.util.json.JsonParserUtils delegate = com.tallarix.common.util.json.JsonParserUtils.getDefault();

	public static JsonParserUtils getDefault()
	{
		return DEFAULT;
	}

	/** Parses a JSON object. */
	public Map<String, Object> jsonToMap(String json)
	{
		return delegate.jsonToMap(json);
	}

	/** A script object as a Java map (values unwrapped). */
	public Map<String, Object> mapFromNative(NativeObject obj)
	{
		return delegate.mapFromNative(obj);
	}

	public String serializeJSON(Object value)
	{
		return delegate.serializeJSON(value);
	}

	public String serializeJSON(Object value, boolean pretty)
	{
		return delegate.serializeJSON(value, pretty);
	}

	/** A script value as plain Java (maps, arrays, strings, numbers). */
	public Object unwrap(Object value)
	{
		return delegate.unwrap(value);
	}

	/** A Java value as a script value in the scope. */
	public Object wrap(Object value, Scriptable scope)
	{
		return delegate.wrap(value, scope);
	}
}
