/*
 * Builds the Swing page for one device. The subclass supplies the main panel in `createMainPanel`
 * and fills the page in `rebuildDevicePage`. Device events come in through `deviceChanged`, which
 * is moved onto the event thread and merged by `reloadPending`. It captures the current selection,
 * closes the old children and context, builds a fresh context, and rebuilds. Restoring the
 * selection and running on-load steps happen later, in `restoreSelectionsAndRunOnLoads`. State
 * shared across these steps includes `context`, `lastSelection`, `useOldSelectionInfo` and
 * `unloaded`. `close` is a one-way teardown, while `unload` and `reload` empty and refill the main
 * panel without closing the page.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ICloseNotifier;
import com.tallarix.common.oglml.IExitManager;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.smartgpi.ILocalGPIServiceProvider;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.oglml.utils.IUnloadable;
import com.tallarix.common.oglml.utils.UnloadableException;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceIcon;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.uitools.GrayDotIcon;
import com.tallarix.gear.uitools.GreenDotIcon;
import com.tallarix.gear.uitools.RedDotIcon;
import com.tallarix.gear.uitools.TransparentPanel;
import com.tallarix.gear.uitools.YellowDotIcon;
import com.tallarix.gear.upload.FileUploadHandler;
import com.tallarix.gear.urm.PermissionUtils;
import com.tallarix.swingbean.ILoaderPanel;
import com.tallarix.swingbean.RossLabel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Abstract base for device pages; a concrete page must build its own main panel and refill it
 * whenever the device changes.
 */
