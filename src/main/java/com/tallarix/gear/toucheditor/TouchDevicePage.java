/*
 * Touch-oriented device page. A left navigation area holds a breadcrumb bar, a card status column,
 * and a one-column table with a Back label; it drives a tab pane whose tabs are hidden and which
 * shows one menu page at a time. rebuildDevicePage builds a tree of TreeObject nodes: a root named
 * after the device, "Status" and "Configuration" group nodes, one node per menu component, and one
 * node per sub-menu index of a MenuPageOid. Each component is also added as a tab. The selection
 * field holds the node whose children the table lists. Table taps, breadcrumb clicks and Back
 * change it through tableSelectionChanged, handleSelectionChanged or selectTreeObject. Each path
 * ends in updateTableSelection, which redraws the breadcrumbs and highlights the row of the shown
 * tab.
 */
package com.tallarix.gear.toucheditor;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.widgets.PopupMenuButton;
import com.tallarix.gear.dashlight.MenuPageOid;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.style.elementfactories.DeviceMenuFactory;
import com.tallarix.swingbean.JTableNoDrag;
import com.tallarix.swingbean.PageScrollingViewer;
import com.tallarix.swingbean.ui.HiddenTabUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

public class TouchDevicePage extends StructuredDevicePage implements IDeviceObserver
{
  private static final long serialVersionUID = -5622641380855328802L;

  /**
   * Popup button holding Reboot, Upload, Refresh and Close. It is re-added at the right end of the
   * breadcrumb bar on every updateTableSelection.
   */
  private PopupMenuButton closeButton;

  /**
   * Its tabs are hidden by HiddenTabUI, so pages are switched only by code; the empty panel is its
   * first tab.
   */
  private JTabbedPane menuPageTabs;

  private JPanel breadPanel;

  private JPanel cardStatus;

  private JPanel navigation;

  private JLabel menuTitle;
  
  private JMenuItem rebootItem;
  private JMenuItem uploadItem;

  /**
   * Placeholder tab shown while the current node is a group rather than a page.
   */
  private JPanel empty;

  private JTable selectionTable;

  private SelectionTableModel model;

  /**
   * Node whose children the table lists. Both the model and updateTableSelection treat null as the
   * root menuChoices.
   */
  private TreeObject selection;
  
  /**
   * Tree node for the navigation menu. The object is a Component for a menu page, an Integer
   * sub-menu index for a child of a MenuPageOid node, or null for the root and group nodes.
   */
  private class TreeObject
  {
    private String name;
    private ArrayList<TreeObject> children;
    private TreeObject parent;
    private Object object;
    
    public TreeObject(String name, TreeObject parent)
    {
      this.name = name;
      this.parent = parent;
    }
    
    public TreeObject(String name, TreeObject parent, Object object)
    {
      this(name, parent);
      this.object = object;
    }

    public int indexOf(TreeObject child)
    {
      if (children == null) return -1;
      return children.indexOf(child);
    }

    public void addChild(TreeObject child)
    {
      if (children == null)
      {
        children = new ArrayList<TreeObject>();
      }
      children.add(child);
    }

    public int size()
    {
      if (children == null) return 0;
      return children.size();
    }

    public TreeObject getParent()
    {
      return parent;
    }

    public Object getObject()
    {
      return object;
    }

    /**
     * Returns the live list, or null when no child was ever added, because the list is created
     * lazily by addChild.
     */
    public List<TreeObject> getChildren()
    {
      return children;
    }

    @Override
    public String toString()
    {
      return name;
    }

    /**
     * Close and clear this node and any children
     */
    public void clear()
    {
      // Closes this node's object before recursing into the children. The child list is dropped
      // afterwards, so a second clear does not reach those children again.
      Object o = getObject();
      if (o instanceof IMustBeClosed)
      {
        ((IMustBeClosed) o).close();
      }
      if (children != null)
      {
        for (TreeObject child : children)
        {
          child.clear();
        }
      }
      children = null;
    }
    
  }

  /**
   * Single-column view of the current selection's children. Each cell holds the TreeObject itself,
   * so its toString name is what the table shows and what tableSelectionChanged reads back.
   */
  private class SelectionTableModel extends AbstractTableModel
  {

    private static final long serialVersionUID = -7459026513121691362L;

    @Override
    public int getRowCount()
    {
      if (selection == null)
      {
        return menuChoices.size();
      }
      return selection.size();
    }

