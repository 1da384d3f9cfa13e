package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.gear.param.ObjectID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the "subscription" tag under a panel's "meta" element and adds device parameters to it.
 */
public class SubscriptionHelper {

	/**
	 * Only direct "meta" children are searched. The first "subscription" child found wins.
	 */
	private Element getExistingSubscriptionTag(Element panelDoc) {
		NodeList children = panelDoc.getChildNodes();
		for(int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			if ( child.getNodeName().equals("meta") ) {
				NodeList metaChildren = child.getChildNodes();
				for(int j = 0; j < metaChildren.getLength(); ++j) {
					if ( metaChildren.item(j).getNodeName().equals("subscription")) {
						return (Element) metaChildren.item(j);
					}
				}
			}
		}
		return null;
	}
	private void addTagToMeta(Element doc, Element newTag) {
		NodeList children = doc.getChildNodes();
		boolean found = false;
		// Appends newTag to every direct "meta" child. A DOM node has one parent, so each append
		// moves it, and it ends up in the last meta.
		for(int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			if ( child.getNodeName().equals("meta") ) {
				child.appendChild(newTag);
				found = true;
			}
		}
		if( !found ) {
			Element meta = addMetaTag(doc);
			meta.appendChild(newTag);
		}
	}

	private Element addMetaTag(Element doc) {
		Element newMeta = doc.getOwnerDocument().createElement("meta");

		// A new meta is placed first among doc's children.
		Node first = doc.getFirstChild();
		if(first == null){
			doc.appendChild(newMeta);
		} else {
			doc.insertBefore(newMeta, first);
		}
		return newMeta;
	}
	/**
	 * @param childElement
	 * @param objectId
	 * @return The element or nearest ancestor with this objectId; if none matches,
	 * the document element when the ancestors end at a document, else null.
	 */
	public Element findElementWithObjectId(Element childElement, String objectId) {
		if (doesElementHaveObjectId(childElement, objectId))
		{
			return childElement;
		}

		Node parent = childElement.getParentNode();
		// The loop stops at the node that has no parent, so that topmost node is never checked for
		// objectid. childElement must already have a parent.
		while (parent.getParentNode() != null)
		{
			if (parent instanceof Element) {
				Element parentElement = (Element)parent;
				if (doesElementHaveObjectId(parentElement, objectId))
					return parentElement;
			}
			parent = parent.getParentNode();
		}
		// For an element attached to a document, an unmatched search ends here and yields the root
		// element.
		if (parent instanceof Document)
		{
			return ((Document) parent).getDocumentElement();
		}
		return null;
	}
	public boolean doesElementHaveObjectId(Element element, String toFind) {
		// Matching is exact and case-sensitive. An element without the attribute never matches.
		if (element.hasAttribute("objectid") && element.getAttribute("objectid").contentEquals(toFind))
				return true;
		return false;
	}
	/**
	 * Adds the given parameters to the subscriptions of every matching device page
	 * context that supports subscriptions. The keys of the map are IDs of the device
	 * and the values are lists of parameter addresses specified as ObjectIDs.
	 * @param ctx
	 * @param deviceAndParamsToAdd
	 */
	public void addDeviceSubscriptionsForAddedParameters(IStyledElementContext ctx, HashMap<String, ArrayList<String>> deviceAndParamsToAdd) {
		if (deviceAndParamsToAdd == null)
			return;

		for (String productType : ctx.getActiveProductTypes()) {
			for (IProductRootContext productContext : ctx.getProductRoots(productType)) {
				if (productContext instanceof DevicePageContext) {
					for (String contextID : deviceAndParamsToAdd.keySet()) {
						// A key matches by primary identifier or by context ID. Contexts that do
						// not support subscriptions are skipped.
						if ((contextID.equals(productContext.getPrimaryIdentifier()) || (productContext.getContextID() != null && contextID.equals(productContext.getContextID())))
							&& ((DevicePageContext) productContext).isSupportsSubscription()) {
							addParametersToSubscription(productContext, deviceAndParamsToAdd.get(contextID));
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param productContext
	 * @param oid
	 * @return True if successfully added to subscription, else false
	 */
	public boolean addParameterToSubscription(IProductRootContext productContext, ObjectID oid) {
		List<String> oidList = new LinkedList<>();
		oidList.add(oid.toString());
		return addParametersToSubscription(productContext, oidList);
	}
	/**
	 * 
	 * @param productContext
	 * @param params (A list of ObjectIDs)
	 * @return True if successfully added to subscription, else false
	 */
	public boolean addParametersToSubscription(IProductRootContext productContext, List<String> params) {
		// The context's XML element is read under this attribute key. If the value is not an
		// Element, nothing is added and false is returned.
		Object contextElement = productContext.getAttribute("com.tallarix.common.oglml.context.XMLElement");
		if (contextElement != null && contextElement instanceof Element) {
			addParametersToSubscription((Element) contextElement, params);
			return true;
		}
		return false;
	}

	/**
	 * Adds a comma separated list of objectIDs to a panel subscription string.
	 * Overview of function:
	 * 1. If tag exists, add parameter to subscription list
	 * 2. If not, find meta, and add tag.
	 * 3. If no meta, add meta and tag.
	 * @param doc
	 * @param paramsToAdd A List of ObjectIDs in the string format "path{(row,col)}"
	 */
	public void addParametersToSubscription(Element doc, List<String> paramsToAdd) {
		// A null doc is ignored.
		if (doc != null) {
			//See if tag already exists.
			Element existing = getExistingSubscriptionTag(doc);

			// For example, ["1.2","3.4"] becomes "1.2,3.4".
			String paramJoined = String.join(",", paramsToAdd);

			//If TAG doesn't exist, try to add it to meta, or create meta and then add it
			if ( existing == null ) {
				Element newtag = doc.getOwnerDocument().createElement("subscription");
				newtag.setAttribute("oids", SubscriptionUtils.optimizeSubscriptionString(paramJoined));
				addTagToMeta(doc, newtag);
			} else {
				String current = existing.getAttribute("oids");
				// New entries go after the existing ones before optimizing. For example, "1,2"
				// plus ["3"] becomes "1,2,3".
				current += ("," + paramJoined);
				existing.setAttribute("oids", SubscriptionUtils.optimizeSubscriptionString(current));
			}
		}
	}

}
