/*
 * Holds a map from device context IDs to parameter ObjectID strings. When a replacement is fixed,
 * it hands that map to SubscriptionHelper together with the acceptor's context.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Adds the collected device parameters to the device subscriptions when the
 * replacement is applied.
 */
public class SubscriptionTaskReplacementFixer implements IReplacementFixer {
	/**
	 * The caller's map itself is kept, so entries added after construction are still applied.
	 */
	HashMap<String, ArrayList<String>> deviceAndParamsToAdd;
	public SubscriptionTaskReplacementFixer(HashMap<String, ArrayList<String>> deviceAndParamsToAdd) {
		this.deviceAndParamsToAdd = deviceAndParamsToAdd;
	}
	@Override
	public String getFixerID() {
		return null;
	}

	/**
	 * With a null or empty map the replacement is returned untouched and no complete rebuild is
	 * requested. Otherwise the next rebuild is marked complete before the subscriptions are added.
	 */
	@Override
	public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
		IStyledElementContext ctx = editor.getAcceptor().getContext();
		SubscriptionHelper subscriptionHelper = new SubscriptionHelper();
		if (deviceAndParamsToAdd != null && !deviceAndParamsToAdd.isEmpty()) {
			//Call to rebuild the context
			editor.getAcceptor().makeNextRebuildComplete();
			subscriptionHelper.addDeviceSubscriptionsForAddedParameters(ctx, deviceAndParamsToAdd);
		}
		return replacement;
	}

}
