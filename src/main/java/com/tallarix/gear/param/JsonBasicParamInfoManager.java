/*
 * Fills the dynamic basic-info tables from JSON payloads sent by a JsonDevice and tracks which
 * info requests are outstanding. sendBasicParamInfoRequest marks a key REQUESTED and asks the
 * device; processBasicParamPayload later turns the reply into BasicParamInfo records, walking
 * struct children straight from the payload or, when a template oid is given, from the template
 * Param's structure, then marks the key RECEIVED and notifies listeners. Request keys join the
 * parent oid, or * for the top level, with the recursive flag, and invalidateCache resets both
 * them and the top-level flag.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDevice;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonBasicParamInfoManager extends DynamicBasicParamInfoManager
{
	protected enum RequestState { UNREQUESTED, REQUESTED, RECEIVED};
	/**
	 * Per request key; this class only stores REQUESTED and RECEIVED, and an absent key means
	 * never asked.
	 */
	protected Map<String, RequestState> requestStatus = new ConcurrentHashMap<>();
	/**
	 * Set once any top-level payload is processed; only invalidateCache clears it.
	 */
	private boolean topLevelMessageReceived;
	private JsonDevice device;

	public JsonBasicParamInfoManager(JsonDevice jsonDevice)
	{
		super(jsonDevice);
		this.device = jsonDevice;
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.gear.param.BasicParamInfoManager#checkTopLevelParam(com.tallarix.gear.param.Param)
	 */
	@Override
	protected boolean checkTopLevelParam(Param<?> p)
	{
		if (super.checkTopLevelParam(p))
		{
			// A Param tagged with an IndexedObjectID parent is also listed under that parent, but
			// only while the device is subscribed to it; the result is the base's either way.
			Object oid = p.getClientProperty("parent");
			if (oid instanceof IndexedObjectID)
			{
				IndexedObjectID indexedOID = (IndexedObjectID)oid;
				if (device.isSubscribed(indexedOID))
				{
					putBasicParamInfo(p.getBasicParamInfo(), indexedOID);
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isTopLevelReceived() 
	{
		// A processed top-level payload counts even when knowsEverything does not hold, for
		// example after a non-recursive top-level reply stored under *_false.
		if (!topLevelMessageReceived && !super.isTopLevelReceived())
		{
			return false;
		}
		return true;
	}
	
	@Override
	public void invalidateCache()
	{
		super.invalidateCache();
		this.topLevelMessageReceived = false;
		// A fresh map replaces the old one, so every key reads as never requested again.
		requestStatus = new ConcurrentHashMap<>();
	}

	@Override
	public boolean knowsEverything()
	{
		// Either the device already delivers everything, or the recursive top-level request, key
		// *_true, has been answered.
		if (doesDeviceKnowEverything())
		{
			return true;
		}
		if (requestStatus.get(getRequestStatusKey(null, true)) == RequestState.RECEIVED)
		{
			return true;
		}
		return false;
	}

	private boolean doesDeviceKnowEverything()
	{
		// Only a device that supports subscriptions and is not at full detail level leaves gaps;
		// without subscriptions everything counts as known.
		if( isSupportsSubscriptions() && !device.getDetailLevel().equals(DetailLevel.full))
		{
			return false;
		}
		return true;
	}

	public void processBasicParamPayload(IndexedObjectID parent, Map<String, Object> payload, boolean parentBPIInPayload, boolean recursive)
	{
		// Without a parent, or when the payload lists the parent's children rather than describing
		// the parent itself, each Map-valued entry is one param keyed by its oid relative to
		// parent; other entries are skipped.
		if (parent == null || !parentBPIInPayload)
		{
			for (String payloadOID : payload.keySet())
			{
				Object paramObj = payload.get(payloadOID);
				if (paramObj != null && paramObj instanceof Map)
				{
					deserializeParamParent(parent, payloadOID, (Map<String, Object>)paramObj, recursive);
				}
			}
		}
		else
		{
			// A null oid string makes the record's oid the parent's own oid.
			deserializeParamParent(parent, null, payload, recursive);	
		}
		// Bookkeeping follows parsing, so listeners notified below already see the new records and
		// the RECEIVED state.
		topLevelMessageReceived = topLevelMessageReceived || (parent == null);
		String requestStatusKey = getRequestStatusKey(parent, recursive);
		requestStatus.put(requestStatusKey, RequestState.RECEIVED);
		if (parent == null)
		{
			invalidateNotInMenuCache();
		}
		notifyUpdateComplete(new BasicParamInfoUpdate(this, parent, recursive));
	}

	private void deserializeParamParent(IndexedObjectID parent, String oidString, Map<String, Object> paramObj,
			boolean recursive)
	{
		// A param already built in full is left alone, children included.
		if (hasFullParam(addPrefixAndDotsToOID(oidString, parent)))
		{
			return;
		}

		BasicParamInfo bpi = null;
		// A missing length reads as 1.
		Integer length = JsonCommunicator.intFromMap(paramObj, "length", 1);
		String pType = JsonCommunicator.stringFromMap(paramObj, "type");
		String name = JsonCommunicator.stringFromMap(paramObj, "name");
		ObjectID template = OIDUtils.getFrom(JsonCommunicator.stringFromMap(paramObj, "templateoid"));

		int paramType = parseTypeString(pType);

		ObjectID fulloid =  addPrefixAndDotsToOID(oidString, parent);
		
		// Without a name the relative oid string is used, which is null for a parent's own
		// descriptor.
		if (name == null)
		{
			name = oidString;
		}
		bpi = createBasicParamInfo(fulloid, name, paramType, length);
		putBasicParamInfo(bpi, parent);
		
		// Only structs carry children, parsed from the children entry with the optional template.
		if (bpi.isStruct())
		{
			parseStructValues(bpi, paramObj.get("children"), template,  recursive);
		}
	}
	
	/**
	 * Example: a null oid with recursive true gives *_true, the key knowsEverything and
	 * sendBasicParamInfoRequest test; an oid printing as x.y with recursive false gives x.y_false.
	 */
	protected String getRequestStatusKey(IndexedObjectID oid, boolean recursive)
	{
		if (oid == null)
		{
			return "*_"+recursive;
		}
		return oid+"_"+recursive;
	}

	/**
	 * Example: a parent printing as a.b and oid c give a.b.c, whose dot is the separator getSubOid
	 * strips to file c under a.b. A null oid with a parent gives the parent's own oid; with no
	 * parent the oid is used as is.
	 */
	private ObjectID addPrefixAndDotsToOID(String oid, IndexedObjectID parentOID)
	{
		if (parentOID != null)
		{
			if (oid == null)
			{
				return parentOID.getOid();
			}
			return OIDUtils.getFrom(parentOID.toString() + "." + oid);
		}
		return OIDUtils.getFrom(oid);
	}

	/**
	 * An array becomes one map per element, each cast to Map; a single Map becomes a one-element
	 * array; anything else, null included, gives null.
	 */
	private Map<String,Object>[] getChildrenMapsFromJSON(Object valueObject)
	{
		Map<String,Object>[] childMaps = null;
		if (valueObject instanceof Object[])
		{
			childMaps = new Map[((Object[])valueObject).length];
			for (int i = 0; i < childMaps.length; i++)
			{
				childMaps[i] = (Map<String,Object>)((Object[])valueObject)[i];
			}
			return childMaps;
		}
		if (valueObject instanceof Map)
		{
			childMaps = new Map[1];
			childMaps[0] = (Map<String,Object>) valueObject;
		}
		return childMaps;
	}

	private void createSubOIDsFromTemplate(BasicParamInfo parentBPI, Object values, Param<?> templateParam)
	{
		// One pass per element of the parent; length 0 creates nothing, and a template that is not
		// a ParamStruct makes every pass do nothing.
		for (int arrayIndex = 0; arrayIndex < parentBPI.getLength(); arrayIndex++)
		{
			if (templateParam == null || !(templateParam instanceof ParamStruct))
			{
				continue;
			}
			ParamStruct templateStruct = (ParamStruct)templateParam;
			// When the template has a base struct, that base supplies the child layout.
			if (templateStruct.getBase() != null)
			{
				templateStruct = (ParamStruct)templateStruct.getBase();
			}
			ISubParamParent[] templateChildren = templateStruct.getValue();

			for (int index = 0; index < templateChildren.length; index++)
			{
				IndexedObjectID indexedOid = null;
				// Array parents get one indexed parent oid per element; other parents use their
				// oid with a null index.
				if (parentBPI.isArrayParameter())
				{
					indexedOid = OIDUtils.getIndexedOID(parentBPI.getOid(), Integer.valueOf(arrayIndex));
				}
				else
				{
					indexedOid = OIDUtils.getIndexedOID(parentBPI.getOid(), null);
				}
				ISubParamParent templateChild = templateChildren[index];
				for (String oid: templateChild.getSubOids())
				{
					// Name and type come from the template child, not from the payload.
					Param<?> childParam = templateChild.getSubParam(oid).getParam();
					String name = childParam.getName();
					int type = childParam.getType();
					int length = (childParam instanceof ParamStruct) ? 1 : 0;
					Map<?,?> childMap = null;
					Object lengthMap = null;
					Map<String,Object>[] subchildren = null;
					// Only array children take their length from the payload, from
					// children[arrayIndex][oid].length, with a default of 1. Non-array struct
					// children get length 1, and other children keep length 0.
					if (childParam.isArrayParameter())
					{
						length = 1;
						Map<String,Object>[] childMaps = getChildrenMapsFromJSON(values);
							
						// Payload map arrayIndex describes element arrayIndex; a missing map or
						// entry keeps length 1.
						if (childMaps != null && childMaps.length > arrayIndex)
						{
							childMap = childMaps[arrayIndex];
							if (childMap.containsKey(oid))
							{
								lengthMap  = childMap.get(oid);
								if (lengthMap instanceof Map)
								{
									length = JsonCommunicator.intFromMap((Map)lengthMap, "length", 1);
									// The child's own payload children are kept for the recursive
									// call below.
									subchildren = getChildrenMapsFromJSON(JsonCommunicator.arrayFromMap((Map)lengthMap, "children"));
								}
							}
						}
					}
					
					ObjectID fulloid =  addPrefixAndDotsToOID(oid, indexedOid);
					BasicParamInfo bpi = createBasicParamInfo(fulloid, name, type, length);
					putBasicParamInfo(bpi, indexedOid);
					if (childParam instanceof ParamStruct)
					{
						// Recurses with the template child as template; subchildren is null unless
						// an array child found its entry in the payload.
						createSubOIDsFromTemplate(bpi, subchildren, childParam);
					}
				}
			}
		}
	}

	/** Parse the struct children.  If a template is set, the subparam oids are created from
	 * the template (only when recursive), with array lengths taken from children.
	 * If template is null, the oids are created from the children only. */
	private void parseStructValues(BasicParamInfo parentBPI, Object children, ObjectID template, boolean recursive)
	{
		if (children == null && template == null)
		{
			return; // this struct has no children
		}
		
		Map<String,Object>[] valuesMap = getChildrenMapsFromJSON(children);

		// Without a template, map i describes array element i, or the single non-indexed parent
		// when the struct is not an array, and nested structs without templates are parsed
		// whatever recursive says.
		if (template == null)
		{
			for (int i = 0; i < valuesMap.length; i++)
			{
				IndexedObjectID indexedOid = null;
				if (parentBPI.isArrayParameter())
				{
					indexedOid = OIDUtils.getIndexedOID(parentBPI.getOid(), Integer.valueOf(i));
				}
				else
				{
					indexedOid = OIDUtils.getIndexedOID(parentBPI.getOid(), null);
				}
				for (String suboid : valuesMap[i].keySet())
				{
					Object paramDescriptior = valuesMap[i].get(suboid);
					if (paramDescriptior != null && paramDescriptior instanceof Map)
					{
						deserializeParamParent(indexedOid, suboid, (Map<String, Object>)paramDescriptior, recursive);
					}
				}
			}
			return;
		}
		
		if (recursive)
		{
			// If the owner holds no Param for the template oid, createSubOIDsFromTemplate creates
			// nothing.
			Param<?> templateParam = getOwner().getParam(OIDUtils.getFrom(template));
			createSubOIDsFromTemplate(parentBPI, valuesMap, templateParam);
		}
	}

	public static int parseTypeString(String pType)
	{
		// Unknown names print a warning and return -1; a null name makes the String switch throw
		// NullPointerException.
		int paramType = -1;
		switch(pType)
		{
			case "FLOAT32":
				paramType = Param.FLOAT32_PARAM;
				break;
			case "FLOAT32_ARRAY":
				paramType = Param.FLOAT32_ARRAY_PARAM;
				break;
			case "INT32":
				paramType = Param.INT32_PARAM;
				break;
			case "INT32_ARRAY":
				paramType = Param.INT32_ARRAY_PARAM;
				break;
			case "INT16":
				paramType = Param.INT16_PARAM;
				break;
			case "INT16_ARRAY":
				paramType = Param.INT16_ARRAY_PARAM;
				break;
			case "STRING":
				paramType = Param.STRING_PARAM;
				break;
			case "STRING_ARRAY":
				paramType = Param.STRING_ARRAY_PARAM;
				break;
			case "STRUCT":
				paramType = Param.PARAM_MAP_PARAM;
				break;
			case "STRUCT_ARRAY":
				paramType = Param.PARAM_MAP_ARRAY_PARAM;
				break;
			default:
				System.out.println("WARNING UNKNOWN TYPE!" + pType);
				break;
		}
		return paramType;
	}

	@Override
	public void sendBasicParamInfoRequest(boolean subscriptionSupport, IndexedObjectID parent, boolean recursive)
	{
		// Once the recursive top-level request is requested or received, narrower requests are
		// never sent.
		if (requestStatus.containsKey("*_true") && requestStatus.get("*_true") != RequestState.UNREQUESTED)
		{
			return;
		}
		
		String requestStatusKey = getRequestStatusKey(parent, recursive);
		// A key already requested or received is not asked again until invalidateCache.
		if (requestStatus.containsKey(requestStatusKey) &&
				requestStatus.get(requestStatusKey) != RequestState.UNREQUESTED)
		{
			return;
		}
		
		// Nothing is sent and no state recorded when subscriptions are off or everything is
		// already known.
		if(subscriptionSupport && !knowsEverything())
		{
			BasicParamInfoUpdate update = new BasicParamInfoUpdate(this, parent, recursive);
			// Marked before sending, so a repeat call for the same key while the reply is pending
			// returns early.
			requestStatus.put(requestStatusKey, RequestState.REQUESTED);
			device.sendBasicParamInfoRequest(update, parent, recursive);
		}
	}

	public void paramMessageReceived(ObjectID oid)
	{
		// Only notifies listeners, using the oid's non-indexed form and recursive true; tables and
		// request state stay unchanged.
		notifyUpdateComplete(new BasicParamInfoUpdate(this, OIDUtils.getIndexedOID(oid, null), true));
	}
}