    @Override
    public int getColumnCount()
    {
      return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      if (columnIndex > 0) return null;
      if (selection == null)
      {
        // Side effect: a null selection is replaced by the root here so that the row lookup has a
        // list to read.
        selection = menuChoices;
      }
      return selection.getChildren().get(rowIndex);
    }

  }

  /**
   * Root of the menu tree; rebuildDevicePage closes it and replaces it.
   */
  private TreeObject menuChoices = new TreeObject("root", null);

  private DeviceMenuFactory menuBuilder = new DeviceMenuFactory();

  /**
   * Shared by the ancestor breadcrumb labels. Each label carries its node in the "TreeObject"
   * client property, and releasing on it navigates to that node.
   */
  private MouseAdapter breadMouseRelease = new MouseAdapter()
  {
    @Override
    public void mouseReleased(MouseEvent e)
    {
      Component component = e.getComponent();
      if (component instanceof JComponent)
      {
        Object treeObject = ((JComponent) component).getClientProperty("TreeObject");
        if (treeObject instanceof TreeObject)
        {
          selectTreeObject((TreeObject) treeObject);
        }
      }
    }
  };

  public TouchDevicePage(IStyledElementContext parentContext, Element contextElement, Device pdevice, boolean readOnly,
      boolean showLoader, ISelectionInfo lastSelection)
  {
    super(parentContext, contextElement, pdevice, readOnly, showLoader, lastSelection);
    putClientProperty("SelfScroll", Boolean.TRUE);
  }

  /**
   * Decides what a chosen node shows and which node's children are listed next. When drillDown is
   * false, a page or group node changes nothing except the highlight refresh at the end.
   */
  protected void handleSelectionChanged(TreeObject newSelection, boolean drillDown)
  {
    if (newSelection == null)
    {
      updateTableSelection();
      return;
    }
    boolean changed = false;
    Object object = newSelection.getObject();
    if (drillDown && object instanceof Component)
    {
      // A MenuPageOid with sub-menus becomes the listed node, so its sub-menu index entries fill
      // the table. Any other page is shown while its parent group stays listed.
      if (object instanceof MenuPageOid && ((MenuPageOid) object).hasSubMenus())
      {
        menuPageTabs.setSelectedComponent((MenuPageOid)object);
        selection = newSelection;
      }
      else
      {
        menuPageTabs.setSelectedComponent((Component) object);
        selection = newSelection.getParent();
      }
      changed = true;
    }
    else if (object instanceof Integer)
    {
      // Integer nodes are created only by updateTreeObject under a MenuPageOid node, so the parent
      // exists. The index is applied to that page's own tabs, and the page stays listed.
      Object parentObj = newSelection.getParent().getObject();
      if (parentObj instanceof MenuPageOid)
      {
        ((MenuPageOid)parentObj).setSelectedIndex((Integer)object);
        menuPageTabs.setSelectedComponent((Component)parentObj);
      }
      selection = newSelection.getParent();
      changed = true;
    }
    else
    {
      if (drillDown)
      {
        if (newSelection != null)
        {
          List<TreeObject> children = newSelection.getChildren();
          // A group with exactly one child is skipped. For example, a Status group holding a
          // single page opens that page directly through the recursive call.
          if (children != null && children.size() == 1)
          {
            // Single node case
            handleSelectionChanged(children.get(0), drillDown);
            return;
          }
        }
        menuPageTabs.setSelectedComponent(empty);
        selection = newSelection;
        changed = true;
      }
    }
    if (changed)
    {
      // A structure change is fired because the listed node, and so the whole row set, has
      // changed.
      model.fireTableStructureChanged();
    }
    updateTableSelection();
  }

  protected void tableSelectionChanged(boolean drillDown)
  {
    int row = selectionTable.getSelectedRow();
    if (row >= 0)
    {
      TreeObject newSelection = (TreeObject) selectionTable.getValueAt(row, 0);
      if (newSelection == selection)
      {
        return;
      }
      handleSelectionChanged(newSelection, drillDown);
    }
    else
    {
      // No selected row means nothing is chosen, so the table returns to the root list with the
      // empty tab showing.
      if (selection != menuChoices)
      {
        selection = menuChoices;
        model.fireTableStructureChanged();
        menuPageTabs.setSelectedComponent(empty);
        updateTableSelection();
      }
    }
  }

