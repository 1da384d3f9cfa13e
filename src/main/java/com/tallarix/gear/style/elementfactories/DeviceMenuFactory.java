package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.dashlight.MenuPageOid;
import com.tallarix.gear.dashlight.ParamEditorPopupMenu;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.uitools.BalloonPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

/**
 * ElementFactory for building the components of the OID menu tree.
 */
public class DeviceMenuFactory extends AbstractDeviceElementFactory implements IMenuBuilder {

	/** Tag name used in the device layout XML to represent the 'menugroup' element. */
	public static final String TAG_NAME_MENU_GROUP = "menugroup";

	/** Tag name used in the device layout XML to represent the 'menu' element. */
	public static final String TAG_NAME_OID_MENU = "menu";

	/**
	 * Simple inner class to return from {@link DeviceMenuFactory#buildSubMenu(IStyledElementContext, int, boolean, int)}.
	 */
	public class SubMenuBuildResults {
		/** 
		 * 0 = Success
		 * 1 = Menu hidden or still has no contents yet. Ignore and continue.
		 */
		private int result;

		/** The component created by the submenu builder. */
		private Component component;

		public SubMenuBuildResults(int result, Component component) {
			this.result = result;
			this.component = component;
		}

		/**
		 * @return the result
		 */
		public int getResult() {
			return result;
		}

		/**
		 * @param result the result to set
		 */
		public void setResult(int result) {
			this.result = result;
		}

		/**
		 * @return the component
		 */
		public Component getComponent() {
			return component;
		}

		/**
		 * @param component the component to set
		 */
		public void setComponent(JComponent component) {
			this.component = component;
		}

	}

	/**
	 * Builds the components for the 'menugroup' and 'menu' elements.
	 */
	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		// Determine if this is configured as an element for getting the menu group or OID menu definition
		String nodeType = element.getTagName().toLowerCase();

