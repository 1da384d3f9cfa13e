package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;

/**
 * One element of an array (or struct array) parameter in the parameter tree: the parameter's
 * BasicParamInfo and the element index.
 */
public class IndexedBasicParamInfo
{
	private final BasicParamInfo parent;
	private final int index;

	public IndexedBasicParamInfo(BasicParamInfo parent, int index)
	{
		this.parent = parent;
		this.index = index;
	}

	public BasicParamInfo getParent()
	{
		return parent;
	}

	public int getIndex()
	{
		return index;
	}

	public ObjectID getOID()
	{
		return parent.getOid();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof IndexedBasicParamInfo))
			return false;
		IndexedBasicParamInfo other = (IndexedBasicParamInfo) o;
		return (index == other.index) && parent.equals(other.parent);
	}

	@Override
	public int hashCode()
	{
		return parent.hashCode() * 31 + index;
	}

	@Override
	public String toString()
	{
		return parent.getName() + "[" + index + "]";
	}
}
