/*
 * Shows device pages as tabs in a tabbed pane. A right-click popup closes one or all tabs, and a
 * one-line status bar sits below. openDeviceView opens or selects tabs, and findDeviceView finds
 * them by the page's device, matched by identity or primary identifier. Adding or removing a tab,
 * or changing the selection, pushes the active device to every registered DeviceSelector, but only
 * while a tab is selected. Page notifications retitle their tab and feed updateStatus. A
 * one-second Swing timer also calls updateStatus(null), so an unchanged message falls back to
 * "idle".
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceIcon;
import com.tallarix.gear.uitools.TabbedPanePopup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Supports viewing tabbed set of device pages
 */
public class MultiDeviceView
  extends JPanel
  implements DeviceSelector
{

  /**
   * Ticks allowed before the status resets. A message arriving at tick 0 survives ticks 1 to 4,
   * and the fifth tick (about five seconds with the one-second timer) clears it to "idle".
   */
  private static final int MAX_STATUS_TICS = 4;

  private static final long serialVersionUID	= 1L;

  private JTabbedPane viewPanel;
  private JLabel statusBar;
  /**
   * Current status text; it is set to "idle" whenever it would be null at display time.
   */
  private String statusStr;
  /**
   * Counts updates since statusStr last changed; a repeated message counts as a tick and does not
   * restart the count.
   */
  private int statusTics = 0;
  private Timer timer;
  private boolean readOnly;
  /**
   * Selectors told of the active device; addDeviceSelectListener keeps at most one equal entry per
   * listener.
   */
  private LinkedList<DeviceSelector> deviceSelectChangeListeners;

  /**
   * Construct the tabbed device view with its popup menu and status bar.
   * @param pReadOnly indicates if the device pages shown here are read-only or not.
   */
  public MultiDeviceView( final boolean pReadOnly )
  {
    super( new BorderLayout() );
    readOnly = pReadOnly;
    viewPanel = new JTabbedPane( SwingConstants.TOP );

    // The OS X look and feel wraps tabs onto extra rows; other looks keep one scrolling row.
    if ( UIUtils.isOSXLookAndFeel() )
        viewPanel.setTabLayoutPolicy( JTabbedPane.WRAP_TAB_LAYOUT );
    else
        viewPanel.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );

    add( viewPanel, BorderLayout.CENTER );
    addPopupMenu();
    addStatusBar();
    deviceSelectChangeListeners = new LinkedList<DeviceSelector>();

    viewPanel.addContainerListener(new ContainerListener() {

      @Override
      public void componentAdded(ContainerEvent e) {
        // When the last tab is removed the selected index is -1, so listeners are not told the
        // view became empty.
        int index = ((JTabbedPane)e.getSource()).getSelectedIndex();
        if( index >= 0 )
          notifyDeviceSelectChangeListeners();
      }

      @Override
      public void componentRemoved(ContainerEvent e) {
        int index = ((JTabbedPane)e.getSource()).getSelectedIndex();
        if( index >= 0 )
          notifyDeviceSelectChangeListeners();
      }
    });

    viewPanel.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        int index = ((JTabbedPane)e.getSource()).getSelectedIndex();
        if( index >= 0 )
          notifyDeviceSelectChangeListeners();
      }
    });
  }

  /* Implements DeviceSelector interface */
  
  public void addDeviceSelectListener(DeviceSelector listener)
  {
    // Removing first avoids a duplicate entry, so re-adding a listener just moves it to the end of
    // the notification order.
    deviceSelectChangeListeners.remove(listener);
    deviceSelectChangeListeners.add(listener);
  }

  public Device getActiveDevice()
  {
    int index = viewPanel.getSelectedIndex();
    // Relies on every tab component being a DevicePage, since the cast is unchecked.
    if( index >= 0 )
      return ((DevicePage)viewPanel.getSelectedComponent()).getDevice();
    return null;
  }

  public void setActiveDevice(Device device)
  {
    // The equality guard stops a repeat of the current device from reselecting. With create false,
    // a device without a tab is ignored.
    if( device != null && !device.equals(getActiveDevice()) )
      openDeviceView( device, false );
  }

  public void removeDeviceSelectListener(DeviceSelector listener)
  {
    deviceSelectChangeListeners.remove(listener);
  }

  private void notifyDeviceSelectChangeListeners()
  {
    // Listeners must not add or remove selectors from inside setActiveDevice, since the LinkedList
    // iterator fails fast.
    Iterator<DeviceSelector> it = deviceSelectChangeListeners.iterator();
    Device device = getActiveDevice();
    while(it.hasNext()) {
      it.next().setActiveDevice(device);
    }
  }

  /**
   * Add a status bar at the bottom of the device selector panel.
   */
  protected void addStatusBar()
  {
    statusBar = new JLabel("");
    // Height comes from the label font so one line of text fits; BorderLayout SOUTH stretches the
    // width anyway.
    statusBar.setPreferredSize(new Dimension(20, statusBar.getFontMetrics(statusBar.getFont()).getHeight()));
    statusBar.setMinimumSize(new Dimension(20, statusBar.getFontMetrics(statusBar.getFont()).getHeight()));
    add( statusBar, BorderLayout.SOUTH );
    
    // Each tick ages the current message and refreshes the timestamp shown.
    timer = new Timer(1000, new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        updateStatus(null);
      }
      
    });
    timer.start();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Restarts the timer that removeNotify stopped when the panel is shown again.
    if( !timer.isRunning() )
      timer.start();
  }

  @Override
  public void removeNotify() {
    // Stops ticking while the panel is out of a displayable hierarchy.
    timer.stop();
    super.removeNotify();
  }

  @Override
  protected void finalize() throws Throwable {
    timer.stop();
    super.finalize();
  }

  protected void addPopupMenu()
  {
    JMenuItem closeItem = new JMenuItem("close");
    closeItem.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        // Removing the component fires componentRemoved, which notifies the selectors.
        viewPanel.remove( viewPanel.getSelectedComponent() );
      }
    });
    JMenuItem closeAllItem = new JMenuItem("closeAll");
    closeAllItem.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        viewPanel.removeAll();
      }
    });
    
    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(closeItem);
    popupMenu.add(new JPopupMenu.Separator());
    popupMenu.add(closeAllItem);
    
    viewPanel.addMouseListener(new TabbedPanePopup(viewPanel, popupMenu) );
  }

  protected int findDeviceView( final Device pDevice )
  {
    if ( pDevice == null )
      return -1;
    
    final int tabCount = viewPanel.getTabCount();
    for ( int tab = 0; tab < tabCount; ++tab )
    {
      final Component comp = viewPanel.getComponentAt( tab );
      // Tabs that are not DevicePages are skipped.
      if ( comp instanceof DevicePage )
      {
        final DevicePage page = (DevicePage)comp;
        Device pageDev = page.getDevice();
        // A different Device instance with an equal primary identifier reuses the existing tab
        // rather than opening a second one.
        if( pageDev == pDevice || pageDev.getPrimaryIdentifier().equals(pDevice.getPrimaryIdentifier()) )
          return tab;
      }
    }
    
    return -1;
  }

  /**
   * Called to update the label of a particular device page.
   * @param dp Device page to update.
   */
  public void updateLabel( final DevicePage dp )
  {
    // Swing components must be changed on the event thread, so other threads re-post the call and
    // return before the title changes.
    if ( !SwingUtilities.isEventDispatchThread() )
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          updateLabel( dp );
        }
      } );
      
      return;
    }
    
    final String labelString = dp.getLabelString();
    final int tabIndex = findDeviceView( dp.getDevice() );
    
    // The tab title is touched only when the label actually differs.
    if ( tabIndex >= 0 && !viewPanel.getTitleAt( tabIndex ).equals( labelString ) )
    {
      viewPanel.setTitleAt( tabIndex, labelString );
      // making sure that the pane is completely repainted
      for ( int i = 0; i < viewPanel.getTabCount(); ++i )
      {
        // Every tab is cleared and restored, not just the changed one, because a new title width
        // shifts the other tabs.
        final String oldTitle = viewPanel.getTitleAt( i );
        viewPanel.setTitleAt( i, "" );
        viewPanel.setTitleAt( i, oldTitle );
      }
    }
  }
  
  public void openDeviceView( final Device pDevice, final boolean create )
  {
    int tab = findDeviceView( pDevice );
    if ( tab < 0 && create )
    {
      // A limit of 10 tabs: past it a warning is shown, nothing opens, and tab stays -1, so the
      // selection is left alone.
      if ( viewPanel.getTabCount() >= 10)
        JOptionPane.showMessageDialog( getTopLevelAncestor(), "DashBoard Lite supports a maximum of 10 open device views.\nPlease close one or more views and try again.", "Unable to View Device", JOptionPane.WARNING_MESSAGE );
      else
      {
        // Construct the page
        final DevicePage page = new DevicePage( null,
                                                null,
                                                pDevice,
                                                isReadOnly(),
                                                true,
                                                null);
        // Page messages retitle the page's tab and put the action command into the status bar.
        page.addNotificationMessageListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent e )
          {
            if ( e.getSource() instanceof DevicePage )
              updateLabel( (DevicePage)e.getSource() );
            updateStatus(e.getActionCommand());
          }
        });
        final DeviceIcon icon = page.getIcon();
        icon.setViewer( viewPanel );
        
        viewPanel.addTab( page.getLabelString(), page.getIcon(), page );
        // addTab appends, so the new tab is the last index.
        tab = viewPanel.getTabCount() - 1;
      }
    }

    if ( tab >= 0 )
    {
      // Selecting fires the change listener, which notifies the selectors.
      viewPanel.setSelectedIndex( tab );
    }
  }

  /**
   * Update status bar
   * @param status of selected device
   */
  public void updateStatus(String status)
  {
    // Only a non-null message different from the current one restarts the count. A null or
    // repeated message counts as a tick. For example, after the reset at the fifth tick, statusStr
    // becomes "idle" and stays so until a new message arrives.
    if( status != statusStr && status != null && !status.equals(statusStr) )
    {
      statusStr = status;
      statusTics = 0;
    }
    else
    {
      statusTics++;
      if( statusTics > MAX_STATUS_TICS )
      {
        statusTics = 0;
        statusStr = null;
      }
    }
    if( statusStr == null )
      statusStr = "idle";
    
    // Prefixes the text with the current time in the locale's medium time format.
    statusBar.setText(new StringBuilder(" Status (").append(SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis()))).append("):  ").append(statusStr).toString() );
  }

  /**
   * Close a device view. 
   * @param pDevice device to close.
   */
  public void closeDeviceView( final Device pDevice )
  {
    // Does nothing when the device has no open tab.
    final int tab = findDeviceView( pDevice );
    if ( tab >= 0 )
      viewPanel.removeTabAt( tab );
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly)
  {
    // Pushes the flag to open pages. Pages opened later read it through isReadOnly at
    // construction.
    this.readOnly = readOnly;
    final int tabCount = viewPanel.getTabCount();
    for ( int tab = 0; tab < tabCount; ++tab )
    {
      final Component comp = viewPanel.getComponentAt( tab );
      if ( comp instanceof DevicePage )
      {
        final DevicePage page = (DevicePage)comp;
        page.setReadOnly(readOnly);
      }
    }
  }
}
