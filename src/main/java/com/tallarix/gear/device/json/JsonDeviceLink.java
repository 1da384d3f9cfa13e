/*
 * Translates between the device model (Device, Param and its subclasses, constraints, commands and
 * menus) and trees of maps, arrays and boxed values that a JSON serializer such as GSON writes out
 * or a JSON parser hands back. Outbound, serializeDevice chooses full, minimal or subscription
 * detail and fills a params map through serializeAllParams or addMinimalAndSubList, which call
 * serializeParam; serializeParam in turn builds on serializeBasicParamInfo and
 * serializeConstraint, and full descriptions are keyed by "_d_" plus the OID. Inbound, initDevice
 * installs fresh parameter and command tables, optionally restores a cached ExternalObjectTable,
 * passes each description to deserializeParam and then attaches the menus from
 * deserializeMenuGroup. updateParam merges a later description into an existing Param and returns
 * 0, 2 or 1 by how much changed. The two contains...PayloadEntires methods decide whether a packet
 * reaches a client in minimal or subscription mode.
 */
package com.tallarix.gear.device.json;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.param.AbstractConstraint;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintParamMap;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.IndexedObjectID;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.CommandTable;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonDeviceLink {
    private static Logger logger = LoggerFactory.getLogger(JsonDeviceLink.class);

    /**
     * Shared instance created on the first getDefault call. Instances hold no fields of their own,
     * so the default behaves the same as any other instance; it matters mainly as the lock object
     * in initDevice's final step.
     */
    private static JsonDeviceLink defaultDecoder;
    
    /**
     * Keys of the outer message envelope. createMessage writes the type and slot keys and, when a
     * payload is given, the payload key; the filter methods read the payload back from the same
     * key.
     */
    public static final String KEY_SLOT = "slot";
    public static final String KEY_MSG_TYPE = "type";
    public static final String KEY_MSG_METADATA = "metadata";
    public static final String KEY_MSG_PAYLOAD = "payload";
    
    /**
     * Message type strings stored under KEY_MSG_TYPE. MSG_TYPE_PARAMS_OBJ also serves as the key
     * of the parameter map inside a serialized device: serializeDevice writes it and initDevice
     * reads it back.
     */
    public static final String MSG_TYPE_DEVICE_OBJ = "device";
    public static final String MSG_TYPE_BASIC_PARAM_INFO = "basic-param-info";
    public static final String MSG_TYPE_PARAM_OBJ = "param";
    public static final String MSG_TYPE_PARAMS_OBJ = "params";
    public static final String MSG_TYPE_PARAM_VAL = "value"; 
    public static final String MSG_TYPE_MULTI_SET = "multi-value";
    public static final String MSG_TYPE_DELETE_PARAM = "delete-param";
    public static final String MSG_TYPE_EXTERNAL_OBJECT = "eo";
    public static final String MSG_TYPE_COMMAND_EXECUTION = "cmd-exe";
    public static final String MSG_TYPE_COMMAND_RESPONSE = "cmd-response";
    public static final String MSG_TYPE_PARAM_REQUEST = "param-request";
    public static final String MSG_TYPE_VALUE_REQUEST = "value-request";
    public static final String MSG_TYPE_DEVICE_REQUEST = "device-request";
    public static final String MSG_TYPE_BASIC_PARAM_INFO_REQUEST = "basic-param-info-request";
    public static final String MSG_TYPE_EXTERNAL_OBJECT_REQUEST = "eo-request";
    public static final String MSG_TYPE_RESTART_REQUEST = "restart-request";
    public static final String MSG_TYPE_HANDSHAKE = "handshake";
    public static final String MSG_TYPE_HEARTBEAT = "keepalive";
    public static final String MSG_TYPE_RESTART = "restart";
    public static final String MSG_TYPE_HIDE = "hide";
    public static final String MSG_TYPE_REVEAL = "reveal";
    public static final String MSG_TYPE_RELOAD = "reload";
    public static final String MSG_TYPE_OFFLINE = "offline";
    
    /**
     * Prefix put in front of an OID to form the key of a full parameter or command description
     * ("_d_" plus the OID). deserializeParam and deserializeBasicParamInfo strip it from an "oid"
     * value that carries it. serializeBasicInfoOfAvailableParams leaves it out of its keys.
     */
    public static final String MSG_TYPE_DESCRIPTOR = "_d_";
    public static final String ATTRIB_ID = "id";
    public static final String ATTRIB_OID = "oid";
    
    // the following set of ATTRIBUTES are used in a 'payload' of a JSON document
    public static final String MSG_PAYLOAD_DETAIL_LEVEL = "detail";
    /**
     * List of subscribed OIDs that serializeDevice echoes back when it answers in subscription
     * detail.
     */
    public static final String MSG_PAYLOAD_SUBSCRIPTION_LIST = "subscription";
    public static final String MSG_PAYLOAD_OID = "oid";
    public static final String MSG_PAYLOAD_RECURSION = "recursive";
    public static final String MSG_PAYLOAD_INDEX = "index";
    public static final String MSG_PAYLOAD_PARENT_BPI_INCLUDED = "parent-in-payload";
    /**
     * The same "minimalset" key that serializeParam writes and deserializeParam and updateParam
     * read as a literal.
     */
    public static final String ATTRIB_SUBSCRIBE = "subscribe";
    public static final String ATTRIB_UNSUBSCRIBE = "unsubscribe";
    public static final String ATTRIB_IN_MIN_SET = "minimalset";
    public static final String MSG_TYPE_UPDATE_SUBSCRIPTIONS="update-subscriptions";
    /**
     * Key of the boolean that serializeDevice always adds, taken from
     * SubscriptionUtils.isSubscriptionSupportEnabled().
     */
    public static final String SUBSCRIPTION_SUPPORT_FLAG="subscriptions";
    public static final String EXECUTION_ID = "exe-id";
    public static final String MSG_TYPE_EXTERNAL_OBJECT_CHANGED = "oidtrap";

    /**
     * Lazily creates the shared instance. The check and the assignment run without a lock.
     */
    public static JsonDeviceLink getDefault() {
        if (defaultDecoder == null) {
            defaultDecoder = new JsonDeviceLink();
        }
        return defaultDecoder;
    }
   
    /**
     * Creates a map that should be compatible with a GSON serializer for a JSON message document without a payload.
     * @param slot Slot that this message refers to
     * @param type Type of message
     * @return Map that represents a JSON document.
     */
    public Map<String,Object> createMessage(int slot, String type) {
        return createMessage(slot, type, null);
    }
    
    /**
     * Creates a map that should be compatible with a GSON serializer for a JSON message document.
     * @param slot Slot that this message refers to
     * @param type Type of message
     * @param payload Object to be placed in the payload section of the document.  May be a Map that represents a JSON payload document.
     * @return Map that represents a JSON document.
     */
    public Map<String,Object> createMessage(int slot, String type, Object payload) {
        // Uses a plain HashMap, so key order in the emitted JSON is not fixed, unlike the
        // LinkedHashMap outputs of the other serializers. A null payload leaves the payload key
        // out entirely, and both filter methods return false for such a packet.
        Map<String,Object> output = new HashMap<String,Object>();
        output.put(KEY_MSG_TYPE, type);
        output.put(KEY_SLOT, slot); 
        if (payload != null)
            output.put(KEY_MSG_PAYLOAD, payload);
        return output;
    }

    /**
     * Converts a Parameter value including the JSON document representation.  This is typically used when building a
     * parameter value notification. 
     * @param p Parameter to store value.
     * @param index The index of the parameter to serialize
     * @param value Value to convert to JSON document.
     * @return A map that represents a JSON document.
     */
    public Map<String,Object> serializeParamElement(Param<?> p, int index, Object value) throws ParameterEncodingException {
        // A LinkedHashMap keeps insertion order, so the document lists oid, value, element and
        // index in that order. toSimpleObject converts the one element value, and "element" is
        // always true here because the caller addresses a single index.
        Map<String,Object> output = new LinkedHashMap<String,Object>();
        output.put(ATTRIB_OID, p.getOid().toString());
        output.put("value", p.toSimpleObject(value));
        output.put("element", Boolean.TRUE);
        output.put("index", index);
        return output;
    }

    /**
     * Converts a Parameter value including the JSON document representation.  This is typically used when building a
     * parameter value notification. 
     * @param p Parameter to store value.
     * @param value Value to convert to JSON document.
     * @return A map that represents a JSON document.
     */
    public Map<String,Object> serializeParamValue(Param<?> p, Object value) throws ParameterEncodingException {
        return serializeParamValue(p, value, null);
    }

    /**
     * Converts a Parameter value including the JSON document representation.  This is typically used when building a
     * parameter value notification. 
     * @param p Parameter to store value.
     * @param index Optional parameter index
     * @param value Value to convert to JSON document.
     * @return A map that represents a JSON document.
     */
    public Map<String,Object> serializeParamValue(Param<?> p, Object value, Integer index) throws ParameterEncodingException {
        Map<String,Object> output = new LinkedHashMap<String,Object>();
        // A null or negative index means the whole parameter is reported. For example, index 3
        // gives element true with "index": 3, while index -1 gives element false and no index key.
        boolean isElement = (index != null  &&  index >= 0);
        output.put("element", isElement);
        if (isElement) {
            output.put("index", index);
        }
        output.put(ATTRIB_OID, p.getOid().toString());
        // Only an array parameter reported as a whole sends the converted array. An element update
        // and a scalar both send entry 0 of toSimpleArray, which holds the single value passed in.
        if (p.isArrayParameter() && !isElement) {
            output.put("value", p.toSimpleArray(value));
        } else {
            output.put("value", p.toSimpleArray(value)[0]);
        }
        return output;
    }

    /**
     * Converts a Device into a JSON document.  Includes a complete description of every parameter in the description of
     * the Device.
     * @param d Device to convert to a JSON document
     * @return Map that represents a JSON document.
     * @throws ParameterEncodingException
     */
    public Map<String,Object> serializeDevice(Device d) throws ParameterEncodingException {
        // Full detail with no subscription list always takes the serializeAllParams branch of the
        // three-way choice in serializeDevice.
        return serializeDevice(d, DetailLevel.full, null);
    }
 
    /**
     * Passing null subscriptions makes the collector gather only minimal-set parameters and struct
     * templates. The output map is passed on, but the collected descriptions go into params.
     */
    private void addMinimal(Device d, Map<String, Object> params, Map<String, Object> output) throws ParameterEncodingException {
        SubscriptionUtils.logDebugStatement("JsonDeviceLink.addMinimal() called ");
        addMinimalAndSubList(d, params, output, null);
    }
    
    /**
     * Looks a parameter up by its OID string. An OID missing from the table adds nothing.
     * serializeParam(p) is called without a device and with includeBase false, so no minimalset
     * flag is written and properties equal to the base are left out.
     */
    public void addParam(ParamTable pTable, Map<String, Object> params, String oid) throws ParameterEncodingException {
        Param<?> p = pTable.get(OIDUtils.getFrom(oid));
        if (p != null) {
            Map<String,Object> serializedParam = this.serializeParam(p);
            if (serializedParam != null)
                params.put(MSG_TYPE_DESCRIPTOR+p.getOid().toString(), serializedParam);
        }
    }
    
    /**
     * includeBase is true here, so widget, precision and length fields are written even when they
     * equal the base's values. Every description added is self-contained, which fits a client that
     * receives only a subset of the parameters.
     */
    private void addMinimalAndSubList(Device device, Map<String, Object> serializedParams, Map<String, Object> output, Collection<SubscriptionItem> subscriptionItems)
        throws ParameterEncodingException
    {
        SubscriptionUtils.logDebugStatement("JsonDeviceLink.addMinimalAndSubList() called subsriptionItems: "+ subscriptionItems);
        
        // The collection is a LinkedHashSet, so a parameter appears once even when it is both
        // minimal and subscribed, and the table order is kept.
        Collection<Param<?>> 	paramsToInclude = this.collectAllMinimalOrSubscribedParameters(device, subscriptionItems);
        
        
        for (Param<?> paramToBeSerialized: paramsToInclude)
        {
            Map<String,Object> serializedParam = this.serializeParam(paramToBeSerialized, device, true);
            if (serializedParam != null) {
                serializedParams.put(MSG_TYPE_DESCRIPTOR+paramToBeSerialized.getOid().toString(), serializedParam);
            }
        }
    }

    /**
     * Collects all minimal params and the params that are in the passed-in subscription list.
     * When called from 'addMinimal', the subscriptionItems is null; in that case only minimal params
     * (and struct templates) are returned.
     */
    private Collection<Param<?>> collectAllMinimalOrSubscribedParameters(Device device, Collection<SubscriptionItem> subscriptionItems) 
            throws ParameterEncodingException
    {
        // Insertion-ordered set: a template shared by several structs, or a parameter matched by
        // two rules, is serialized once, at its first position.
        Collection<Param<?>> relevantParams = new LinkedHashSet<Param<?>>();

        Collection<Param<?>> subscribedParams = null;
        if (subscriptionItems != null) {
            // Subscription items are reduced to their OID strings.
            // SubscriptionUtils.resolveMatchingParams decides which device parameters match them,
            // so any pattern rules live there.
            Collection<String> stringSubscriptions = new ArrayList<String>();
            for (SubscriptionItem item : subscriptionItems) {
                stringSubscriptions.add(item.getOid());
            }
            subscribedParams = SubscriptionUtils.resolveMatchingParams(stringSubscriptions, device);
        }
        
        ParamTable paramTable = device.getParams();
        
        for (Param<?> param: paramTable.getOrderedParams(false))
        {
            Constraint cons = param.getConstraint();
            ObjectID templateOid = null;
            // Each struct with a ConstraintParamMap pulls in its template parameter whether or not
            // the struct itself is included. If the template OID resolves to no parameter, the set
            // receives null; serializeParam returns null for it, and addMinimalAndSubList skips
            // that null result.
            if (cons instanceof ConstraintParamMap)
            {
                // All OIDs involved in struct templates must be sent to client.
                templateOid = ((ConstraintParamMap)cons).getTemplateOid();
                
                relevantParams.add(device.getParam(templateOid));
                // Registers the template OID on the device's own ParamTable. This changes shared
                // table state every time a minimal or subscription serialization runs.
                paramTable.addTemplateOid(templateOid);
            }

            // Membership in the subscription set uses Param equality, so only parameters returned
            // by resolveMatchingParams qualify.
            if (subscribedParams != null && subscribedParams.contains(param)) {
                relevantParams.add(param);
            }
            
            // Minimal-set parameters are added whether or not subscriptions were supplied, so
            // subscription mode is always a superset of minimal mode.
            if (device.isOidInMinimalSet(param.getOid())) {
                relevantParams.add(param);
            }
        }
        return relevantParams;
    }


    /**
     * Converts all Parameters in a Device into a JSON document including a complete description.  
     */
    public void serializeAllParams(Map<String,Object> params, Device d) throws ParameterEncodingException {
        // Full serialization: every parameter in table order except sub-parameters inside a
        // struct. Those reach the client as part of their struct's "value" array, which
        // serializeParam's ParamStruct branch builds.
        ParamTable pTable = d.getParams();
        for (Param<?> p: pTable.getOrderedParams(false)) {
            // Don't send 'virtual' sub-params over the net; just send their struct parameters.
            if (!ParamStruct.isInStruct(p) )
            {
                // With includeBase false, properties equal to the base parameter are omitted; see
                // serializeParam.
                Map<String,Object> serializedParam = this.serializeParam(p, d, false);
                if (serializedParam != null) {
                    params.put(MSG_TYPE_DESCRIPTOR+p.getOid().toString(), serializedParam);
                }
            }
        }
    }

    
    /**
     * Answers a basic-info request that starts at one OID. A non-array parameter is moved to index
     * 0 so that its single element is addressed. For a struct with index ALL_ELEMENTS, the full
     * basic info is merged into the payload's top level. For a struct with a concrete index, each
     * sub-parameter of that element is added under its sub-OID. Any other parameter, or an unknown
     * OID, contributes at most the "parent" entry.
     */
    private void serializeFromStartingOID(Map<String,Object> payload, Device d, IndexedObjectID startingOID, boolean recursion ) throws ParameterEncodingException {
        Param<?> p = d.getParam(startingOID.getOid());
        
        if (p != null ) {
            // Copies the "parent" client property that deserializeParam stored, as a string. It is
            // skipped when the property is absent.
            putValueAsString(payload, "parent", p.getClientProperty("parent"));
            
            if (!p.isArrayParameter()) {
                startingOID = OIDUtils.getIndexedOID(startingOID.getOid(), 0);
            }
        }
        
        // Example: a non-array struct requested with index ALL_ELEMENTS was already rewritten to
        // index 0 above, so it takes the second branch and lists the sub-parameters of element 0.
        if (startingOID.getIndex() == IndexedObjectID.ALL_ELEMENTS && (p instanceof ParamStruct)) {
            Map<String, Object> newPayload = serializeBasicParamInfo(p,recursion, false, null, false);
            payload.putAll(newPayload);
        } else if (startingOID.getIndex() >= 0 && (p instanceof ParamStruct)) {
            // getValue(index) returns the struct element. A null element yields no entries rather
            // than an error.
            ISubParamParent subPParent = ((ParamStruct) p).getValue(startingOID.getIndex());
            if (subPParent != null) {
                for (ISubParam subParam: subPParent.getSubParams()) {
                    // Sub-parameters without an OID cannot be keyed or described, so they are
                    // skipped.
                    if (subParam.getParam().getOid() != null) {
                        Map<String, Object> serializedBasicParam = serializeBasicParamInfo(subParam.getParam(), recursion,false,subParam.getSubOid(), false);
                        if (serializedBasicParam != null) {
                            payload.put(subParam.getSubOid(), serializedBasicParam);
                        }
                    }
                }
            }
        }
    }
    
    /*
     * [Pay attention]: the returned map's key is NOT with '_d_' prefix.
     */
    public Map<String,Object> serializeBasicInfoOfAvailableParams(Device d, IndexedObjectID startingOID, boolean recursion) throws ParameterEncodingException {
        // With no starting OID, lists every top-level parameter (those not inside a struct) keyed
        // by its plain OID string. lengthOnly and includeOID are false, so each entry carries
        // name, type and, for arrays, length. recursion decides whether struct children are
        // expanded.
        ParamTable pTable = d.getParams();
        Map<String,Object> params = new LinkedHashMap<String,Object>();
        if (startingOID == null) {
            for (Param<?> p: pTable.getOrderedParams(false)) {
                if (!ParamStruct.isInStruct(p) )
                {
                    Map<String,Object> serializedBasicParam = this.serializeBasicParamInfo(p,recursion, false, false);
                    if (serializedBasicParam != null) {
                        // Do NOT pre-pend "_d_" here
                        params.put(p.getOid().toString(), serializedBasicParam);
                    }
                }
            }
        } else {
            serializeFromStartingOID(params, d, startingOID, recursion);
        }
        
        return params;        
    }
    
    /**
     * Converts a Device into a JSON document include a description of every parameter
     * in the description subject to the {@linkplain DetailLevel}.
     * @param d Device to convert to a JSON document.
     * @param subsriptionItems
     * @return Map that represents a JSON document.
     * @throws ParameterEncodingException
     */
    public Map<String,Object> serializeDevice(Device d, DetailLevel detailLevel, Collection<SubscriptionItem> subsriptionItems) throws ParameterEncodingException {
        // Picks one of three detail levels. Minimal when asked for; subscription when a list is
        // given that has no star item; full otherwise, which covers a null list and a list
        // containing the star item. The chosen level's name is written under "detail" so the
        // receiver knows which parameters to expect.
        SubscriptionUtils.logDebugStatement("JsonDeviceLink.serializeDevice() called detailLevel: "+ detailLevel );
        
        Map<String,Object> output = new LinkedHashMap<String,Object>();
        output.put(KEY_SLOT, d.getSlot());
        
        // Add a JSON flag for 'subscription' support.
        output.put(SUBSCRIPTION_SUPPORT_FLAG, SubscriptionUtils.isSubscriptionSupportEnabled());

        Map<String,Object> params = new LinkedHashMap<String,Object>();
        
        if (detailLevel == DetailLevel.minimal) {
            output.put(MSG_PAYLOAD_DETAIL_LEVEL, DetailLevel.minimal.name());
            this.addMinimal(d, params, output);
        } else if (subsriptionItems != null && SubscriptionUtils.getStarItem(subsriptionItems) == null) {
            output.put(MSG_PAYLOAD_DETAIL_LEVEL, DetailLevel.subscription.name());
            
            // The list is sized from subsriptionItems, which the branch condition already
            // guarantees is non-null, so the inner null test always passes.
            ArrayList<String> listOfOids = new ArrayList<String>(subsriptionItems.size());
            if (subsriptionItems != null) {
                for (SubscriptionItem item : subsriptionItems)
                    listOfOids.add(item.getOid());
            }
            output.put(MSG_PAYLOAD_SUBSCRIPTION_LIST, listOfOids);
            
            SubscriptionUtils.logDebugStatement("JsonDeviceLink.serializeDevice() in FULL mode called. subsriptionItems: "+ subsriptionItems );
            this.addMinimalAndSubList(d, params, output, subsriptionItems);
        } else {
            output.put(MSG_PAYLOAD_DETAIL_LEVEL, DetailLevel.full.name());
            
            SubscriptionUtils.logDebugStatement("JsonDeviceLink.serializeDevice() in FULL mode called. subsriptionItems is null or * ");
            this.serializeAllParams(params, d); 
        }

        // Commands are serialized like parameters, plus a "response" flag from
        // Command.hasCallback. deserializeCommandTable stores that flag back as the "CmdCallback"
        // client property. The map is attached only when at least one command was written.
        Map<String, Object> commands = null;
        
        CommandTable cTable = d.getCommands();
        if (cTable != null) {
            commands = new LinkedHashMap<String, Object>();
            for (ObjectID oid: cTable.listCommands()) {
                Param<?> p = cTable.getCommand(oid);
                if (p != null) {
                    Map<String,Object> serializedParam = this.serializeParam(p);
                    if (serializedParam != null) {
                        serializedParam.put("response", Command.hasCallback(p));
                        commands.put(MSG_TYPE_DESCRIPTOR+p.getOid().toString(), serializedParam);
                    }
                }
            }
        }
        
        // Menus
        Map<String, Object> menuGroups = new LinkedHashMap<String, Object>();
        // Each of the three menu groups is added under a fixed key only when the device has it.
        // "menu-groups" itself is always present, even if it is empty.
        Map<String,Object> dMenu = this.serializeMenuGroup(d.getStatusMenu());
        if (dMenu != null)
            menuGroups.put("status", dMenu);
        dMenu = this.serializeMenuGroup(d.getConfigMenu());
        if (dMenu != null)
            menuGroups.put("config", dMenu);
        dMenu = this.serializeMenuGroup(d.getExtraMenu());
        if (dMenu != null)
            menuGroups.put("extra", dMenu);
        output.put("menu-groups", menuGroups);
        
        // The params map is always present. It is empty when the device has no parameters or none
        // qualified for the chosen detail level.
        output.put(MSG_TYPE_PARAMS_OBJ, params);
        if (commands != null && !commands.isEmpty())
            output.put("commands", commands);
        
   
        return output;
    }
   
    
    /**
     * @param c Command to convert to JSON document
     * @return
     */
    public Map<String, Object> serializeCommandExecution(Command c) {
        // Builds the payload for a command call. The execution id is added only when set, and
        // arguments only when there is at least one, so a call with no arguments carries just the
        // oid.
        Map<String,Object> payload = new LinkedHashMap<String,Object>();
        payload.put(ATTRIB_OID, c.getCommandID().toString());
        if (c.getExecutionID() != null) {
            payload.put(EXECUTION_ID, c.getExecutionID());
        }
        Map<String, Object> args = c.getArguments();
        if (args != null && args.size() > 0) {
            payload.put("value", c.getArguments());
        }
        return payload;
    }
    /*
     * Checks if a payload that a GSon map compatible with contains contains
     * minimal set data. A payload without an 'oid' is always sent; a packet
     * without a payload is not.
     * 
     * @param packet - Map compatible with GSon containing message packet.
     * @param device - Device that is expected to contain the minimal set.
     * @return return true if the packet data should be sent to client, false if it should be
     *          ignored.
     */    
    public boolean containsMinimalPayloadEntires(Map<String, Object> packet, Device device)
    {
        // The payload is cast to a Map without a check, so senders must place a Map (or nothing)
        // under the payload key. The decision: no payload means drop, a payload without "oid"
        // means send, and an OID means send only if it is in the device's minimal set.
        Map<String, Object> pMap = (Map<String, Object>)packet.get(KEY_MSG_PAYLOAD);

        if (pMap != null) 
        {
            String oid = (String)pMap.get(ATTRIB_OID);
            if (oid == null) {
                return true;
            } else {
                // The OID string is converted to an ObjectID before the minimal-set lookup, which
                // uses ObjectIDs.
                return device.isOidInMinimalSet(OIDUtils.getFrom(oid));
            }
        } // end of "if there's a payload map"

        return false;
    } // end of containsMinimalPayloadEntires

    /*
     * Checks if a payload that a GSon map compatible with contains contains
     * data corresponding to an item that is in the subscription list.
     * If the payload does NOT have an 'oid' attribute, it is always sent;
     * a packet without a payload is not.
     * 
     * @param packet - Map compatible with GSon containing message packet.
     * @param device - Device that is expected to contain the list.
     * @param subsriptionItems - an ordered list of 'SubscriptionItem' objects (previously sent by the client).
     * @return return true if the packet data should be sent to the client, false if it should be
     *          ignored.
     */    
    public boolean containsSubscriptionPayloadEntires(Map<String, Object> packet, Device device, Collection<SubscriptionItem> subsriptionItems)
    {
        // Same payload rules as containsMinimalPayloadEntires, with a wider pass list for
        // OID-bearing payloads.
        Map<String, Object> pMap = (Map<String, Object>)packet.get(KEY_MSG_PAYLOAD);

        if (pMap != null) 
        {
            String oid = (String)pMap.get(ATTRIB_OID);
            SubscriptionUtils.logDebugStatement("packet oid is: "+oid);
            if (oid == null) {
                return true;
            } else {
                // A star item in the subscription list forwards every OID. Otherwise the OID
                // passes if it is in the minimal set or matches a subscription item by its OID
                // string. For example, with items ["1.2"], a payload for "1.3" is forwarded only
                // if "1.3" is in the minimal set.
                if (SubscriptionUtils.getStarItem(subsriptionItems) != null) {
                    return true;
                } 
                else if (device.isOidInMinimalSet(OIDUtils.getFrom(oid)) || SubscriptionUtils.containsItemWithOid(subsriptionItems, oid)) {
                    return true;
                } 
            } 
        } // end of "if there's a payload map"

        return false;
    } // end of containsSubscriptionPayloadEntires

    
    
    /**
     * Convenience overload with no sub-OID.
     */
    public Map<String,Object> serializeBasicParamInfo(Param<?> p, boolean goDeep, boolean lengthOnly, boolean includeOID) throws ParameterEncodingException {
        return serializeBasicParamInfo(p, goDeep, lengthOnly, null, includeOID);
    }
    
    /**
     * Builds the short description used by basic-info replies. lengthOnly drops oid, name and type
     * but keeps "length" for arrays. A non-struct without goDeep returns right after the length,
     * and a null parameter returns null so callers can skip it.
     */
    public Map<String,Object> serializeBasicParamInfo(Param<?> p, boolean goDeep, boolean lengthOnly, String suboid, boolean includeOID) throws ParameterEncodingException {
        if (p == null) {
            return null;
        }
        
        Map<String,Object> paramMap = new LinkedHashMap<String,Object>();
        if (!lengthOnly)
        {
            if (includeOID)
            {
                paramMap.put(ATTRIB_OID, p.getOid().toString());
            }
            paramMap.put("name", p.getName());
            paramMap.put("type", getTypeStr(p.getType())); 
        }
        // "length" appears only for array parameters, so a scalar serialized with lengthOnly is an
        // empty map.
        if (p.isArrayParameter()) {
            paramMap.put("length", p.getElementCount());
        } 
        
        if (!goDeep && !(p instanceof ParamStruct)) {
            return paramMap;
        }
    
        // Structs always get past the early return so that their template OID is reported even
        // without goDeep.
        if (p instanceof ParamStruct) {
            ParamStruct structParam = (ParamStruct)p;
            ParamStruct template = structParam.getTemplate();
            // Once a template is named, lengthOnly is switched on for the children. Example: a
            // two-element struct array with a template yields name, type, "length": 2 and
            // "templateoid". In each child, an array sub-parameter shows only its length, and a
            // scalar sub-parameter produces an empty map, which the size check below drops.
            if (template != null && !lengthOnly) {
                paramMap.put("templateoid", template.getOid().toString());
                lengthOnly = true;
            }
            // A struct with no value is treated as zero elements, so the loop below runs zero
            // times.
            ISubParamParent[] subPParents = ((ParamStruct)p).getValue();
            if (subPParents == null) {
                subPParents = new ISubParamParent[0];
            }
            ArrayList<Map<String, Object>> valuesList = new ArrayList<Map<String, Object>>();
            
            // if not go deep, then stop here and return with length only
            if (!goDeep)
                return paramMap;
            
            for (int i = 0; i < subPParents.length; i++) {
                ISubParamParent subPParent = subPParents[i];
                if (subPParent != null) {
                    Map<String, Object> subParamMap = new LinkedHashMap<String, Object>();
                    // Children are always serialized with goDeep true, so nested structs are
                    // expanded all the way down. The child's OID is never included because the
                    // child is keyed by its sub-OID.
                    for (ISubParam subParam: subPParent.getSubParams()) {
                        if (subParam.getParam().getOid() != null) {
                            Param<?> value = subParam.getParam();
                            if (value != null) {
                                Map<String, Object> serializedSub = serializeBasicParamInfo(value, true, lengthOnly, false);
                                if (serializedSub != null && serializedSub.size() > 0) {
                                    subParamMap.put(subParam.getSubOid(), serializedSub);
                                }
                            }
                        }
                    }
                    // Elements that produced no entries are not added, so "children" can be
                    // shorter than "length". The key is added only when at least one element
                    // contributed.
                    if (subParamMap.size() > 0) {
                        valuesList.add(subParamMap);
                    }
                }
            }
            if (valuesList.size() > 0) {
                paramMap.put("children", (Object)valuesList.toArray());
            }
        }
        return paramMap;
    }
    
    /**
     * Maps the numeric parameter type to the string that getParamType reads back. Any type without
     * a case, including binary, gives null, so "type" is then written as null.
     */
    private String getTypeStr(int type) {
        switch(type) {
        case Param.INT16_PARAM:
            return "INT16"; 
        case Param.INT32_PARAM:
            return "INT32"; 
        case Param.FLOAT32_PARAM:
            return "FLOAT32"; 
        case Param.STRING_PARAM:
            return "STRING";
        case Param.PARAM_MAP_PARAM:
            return "STRUCT";
        case Param.INT16_ARRAY_PARAM:
            return "INT16_ARRAY";
        case Param.INT32_ARRAY_PARAM:
            return "INT32_ARRAY"; 
        case Param.FLOAT32_ARRAY_PARAM:
            return "FLOAT32_ARRAY"; 
        case Param.STRING_ARRAY_PARAM:
            return "STRING_ARRAY"; 
        case Param.PARAM_MAP_ARRAY_PARAM:
            return "STRUCT_ARRAY";
        }    
        return null;
    }
    
    /**
     * Converts into a JSON document including a complete description.
     * @param p Parameter to convert to a JSON document
     * @return Map that represents a JSON document
     */
    public Map<String,Object> serializeParam(Param<?> p) throws ParameterEncodingException {
        // No device and includeBase false: no minimalset flag is written, and properties equal to
        // the base are omitted.
        return serializeParam(p, null, false);
    }

    
    /**
     * Stores value.toString() only when map, key and value are all non-null. An absent parent
     * therefore leaves no key at all, rather than a null entry.
     */
    private void putValueAsString(Map<String, Object> map, String key, Object value) {
        if (map != null) {
            if (key != null && value != null)
                map.put(key, value.toString());
        }
    }

    /**
     * Converts into a JSON document including a complete description.
     * @param p Parameter to convert to a JSON document.
     * @param includeBase Only overide properties if they do not match the value from the base, or the base is null.
     * @return Map that represents a JSON document
     */
    public Map<String,Object> serializeParam(Param<?> p, Device d, boolean includeBase) throws ParameterEncodingException {
        // Full description. It starts from basic info (oid, name, type, length), then adds access,
        // widget, type-specific sizes, the struct value tree, the constraint, the minimal-set
        // flag, config properties, parent and value. When the parameter has a base and includeBase
        // is false, widget, precision, maxlength and totallength are written only if they differ
        // from the base. deserializeParam leaves those fields null when it is given a base.
        if (p == null) {
            return null;
        }
 
        Param<?> base = p.getBase();

        Map<String,Object> paramMap = this.serializeBasicParamInfo(p, false, false, true);

        // Boolean.FALSE becomes the string "false"; any other non-null setting becomes "true". For
        // example, a stored Boolean.TRUE and a stored string "no" both produce "true".
        Object streamSetting = p.getClientProperty("stream");
        if (streamSetting != null) {
            paramMap.put("stream", Boolean.FALSE.equals(streamSetting) ? "false" : "true");
        }
        
        // if readonly, true
        paramMap.put("readonly", (p.getAccess()==Param.ACCESS_READ_ONLY));

        if (base == null || includeBase || (base.getWidgetHint() != p.getWidgetHint())) {
            paramMap.put("widget", p.getWidgetHintString());
        }
        
        if (p instanceof ParamNumber) {
            if (base == null || includeBase || (((ParamNumber)base).getPrecisionFieldValue() != ((ParamNumber)p).getPrecisionFieldValue())) {
                // The precision field value is written here. Float range constraints carry their
                // own real precision separately in the constraint map.
                paramMap.put("precision", ((ParamNumber) p).getPrecisionFieldValue());
            }
        } else if (p instanceof ParamString) {
            if (base == null || includeBase || (((ParamString)base).getMaxLength() != ((ParamString)p).getMaxLength())) {
                paramMap.put("maxlength", ((ParamString) p).getMaxLength());
            }
            if (base == null || includeBase || (((ParamString)base).getPrecision() != ((ParamString)p).getPrecision())) {
                // The string's getPrecision is sent under "totallength", and deserializeParam
                // reads it back from that key as the total length.
                paramMap.put("totallength", ((ParamString) p).getPrecision());
            }
        } else if (p instanceof ParamStruct) {
            // Builds "value" as one map per struct element; a null element leaves a null slot in
            // the array. A reference sub-parameter is written as "_r_" plus the sub-OID, holding
            // the referenced OID. A sub-parameter whose structure is in the base sends only its
            // raw value. Any other sub-parameter gets a full nested description keyed "_d_" plus
            // the sub-OID.
            ISubParamParent[] subPParents = ((ParamStruct)p).getValue();
            if (subPParents == null) {
                subPParents = new ISubParamParent[0];
            }
            Map<String, Object>[] values = new LinkedHashMap[subPParents.length];
            for (int i = 0; i < subPParents.length; i++) {
                ISubParamParent subPParent = subPParents[i];
                if (subPParent != null) {
                    Map<String, Object> subParamMap = new LinkedHashMap<String, Object>();
                    for (ISubParam subParam: subPParent.getSubParams()) {
                        Param<?> value = subParam.getParam();
                        if (value != null) {
                            if (subParam.isReference()) {
                                subParamMap.put("_r_"+subParam.getSubOid(), value.getOid().toString());
                            } else if(value.isStructureInBase()) {
                                if (value.isArrayParameter()) {
                                    subParamMap.put(subParam.getSubOid(), value.toSimpleArray(value.getValue()));
                                } else {
                                    Object val = value.toSimpleArray(value.getValue())[0];
                                    subParamMap.put(subParam.getSubOid(), val);
                                }                                
                            } else {
                                Map<String, Object> serializedSub = serializeParam(value);
                                if (serializedSub != null) {
                                    // The nested description is keyed by sub-OID, so its own
                                    // absolute oid is removed.
                                    serializedSub.remove(ATTRIB_OID);
                                    subParamMap.put(MSG_TYPE_DESCRIPTOR+subParam.getSubOid(), serializedSub);
                                }
                            }
                        }
                    }
                    values[i] = subParamMap;
                }
            }
            // Setting "value" here makes the generic value fallback at the end skip structs.
            paramMap.put("value", values);
        }
        
        Map<String, Object> constraint = null;
        // A constraint backed by an external object is sent as an EXTERNAL reference to that
        // object's OID rather than its expanded content. The receiver fetches the object and
        // rebuilds the constraint through getConstraint.
        if (p.getConstraint() != null && p.getConstraint().getExternalObject() != null)
            constraint = serializeExternalConstraint(p.getType(), p.getConstraint().getExternalObject());
        else 
            constraint = this.serializeConstraint(p.getType(), p.getConstraint()); 
          
        if (constraint != null)
            paramMap.put("constraint", constraint);

    	// Only send if true
        if (d != null && d.isOidInMinimalSet(p.getOid())) {
            paramMap.put("minimalset", true);
        }

        Map<String,String> configProps = p.getConfigProperties();
        if (configProps != null)
            paramMap.put("config", configProps);
        
        // A sub-parameter reports its owning struct as the parent. The element number is added
        // only when the owner is an array, while a non-array owner gets a null index. Parameters
        // outside a struct fall back to a "parent" client property recorded when they were
        // deserialized.
        ISubParamParent parent = ParamStruct.getSubParamParent(p);
        if (parent != null) {
            
            if (!parent.getOwnerParam().isArrayParameter()) {
                putValueAsString(paramMap, "parent", OIDUtils.getIndexedOID(parent.getOwnerParam().getOid(), null)); 
            } else {
                putValueAsString(paramMap, "parent", OIDUtils.getIndexedOID(parent.getOwnerParam().getOid(), parent.getElementNumber()));
            }
        } else if (p.getClientProperty("parent") != null) {
            putValueAsString(paramMap, "parent", p.getClientProperty("parent"));
        }
        
        // Generic value. Arrays send the whole converted array; a scalar with at least one element
        // sends element 0; a parameter with zero elements sends toSimpleObject(null).
        if (!paramMap.containsKey("value")) {
            if (p.isArrayParameter()) {
                paramMap.put("value", p.toSimpleArray(p.getValue()));
            } else {
                if (p.getElementCount() > 0) {
                    paramMap.put("value", p.toSimpleArray(p.getValue())[0]);
                } else {
                    paramMap.put("value", p.toSimpleObject(null));
                }
            }
        }
        
        return paramMap;
    }

    /**
     * Serializes one menu group with its name, id and submenus. The submenus are keyed by the
     * decimal string of each submenu's menu ID, so two submenus with equal IDs keep only the later
     * one. The "menus" map is attached before it is filled; the same object is updated in place.
     */
    public Map<String,Object> serializeMenuGroup(DeviceMenu m) {
        if (m == null) {
            return null;
        }

        Map<String, Object> menu = new LinkedHashMap<String, Object>();
        Map<String, Object> menus = new LinkedHashMap<String, Object>();
        menu.put("name", m.getName());
        menu.put("menus", menus);
        menu.put("menuid", m.getMenuID());
        for (OidMenu oidMenu: m) {
            Map<String,Object> oidMenuMap = this.serializeMenu(oidMenu);
            if (oidMenuMap != null) {
                menus.put(String.valueOf(oidMenu.getMenuID()), oidMenuMap);
            }
        }
        return menu;
    }
    /**
     * Flattens a menu's state into two booleans. Because the state is a single value, at most one
     * of "disabled" and "hidden" is true. The layout is sent as "url", and OIDs as strings in menu
     * order.
     */
    public Map<String,Object> serializeMenu(OidMenu m) {
        Map<String, Object> menu = new LinkedHashMap<String, Object>();
        menu.put("name", m.getName());
        menu.put("id", m.getMenuID());
        menu.put("unique", m.getStaticMenuID());
        // state 1 is disabled, state 0 is hidden
        menu.put("disabled", (m.getState() == OidMenu.STATE_DISABLED));
        menu.put("hidden", (m.getState() == OidMenu.STATE_HIDDEN));
        String layout = m.getRawLayoutData();
        if (layout != null) {
            menu.put("url", layout);
        }
        ObjectID[] oidObjs = m.getOids();
        if (oidObjs != null) {
            String[] oids = new String[m.getOids().length];
            for (int i = 0; i < oids.length; i++) {
                oids[i] = oidObjs[i].toString();
            }
            menu.put("oids", oids);
        }
        return menu;
    }


    /**
     * Reference form of an external constraint: type EXTERNAL and the external object's OID.
     * getExternalConstraintID reads exactly these two keys.
     */
    private Map<String, Object> serializeExternalConstraint(int type, ExternalObject externalObject) {
        Map<String,Object> constraintData = new LinkedHashMap<String,Object>();
        constraintData.put("type", "EXTERNAL");
        constraintData.put("eo", externalObject.getOid().toString());
        return constraintData;
    }
    
    /**
     * Type-independent serializer that classifies the constraint with instanceof alone. Null or
     * UNCONSTRAINED gives null. Each matching block replaces the map with a new HashMap, so a
     * class that matches several blocks ends with the last one. A constraint that matches none
     * returns an empty map.
     */
    public static Map<String,Object> serializeConstraint(Constraint c) {
        Map<String,Object> constraintData = new LinkedHashMap<String,Object>();
        if (c == null) {
            return null;
        }
        if (c.getType() == Constraint.UNCONSTRAINED)
            return null;
        
        if (c instanceof ConstraintStringChoice) {
            constraintData = new HashMap<String, Object>();
            constraintData.put("type", "STRING_CHOICE");
            constraintData.put("choices", ((ConstraintStringChoice)c).getChoices());
        }

        // Both "key" and "name" hold the choice name. deserializeConstraint reads "name" first and
        // falls back to "key". Null choices leave null slots in the array.
        if (c instanceof ConstraintStringStringChoice) {
            constraintData = new HashMap<String, Object>();
            constraintData.put("type", "STRING_STRING_CHOICE");
            NamedChoice[] choiceObjs = ((ConstraintStringStringChoice)c).getChoices();
            Map<String, Object>[] choices = new Map[choiceObjs.length];
            for (int i = 0; i < choiceObjs.length; i++) {
                if (choiceObjs[i] != null) {
                    choices[i] = new HashMap<String, Object>();
                    choices[i].put("key", choiceObjs[i].getName());
                    choices[i].put("name", choiceObjs[i].getName());
                    choices[i].put("value", choiceObjs[i].getValueString());
                }
            }
            constraintData.put("choices", choices);
            constraintData.put("strict", ((ConstraintStringStringChoice)c).isStrict());
        }
        
        // The type string comes from the subclass and getType. A plain range and a step range get
        // distinct names, and any other type code maps to the NULL variant. Only float ranges add
        // "precision".
        if (c instanceof ConstraintNumberRange) {
            String type = "";
            int intType = c.getType();
            // constraint type 1 is a plain range, 5 is a step range
            if (c instanceof ConstraintFloatRange) {
                switch (intType) {
                case Constraint.RANGE_CONSTRAINT: type = "FLOAT_RANGE"; break;
                case Constraint.RANGE_STEP_SIZE_CONSTRAINT: type = "FLOAT_STEP_RANGE"; break;
                default: type = "FLOAT_NULL"; break;
                }                
            } else if (c instanceof ConstraintIntRange) {
                switch (intType) {
                case Constraint.RANGE_CONSTRAINT: type = "INT_RANGE"; break;
                case Constraint.RANGE_STEP_SIZE_CONSTRAINT: type = "INT_STEP_RANGE"; break;
                default: type = "INT_NULL"; break;
                }
            }
            constraintData = new HashMap<String, Object>();
            constraintData.put("type", type);
            constraintData.put("min", ((ConstraintNumberRange)c).getMinval());
            constraintData.put("max", ((ConstraintNumberRange)c).getMaxval());
            constraintData.put("display-min", ((ConstraintNumberRange)c).getMinDisplay());
            constraintData.put("display-max", ((ConstraintNumberRange)c).getMaxDisplay());
            constraintData.put("step", ((ConstraintNumberRange)c).getStepSize());
            if (c instanceof ConstraintFloatRange) {
                constraintData.put("precision", ((ConstraintNumberRange)c).getRealPrecision() );
            }
        }
        
        // Each choice keeps its numeric value. On reading, a choice without "value" takes its
        // array index instead.
        if (c instanceof ConstraintIntChoice) {
            // Formatting:
            // {
            //    "type" : "INT_CHOICE",
            //    "choices" : [ { name: "Half", value: 0.2 }, ...] ...
            // }
            constraintData = new HashMap<String, Object>();
            constraintData.put("type", "INT_CHOICE");
            NamedChoice[] choiceObjs = ((ConstraintIntChoice)c).getChoices();
            if (choiceObjs != null) {
                Map[] choices = new Map[choiceObjs.length];
                for (int i = 0; i < choiceObjs.length; i++) {
                    choices[i] = new HashMap<String, Object>();
                    choices[i].put("name", choiceObjs[i].getName());
                    choices[i].put("value", choiceObjs[i].getValue());
                }
                constraintData.put("choices", choices);
            }
        }
        
        // One entry per alarm, with bit number, severity and message. deserializeConstraint's
        // ALARM_TABLE branch reads the same three keys.
        if (c instanceof AlarmTable) {
            // Formatting:
            // {
            //    "type" : "ALARM_TABLE",
            //    "alarms" : [ { severity: 0, bitno: 1, message: "Half" }, ...] ...
            // }
            constraintData = new HashMap<String, Object>();
            constraintData.put("type", "ALARM_TABLE");
            Alarm[] alarmObjs = ((AlarmTable)c).getEntries();
            Map[] alarms = new Map[alarmObjs.length];
            for (int i = 0; i < alarmObjs.length; i++) {
                alarms[i] = new HashMap<String, Object>();
                alarms[i].put("bitno",   alarmObjs[i].getBitno());
                alarms[i].put("severity",alarmObjs[i].getSeverity());
                alarms[i].put("message", alarmObjs[i].getMessage());
            }
            constraintData.put("alarms", alarms);
        }
        
        if (c instanceof ConstraintParamMap)
        {
            // JSON format for ConstraintParamMap:
            //      {   
            //      "type" : "STRUCT",  
            //      "description" : "Hi this is a struct"  // these are optional fields
            //      "structname" : "mystructs" 
            //      "structtype" : "some structure",
            //      "templateoid" : "ZZZZZ" // omitted when there is no template oid; a 'NULL' is never sent. 
            //      } 
            
            constraintData.put("type", "STRUCT");
            
            // The struct block writes into the current map without replacing it. Optional fields
            // appear only when non-null, so a missing template OID is sent as no key at all.
            ConstraintParamMap realC = ((ConstraintParamMap)c);
            if ( realC.getTemplateOid() != null ) {
                constraintData.put("templateoid", realC.getTemplateOid().toString());
            }

            if (realC.getDescription() != null) {
                constraintData.put("description", realC.getDescription());
            } 
            if(realC.getStructName() != null) {
                constraintData.put("structname", realC.getStructName());
            }
            if(realC.getStructType() != null) {
                constraintData.put("structtype", realC.getStructType());
            }
        }
        return constraintData;
    }

    /**
     * Parameter-type-driven serializer used by serializeParam. The parameter type selects which
     * constraint classes are considered. A recognized class gives a typed map; an unrecognized or
     * missing one gives null or an empty map, depending on the branch. Types without a case, such
     * as binary, also fall out with an empty map, and serializeParam then sends "constraint": {}.
     */
    public Map<String,Object> serializeConstraint(int paramType, Constraint c) {
        Map<String,Object> constraintData = new LinkedHashMap<String,Object>();
        switch(paramType) {
        case Param.INT16_PARAM:
        case Param.INT16_ARRAY_PARAM:
        case Param.INT32_PARAM:
        case Param.INT32_ARRAY_PARAM:
            // Integer parameters with no constraint or an UNCONSTRAINED one send no constraint
            // key.
            if ((c == null || c.getType() == Constraint.UNCONSTRAINED)) {
                return null;
            }
            // Every integer range is sent as INT_STEP_RANGE, whether its type is a plain range or
            // a step range. deserializeConstraint accepts both names, so both round-trip to a
            // ConstraintIntRange.
            if (c instanceof ConstraintNumberRange) {
                constraintData = new HashMap<String, Object>();
                constraintData.put("type", "INT_STEP_RANGE");
                constraintData.put("min", ((ConstraintNumberRange)c).getMinval());
                constraintData.put("max", ((ConstraintNumberRange)c).getMaxval());
                constraintData.put("display-min", ((ConstraintNumberRange)c).getMinDisplay());
                constraintData.put("display-max", ((ConstraintNumberRange)c).getMaxDisplay());
                constraintData.put("step", ((ConstraintNumberRange)c).getStepSize());
            } else if (c instanceof ConstraintIntChoice) {
                constraintData = new HashMap<String, Object>();
                constraintData.put("type", "INT_CHOICE");
                NamedChoice[] choiceObjs = ((ConstraintIntChoice)c).getChoices();
                // Null choices leave "choices" out, and the receiver then returns no constraint
                // for this INT_CHOICE.
                if (choiceObjs != null) {
                Map[] choices = new Map[choiceObjs.length];
                for (int i = 0; i < choiceObjs.length; i++) {
                    choices[i] = new HashMap<String, Object>();
                    choices[i].put("name", choiceObjs[i].getName());
                    choices[i].put("value", choiceObjs[i].getValue());
                }
                constraintData.put("choices", choices);
                }
            } else if (c instanceof ConstraintStringChoice) {
                constraintData = new HashMap<String, Object>();
                constraintData.put("type", "STRING_CHOICE");
                constraintData.put("choices", ((ConstraintStringChoice)c).getChoices());
            } 
            
            else if (c instanceof AlarmTable) {
                // Formatting:
                // {
                //    "type" : "ALARM_TABLE",
                //    "alarms" : [ { severity: 0, bitno: 1, message: "Half" }, ...] ...
                // }
                constraintData = new HashMap<String, Object>();
                constraintData.put("type", "ALARM_TABLE");
                Alarm[] alarmObjs = ((AlarmTable)c).getEntries();
                Map[] alarms = new Map[alarmObjs.length];
                for (int i = 0; i < alarmObjs.length; i++) {
                    alarms[i] = new HashMap<String, Object>();
                    alarms[i].put("bitno",   alarmObjs[i].getBitno());
                    alarms[i].put("severity",alarmObjs[i].getSeverity());
                    alarms[i].put("message", alarmObjs[i].getMessage());
                }
                constraintData.put("alarms", alarms);
            }           
            break;
        case Param.FLOAT32_PARAM:
        case Param.FLOAT32_ARRAY_PARAM:
            // Float ranges are always labelled FLOAT_STEP_RANGE and carry the real precision. A
            // set but non-range constraint returns an empty map; an absent or UNCONSTRAINED one
            // returns null.
            if (c != null && c.getType() != Constraint.UNCONSTRAINED) {
                if (c instanceof ConstraintNumberRange) {
                    constraintData = new HashMap<String, Object>();
                    constraintData.put("type", "FLOAT_STEP_RANGE");
                    constraintData.put("min", ((ConstraintNumberRange)c).getMinval());
                    constraintData.put("max", ((ConstraintNumberRange)c).getMaxval());
                    constraintData.put("display-min", ((ConstraintNumberRange)c).getMinDisplay());
                    constraintData.put("display-max", ((ConstraintNumberRange)c).getMaxDisplay());
                    constraintData.put("step", ((ConstraintNumberRange)c).getStepSize());
                    constraintData.put("precision", ((ConstraintNumberRange)c).getRealPrecision() ); 
                }
            } else {
                return null;
            }
            break;
        case Param.STRING_PARAM:
        case Param.STRING_ARRAY_PARAM:
            // String parameters only support the two choice forms. Anything else, including no
            // constraint, returns null.
            if (c != null && c instanceof ConstraintStringChoice) {
                constraintData = new HashMap<String, Object>();
                constraintData.put("type", "STRING_CHOICE");
                constraintData.put("choices", ((ConstraintStringChoice)c).getChoices());
            } else if (c instanceof ConstraintStringStringChoice) {
                constraintData = new HashMap<String, Object>();
                constraintData.put("type", "STRING_STRING_CHOICE");
                NamedChoice[] choiceObjs = ((ConstraintStringStringChoice)c).getChoices();
                Map<String, Object>[] choices = new Map[choiceObjs.length];
                for (int i = 0; i < choiceObjs.length; i++) {
                    if (choiceObjs[i] != null) {
                        choices[i] = new HashMap<String, Object>();
                        choices[i].put("key", choiceObjs[i].getName());
                        choices[i].put("name", choiceObjs[i].getName());
                        choices[i].put("value", choiceObjs[i].getValueString());
                    }
                }
                constraintData.put("choices", choices);
                constraintData.put("strict", ((ConstraintStringStringChoice)c).isStrict());
            } else {
                constraintData = null;
            }
            break;
            
        case Param.PARAM_MAP_PARAM:
        case Param.PARAM_MAP_ARRAY_PARAM:
            // JSON format for ConstraintParamMap:
            //      {   
            //      "type" : "STRUCT",  
            //      "description" : "Hi this is a struct"  // these are optional fields
            //      "structname" : "mystructs" 
            //      "structtype" : "some structure",
            //      "templateoid" : "ZZZZZ" // omitted when there is no template oid; a 'NULL' is never sent. 
            //      } 
            if (c instanceof ConstraintParamMap)
            {
                
                constraintData.put("type", "STRUCT");
                
                ConstraintParamMap realC = ((ConstraintParamMap)c);
                if ( realC.getTemplateOid() != null ) {
                    constraintData.put("templateoid", realC.getTemplateOid().toString());
                }

                if (realC.getDescription() != null) {
                    constraintData.put("description", realC.getDescription());
                } 
                if(realC.getStructName() != null) {
                    constraintData.put("structname", realC.getStructName());
                }
                if(realC.getStructType() != null) {
                    constraintData.put("structtype", realC.getStructType());
                }
            }
            break;
        }
        return constraintData;
    }
    
    /*
     * This initializes a device from a JSON document without parameters but just constraints // params
     */
    public boolean initDevice(Device d, Map<String, Object> initializationData) throws ParameterEncodingException {
        // Multi-set stays enabled unless the document carries exactly the string "false", so a
        // missing key enables it.
        if (d instanceof JsonDevice) {
            // multiset defaults to enabled
            ((JsonDevice)d).setMultiSetEnabled(!"false".equals(JsonCommunicator.stringFromMap(initializationData, "multi-set-enabled")));
        }
        Integer timeout = JsonCommunicator.intFromMap(initializationData, "timeout", (Integer) null);
        
        // Only a non-negative timeout is applied. A missing key, or a negative value, leaves the
        // device's current timeout.
        if (timeout != null &&  timeout >= 0)
            d.setDeviceTimeout(timeout);

        CommandTable cTable = new CommandTable(d, d);

        // Fresh tables are built, so the device is described entirely by this document rather than
        // merged with what it held before.
        ParamTable pTable = new ParamTable(d);
        ExternalObjectTable eoTable = null;
        try {
            // Optional cache of external objects as a Java-serialized, base64-encoded
            // ExternalObjectTable. Any failure, including bad base64, a rejected class or an I/O
            // error, is swallowed, and an empty table is used instead.
            Map<String, Object> eoCache = JsonCommunicator.mapFromMap(initializationData, "eo-cache");
            if (eoCache != null) {
                // If the cached data cannot be read, it is ignored and treated as if no external objects were cached.
                byte[] bytes = Base64.base64ToByteArray(JsonCommunicator.stringFromMap(eoCache, "base64"));
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Each class named in the stream is resolved normally and then checked
                        // with isExternalObjectCacheClass. A class outside the accepted packages
                        // aborts the read with InvalidClassException.
                        Class<?> cls = super.resolveClass(desc);
                        if (!isExternalObjectCacheClass(cls)) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in external object cache");
                        }
                        return cls;
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        // Dynamic proxy classes are rejected outright, so a stream that contains
                        // one fails to load and the cache is treated as empty.
                        throw new InvalidClassException("Unexpected proxy class in external object cache");
                    }
                };
                Object obj = ois.readObject();
                // A stream that decodes to something other than an ExternalObjectTable is ignored
                // in the same way as a failed read.
                if (obj instanceof ExternalObjectTable) {
                    eoTable = (ExternalObjectTable)obj;
                }
            }
        } catch (Exception e) {
            eoTable = null;
        }
        if (eoTable == null) {
            eoTable = new ExternalObjectTable();
        }
        pTable.setExternalObjectTable(eoTable);
        // The parameter table is installed on the device before it is filled and then populated in
        // place. If deserialization fails, the method returns false and the device keeps a partly
        // filled table.
        d.setParams(pTable);
        try {
            // A fresh constraint map is passed per call.
            deserializeParamTable(d, pTable, JsonCommunicator.mapFromMap(initializationData, MSG_TYPE_PARAMS_OBJ), d, new HashMap<String, Constraint>());
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // The command table is likewise installed first and filled afterwards. A failure is logged
        // and reported as false, while the parameters already loaded stay in place.
        d.setCommandTable(cTable);
        try {
            deserializeCommandTable(cTable, JsonCommunicator.mapFromMap(initializationData, "commands"), d, new HashMap<String, Constraint>());
        } catch (Exception e) {
            logger.error("Error loading command table", e);
            return false;
        }

        // A missing group, menu id or submenu list yields a null menu, which clears that group on
        // the device.
        DeviceMenu statusMenu = deserializeMenuGroup(
                (Map<String,Object>)JsonCommunicator.getFromMap(initializationData, "menu-groups", "status"), "Status");
        DeviceMenu configMenu = deserializeMenuGroup(
                (Map<String,Object>)JsonCommunicator.getFromMap(initializationData, "menu-groups", "config"), "Config");
        DeviceMenu extraMenu = deserializeMenuGroup(
                (Map<String,Object>)JsonCommunicator.getFromMap(initializationData, "menu-groups", "extra"), "Extra");

        // The table is set again and the three menus are attached under a lock on this decoder.
        // The lock only orders callers that share the same instance, such as users of getDefault.
        synchronized(this) {
            d.setParams(pTable);
            d.setStatusMenu(statusMenu);
            d.setConfigMenu(configMenu);
            d.setExtraMenu(extraMenu);
        }
       
        return true;
    }

    /**
     * Unwraps array types down to the component, so String[][] is judged as String. Primitive
     * types are accepted. Any other class is accepted only if its name begins with com.tallarix.,
     * java.lang. or java.util.
     */
    private static boolean isExternalObjectCacheClass(Class<?> cls) {
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive()) {
            return true;
        }
        String n = cls.getName();
        return n.startsWith("com.tallarix.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
    }

    /**
     * The instanceof test also turns a null map into a no-op. Map keys are ignored because each
     * description carries its own "oid". The command table acts as the owner, and non-map values
     * and descriptions of unknown type are skipped.
     */
    public void deserializeCommandTable(CommandTable cTable, Map<String,Object> commandsAsMap, IExternalObjectFetcher fetcher,
                                        Map<String, Constraint> constraintMap) throws ParameterEncodingException {
        if (commandsAsMap instanceof Map) {
            Map<String,Object> pMap = commandsAsMap;
            
            for (Map.Entry<String, Object> entry : pMap.entrySet()) {
                Object pObj = entry.getValue();
                if (pObj instanceof Map) {
                    Param<?> p = deserializeParam(cTable, (Map<String, Object>)pObj, null, fetcher, constraintMap );
                    if (p != null) {
                        // Restores the callback flag that serializeDevice wrote as "response",
                        // defaulting to false.
                        p.putClientProperty("CmdCallback", JsonChannel.booleanFromMap((Map<String, Object>)pObj, "response", Boolean.FALSE));
                        cTable.putCommand(p);
                    }
                }
            }
        }
    }

    /*
     * Deserializes a ParamTable from a JSON document
     */   
    private void deserializeParamTable(ParamOwner owner, ParamTable pTable, Map<String, Object> params, IExternalObjectFetcher fetcher,
                                       Map<String, Constraint> constraintMap) throws ParameterEncodingException {
        // Same traversal as deserializeCommandTable. Each description of a known type is put into
        // the table in the map's iteration order, and unknown types return null and are skipped.
        if (params instanceof Map) 
        {
            Map<String,Object> pMap = params;
            for (Map.Entry<String, Object> entry : pMap.entrySet()) 
            {
                Object pObj = entry.getValue();
                if (pObj instanceof Map) 
                {
                    Param<?> p = deserializeParam(owner, (Map<String, Object>)pObj, null, fetcher, constraintMap);
                    if (p != null)
                        pTable.put(p);
                }
            }
        }
    }

    /**
     * Returns the referenced OID only for a map whose "type" is exactly "EXTERNAL"; any other map,
     * or null, gives null.
     */
    private ObjectID getExternalConstraintID(Map<String,Object> oConstraint) {
        if (oConstraint != null) {
            Object tagType = oConstraint.get("type");
            if ((tagType != null) && tagType.equals("EXTERNAL")) {
                return OIDUtils.getFrom(oConstraint.get("eo"));
            }
        }
        return null;
    }
    
    /**
     * Asks the fetcher for the object including its content, which a constraint needs. A missing
     * fetcher or ID gives null. A fetch error is printed and also gives null, so the caller keeps
     * the inline constraint map.
     */
    private ExternalObject getExternalConstraintObject(ObjectID eoID, IExternalObjectFetcher fetcher) {
        try {
            if (fetcher == null || eoID == null) {
                return null;
            }
            // If it is a constraint we want the file content
            return fetcher.getExternalObject(eoID, true);
        } catch (ExternalObjectException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The external object's content string is parsed as JSON and replaces the whole constraint
     * map. With no object, or no map to begin with, the input is returned unchanged.
     */
    private Map<String,Object> replaceConstraintWithExternal(Map<String,Object> oConstraint, ExternalObject extObj) 
    {
        if (oConstraint != null) {
            if (extObj != null) {
                String external = extObj.getContentString();
                return JsonParserUtils.getDefault().jsonToMap(external);
            }
        }
        return oConstraint;
    }
    
    
    /**
     * Owner-aware variant used by updateParam. For an EXTERNAL constraint, the owner is cast to
     * JsonDevice and the object is looked up by the numeric form of the OID. A fetch error is
     * logged and decoding continues with the original map. For example, a float EXTERNAL
     * constraint whose fetch fails matches no float range type and becomes ConstraintFloatNull.
     */
    public Constraint deserializeConstraint(int paramType, Map<String,Object> oConstraint, ParamOwner owner) {
        
        try {
            // Check for reference to external object
            if ((oConstraint != null) && "EXTERNAL".equals(oConstraint.get("type"))) {
                ObjectID eoID = getExternalConstraintID(oConstraint);
                if (eoID != null) {
                    JsonDevice jsonDevice = (JsonDevice)owner;

                    ExternalObject externalObject = jsonDevice.getExternalObject(eoID.getOldOID().intValue());
                    Map<String,Object> replaced = replaceConstraintWithExternal(oConstraint, externalObject);

                    // With the new contents we fall through to default creation
                    return deserializeConstraint(paramType, replaced);
                }
            }
        } catch (ExternalObjectException e) {
            // error fetching from external object - proceed with the original constraint
            logger.error("Error loading external object", e);
        }
        return deserializeConstraint(paramType, oConstraint);
    }
    
    /**
     * Decodes a constraint map. The two string-choice forms and STRUCT are recognized regardless
     * of parameter type; everything else depends on the parameter type. A string-choice map whose
     * choices are neither an array of String nor an array of Object falls through to the type
     * switch, which returns null for string parameters.
     */
    public Constraint deserializeConstraint(int paramType, Map<String,Object> oConstraint)
    {
        if (oConstraint != null && "STRING_CHOICE".equals(oConstraint.get("type")))
        {
            Object oChoices = oConstraint.get("choices");
            // Accepts a ready String[] or a generic Object[] from a parser. The latter is
            // converted element by element with toString.
            if (oChoices instanceof String[])
            {
                return new ConstraintStringChoice((String[])oChoices);
            }
            else if (oChoices instanceof Object[])
            {
                String[] choices = new String[((Object[])oChoices).length];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = ((Object[])oChoices)[i].toString();
                }
                return new ConstraintStringChoice(choices);
            }
        } 
        else if (oConstraint != null && "STRING_STRING_CHOICE".equals(oConstraint.get("type")))
        {
            Object oChoices = oConstraint.get("choices");
            if (oChoices instanceof Object[])
            {
                // Entries may be maps, with "name" preferred over "key", or NamedChoice objects,
                // which are copied. Any other entry leaves a null slot.
                NamedChoice[] choices = new NamedChoice[((Object[])oChoices).length];
                for (int i = 0; i < choices.length; i++) {
                    if (((Object[])oChoices)[i] instanceof Map) {
                        Map<String,Object> map = (Map<String,Object>)((Object[])oChoices)[i];
                        String value = JsonCommunicator.stringFromMap(map, "value");
                        String choiceName = JsonCommunicator.stringFromMap(map, "name");
                        if (choiceName == null) {
                            choiceName = JsonCommunicator.stringFromMap(map, "key");
                        }
                        choices[i] = new NamedChoice(value, choiceName);
                    } else if (((Object[])oChoices)[i] instanceof NamedChoice) {
                        NamedChoice src = (NamedChoice)((Object[])oChoices)[i];
                        choices[i] = new NamedChoice(src.getValueString(), src.getName());
                    }
                }
                return new ConstraintStringStringChoice(choices, Boolean.TRUE.equals(JsonCommunicator.booleanFromMap(oConstraint, "strict", false)));
            }
        }
        
        // Struct constraints carry only optional strings and a template OID, and every missing key
        // stays null.
        if (oConstraint != null && "STRUCT".equals(oConstraint.get("type")))
        {
            String structName = null ;
            String structID = null ;
            ObjectID templateOid = null ;
            if (oConstraint.containsKey("structtype"))
                structID = oConstraint.get("structtype").toString();
            if (oConstraint.containsKey("structname"))
                structName= oConstraint.get("structname").toString();
            if (oConstraint.containsKey("templateoid") ) 
                templateOid = OIDUtils.getFrom(oConstraint.get("templateoid")) ;
            return new ConstraintParamMap(structID,structName,templateOid);
        }

        switch (paramType) 
        {
        case Param.FLOAT32_PARAM:
        case Param.FLOAT32_ARRAY_PARAM:
        {
            ConstraintNumber constraint = null;
            // A missing map or "unconstrained": true gives ConstraintFloatNull. Of the typed
            // forms, only FLOAT_RANGE and FLOAT_STEP_RANGE build a range; any other type string
            // also falls back to ConstraintFloatNull.
            if (oConstraint != null && !JsonCommunicator.booleanFromMap(oConstraint, "unconstrained", Boolean.FALSE)) {
                if (oConstraint != null && ("FLOAT_RANGE".equals(oConstraint.get("type")) || "FLOAT_STEP_RANGE".equals(oConstraint.get("type")))) {
                    // Missing bounds, display bounds and step stay null; precision defaults to 0.
                    Float min = JsonCommunicator.floatFromMap(oConstraint, "min", (Float)null);
                    Float max = JsonCommunicator.floatFromMap(oConstraint, "max", (Float)null);
                    Float dmin = JsonCommunicator.floatFromMap(oConstraint, "display-min", (Float)null);
                    Float dmax = JsonCommunicator.floatFromMap(oConstraint, "display-max", (Float)null);
                    Float step = JsonCommunicator.floatFromMap(oConstraint, "step", (Float)null);
                    Integer precision  = JsonCommunicator.intFromMap(oConstraint, "precision", 0);
                    constraint = new ConstraintFloatRange(min, max, dmin, dmax, step, precision);
                } else {
                    constraint = new ConstraintFloatNull();
                }
            } else {
                return new ConstraintFloatNull();
            }
            return constraint;
        }
        case Param.INT16_PARAM:
        case Param.INT16_ARRAY_PARAM:
        case Param.INT32_PARAM:
        case Param.INT32_ARRAY_PARAM:
            {
                ConstraintNumber constraint = null;
                if (oConstraint != null && !JsonCommunicator.booleanFromMap(oConstraint, "unconstrained", Boolean.FALSE)) {
                    // INT_CHOICE needs an array of choices. Without one, constraint stays null and
                    // the method returns null.
                    if (oConstraint != null && "INT_CHOICE".equals(oConstraint.get("type"))) {
                        Object oChoices = oConstraint.get("choices");
                        if (oChoices instanceof Object[]) {
                            NamedChoice[] choices = new NamedChoice[((Object[])oChoices).length];
                            for (int i = 0; i < choices.length; i++) {
                                if (((Object[])oChoices)[i] instanceof Map) {
                                    Map<String,Object> map = (Map<String,Object>)((Object[])oChoices)[i];
                                    // A choice map without "value" takes its array index. For
                                    // example, [{name:"Off"},{name:"On"}] becomes values 0 and 1.
                                    int value = JsonCommunicator.intFromMap(map, "value", i);
                                    String choiceName = JsonCommunicator.stringFromMap(map, "name");
                                    choices[i] = new NamedChoice(value, choiceName);
                                } else if (((Object[])oChoices)[i] instanceof NamedChoice) {
                                    NamedChoice src = (NamedChoice)((Object[])oChoices)[i];
                                    choices[i] = new NamedChoice(src.getValue(), src.getName());
                                }
                            }
                            constraint = new ConstraintIntChoice(choices);
                            return constraint;
                        }
                    } else if (oConstraint != null && ("INT_RANGE".equals(oConstraint.get("type")) || "INT_STEP_RANGE".equals(oConstraint.get("type")))) {
                        Integer min = JsonCommunicator.intFromMap(oConstraint, "min", (Integer)null);
                        Integer max = JsonCommunicator.intFromMap(oConstraint, "max", (Integer)null);
                        Integer dmin = JsonCommunicator.intFromMap(oConstraint, "display-min", (Integer)null);
                        Integer dmax = JsonCommunicator.intFromMap(oConstraint, "display-max", (Integer)null);
                        Integer step = JsonCommunicator.intFromMap(oConstraint, "step",(Integer)null);
                        constraint = new ConstraintIntRange(min, max, dmin, dmax, step);
                    } 
                    else if (oConstraint != null && "ALARM_TABLE".equals(oConstraint.get("type"))) {
                        Object oChoices = oConstraint.get("alarms");
                        if (oChoices instanceof Object[]) {
                            Alarm[] choices = new Alarm[((Object[])oChoices).length];
                            for (int i = 0; i < choices.length; i++) {
                                if (((Object[])oChoices)[i] instanceof Map) {
                                    Map<String,Object> map = (Map<String,Object>)((Object[])oChoices)[i];
                                    // Missing bitno and severity both default to the entry's array
                                    // index. Entries that are not maps leave null slots in the
                                    // table.
                                    int    bitno  = JsonCommunicator.intFromMap(map, "bitno", i);
                                    int    severity = JsonCommunicator.intFromMap(map, "severity", i);
                                    String message = JsonCommunicator.stringFromMap(map, "message");
                                    choices[i] = new Alarm(bitno, severity, message);
                                }
                            }
                            constraint = new AlarmTable(choices);
                            return constraint;
                        }
                    } 
                    else {
                        // A typed map with an unknown type string still constrains the parameter
                        // as ConstraintIntNull rather than leaving it without a constraint.
                        constraint = new ConstraintIntNull();
                    }
                } else {
                    return new ConstraintIntNull();
                }
                return constraint;
            }
        default:
            // Other parameter types, including strings whose constraint was not a recognized
            // choice, get no constraint.
            return null;
        }
        
    }

    /*
     * Returns 0 when nothing changed, 2 when the parameter description changed and 1 when the
     * parameter has to be replaced completely.
     */
    public int updateParam(Param<?> original, ParamOwner owner, Map<String,Object> pMap) throws ParameterEncodingException {
        // Merges an incoming description into an existing parameter. It returns 1 as soon as the
        // parameter cannot be updated in place: no original, a different or missing OID, an
        // incompatible type, or a structural constraint change. Otherwise it applies what changed
        // and returns 2 for a description change or 0 when nothing visible changed.
        if (original == null) {
            return 1;
        }
        String oid = JsonCommunicator.stringFromMap(pMap, "oid");
        String pType = JsonCommunicator.stringFromMap(pMap, "type");
        if (oid == null || !OIDUtils.getFrom(oid).equals(original.getOid())) {
            return 1;
        }
        
        // An unknown type string maps to -1. A change is applied only when the document actually
        // carries a type. For example, INT16 to INT16_ARRAY is compatible and set in place, while
        // INT16 to INT32 returns 1.
        int updatedType = getParamType(pType);
        if (pType != null) {
            if (original.getType() != updatedType) {
                if(isTypeCompatible(original.getType(), updatedType))
                    original.setType(updatedType);
                else
                    return 1;
            }
        }
        
        int returnValue = 0;
        
        // check constraints
        Map<String,Object> oConstraint = JsonCommunicator.mapFromMap(pMap, "constraint");
        if (oConstraint != null) {
            Constraint originalConstraint = original.getConstraint();
            // Decoded with the owner so that EXTERNAL references are resolved, and decoded against
            // the possibly just-updated type.
            Constraint constraint = deserializeConstraint(original.getType(), oConstraint, owner);
            if (original instanceof ParamNumber) {
                // The parameter's real precision is copied into a decoded number range before the
                // comparison below.
                if ( constraint instanceof  ConstraintNumberRange) {
                    int precision = ((ParamNumber)original).getRealPrecision();
                    ((ConstraintNumberRange)constraint).setRealPrecision(precision);
                }
            }
            // Gaining or losing a constraint, or changing its type code, forces a full replace. An
            // equal constraint changes nothing. Otherwise the parameter's replaceConstraint
            // decides, and a result of 1 is passed straight back.
            if (constraint != null && originalConstraint == null) {
                return 1;
            } else if (constraint == null && originalConstraint != null) {
                return 1;
            } else if (constraint != null && constraint.getType() != originalConstraint.getType()) {
                return 1;
            } else if (originalConstraint != null && originalConstraint.equals(constraint)) {
                // Do nothing
            } else {
                returnValue = original.replaceConstraint(originalConstraint, constraint);
                if (returnValue == 1) {
                    return 1;
                }
            }
        }
        Map<String,Object> oConfig = JsonCommunicator.mapFromMap(pMap, "config");
        if (oConfig != null) {
            boolean updateHappened = false;
            Map<String,String> originalProps = original.getConfigProperties();
            // Config properties are replaced wholesale when the count differs or any incoming
            // value is not equal to the stored string property. A non-string incoming value
            // therefore always counts as a change.
            if ((originalProps == null) || (originalProps.size() != oConfig.size())  ) {
                updateHappened = true;
            } else {
                for (Map.Entry<String, ?> entry : oConfig.entrySet()) {
                    if (!entry.getValue().equals(original.getConfigProperty(entry.getKey()))) {
                        updateHappened = true;
                        break;
                    }
                }
            }
            if (updateHappened) {
                original.removeAllConfigProperties();
                original.putAllConfigProperties(oConfig);
                returnValue = 2;
            }
        }
        // Access is updated without affecting the return value.
        Boolean readOnly = JsonCommunicator.booleanFromMap(pMap, "readonly", (Boolean)null);
        if (readOnly != null) {
        	original.setAccess(readOnly ? Param.ACCESS_READ_ONLY : Param.ACCESS_WRITE);
        }
        String name = JsonCommunicator.stringFromMap(pMap, "name");
        if (name != null && !name.equals(original.getName())) {
            returnValue = 2;
            original.setName(name);
        }
        
        // An OID recognized as a sub-parameter OID always reports a description change.
        if (SubscriptionUtils.isSubParamOid(oid)) {
            returnValue = 2;
            
        }

        // The widget name is parsed by the parser of the parameter's kind, so the same string can
        // map to different codes for strings, numbers and binary parameters. Other kinds, such as
        // structs, ignore the widget here.
        String widget = JsonCommunicator.stringFromMap(pMap, "widget");
        if (widget != null) {
            boolean changeHappend = false;
            if (original instanceof ParamString) {
                int widgetI = ParamString.widgetFromString(widget, Param.WIDGET_DEFAULT);
                if (widgetI != original.getWidgetHint()) {
                    original.setWidgetHint(widgetI);
                    changeHappend = true;
                }
            } else if (original instanceof ParamNumber) {
                int widgetI = ParamNumber.widgetFromString(widget, Param.WIDGET_DEFAULT);
                if (widgetI != original.getWidgetHint()) {
                    original.setWidgetHint(widgetI);
                    changeHappend = true;
                }
            } else if (original instanceof ParamBinary) {
                int widgetI = ParamBinary.widgetFromString(widget, Param.WIDGET_DEFAULT);
                if (widgetI != original.getWidgetHint()) {
                    original.setWidgetHint(widgetI);
                    changeHappend = true;
                }
            }
            if (changeHappend) {
                returnValue = 2;
            }
        }
        
        Boolean stream = JsonCommunicator.booleanFromMap(pMap, "stream", (Boolean)null);
        JsonCommunicator.booleanFromMap(pMap, "minimalset", false);
        // The stateless and stream client properties are overwritten when present and never change
        // the return value.
        Boolean stateless = JsonCommunicator.booleanFromMap(pMap, "stateless", (Boolean)null);
        if (stateless != null) {
            original.putClientProperty("stateless", stateless);
        }
        if (stream != null) {
            original.putClientProperty("stream", stream);
        }
        // A carried value is applied as a Report update after all description changes, and it does
        // not affect the return value.
        if (pMap.containsKey("value")) {
        	original.setValue(owner, pMap.get("value"), Param.UpdateType.Report);
        }
        
        return returnValue;
    }
    
    /**
     * Two types are compatible when they are equal or are the scalar and array forms of the same
     * kind, so updateParam can switch between them in place. For the binary type, only the one
     * listed type code is accepted.
     */
    public boolean isTypeCompatible(int type1, int type2) {
        if(type1 == type2)
            return true;
        switch(type1) {
        case Param.INT16_PARAM:
        case Param.INT16_ARRAY_PARAM:
            if(type2 == Param.INT16_PARAM || type2 == Param.INT16_ARRAY_PARAM) {
                return true;
            } else {
                return false;
            }
        case Param.INT32_PARAM:
        case Param.INT32_ARRAY_PARAM:
            if(type2 == Param.INT32_PARAM || type2 == Param.INT32_ARRAY_PARAM) {
                return true;
            } else {
                return false;
            }
        case Param.FLOAT32_PARAM:
        case Param.FLOAT32_ARRAY_PARAM:
            if(type2 == Param.FLOAT32_PARAM || type2 == Param.FLOAT32_ARRAY_PARAM) {
                return true;
            } else {
                return false;
            }
        case Param.STRING_PARAM:
        case Param.STRING_ARRAY_PARAM:
            if(type2 == Param.STRING_PARAM || type2 == Param.STRING_ARRAY_PARAM) {
                return true;
            } else {
                return false;
            }
        case Param.BINARY_DATA_PARAM:
            if(type2 == 10) {
                return true;
            } else {
                return false;
            }
        case Param.PARAM_MAP_PARAM:
        case Param.PARAM_MAP_ARRAY_PARAM:
            if(type2 == Param.PARAM_MAP_PARAM || type2 == Param.PARAM_MAP_ARRAY_PARAM) {
                return true;
            } else {
                return false;
            }    
        default:
            return false;
        }
    }
    
    /*
     * Interprets a type string and converts it into an integer
     */
    protected int getParamType(String pType)
    {
        // Inverse of getTypeStr, plus "BINARY_VALUE". Null or any unlisted string returns -1,
        // which updateParam only compares after it has checked that a type string was present.
        if ("STRING".equals(pType)) {
            return Param.STRING_PARAM; 
        } else if ("STRING_ARRAY".equals(pType)) {
            return Param.STRING_ARRAY_PARAM; 
        } else if ("BINARY_VALUE".equals(pType)) {
            return Param.BINARY_DATA_PARAM; 
        } else if ("FLOAT32".equals(pType)) {
            return Param.FLOAT32_PARAM; 
        } else if ("FLOAT32_ARRAY".equals(pType)) {
            return Param.FLOAT32_ARRAY_PARAM; 
		} else if ("INT32".equals(pType)) {
			return Param.INT32_PARAM; 
        } else if ("INT32_ARRAY".equals(pType)) {
            return Param.INT32_ARRAY_PARAM; 
		} else if ("INT16".equals(pType)) {
			return Param.INT16_PARAM; 
		} else if ("INT16_ARRAY".equals(pType)) {
			return Param.INT16_ARRAY_PARAM; 
        } else if ("INT32".equals(pType)) {
            return Param.INT32_PARAM; 
        } else if ("INT32_ARRAY".equals(pType)) {
            return Param.INT32_ARRAY_PARAM; 
        } else if ("STRUCT".equals(pType)) {
            return Param.PARAM_MAP_PARAM; 
        } else if ("STRUCT_ARRAY".equals(pType)) {
            return Param.PARAM_MAP_ARRAY_PARAM; 
        } else {
            return -1;
        }        
    }
    
    
    /*
     * Repopulates the value of a struct from a JSON document.
     */
    public void loadStructValues(ParamStruct struct, Object valueElement, IExternalObjectFetcher fetcher,
                                 Map<String, Constraint> constraintMap) throws ParameterEncodingException
    {    
        // Accepts either an array of element maps or one map, which is wrapped as a single
        // element. Every array entry is cast to a Map, so entries must be maps. A value of any
        // other kind reaches setValue as null, while a null value leaves the struct's value
        // untouched.
        if (valueElement == null)
        {
            return;
        }
        Map<String, Object>[] valueMaps = null;
        if (valueElement instanceof Object[])
        {
            valueMaps = new Map[((Object[])valueElement).length];
            for (int i = 0; i < valueMaps.length; i++)
            {
                valueMaps[i] = (Map<String, Object>)((Object[])valueElement)[i];
            }
        }
        else if (valueElement instanceof Map)
        {
            valueMaps = new Map[] {(Map<String,Object>)valueElement};
        }
        struct.setValue(struct.getParamOwner(), valueMaps, Param.UpdateType.Init);
    }
    
    public BasicParamInfo deserializeBasicParamInfo(ParamOwner owner, Map<String, Object> pMap) throws ParameterEncodingException {
        BasicParamInfo basicParamInfoObject = null;
        // Length defaults to 1 when absent. A "_d_" prefix on the OID is stripped so that keys and
        // descriptor OIDs are accepted alike.
        int length = JsonCommunicator.intFromMap(pMap, "length", 1);
        String oid = JsonCommunicator.stringFromMap(pMap, "oid");
		if (oid != null && oid.startsWith("_d_")) {
		    oid = oid.substring("_d_".length());
		}

		String pType = JsonCommunicator.stringFromMap(pMap, "type");
		String name = JsonCommunicator.stringFromMap(pMap, "name");
		
		BasicParamInfoManager basicParamInfoManager = owner.getBasicParamInfoManager();
		
		// Only string, integer, float and struct types are registered through the owner's
		// BasicParamInfoManager. A missing or other type string, binary included, returns null.
		if (pType != null && ("STRING".equals(pType) || "STRING_ARRAY".equals(pType))) {
		    int paramType = Param.STRING_PARAM; 
		    if("STRING_ARRAY".equals(pType)) {
		        paramType = Param.STRING_ARRAY_PARAM;
		    }
		    basicParamInfoObject  = basicParamInfoManager.createBasicParamInfo(OIDUtils.getFrom(oid), name, paramType, length);
		} else if (pType != null && ("INT16".equals(pType) || "INT16_ARRAY".equals(pType) || 
		        "INT32".equals(pType) || "INT32_ARRAY".equals(pType))) {
		    // INT16_PARAM is the starting value, replaced only by the three other integer names.
		    // For example, "INT32" gives INT32_PARAM and "INT16" keeps INT16_PARAM.
		    int paramType = Param.INT16_PARAM;
		    if("INT16_ARRAY".equals(pType)) {
		        paramType = Param.INT16_ARRAY_PARAM;
		    } else if("INT32".equals(pType)) {
		        paramType = Param.INT32_PARAM; 
		    } else if("INT32_ARRAY".equals(pType)) {
		        paramType = Param.INT32_ARRAY_PARAM; 
		    }
		    basicParamInfoObject  = basicParamInfoManager.createBasicParamInfo(OIDUtils.getFrom(oid), name, paramType, length);
		} else if (pType != null && ("FLOAT32".equals(pType) || "FLOAT32_ARRAY".equals(pType))) {
		    int paramType = Param.FLOAT32_PARAM; 
		    if("FLOAT32_ARRAY".equals(pType)) {
		        paramType = Param.FLOAT32_ARRAY_PARAM;
		    } 
		    basicParamInfoObject  = basicParamInfoManager.createBasicParamInfo(OIDUtils.getFrom(oid), name, paramType, length);
		} else if (pType != null && ("STRUCT_ARRAY".equals(pType) || "STRUCT".equals(pType))) {             
		    Integer typeInt = null;
            typeInt = "STRUCT".equals(pType) ? Param.PARAM_MAP_PARAM : Param.PARAM_MAP_ARRAY_PARAM;
            basicParamInfoObject  = basicParamInfoManager.createBasicParamInfo(OIDUtils.getFrom(oid), name, typeInt, length);
		}

        return basicParamInfoObject;
    }
    
    /**
     * Builds a new parameter from a description. When base is null, missing readonly, maxlength,
     * totallength, precision and widget fall back to false, 0, 0, 0 and WIDGET_DEFAULT. When a
     * base is given, they stay null. Branches are tried in the order string, integer, float,
     * struct, and an unknown type returns null for the caller to skip.
     */
    public Param<?> deserializeParam(ParamOwner owner, Map<String, Object> pMap, Param<?> base, IExternalObjectFetcher fetcher,
                                     Map<String, Constraint> constraintMap) throws ParameterEncodingException 
    {
        String oid = JsonCommunicator.stringFromMap(pMap, "oid");
		if (oid != null && oid.startsWith("_d_")) {
		    oid = oid.substring("_d_".length());
		}

		String pType = JsonCommunicator.stringFromMap(pMap, "type");
		String name = JsonCommunicator.stringFromMap(pMap, "name");
		String widget = JsonCommunicator.stringFromMap(pMap, "widget");
		Map<String,Object> oConfig = JsonCommunicator.mapFromMap(pMap, "config");
		Map<String,Object> oConstraint = JsonCommunicator.mapFromMap(pMap, "constraint");
		Object pValue = pMap.get("value");
		
		// The "parent" string, when present, becomes an IndexedObjectID stored as a client
		// property. serializeParam sends it back for parameters that are not inside a struct.
		IndexedObjectID parent = OIDUtils.getIndexedOID(JsonCommunicator.stringFromMap(pMap, "parent"));
		
		Boolean readOnly = JsonCommunicator.booleanFromMap(pMap, "readonly", (base==null) ? Boolean.valueOf(false) : (Boolean) null);
		Boolean stream = JsonCommunicator.booleanFromMap(pMap, "stream", (Boolean)null);
		Boolean stateless = JsonCommunicator.booleanFromMap(pMap, "stateless", (Boolean)null);
		// The external constraint is fetched up front, and every branch passes it to
		// getConstraint, where it replaces the inline map.
		ObjectID externalConstraintID = getExternalConstraintID(oConstraint);
		ExternalObject externalObj = getExternalConstraintObject(externalConstraintID, fetcher);
		// The default of false means inMinimalSet is never null, so every branch sets the
		// minimal-set flag explicitly.
		Boolean inMinimalSet = JsonCommunicator.booleanFromMap(pMap, "minimalset", false);

		// access 0 is read-only, 1 is read-write
		Integer access = null;
		if (readOnly != null) {
		    if (readOnly) {
		        access =Param.ACCESS_READ_ONLY;
		    } else {
		        access =Param.ACCESS_WRITE;
		    }
		}

		// if this is a string
		if (((pType == null) && (base != null) && (base instanceof ParamString)) ||
		        "STRING".equals(pType) || "STRING_ARRAY".equals(pType)) {
		    int paramType = Param.STRING_PARAM; 
		    if("STRING_ARRAY".equals(pType)) {
		        paramType = Param.STRING_ARRAY_PARAM;
		    }
		    Integer maxLength = JsonCommunicator.intFromMap(pMap, "maxlength", (base == null ? Integer.valueOf(0) : null));
		    Integer totalLength = JsonCommunicator.intFromMap(pMap, "totallength", (base == null ? Integer.valueOf(0) : null));
		    Constraint c = getConstraint(paramType, oConstraint, externalObj);
		    ParamString pString = new ParamString(owner, name, OIDUtils.getFrom(oid), access, paramType, 
		            ParamString.widgetFromString(widget, (base == null ? Integer.valueOf(Param.WIDGET_DEFAULT) : null)),
		            null, maxLength, totalLength, c instanceof ConstraintString ? (ConstraintString) c :null);
		    // The base is attached only when it is of the same kind. This makes it the reference
		    // for the base-equality checks in serializeParam.
		    if (base instanceof ParamString) {
		        pString.setBase((ParamString)base);
		    }
		    // Unlike the numeric branches, a missing value leaves the string parameter's initial
		    // value alone.
		    if (pValue != null) {
		        pString.setValue(owner, pValue, Param.UpdateType.Init);
		    }
		    if (oConfig != null) {
		        pString.putAllConfigProperties(oConfig);
		    }
		    if (stateless != null) {
		        pString.putClientProperty("stateless", stateless);
		    }
		    if (stream != null) {
		        pString.putClientProperty("stream", stream);
		    }
		    if (inMinimalSet != null) {
		        pString.setInMinimalSet(inMinimalSet);
		    }
		    if (parent != null) {
		        pString.putClientProperty("parent", parent);
		    }
		    return pString;
		} 

		// if this is an int
		if (((pType == null) && (base != null) && (base instanceof ParamInt)) ||
		        "INT16".equals(pType) || "INT16_ARRAY".equals(pType) || 
		        "INT32".equals(pType) || "INT32_ARRAY".equals(pType)) {
		    int paramType = Param.INT16_PARAM;
		    if("INT16_ARRAY".equals(pType)) {
		        paramType = Param.INT16_ARRAY_PARAM;
			} else if("INT32".equals(pType)) {
		        paramType = Param.INT32_PARAM; 
	        } else if("INT32_ARRAY".equals(pType)) {
		        paramType = Param.INT32_ARRAY_PARAM; 
		    }
		    Integer precision = JsonCommunicator.intFromMap(pMap, "precision", (base == null ? Integer.valueOf(0): null));
			Constraint constraint = getConstraint(paramType, oConstraint, externalObj);
			ParamInt pInt = new ParamInt(owner, name, OIDUtils.getFrom(oid), access, paramType, 
			        ParamNumber.widgetFromString(widget, (base == null ? Integer.valueOf(Param.WIDGET_DEFAULT) : null)), 
					null, precision, constraint instanceof ConstraintNumber?(ConstraintNumber)constraint:null);
			if (base instanceof ParamInt) {
			    pInt.setBase((ParamInt)base);
			}
			// The value is applied even when it is absent, so a null reaches setValue for a
			// description without "value".
			pInt.setValue(owner, pValue, Param.UpdateType.Init);
			if (oConfig != null) {
			    pInt.putAllConfigProperties(oConfig);
			}
			if (stateless != null) {
			    pInt.putClientProperty("stateless", stateless);
			}
			if (stream != null) {
			    pInt.putClientProperty("stream", stream);
			}
			if (inMinimalSet != null) {
			    pInt.setInMinimalSet(inMinimalSet);
			}
			if (parent != null) {
			    pInt.putClientProperty("parent", parent);
			}
			return pInt;
		}
		
		// if this is a float
		if (((pType == null) && (base != null) && (base instanceof ParamFloat)) ||
		        "FLOAT32".equals(pType) || "FLOAT32_ARRAY".equals(pType)) {
		    // A base of another kind is dropped before the defaults are chosen, so a float
		    // described against a non-float base gets the no-base defaults.
		    if (!(base instanceof ParamFloat)) {
		        base = null;
		    }
		    int paramType = Param.FLOAT32_PARAM; 
		    if("FLOAT32_ARRAY".equals(pType)) {
		        paramType = Param.FLOAT32_ARRAY_PARAM;
		    }
		    Integer precision = JsonCommunicator.intFromMap(pMap, "precision", (base == null ? Integer.valueOf(0): null));
		    // The parameter's precision is written into the incoming constraint map before
		    // decoding, so FLOAT_RANGE decoding picks it up. This changes the caller's map.
		    if (oConstraint != null) {
		        oConstraint.put("precision", precision);
		    }
		    Constraint constraint = getConstraint(paramType, oConstraint, externalObj);
		    // The real precision is set again on a decoded range. When the description has no
		    // precision, it is taken from the float base.
		    if (constraint instanceof ConstraintNumberRange) {
		        ((ConstraintNumberRange)constraint).setRealPrecision(precision != null ? precision : ((ParamFloat)base).getRealPrecision());
		    }
		    ParamFloat pFloat = new ParamFloat(owner, name, OIDUtils.getFrom(oid), access, paramType, 
		            ParamNumber.widgetFromString(widget, (base == null ? Integer.valueOf(Param.WIDGET_DEFAULT) : null)), 
		            null, precision, constraint instanceof ConstraintNumber ? (ConstraintNumber)constraint : null);
		    if (base instanceof ParamFloat) {
		        pFloat.setBase((ParamFloat)base);
		    }
		    pFloat.setValue(owner, pValue, Param.UpdateType.Init);
		    if (oConfig != null) {
		        pFloat.putAllConfigProperties(oConfig);
		    }
		    if (stateless != null) {
		        pFloat.putClientProperty("stateless", stateless);
		    }
		    if (stream != null) {
		        pFloat.putClientProperty("stream", stream);
		    }
		    if (inMinimalSet != null) {
		        pFloat.setInMinimalSet(inMinimalSet);
		    }
		    if (parent != null) {
		        pFloat.putClientProperty("parent", parent);
		    }
		    return pFloat;
		}

		// if this is a ParamStruct
		if (((pType == null) && (base != null) && (base instanceof ParamStruct)) ||
		        "STRUCT_ARRAY".equals(pType) || "STRUCT".equals(pType)) {
		    
		    if (!(base instanceof ParamStruct)) {
		        base = null;
		    }
            // typeInt stays null when the description has no type, and it selects STRUCT versus
            // STRUCT_ARRAY otherwise.
            Integer typeInt = null;
            if (pType != null) {
                typeInt = "STRUCT".equals(pType) ? Param.PARAM_MAP_PARAM : Param.PARAM_MAP_ARRAY_PARAM;
            }
            
		    ParamStruct param = null;
		    ConstraintParamMap cpm = (ConstraintParamMap) deserializeConstraint(typeInt,oConstraint);
		    
		    // With no base, the struct's template, named by the STRUCT constraint, is looked up
		    // through the owner and used as the base. A template found there turns this into a
		    // linked copy of the template.
		    if ((base == null) && (cpm != null))
		    {
		        base = owner.getParam(cpm.getTemplateOid());
		    }
		    
		    if (base instanceof ParamStruct)
		    {
		        // The linked copy gets this description's OID and type. The last argument is true
		        // when the description carries no value. Name, widget, constraint and access are
		        // then overridden from the description.
		        param = (ParamStruct)base.createLinkedCopy(owner, OIDUtils.getFrom(oid), typeInt, pValue == null);
		        param.setInMinimalSet(inMinimalSet);
		        if (name != null) {
		            param.setName(name);
		        }
		        param.setWidgetHint(ParamStruct.widgetFromString(widget, (base == null ? Integer.valueOf(Param.WIDGET_DEFAULT) : null)));
		        param.setConstraint(cpm);
		        param.setAccess(access);
		    }
		    else
		    {
		        // Without a usable template or base, the struct is built from the description
		        // alone.
		        param = new ParamStruct(owner, name, OIDUtils.getFrom(oid), access, typeInt, 
		            ParamStruct.widgetFromString(widget, (base == null ? Integer.valueOf(Param.WIDGET_DEFAULT) : null)), 
		            cpm);
		    }
		    if (oConfig != null)
		    {
		        param.putAllConfigProperties(oConfig);
		    }
		    if (stateless != null) {
		        param.putClientProperty("stateless", stateless);
		    }
		    if (stream != null) {
		        param.putClientProperty("stream", stream);
		    }
		    if (inMinimalSet != null) {
		        param.setInMinimalSet(inMinimalSet);
		    }
		    if (parent != null) {
		        param.putClientProperty("parent", parent);
		    }

            // Element values are loaded after all properties are set, as an Init update.
            loadStructValues(param, pValue, fetcher, constraintMap);
		    return param;
		}
        
		// if unknown type return null
        return null;
    }

    /**
     * An external object's content replaces the inline map before decoding. The object is then
     * attached to the resulting constraint, and serializeParam checks it to send the EXTERNAL
     * reference again instead of expanded content. Constraints that are not AbstractConstraint
     * subclasses do not keep the link.
     */
    private Constraint getConstraint(int paramType, Map<String, Object> oConstraint, ExternalObject extObj) {
        if (extObj != null) {
            // Replace oConstraint with loaded external object
            oConstraint = replaceConstraintWithExternal(oConstraint, extObj);
        }

        Constraint c = deserializeConstraint(paramType, oConstraint);
        if (c instanceof AbstractConstraint && extObj != null) {
            ((AbstractConstraint)c).setExternalObject(extObj);
        }
        return c;
    }
    
    /*
     * Extracts a top level menu from a JSON document
     */
    public DeviceMenu deserializeMenuGroup(Map<String, Object> menuGroup, String defaultName) {
        // Builds one top-level menu. It returns null when the group is missing, has no "menuid" or
        // no "menus" map, or when none of its entries decodes to a submenu. The DeviceMenu is
        // created lazily at the first valid submenu, and an absent or empty name falls back to
        // defaultName. Map keys are ignored; each submenu's own fields are used.
        if (menuGroup == null) {
            return null;
        }
        
        DeviceMenu menu = null;
        
        Integer menuID = JsonCommunicator.intFromMap(menuGroup, "menuid", (Integer)null);
        if (menuID == null)
            return null;
        
        
        Map<String,Object> menus = JsonCommunicator.mapFromMap(menuGroup, "menus");
        if (menus == null)
            return null;
        
        for (Map.Entry<String, Object> entry : menus.entrySet())
        {
            if (entry.getValue() instanceof Map)
            {
                OidMenu currentOidMenu = this.deserializeMenu((Map<String, Object>)entry.getValue());
                if (currentOidMenu != null)
                {
                    if (menu == null)
                    {
                        String menuName = JsonCommunicator.stringFromMap(menuGroup, "name");
                        if (menuName == null || "".equals(menuName))
                            menuName = defaultName;
                        menu = new DeviceMenu(menuName, menuID);
                    }
                    currentOidMenu.setOwner(menu);
                    
                    // A submenu ID of 0 is derived from the group ID and the submenu's position.
                    // For example, group 2 with two submenus already added gives (2 << 8) | 2 =
                    // 514.
                    if (currentOidMenu.getMenuID() == 0)
                    {
                        currentOidMenu.setMenuID((menuID << 8) | menu.getMenuSize() );
                    }
                    // A missing static ID copies the menu ID, which at this point is already
                    // derived if it was 0.
                    if (currentOidMenu.getStaticMenuID() == 0)
                    {
                        currentOidMenu.setStaticMenuID(currentOidMenu.getMenuID());
                    }   
                    
                    menu.addMenu(currentOidMenu);
                }
            }
        }
        
        return menu;
    }
    
    /**
     * Decodes one submenu. Missing id and unique default to 0, which deserializeMenuGroup then
     * replaces. Disabled takes precedence over hidden when both are true, and neither gives
     * STATE_NORMAL.
     */
    public OidMenu deserializeMenu(Map<String,Object> menu) {

        if (menu == null) {
            return null;
        }

        String name = JsonCommunicator.stringFromMap(menu, "name");
        int id = JsonCommunicator.intFromMap(menu, "id", 0);
        int unique = JsonCommunicator.intFromMap(menu, "unique", 0);
        boolean disabled = JsonCommunicator.booleanFromMap(menu, "disabled", Boolean.FALSE);
        boolean hidden = JsonCommunicator.booleanFromMap(menu, "hidden", Boolean.FALSE);
        // state 2 is enabled, 1 is disabled, 0 is hidden
        int state = OidMenu.STATE_NORMAL;
        if (disabled) {
            state = OidMenu.STATE_DISABLED;
        } else if (hidden) {
            state = OidMenu.STATE_HIDDEN;
        }
       
        String oglmlURL = JsonCommunicator.stringFromMap(menu, "url");
        String oglml = JsonCommunicator.stringFromMap(menu, "oglml");
        ObjectID[] oids = null;
        Object oidsObj = menu.get("oids");
        // OIDs are read only from an array, each converted with OIDUtils.getFrom. Any other form
        // leaves the menu without OIDs.
        if (oidsObj instanceof Object[]) {
            oids = new ObjectID[((Object[])oidsObj).length];
            for (int i = 0; i < oids.length; i++) {
                oids[i] = OIDUtils.getFrom(((Object[])oidsObj)[i]);
            }
        }
        
        // The "url" entry takes precedence over the inline "oglml" entry.
        String oglmlForMenu = null;
        // Empty strings count as absent for both layout sources, so a menu with an empty "url" and
        // a non-empty "oglml" uses the inline layout.
        if (oglmlURL != null && !oglmlURL.isEmpty() )
        {
        	oglmlForMenu = oglmlURL;
        }
        else if (oglml != null && !oglml.isEmpty())
        {
        	oglmlForMenu = oglml;
        }
        
        
        return new OidMenu(name, id, unique, null, oids, state, oglmlForMenu);
    }
}
