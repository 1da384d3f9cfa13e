// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.Map;

/**
 * A named set of properties (e.g. a context's named scope).
 */
public interface IPropertyMap<K, V> extends Map<K, V>
{
}
