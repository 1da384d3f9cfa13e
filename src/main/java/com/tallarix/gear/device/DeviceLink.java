package com.tallarix.gear.device;

import com.tallarix.common.connection.util.cache.CacheableHttpInfo;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.ogp.CommonExternalObjectTypes;
import com.tallarix.gear.ogp.GetExternalObjectRequest;
import com.tallarix.gear.ogp.GetExternalObjectResponse;
import com.tallarix.gear.ogp.MenuCountRequest;
import com.tallarix.gear.ogp.MenuCountResponse;
import com.tallarix.gear.ogp.MenuNameRequest;
import com.tallarix.gear.ogp.MenuNameResponse;
import com.tallarix.gear.ogp.OgpCmdSender;
import com.tallarix.gear.ogp.OgpExternalObjectFetcher;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpRequest;
import com.tallarix.gear.ogp.OgpResponse;
import com.tallarix.gear.ogp.OgpTypes;
import com.tallarix.gear.ogp.ParamCountRequest;
import com.tallarix.gear.ogp.ParamCountResponse;
import com.tallarix.gear.ogp.ParamDescRequest;
import com.tallarix.gear.ogp.ParamDescResponse;
import com.tallarix.gear.ogp.ParamNameRequest;
import com.tallarix.gear.ogp.ParamNameResponse;
import com.tallarix.gear.ogp.ParamOidsRequest;
import com.tallarix.gear.ogp.ParamOidsResponse;
import com.tallarix.gear.ogp.ParamValueRequest;
import com.tallarix.gear.ogp.RebootRequest;
import com.tallarix.gear.ogp.RebootResponse;
import com.tallarix.gear.ogp.StartInitBlastRequest;
import com.tallarix.gear.ogp.SubmenuNameRequest;
import com.tallarix.gear.ogp.SubmenuNameResponse;
import com.tallarix.gear.ogp.SubmenuOidsRequest;
import com.tallarix.gear.ogp.SubmenuOidsResponse;
import com.tallarix.gear.ogp.SubmenuStateRequest;
import com.tallarix.gear.ogp.SubmenuStateResponse;
import com.tallarix.gear.ogp.SubmenuStrOidsRequest;
import com.tallarix.gear.ogp.SubmenuStrOidsResponse;
import com.tallarix.gear.param.AbstractConstraint;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintReader;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.ConstraintUnknownBytes;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.urm.IPermissionIdentifiableObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;

/**
 * This class provides an interface to easily request information from OGP
 * devices.
 */
public class DeviceLink {
	/** The command sender used to send commands to the device. */
	private OgpCmdSender sender;
	/** The device that this link is connected to. */
	private OgpDevice device;
	/** The list of responses from the device that could be reused. */
	private Collection<OgpPacket> tmpReqList;
	/** The object used for holding a blast sync point. */
	private Object blastSync = new Object();

	/**
	 * Constructor.
	 * 
	 * @param device The device that this link is connected to
	 * @param sender The command sender used to send commands to the device
	 */
	public DeviceLink(OgpDevice device, OgpCmdSender sender) {
		this.sender = sender;
		this.device = device;
	}

	/**
	 * Destroys any cached responses that match the specified OID.
	 * 
	 * @param oid The oid to clear for
	 */
	public void destroyCache(ObjectID oid) {
		// The field is read once into a local so the null check and the removal see the same
		// collection.
		Collection<OgpPacket> cache = tmpReqList;
		if (cache == null) {
			return;
		}
		// A null or non-integer OID cannot be matched byte-wise, so the whole cache reference is
		// dropped instead.
		if ((oid == null) || (!oid.hasIntOID())) {
			destroyCache();
		} else {
			// Entries are removed from the collection itself, which belongs to whoever handed it
			// in (the caller of requestParamTable or the fetcher), so its owner sees the removal.
			cache.removeIf(new Predicate<OgpPacket>() {
				@Override
				public boolean test(OgpPacket t) {
					if (oid.hasIntOID()) {
						byte[] oidBytes = oid.getOIDBytes(false);
						byte[] contentBytes = t.getContent();
						// 0xC7 and 0xC9 are the response forms of message types 0x47 and 0x49
						// under the high-bit rule in send. Only two-byte integer OIDs can match,
						// and they sit at content bytes 1 and 2.
						if ((contentBytes != null) && (contentBytes.length > 3) && (oidBytes.length == 2)
								&& ((t.getType() == 0xC7) || (t.getType() == 0xC9))) {
							return (contentBytes[1] == oidBytes[0]) && (contentBytes[2] == oidBytes[1]);
						}
					}

					return false;
				}
			});
		}
	}

	/**
	 * Destroys the cache of responses.
	 */
	public void destroyCache() {
		// Only the reference is dropped. The collection and its packets are left untouched for
		// their owner.
		tmpReqList = null;
	}

	/**
	 * Sends a packet and attempts to use a cached version of the response, if one
	 * already exists.
	 * 
	 * @param req the request
	 * @return an OgpPacket containing the response.
	 * @throws IOException
	 */
	protected OgpPacket send(OgpRequest req) throws IOException {
		return send(req, tmpReqList);
	}

	/**
	 * Sends a packet and attempts to use a cached version of the response, if one
	 * already exists, using the specified cache of responses.
	 * 
	 * @param req             the request
	 * @param cachedResponses the cache of responses
	 * @return an OgpPacket containing the response.
	 * @throws IOException
	 */
	protected OgpPacket send(OgpRequest req, Collection<OgpPacket> cachedResponses) throws IOException {
		// A null cache means every call goes to the device.
		Collection<OgpPacket> tmpList = cachedResponses;
		if (tmpList != null) {
			for (OgpPacket packet : tmpList) {
				// A cached response matches when its type is the request type with the high bit
				// set (0x47 becomes 0xC7) and its content bytes 1 to getComplen()-1 equal the
				// request's. Byte 0 is never compared. The response must be longer than
				// getComplen() so that every indexed byte exists.
				if (packet.getType() == (req.getMsgType() | OgpTypes.RESPONSE_FLAG)) {
					byte[] sendBytes = req.getContent();
					byte[] recBytes = packet.getContent();
					if ((recBytes != null) && (recBytes.length > req.getComplen())) {
						boolean match = true;
						for (int i = 1; i < req.getComplen(); i++) {
							if (sendBytes[i] != recBytes[i]) {
								match = false;
								break;
							}
						}
						if (match) {
							return packet;
						}
					}
				}
			}
		}

		// Fresh responses are not added to the cache here. Only responses already in the
		// collection are reused.
		return sender.send(req);
	}

