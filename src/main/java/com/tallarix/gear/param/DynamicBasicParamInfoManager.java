/*
 * Keeps lightweight BasicParamInfo records for params the owner has not built as full Params,
 * layered over the base manager: lookups ask the superclass first and fall back to local records.
 * createBasicParamInfo stores a record by oid, and putBasicParamInfo then files its oid either in
 * the top-level list (no parent) or as a relative sub-oid under its parent. When a full Param is
 * created or deleted its listings are dropped, and invalidateCache prunes records whose oid has no
 * Param in the owner.
 */
package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class DynamicBasicParamInfoManager extends BasicParamInfoManager
{

	/**
	 * Oids registered without a parent, in insertion order and each once; being copy-on-write, the
	 * loop in getTopLevelOIDs iterates a snapshot.
	 */
	private List<ObjectID> topLevelParams = new CopyOnWriteArrayList<>();
	/**
	 * Per parent, its children as oid suffixes relative to that parent, each listed once; unlike
	 * the other two collections this is a plain HashMap.
	 */
	private Map<IndexedObjectID, List<String>> childrenMap;
	/**
	 * Every record made by createBasicParamInfo, keyed by oid; a later create for the same oid
	 * replaces the earlier record.
	 */
	private Map<ObjectID, BasicParamInfo> basicParamInfo;

	public DynamicBasicParamInfoManager(ParamOwner owner)
	{
		super(owner);
		childrenMap = new HashMap<>();
		basicParamInfo = new ConcurrentHashMap<>();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.param.BasicParamInfoManager#isTopLevelReceived()
	 */
	@Override
	public boolean isTopLevelReceived()
	{
		return knowsEverything();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.param.BasicParamInfoManager#getBasicInfo(com.tallarix.gear.param.ObjectID)
	 */
	@Override
	public BasicParamInfo getBasicInfo(ObjectID oid)
	{
		// Records held by the base manager win; the local map only answers oids the base does not
		// know.
		BasicParamInfo bpi = super.getBasicInfo(oid);
		if (bpi == null)
		{
			bpi = basicParamInfo.get(oid);
		}
		return bpi;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.param.BasicParamInfoManager#getTopLevelOIDs(boolean)
	 */
	@Override
	public List<ObjectID> getTopLevelOIDs(boolean sort)
	{
		// Asks for the unsorted list so the appended local oids are sorted together with the base
		// ones in one pass; if the base returns null nothing is appended.
		List<ObjectID> returnSet = super.getTopLevelOIDs(false);
		if (returnSet != null)
		{
			for(ObjectID oid : topLevelParams)
			{
				returnSet.add(oid);
			}
		}
		if (sort)
		{
			sortOIDs(returnSet);
		}
		return returnSet;
	}
	
	@Override
	public void invalidateCache()
	{
		// Local records whose oid still resolves to a Param survive, while the top-level and child
		// listings are emptied entirely before the base cache is reset.
		clearBasicParamCache();
		childrenMap.clear();
		topLevelParams.clear();
		super.invalidateCache();
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.param.BasicParamInfoManager#hasParam(com.tallarix.gear.param.ObjectID)
	 */
	@Override
	public boolean hasParam(ObjectID oid)
	{
		if (super.hasParam(oid))
		{
			return true;
		}
		// getBasicInfo also checks the local records, so a record that was created but never
		// registered still counts.
		if (getBasicInfo(oid) != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isParamAStructChild(BasicParamInfo p)
	{
		// Once a full Param exists the base decides; otherwise any oid not registered as top level
		// counts as a struct child, even one never registered at all.
		if (hasFullParam(p.getOid()))
		{
			return super.isParamAStructChild(p);
		}
		if (topLevelParams != null && !topLevelParams.contains(p.getOid()))
		{
			return true;
		}
		return false;
	}

	@Override
	public String[] getSubOids(IndexedObjectID indexedOid)
	{
		if (hasFullParam(indexedOid.getOid()))
		{
			return super.getSubOids(indexedOid);
		}
		// Without a full Param, children come only from putBasicParamInfo; an unknown parent
		// yields null, not an empty array.
		List<String> returnlist = null; 
		if (childrenMap.containsKey(indexedOid))
		{
			returnlist = childrenMap.get(indexedOid);
		}

		if (returnlist != null)
		{	
			return returnlist.toArray(new String[returnlist.size()]);
		}
		return null;
	}

	/**
	 * Strips the parent's string plus one separator character: parent a.b and oid a.b.c give c. An
	 * oid equal to the parent, or not starting with it, gives null.
	 */
	private String getSubOid(ObjectID oid, IndexedObjectID parentOid)
	{
		String subOid = null;
		if (oid.toString().equals(parentOid.toString()))
		{
			return null;
		}
		
		if (oid.toString().startsWith(parentOid.toString()))
		{
			subOid = oid.toString().substring(parentOid.toString().length()+1);
		}

		return subOid;
	}

	/**
	 * Only indexes the oid; the record itself is stored by createBasicParamInfo. Null records and
	 * children whose sub-oid cannot be derived are ignored, and repeats are not added twice.
	 */
	public void putBasicParamInfo(BasicParamInfo bpi, IndexedObjectID parentOid)
	{
		if (bpi == null)
		{
			return;
		}

		if (parentOid == null)
		{
			if (topLevelParams != null)
			{
				if (!topLevelParams.contains(bpi.getOid()))
				{
					topLevelParams.add(bpi.getOid());
				}	
			}
		}
		else
		{
			List<String> subOids = childrenMap.get(parentOid);
			String subOid = getSubOid(bpi.getOid(), parentOid);
			if (subOid == null)
			{
				return;
			}
			if (subOids == null)
			{
				List<String> list = new ArrayList<>();
				list.add(subOid);
				childrenMap.put(parentOid, list);
			}
			else
			{
				if (!subOids.contains(subOid))
				{
					subOids.add(subOid);
				}
			}
		}
	}

	@Override
	public void deleteParam(Param<?> p) {
		// After the base removes the Param, its top-level entry and child listing are dropped too.
		super.deleteParam(p);
		removeParameterFromBasicParamTable(p);
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.param.BasicParamInfoManager#paramCreated(com.tallarix.gear.param.Param)
	 */
	@Override
	public void paramCreated(Param<?> p)
	{
		// A newly built full Param takes over from its basic record, so getSubOids and
		// isParamAStructChild defer to the base for it from now on.
		super.paramCreated(p);
		removeParameterFromBasicParamTable(p);
	}
	
	protected void removeParameterFromBasicParamTable(Param<?> p)
	{
		if (p == null || p.getOid() == null)
		{
			return;
		}
		topLevelParams.remove(p.getOid());
		// Only the child listing keyed by the oid with a null index is removed.
		childrenMap.remove(OIDUtils.getIndexedOID(p.getOid(), null));
	}
	
	private void clearBasicParamCache()
	{
		// Keeps records the owner can resolve to a Param and drops the rest; ConcurrentHashMap
		// allows removal while its key set is iterated.
		for (ObjectID oid : basicParamInfo.keySet())
		{
			if (getOwner().getParam(oid) == null)
			{
				basicParamInfo.remove(oid);
			}
		}
	}

	@Override
	public BasicParamInfo createBasicParamInfo(ObjectID oid, String name, int type)
	{
		// Length 0 when none is given.
		return createBasicParamInfo(oid, name, type, 0);
	}

	@Override
	public BasicParamInfo createBasicParamInfo(ObjectID oid, String name, int type, int length)
	{
		BasicParamInfo bpi = new BasicParamInfo(getOwner(), oid, name, type, length);
		// Stored even if never registered with putBasicParamInfo, so getBasicInfo can still find
		// it.
		basicParamInfo.put(oid, bpi);
		return bpi;
	}


	protected void printChildren(String message)
	{
		System.out.println("========="+message+"======================");
		// Parents print in natural sort order, each followed by -- and a comma before every
		// sub-oid.
		List<IndexedObjectID> sortedKeys = childrenMap.keySet().stream().sorted().collect(Collectors.toList());

		for (IndexedObjectID oid : sortedKeys)
		{
			List<String> list = childrenMap.get(oid);
			System.out.print(oid.toString()+"--");
			for (String suboid : list)
			{
				System.out.print(","+suboid);
			}
			System.out.println("");
		}
		
		System.out.println("========= end "+message+"=================");
	}
	
	protected void printTopLevel(String message)
	{
		System.out.println("========="+message+"======================");
		System.out.println( topLevelParams.toString() );
		System.out.println("========= end "+message+"=================");
	}

}
