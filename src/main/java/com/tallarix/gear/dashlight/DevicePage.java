/*
 * Shows one device as a split page: the left side holds a status panel above a tab pane of status
 * menus, and the right side holds a tab pane of configuration menus. rebuildDevicePage throws away
 * and recreates the whole layout, then fills the two tab panes from the menu factory's groups 0
 * and 1. rebuild handles a single menu page that changed: it removes it, inserts it at the tab
 * position that follows the device's menu order, or refreshes it in place. Events from anything
 * other than a menu page go to the superclass.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.style.elementfactories.DeviceMenuFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Element;

public class DevicePage extends StructuredDevicePage
{
	// //////////////////////////////
	// CLASS --> static variables
	// //////////////////////////////
	private static final long serialVersionUID = -7522261793004441489L;
	
	// //////////////////////////////
	// GUI --> ai variables
	// //////////////////////////////
	
	private JTabbedPane statusMenu;
	/**
	 * Right-hand tab pane; it is taken out of the split pane whenever it has no tabs and put back
	 * when a configuration menu arrives.
	 */
	private JTabbedPane configMenu;
	private JPanel statusPanel;
	
	/**
	 * Kept so the next rebuild can remove the old bar before adding a new one at the page's south
	 * edge.
	 */
	private Component buttonBar;

	private JSplitPane jSplit;
	
	/** builder for menus */
	private DeviceMenuFactory menuBuilder = new DeviceMenuFactory();
	
	// //////////////////////////////
	// CONSTRUCTOR
	// //////////////////////////////
	public DevicePage(IStyledElementContext parentContext, Element contextElement, Device pdevice, boolean readOnly, boolean showLoader, ISelectionInfo lastSelection)
	{
		super(parentContext, contextElement, pdevice, readOnly, showLoader, lastSelection);
	}

	@Override
	protected JPanel createMainPanel()
	{
		return new JPanel(new BorderLayout());
	}
	
	/**
	 * Replaces all layout fields (split pane, both tab panes, status panel), so any reference to
	 * an older tab pane is stale after each call.
	 */
	private void createContent(JPanel mainPanel)
	{
		jSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		UIUtils.formatBottomJPanel(jSplit);
		
		mainPanel.add(jSplit, BorderLayout.CENTER);
		
		JPanel lhs = new JPanel(new GridBagLayout());
		lhs.setOpaque(false);
		configMenu = new JTabbedPane();
		configMenu.add(new JPanel(), "Settings");
		configMenu.setBorder(new EmptyBorder(0,0,0,0));
		configMenu.setMinimumSize(new Dimension(0,0));
	
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 0);
		// Row 0 holds the status panel with weighty 0, so it keeps its preferred height; row 1
		// below it gets weighty 1 and takes all remaining height.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		
		statusPanel = createStatusPanel();
		lhs.add(statusPanel, gbc);
		statusMenu = new JTabbedPane();
		statusMenu.add(new JPanel(), "Status");
		statusMenu.setBorder(new EmptyBorder(0,0,0,0));
		
		gbc.gridy++;
		gbc.weighty = 1;
		// A 16-pixel gap separates the status panel from the status tabs.
		gbc.insets = new Insets(16, 0, 0, 0);
		lhs.add(statusMenu, gbc);
		
		jSplit.setLeftComponent(lhs);
		jSplit.setRightComponent(configMenu);
		lhs.setMinimumSize(new Dimension(0,0));
		configMenu.setMinimumSize(new Dimension(0,0));
		final JSplitPane split = jSplit;
		// A proportional divider location has no effect until the split pane has a real width, so
		// this waits for the first resize with a positive width, sets the divider at 30%, and then
		// unregisters itself so later resizes keep the user's position.
		split.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				if(split.getWidth() <= 0)
					return;
				split.setDividerLocation(0.3d);
				split.removeComponentListener(this);
			}
		});
		// Gives the left side 30% of any extra width when the window grows, matching the initial
		// divider position.
		jSplit.setResizeWeight(0.3d);
		jSplit.setOneTouchExpandable(true);
	}

	@Override
	public boolean rebuildDevicePage(IStyledElementContext context) throws OGLMLException
	{
		// The layout is rebuilt from scratch on every call; the tab panes are then emptied to drop
		// the placeholder tabs added by createContent.
		mainPanel.removeAll();
		createContent(mainPanel);
		statusMenu.removeAll();
		configMenu.removeAll();

		// first build status menu
		// then build config menu

		Color backgroundOverride = null;
		if(configMenu.getParent() != null)
			((javax.swing.JComponent)configMenu.getParent()).setOpaque(true);
		
		// Group 0 supplies the status menus.
		Component[] comps = menuBuilder.getMenuGroup(context, 0);
		if(comps != null && comps.length > 0)
			for(Component comp : comps)
			{
				// override menu backcolor with page background color
				if(backgroundOverride != null && (comp instanceof javax.swing.JComponent) && (comp instanceof MenuPageOid))
					((javax.swing.JComponent)comp).setBackground(getBackground());
				statusMenu.add(comp);
			}

		// config menus go to the status tabs when there are no status menus
		JTabbedPane selector = configMenu;
		// When group 0 produced no tabs, the configuration menus go into the left tab pane,
		// leaving the right pane empty so it is removed from the split below.
		if(statusMenu.getTabCount() < 1)
			selector = statusMenu; 
		
		comps = menuBuilder.getMenuGroup(context, 1);
		if(comps != null && comps.length > 0)
			for(Component comp : comps)
			{
				// override menu backcolor with page background color
				if(backgroundOverride != null && (comp instanceof javax.swing.JComponent))
					((javax.swing.JComponent)comp).setBackground(getBackground());
				selector.add(comp);
			}

		if(buttonBar != null)
			this.remove(buttonBar);
		
		buttonBar = createButtonBar();
		this.add(buttonBar, BorderLayout.SOUTH);

		// An empty left tab pane gets a blank "Status" tab so the left side is never an empty tab
		// pane.
		if(statusMenu.getTabCount() < 1)
			statusMenu.add("Status", new JPanel());

		// set right hand side panel visible, if there are menu pages in it
        if(configMenu.getTabCount() > 0)
        {
        	// The right pane is kept only when it holds at least one tab.
        	if(jSplit.getRightComponent() == null)
        		jSplit.setRightComponent(configMenu);
        }
        else
        	jSplit.remove(configMenu);

		return true;
	}

	@Override
	public boolean rebuild(RebuildEvent evt)
	{
		// Only menu pages are handled here; any other source, or a null event, is passed to the
		// superclass.
		if((evt != null) && (evt.getSource() instanceof MenuPageOid))
		{
			MenuPageOid rebuiltMenu = (MenuPageOid)evt.getSource();
			int rebuildResults = rebuiltMenu.getLastRebuildResult();

			Device device = getDevice();
			if(device == null)
				return false;
			JTabbedPane menuToAddTo = statusMenu;
			DeviceMenu dMenu = getDevice().getStatusMenu();
			
			// dMenu is the device's list of status or configuration menus and fixes the tab order;
			// menuToAddTo is switched to the right pane later, only for the insert case.
			if(!rebuiltMenu.getParamViewManager().isStatus(rebuiltMenu.getContext()))
			{
				dMenu = device.getConfigMenu();
			}
			// 1: the menu was removed
			if(rebuildResults == MenuPageOid.RET_NOTHING)
			{
				if((menuToAddTo != null) && (dMenu != null) && (rebuiltMenu.getParent() != null))
				{
					rebuiltMenu.getParent().remove(rebuiltMenu);
					if(configMenu.getTabCount() == 0 && configMenu.getParent() != null)
						jSplit.remove(configMenu);
				}
			}
			else if(rebuiltMenu.getParent() == null && device != null)
			{
				if((menuToAddTo != null) && (dMenu != null))
				{
					if(!rebuiltMenu.getParamViewManager().isStatus(rebuiltMenu.getContext()))
					{
						menuToAddTo = configMenu;
						if(configMenu.getParent() == null)
							jSplit.setRightComponent(configMenu);
					}
					
					// find the tab position that follows the device's menu order
					int addIndex=0;
					// For each existing menu tab, the device's menu list is scanned in order, and
					// whichever comes first decides: the rebuilt menu (insert here) or this tab's
					// menu (go past it). Example: device order A, B, C, tabs A and C, rebuilt menu
					// B. At tab A, A is found first, so addIndex becomes 1. At tab C, B is found
					// first, so the loop stops and B is inserted at index 1. If either OidMenu is
					// null, insertBefore stays true and the insert happens at the current
					// addIndex.
					for(int i=0; i<menuToAddTo.getTabCount(); i++)
					{
						Component currentComponent = menuToAddTo.getComponentAt(i);
						
						if(currentComponent instanceof MenuPageOid)
						{
							MenuPageOid menuAtIndex = (MenuPageOid)currentComponent;
							boolean insertBefore = true;
							for(OidMenu menuInDeviceList : dMenu)
							{
								OidMenu currentUIOidMenu = menuAtIndex.getOidMenu();
								OidMenu rebuiltOidMenu = rebuiltMenu.getOidMenu();
								if(currentUIOidMenu != null && rebuiltOidMenu != null)
								{
									if(menuInDeviceList.getMenuID()==rebuiltOidMenu.getMenuID())
									{
										insertBefore = true;
										break;
									}
									else
									{
										if(menuInDeviceList.getMenuID()==currentUIOidMenu.getMenuID())
										{
											insertBefore = false;
											break;
										}										
									}
								}
							}
							if(insertBefore)
							{
								break;
							}
							addIndex=i+1;
						}								
					}
					menuToAddTo.insertTab(rebuiltMenu.getName(),null,rebuiltMenu,null,addIndex);
					return true;
				}
			}
			else
			{
				// A menu page that is already shown is toggled out of and back into its current
				// visibility, so it ends in the same state it started in while Swing processes the
				// change.
				if(rebuiltMenu.isVisible() == true)
				{
					rebuiltMenu.setVisible(false);
					rebuiltMenu.setVisible(true);
				}
				else if(rebuiltMenu.isVisible() == false)
				{
					rebuiltMenu.setVisible(true);
					rebuiltMenu.setVisible(false);
				}
			}			
			return true;
		}
		
		return super.rebuild(evt);
	}

	@Override
	public DetailLevel getMinimumDetailLevel()
	{
		// This page always asks for the full detail level.
		return DetailLevel.full;
	}
}
