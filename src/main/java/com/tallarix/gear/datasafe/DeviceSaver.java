/*
 * Serializes devices (cards) and frames into XML 1.1 documents, either written to a file or built
 * under an element the caller supplies. A frame dump walks each device of the frame. Each device
 * dump writes identifying attributes, optionally serialized caches, each parameter not inside a
 * struct (with its value, config properties and constraint), and then the status, config and extra
 * menus. When a dumpData collection is passed, it records the frames and devices already written,
 * so a repeat becomes a short element marked islink="true"; its first element may also be a Map
 * whose "datasafe.dumpcache" entry turns on cache dumping. A parameter whose base has the same
 * type writes only the attributes that differ from that base.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.device.EOInfoCacheFactory;
import com.tallarix.gear.device.ExternalObjectTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDualPortDevice;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatNull;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintParamMap;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XML11Serializer;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class should be used to save cards to xml files.
 */
public class DeviceSaver {

	/**
	 * Used only to log the exceptions caught by the two file-writing dump methods.
	 */
	private static Logger cat =
		LoggerFactory.getLogger(DeviceSaver.class);

	/**
	 * Creates a FileGearFrame from the provided ConnectionSettings.
	 *
	 * @param settings the ConnectionSettings describing the frame.
	 * @return the frame created.
	 */
	public static GearFrame loadFrame(ConnectionSettings settings) {
		return new FileGearFrame(settings);
	}

