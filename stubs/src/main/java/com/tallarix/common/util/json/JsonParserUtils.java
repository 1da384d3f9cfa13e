// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util.json;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * JSON text to and from plain Java values, and Rhino script values to and from the same.
 * Plain values: Map (LinkedHashMap, in document order) for objects, Object[] for arrays, String,
 * Integer (Long when too large for an int, Double beyond that) for whole numbers, Double for
 * other numbers, Boolean and null.
 */
public class JsonParserUtils
{
	private static final JsonParserUtils instance = new JsonParserUtils();

	public static JsonParserUtils getDefault()
	{
		return instance;
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Parses JSON text whose top level is an object. Blank text or "null" gives null; malformed
	 * text or a top level that is not an object throws IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> jsonToMap(String json)
	{
		if (json == null)
		{
			return null;
		}
		Parser p = new Parser(json);
		p.skipWhitespace();
		if (p.atEnd())
		{
			return null;
		}
		Object value = p.parseValue();
		p.skipWhitespace();
		if (!p.atEnd())
		{
			throw p.error("Unexpected text after the JSON value");
		}
		if (value == null)
		{
			return null;
		}
		if (!(value instanceof Map))
		{
			throw new IllegalArgumentException("JSON text is not an object");
		}
		return (Map<String, Object>) value;
	}

	private static final class Parser
	{
		private final String s;
		private int pos;

		Parser(String s)
		{
			this.s = s;
		}

		boolean atEnd()
		{
			return pos >= s.length();
		}

		IllegalArgumentException error(String message)
		{
			return new IllegalArgumentException(message + " at position " + pos);
		}

		void skipWhitespace()
		{
			while (pos < s.length())
			{
				char c = s.charAt(pos);
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\uFEFF')
				{
					pos++;
				}
				else
				{
					break;
				}
			}
		}

		Object parseValue()
		{
			skipWhitespace();
			if (atEnd())
			{
				throw error("Unexpected end of JSON text");
			}
			char c = s.charAt(pos);
			switch (c)
			{
				case '{':
					return parseObject();
				case '[':
					return parseArray();
				case '"':
					return parseString();
				case 't':
					expect("true");
					return Boolean.TRUE;
				case 'f':
					expect("false");
					return Boolean.FALSE;
				case 'n':
					expect("null");
					return null;
				default:
					if (c == '-' || (c >= '0' && c <= '9'))
					{
						return parseNumber();
					}
					throw error("Unexpected character '" + c + "'");
			}
		}

		void expect(String word)
		{
			if (!s.startsWith(word, pos))
			{
				throw error("Expected " + word);
			}
			pos += word.length();
		}

		Map<String, Object> parseObject()
		{
			pos++; // {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			skipWhitespace();
			if (pos < s.length() && s.charAt(pos) == '}')
			{
				pos++;
				return map;
			}
			while (true)
			{
				skipWhitespace();
				if (atEnd() || s.charAt(pos) != '"')
				{
					throw error("Expected a property name");
				}
				String key = parseString();
				skipWhitespace();
				if (atEnd() || s.charAt(pos) != ':')
				{
					throw error("Expected ':'");
				}
				pos++;
				map.put(key, parseValue());
				skipWhitespace();
				if (atEnd())
				{
					throw error("Unterminated object");
				}
				char c = s.charAt(pos++);
				if (c == '}')
				{
					return map;
				}
				if (c != ',')
				{
					pos--;
					throw error("Expected ',' or '}'");
				}
			}
		}

		Object[] parseArray()
		{
			pos++; // [
			List<Object> list = new ArrayList<Object>();
			skipWhitespace();
			if (pos < s.length() && s.charAt(pos) == ']')
			{
				pos++;
				return list.toArray();
			}
			while (true)
			{
				list.add(parseValue());
				skipWhitespace();
				if (atEnd())
				{
					throw error("Unterminated array");
				}
				char c = s.charAt(pos++);
				if (c == ']')
				{
					return list.toArray();
				}
				if (c != ',')
				{
					pos--;
					throw error("Expected ',' or ']'");
				}
			}
		}

		String parseString()
		{
			pos++; // opening quote
			StringBuilder sb = null;
			int start = pos;
			while (true)
			{
				if (atEnd())
				{
					throw error("Unterminated string");
				}
				char c = s.charAt(pos);
				if (c == '"')
				{
					String result = sb == null ? s.substring(start, pos) : sb.append(s, start, pos).toString();
					pos++;
					return result;
				}
				if (c == '\\')
				{
					if (sb == null)
					{
						sb = new StringBuilder();
					}
					sb.append(s, start, pos);
					pos++;
					if (atEnd())
					{
						throw error("Unterminated string");
					}
					char e = s.charAt(pos++);
					switch (e)
					{
						case '"':
						case '\\':
						case '/':
							sb.append(e);
							break;
						case 'b':
							sb.append('\b');
							break;
						case 'f':
							sb.append('\f');
							break;
						case 'n':
							sb.append('\n');
							break;
						case 'r':
							sb.append('\r');
							break;
						case 't':
							sb.append('\t');
							break;
						case 'u':
							if (pos + 4 > s.length())
							{
								throw error("Bad unicode escape");
							}
							try
							{
								sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
							}
							catch (NumberFormatException ex)
							{
								throw error("Bad unicode escape");
							}
							pos += 4;
							break;
						default:
							throw error("Bad escape '\\" + e + "'");
					}
					start = pos;
				}
				else
				{
					pos++;
				}
			}
		}

		Number parseNumber()
		{
			int start = pos;
			boolean decimal = false;
			if (s.charAt(pos) == '-')
			{
				pos++;
			}
			while (pos < s.length())
			{
				char c = s.charAt(pos);
				if (c >= '0' && c <= '9')
				{
					pos++;
				}
				else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-')
				{
					decimal = true;
					pos++;
				}
				else
				{
					break;
				}
			}
			String text = s.substring(start, pos);
			try
			{
				if (!decimal)
				{
					BigInteger big = new BigInteger(text);
					if (big.bitLength() < 32)
					{
						return Integer.valueOf(big.intValue());
					}
					if (big.bitLength() < 64)
					{
						return Long.valueOf(big.longValue());
					}
				}
				return Double.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				pos = start;
				throw error("Bad number '" + text + "'");
			}
		}
	}

	// ---------------------------------------------------------------- serializing

	public String serializeJSON(Object value)
	{
		return serializeJSON(value, false);
	}

	/**
	 * JSON text for a plain value: Map (keys as text), Collection, Object[] or primitive array,
	 * String and Character, Number (NaN and infinities as null), Boolean and null. Rhino values
	 * are unwrapped first; any other object is written as its toString() text. With pretty the
	 * output is indented by two spaces per level.
	 */
	public String serializeJSON(Object value, boolean pretty)
	{
		StringBuilder sb = new StringBuilder();
		write(sb, value, pretty, 0);
		return sb.toString();
	}

	private void write(StringBuilder sb, Object value, boolean pretty, int depth)
	{
		if (value instanceof Scriptable || value instanceof Wrapper || value instanceof ConsString)
		{
			value = unwrap(value);
		}
		if (value == null)
		{
			sb.append("null");
		}
		else if (value instanceof CharSequence || value instanceof Character)
		{
			quote(sb, value.toString());
		}
		else if (value instanceof Number)
		{
			writeNumber(sb, (Number) value);
		}
		else if (value instanceof Boolean)
		{
			sb.append(value.toString());
		}
		else if (value instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>) value;
			if (map.isEmpty())
			{
				sb.append("{}");
				return;
			}
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : map.entrySet())
			{
				if (!first)
				{
					sb.append(',');
				}
				first = false;
				newline(sb, pretty, depth + 1);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(pretty ? ": " : ":");
				write(sb, e.getValue(), pretty, depth + 1);
			}
			newline(sb, pretty, depth);
			sb.append('}');
		}
		else if (value instanceof Collection || value.getClass().isArray())
		{
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : toObjectArray(value);
			if (items.length == 0)
			{
				sb.append("[]");
				return;
			}
			sb.append('[');
			for (int i = 0; i < items.length; i++)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				newline(sb, pretty, depth + 1);
				write(sb, items[i], pretty, depth + 1);
			}
			newline(sb, pretty, depth);
			sb.append(']');
		}
		else
		{
			quote(sb, value.toString());
		}
	}

	private static Object[] toObjectArray(Object array)
	{
		if (array instanceof Object[])
		{
			return (Object[]) array;
		}
		int n = Array.getLength(array);
		Object[] items = new Object[n];
		for (int i = 0; i < n; i++)
		{
			items[i] = Array.get(array, i);
		}
		return items;
	}

	private static void newline(StringBuilder sb, boolean pretty, int depth)
	{
		if (pretty)
		{
			sb.append('\n');
			for (int i = 0; i < depth; i++)
			{
				sb.append("  ");
			}
		}
	}

	private static void writeNumber(StringBuilder sb, Number n)
	{
		if (n instanceof Double || n instanceof Float)
		{
			double d = n.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
			{
				sb.append("null");
			}
			else if (d == Math.rint(d) && Math.abs(d) < 1e15)
			{
				// whole values as JavaScript writes them: 5, not 5.0
				sb.append((long) d);
			}
			else if (n instanceof Float)
			{
				sb.append(Float.toString(n.floatValue()));
			}
			else
			{
				sb.append(Double.toString(d));
			}
		}
		else
		{
			sb.append(n.toString());
		}
	}

	private static void quote(StringBuilder sb, String str)
	{
		sb.append('"');
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029')
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		sb.append('"');
	}

	// ---------------------------------------------------------------- Rhino

	/**
	 * A Rhino value as a plain Java value: arrays to Object[], other script objects to
	 * LinkedHashMap (functions are left out), wrapped Java objects to the object itself, strings
	 * to String, Date objects to java.util.Date, undefined to null. Maps, collections and arrays
	 * that hold script values are converted element by element. Anything else is returned as is.
	 */
	public Object unwrap(Object value)
	{
		if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND)
		{
			return null;
		}
		if (value instanceof Wrapper)
		{
			return unwrap(((Wrapper) value).unwrap());
		}
		if (value instanceof CharSequence && !(value instanceof String))
		{
			return value.toString();
		}
		if (value instanceof NativeArray)
		{
			NativeArray arr = (NativeArray) value;
			long len = arr.getLength();
			Object[] result = new Object[(int) len];
			for (int i = 0; i < len; i++)
			{
				result[i] = unwrap(arr.get(i, arr));
			}
			return result;
		}
		if (value instanceof Function)
		{
			return null;
		}
		if (value instanceof Scriptable)
		{
			Scriptable obj = (Scriptable) value;
			if ("Date".equals(obj.getClassName()))
			{
				return new Date((long) ScriptRuntime.toNumber(obj));
			}
			if ("String".equals(obj.getClassName()) || "Number".equals(obj.getClassName())
					|| "Boolean".equals(obj.getClassName()))
			{
				Object prim = obj.getDefaultValue(null);
				return unwrap(prim);
			}
			return mapFromScriptable(obj);
		}
		if (value instanceof Map)
		{
			Map<Object, Object> result = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				result.put(e.getKey(), unwrap(e.getValue()));
			}
			return result;
		}
		if (value instanceof Object[])
		{
			Object[] src = (Object[]) value;
			Object[] result = new Object[src.length];
			for (int i = 0; i < src.length; i++)
			{
				result[i] = unwrap(src[i]);
			}
			return result;
		}
		if (value instanceof List)
		{
			List<Object> result = new ArrayList<Object>();
			for (Object o : (List<?>) value)
			{
				result.add(unwrap(o));
			}
			return result;
		}
		return value;
	}

	/** The object's own enumerable properties, in Rhino's order, with their values unwrapped. */
	public Map<String, Object> mapFromNative(NativeObject obj)
	{
		return obj == null ? null : mapFromScriptable(obj);
	}

	private Map<String, Object> mapFromScriptable(Scriptable obj)
	{
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Object id : obj.getIds())
		{
			Object v;
			if (id instanceof Number)
			{
				v = obj.get(((Number) id).intValue(), obj);
			}
			else
			{
				v = obj.get(id.toString(), obj);
			}
			if (v instanceof Function)
			{
				continue;
			}
			result.put(id.toString(), unwrap(v));
		}
		return result;
	}

	/**
	 * A plain Java value as a Rhino value in the given scope: Maps become script objects,
	 * Object[], primitive arrays and collections become script arrays (recursively), Strings,
	 * Numbers and Booleans stay as they are, null stays null, and other objects are wrapped as
	 * Java objects.
	 */
	public Object wrap(Object value, Scriptable scope)
	{
		Context cx = Context.getCurrentContext();
		boolean entered = false;
		if (cx == null)
		{
			cx = Context.enter();
			entered = true;
		}
		try
		{
			return wrap(cx, value, scope);
		}
		finally
		{
			if (entered)
			{
				Context.exit();
			}
		}
	}

	private Object wrap(Context cx, Object value, Scriptable scope)
	{
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Scriptable)
		{
			return value;
		}
		if (value instanceof Character || value instanceof CharSequence)
		{
			return value.toString();
		}
		if (value instanceof Map)
		{
			Scriptable obj = cx.newObject(scope);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
			{
				obj.put(String.valueOf(e.getKey()), obj, wrap(cx, e.getValue(), scope));
			}
			return obj;
		}
		if (value instanceof Collection || value.getClass().isArray())
		{
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : toObjectArray(value);
			Object[] wrapped = new Object[items.length];
			for (int i = 0; i < items.length; i++)
			{
				wrapped[i] = wrap(cx, items[i], scope);
			}
			return cx.newArray(scope, wrapped);
		}
		return Context.javaToJS(value, scope);
	}
}
