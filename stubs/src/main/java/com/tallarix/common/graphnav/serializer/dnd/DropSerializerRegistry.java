// Plain stand-in for the layout editor's drop serializer registry: written from this project's callers.
package com.tallarix.common.graphnav.serializer.dnd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The drop serializers of one context (kept as its "SerializationHelper" attribute).
 */
public class DropSerializerRegistry
{
	private final List<IDropObjectSerializer> serializers = new CopyOnWriteArrayList<IDropObjectSerializer>();

	public DropSerializerRegistry()
	{
	}

	public void registerSerializer(IDropObjectSerializer serializer)
	{
		if (serializer != null && !serializers.contains(serializer))
		{
			serializers.add(serializer);
		}
	}

	public void unregisterSerializer(IDropObjectSerializer serializer)
	{
		serializers.remove(serializer);
	}

	public IDropObjectSerializer[] getSerializers()
	{
		return serializers.toArray(new IDropObjectSerializer[0]);
	}

	/** The first serializer that takes the object, or null. */
	public IDropObjectSerializer getSerializer(Object obj)
	{
		for (IDropObjectSerializer s : serializers)
		{
			Class<?> c = s.getTargetClass();
			if ((c == null || c.isInstance(obj)) && s.canSerialize(obj))
			{
				return s;
			}
		}
		return null;
	}
}