		// For a menugroup, a missing or blank mid yields null. Expanded groups return their sub
		// menus directly; otherwise the sub menus are wrapped in tabs.
		if(TAG_NAME_MENU_GROUP.equals(nodeType)) {
			boolean expanded = "true".equals(element.getAttribute("expanded"));

			String mid = element.getAttribute("mid");
			if (mid == null || mid.trim().length() ==0) {
				return null;
			}
			int staticMenuID = StringParseUtils.parseInt(mid);

			// Map the custom attribute values to the proper menu group ID
			Component[] comps = getMenuGroup(context, staticMenuID);
			if (expanded) return comps;

			// need to put them in tabs
			JTabbedPane topMenu = new JTabbedPane();
			// With no sub menus, no tab pane is returned and the method ends by returning null.
			if (comps != null && comps.length > 0) {
				for(Component comp : comps) {
					topMenu.add(comp);
				}

				topMenu.putClientProperty("populatedContext", context);				
				
				// The XMLElement property is left off inside a widget root container.
				if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))) {
					topMenu.putClientProperty("XMLElement", element);
				}
				
				return new Component[]{ applyContainerAttributes(element, context, topMenu) };
			}
		}

		if(TAG_NAME_OID_MENU.equals(nodeType)) {
			boolean popup = "true".equals(element.getAttribute("popup"));
			boolean allowStyle = !"false".equals(element.getAttribute("oglml"));
			final int statID = StringParseUtils.parseInt(element.getAttribute("mid"));
			IParamViewManager manager = ParamViewManager.getManager(context, statID);
			// The instanceof test fails only for null, so a missing manager throws.
			if (!(manager instanceof IParamViewManager)) {
				throw new OGLMLException("Context must be of type " + IParamViewManager.class.getName());
			}
			final int staticMenuID = statID;
			
			// Tab position: 1 = top, 2 = left, 3 = bottom, 4 = right
			int tabPosition = SwingConstants.BOTTOM;
			String value = element.getAttribute("tabposition");
			if("north".equals(value)) {
				tabPosition = SwingConstants.TOP;
			} else if("west".equals(value)) {
				tabPosition = SwingConstants.LEFT;
			} else if("east".equals(value)) {
				tabPosition = SwingConstants.RIGHT;
			}

			// A popup takes its width and height from the attributes through parseIntSafe and is
			// styled from the element.
			if (popup) {
				// Create the popup menu and apply the optional size
				DataView dv = null;
				dv = new BalloonPopupMenu(context.getControlFormatter().removeFormatInfo(element.getAttribute("name")), context, manager, staticMenuID, allowStyle, tabPosition);
				if(dv instanceof BalloonPopupMenu) {
					if(element.hasAttribute("width")) {
						((ParamEditorPopupMenu)dv).getBalloonControl().setMenuWidth(StringParseUtils.parseIntSafe(element.getAttribute("width")));
					}
					if(element.hasAttribute("height")) {
						((ParamEditorPopupMenu)dv).getBalloonControl().setMenuHeight(StringParseUtils.parseIntSafe(element.getAttribute("height")));
					}
				}
				
				// Apply style to the popup menu control
				fixComponentStyle(element, context, dv.getControl());

				return new Component[]{ dv.getControl() };
			}

			Component comp = DefaultParamSource.getParamSource().getMenuBuilder(context).getMenu(context, staticMenuID, allowStyle, tabPosition);
			if(comp != null) {
				if(comp instanceof JComponent) {
					((JComponent)comp).putClientProperty("populatedContext", context);				
					
					if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))) {
						((JComponent)comp).putClientProperty("XMLElement", element);
					}
				}
				
				// Apply style to the returned menu control
				fixComponentStyle(element, context, comp);
				
				return new Component[]{ comp };
			}
		}

		return null;
	}
	
	/**
	 * Implementation of the IMenuBuilder interface.
	 * 
	 * @param context The OGLMLContext for the current version of the device
	 * @param menuID The menu ID of the menu to retrieve
	 * @param allowOGLML true if styled menus should be allowed, otherwise false (completely ignore styling)
	 * @param tabPosition The tab position to use for a tabbed interface where applicable
	 * @return the menu component, or null if none was built
	 */
	@Override
	public Component getMenu(IStyledElementContext context, int menuID, boolean allowOGLML, int tabPosition) {
		// A hidden or still empty menu (result 1), a null result and an OGLML error all give null.
		try {
			SubMenuBuildResults results = buildSubMenu(context, menuID, allowOGLML, tabPosition);
			if(results == null || results.getResult() == MenuPageOid.RET_NOTHING) {
				return null;
			}
			
			return results.getComponent();
		} catch (OGLMLException e) {
			return null;
		}
	}

	/**
	 * <p>Builds the menu with the given ID, using its OGLML layout if allowed and available,
	 * otherwise the standard OID menu.</p>
	 * 
	 * @param context
	 * @param staticMenuID
	 * @return the build results, or null if nothing was built
	 * @throws OGLMLException 
	 */
	protected SubMenuBuildResults buildSubMenu(IStyledElementContext context, int staticMenuID, boolean allowOGLML, int tabPosition) throws OGLMLException {

		// Without OGLML the standard OID menu is always built. With OGLML, an unknown menu ID
		// yields null. A missing, excluded or non-XML layout falls back to the standard menu. An
		// XML layout that builds nothing yields null.
		if(!allowOGLML) {
			return buildStandardOidMenu(context, staticMenuID, tabPosition);
		}
		
		// Locate the menu specification
		Device device = getDevice(context);
		OidMenu menu = device.getOidMenu(staticMenuID);

		if (menu != null) {
			ILayoutDescriptor descriptor = menu.getLayoutDescriptor();
			if (descriptor instanceof IXMLLayoutDescriptor) {

				Element elem = ((IXMLLayoutDescriptor)descriptor).getLayoutElement();
				if (elem != null && (context.getExclusionStack() == null || !context.getExclusionStack().isExcluded(elem))) {
					Component[] comps = context.getOglmlElementFactory().getStyledElement(elem, context);
					if (comps != null && comps.length > 0) {
						
						// Only the first built component is used. Anything other than a
						// MenuPageOid is wrapped in a BorderLayout JPanel so that the result is a
						// JComponent.
						if(!(comps[0] instanceof MenuPageOid)) {
							// make sure the component is a proper JComponent so we can populate the needed properties
							JPanel panel = new JPanel();
							panel.setLayout(new BorderLayout());
							panel.add(comps[0], BorderLayout.CENTER);
							
							comps[0] = panel;
						}
						
						return new SubMenuBuildResults(MenuPageOid.RET_OBJECT_FOUND, comps[0]);
					}
					return null;
				}
			}
			return buildStandardOidMenu(context, staticMenuID, tabPosition);
		}
		return null;
	}

	/**
	 * Builds the legacy MenuPageOid
	 * @param parentContext
	 * @param menuID
	 * @param tabPosition
	 * @return the build results, or null if the menu result is 1
	 * @throws OGLMLException
	 */
	protected SubMenuBuildResults buildStandardOidMenu(IStyledElementContext parentContext, int menuID, int tabPosition) throws OGLMLException {
		// A rebuild result of 1 means hidden or empty and gives null. Any other code is passed on
		// in the results.
		MenuPageOid menuPageOid = new MenuPageOid(parentContext, menuID, false, tabPosition);
		int result = menuPageOid.rebuildMenu();
		if (result == MenuPageOid.RET_NOTHING) {
			return null;
		}

		return new SubMenuBuildResults(result, menuPageOid);
	}

	/**
	 * Builds the sub menus of the given menu group
	 *
	 * @param context Parent context of the menu group
	 * @param menuGroupID The menu group: 0 = status, 1 = configuration, 2 = extra
	 * @return The built sub menus, or null if there are none
	 * @throws OGLMLException 
	 */
	public Component[] getMenuGroup(IStyledElementContext context, int menuGroupID) throws OGLMLException {
		// Group IDs other than 0, 1 and 2, and hidden groups, give null.
		Device device = getDevice(context);

		DeviceMenu menuSpec = null;
		if (menuGroupID == DeviceMenu.MENU_ID_STATUS) {
			menuSpec = device.getStatusMenu();

		} else if (menuGroupID == DeviceMenu.MENU_ID_CONFIG) {
			menuSpec = device.getConfigMenu();

		} else if (menuGroupID == DeviceMenu.MENU_ID_EXTRA) {
			menuSpec = device.getExtraMenu();
		}

		if (menuSpec != null && !menuSpec.isHidden()) {
			boolean objectFound = false;
			boolean thisMenuIsBad = false;

			Collection<Component> builtSubMenus = new LinkedList<Component>();

			Iterator<OidMenu> iter = menuSpec.iterator();
			while (iter.hasNext()) {
				// Codes are 0 for built, 1 for skipped and 2 for an OGLML exception. On an
				// exception the sub menu is replaced by a label holding the message.
				int retCode = MenuPageOid.RET_NOTHING; // Just assume not found, and failure if exception thrown
				OidMenu menu = iter.next();
				try {
					// Sub menus of a group always allow OGLML and put their tabs at the bottom.
					SubMenuBuildResults buildResults = buildSubMenu(context, menu.getStaticMenuID(), true, SwingConstants.BOTTOM);
					if(buildResults != null && buildResults.getResult() != MenuPageOid.RET_NOTHING) {
						// The component name becomes the tab title when the group is added to a
						// JTabbedPane.
						buildResults.getComponent().setName(menu.getName());
						builtSubMenus.add(buildResults.getComponent());

						retCode = buildResults.getResult();
					}				
				} catch (OGLMLException ex) {					
					retCode = MenuPageOid.RET_BAD_MENU;
					
					JLabel label = new JLabel(ex.getMessage());
					label.setName(menu.getName());
					
					builtSubMenus.add(label);
				}
				objectFound = (retCode == MenuPageOid.RET_OBJECT_FOUND) || objectFound;
				// Both flags are sticky across the loop. One failed sub menu marks the whole
				// group.
				thisMenuIsBad = (retCode == MenuPageOid.RET_BAD_MENU) || thisMenuIsBad;
			}

			if (thisMenuIsBad) {
				// Recorded in the "opengear" scope so that the failure is visible after the group
				// is built.
				context.putNamedScopeAttribute("opengear", IDeviceContextAttributes.PRIVATE_KEY_BAD_MENU, Boolean.TRUE);
			}
			
			return builtSubMenus.isEmpty()?null:builtSubMenus.toArray(new Component[builtSubMenus.size()]);
		}

		return null;
	}
}