	/** 
	 * saves the device to the file
	 *
	 * @param fileName the desitination file name
	 * @param device the device to dump
	 * @param forceDumpCache force dump the device cache
	 * @return false if failure.
	 */
	public static boolean dumpDevice(String fileName, Device device, boolean forceDumpCache) {

		// A null or closed device returns false before any document or file exists, so the target
		// file is left untouched.
		if (device == null || device.isClosed()) return false;

		// write it back to the file
		FileOutputStream fos = null;
		// The XML is serialized into this in-memory buffer first, so the file is opened, and so
		// truncated, only after serialization has succeeded.
		ByteArrayOutputStream baos = null;
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document document = db.newDocument();

            Element card = document.createElement("card");

            // Passing null dumpData disables link tracking, and the cache flag then comes only
            // from forceDumpCache, never from a map entry.
            dumpDevice(document, card, device, null, forceDumpCache);

            document.appendChild(card);

            baos = new ByteArrayOutputStream();
            OutputFormat format = new OutputFormat(document);
			// These format settings match the ones in dumpFrame, so card files and frame files
			// share CRLF line ends, 5-space indenting, UTF-8 and an XML 1.1 declaration.
			format.setLineSeparator("\r\n");
            format.setIndenting(true);
            format.setIndent(5);
            format.setEncoding("UTF-8");
            format.setMediaType("text/xml");
            format.setOmitComments(true);
            format.setOmitXMLDeclaration(false);
			format.setVersion("1.1");

            XMLSerializer serializer = new XML11Serializer(baos, format);
            serializer.asDOMSerializer();
            serializer.serialize(document);

            byte[] buffer = baos.toByteArray();
            baos.close();
            // Setting the stream to null after a normal close tells the finally block not to close
            // it again; if an exception occurs, any stream still open is closed there and close
            // errors are ignored.
            baos = null;
            
   			fos = new FileOutputStream(fileName);
			fos.write(buffer);
			fos.close();
			fos = null;
        } catch(Exception e) {
			// Any exception, including parser-configuration or I/O errors, is logged with the file
			// name and reported as false; if it happens during the write, the file may already
			// hold part of the output.
			cat.error("Exception saving device to file ("+fileName+").", e);
			return false;
        } finally {
			if (fos != null) try { fos.close(); } catch (Exception e) { }
			if (baos != null) try { baos.close(); } catch (Exception e) { }
		}
		return true;
	}

	/**
	 * Dumps the frame to the given filename.
	 */
	public static boolean dumpFrame(String fileName, GearFrame frame, boolean forceCache) {

		// Unlike the card dump, this opens the file before serializing and streams straight into
		// it, so a failure mid-serialization leaves a partial file behind while still returning
		// false.
		FileOutputStream fos = null;
		try {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document document = db.newDocument();

            // With null dumpData nothing is tracked, so a device reachable twice in the frame is
            // written out in full each time.
            Element frameTag = dumpFrame(document, frame, null, forceCache);

            document.appendChild(frameTag);

			fos = new FileOutputStream(fileName);
            OutputFormat format = new OutputFormat(document);
			format.setLineSeparator("\r\n");
            format.setIndenting(true);
            format.setIndent(5);
            format.setEncoding("UTF-8");
            format.setMediaType("text/xml");
            format.setOmitComments(true);
            format.setOmitXMLDeclaration(false);
			format.setVersion("1.1");

            XMLSerializer serializer = new XML11Serializer(fos, format);
            serializer.asDOMSerializer();
            serializer.serialize(document);

			fos.close();
			fos = null;
        } catch(Exception e) {
			cat.error("Exception saving frame to file ("+fileName+").", e);
			return false;
        } finally {
			if (fos != null) try { fos.close(); } catch (Exception e) { }
		}
		return true;
	}

	/**
	 * Returns false if the frame has already been dumped if dumpData contains
	 * a collection of objects that have already been dumped to XML.
	 */
	public static boolean dumpFrameIdentifierOnly(Document document, Element frameTag, GearFrame frame, Collection<Object> dumpData) {

		// The name attribute is always set. A frame with no source id gets no sourceid attribute
		// and is always treated as new, even if dumpData already contains it.
		boolean newNode = true;
		String sourceID = null;
		frameTag.setAttribute("name", frame.getName());
		// For a TestGearFrame, the id it stores takes the place of the primary identifier.
		if (frame instanceof TestGearFrame) {
			sourceID = ((TestGearFrame)frame).getSourceID();
		} else {
			sourceID = frame.getPrimaryIdentifier();
		}

		if (sourceID != null) {

			// Example: dumping the same frame twice with one shared collection returns true the
			// first time (dumpFrame then records it) and false the second time, leaving only name,
			// sourceid and islink on the element.
			if (dumpData != null && dumpData.contains(frame)) {
				frameTag.setAttribute("islink", String.valueOf(true));
				newNode = false;
			}
			frameTag.setAttribute("sourceid", sourceID);
		}
		return newNode;
	}
	
	/**
	 * Dumps the frame to the given XML element.
	 */
	public static Element dumpFrame(Document document, GearFrame frame, Collection<Object> dumpData, boolean forceCache) { 
	
		Element frameTag = document.createElement("frame");
		// A frame already dumped returns here as a bare link element with no cards child.
		if (!dumpFrameIdentifierOnly(document, frameTag, frame, dumpData)) return frameTag;

		// The frame is recorded before its devices. When the collection started empty, the frame
		// is therefore its first element, and the Map lookup for "datasafe.dumpcache" in
		// dumpDevice finds no map.
		if (dumpData != null) {
			dumpData.add(frame);
		}

		Element cardsTag = document.createElement("cards");
		// Each device gets its own card element under cards, and the shared dumpData is passed on
		// so a device seen earlier in the document becomes a link.
		Iterator<Device> iter = frame.getDevices().iterator();
		while (iter.hasNext()) {

			Element cardTag = document.createElement("card");
			dumpDevice(document, cardTag, iter.next(), dumpData, forceCache);
			cardsTag.appendChild(cardTag);
		}

		frameTag.appendChild(cardsTag);
		return frameTag;
	}

	/**
	 * Returns false if this device has already been dumped to the XML
	 * document.
	 */
	public static boolean dumpDeviceIdentifierOnly(Document document, Element cardTag, Device device, Collection<Object> dumpData) {

		// As with frames, a link is detected only when the device has a source id. The sourceframe
		// and sourceframename attributes below are written even for links; for an XMLDevice they
		// come from its stored values, otherwise from the live frame, and a device without a frame
		// gets neither.
		boolean newNode = true;
		String sourceID = null;
		if (device instanceof XMLDevice) {
			sourceID = ((XMLDevice)device).getSourceID();
		} else {
			sourceID = device.getPrimaryIdentifier();
		}

		if (sourceID != null) {

			if (dumpData != null && dumpData.contains(device)) {
				cardTag.setAttribute("islink", String.valueOf(true));
				newNode = false;
			}
			cardTag.setAttribute("sourceid", sourceID);
		}

		// The same local is reused for each attribute and reset to null each time, so a value from
		// an earlier step cannot leak into the next attribute.
		sourceID = null;
		if (device instanceof XMLDevice) {
			sourceID = ((XMLDevice)device).getSourceFrame();
		} else {
			if (device.getFrame() != null) {
				sourceID = device.getFrame().getPrimaryIdentifier();
			}
		}

		if (sourceID != null) cardTag.setAttribute("sourceframe", sourceID);

		sourceID = null;
		if (device instanceof XMLDevice) {
			sourceID = ((XMLDevice)device).getSourceFrameName();
		} else {
			if (device.getFrame() != null) {
				sourceID = device.getFrame().getName();
			}
		}

		if (sourceID != null) cardTag.setAttribute("sourceframename", sourceID);
		return newNode;
	}

	/**
	 * Returns the value as string.
	 */
	protected static String getValueAsString(byte[] value, boolean base64) {
		// Readers tell the two encodings apart by the encoding="b64" attribute that dumpDevice
		// adds only in the Base64 case; without that attribute the text uses
		// StringParseUtils.simpleEncodeBytes.
		if (base64) {
			return Base64.byteArrayToBase64(value);
		} else {
			return StringParseUtils.simpleEncodeBytes(value);
		}
	}

	/**
	 * Dumps the provided device to the given XML element.
	 * @param forceDumpCache force dump the device cache.
	 */
	public static void dumpDevice(Document document, Element cardTag, Device device, Collection<Object> dumpData, boolean forceDumpCache) {

		// A device already in dumpData keeps only its identifying attributes; no caches, params or
		// menus are written for it.
		if (!dumpDeviceIdentifierOnly(document, cardTag, device, dumpData)) return;

		if (dumpData != null) {
			// Only the first element of the collection is examined, and only when the cache is not
			// already forced. The map value must equal Boolean.TRUE, so the String "true" does not
			// turn caching on, and an absent key leaves it off.
			if (!forceDumpCache && !dumpData.isEmpty()) {
				Object first = dumpData.iterator().next();
				if (first instanceof Map) {
					Map<?, ?> paramMap = (Map<?, ?>)first;
					forceDumpCache = Boolean.TRUE.equals(paramMap.get("datasafe.dumpcache"));
				}
			}
			// The device is recorded after that lookup, so on an empty collection the device
			// itself becomes the first element and no map is ever found.
			dumpData.add(device);
		}
                        
		if (forceDumpCache) {
			// Base64 is the default; only the exact property value "false" selects the simple byte
			// encoding, so "FALSE" still gives Base64.
			boolean base64 = !"false".equals(System.getProperty("useB64Cache"));

			// Cache selection runs in order: the device cache, then the file-based HTTP cache of
			// an OgpDualPortDevice when it has one, then the default factory unwrapped from an
			// EOInfoCacheFactory. A null or empty result writes no httpcache element.
			ICacheableInfoFactory cache = device.getCache(false);

			if (device instanceof OgpDualPortDevice) {
				HttpInfoCache cacheFile = ((OgpDualPortDevice)device).getHttpCacheFromFile();
				if (cacheFile != null) cache = cacheFile;
			}

			if (cache instanceof EOInfoCacheFactory) {
				cache = ((EOInfoCacheFactory)cache).getDefaultFactory();
			}
			if (cache != null && !cache.isEmpty()) {
				// The element is created only after writeObject returns, so an IOException here is
				// swallowed and the card is written without an httpcache element.
				try {
					ByteArrayOutputStream bis = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bis);
					// The HttpInfoCache harden and soften calls bracket only the writeObject call.
					if (cache instanceof HttpInfoCache) ((HttpInfoCache)cache).harden();
					oos.writeObject(cache);

					if (cache instanceof HttpInfoCache) ((HttpInfoCache)cache).soften();
					oos.close();

					// forcecache is "true" for any device other than an XMLDevice; only an
					// XMLDevice whose cache is an HttpInfoCache keeps the cache's own flag.
					boolean forceCache = true;
					if (device instanceof XMLDevice && cache instanceof HttpInfoCache) {
						forceCache = ((HttpInfoCache)cache).isForceCache();
					}

					Element eoTag = document.createElement("httpcache");

					eoTag.setAttribute("forcecache", forceCache ? "true" : "false");
					cardTag.appendChild(eoTag);

					eoTag.setTextContent(getValueAsString(bis.toByteArray(), base64));
					// The encoding attribute appears only for Base64 text, which is how
					// getValueAsString output is told apart on reading.
					if (base64) eoTag.setAttribute("encoding", "b64");
				} catch (IOException ioe) {
				}
			}

			// The external object table is written independently of the HTTP cache, using the same
			// encoding flag, and is also skipped silently on an IOException.
			ParamTable pTable = device.getParams();
			if (pTable != null) {
				ExternalObjectTable eoTable = pTable.getExternalObjectTable();
				if (eoTable != null && !eoTable.isEmpty()) {
					try {
						ByteArrayOutputStream bis = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(bis);

						oos.writeObject(eoTable);
						oos.close();

						Element eoTag = document.createElement("eocache");
						cardTag.appendChild(eoTag);
						eoTag.setTextContent(getValueAsString(bis.toByteArray(), base64));
						if (base64) eoTag.setAttribute("encoding", "b64");
					} catch (IOException ioe) {
					}
				}
			}
		}

		// Only an autosave XMLDevice writes string forms of numeric values; every other device
		// passes false down to dumpParamValue.
		boolean includeString = false;

		if (device instanceof XMLDevice && ((XMLDevice)device).isAutoSave()) {
			cardTag.setAttribute("autosave", "true");
			includeString = true;
		}

		// These attributes use String.valueOf, so a null status text is written as "null", and
		// version is always "2.0".
		cardTag.setAttribute("slot", String.valueOf(device.getSlot()));
		cardTag.setAttribute("status", String.valueOf(device.getStatus()));
		cardTag.setAttribute("statustext", String.valueOf(device.getStatusText()));
		cardTag.setAttribute("online", String.valueOf(device.isOnline()));
		cardTag.setAttribute("version", String.valueOf(2.0));

		Element paramsTag = document.createElement("params");

		// dumpParams ignores a null table, which leaves an empty params element.
		dumpParams(document, paramsTag, device.getParams(), includeString);

		cardTag.appendChild(paramsTag);

		// dump the status menu now
		Element menuTag = document.createElement("statsmenu");

		// dumpMenu returns at once for a null menu, so statsmenu and configmenu are always
		// present, possibly empty, while extramenu is added only when that menu exists.
		dumpMenu(document, menuTag, device, device.getStatusMenu());

		cardTag.appendChild(menuTag);

		// dump the config menu now
		menuTag = document.createElement("configmenu");

		dumpMenu(document, menuTag, device, device.getConfigMenu());	

		cardTag.appendChild(menuTag);

		if (device.getExtraMenu() != null) {
			menuTag = document.createElement("extramenu");

			dumpMenu(document, menuTag, device, device.getExtraMenu());

			cardTag.appendChild(menuTag);
		}

	}
	
	/**
	 * Dumps the given menu to the provided element.  Note the menu must
	 * contain the parameters in the provided ParamTable otherwise it does not
	 * dump them.
	 */
	public static void dumpMenu(Document document, Element parentTag, Device device, DeviceMenu menu) {

		// For each OidMenu a menu element is written. An oid with no matching param in the
		// device's table is skipped. Each param is written only as a reference (oid, MENU_OID
		// type, access, name); its value lives in the params section.
		if (menu == null) return;

		parentTag.setAttribute("name", menu.getName());
		parentTag.setAttribute("menuid", String.valueOf(menu.getMenuID()));

		Iterator<OidMenu> mIter = menu.iterator();
		while (mIter.hasNext()) {

			OidMenu subMenu = mIter.next();
			Element subMenuTag = document.createElement("menu");

			subMenuTag.setAttribute("name", fixStringForXML(subMenu.getName()));
			subMenuTag.setAttribute("menuid", String.valueOf(subMenu.getMenuID()));
			subMenuTag.setAttribute("staticid", String.valueOf(subMenu.getStaticMenuID()));
			subMenuTag.setAttribute("menustate", String.valueOf(subMenu.getState()));

			if (subMenu.getRawLayoutData() != null) {
				// The layout attribute is written only when raw layout data exists, using whatever
				// String.valueOf gives for it.
				subMenuTag.setAttribute("layout", String.valueOf(subMenu.getRawLayoutData()));
			}

			ObjectID[] paramOids = subMenu.getOids();

			for (int i = 0; i < paramOids.length; i++) {

				Param<?> param = device.getParams().get(paramOids[i]);

				if (param != null) {

					Element paramTag = document.createElement("param");

					paramTag.setAttribute("oid", paramOids[i].toString());
					paramTag.setAttribute("type", "MENU_OID");
					paramTag.setAttribute("access", String.valueOf(param.getAccess()));
					paramTag.setAttribute("name", fixStringForXML(param.getName()));

					subMenuTag.appendChild(paramTag);
				}
			}

			parentTag.appendChild(subMenuTag);
		}
	}

	/**
	 * Existing strvalue children are removed first, so dumping into a reused element does not pile
	 * up duplicates; nodes are collected before removal because the child NodeList is live and
	 * removing during the loop would skip entries.
	 */
	private static void dumpStringRepresentations(Document document, Element parentTag, Param<?> parameter) {
		if (parameter != null) {
			// remove existing entries
			Collection<Node> toRemove = null;
			NodeList nl = parentTag.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE && "strvalue".equals(((Element)n).getTagName())) {
					if (toRemove == null) toRemove = new LinkedList<Node>();
					toRemove.add(n);
				}
			}

			if (toRemove != null) {
				Iterator<Node> iter = toRemove.iterator();
				while (iter.hasNext()) {
					Node n = iter.next();
					n.getParentNode().removeChild(n);
				}
			}
			
			// fill WITH NEW entries
			for (int i = 0; i < parameter.getElementCount(); i++) {
				Element eTag = document.createElement("strvalue");
				eTag.appendChild(document.createTextNode(parameter.getValueAsString(i)));
				parentTag.appendChild(eTag);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void dumpParamMap(Document document, Element parentTag, ISubParamParent[] values) {

		// remove existing entries
		NodeList nl = parentTag.getElementsByTagName("value");
		if (nl.getLength() > 0) {
			Node[] toRemove = new Node[nl.getLength()];
			for (int i = 0; i < nl.getLength(); i++) {
				toRemove[i] = nl.item(i);
			}
			for (Node n : toRemove) {
				if (n.getParentNode() == parentTag) parentTag.removeChild(n);
			}
		}

		// fill WITH NEW entries
		if (values != null) {
			// Each struct entry becomes a value element with one subparam per sub-parameter. A
			// reference writes only its full oid as ref; otherwise the sub-parameter is dumped
			// recursively through dumpParam without string forms. A null sub-param array gives an
			// empty value element.
			for (int i = 0; i < values.length; i++) {
				Element eTag = document.createElement("value");
				ISubParam[] subs = values[i].getSubParams();
				if (subs != null) for (ISubParam sub : subs) {
					Element spe = document.createElement("subparam");
					spe.setAttribute("suboid", sub.getSubOid());
					if (sub.isReference()) {
						spe.setAttribute("ref", sub.getFullOid().toString());
					} else {
						dumpParam(document, spe, sub.getParam(), false);
					}
					eTag.appendChild(spe);
				}
				parentTag.appendChild(eTag);
			}
		}
	}

	/**
	 * This uses the same collect-then-remove approach for value children; each string is filtered
	 * through fixStringForXML, and a null array only clears the old entries.
	 */
	private static void dumpStringArray(Document document, Element parentTag, String[] values) {

		// remove existing entries
		Collection<Node> toRemove = null;
		NodeList nl = parentTag.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && "value".equals(((Element)n).getTagName())) {
				if (toRemove == null) toRemove = new LinkedList<Node>();
				toRemove.add(n);
			}
		}

		if (toRemove != null) {
			Iterator<Node> iter = toRemove.iterator();
			while (iter.hasNext()) {
				Node n = iter.next();
				n.getParentNode().removeChild(n);
			}
		}

		// fill WITH NEW entries
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				Element eTag = document.createElement("value");
				eTag.appendChild(document.createTextNode(fixStringForXML(values[i])));
				parentTag.appendChild(eTag);
			}
		}
	}

	/**
	 * Dumps the params from the param table to the given element.
	 */
	public static void dumpParams(Document document, Element parentTag, ParamTable params, boolean includeString) {

		if (params != null) {
			// The table order is kept. Params inside a struct are skipped here because
			// dumpParamMap writes them inside their struct's value elements.
			Param<?>[] allParams = params.getOrderedParams(false);
			for (Param<?> param : allParams) {
				if ((param != null) && !ParamStruct.isInStruct(param))  {
					Element paramTag = document.createElement("param");
					dumpParam(document, paramTag, param, includeString);
					parentTag.appendChild(paramTag);
				}
			}
		}
	}

	/**
	 * Dumps the value of the param.
	 */
	public static void dumpParamValue(Element parentTag, Param<?> param, boolean includeString) {

		// String forms apply only to numeric params: a single value becomes a strvalue attribute,
		// and several values become strvalue child elements; for example, a three-element int
		// array gets three strvalue children alongside value="1;2;3".
		if (param instanceof ParamNumber && includeString) {
			if (param.getElementCount() > 1) {
				dumpStringRepresentations(parentTag.getOwnerDocument(), parentTag, param);
			} else {
				parentTag.setAttribute("strvalue", fixStringForXML(param.getValueAsString()));
			}
		}

		// type 17 is a string array
		if (param instanceof ParamString && param.getType() == Param.STRING_ARRAY_PARAM) {
			dumpStringArray(parentTag.getOwnerDocument(), parentTag, ((ParamString)param).getValue());
		} else if (param instanceof ParamStruct) {
			dumpParamMap(parentTag.getOwnerDocument(), parentTag, ((ParamStruct)param).getValue());
		} else if (param instanceof ParamBinary) {
			parentTag.setAttribute("value", ((ParamBinary)param).getValueAsString());
		} else {

			// Example: a ParamInt holding 5 and 7 gives value="5;7", and a ParamFloat holding 1.5
			// gives "1.5". Other types use the XML-filtered toString, and a param with no elements
			// gives value="".
			StringBuffer value = new StringBuffer();
			for (int i = 0; i < param.getElementCount(); i++) {
				if (i > 0) value.append(";");
				if (param instanceof ParamInt) {
					value.append(((Number)param.getValue(i)).intValue());
				} else if (param instanceof ParamFloat) {
					value.append(((Number)param.getValue(i)).floatValue());
				} else {
					value.append(fixStringForXML(param.getValue(i).toString()));
				}
			}

			parentTag.setAttribute("value", value.toString());	
		}
	}

	/**
	 * Dumps the provided single param to the given XML element.
	 *	
	 */
	public static void dumpParam(Document document, Element parentTag, Param<?> param, boolean includeString) {

		// stateless is written only for Boolean.TRUE. stream is written for any non-null value,
		// and only Boolean.FALSE gives "false", so the String "false" still writes "true".
		if (Boolean.TRUE.equals(param.getClientProperty("stateless"))) {
			parentTag.setAttribute("stateless", "true");
		}

		Object streamSetting = param.getClientProperty("stream");
		if (streamSetting != null) {
			parentTag.setAttribute("stream", Boolean.FALSE.equals(streamSetting) ? "false" : "true");
		}

		Param<?> base = param.getBase();

		// A subOid marks a member of a struct: it is identified by suboid instead of oid, and no
		// base attribute is written for it.
		Object subOid = param.getClientProperty("subOid");
		if (subOid == null) {
			parentTag.setAttribute("oid", param.getOid().toString());
		} else {
			parentTag.setAttribute("suboid", subOid.toString());
		}

		// SerializeAll, like a base of a different type, forces every attribute to be written as
		// if there were no base.
		if (Boolean.TRUE.equals(param.getClientProperty("SerializeAll"))) {
			base = null;
		}

		if (base != null) {
			if (base.getType() != param.getType()) {
				base = null;
			} else {
				if (subOid == null) {
					parentTag.setAttribute("base", base.getOid().toString());
				}
			}
		} 

		// With a same-type base, access, name, widget and precision are written only when they
		// differ from the base, and the type attribute is never written. Example: base access 3
		// and param access 1 write access="1" and nothing more from these checks.
		if (base == null || (base.getAccess() != param.getAccess())) {
			parentTag.setAttribute("access", String.valueOf(param.getAccess()));
		}

		// Names are compared with equals, and a base with a null name always causes the param's
		// name to be written.
		if (base == null || (base.getName() == null || !base.getName().equals(param.getName())))  {
			parentTag.setAttribute("name", fixStringForXML(param.getName()));
		}

		if (base == null || (base.getWidgetHint() != param.getWidgetHint())) {
			// The difference is checked on getWidgetHint, but the value written is
			// getWidgetHintString.
			parentTag.setAttribute("widget", String.valueOf(param.getWidgetHintString()));
		}

		if (base == null) {
			// Both string types also carry maxlength; an unlisted type gets no type attribute
			// here.
			switch(param.getType())		{
				case Param.INT32_ARRAY_PARAM		: parentTag.setAttribute("type", "INT32_ARRAY"); 
							  break;
				case Param.INT16_ARRAY_PARAM		: parentTag.setAttribute("type", "INT16_ARRAY"); 
							  break;
				case Param.FLOAT32_ARRAY_PARAM		: parentTag.setAttribute("type", "FLOAT32_ARRAY"); 
							  break;
				case Param.STRING_ARRAY_PARAM		: parentTag.setAttribute("type", "STRING_ARRAY"); 
							  parentTag.setAttribute("maxlength", String.valueOf(((ParamString)param).getMaxLength())); 
							  break;
				case Param.PARAM_MAP_ARRAY_PARAM		: parentTag.setAttribute("type", "STRUCT_ARRAY"); 
							  break;
				case Param.INT32_PARAM		: parentTag.setAttribute("type", "INT32"); 
							  break;
				case Param.INT16_PARAM		: parentTag.setAttribute("type", "INT16"); 
							  break;
				case Param.FLOAT32_PARAM		: parentTag.setAttribute("type", "FLOAT32"); 
							  break;
				case Param.STRING_PARAM		: parentTag.setAttribute("type", "STRING"); 
							  parentTag.setAttribute("maxlength", String.valueOf(((ParamString)param).getMaxLength())); 
							  break;
				case Param.PARAM_MAP_PARAM		: parentTag.setAttribute("type", "STRUCT"); 
							  break;
				default		:
							  break;
			}
		}

		if (param instanceof ParamNumber && (base == null || (((ParamNumber)param).getPrecisionFieldValue() != ((ParamNumber)base).getPrecisionFieldValue()))) {
			parentTag.setAttribute("precision", String.valueOf(((ParamNumber)param).getPrecisionFieldValue()));
		}

		if (param instanceof ParamString && param.getType() == Param.STRING_ARRAY_PARAM) {
			// Only string arrays write ParamString precision; a single string never does.
			if (base == null || (((ParamString)param).getPrecision() != ((ParamString)base).getPrecision())) { 
				parentTag.setAttribute("precision", String.valueOf(((ParamString)param).getPrecision()));
			}
		} else if (param instanceof ParamBinary) {
			// For a binary param with no base, type becomes BINARY_VALUE, replacing any type set
			// by the switch, and typeint records getOriginalType.
			if (base == null) { 
				parentTag.setAttribute("type", "BINARY_VALUE");
				parentTag.setAttribute("typeint", String.valueOf(((ParamBinary)param).getOriginalType()));
			}
		}

		// Child elements follow the attributes in this order: value or strvalue children, then
		// config entries, then constraint entries.
		dumpParamValue(parentTag, param, includeString);

		dumpConfigProperties(parentTag, param);

		dumpConstraint(parentTag, param);
	}

	/**
	 * Dumps the config properties to the given element.
	 */
	public static void dumpConfigProperties(Element elem, Param<?> param) {

		// Config properties are compared with the same-type base by reference, so sharing the
		// base's object writes nothing, while a distinct but equal object writes every key. Keys
		// whose value is null are skipped.
		Param<?> base = param.getBase();
		if (base != null) {
			if (base.getType() != param.getType()) base = null;
		}

		if (base == null || (base.getConfigProperties() != param.getConfigProperties())) {

			String[] keys = param.getAllConfigPropertyKeys();
			if (keys != null && keys.length > 0) {

				for (String key : keys) {
					String value = param.getConfigProperty(key);
					if (value != null) {
						Element configProp = elem.getOwnerDocument().createElement("config");
						configProp.setAttribute("key", key);
						configProp.setTextContent(value);
						elem.appendChild(configProp);
					}
				}
			}
		}
	}

	/**
	 * Dumps the constraint to the given element.
	 */
	public static void dumpConstraint(Element elem, Param<?> param) {
		// Binary constraints are written as a hex list: the bytes 10 and -1 give "0x0A, 0xFF",
		// because & 0xFF removes the sign and one-digit values get a leading zero.
		if (param instanceof ParamBinary) {
			byte[] constraintData = ((ParamBinary)param).getConstraintData();
			if (constraintData != null && constraintData.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (Byte b : constraintData) {
					if (sb.length() > 0) sb.append(", ");
					sb.append("0x");
					String numVal = Integer.toHexString(b & 0xFF).toUpperCase();
					if (numVal.length() == 1) sb.append("0");
					sb.append(numVal);
				}
				elem.setAttribute("constraintbytes", sb.toString());
			}
		} else {
			Constraint constraint = param.getConstraint();

			Param<?> base = param.getBase();
			if (base != null) {
				if (base.getType() != param.getType()) base = null;
			}

			// The constraint is written unless a same-type base holds the very same constraint
			// object.
			if (base == null || (constraint != base.getConstraint())) {
				dumpConstraint(elem, constraint);
			}
		}
	}

	/**
	 * Removes the characters that are not valid in XML from the string.
	 */
	public static String fixStringForXML(String str) {

		if (str == null) return null;

		StringBuffer sb = new StringBuffer();

		for (int j = 0; j < str.length(); j++) {
			if (XMLChar.isValid(str.charAt(j))) {
				sb.append(str.charAt(j));
			}
		}

		return sb.toString();
	}

	/**
	 * Will dump the constraint to the element.
	 */
	@SuppressWarnings("unchecked")
	public static void dumpConstraint(Element elem, Constraint constraint) {		

		// Output is built in two stages: the constrainttype attribute is chosen by class, then the
		// content is chosen by getType().
		if (constraint == null) return;

		// dump the constraint type (type 5 is a step range)
		if (constraint instanceof ConstraintIntRange) {

			if (((ConstraintIntRange)constraint).getType() == Constraint.RANGE_STEP_SIZE_CONSTRAINT) {
				elem.setAttribute("constrainttype", "INT_STEP_RANGE");
			} else {
				elem.setAttribute("constrainttype", "INT_RANGE");
			}

		} else if (constraint instanceof ConstraintFloatRange) {

			if (((ConstraintFloatRange)constraint).getType() == Constraint.RANGE_STEP_SIZE_CONSTRAINT) {
				elem.setAttribute("constrainttype", "FLOAT_STEP_RANGE");
			} else {
				elem.setAttribute("constrainttype", "FLOAT_RANGE");
			}

		} else if (constraint instanceof ConstraintIntChoice) {

			elem.setAttribute("constrainttype", "INT_CHOICE");

		} else if (constraint instanceof AlarmTable) {

			elem.setAttribute("constrainttype", "ALARM_TABLE");

		} else if (constraint instanceof ConstraintFloatNull) {

			elem.setAttribute("constrainttype", "FLOAT_NULL");

		} else if (constraint instanceof ConstraintIntNull) {

			elem.setAttribute("constrainttype", "INT_NULL");

		} else if (constraint instanceof ConstraintStringChoice) {

			elem.setAttribute("constrainttype", "STRING_CHOICE");

		} else if (constraint instanceof ConstraintStringStringChoice) {
			
			// Only string-string choices carry constraintstrict.
			elem.setAttribute("constraintstrict", ((ConstraintStringStringChoice)constraint).isStrict() ? "true" : "false");
			elem.setAttribute("constrainttype", "STRING_STRING_CHOICE");

		} else if (constraint instanceof ConstraintParamMap) {
			
			elem.setAttribute("constrainttype", "STRUCT");
		}

		switch(constraint.getType()) {

			case Constraint.STRING_STRING_CHOICE	:
					if (constraint instanceof ConstraintStringStringChoice) {
						ConstraintStringStringChoice stringChoice = (ConstraintStringStringChoice)constraint;
						NamedChoice[] namedChoices = stringChoice.getChoices();

						// An empty choice list is replaced by a single placeholder with key 0
						// named "Invalid", so at least one constraint child is always written.
						if (namedChoices.length == 0) {
							namedChoices = new NamedChoice[1];
							namedChoices[0] = new NamedChoice(0, "Invalid");
						}

						for (int i = 0; i < namedChoices.length; i++) {

							Element cElem = elem.getOwnerDocument().createElement("constraint");
							elem.appendChild(cElem);

							cElem.setAttribute("key", String.valueOf(namedChoices[i].getValueString()));
							cElem.setTextContent(fixStringForXML(namedChoices[i].getName())); 
						}
						// The break sits inside the instanceof check, so a STRING_STRING_CHOICE
						// constraint of another class falls through to the range case, which
						// writes something only for a ConstraintNumberRange.
						break;
					}
					// other constraints of this type are handled like ranges
			case Constraint.RANGE_CONSTRAINT	:
			case Constraint.RANGE_STEP_SIZE_CONSTRAINT	:
					if (constraint instanceof ConstraintNumberRange) {
						// The format is min;max;mindisplay;maxdisplay, with ;step appended only
						// for step ranges; for example, 0, 100, 0, 10 and step 5 give
						// "0;100;0;10;5".
						StringBuffer constraintValue = new StringBuffer();
		
						constraintValue.append(String.valueOf(((ConstraintNumberRange)constraint).getMinval()));
						constraintValue.append(";");
						constraintValue.append(String.valueOf(((ConstraintNumberRange)constraint).getMaxval()));
						constraintValue.append(";");
						constraintValue.append(String.valueOf(((ConstraintNumberRange)constraint).getMinDisplay()));
						constraintValue.append(";");
						constraintValue.append(String.valueOf(((ConstraintNumberRange)constraint).getMaxDisplay()));

						if (((ConstraintNumberRange)constraint).getType() == Constraint.RANGE_STEP_SIZE_CONSTRAINT) {
							constraintValue.append(";");
							constraintValue.append(String.valueOf(((ConstraintNumberRange)constraint).getStepSize()));
						}
						elem.setAttribute("constraint", constraintValue.toString());
					}
					break;
			case Constraint.CHOICE_CONSTRAINT	:
					// Keys are the integer choice values; the empty-list placeholder works the
					// same way as in the string-string case.
					ConstraintIntChoice choice = (ConstraintIntChoice)constraint;
					NamedChoice[] choices = choice.getChoices();

					if (choices.length == 0) {
						choices = new NamedChoice[1];
						choices[0] = new NamedChoice(0, "Invalid");
					}

					for (int i = 0; i < choices.length; i++) {

						Element cElem = elem.getOwnerDocument().createElement("constraint");
						elem.appendChild(cElem);

						cElem.setAttribute("key", String.valueOf(choices[i].getValue()));
						cElem.setTextContent(fixStringForXML(choices[i].getName())); 
					}
											
					break;

			case Constraint.STRING_CHOICE	:

					if (constraint instanceof ConstraintStringChoice) {

						// Null choices are skipped; the remaining ones keep their order and carry
						// no key attribute.
						String[] value = ((ConstraintStringChoice)constraint).getChoices();
						for (int i = 0; i < value.length; i++) {
							if (value[i] != null) {
								Element cElem = elem.getOwnerDocument().createElement("constraint");
								elem.appendChild(cElem);
								cElem.setTextContent(fixStringForXML(value[i]));
							}
						}
					}
	
					break;

			case Constraint.ALARM_TABLE	:
					// Each non-null alarm becomes a constraint element keyed by its bit number,
					// with its severity and its filtered message as text.
					Alarm[] alarms = ((AlarmTable)constraint).getEntries();

					for (int i = 0; i < alarms.length; i++) {
						if (alarms[i] != null) {
							Element cElem = elem.getOwnerDocument().createElement("constraint");

							cElem.setAttribute("severity", String.valueOf(alarms[i].getSeverity()));
							cElem.setAttribute("key", String.valueOf(alarms[i].getBitno()));

							elem.appendChild(cElem);
							cElem.setTextContent(fixStringForXML(alarms[i].getMessage()));
						}
					}

					break;

			case Constraint.CONSTRAINT_STRUCT	:
					// A struct constraint writes only attributes, each only when non-null, and no
					// child elements.
					ConstraintParamMap structC = (ConstraintParamMap)constraint;

					if (structC.getStructType() != null) {
						elem.setAttribute("structtype", structC.getStructType());
					}

					if (structC.getStructName() != null) {
						elem.setAttribute("structname", structC.getStructName());
					}  

					if (structC.getTemplateOid() != null) {
						elem.setAttribute("templateoid", structC.getTemplateOid().toString());
					}
					
					break;

			default	:
					break;

		}
	}
}
