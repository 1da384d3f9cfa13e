package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

/**
 * Supplies single menus from which a full menu set is assembled. The status flag limits the result
 * to menus on the status page.
 */
public interface IMenuBuilder
{
	// //////////////////////////////
	// MENU METHODS
	// //////////////////////////////

	/**
	 * Get a menu for use in building the full menu set. 
	 * @param context The context that connects this DashLight component to its model data.
	 * @param menuGroup The group of menus to use.
	 * @param status <code>true</code> to only include menus on the status page, or <code>false</code>
	 * 			to use all menus.
	 * @param pageType The type of pages to retrieve.
	 * @return The requested menu.
	 */
	public Component getMenu(IStyledElementContext context, int menuGroup, boolean status, int pageType);

}