  /**
   * Builds the breadcrumbs by walking from the selection up to the root and reversing the walk
   * with a stack, so the root ends up leftmost. The current node is pushed first, so it is bold,
   * white and not clickable; each ancestor gets " > " and a click listener. For example, selecting
   * "Status" under root "Dev" shows "Dev > " then "Status". The method then highlights the table
   * row that matches the visible tab.
   */
  public void updateTableSelection()
  {
    breadPanel.removeAll();
    if (selection == null) selection = menuChoices;
    TreeObject node = selection;
    Stack<Component> stack = new Stack<Component>();
    while (node != null)
    {
      String text = node.toString();
      if (!stack.isEmpty())
      {
        text += " > ";
      }
      JLabel crumbLabel = new JLabel(text);
      if (stack.isEmpty())
      {
        ControlFormatter.getDefault().formatControl("<fg#FFFFFF;size:small;font:bold;>", crumbLabel);
      }
      else
      {
        crumbLabel.addMouseListener(breadMouseRelease);
        crumbLabel.putClientProperty("TreeObject", node);
        ControlFormatter.getDefault().formatControl("<fg#AAAAAA;size:small>", crumbLabel);
      }
      stack.push(crumbLabel);
      node = node.getParent();
    }
    int x = 0;
    while (!stack.isEmpty())
    {
      breadPanel.add(stack.pop(), new GridBagConstraints(x, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
          GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));
      x++;
    }
    JPanel spacer = new JPanel();
    spacer.setPreferredSize(new Dimension(1, UIUtils.getTouchItemHeight()));
    // The spacer is the only crumb cell with x-weight 1, so it takes the spare width and pushes
    // the close button to the right edge.
    breadPanel.add(spacer, new GridBagConstraints(x++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));
    breadPanel.add(closeButton, new GridBagConstraints(x++, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
    breadPanel.revalidate();
    breadPanel.repaint();
    Component selectedTab = menuPageTabs.getSelectedComponent();
    if (selectedTab != empty && selectedTab != null)
    {
      // For an ordinary page, the highlighted row is the listed child whose object is that page.
      if (selectedTab instanceof MenuPageOid == false)
      {
        List<TreeObject> children = selection.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
          if (children.get(i).getObject() == selectedTab)
          {
            selectionTable.getSelectionModel().setSelectionInterval(i, i);
            return;
          }
        }      
        return;
      }
      else if (((MenuPageOid)selectedTab).getSelection() >= 0)
      {
        selectionTable.getSelectionModel().setSelectionInterval(
            ((MenuPageOid)selectedTab).getSelection(),
            ((MenuPageOid)selectedTab).getSelection());
      }
      else if (selection != null)
      {
        List<TreeObject> children = selection.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
          if (children.get(i).getObject() == selectedTab)
          {
            selectionTable.getSelectionModel().setSelectionInterval(i, i);
            return;
          }
        }      
        return;
      }
    }
    else
    {
      selectionTable.clearSelection();
    }
  }