public abstract class StructuredDevicePage extends JPanel implements
	                                                        DeviceListener2,
	                                                        IReloadableContainer,
	                                                        ISelectionPersists,
	                                                        IMustBeClosed,
	                                                        ICloseNotifier,
	                                                        ILocalGPIServiceProvider,
                                                                IUnloadable,
                                                                IDeviceObserver,
                                                                IEditableStateProvider {

	/**
	 * Property name used by `fireNotificationMessageEvent`, with the previous and new status
	 * message as old and new values.
	 */
	public static final String PROPERTY_STATUS_BAR_MESSAGE = "StatusBarMessage";
	
	private static final long serialVersionUID = 1L;
	
	protected JLabel nameLabel;
	protected JLabel connectLabel;
	protected JLabel stateLabel;
	protected JPanel statusSummaryPanel = null;
	/**
	 * Connection texts: index 0 is shown while online and index 1 while offline with the frame
	 * online. Index 2 is used when the frame is offline too; leaving it null shows the frame's
	 * status text in upper case.
	 */
	protected String[] connectStateStrs = {"ONLINE", "OFFLINE", null};

	private Device device;
	/**
	 * Last online state seen; `setConnectionStatus` compares against it to spot a transition, and
	 * `deviceChanged` refreshes it on every rebuild.
	 */
	private boolean wasOnline;
	
	private ILoaderPanel loadProgress;
	private DeviceIcon icon;
	// who is listening for messages about changes to this page
	private Collection<ActionListener> notificationMessageListeners;
	/**
	 * The device's upload URL parameter currently watched by `uploadButtonParamListener`; it is
	 * swapped on each rebuild and released in `closeAllItems`.
	 */
	private Param<?> uploadButtonParameter = null;

	/**
	 * Set under `synchronized(this)` when an off-thread `deviceChanged` queues a rebuild, so a
	 * burst of events queues only one; cleared once the rebuild has closed the old items.
	 */
	private volatile boolean reloadPending = false;

	private DevicePageContext context;
	private ISelectionInfo lastSelection = null;
	private boolean closed = false;
	private FileUploadHandler uploadHandler = null;
	private boolean showLoader;
	private boolean embedded = false;
	
	/**
	 * Unlike the other places that set the upload button state, this also requires the device to
	 * be online.
	 */
	private ParamListener uploadButtonParamListener = new ParamListener() {
		public void paramChanged(Param<?> p) {
			if (p != null && uploadButton != null) {
				uploadButton.setEnabled(device.isOnline() && !device.isUploadDisabled() && !isReadOnly());
			}
		}
	};
	
	private boolean readOnly;
	protected JPanel mainPanel;
	private String oldNotificationMessage;	
	private ActionListener uploadAction;
	private JButton uploadButton;
	private JButton rebootButton;
	/**
	 * While true, `persistSelectionInfo` hands back `lastSelection` instead of the freshly
	 * gathered info. A completed restore sets it false so the next rebuild captures the live
	 * selection.
	 */
	private boolean useOldSelectionInfo = true;
	private IStyledElementContext parentContext;
	private Element contextElement;
	/**
	 * Custom close action; when set, `close` runs it instead of clearing the panel, and
	 * `removeNotify` no longer closes the page.
	 */
	private Runnable removeAction = null;
	private IExitManager exitManager;
	protected static final Logger cat = LoggerFactory.getLogger(StructuredDevicePage.class);

	/**
	 * The device must be non-null, since `isOnline` is called on it first. `createMainPanel` runs
	 * inside this constructor, before any subclass field initializers have run.
	 */
	public StructuredDevicePage(IStyledElementContext parentContext, Element contextElement, Device pdevice, boolean readOnly, boolean showLoader, ISelectionInfo lastSelection) {
		super(new BorderLayout());
		this.showLoader = showLoader;
		this.contextElement = contextElement;
		this.parentContext = parentContext;
		this.lastSelection = lastSelection;
		setOpaque(true);
		this.wasOnline = pdevice.isOnline();
		UIUtils.formatBottomJPanel(this);
		setFocusable(false);
		this.readOnly = readOnly;
		notificationMessageListeners = new LinkedList<ActionListener>();
		// Must precede the upload handler, icon and name, which all read the `device` field set
		// here.
		setDevice(pdevice);
		uploadHandler = new FileUploadHandler(device, this);
		setName(device.toString());
		icon = new DeviceIcon(device);
		mainPanel = createMainPanel();
		add(mainPanel, BorderLayout.CENTER);
		
		if (parentContext != null) {
			//	If the parent context is already closed, close this page instead of registering it for cleanup
			if (parentContext.isClosed()) {
				close();
			} else {
				// Registered so that closing the parent context also closes this page; `close`
				// removes the registration again.
				parentContext.addElementToCleanUp(this);
			}
		}

	}

	/**
	 * Moves the observer subscription from the old device to the new one; passing null only
	 * unsubscribes, which `close` relies on.
	 */
	protected void setDevice(Device device) {
		Device oldDevice = getDevice();
		this.device = device;

		if (oldDevice != device && oldDevice != null) {
			oldDevice.getSubscriptionManager().removeDeviceObserver(this);
		}
		
		if (device != null) {
			device.getSubscriptionManager().addDeviceObserver(this);
		}
	}

	public IStyledElementContext getParentContext() {
		return parentContext;
	}
	
	//this method converts messages about the device to a specific form.
	protected synchronized void setNotificationString(final String notificationMessage) {
		// Nothing is posted for a null message or once `close` has cleared the device.
		if (notificationMessage == null) return;
		final Device device = this.device;
		if (device == null) return;
		
		String onlineStr = "";
		if (!device.isOnline()) {
			onlineStr = " (" + connectStateStrs[1] + ")";
		}
		// Example: device "Enc1", offline, message "Reboot requested" gives "Enc1 - Reboot
		// requested (OFFLINE) - " followed by the locale's medium time format.
		final String notificationString
			= device.getDeviceName() + " - "
	   + notificationMessage + onlineStr + " - "
	   + SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
		
		// Listeners are always notified on the event thread; calls from other threads are queued.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireNotificationMessageEvent(notificationString);
				}
			});
		} else {
			fireNotificationMessageEvent(notificationString);
		}
	}

	/**
	 * Each listener gets its own `ActionEvent` with id 0 and the message as its command string.
	 */
	protected void fireNotificationMessageEvent(String notificationMessage) {
		for (ActionListener l : notificationMessageListeners) {
			l.actionPerformed(new ActionEvent(this, 0, notificationMessage));
	}
		// Swing skips the property event when the old and new messages are equal and non-null, so
		// a repeated identical message reaches only the action listeners.
		firePropertyChange(PROPERTY_STATUS_BAR_MESSAGE, oldNotificationMessage, notificationMessage);
		this.oldNotificationMessage = notificationMessage;
	}

	public void addNotificationMessageListener(ActionListener listener) {
		notificationMessageListeners.add(listener);
	}

	public void removeNotificationMessageListener(ActionListener listener) {
		notificationMessageListeners.remove(listener);
	}
	
	private void clearNotificationMessageListeners() {
		notificationMessageListeners.clear();
	}

	protected abstract JPanel createMainPanel();

	/**
	 * The upload and reboot buttons are created once and reused across calls, so `deviceChanged`
	 * can update their enabled state and lock icon. The Refresh button's enabled state is fixed
	 * when the bar is built.
	 */
	protected JPanel createButtonBar() {
		JPanel bar = new JPanel();
		// Padding of 2 pixels is added only when the look-and-feel helper reports it did not
		// format the panel.
		if (!UIUtils.formatInsetJPanel(bar)) {
			bar.setBorder(BorderFactory.createCompoundBorder(bar.getBorder(),
																											 BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		}
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));

		// add space to the left of the buttons
		bar.add(Box.createHorizontalGlue());

		// One row of three equal-width cells with 5-pixel gaps holds Refresh, Upload and Reboot.
		JPanel middlePanel = new JPanel(new GridLayout(1, 3, 5, 0));

		JButton button = new JButton("Refresh");
		button.setEnabled(device.isOnline());
		button.setToolTipText("Refresh all fields from the device");
		button.addActionListener(new RefreshAction());
		middlePanel.add(button);

		if (uploadButton == null) {
			uploadButton = new JButton("Upload");
			uploadButton.setToolTipText("Upload software to the device");
			uploadButton.addActionListener(new UploadAction());
			uploadButton.setEnabled(!device.isUploadDisabled() && !isReadOnly());
		}
		middlePanel.add(uploadButton);

		if (rebootButton == null) {
			rebootButton = new JButton("Reboot");	
			rebootButton.setToolTipText("Reboot the device");
			rebootButton.addActionListener(new RebootAction());
			rebootButton.setEnabled(!device.isRebootDisabled());
		}
		middlePanel.add(rebootButton);

		bar.add(middlePanel);
		
		// add space to the right of the buttons
		bar.add(Box.createHorizontalGlue());
		
		// Close goes through `deviceClosed`, which chooses between detaching the page and running
		// the custom close action.
		button = new JButton("Close");
		button.setToolTipText("Close this tab");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deviceClosed(device);
			}
		});
		bar.add(button);

		return bar;
	}
	
	/**
	 * Closes every collected item except this page, which `persistSelectionInfo` always adds. It
	 * also detaches the upload parameter listener, then closes the context and drops it so the
	 * next rebuild creates a fresh one.
	 */
	protected void closeAllItems(Collection<IMustBeClosed> colToClose) {
		
		if (colToClose != null) {
			for(IMustBeClosed toClose : colToClose) {
				if (toClose != null && toClose != this) {
					toClose.close();
				}
			}
		}
		if (uploadButtonParameter != null && uploadButtonParamListener != null) {
			uploadButtonParameter.removeParamListener(uploadButtonParamListener);
		}
		IStyledElementContext context = getContext();
		if (context != null) {
			context.close();
			this.context = null;
		}
	}
	
	/**
	 * Answer the device.
	 */
	public Device getDevice() {
		return device;
	}
	
	/**
	 * Example with slot shown: owner "Rack1", slot "Slot 3", name "Enc" gives "Rack1 - Slot 3 -
	 * Enc" on macOS, or the same three parts centred on separate HTML lines elsewhere.
	 */
	public String getLabelString() {
		if (UIUtils.isOSXLookAndFeel()) {
			return device.getOwnerName() + " - " +
						 (device.isSlotNumberVisible() ? device.getSlotName() + " - " : "") +
						 device.getDeviceName();
		} else {
			return "<html><body><p align=\"center\">" + device.getOwnerName() + "<br>" +
						 (device.isSlotNumberVisible() ? device.getSlotName() + "<br>" : "") +
						 device.getDeviceName() + "</p></body></html>";
		}
	}
	
	public DeviceIcon getIcon() {
		return icon;
	}

	public String getName() {
		if (device != null) {
			return device.getLongName();
		}
		return "";
	}
	
	/**
	 * Attaching the page to a window starts device listening and triggers the first build.
	 */
	public void addNotify() {
		super.addNotify();
		
		//	Only add the listener if we do not have a parent context OR if our context is not defined.
		if (parentContext == null || getContext() == null) {
			// Adds this page as a device listener; `close` removes it.
			device.addDeviceListener(this);
			deviceChanged(device);
		}
		
	}

	/**
	 * Close all panels.
	 */
	public void removeNotify() {
		//
		//	If we don't have a parent context, or a custom close method then we should use the normal
		//	close method.
		if (parentContext == null && getCloseAction() == null) {
			close();
		} else {
			// With a parent context or custom close action, only the normal Swing detach happens
			// and the page stays alive for that owner to close.
			super.removeNotify();
		}
	}

	/**
	 * On an online/offline transition it records the new state and rebuilds only when the device
	 * went offline. Without a transition it posts a message, or nothing when both device and frame
	 * are offline.
	 */
	private void setConnectionStatus() {

		if (device.isOnline() != wasOnline) {
			wasOnline = device.isOnline();
			if (!device.isOnline()) {
				deviceChanged(device);
			}
			return;
		}

		if (device.isOnline()) {
			setNotificationString("Connection Update: ONLINE");
		} else if (device.getFrame().isOnline()) {
			setNotificationString("Connection Update");
		}
	}

	/**
	 * Create the status panel. This panel is meant to be used by subclasses,
	 * which can put it anywhere they choose in their panel layout.
	 *
	 * @return the panel
	 * @see #statusChanged(Device)
	 */
	protected JPanel createStatusPanel() {
		// The status labels are kept in fields; `statusChanged` updates them only after this has
		// run, because it checks them for null.
		JPanel outterPanel = new JPanel(new GridLayout());
		JPanel panel = new JPanel(new GridBagLayout());
		
		outterPanel.setOpaque(false);
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder());
		
		// The etched border is drawn only when the helper did not format the outer panel itself.
		if (!UIUtils.formatInsetJPanel(outterPanel)) {
			panel.setBorder(BorderFactory.createEtchedBorder());
		}

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(5, 5, 5, 5);

		// Row 0 holds the device name across two columns; the next rows use `addStatusLine`, which
		// sets `gridx` and width per cell.
		gbc.gridy = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		nameLabel = new RossLabel(getDevice().getDeviceName());
		panel.add(nameLabel, gbc);
		gbc.gridwidth = 1;

		gbc.gridy++;
		stateLabel = new JLabel("STATE");
		addStatusLine(panel, "Card state:", stateLabel, gbc);

		gbc.gridy++;
		connectLabel = new JLabel("CONNECT");
		addStatusLine(panel, "Connection:", connectLabel, gbc);
		
		outterPanel.add(panel);
		statusSummaryPanel = outterPanel;
		return outterPanel;
	}
	
	/**
	 * The caller sets `gridy`; this moves `gridx` through 0, 1 and 2. The last cell has `weightx`
	 * 1, so the filler takes spare width and keeps the title and value packed to the left.
	 */
	private void addStatusLine(JPanel panel, String title, JComponent comp, GridBagConstraints gbc) {
		gbc.gridx = 0;
		gbc.weightx = 0;
		JLabel label = new JLabel(title);
		label.setBackground(panel.getBackground());
		label.setForeground(panel.getForeground());
		panel.add(label, gbc);
	
		gbc.gridx++;
		panel.add(comp, gbc);
	
		gbc.gridx++;
		gbc.weightx = 1;
		panel.add(new TransparentPanel(), gbc);
	}

	/**
	 * Only `GREEN` and `YELLOW` have their own dots; any other alarm value, gray included, shows
	 * red.
	 */
	private void setStateLabel()
	{
		if (stateLabel != null) {
			stateLabel.setText(device.getStatusText());
			int status = device.getAlarmStatus();
			if (status == Alarm.GREEN) {
				stateLabel.setIcon(new GreenDotIcon());
			} else if (status == Alarm.YELLOW) {
				stateLabel.setIcon(new YellowDotIcon());
			} else {
				stateLabel.setIcon(new RedDotIcon());
			}
		}
	}

	/**
	 * Labels are read from the `device` field; the argument is used only for the status text in
	 * the posted message.
	 */
	public void statusChanged(Device adevice)
	{
		if ( nameLabel != null ) {
			nameLabel.setText((device.isSlotNumberVisible() ?
												 device.getSlotName() + ": " : "") +
												device.getDeviceName());
			nameLabel.setToolTipText((device.isSlotNumberVisible() ?
																device.getSlotName() + ": " : "") +
															 device.getDeviceName() +
															 " on " + device.getOwnerName());
		}
		// May itself trigger a full rebuild through `deviceChanged` when the device has just gone
		// offline.
		setConnectionStatus();
		setStateLabel();
		icon.update();
		setNotificationString("Information Updated: " + adevice.getStatusText());
		if (connectLabel != null) {
			if (device.isOnline()) {
				// A negative level means no override, so the standard `ONLINE` text and green dot
				// are shown. Any level outside the four known values shows yellow.
				if (getConnectStatusLevelOverride() < 0) {
					connectLabel.setText(connectStateStrs[0]);
					connectLabel.setIcon(new GreenDotIcon());
				} else {
					switch (getConnectStatusLevelOverride()) {
						case(Alarm.GREEN) : {connectLabel.setIcon(new GreenDotIcon());break;}
						case(Alarm.YELLOW) : {connectLabel.setIcon(new YellowDotIcon());break;}
						case(Alarm.RED) : {connectLabel.setIcon(new RedDotIcon());break;}
						case(Alarm.GRAY) : {connectLabel.setIcon(new GrayDotIcon());break;}
						default : {connectLabel.setIcon(new YellowDotIcon());break;}
					}
					connectLabel.setText(getConnectStatusMessageOverride());
				}
			} else if (!device.getFrame().isOnline()) {
				// Example: with `connectStateStrs[2]` null and a frame status of "Offline", the
				// label reads "OFFLINE" with a gray dot.
				connectLabel.setText(connectStateStrs[2] == null ?
							device.getFrame().getStatusText().toUpperCase() :
							connectStateStrs[2]);
				connectLabel.setIcon(new GrayDotIcon());
			} else {
				// Device offline while its frame is still online.
				connectLabel.setText(connectStateStrs[1]);
				connectLabel.setIcon(new RedDotIcon());
			}
		}
	}

	/** Indicates whether this page is embedded in another element. */
	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isEmbedded() {
		return this.embedded;
	}

	/**
	 *	Is this page "edit locked"?
	 */
	public boolean isEditLocked() {
		// True only when the context attribute is exactly `Boolean.TRUE`; with no context the page
		// is never edit-locked.
		if (context != null && Boolean.TRUE.equals(context.getAttribute("EditLocked"))) {
			return true;
		}
		return false;
	}

	/**
	 *	Is this page in "bad menus" mode
	 */
	protected boolean isBadMenu() {
		// The flag is looked up through a named scope of the context, so any context sharing that
		// scope can raise it.
		IStyledElementContext context = getContext();
		if (context != null) {
			return Boolean.TRUE.equals(context.getNamedScopeAttribute("opengear", "badMenu"));
		}
		return false;
	}

	/**
	 * Paired with `getConnectStatusLevelOverride`: a bad-menu page shows this text with a yellow
	 * dot instead of `ONLINE`.
	 */
	protected String getConnectStatusMessageOverride() {
		if (isBadMenu()) {
			return "ERROR LOADING MENUS";
		}
		return null;
	}

	/**
	 * -1 means no override; subclasses may return one of the `Alarm` levels.
	 */
	protected int getConnectStatusLevelOverride() {
		if (isBadMenu()) return Alarm.YELLOW;
		return -1;
	}

	/**
	 * Respond to a change in any of the interesting parts of the device
	 * attributes by rebuilding the GUI.
	 *
	 * @param device the device being listened to.
	 */
	public void deviceChanged(final Device device) {
		// While unloaded, changes are ignored until `reload` clears the flag.
		if (isUnloaded()) return;
		// Off the event thread the call re-queues itself; `reloadPending` makes later calls return
		// until the queued rebuild has started.
		if (!SwingUtilities.isEventDispatchThread()) {
			synchronized (this) {
				if (reloadPending) { return; }
				reloadPending = true;
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					deviceChanged(device);
				}
			});
			return;
		}
		// A queued call can arrive after `close`, so closing wins.
		if (isClosed()) {
			return;
		}
		wasOnline = device.isOnline();
		// The token from here is passed to `loadComplete` once the deferred restore finishes.
		final Object validationToken = getLoaderPanel().initForPanel(this, true);
		// An online but uninitialized device only shows progress. Clearing `reloadPending` lets
		// the device's next change event queue the real rebuild.
		if(device.isOnline() && !device.isInitialized()) {
			synchronized (this) {
				this.reloadPending = false;
			}

			if (device.isOnline() && !device.isInitialized()) {
				showLoadProgress("Refreshing device data...");
			}
			return;
		}
		
		Collection<IMustBeClosed> itemsToClose = new LinkedList<IMustBeClosed>();
		// save the current selection
		if (!useOldSelectionInfo) {
			lastSelection = persistSelectionInfo(itemsToClose);
			useOldSelectionInfo = true;
		} 
		
		if (uploadButtonParameter != null && uploadButtonParamListener != null) {
			uploadButtonParameter.removeParamListener(uploadButtonParamListener);
		}

		// This also closes the context and nulls the field, so the check below normally creates a
		// new context.
		closeAllItems(itemsToClose);
		
		// Cleared only after the old items are closed; events arriving during the rebuild queue a
		// fresh pass.
		synchronized (this) {
			this.reloadPending = false;
		}
		
		uploadButtonParameter = device.getUploadURLParam();
		if (uploadButtonParameter != null) {
			uploadButtonParameter.addParamListener(uploadButtonParamListener);
		}
		
		// Still non-null only when `closeAllItems` had no context to close.
		IStyledElementContext context = getContext();
		
		if (context == null) {
			context = createNewContext(device);
		}
		
		boolean restoreComplete = false;
		// A build error is reported to the debug service when one exists and counted as an
		// incomplete restore, so selection capture stays off.
		try {
			restoreComplete = rebuildDevicePage(context);
		} catch (OGLMLException ex) {
			restoreComplete = false;
			IDebugInfo info = DebugInfoFactory.getDebugInfo();
			if (info != null) {
				info.reportException(null, null, ex.getMessage(), ex);
			}
		}
		// A disabled button gets a lock icon only when the disable reason is a permission lock;
		// otherwise the icon is cleared.
		if (uploadButton != null) {
			uploadButton.setEnabled(!device.isUploadDisabled() && !isReadOnly());
			if (!uploadButton.isEnabled()) {
				if (PermissionUtils.isPermissionLocked(device.getUploadDisabledReason())) {
					uploadButton.setIcon(new ImageIcon(MenuPage.class.getResource("images/lock_16.png")));
				} else {
					uploadButton.setIcon(null);
	}
			} else {
				uploadButton.setIcon(null);
			}
		}
		
		if (rebootButton != null) {
			rebootButton.setEnabled(!device.isRebootDisabled());
			if (!rebootButton.isEnabled()) {
				if (PermissionUtils.isPermissionLocked(device.getRebootDisabledReason())) {
					rebootButton.setIcon(new ImageIcon(MenuPage.class.getResource("images/lock_16.png")));
				} else {
					rebootButton.setIcon(null);
				}
			} else {
				rebootButton.setIcon(null);
			}
		}



		
		final boolean restoreCompleteF = restoreComplete;
		//	This will make sure that the restoresLastSelection is running after the context have performed OnLoad actions.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				restoreSelectionsAndRunOnLoads(restoreCompleteF, validationToken);
			}
		});
		
		// Runs before the queued restore, so the labels already show the new state while on-load
		// work continues.
		statusChanged(device);

		if (isBadMenu()) {
			setNotificationString("Unable to load all parameters.  Check error log.");
		}
	}
	
	/**
	 * Makes sure the loader panel is set up before a message is shown, as on the
	 * uninitialized-device path.
	 */
	protected void showLoadProgress(String status) {
		//	If the loader panel is not yet initialized make sure to initialize it
		if (!getLoaderPanel().isPanelVisible()) {
			getLoaderPanel().initForPanel(this, true);
		}
		getLoaderPanel().showLoadProgress(status);
	}
	
	/**
	 * Runs from the event queue after `deviceChanged`, and re-queues itself through the container
	 * work queue for as long as the context reports pending on-load work.
	 */
	protected void restoreSelectionsAndRunOnLoads(boolean restoreComplete, final Object validationToken) {
		IStyledElementContext ctx = getContext();
		
		//	Check for our onload commands.
		if (ctx != null) {
			// Example: an `OnLoadCount` of 2 with a load element `<tab name="Setup">` shows
			// "Building: Setup [2]" and tries again later.
			Object onLoadCount = ctx.getAttribute("OnLoadCount");
			if (onLoadCount instanceof Integer) {
				if (((Integer)onLoadCount).intValue() > 0) {
					Object objElement = context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "LoadElement");
					if (objElement instanceof Element) {
						Element element = (Element)objElement;
						String name = null;
						// The display name prefers `loadname`, then `name`, then the tag name.
						if (element.hasAttribute("loadname")) {
							name = element.getAttribute("loadname");
						} else if (element.hasAttribute("name")) {
							name = element.getAttribute("name");
						} else {
							name = element.getTagName();
						}
						showLoadProgress("Building: " + name + " [" + ((Integer)onLoadCount).intValue() + "]");
					}
					
					// try again once the queued container work has run
					OGLMLContainerWorkQueue.invokeLast(getContext(), new OGLMLContainerWorkQueue.OGLMLWork() {
						public void run() {
							restoreSelectionsAndRunOnLoads(restoreComplete, validationToken);
						}
					}, true);
					return;
				}
			}
			//	We made it this far lets clear the LOADELEMENT Attribute
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "LoadElement", null);
		}
		
		// After a completed restore, the next rebuild captures the live selection instead of
		// reusing the stored one.
		if (restoreComplete) {
			this.useOldSelectionInfo = false;
		}

		// Restoration is attempted even when `rebuildDevicePage` reported it incomplete.
		if (lastSelection != null) {
			restoreSelectionInfo(lastSelection);
	}
	
		// Tells the context the rebuild is complete only after the on-load work has drained and
		// the selection is restored.
		if(ctx != null)
		{
			ctx.rebuildComplete(this, new RebuildEvent(this));
		}
		
		// Validating, repainting and clearing the loader are skipped if the page has been removed
		// from its container meanwhile.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (getParent() != null) {
					validate();
					repaint();
					
					//	Clear the load panel asynchronously.
					getLoaderPanel().loadComplete(validationToken);
				}
			}
		});
		
	}
	
	/**
	 *	Subclasses will implement this method.
	 *
	 *	@param	context	The ElementContext for this DevicePage.
	 *
	 *	@return	True if selections were restored, otherwise false.
	 *
	 */
	
	public abstract boolean rebuildDevicePage(IStyledElementContext context) throws OGLMLException;

	/**
	 * Remove yourself from the display, clear all resources, and generally kill
	 * yourself.
	 *
	 * @param adevice is the device being closed.
	 */
	public void deviceClosed(final Device adevice) {
		// Always finishes on the event thread. Without a close action the page detaches itself,
		// and `removeNotify` then closes it when there is no parent context.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					deviceClosed(adevice);
				}
			});
			return;
		}
		if (getCloseAction() == null) {
			Container parent = getParent();
			if (parent != null) {
				parent.remove(this);
			}
			setNotificationString("Device view closed");
			// Called directly because removing the page from its parent may already have triggered
			// it.
			removeNotify();
		} else {
			close();
		}
	}

	/**
	 * The reboot runs only after the user confirms. A failure from `reboot` or `refreshAll` shows
	 * a warning dialog and posts "Reboot failed".
	 */
	private void rebootDevice()
	{
		int answer = JOptionPane.showConfirmDialog(this,
			"Reboot " + device.getDeviceName() + " ?",
			"Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION) {
			try {
				// A refresh is requested right after the reboot request.
				device.reboot();
				device.refreshAll();
				setNotificationString("Reboot requested");
			}
			catch (Exception any) {
				JOptionPane.showMessageDialog(this,
					"Cannot reboot:  " + any.getMessage(),
					"Rebooting " + device.getDeviceName(),
					JOptionPane.WARNING_MESSAGE);
				setNotificationString("Reboot failed");
			}
		}
	}
	
	private void refreshDevice()
	{
		device.refreshAll();
		setNotificationString("Information refresh requested");
	}

	/**
	 * When set, the Upload button runs this listener instead of the built-in file upload; null
	 * restores the default.
	 */
	public void setUploadActionOverride(ActionListener listener) {
		uploadAction = listener;
	}
	
	/**
	 * This Action is used by the "Reboot" button.
	 */
	public class RebootAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			rebootDevice();
		}
	}
	
	/**
	 * This Action is used by the "Refresh" button.
	 */
	public class RefreshAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			refreshDevice();
		}
	}
	
	/**
	 * This Action is used by the "Upload" button.
	 */
	public class UploadAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			// Only the override path checks the device's upload-disabled flag here; the default
			// path leaves that to the upload handler.
			if (uploadAction != null) {
				if (StructuredDevicePage.this.device.isUploadDisabled()) {
					return;
				}
				uploadAction.actionPerformed(event);
			} else {
				// A null file is passed, as `doFileUpload` allows, so the handler's own selection
				// applies.
				uploadHandler.doFileUpload(null, StructuredDevicePage.this);
			}
		}
	}

	/**
	 * Uploads the file to this page's device through its upload handler; a null file lets the user
	 * choose one.
	 */
	public void doFileUpload(File file) {
		uploadHandler.doFileUpload(file, this);
	}

	/**
	 * With a context, the parameter view manager decides. Without one, the page is read-only when
	 * its own flag or the device is read-only: `readOnly` false with a read-only device gives
	 * true.
	 */
	public boolean isReadOnly() {
	    IStyledElementContext ctx = getContext();
	    if (ctx != null) {
		IParamViewManager manager = ParamViewManager.getManager(ctx, null);
		return manager.isReadOnly(ctx);
	    }
	    return !(!readOnly && !device.isReadOnly());
	}

	/**
	 * Rebuilds only when the effective read-only state differs, then passes the flag to the
	 * context's view manager.
	 */
	public void setReadOnly(boolean readOnly) {
		if (readOnly != isReadOnly()) {
			this.readOnly = readOnly;
			deviceChanged(getDevice());
		}
		IParamViewManager manager = ParamViewManager.getManager(getContext(), null);
		if (manager instanceof ParamViewManager) {
			((ParamViewManager)manager).setReadOnly(readOnly);
		}
	}

	public void paramReplaced(Param<?> oldParam, Param<?> newParam) {
	}

	/**
	 * Only a device-name change refreshes the labels; other property updates are ignored here.
	 */
	public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
		if("DeviceName".equals(propertyName)) {
			statusChanged(getDevice());
		}
	}

	/**
	 * Created once on first use and cached, so every context and restore step shares the same
	 * loader panel.
	 */
	protected ILoaderPanel getLoaderPanel() {
		if (loadProgress == null) {
			if (showLoader) {
				loadProgress = DashboardSettings.getFrameConnectionManager().getLoaderPanelFactory().createLoaderPanel();
			} else {
				loadProgress = new NullLoaderPanel();
			}
		}
		return loadProgress;
	}
	
	protected IStyledElementContext createNewContext(Device device) {
	    return createNewContext(device, true);
	}

	/**
	 * Closes the previous context first and returns null once the page is closed, so callers must
	 * allow a null context.
	 */
	protected IStyledElementContext createNewContext(Device device, boolean isObserver) {
	    IStyledElementContext oldContext = context;
	    
	    if (oldContext != null) {
	        oldContext.close();
	    }
	    
		if (isClosed()) {
			return null;
		}
		
		// The new context carries this page as root container and exposes the loader panel and
		// exit manager in window scope.
		DevicePageContext newContext = new DevicePageContext(getParentContext(), device, contextElement);
		newContext.setRootContainer(this);
		newContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW,
						"LoadProgress", getLoaderPanel());
		
		newContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, 
					"ExitManager", getExitManager());
		
		// Stored before configuring the view manager, so `getContext` already returns the new
		// context.
		context = newContext;
		IParamViewManager manager = ParamViewManager.getManager(newContext, null);
		if (manager instanceof ParamViewManager) {
			((ParamViewManager)manager).setReadOnly(readOnly);
		}
		return newContext;
	}
	
	public IExitManager getExitManager() {
		return exitManager;
	}
	
	/**
	 * A context that already exists gets the manager in local scope; contexts created later
	 * receive it in window scope from `createNewContext`.
	 */
	public void setExitManager(IExitManager exitManager) {
		this.exitManager = exitManager;
		IStyledElementContext context = getContext();
		if (context != null) {
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "ExitManager", exitManager);
		}
	}

	public IStyledElementContext getContext() {
		return this.context;
	}

	public Object getParentObject() {
		return null;
	}

	/**
	 * Any rebuild request becomes a full `deviceChanged` pass and always reports success.
	 */
	public boolean rebuild(RebuildEvent evt) {
		deviceChanged(getDevice());
		return true;
	}

	public String getID() {
		return null;
	}

	public ISelectionInfo getLastSavedSelection()
	{
		return lastSelection;
	}

	/**
	 * This page is always added to the close list, and `closeAllItems` skips it. Child components
	 * add themselves and their info even when the stored `lastSelection` is returned instead of
	 * the fresh info.
	 */
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
		collectionToClose.add(this);
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		IStyledElementContext context = getContext();
		if (context != null) {
			ISelectionInfo nonUIInfo = context.getNonUIPersistentSelection(collectionToClose);
			if (nonUIInfo != null) {
				info.put("nonUIInfo", nonUIInfo);
			}
		}

		SelectionInfoFactory.getDefault().persistChildInfos(this.getComponents(), info, collectionToClose);
		// The fresh capture is thrown away while the last restore is still pending, so the earlier
		// selection is kept.
		if (useOldSelectionInfo) {
			return lastSelection;
		}
		return info;
	}

	/**
	 * Non-UI selection state is handed back to the context first, then child components restore
	 * theirs.
	 */
	public boolean restoreSelectionInfo(ISelectionInfo info) {
		if (info != null) {
			ISelectionInfo nonUIInfo = info.get("nonUIInfo");
			if (nonUIInfo != null) {
				IStyledElementContext context = getContext();
				if (context != null) {
					context.setNonUIPersistentSelection(nonUIInfo);
				}
			}
		}
		return SelectionInfoFactory.getDefault().restoreChildInfos(this.getComponents(), info);
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The teardown is one-way. `closed` is set before the items are closed, so any re-entrant
	 * `close` returns at the first check.
	 */
	public void close() {
		if(isClosed()) return;
		if (!closed && parentContext != null) {		
			parentContext.removeElementToCleanUp(this);
		}
		// Clears any progress display left by a rebuild still under way.
		this.getLoaderPanel().loadComplete();
		Device device = this.device;
		clearNotificationMessageListeners();
		device.removeDeviceListener(this);
		setDevice(null);
		Collection<IMustBeClosed> itemsToClose = new LinkedList<IMustBeClosed>();
		ISelectionInfo info = persistSelectionInfo(itemsToClose);
		if (!useOldSelectionInfo) {
			lastSelection = info;
		}
		// Set before `closeAllItems`, which closes the context; a queued `deviceChanged` will see
		// it and stop.
		closed = true;
		closeAllItems(itemsToClose);

		Runnable closeAction = getCloseAction();


		// Without a close action the children are removed and the `JPanel` `removeNotify` is
		// called directly, bypassing this class's override that would close again.
		if (closeAction == null) {
			this.removeAll();
			super.removeNotify();
		} else {
			closeAction.run();
		}
	}

	public Runnable getCloseAction() {
		return this.removeAction;
	}

	public void setCloseAction(Runnable removeAction) {
		this.removeAction = removeAction;
	}
	
	/**
	 * No service is returned once the context is missing or closed.
	 */
	public GPIService getLocalGPIService() {
    IStyledElementContext ctx = getContext();
    if (ctx != null && !ctx.isClosed()) {
      return OGScriptElementFactory.getLocalGPIService(ctx, false);
    }
    return null;
	}
	
	/**
	 * Builds the close list and, when selection capture is on, saves the live selection.
	 * `useOldInfo` false, as `unload` passes, leaves capture on so the selection is gathered again
	 * later.
	 */
	private Collection<IMustBeClosed> itemsToClose(boolean useOldInfo) {
		Collection<IMustBeClosed> toClose = new LinkedList<IMustBeClosed>();
		
		if (!useOldSelectionInfo) {
			// save the current selection
			lastSelection = persistSelectionInfo(toClose);
			if (useOldInfo) {
				useOldSelectionInfo = true;
			}
		}
		
		return toClose;
	}

	/**
	 * Volatile because `deviceChanged` and `isUnloadable` may read it off the event thread.
	 */
	private volatile boolean unloaded = false;
	
	public boolean isKeepAlive() {
		return false;
	}

	/**
	 * Only a loaded, online page that is not kept alive can be unloaded; this class never keeps
	 * pages alive.
	 */
	public boolean isUnloadable() {
		if (!isUnloaded() && !isKeepAlive() && device.isOnline()) {
	    return true;
		}
		return false;
	}

	/**
	 * The old value is always the negation of the new one, so listeners are always notified.
	 */
	public void fireUnloadedStateChange() {
		final boolean unloaded = isUnloaded();
		firePropertyChange("unloaded", !unloaded, unloaded);
	}
	
	/**
	 * Does nothing unless `isUnloadable` allows it. Off the event thread it re-queues itself and
	 * logs a refusal instead of throwing.
	 */
	public void unload() throws UnloadableException {
		if (!isUnloadable()) return;
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						unload();
					} catch (UnloadableException ex) {
						cat.warn("Unable to unload panel " + ex.getMessage());
					}
				}
			});
			return;
		}
		// Releases child items, the upload listener and the context while the page itself stays
		// open.
		closeAllItems(itemsToClose(false));
		
		//	Turn off update of GUI when removing and adding the mainPanel
		boolean wasVisible = isVisible();
		if (wasVisible) {
			setIgnoreRepaint(true);
			setVisible(false);
		}
		if (mainPanel != null) {
			mainPanel.removeAll();
		}
		if (wasVisible) {
			setVisible(true);
			setIgnoreRepaint(false);
		}
		
		unloaded = true;
		fireUnloadedStateChange();
	}
	
	/**
	 * Does nothing unless unloaded; off the event thread it re-queues itself like `unload`.
	 */
	public void reload() throws UnloadableException {
		if (!isUnloaded()) return;
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						reload();
					} catch (UnloadableException ex) {
						cat.warn("Unable to reload panel " + ex.getMessage());
					}
				}
			});
			return;
		}
		
		// Must be cleared before `rebuild`, because `deviceChanged` returns at once while the page
		// is unloaded.
		unloaded = false;
		rebuild(null);
		fireUnloadedStateChange();
	}
	
	public boolean isUnloaded() {
		return unloaded;
	}
}
