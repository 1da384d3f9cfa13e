/*
 * Builds a Swing panel for one menu, looked up by static menu ID from a param source, and rebuilds
 * it when that menu's structure changes. rebuildMenu resolves the current menu and moves the menu
 * listener to it. It then saves the selection, clears the old pages, groups and views, and walks
 * the menu's object IDs. A page-tab string param starts a new MenuPage inside a tabbed pane that
 * is created on first need. Every other param goes into the current MenuParamGroup, which is
 * closed off whenever isGroupMarker says so. TabParamListener keeps tab titles in step with their
 * params, and MyOidMenuListener reruns the build on the event thread.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.ISelfScrollHandler;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.OidMenuListener;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.swingbean.ui.HiddenTabUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuPageOid extends JPanel implements IMustBeClosed,
	ISelectionPersists, IReloadableContainer, ISelfScrollHandler {

    private static final long serialVersionUID = -4805114659327138059L;

    private static Logger cat = LoggerFactory.getLogger(MenuPageOid.class);

    public static final int 	DEFAULT_TAB_POSITION= JTabbedPane.BOTTOM;

    public static final int RET_OBJECT_FOUND 	= 0;
    public static final int RET_NOTHING 		= 1;
    public static final int RET_BAD_MENU 		= 2;
    private OidMenu oidMenu;
    private Collection<MenuPage> menuPages = new LinkedList<MenuPage>();
    /**
     * -1 means no rebuild has run yet; it matches none of the RET_ codes.
     */
    private int lastRebuildResult = -1;

    /**
     * Read-only flag of the menu as of the last rebuild that showed a menu.
     */
    private boolean wasReadOnly = false;
    /**
     * Created once in the constructor, moved from menu to menu by rebuildMenu, and set to null by
     * close.
     */
    private OidMenuListener mListener;
    
    /**
     * One listener per tab page of the current build; clearInternal closes and empties it.
     */
    private Collection<TabParamListener> tabCollection = new LinkedList<TabParamListener>();
    
    private IStyledElementContext myContext;
    private int tabPosition;
    private int staticID;
    private IParamViewManager manager;
    private IParamSource paramSource;

    /**
     * Chooses between a scrolling tab layout and HiddenTabUI when rebuildMenu creates the tabbed
     * pane.
     */
    private boolean tabsVisible = true;

    public MenuPageOid(IStyledElementContext parentContext, int staticMenuID, boolean forceReadOnly, boolean tabsVisible) {
	// The flag is assigned after the chained constructor returns, so it overrides the field's
	// initial true.
	this(parentContext, staticMenuID, forceReadOnly, DEFAULT_TAB_POSITION);
	this.tabsVisible = tabsVisible;
    }

    public MenuPageOid(IStyledElementContext parentContext, int staticMenuID, boolean forceReadOnly, int tabPosition) {
	super(new GridLayout(1,1,0,0));
	staticID = staticMenuID; 
	// Private sub-context; views, cleanup and the later close all go through it.
	myContext = parentContext.createSubContext(null);
	manager = ParamViewManager.getManager(myContext,staticID); 
	paramSource = DefaultParamSource.getParamSource();
	
	myContext.addElementToCleanUp(this);
	
	putClientProperty("populatedContext",myContext);
	this.tabPosition = tabPosition;
	
	// The listener is only attached to a menu by rebuildMenu, so nothing is shown or tracked until
	// the first rebuild.
	mListener = new MyOidMenuListener(this);
    }

    public IParamViewManager getParamViewManager() {
	return manager;
    }

    public IStyledElementContext getContext() {
	return myContext;
    }
    
    public Collection<MenuPage> getMenuPages() {
	return menuPages;
    }

    public int getLastRebuildResult() {
	return lastRebuildResult;
    }

    protected boolean wasReadOnly() {
	return wasReadOnly;
    }

    /**
     * Closes pages, tab-title listeners and every view the manager holds for this context, but
     * leaves the Swing children in place; clear also removes those.
     */
    private void clearInternal() {
	Collection<MenuPage> oldPages = this.menuPages;
	
	// The field gets a fresh list before the old pages are closed, so page closing and a later
	// rebuild never share a list.
	menuPages = new LinkedList<MenuPage>();
	
	for (MenuPage page : oldPages) {
	    page.close();
	}
	
	for (TabParamListener listener : tabCollection) {
	    listener.close();
	}
	
	tabCollection.clear();

	IParamViewManager manager = this.manager;
	IStyledElementContext myContext = this.myContext;
	
	if (manager != null && myContext != null) {
	    manager.closeAllViews(myContext);
	}
    }
    
    public synchronized void clear() {
	clearInternal();
	removeAll();
    }

    /**
     * The listener is detached and oidMenu nulled before the context closes, so a menu event
     * already queued on the event thread hits the null-menu check in MyOidMenuListener and returns
     * without rebuilding.
     */
    public synchronized void close() {
	OidMenu menu = getOidMenu();
	if (menu != null) {
	    menu.removeMenuListener(mListener);
	    mListener = null;
	}
	
	clearInternal();
	oidMenu = null;

	myContext.removeElementToCleanUp(this);
	
	myContext.close();
    }

    public int getTabPosition() {
	return tabPosition;
    }

    public int getStaticMenuID() {
	return staticID;
    }

    public OidMenu getOidMenu() {
	return oidMenu;
    }

    /**
     * True only when a menu is set and that menu reports the oid.
     */
    public boolean contains(ObjectID oid) {
	OidMenu menu = getOidMenu();
	if (menu != null && menu.contains(oid)) {
	    return true;
	}
	return false;
    }

    /**
     * Decides whether param ends the current group: a null param never does, and when no group is
     * open the answer is always true. For example, in a horizontal group a plain scalar param is
     * not a marker and joins the group, while in a vertical group it closes it.
     */
    protected boolean isGroupMarker(Param<?> param, MenuParamGroup mpg) {
	if (param == null) {
	    return false;
	}
	if (mpg == null) {
	    return true;
	}

	// type 12 with widget hint 15 or 16 marks a group boundary
	if (param.getType() == Param.INT16_ARRAY_PARAM && param.getWidgetHint().intValue() == ParamNumber.WIDGET_ARRAY_HEADER_VERTICAL) {
	    return true;
	}
	// A vertical group ends at any non-array param or at a horizontal header; other array params
	// stay in it as further columns.
	if (
		mpg.getOrientation() == MenuParamGroup.OR_VERTICAL &&
		(!param.isArrayParameter() || 
			(param.getType() == Param.INT16_ARRAY_PARAM && param.getWidgetHint().intValue() == ParamNumber.WIDGET_ARRAY_HEADER_HORIZONTAL)))
	{
	    return true;
	}
	// A horizontal group ends only at a horizontal header, so scalars and other arrays keep
	// joining it.
	if (mpg.getOrientation() == MenuParamGroup.OR_HORIZONTAL && param.getType() == Param.INT16_ARRAY_PARAM && param.getWidgetHint().intValue() == ParamNumber.WIDGET_ARRAY_HEADER_HORIZONTAL) {
	    return true;
	}


	return false;
    }

    /**
     * Rebuilds the pages of this panel from the current menu.
     * 
     * @return RET_OBJECT_FOUND, RET_NOTHING, or RET_BAD_MENU.
     * 	RET_BAD_MENU if a parameter could not be added. Menu is still shown.
     */
    public synchronized int rebuildMenu() {
	int result=getLastRebuildResult();
	
	// The menu is fetched fresh on every call; when it is a different object from the held one,
	// identity comparison below moves the listener to it.
	OidMenu currentMenu = paramSource.getOidMenu(myContext, staticID);

	OidMenu oldMenu = getOidMenu();
	if (currentMenu != oldMenu) {

	    if (oldMenu != null) {
		oldMenu.removeMenuListener(mListener);
	    }

	    this.oidMenu = currentMenu;
	    
	    if (currentMenu != null) {
		currentMenu.addMenuListener(mListener);
	    }
	}

	// With no menu the panel keeps its previous name.
	if (currentMenu != null) {
	    setName(currentMenu.getName());
	}
	// Selection is saved before clear because clear removes the components whose state is
	// persisted; it is restored once the new pages are in place.
	ISelectionInfo info = persistSelectionInfo(new LinkedList<IMustBeClosed>());
	clear();

	// A missing or hidden menu leaves the panel empty and yields RET_NOTHING.
	if (currentMenu != null && !currentMenu.isHidden()) {
	    wasReadOnly = currentMenu.isReadOnly();
	    Param<?> p;
	    boolean badParamPage = false;

	    boolean anythingAdded = false;

	    // Pages go straight into this panel until the first page-tab param, which swaps in a
	    // tabbed pane; params that come before it still get a page named after the menu, and that
	    // page then becomes the first tab.
	    JComponent menuParent = this;
	    MenuPage currentMenuPage = null;
	    MenuParamGroup currentMenuGroup = null;



	    ObjectID[] oids = currentMenu.getOids();


	    for (int i=0; oids!=null && i<oids.length; i++) {
		ObjectID oid = oids[i];
		p = paramSource.getParam(myContext, oid);
		// Params the source cannot supply, or that the menu hides, are skipped without ending the
		// current group.
		if (p != null && !currentMenu.isHidden(p)) {
		    // type 7 with widget hint 8 starts a new tab page
		    if (p.getType() == Param.STRING_PARAM && p.getWidgetHint().intValue() == ParamString.WIDGET_PAGE_TAB) {
			// The tabbed pane is created once per build, at the first tab param.
			if (menuParent == this) {
			    if (tabsVisible)
				menuParent = new JTabbedPane(tabPosition, JTabbedPane.SCROLL_TAB_LAYOUT);
			    else {
				menuParent = new JTabbedPane();
				((JTabbedPane) menuParent).setUI(new HiddenTabUI());				
			    }
			    menuParent.setName(currentMenu.getName());

			    menuParent.setOpaque(false);

			    UIUtils.formatTabPage(menuParent);

			    add(menuParent,currentMenu.getName());
			}
			// Finishing the previous page: its pending group is added, the group is reset so the
			// next page starts its own, and the page is sized.
			if (currentMenuPage != null) {

			    menuParent.add(currentMenuPage, repNull(currentMenuPage.getName()));
			    if (currentMenuGroup != null) {
				currentMenuPage.addGroup(currentMenuGroup);
			    }
			    currentMenuGroup = null;
			    currentMenuPage.sizeAll();
			}
			// A null param value gives an empty title; pages are editable unless the manager is in
			// status mode for this context.
			currentMenuPage = new MenuPage(repNull(p.getValueAsString()), 
				!manager.isStatus(myContext));
			currentMenuPage.setForeground(getForeground());

			// Keeps this tab's title following later changes to the param value.
			tabCollection.add(new TabParamListener(p, currentMenuPage));

			menuPages.add(currentMenuPage);
		    }
		    else {
			if (currentMenuPage == null) {
			    currentMenuPage = new MenuPage(currentMenu.getName(), !manager.isStatus(myContext));
			    currentMenuPage.setForeground(getForeground());

			    menuPages.add(currentMenuPage);
			}

			// When the current group is finished, its views are handed to the page and a new group
			// is started below.
			if (isGroupMarker(p, currentMenuGroup)) {
			    if (currentMenuGroup != null) {
				currentMenuPage.addGroup(currentMenuGroup);
			    }
			    currentMenuGroup = null;
			}
			if (currentMenuGroup == null) {
			    // A vertical header opens a vertical group; anything else opens a horizontal one.
			    if (p.getType() == Param.INT16_ARRAY_PARAM && p.getWidgetHint().intValue() == ParamNumber.WIDGET_ARRAY_HEADER_VERTICAL) {
				currentMenuGroup = new MenuParamGroup(MenuParamGroup.OR_VERTICAL, myContext,manager, paramSource);
			    }
			    else {
				currentMenuGroup = new MenuParamGroup(MenuParamGroup.OR_HORIZONTAL, myContext,manager, paramSource);
			    }
			}
			try {
			    // addParam is evaluated first so it always runs even once anythingAdded is already
			    // true.
			    anythingAdded = currentMenuGroup.addParam(p) || anythingAdded;
			}
			catch (MenuParamGroup.AddParamException e) {
			    // A failing param still counts as added, because addParam has put an error view in
			    // its place; the loop goes on with the next oid.
			    anythingAdded = true;
			    badParamPage = true;
			    cat.error("Error building menu.", e);
			}
		    }
		}
	    }

	    // The last page goes to this panel if no tab param appeared, otherwise to the tabbed pane.
	    if (currentMenuPage != null) {
		menuParent.add(currentMenuPage,currentMenuPage.getName());
		if (currentMenuGroup != null) {
		    currentMenuPage.addGroup(currentMenuGroup);
		}
		currentMenuPage.sizeAll();
	    }

	    restoreSelectionInfo(info);
	    // RET_BAD_MENU wins over RET_OBJECT_FOUND: one failed param among five good ones gives
	    // RET_BAD_MENU.
	    result = RET_NOTHING;
	    if (badParamPage) {
		result = RET_BAD_MENU;
	    }
	    else if (anythingAdded) {
		result = RET_OBJECT_FOUND;
	    }

	    lastRebuildResult=result;
	    
	    repaint();
	    
	    // Re-applying the colors pushes them through the overrides below to the newly built pages.
	    this.setBackground(getBackground());
	    this.setForeground(getForeground());
	    
	    return result;
	}

	lastRebuildResult=RET_NOTHING;

	return RET_NOTHING;
    }

    private static String repNull(String str) {
	if (str != null) {
	    return str;
	}
	else {
	    return "";
	}
    }


    /**
    * Implementation of ISelectionPersists method.
    */public String getID() {
	// The ID is the menu's static ID in hex; with no menu it is null, which makes
	// persistSelectionInfo return null and restoreSelectionInfo return false.
	OidMenu menu = getOidMenu();
	if (menu != null) {
	    return "menuPageOid[" + StringParseUtils.formatAsHex(menu.getStaticMenuID()) + "]";
	}
	return null;
    }

    /**
     * Returns an ISelectionInfo object containing info about any persistable objects
     * in this list.
     * 
     * @param collectionToClose
     */
    public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
	if (getID() != null) {
	    ISelectionInfo selInfo = new SimpleSelectionInfo();
	    // Only this panel's direct children are handed to the factory; the collection passed by
	    // rebuildMenu is discarded afterwards.
	    SelectionInfoFactory.getDefault().persistChildInfos(getComponents(),selInfo, collectionToClose);
	    return selInfo;
	}
	return null;
    }

    /**
     * Acts only when the first child is a tabbed pane; JTabbedPane throws
     * IndexOutOfBoundsException for an index below -1 or at or past the tab count.
     */
    public void setSelectedIndex(int index) {
	if (getComponentCount() > 0) {
	    Component c = getComponent(0);
	    if (c instanceof JTabbedPane) {
		((JTabbedPane)c).setSelectedIndex(index);
	    }
	}
    }
    
    /**
     * -1 when the last build created no tabs.
     */
    public int getSelection() {
	if (getComponentCount() > 0) {
	    Component c = getComponent(0);
	    if (c instanceof JTabbedPane) {
		return ((JTabbedPane)c).getSelectedIndex();
	    }
	}	
	return -1;
    }

    public void hideTabs() {
	// The flag is set first so later rebuilds also hide tabs; an existing pane gets the hidden UI
	// at once.
	tabsVisible = false;
	if (getComponentCount() > 0) {
	    Component c = getComponent(0);
	    if (c instanceof JTabbedPane)
		((JTabbedPane) c).setUI(new HiddenTabUI());
	}		
    }

    /**
     * Returns null, not an empty array, when there is no tabbed pane.
     */
    public String[] getComponentNames() {
	if (getComponentCount() > 0) {
	    Component c = getComponent(0);
	    if (c instanceof JTabbedPane) {
		String[] names = new String[((JTabbedPane) c).getTabCount()];
		for (int i=0; i < names.length; i++)
		    names[i] = ((JTabbedPane) c).getTitleAt(i);
		return names;
	    }
	}	
	return null;
    }

    /**
     * True only when the last build met at least one page-tab param.
     */
    public boolean hasSubMenus() {
	if (getComponentCount() > 0) {
	    Component c = getComponent(0);
	    if (c instanceof JTabbedPane) {
		return true;
	    }
	}	
	return false;
    }


    /* (non-Javadoc)
     * @see com.tallarix.common.oglml.selection.ISelectionPersists#restoreSelectionInfo(com.tallarix.common.oglml.selection.ISelectionInfo)
     */
    public boolean restoreSelectionInfo(ISelectionInfo info) {
	if (info == null) {
	    return false;
	}
	return SelectionInfoFactory.getDefault().restoreChildInfos(getComponents(), info);
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Component#setForeground(java.awt.Color)
     */public void setForeground(Color fg) {
	super.setForeground(fg);
	Collection<MenuPage> col = getMenuPages();
	// The null check matters because the JPanel constructor can set colors before this class's
	// fields are initialized; each page gets the resolved getForeground value rather than fg.
	if (col != null) {
	    for (MenuPage mp : col) {
		mp.setForeground(getForeground());
	    }
	}
    }

    /* (non-Javadoc)
     * @see java.awt.Component#setBackground(java.awt.Color)
     */
    public void setBackground(Color bg) {
	super.setBackground(bg);
	Collection<MenuPage> col = getMenuPages();
	if (col != null) {
	    for (MenuPage mp : col) {
		mp.setBackground(getBackground());
	    }
	}
    }

    /**
     * Registers itself on the param in the constructor and stays registered until close, which
     * clearInternal calls for every instance.
     */
    static class TabParamListener implements ParamListener {
	private Param<?> monitorParam;
	JPanel menuPage;
	
	public TabParamListener(Param<?> paramToMonitor, JPanel menuPage) {
	    monitorParam = paramToMonitor;
	    this.menuPage = menuPage;
	    
	    paramToMonitor.addParamListener(this);
	}
	
	public void paramChanged(Param<?> param) {
	    // The monitored param's own value is read, not the argument; the title is then set on the
	    // event thread.
	    final String newName = repNull(monitorParam.getValueAsString());
	    
	    SwingUtilities.invokeLater(new Runnable(){
		public void run() {
		    if (menuPage.getParent() instanceof JTabbedPane) {
			JTabbedPane parent = (JTabbedPane) menuPage.getParent();
			int index = parent.indexOfComponent(menuPage);
			// The page may have been removed from its pane since the change was queued;
			// indexOfComponent then returns -1 and nothing is updated.
			if (index >= 0) {
			    menuPage.setName(newName);
			    parent.setTitleAt(index, newName);
			}
		    }
		}
	    });
	}
	
	public void close() {
	    monitorParam.removeParamListener(this);
	}
    }
    
    static class MyOidMenuListener implements OidMenuListener {

	private MenuPageOid menuPageOid = null;
	
	public MyOidMenuListener(MenuPageOid menuPageOid) {
	    this.menuPageOid = menuPageOid;
	}

	public void menuStructureChanged(
		final OidMenu menu, 
		final String propertyName,
		final Object oldValue, 
		final Object newValue) 
	{
	    // Events from other threads are re-posted so the rebuild always runs on the event thread.
	    if (!SwingUtilities.isEventDispatchThread()) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			menuStructureChanged(menu, propertyName, oldValue, newValue);
		    }
		});
		return;
	    }

	    OidMenu oldMenu = menuPageOid.getOidMenu();
	    
	    // A panel that is closed or not yet built ignores the event.
	    if (oldMenu == null) {
		return;
	    }
	    
	    // Read before the rebuild so the two result codes can be compared.
	    int lastResult = menuPageOid.getLastRebuildResult();
	    
	    // Events for a menu with another static ID are ignored.
	    if (menu.getStaticMenuID() != oldMenu.getStaticMenuID()) {
		return;
	    }

	    int newResult = menuPageOid.rebuildMenu();
	    if (lastResult != newResult) {
		//The rebuild result changed, so the container may need to add or remove this panel.
		menuPageOid.getContext().rebuild(menuPageOid, new RebuildEvent(menuPageOid));
	    }
	}
    }

    /**
     * This is an IReloadableContainer method. Calls rebuildMenu and is responsible for rebuilding
     * children if necessary.
     */
    public boolean rebuild(RebuildEvent evt) {
	// Events this panel raised itself are ignored, so the context rebuild started by
	// MyOidMenuListener does not call back into rebuildMenu a second time; the return is true only
	// for RET_OBJECT_FOUND.
	if (evt.getSource() == this) {
	    return false;
	}
	else if (rebuildMenu() == RET_OBJECT_FOUND) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * Implementation of ISelfScrollHandler.
     */public Object getParentObject() {
	return getParent();
    }

}