	/**
	 * Requests the name of the specified menu.
	 * 
	 * @param mindex The ID number of the menu
	 * @return The menu's name
	 * @throws IOException
	 */
	protected String requestMenuName(int mindex) throws IOException {
		OgpPacket packet = send(new MenuNameRequest(mindex));
		MenuNameResponse resp = new MenuNameResponse(packet);
		if (resp.isResponseOk()) {
			return resp.getName();
		}
		return null;
	}

	/**
	 * Requests the number of submenus in the specified menu.
	 * 
	 * @param menu The ID number of the menu
	 * @return The number of submenus in the specified menu
	 * @throws IOException
	 */
	protected int requestMenuSize(int menu) throws IOException {
		OgpPacket packet = send(new MenuCountRequest(menu));
		MenuCountResponse resp = new MenuCountResponse(packet);
		if (resp.isResponseOk()) {
			return resp.getSubmenuCount();
		}
		return -1;
	}

	/**
	 * Requests the state of the specified submenu.
	 * 
	 * @param menu    The ID number of the menu that contains the submenu
	 * @param submenu The submenu
	 * @return The state of the specified submenu.
	 * @throws IOException
	 */
	protected int requestSubmenuState(int menu, int submenu) throws IOException {
		try {
			OgpPacket packet = send(new SubmenuStateRequest(menu, submenu));
			SubmenuStateResponse resp = new SubmenuStateResponse(packet);
			// Return code 1 is reported as state 2 rather than as an error. Any other failed
			// response raises IOException.
			if (resp.getReturnCode() == OgpResponse.RESPONSE_UNSUPPORTED) {
				return OidMenu.STATE_NORMAL;
			} else if (resp.isResponseOk()) {
				return resp.getState();
			} else {
				throw new IOException(resp.getErrorMessage());
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Requests the name of the specified submenu.
	 * 
	 * @param menu    The ID number of the menu that contains the submenu
	 * @param submenu The submenu
	 * @return The name of the specified submenu
	 * @throws IOException
	 */
	protected SubmenuNameResponse requestSubmenuName(int menu, int submenu) throws IOException {
		OgpPacket packet = send(new SubmenuNameRequest(menu, submenu));
		SubmenuNameResponse resp = new SubmenuNameResponse(packet);
		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
		return resp;
	}

	/**
	 * Requests an external object from the specified device, given its OID
	 * 
	 * @param exOID The external object ID
	 * @param eot   An external object table to store this ExternalObject in, or
	 *              null to discard
	 * @return An ExternalObject instance
	 * 
	 * @throws IOException If any IO errors occur (or if an invalid external object)
	 */
	public ExternalObject requestExternalObject(int exOID, ExternalObjectTable eot)
			throws IOException, InterruptedException {
		ObjectID oid = OIDUtils.getFrom(exOID);
		ExternalObject object = null;
		// A valid cached object is returned with no device traffic. An invalid one is kept and
		// refilled in place, so holders of that instance see the new bytes.
		if (eot != null) {
			ExternalObject retObject = eot.get(oid);
			if (retObject != null) {
				if (retObject.isValid()) {
					return retObject;
				}
				object = retObject;
			}
		}

		/*
		 * The external object may be fragmented. We must check if the next fragment
		 * pointer is 0. If it is, then it's not fragmented. If it isn't, then we must
		 * keep requesting sub-fragments until one of them does have a zero fragment
		 * pointer.
		 */
		int totalLength = 0;
		Collection<byte[]> bytes = new LinkedList<byte[]>();
		OgpPacket packet = send(new GetExternalObjectRequest(exOID, 0));
		GetExternalObjectResponse resp = new GetExternalObjectResponse(packet);
		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
		// Fragment 0 was requested first. Each response names the next fragment, and a zero
		// pointer marks the last one, whose data is appended after the loop. Interruption is
		// checked only between fragment requests.
		while (resp.getNextFragment() != 0) {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}

			if (!resp.isResponseOk()) {
				throw new IOException(resp.getErrorMessage());
			}
			totalLength += resp.getDataLength();
			bytes.add(resp.getData());
			packet = send(new GetExternalObjectRequest(exOID, resp.getNextFragment()));
			resp = new GetExternalObjectResponse(packet);
		}

		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
		totalLength += resp.getDataLength();
		bytes.add(resp.getData());

		byte[] totalByteArray = new byte[totalLength];
		int offset = 0;
		Iterator<byte[]> byteIt = bytes.iterator();
		while (byteIt.hasNext()) {
			byte[] currentBytes = byteIt.next();
			if (currentBytes != null) {
				System.arraycopy(currentBytes, 0, totalByteArray, offset, currentBytes.length);
				offset += currentBytes.length;
			}
		}

		/*
		 * The first two bytes indicate the external object type
		 */
		if (totalByteArray.length < 2) {
			// Fewer than two bytes leave no room for the type, so the object is rejected.
			throw new IOException("Invalid external object.");
		}
		// The first two bytes form the type big-endian; for example, 0x00 0xF0 gives 240. setBytes
		// is given offset 2 to start past them.
		int type = (((totalByteArray[0] & 0xFF) << 8)) | (totalByteArray[1] & 0xFF);
		if (object == null) {
			object = new ExternalObject(oid, type);
			object.setBytes(totalByteArray, 2);
			// Only a newly created object is stored, because a refilled one is already in the
			// table.
			if (eot != null) {
				eot.put(object);
			}
		} else {

			object.setType(type);
			object.setBytes(totalByteArray, 2);
		}

		return object;
	}

	/**
	 * Requests the OIDs of the parameters within the specified submenu.
	 * 
	 * @param menu    The ID number of the menu that contains the submenu
	 * @param submenu The submenu
	 * @return The parameter OIDs within the specified submenu.
	 * @throws IOException
	 */
	protected ObjectID[] requestSubmenuOids(int menu, int submenu) throws IOException {
		OgpPacket packet = send(new SubmenuOidsRequest(menu, submenu));
		SubmenuOidsResponse resp = new SubmenuOidsResponse(packet);
		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
		return resp.getOids();
	}

	/**
	 * Requests a menu from the device.
	 * 
	 * @param group         The group ID
	 * @param owner         The device that owns this menu
	 * @param fetcher       An external object fetcher to use for fetching external
	 *                      objects needed for menu parameters
	 * 
	 * @return A DeviceMenu built from the data requested from the device
	 * @throws IOException If IO errors occur
	 */
	public DeviceMenu requestDeviceMenu(int group, IPermissionIdentifiableObject owner, IExternalObjectFetcher fetcher)
			throws IOException {
		try {
			if (fetcher instanceof OgpExternalObjectFetcher) {
				// Responses recorded by an OgpExternalObjectFetcher serve as the cache for the
				// menu queries. With any other fetcher, every query goes to the device.
				tmpReqList = ((OgpExternalObjectFetcher) fetcher).getRecList();
			} else {
				tmpReqList = null;
			}
			String menuName = requestMenuName(group);
			// A missing name, or a count of -1 from a failed response, yields null instead of a
			// menu.
			if (menuName != null) {
				int submenuCount = requestMenuSize(group);
				if (submenuCount >= 0) {
					DeviceMenu deviceMenu = new DeviceMenu(menuName, owner, group);
					for (int ix = 0; ix < submenuCount; ++ix) {
						deviceMenu.addMenu(requestSubMenu(group, ix, deviceMenu, fetcher));
					}
					return deviceMenu;
				}
			}

			return null;
		} finally {
			// The cache is cleared on every exit so later send calls never reuse this menu's
			// cached responses.
			tmpReqList = null;
		}
	}

	/**
	 * Requests the String OIDs of the parameters within the specified submenu.
	 * 
	 * @param menu      The ID number of the menu that contains the submenu
	 * @param submenu   The submenu
	 * @param numParams The number of string OIDs in the submenu
	 * @return The parameter OIDs within the specified submenu.
	 * @throws IOException
	 */
	protected ObjectID[] requestSubmenuStrOids(int menu, int submenu, int numParams) throws IOException {
		Collection<ObjectID> ids = new LinkedList<ObjectID>();
		// Paging advances by the number of OIDs actually returned. An empty page ends the loop, so
		// the array can hold fewer than numParams entries.
		for (int first = 0; first < numParams;) {
			OgpPacket packet = send(new SubmenuStrOidsRequest(menu, submenu, first));
			SubmenuStrOidsResponse resp = new SubmenuStrOidsResponse(packet);
			if (!resp.isResponseOk()) {
				throw new IOException(resp.getErrorMessage());
			}
			ObjectID[] oids = resp.getOids();
			if ((oids == null) || (oids.length == 0)) {
				break;
			}
			for (ObjectID oid : oids) {
				ids.add(oid);
				++first;
			}
		}

		return ids.toArray(new ObjectID[ids.size()]);
	}

	/**
	 * Requests the submenu from the specified OGP device. This method is a
	 * convenience method for requesting a SubMenu with a fully qualified menu ID.
	 * The submenu returned will not contain any children.
	 * 
	 * @param menuID  The fully-qualified menu ID
	 * @param owner   The device that owns this menu
	 * @param fetcher An external object fetcher to use for requesting and caching
	 *                external objects
	 * 
	 * @return An OidMenu with no children
	 * @throws IOException If any IO error occurs
	 */
	public OidMenu requestSubMenu(int menuID, DeviceMenu owner, IExternalObjectFetcher fetcher) throws IOException {
		// menuID packs the group above the low byte and the submenu in it; for example, 0x0103
		// gives group 1 and submenu 3. The other overload rebuilds it as (group << 8) | menu.
		int group = menuID >> 8;
		int subMenu = menuID & 0xFF;
		return requestSubMenu(group, subMenu, owner, fetcher);
	}

	/**
	 * Requests the submenu from the specified OGP device. The submenu returned will
	 * not contain any children.
	 * 
	 * @param group   The submenu's group
	 * @param menu    The menu ID
	 * @param owner   The device that owns this menu
	 * @param fetcher An external object fetcher to use for requesting and caching
	 *                external objects
	 * 
	 * @return An OidMenu with no children
	 * @throws IOException If any IO error occurs
	 */
	public OidMenu requestSubMenu(int group, int menu, DeviceMenu owner, IExternalObjectFetcher fetcher)
			throws IOException {
		SubmenuNameResponse resp = requestSubmenuName(group, menu);
		String layoutStr = resp.getLayoutString();
		// A positive string-OID count selects paged string-OID queries. Otherwise integer OIDs are
		// fetched in one request.
		ObjectID[] oids = (resp.getNumStringOIDs() <= 0) ? requestSubmenuOids(group, menu)
				: requestSubmenuStrOids(group, menu, resp.getNumStringOIDs());
		int menuState = requestSubmenuState(group, menu);
		OidMenu oidMenu = new OidMenu(resp.getName(), (group << 8) | menu, resp.getStaticMenuID(), owner, oids,
				menuState, layoutStr);
		return oidMenu;
	}

	/**
	 * Requests a batch of parameter OIDs, starting at the given index, from the
	 * device.
	 * 
	 * @param first  The first parameter to request OIDs for
	 * @param string If true, requests string OIDs, otherwise requests int OIDs
	 * @return An array of ObjectIDs
	 * 
	 * @throws IOException If IO errors occur
	 */
	protected ObjectID[] requestParamOids(int first, boolean string) throws IOException {
		OgpPacket packet = send(new ParamOidsRequest(first, string));
		ParamOidsResponse resp = new ParamOidsResponse(packet, string);
		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
		return resp.getOids();
	}

	/**
	 * Requests the name of a specified parameter.
	 * 
	 * @param oid The oid of the param to get a name for
	 * @return The Name of the Param
	 * @throws IOException If any IO errors should occur while requesting the name
	 */
	protected String requestParamName(ObjectID oid) throws IOException {
		OgpPacket packet = send(
				new ParamNameRequest(oid, oid.hasStringOID() ? 103 : 71));
		ParamNameResponse resp = new ParamNameResponse(packet,
				oid.hasStringOID() ? 104 : 72);
		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
		return resp.getName();
	}

	/**
	 * Requests a constraint for the specified parameter. Returns a
	 * ConstraintFetchResult which contains the constraint.
	 * 
	 * @param oid The OID of the parameter for which a constraint is being requested
	 * @param eot The external object table for storing external objects
	 * @return A ConstraintFetchResult object containing the requested constraint
	 * @throws IOException If any IO Errors occur while requesting the constraint.
	 */
	public ConstraintMonitor.ConstraintFetchResult requestParamConstraint(ObjectID oid, ExternalObjectTable eot)
			throws IOException {
		OgpPacket packet = send(
				new ParamDescRequest(oid, oid.hasStringOID() ? OgpTypes.GET_DESCRIPTOR_S : OgpTypes.GET_DESCRIPTOR));
		ParamDescResponse desc = new ParamDescResponse(packet,
				oid.hasStringOID() ? OgpTypes.GET_DESCRIPTOR_S : OgpTypes.GET_DESCRIPTOR);
		return requestParamConstraint(desc, eot);
	}

	/**
	 * Reads the constraint from the given desc. If the constraint is an external
	 * object, the object is requested and loaded. If loading the external
	 * constraint fails, null is returned.
	 * 
	 * @param desc the parameter description to load the constraint from.
	 * @param eot  the external object table to store external objects in.
	 * @return the constraint from desc, a constraint from an external object, or
	 *         null on failure to load an external constraint.
	 * @throws IOException
	 */
	protected ConstraintMonitor.ConstraintFetchResult requestParamConstraint(ParamDescResponse desc,
			ExternalObjectTable eot) throws IOException {
		if (desc == null) {
			throw new IOException("Descriptor cannot be null");
		}
		// A non-zero return code means the descriptor is unusable, so its error message is raised.
		if (desc.getReturnCode() != OgpResponse.RESPONSE_OK) {
			throw new IOException(desc.getErrorMessage());
		}
		int ctype = desc.getConstraintType();
		ConstraintReaderOgp constraintReader = new ConstraintReaderOgp(desc.getConstraint());
		ExternalObject extObj = null;
		// Constraint type 11 holds the OID of an external object that carries the real constraint.
		// InterruptedException is wrapped because this method only declares IOException.
		if (ctype == Constraint.CONSTRAINT_EXTERNAL) {
			try {
				extObj = requestExternalObject(constraintReader.getExternalChoiceOID(), eot);
			} catch (InterruptedException e) {
				throw new IOException("Exception while loading external object", e);
			}
			return loadExternalConstraint(extObj, desc.getDataType(), desc.getPrecision());
		} else {
			int dataType = desc.getDataType();
			// Type 13 carries parameter options, optionally followed by a constraint. extObj is
			// always null on this path.
			if (ctype == Constraint.CONSTRAINT_PARAM_OPTIONS) {
				return loadParameterOptions(desc.getConstraint(), extObj, dataType, desc.getPrecision());
			} else
				return loadConstraint(constraintReader, ctype, extObj, dataType, desc.getPrecision());
		}
	}

	/**
	 * Requests and loads a parameter based on that parameter's OID and the external
	 * object table specified. This method uses the OIDs passed to create a new
	 * parameter who's data and constraint are taken from the information received
	 * by the device.
	 * 
	 * @param oid The OID of a parameter that is being requested
	 * @param eot The external object Table for storing external objects
	 * 
	 * @return A parameter Object conforming to the specified parameters
	 * @throws IOException
	 */
	public Param<?> requestAndBuildParam(ObjectID oid, ExternalObjectTable eot) throws IOException {
		OgpPacket packet = send(
				new ParamDescRequest(oid, oid.hasStringOID() ? OgpTypes.GET_DESCRIPTOR_S : OgpTypes.GET_DESCRIPTOR));
		ParamDescResponse desc = new ParamDescResponse(packet,
				oid.hasStringOID() ? OgpTypes.GET_DESCRIPTOR_S : OgpTypes.GET_DESCRIPTOR);
		ConstraintMonitor.ConstraintFetchResult constraintResult = requestParamConstraint(desc, eot);
		Constraint constraint = null;
		Map<String, String> paramOptions = null;
		if (constraintResult != null) {
			constraint = constraintResult.getConstraint();
			paramOptions = constraintResult.getParameterOptions();
		}

		// The request content length is measured before sending so that the echoed part of the
		// response can be skipped.
		ParamValueRequest valueRequest = new ParamValueRequest(oid);
		@SuppressWarnings("checkstyle:magicnumber")
		int sendLength = valueRequest.getContent().length;
		packet = send(valueRequest);
		Param<?> result = null;
		int dataType = desc.getDataType();
		// Types 2 and 12 hold 16-bit values; types 4 and 14 hold 32-bit values.
		if ((dataType == Param.INT16_PARAM) || (dataType == Param.INT16_ARRAY_PARAM) 
				|| (dataType == Param.INT32_PARAM) || (dataType == Param.INT32_ARRAY_PARAM)) {
			ConstraintNumber ic = null;
			if (constraint instanceof ConstraintNumber) {
				ic = (ConstraintNumber) constraint;
			}

			// Value bytes follow an echo of the request content plus one byte. For example, with a
			// 3-byte request and 13 content bytes, (13 - 4) / 2 = 4 int16 values or (13 - 4) / 4 =
			// 2 int32 values; the odd remainder is dropped.
			int numInts = (packet.getContentLength() - (sendLength + 1)) / 2;
			if ((dataType == Param.INT32_PARAM) || (dataType == Param.INT32_ARRAY_PARAM)) {
				numInts = (packet.getContentLength() - (sendLength + 1)) / 4;
			}
			// With no value bytes the value array is null, not empty.
			Number[] ints = (numInts > 0) ? new Number[numInts] : null;
			int offset = sendLength + 1;
			for (int i = 0; i < numInts; ++i) {
				if ((dataType != Param.INT32_PARAM) && (dataType != Param.INT32_ARRAY_PARAM)) {
					ints[i] = packet.readShort(offset);
					offset += 2;
				} else {
					ints[i] = packet.readInt(offset);
					offset += 4;
				}

			}
			result = new ParamInt(device, desc.getName(), oid, desc.getAccess(), dataType, desc.getDisplayHint(), ints,
					desc.getPrecision(), ic);
		} else if ((dataType == Param.STRING_PARAM) || (dataType == Param.STRING_ARRAY_PARAM)) {
			int precision = desc.getPrecision();
			int length = desc.getDataSize();
			String[] stringVal = null;
			// Type 17 is read as a list of strings until the stream ends, and is null when there
			// are none. Type 7 is one string read at offset sendLength, and its precision is
			// replaced by the data size.
			if (dataType != Param.STRING_PARAM) {
				LinkedList<String> list = new LinkedList<String>();
				OgpInputStream inStream = packet.getInputStream();
				inStream.skip(sendLength + 1);
				while (inStream.available() > 0) {
					list.add(inStream.readString());
				}
				stringVal = (list.size() > 0) ? list.toArray(new String[list.size()]) : null;
				inStream.close();
			} else {
				stringVal = new String[] { packet.readString(sendLength) };
				precision = length;
			}

			if (constraint instanceof ConstraintString) {
				result = new ParamString(device, desc.getName(), oid, desc.getAccess(), dataType, desc.getDisplayHint(),
						stringVal, length, precision, (ConstraintString) constraint);
			} else {
				result = new ParamString(device, desc.getName(), oid, desc.getAccess(), dataType, desc.getDisplayHint(),
						stringVal, length, precision);
			}
		} else if ((dataType == Param.FLOAT32_PARAM) || (dataType == Param.FLOAT32_ARRAY_PARAM)) {
			ConstraintNumber fc = null;
			if (constraint instanceof ConstraintNumber) {
				fc = (ConstraintNumber) constraint;
			}
			// Each float occupies 4 bytes after the same sendLength + 1 header.
			int numFloats = (packet.getContentLength() - (sendLength + 1)) / 4;
			Number[] floats = (numFloats > 0) ? new Number[numFloats] : null;
			int offset = sendLength + 1;
			for (int i = 0; i < numFloats; ++i) {
				floats[i] = packet.readFloat(offset);
				offset += 4;
			}

			result = new ParamFloat(device, desc.getName(), oid, desc.getAccess(), dataType, desc.getDisplayHint(), floats,
					desc.getPrecision(), fc);
		} else {
			// Binary values are copied from content byte 4 onward, independent of sendLength.
			// Content shorter than 4 bytes makes the array size negative and throws.
			byte[] dataBytes = new byte[packet.getContentLength() - 4];
			System.arraycopy(packet.getContent(), 4, dataBytes, 0, dataBytes.length);
			result = new ParamBinary(device, desc.getName(), oid, desc.getAccess(), dataType, desc.getDisplayHint(),
					ParamBinary.wrap(dataBytes));
			// Constraint bytes are attached only when loadConstraint produced raw bytes from an
			// external object.
			if (constraint instanceof ConstraintUnknownBytes) {
				((ParamBinary)result).setConstraintData(((ConstraintUnknownBytes) constraint).getConstraintBytes());
			}
		}
		if (result != null) {
			result.putAllConfigProperties(paramOptions);
		}
		return result;
	}

	/**
	 * Checks whether the device accepts element requests for the specified array
	 * parameter by requesting an element of that parameter.
	 * 
	 * @param param The parameter to test
	 * @return true if the element request succeeded, false otherwise
	 * 
	 * @throws IOException If any results in an IO error
	 */
	public boolean checkArrayElementRequest(Param<?> param) throws IOException {
		try {
			if ((param == null) || (!param.isArrayParameter())) {
				return false;
			}
			// Element 0 is requested, and a zero return code in the first response byte means
			// element requests are supported. Any IOException counts as unsupported instead of
			// propagating.
			OgpPacket packet = send(new ParamValueRequest(param.getOid(), 0));
			int rc = packet.readUnsignedByte(0);
			if (rc != OgpResponse.RESPONSE_OK) {
				return false;
			}

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds a device (including it's parameters) based on it's device descriptor,
	 * requested from the specified URL.
	 * 
	 * @param url    The URL to fetch the device descriptor from
	 * @param device The device to apply the new descriptor to
	 * @param table  The parameter table
	 * 
	 * @throws IOException          If IO errors occur
	 * @throws InterruptedException
	 */
	@SuppressWarnings("checkstyle:magicnumber")
	public void buildDeviceFromURL(String url, Device device, ParamTable table)
			throws IOException, InterruptedException {
		// If the connection fails or no info is found, the IOException at the end is thrown, and
		// buildDevice answers it with a forced OID scan.
		ICacheableInfo info = device.getCache(true).getCacheableInfo(url);
		InputStream xmlInputStream = null;
		if (info != null) {
			ConnectionInfo connInfo = null;
			if (info instanceof CacheableHttpInfo) {
				connInfo = ((CacheableHttpInfo) info).attemptConnection(0, true);
			} else {
				connInfo = info.attemptConnection(true);
			}

			if (connInfo != null) {
				xmlInputStream = connInfo.getInputStream();
			}
		}

		if (xmlInputStream != null) {
			/* Parse the XML */
			ParserWithInput parser = ParserWithInput.getParserWithInput();
			LSInput input = parser.createInput(xmlInputStream);
			Document document = parser.getParser().parse(input);

			/* Build the parameters */
			NodeList nl = document.getElementsByTagName("params");
			// Only the first params element is read. Each param element inside it is loaded, and
			// null results are skipped.
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				nl = elem.getElementsByTagName("param");
				for (int i = 0; i < nl.getLength(); ++i) {
					Param<?> p = XMLDevice.loadParam(table.getOwner(), device, (Element) nl.item(i), null);
					if (p != null) {
						table.put(p);
					}
				}
			}

			/* Build the menu */
			device.setStatusMenu(
					XMLDevice.loadDeviceMenu(device, (Element) document.getElementsByTagName("statsmenu").item(0)));
			device.setConfigMenu(
					XMLDevice.loadDeviceMenu(device, (Element) document.getElementsByTagName("configmenu").item(0)));
			// Without an extramenu element, any previous extra menu is cleared.
			nl = document.getElementsByTagName("extramenu");
			if ((nl != null) && (nl.getLength() > 0)) {
				device.setExtraMenu(XMLDevice.loadDeviceMenu(device, (Element) nl.item(0)));
			} else {
				device.setExtraMenu(null);
			}
		} else {
			throw new IOException("No device descriptor found at " + url);
		}
	}

	/**
	 * Call this method to notify this class that the blast transmission is
	 * completed. If there is a thread waiting for the blast to complete, it will be
	 * released by this method.
	 */
	public void blastComplete() {
		// This wakes the wait in requestParamTable before its timeout. A call made before that
		// wait starts is not remembered, and the wait then runs its full time.
		synchronized (blastSync) {
			blastSync.notifyAll();
		}
	}

	/**
	 * Builds a device (including it's parameters and menu) based on it's device
	 * descriptor, requested from the device. This method will first check for a
	 * device descriptor URI. If found, it will attempt to load the device
	 * descriptor from there. If this fetch fails (an IO Exception occurs or no
	 * input stream is provided) or the descriptor cannot be found, the method uses
	 * OID based queries to fill in the device.
	 * 
	 * @param d             the device to fill in.
	 * @param newParamTable a table for storing parameter information for this device
	 * @param fetcher       an object for fetching external objects
	 * @param recList       a list for storing recognized packets for caching
	 *                      purposes.
	 * 
	 * @throws IOException If IO errors occur
	 */
	public void buildDevice(Device d, ParamTable newParamTable, IExternalObjectFetcher fetcher,
			Collection<OgpPacket> recList) throws IOException {
		// The first pass stops at the descriptor URL, if there is one, before any parameter is
		// fetched.
		String fetchURL = requestParamTable(newParamTable, recList);
		if (fetchURL != null) {
			try {
				buildDeviceFromURL(fetchURL, d, newParamTable);
				return;
			} catch (IOException | InterruptedException e) {
				// If the descriptor cannot be loaded, the table is filled from the device with the
				// URL ignored, and the menus below are then queried by OID.
				requestParamTable(newParamTable, recList, true);
			}
		}

		// Menus are queried for groups 0, 1 and 2. Each call takes its cache from the fetcher, not
		// from recList.
		DeviceMenu statMenu = requestDeviceMenu(DeviceMenu.MENU_ID_STATUS, d, fetcher);
		DeviceMenu cfgMenu = requestDeviceMenu(DeviceMenu.MENU_ID_CONFIG, d, fetcher);
		DeviceMenu extraMenu = requestDeviceMenu(DeviceMenu.MENU_ID_EXTRA, d, fetcher);
		d.setStatusMenu(statMenu);
		d.setConfigMenu(cfgMenu);
		d.setExtraMenu(extraMenu);
	}

	/**
	 * Queries the OgpDevice attached to this class for all of its parameters, which
	 * are returned in the table provided. This method will abort if a device
	 * definition is discovered.
	 * 
	 * @param table   The table to feed all the parameters of the device into.
	 * @param recList the list of recognized packets if this is an ogp device.
	 * 
	 * @return a device definition URL if found, otherwise null.
	 * 
	 * @throws IOException
	 * 
	 * @see #requestParamTable(ParamTable, Collection, boolean)
	 */
	public String requestParamTable(ParamTable table, Collection<OgpPacket> recList) throws IOException {
		return requestParamTable(table, recList, false);
	}

	/**
	 * Queries the OgpDevice attached to this class for all of its parameters, which
	 * are returned in the table provided.
	 * 
	 * @param table   The parameter table that will be filled with the parameters
	 * @param recList the list of recognized packets that are saved for later
	 *                reference
	 * @param force   Ignore any device definition URI and load the parameters
	 *                from the device.
	 * @return a device definition URI if found and not forced, otherwise null.
	 * @throws IOException If an IO exception occurs
	 */
	@SuppressWarnings("checkstyle:cyclomaticcomplexity")
	public String requestParamTable(ParamTable table, Collection<OgpPacket> recList, boolean force) throws IOException {
		try {
			// send reuses responses from recList for the length of this call. The finally block
			// clears the reference so it is not used afterwards.
			tmpReqList = recList;
			boolean arrayElementChecked = false;
			OgpPacket packet = send(new ParamCountRequest());
			ParamCountResponse resp = new ParamCountResponse(packet);
			if (!resp.isResponseOk()) {
				throw new IOException(resp.getErrorMessage());
			}

			// Unless force is set, the URL is returned before blast mode starts or any parameter
			// is read.
			if (!force && (resp.getDeviceDefinitionURL() != null) && !resp.getDeviceDefinitionURL().isEmpty()) {
				return resp.getDeviceDefinitionURL();
			}

			int numParams = resp.getParamCount();
			if (resp.isBlastModeSupported()) {
				packet = send(new StartInitBlastRequest());

				try {
					// The wait allows 36 ms per parameter; for example, 100 parameters give 3600
					// ms. blastComplete ends it earlier. An interrupt is printed and the scan
					// continues; wait clears the thread's interrupt status when it throws.
					int sleepCount = Math.max(resp.getParamCount(), resp.getNewParamCount());
					int sleepTime = 36 * sleepCount;
					synchronized (blastSync) {
						blastSync.wait(sleepTime);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			ObjectID[] oids;
			int numOids;
			if (numParams > 0) {
				for (int first = 0; first < numParams;) {
					oids = requestParamOids(first, false);
					// An empty OID page ends the whole scan with null, which also skips the
					// string-OID parameters.
					if ((oids == null) || (oids.length == 0)) {
						return null;
					}
					numOids = oids.length;
					if (numOids == 0) {
						break;
					}
					for (int ix = 0; ix < numOids; ++ix) {
						// first is advanced before the listener call, so progress is reported from
						// 1 up to numParams.
						first++;
						device.notifyDebugInitListeners(first, numParams, OIDUtils.getFrom(oids[ix]));
						Param<?> param = requestAndBuildParam(oids[ix], table.getExternalObjectTable());
						if (param != null) {
							// Element support is probed once per call, on the first array
							// parameter, and the result applies to the whole device.
							if (!arrayElementChecked && param.isArrayParameter()) {
								arrayElementChecked = true;
								device.setArrayElementSetAnabled(checkArrayElementRequest(param));
							}
							table.put(param);
						}
					}
				}
			}

			// String-OID parameters are loaded after the integer ones, still using the recList
			// cache.
			if (resp.getNewParamCount() > 0) {
				requestNewParamTable(table, resp.getNewParamCount());
			}
		} finally {
			tmpReqList = null;
		}

		return null;
	}

	/**
	 * Queries the OgpDevice attached to this class for its string OID based
	 * parameters, which are returned in the table provided.
	 * 
	 * @param table     The parameter table that will be filled with the parameters
	 * @param numParams The number of string OID based parameters on the device
	 * @throws IOException If IO errors occur during the request
	 */
	protected void requestNewParamTable(ParamTable table, int numParams) throws IOException {
		// This flag is separate from the one in requestParamTable, so the device's element setting
		// can be probed and set again here.
		boolean arrayElementChecked = false;
		for (int first = 0; first < numParams;) {
			ObjectID[] oids = requestParamOids(first, true);
			if ((oids == null) || (oids.length == 0)) {
				break;
			}
			int numOids = oids.length;
			int loopStart = first;
			for (int ix = 0; ix < numOids; ++ix) {
				first++;
				// loopStart + ix + 1 equals first after its increment, giving the same 1-based
				// progress as requestParamTable.
				device.notifyDebugInitListeners(loopStart + ix + 1, numParams, OIDUtils.getFrom(oids[ix]));
				Param<?> param = requestAndBuildParam(oids[ix], table.getExternalObjectTable());
				if (param != null) {
					if (!arrayElementChecked && param.isArrayParameter()) {
						arrayElementChecked = true;
						device.setArrayElementSetAnabled(checkArrayElementRequest(param));
					}
					table.put(param);
				}
			}
		}
	}

	/**
	 * Requests a device reboot.
	 * 
	 * @throws IOException If IO errors occur
	 */
	public void requestReboot() throws IOException {
		OgpPacket packet = send(new RebootRequest());

		RebootResponse resp = new RebootResponse(packet);
		if (!resp.isResponseOk()) {
			throw new IOException(resp.getErrorMessage());
		}
	}

	/**
	 * Loads a constraint using the given constraint reader.
	 * 
	 * @param constraintReader The constraint reader object that can provide a
	 *                         constraint for the constraint loader.
	 * @param ctype            The type of the constraint
	 * @param extObj           The External Object that was fetched
	 * @param dataType         The data type of the parameter
	 * @param precision        The precision of the parameter
	 * @return A ConstraintFetchResult object containing the constraint, if it was
	 *         discoverable.
	 * @throws IOException If an IO error should occur.
	 */
	@SuppressWarnings("checkstyle:magicnumber")
	public static ConstraintMonitor.ConstraintFetchResult loadConstraint(ConstraintReader constraintReader, int ctype,
			ExternalObject extObj, int dataType, int precision) throws IOException {
		Constraint retConstraint = null;
		if ((dataType == Param.INT16_PARAM) 
				|| (dataType == Param.INT16_ARRAY_PARAM)
				|| (dataType == Param.INT32_PARAM)
				|| (dataType == Param.INT32_ARRAY_PARAM)) {
			boolean isInt32 = (dataType == Param.INT32_PARAM) || (dataType == Param.INT32_ARRAY_PARAM);
			ConstraintNumber ic = null;
			// With no reader, integer types get a ConstraintIntNull.
			if (constraintReader == null) {
				ic = new ConstraintIntNull();
			} else if (ctype == Constraint.CHOICE_CONSTRAINT) /* int choice */ {
				ic = constraintReader.readIntChoice(isInt32);
			} else if (ctype == Constraint.CHOICE_LONG_CONSTRAINT) /* int long choice */ {
				ic = constraintReader.readIntLongChoice(isInt32);
			} else if ((ctype == Constraint.RANGE_CONSTRAINT) || (ctype == Constraint.RANGE_STEP_SIZE_CONSTRAINT)) /* range */ {
				ic = constraintReader.readIntRange(isInt32);
				// Integer ranges are given real precision 0.
				if (ic instanceof ConstraintNumberRange) {
					((ConstraintNumberRange) ic).setRealPrecision(0);
				}
			} else if (ctype == Constraint.ALARM_TABLE) /* alarm table */ {
				ic = constraintReader.readAlarmTable();
			} else if (ctype == Constraint.STRING_CHOICE) /* String Choice */ {
				ic = constraintReader.readStringChoice();
			} else if (ctype == Constraint.STRING_STRING_CHOICE) /* String, String Choice */ {
				ic = constraintReader.readStringStringChoice();
			} else if (constraintReader != null) {
				// Any other constraint type yields an unconstrained value with display precision
				// 0.
				ic = constraintReader.readIntNull(isInt32);
				if (ic instanceof ConstraintNumberNull) {
					((ConstraintNumberNull) ic).setDisplayPrecision(0);
				}
			}
			retConstraint = ic;
		} else if ((dataType == Param.STRING_PARAM) || (dataType == Param.STRING_ARRAY_PARAM)) {
			// String types take only the choice constraints 4 and 6; any other type leaves the
			// constraint null.
			if ((ctype == Constraint.STRING_CHOICE) && (constraintReader != null)) // String choice
			{
				ConstraintStringChoice strChoice = null;
				strChoice = constraintReader.readStringChoice();
				retConstraint = strChoice;
			} else if ((ctype == Constraint.STRING_STRING_CHOICE) && (constraintReader != null)) // String, String choice
			{
				ConstraintStringStringChoice strChoice = null;
				strChoice = constraintReader.readStringStringChoice();
				retConstraint = strChoice;
			}
		} else if ((dataType == Param.FLOAT32_PARAM) || (dataType == Param.FLOAT32_ARRAY_PARAM)) {
			ConstraintNumber fc = null;
			// Without a reader, float types get no constraint.
			if (constraintReader == null) {
				fc = null;
			} else if ((ctype == Constraint.RANGE_CONSTRAINT) || (ctype == Constraint.RANGE_STEP_SIZE_CONSTRAINT)) /* range */ {
				fc = constraintReader.readFloatRange(precision);
			} else {
				fc = constraintReader.readFloatNull();
				if (fc instanceof ConstraintNumberNull) {
					((ConstraintNumberNull) fc).setDisplayPrecision(precision);
				}
			}

			retConstraint = fc;
		} else if (extObj != null) {
			// For other data types the external object's raw bytes become the constraint, and the
			// constraint stays null without an object.
			retConstraint = new ConstraintUnknownBytes(extObj.getBytes(true));
		}

		// The constraint and the external object are linked both ways, so loadExternalConstraint
		// can later reuse the realized constraint instead of parsing again.
		if (retConstraint instanceof AbstractConstraint) {
			((AbstractConstraint) retConstraint).setExternalObject(extObj);
			if (extObj != null) {
				extObj.setRealizedObject(retConstraint);
			}
		}

		// The result is always non-null, though its constraint may be null.
		return new ConstraintMonitor.ConstraintFetchResult(retConstraint, extObj);
	}

	/**
	 * Loads the parameter options from the given stream. The stream is presumed to
	 * be positioned at the parameter options of a parameter options constraint. If
	 * more bytes are available after the options, a constraint is read from them as
	 * well.
	 * 
	 * @param is        the stream to read the parameter options from.
	 * @param extObj    the external object to attach to the constraint (if one is
	 *                  loaded)
	 * @param dataType  the data type of the parameter that is having options set
	 * @param precision the precision of the parameter that is having options set
	 * @return a ConstraintFetchResult which contains the parameter options for the
	 *         constraint, and possibly a constraint as well.
	 * @throws IOException if an IO error occurs.
	 */
	public static ConstraintMonitor.ConstraintFetchResult loadParameterOptions(OgpInputStream is, ExternalObject extObj,
			int dataType, int precision) throws IOException {
		if (is == null) {
			return null;
		}
		Map<String, String> parameterOptions = new HashMap<String, String>();

		// The options block is a 2-byte unsigned length followed by that many bytes of strings. It
		// is read as a separate stream so the outer stream stops right after the block.
		int byteCount = is.readUnsignedShort();
		byte[] paramBytes = new byte[byteCount];
		is.readFully(paramBytes);
		OgpInputStream dis = new OgpInputStream(new ByteArrayInputStream(paramBytes));
		while (dis.available() > 0) {
			String str = dis.readString();
			// An entry needs an '=' after at least one character. The split is at the first '=',
			// so "mode=a=b" gives key "mode" and value "a=b". A repeated key keeps its last value.
			if ((str != null) && (str.indexOf('=') > 0)) {
				String key = str.substring(0, str.indexOf('='));
				String value = str.substring(key.length() + 1);
				parameterOptions.put(key, value);
			}
		}
		dis.close();
		// More than one remaining byte means a constraint type byte plus constraint data follow. A
		// single trailing byte is ignored.
		if (is.available() > 1) {
			int ctype = is.readUnsignedByte();
			ConstraintReaderOgp constraintReader = new ConstraintReaderOgp(is);
			ConstraintMonitor.ConstraintFetchResult result = loadConstraint(constraintReader, ctype, extObj, dataType, precision);
			if (result != null) {
				result.setParamOptions(parameterOptions);
				return result;
			}
		}

		// Without a following constraint, the result carries only the options.
		ConstraintMonitor.ConstraintFetchResult result = new ConstraintMonitor.ConstraintFetchResult();
		result.setParamOptions(parameterOptions);
		return result;

	}

	/**
	 * Loads a constraint from an already-fetched external object.
	 * 
	 * @param extObj the external object potentially containing a constraint.
	 * @param dataType the type of parameter that this constraint is representing
	 * for (used when determining the type of constraint returned).
	 * @param precision the precision of the data the constraint is trying to
	 * constrain.
	 * @return A ConstraintFetchResult object containing the constraint, if it was
	 *         discoverable.
	 */
	public static ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj,
			int dataType, int precision) {
		int cType = Constraint.UNCONSTRAINED;
		ConstraintReaderOgp constraintReader = null;
		Object realizedObject = (extObj != null) ? extObj.getRealizedObject() : null;
		try {
			// Object types 1 and 240 are read as constraints. Any other type, or a null object,
			// goes to loadConstraint with no reader and type 0.
			if ((extObj != null) 
					&& ((extObj.getObjectType() == CommonExternalObjectTypes.EO_EXTERNAL_CONSTRAINT) 
							|| (extObj.getObjectType() == CommonExternalObjectTypes.EO_EXTERNAL_CONSTRAINT_BINARY_INTERNAL_ONLY))) {
				// A constraint realized earlier from this object is returned as is.
				if (realizedObject instanceof Constraint) {
					return new ConstraintMonitor.ConstraintFetchResult((Constraint) realizedObject, extObj);
				}

				OgpInputStream ogis = new OgpInputStream(extObj.getInputStream());
				cType = ogis.readUnsignedByte();
				// Type 13 is parameter options, possibly followed by a nested constraint.
				if (cType == Constraint.CONSTRAINT_PARAM_OPTIONS) {
					return loadParameterOptions(ogis, extObj, dataType, precision);
				}
				constraintReader = new ConstraintReaderOgp(ogis);
			}

			return loadConstraint(constraintReader, cType, extObj, dataType, precision);
		} catch (IOException e) {
			// IOExceptions are printed and turned into null; requestAndBuildParam then builds the
			// parameter with no constraint.
			e.printStackTrace();
		}

		return null;
	}
}