  /**
   * Creates every component the other methods use, so it must run before them. navArea on the west
   * holds the breadcrumbs (north), the status column (west), and the table with Back (centre); the
   * editor area holds the title and the tab pane.
   */
  @Override
  protected JPanel createMainPanel()
  {
    closeButton = new PopupMenuButton();
    rebootItem = closeButton.addAction(new ImageIcon(TouchDevicePage.class.getResource("images/refresh.png")), "Reboot",
        new RebootAction());
    uploadItem = closeButton.addAction(new ImageIcon(TouchDevicePage.class.getResource("images/upload.png")), "Upload",
        new UploadAction());
    closeButton.addAction(new ImageIcon(TouchDevicePage.class.getResource("images/refresh.png")), "Refresh", new RefreshAction());
    closeButton.addSeparator();
    closeButton.addAction(new ImageIcon(TouchDevicePage.class.getResource("images/delete-node.png")), "Close",
        new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            close();
          }
        });
    model = new SelectionTableModel();
    selectionTable = new JTableNoDrag(model);
    selectionTable.setTableHeader(null);
    // Tells a tap apart from a scroll. A release counts as a tap only if the table has not moved
    // on screen since the press and the pointer moved less than 10 pixels on each axis. For
    // example, a press at (5,5) and release at (12,14) gives differences of 7 and 9, a tap that
    // drills down; a release at (5,20) gives 15, a drag.
    MouseAdapter tableMouse = new MouseAdapter()
    {
      private Point location;
      private Point pressPoint;

      @Override
      public void mousePressed(MouseEvent e)
      {
        location = selectionTable.getLocationOnScreen();
        pressPoint = e.getPoint();
      }
      
      @Override
      public void mouseReleased(MouseEvent e)
      {
        boolean dragging = false;
        Point newLocation = selectionTable.getLocationOnScreen();
        if (!newLocation.equals(location))
        {
          dragging = true;
        }
        else
        {
          if (pressPoint == null)
          {
            // A release with no recorded press is treated as a drag, so it does not drill down.
            dragging = true;
          }
          else
          {
            Point releasePoint = e.getPoint();
            int diffX = Math.abs(releasePoint.x - pressPoint.x);
            int diffY = Math.abs(releasePoint.y - pressPoint.y);
            if (diffX < 10 && diffY < 10)
            {
              dragging = false;
            }
            else
            {
              dragging = true;
            }
          }
        }

        location = null;
        pressPoint = null;
        boolean drillDown = !dragging;
        dragging = false;
        // Deferred so the table's handling of the same event finishes before the selected row is
        // read.
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            tableSelectionChanged(drillDown);
          }
        });
      }
      
    };
    selectionTable.addMouseMotionListener(tableMouse);
    selectionTable.addMouseListener(tableMouse);
    selectionTable.setRowHeight(UIUtils.getTouchItemHeight());
    selectionTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    ControlFormatter.getDefault().formatControl("<bg#dark;fg#AAAAAA;size:small>", selectionTable);
    empty = new JPanel();
    breadPanel = new JPanel(new GridBagLayout());
    ControlFormatter.getDefault().formatControl("<bg#panelbg>", breadPanel);
    navigation = new JPanel(new BorderLayout());
    PageScrollingViewer tableScroller = new PageScrollingViewer(selectionTable, true, false, true);
    tableScroller.setPreferredSize(new Dimension(UIUtils.getTouchItemWidth(), 100));
    navigation.add(tableScroller, BorderLayout.CENTER);
    JLabel backLabel = new JLabel("Back", UIUtils.getBackIcon(), SwingConstants.LEFT);
    // At the root the parent is null, which selectTreeObject maps back to the root.
    backLabel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseReleased(MouseEvent e)
      {
        if (selection != null)
        {
          selectTreeObject(selection.getParent());
        }
      }
    });
    backLabel.setPreferredSize(new Dimension(100, UIUtils.getTouchItemHeight()));
    ControlFormatter.getDefault().formatControl("<bg#dark;fg#AAAAAA;size:small;bdr#AAAAAA;bdr:0,0,1,0>", backLabel);
    
    navigation.add(backLabel, BorderLayout.NORTH);
    ControlFormatter.getDefault().formatControl("<bg#dark;fg#AAAAAA;size:small>", navigation);
    cardStatus = new JPanel(new GridBagLayout());

    // Called before the inherited stateLabel and connectLabel are placed into the status column
    // below.
    createStatusPanel();

    // This local variable hides the inherited field. this.stateLabel is the value label in row 1,
    // while these locals are the captions in rows 0 and 2.
    JLabel stateLabel = new JLabel("Card State");
    ControlFormatter.getDefault().formatControl("<fg#AAAAAA;size:small>", stateLabel);
    cardStatus.add(stateLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));
    ControlFormatter.getDefault().formatControl("<fg#FFFFFF;size:small;font:bold>", this.stateLabel);
    cardStatus.add(this.stateLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));
    stateLabel = new JLabel("Connection");
    ControlFormatter.getDefault().formatControl("<fg#AAAAAA;size:small>", stateLabel);
    cardStatus.add(stateLabel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));
    ControlFormatter.getDefault().formatControl("<fg#FFFFFF;size:small;font:bold>", connectLabel);
    cardStatus.add(connectLabel, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));
    // Filler row with y-weight 1 keeps the four labels packed at the top.
    cardStatus.add(new JPanel(), new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    ControlFormatter.getDefault().formatControl("<bdr#AAAAAA;bdr:0,0,0,1>", cardStatus);
    JPanel navArea = new JPanel(new BorderLayout());
    navArea.add(breadPanel, BorderLayout.NORTH);
    navArea.add(cardStatus, BorderLayout.WEST);
    navArea.add(navigation, BorderLayout.CENTER);
    menuPageTabs = new JTabbedPane();
    menuPageTabs.setUI(new HiddenTabUI());
    JPanel editorArea = new JPanel(new BorderLayout());
    menuTitle = new JLabel();
    editorArea.add(menuTitle, BorderLayout.NORTH);
    editorArea.add(menuPageTabs, BorderLayout.CENTER);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(navArea, BorderLayout.WEST);
    panel.add(editorArea, BorderLayout.CENTER);
    ControlFormatter.getDefault().formatControl("<bg#dark>", panel);
    return panel;
  }

  /**
   * The parameter hides the field. Any node, including a page, is listed as-is with the empty tab
   * shown; null means the root.
   */
  public void selectTreeObject(TreeObject selection)
  {
    if (selection == null) selection = menuChoices;
    this.selection = selection;
    model.fireTableDataChanged();
    menuPageTabs.setSelectedComponent(empty);
    updateTableSelection();
  }

  /**
   * Hides the page's own tabs and adds one child per sub-menu name, holding that name's position.
   * handleSelectionChanged later passes that position to setSelectedIndex.
   */
  protected void updateTreeObject(TreeObject parent, MenuPageOid menuPage)
  {
    menuPage.hideTabs();
    if (menuPage.hasSubMenus())
    {
      String[] subMenus = menuPage.getComponentNames();
      for (int i = 0; i < subMenus.length; i++)
      {
        parent.addChild(new TreeObject(subMenus[i], parent, i));
      }
    }
  }
  
  /**
   * Closes the old tree's page objects, starts a new root named by the device's long name, and
   * makes the empty panel the first tab. It then builds the Status and Configuration groups.
   * Finally it refreshes the table, the breadcrumbs, and the Reboot and Upload items.
   */
  @Override
  public boolean rebuildDevicePage(IStyledElementContext context) throws OGLMLException
  {
    menuPageTabs.removeAll();
    if (menuChoices != null)
    {
      // Clear old nodes
      menuChoices.clear();
    }
    menuChoices = new TreeObject(getDevice().getLongName(), null);
    menuPageTabs.addTab("", empty);
    breadPanel.removeAll();
    selection = menuChoices;
    // Temporary crumb; updateTableSelection at the end clears and rebuilds the bar.
    breadPanel.add(new JLabel(menuChoices.toString()));

    String[] names = new String[] { "Status", "Configuration" };
    // Menu group ids for the status and configuration groups
    int[] groupIds = new int[] { 0, 1 };
    for (int i = 0; i < groupIds.length; i++)
    {
      TreeObject statusMenus = new TreeObject(names[i], menuChoices);
      Component[] comps = menuBuilder.getMenuGroup(context, groupIds[i]);
      if (comps != null && comps.length > 0)
      {
        for (Component comp : comps)
        {
          TreeObject menuPageTO = new TreeObject(comp.getName(), statusMenus, comp);
          if (comp instanceof MenuPageOid)
          {
            ((JComponent)comp).setBackground(getBackground());
            updateTreeObject(menuPageTO, (MenuPageOid)comp);
          }
          menuPageTabs.addTab(comp.getName(), comp);
          statusMenus.addChild(menuPageTO);
        }
      }
      // A group is attached only if it received pages, so an empty group never shows up as a row.
      if (statusMenus.size() > 0)
      {
        menuChoices.addChild(statusMenus);
      }
    }
    model.fireTableStructureChanged();
    updateTableSelection();
    updateRebootEnabledState();
    updateUploadEnabledState();
    return true;
  }

  /**
   * Upload is enabled unless the device disables it. Nothing changes while the device or the menu
   * item is null.
   */
  private void updateUploadEnabledState()
  {
    Device device = getDevice();
    if (device != null && this.uploadItem != null)
    {
      uploadItem.setEnabled(! device.isUploadDisabled());
    }
  }

  /**
   * Same rule as upload, driven by the device's reboot flag.
   */
  private void updateRebootEnabledState()
  {
    Device device = getDevice();
    if (device != null)
    {
      if (rebootItem != null)
      {
        rebootItem.setEnabled(! device.isRebootDisabled());
      }
    }    
  }

  @Override
  public DetailLevel getMinimumDetailLevel()
  {
    return DetailLevel.full;
  }

}
