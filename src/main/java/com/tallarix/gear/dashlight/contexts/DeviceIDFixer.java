/*
 * Extends the base ID fixer with tokens for a named parameter's value, the device in a frame slot,
 * widget-relative URLs, the widget's element ID and path, and the context's base OID. fixID runs
 * the base pass and then each pattern in a fixed order, repeating until a pass changes nothing,
 * then fills %frame% and %device% from the context's device. getReplacementValue gives the text
 * for one pattern match, choosing its branch by the pattern string it receives.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.Widget;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.regex.Matcher;

public class DeviceIDFixer extends BasicIDFixer {

	/** %widget-path[relative path]% */
	private static final String REG_WIDGET_REL = "\\Q%widget-path["
			+ "\\E *(.+)\\Q]%\\E";

	/** %value[index]% */
	private static final String VALUE_AT_INDEX = "\\Q%value["
			+ "\\E *(\\d+)\\Q]%\\E";

	/** %value['param name'][index]% */
	private static final String PARAM_VALUE = "\\Q%value["
			+ "\\E'?([a-zA-Z0-9\\.\\_]+)'?\\Q]["
			+ "\\E([x0-9A-Fa-f]+)\\Q]%\\E";

	/** %slot $#% */
	private static final String SLOT_REF = "\\Q%slot"
			+ "\\E *(\\d+)\\Q%\\E";
	
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

	/**
	 * A branch that finds nothing falls through to the base class, except the slot branch. That
	 * branch returns null once the context device, its frame, the frame's device table or the
	 * slot's device is missing.
	 */
	@Override
	protected String getReplacementValue(IStyledElementContext context,
			String regex, Matcher match, Object helper)
			throws OGLMLException {
		if (PARAM_VALUE.equals(regex)) {
			IParamSource pSource = DefaultParamSource.getParamSource();
			ObjectID oid = OIDUtils.getFrom(match.group(1));
			// This index is parsed with StringParseUtils, not Integer.parseInt, and its group also
			// admits x and hex digits.
			int myIndex = StringParseUtils.parseInt(match.group(2));
			Param<?> param = pSource.getParam(context, oid);
			// An index past the element count falls through to the base class.
			if (param != null && param.getElementCount() > myIndex) {
				return param.getValue(myIndex).toString();
			}
		} else if (VALUE_AT_INDEX.equals(regex) && helper instanceof Param<?>) {
			int myIndex = Integer.parseInt(match.group(1));
			Param<?> param = (Param<?>) helper;
			if (myIndex < param.getElementCount()) {
				Object obj = param.getValue()[myIndex];
				if (obj != null) {
					return obj.toString();
				}
			}
		} else if (SLOT_REF.equals(regex)) {
			int slot = Integer.parseInt(match.group(1));
			Device ctxDevice = contextMatcher.getDevice(context);
			GearFrame frame = ctxDevice == null ? null : ctxDevice.getFrame();
			if (frame == null)
				return null;
			DeviceTable dt = frame.getDevices();
			if (dt == null)
				return null;
			Device dev = dt.get(slot);
			if (dev == null)
				return null;
			return dev.getPrimaryIdentifier();
		} else if (REG_WIDGET_REL.equals(regex)) {
			try {
				// The resolved path becomes an ASCII URI string with spaces then written as %20; a
				// URL or URI error leaves the match to the base class.
				return ContextUtils.getFromPath(context, match.group(1))
						.toURI().toASCIIString().replace(" ", "%20");
			} catch (MalformedURLException e) {
			} catch (URISyntaxException e) {
			}
		}
		return super.getReplacementValue(context, regex, match, helper);
	}

	@Override
	public String fixID(String id, IStyledElementContext context)
			throws OGLMLException {

		String oldID = id;
		// Whole passes repeat until one leaves the ID unchanged, so tokens introduced by a
		// replacement, such as a baseOID value holding %slot 3%, are expanded on the next pass.
		do {
			// does contain '%' at all?
			if (id.indexOf('%') < 0)
				return id;
			
			oldID = id;

			// Base tokens are expanded before this class's own patterns in every pass.
			id = super.fixID(id, context);
			
			// PARAM VALUE REF
			id = applyRegex(id, context, PARAM_VALUE, null);

			// SLOT REF
			id = applyRegex(id, context, SLOT_REF, null);

			// WIDGET ACTUAL PATH (may include OS spaces)
			id = applyRegex(id, context, REG_WIDGET_REL, null);

			// With no widget or no element ID, the token is removed, not left in place.
			if (id != null && id.indexOf("%widget%") >= 0) {
				Object widget = context.getAttribute("widget");
				if (widget instanceof Widget
						&& ((Widget) widget).getElementId() != null)
					id = id.replace("%widget%", ((Widget) widget).getElementId());
				else
					id = id.replace("%widget%", "");
			}
			// NEW WIDGET ACTUAL PATH
			if (id != null && id.indexOf("%widget-path%") >= 0) {
				Object widget = context.getAttribute("widget");
				if (widget instanceof Widget
						&& ((Widget) widget).getElementId() != null) {
					// A failure building the widget URL drops the token rather than throwing.
					try {
						id = id.replace("%widget-path%", ((Widget) widget)
								.getWidgetRelativeURL(""));
					} catch (MalformedURLException e) {
						id = id.replace("%widget-path%", "");
					} catch (URISyntaxException e) {
						id = id.replace("%widget-path%", "");
					}
				} else {
					id = id.replace("%widget-path%", "");

				}
			}
			// FIX RELATIVITY
			if (id != null && id.indexOf("%baseoid%") >= 0) {
				// Uses the same baseOID attribute that param lookups prepend to dot-relative OIDs.
				Object relativeOIDObj = context.getAttribute("baseOID");
				if (relativeOIDObj != null)
					id = id.replace("%baseoid%", relativeOIDObj.toString());
				else
					id = id.replace("%baseoid%", "");
			}
			
		} while (!oldID.equals(id));
		// %frame% and %device% are replaced only once, after the loop, using the device resolved
		// from this context, when there is one.
		Device device = contextMatcher.getDevice(context);
		if (device == null)
			return id;
		// A device with no frame keeps %frame% in the ID but still gets %device% replaced.
		if (device.getFrame() != null)
			id = id.replace("%frame%", device.getFrame().getPrimaryIdentifier());
		return id
				.replace("%device%", device.getPrimaryIdentifier());
	}

}
