/*
 * Shows a device page whose content is built from an OGLML layout element loaded on a SwingWorker.
 * On the event thread, deviceChanged cancels any earlier load and starts a worker that runs
 * loadDescriptorElement. If the load ends within 500 ms it finishes the superclass update itself;
 * otherwise the worker's done() does it. rebuildDevicePage then takes the element from that
 * worker, puts the first styled component into the main panel and records the edit lock, source
 * URL, size and scrolling settings. The layout comes from an override descriptor when one is set
 * without an override URL, and from the device otherwise.
 */
package com.tallarix.gear.style;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.DefaultElementFactory;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.w3c.dom.Element;

public class OGLMLDevicePage extends StructuredDevicePage {

	private static final long serialVersionUID = 6756248711986068389L;

	/**
	 * When non-null, the device is asked for its layout at this URL, and any descriptorOverride is
	 * ignored.
	 */
	private String overrideURL = null;

	/**
	 * Used as the layout source only while overrideURL is null; rebuild also defers to the parent
	 * context while it is an uninitialised XMLLayoutDescriptor.
	 */
	private IXMLLayoutDescriptor descriptorOverride = null;

	/**
	 * The pending or finished layout load. deviceChanged replaces or cancels it, done() compares
	 * against it to drop stale results, rebuildDevicePage reads and clears it, and removeNotify
	 * cancels it.
	 */
	private SwingWorker<Element, Element> swingWork = null;

	/**
	 * Set only by the editor-type constructor, and passed to the device when it picks the layout
	 * descriptor.
	 */
	private String editorType = null;

	public OGLMLDevicePage(IStyledElementContext parentContext, Element contextElement, Device pdevice, boolean readOnly, boolean showLoader, ISelectionInfo lastSelection) {
		// These eight arguments match the override constructor, so no override descriptor or URL
		// is set and editorType stays null.
		this(parentContext, contextElement, pdevice, null, null, readOnly, showLoader, lastSelection);
	}

	public OGLMLDevicePage(IStyledElementContext parentContext, Element contextElement, Device pdevice, String editorType, boolean readOnly, boolean showLoader, ISelectionInfo lastSelection) {
		super(parentContext, contextElement, pdevice, readOnly, showLoader, lastSelection);
		overrideURL = null;
		descriptorOverride = null;
		this.editorType = editorType;
	}

	public OGLMLDevicePage(IStyledElementContext parentContext, Element contextElement, Device pdevice, IXMLLayoutDescriptor descriptorOverride, String overrideURL, boolean readOnly, boolean showLoader, ISelectionInfo lastSelection) {
		super(parentContext, contextElement, pdevice, readOnly, showLoader, lastSelection);
		this.overrideURL = overrideURL;
		this.descriptorOverride = descriptorOverride;
	}

	public DetailLevel getMinimumDetailLevel() {
		Device d = getDevice();
		// check if we don't support subscription
		if (d != null && !d.isSupportsSubscription())
			return DetailLevel.full;
		// Also reached when there is no device, so a page without a device asks for the minimal
		// level.
		return DetailLevel.minimal;
	}

	@Override
	/**
	 * Creates main panel for the appearance of device widgets.
	 */
	protected JPanel createMainPanel() {
        // GridBagLayout holds until rebuildDevicePage builds a component and switches the panel to
        // a single-cell GridLayout.
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        return panel;
	}

	/**
	 * Element used by the last rebuild; isKeepAlive reads its document.
	 */
	private Element layoutElement;

	public boolean rebuildDevicePage(IStyledElementContext context) throws OGLMLException {

		// Cleared first so that a rebuild that gets no element leaves isKeepAlive returning false.
		layoutElement = null;
		
		// Only a live worker from deviceChanged supplies the element; with none, nothing is
		// rebuilt and the panel keeps its content.
		if (swingWork != null && !swingWork.isCancelled()) {
			try {
				// Waits up to two seconds. On interrupt, load failure or timeout the method
				// returns false before the panel is touched.
				layoutElement = swingWork.get(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {
				return false;
			} catch (ExecutionException e) {
				return false;

			} catch (TimeoutException te) {
				return false;
			}
		
			// The worker's result is consumed here, so a later call without a new deviceChanged
			// builds nothing.
			swingWork = null;
			mainPanel.removeAll();

			Component[] comp = null;
			if (layoutElement != null) {
				Element docElem = layoutElement.getOwnerDocument().getDocumentElement();
				// Any editlock value other than exactly "false" locks editing, so "yes" or an
				// empty value gives true; a missing attribute gives false.
				boolean editLocked = docElem.hasAttribute("editlock") && !"false".equals(docElem.getAttribute("editlock"));
				context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "EditLocked", Boolean.valueOf(editLocked));
				// The source URL arrives as DOM user data on the document element, and it is
				// copied to the local scope only when it is a URL.
				Object sourceURL = docElem.getUserData("srcurl");
				if (sourceURL instanceof URL) {
					context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "srcurl", sourceURL);
				}
				context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "documentElement", docElem);
				// The factory may return several components, but only the first goes into the
				// panel.
				comp = context.getOglmlElementFactory().getStyledElement(layoutElement, context);
			}

			if (comp != null && comp.length > 0) {
				// Only the root context registers the built component under the "_top" id.
				if (context.getParentContext() == null) {
					context.putElementById("_top", comp[0]);
				}
				mainPanel.setLayout(new GridLayout(1, 1));
				mainPanel.add(comp[0]);

				Element xmlElement = layoutElement;
				// Both attributes are required. Each is parsed with Integer.parseInt, so a
				// non-numeric value throws NumberFormatException from this method.
				if ( (xmlElement != null) && xmlElement.hasAttribute("virtualwidth") && xmlElement.hasAttribute("virtualheight") ) {
					mainPanel.setPreferredSize(new Dimension(Integer.parseInt(xmlElement.getAttribute("virtualwidth")), Integer.parseInt(xmlElement.getAttribute("virtualheight"))));
				}
				// Scrolling is off only when scroll is exactly "false"; a missing attribute reads
				// as an empty string and leaves scrolling on.
				boolean scrollingEnabled = true;
				if ( (xmlElement == null) || !Boolean.FALSE.toString().equals(xmlElement.getAttribute("scroll")) ) {
					scrollingEnabled = true;
				} else {
					scrollingEnabled = false;
				}
				this.putClientProperty("ScrollingEnabled", scrollingEnabled);
				return true;
			}
		}
		// Also reached after the panel was emptied when the layout produced no component.
		return false;
	}

	/**
	 * True only when the document element of the last built layout has keepalive exactly "true";
	 * before any successful rebuild it is false.
	 */
	public boolean isKeepAlive() {
		if (layoutElement != null) {
			if (layoutElement.getOwnerDocument().getDocumentElement() instanceof Element) {
				Element doc = layoutElement.getOwnerDocument().getDocumentElement();
				if ((doc != null) && doc.hasAttribute("keepalive") && doc.getAttribute("keepalive").contentEquals(Boolean.TRUE.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	public IXMLLayoutDescriptor getDescriptorOverride() {
		return descriptorOverride;
	}

	public void setDescriptorOverride(IXMLLayoutDescriptor descriptorOverride) {
		this.descriptorOverride = descriptorOverride;
	}

	@Override
	public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
		// Without overrides the device chooses the layout, so a new OglmlUrl value reloads the
		// page. With either override set, the change goes only to the superclass.
		if ("OglmlUrl".equals(propertyName)) {
			if ( (descriptorOverride == null) && (overrideURL == null) ) {
				deviceChanged(getDevice());
			}
		}
		super.propertyUpdated(propertyName, oldValue, newValue);
	}

	@Override
	public void deviceChanged(Device device) {

		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event thread the superclass handles the change directly
			super.deviceChanged(device);
			return;
		}

		// Cancelling makes the old worker's done() return early, so only the newest load updates
		// the page.
		if (swingWork != null) {
			swingWork.cancel(true);
			swingWork = null;
		}
		if (isClosed()) {
			return;
		}

		// Load the layout in the background
		swingWork = new SwingWorker<Element, Element>() {
			@Override
			protected Element doInBackground() throws Exception {
				return OGLMLDevicePage.this.loadDescriptorElement();
			}

			@Override
			protected void done() {
				// done() runs on the event thread and drops the results of cancelled or superseded
				// workers.
				if (isCancelled()) { return; }
				if (this != swingWork)
					// someone changed us before we finished this work
					// so the result is not interesting
					return;
				try {
					// swingWork still points at this worker here, which rebuildDevicePage needs in
					// order to find the element.
					superDeviceChanged(getDevice());
				} catch (Exception ex) {
					// Exceptions go to the current thread's uncaught exception handler instead of
					// staying inside the worker.
					Thread t = Thread.currentThread();
					t.getUncaughtExceptionHandler().uncaughtException(t, ex);
				}
			}
		};
		swingWork.execute();

		try {
			// Blocks the event thread for at most 500 ms, so a fast load updates the page without
			// showing progress.
			swingWork.get(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException ignore) {
			return;
		} catch (ExecutionException e) {
			// A failed load ends here without any superclass update.
			return;

		} catch (TimeoutException te) {
			showLoadProgress("Fetching layout");
			return; // The worker finishes the update when it is done
		}


		// The layout was loaded quickly, so update right away
		super.deviceChanged(device);
		// Cleared only after the superclass call, because rebuildDevicePage reads the element from
		// swingWork and does nothing once it is null.
		swingWork = null;
	}

	/**
	 * Lets done() reach the superclass update without going through this class's override, which
	 * would start another load.
	 */
	private void superDeviceChanged(Device device) {
		super.deviceChanged(device);
	}

	/**
	 * Runs on the worker thread. It returns null for a missing device, a closed page or a
	 * descriptor that is not XML-based, and rebuildDevicePage then builds nothing.
	 */
	protected Element loadDescriptorElement() {

		Device device = getDevice();
		// No device or the page has been closed
		if ( (device == null) || this.isClosed()) return null;

		device.getDeviceWidgets(); // Called for its side effect of loading the device widgets

		ILayoutDescriptor desc = null;
		// The override descriptor is used only without an override URL; otherwise the device is
		// asked with overrideURL and editorType, either of which may be null.
		if ( (descriptorOverride != null) && (overrideURL == null) ) {
			desc = descriptorOverride;
		} else {
			desc = device.getLayoutDescriptor(overrideURL,editorType);
		}
		if (desc instanceof IXMLLayoutDescriptor) {
			return ((IXMLLayoutDescriptor)desc).getLayoutElement();
		}

		return null;
	}

	@Override
	public void removeNotify() {
		// Interrupts a load that is still running when the page leaves the component hierarchy.
		if (swingWork != null && !swingWork.isCancelled()) {
			swingWork.cancel(true);
		}
		super.removeNotify();
	}

	@Override
	/**
	 * Creates the context and registers the "summary" and "buttonbar" element factories on it.
	 */
	protected IStyledElementContext createNewContext(Device device) {
		IStyledElementContext ctx = super.createNewContext(device, false);
		if (ctx != null) {
			IStyledElementFactory fact = ctx.getOglmlElementFactory();
			// The summary and buttonbar tags are added only when the context uses a
			// DefaultElementFactory.
			if (fact instanceof DefaultElementFactory) {
				((DefaultElementFactory)fact).setElementFactory("summary", new IStyledElementFactory() {

					public Component[] getStyledElement(final Element element, IStyledElementContext context) throws OGLMLException {

						JComponent ret = null;
						// The first summary element creates the status panel; later ones fall back
						// to statusSummaryPanel.
						if (statusSummaryPanel == null) {
							ret = createStatusPanel();
						}

						if (element.hasAttribute("onlinestr")) {
							// Indexes 0, 1 and 2 hold the online, offline and disconnected texts,
							// and each is passed through BasicIDFixer with the context first.
							connectStateStrs[0] = BasicIDFixer.fix(element.getAttribute("onlinestr"), context);
						}
						if (element.hasAttribute("offlinestr")) {
							connectStateStrs[1] = BasicIDFixer.fix(element.getAttribute("offlinestr"), context);
						}
						if (element.hasAttribute("disconnectstr")) {
							connectStateStrs[2] = BasicIDFixer.fix(element.getAttribute("disconnectstr"), context);
						}
						// Refreshes the status display so the new texts take effect at once.
						statusChanged(getDevice());									
						if ( "true".equals(element.getAttribute("simpleconnection")) ) {
							// The style attribute is wrapped in angle brackets before formatting.
							// If both flags are "true", simpleconnection wins.
							context.getControlFormatter().formatControl("<" + element.getAttribute("style") + ">", connectLabel);
							ret = connectLabel;
						} else if ( "true".equals(element.getAttribute("cardstate")) ) {
							context.getControlFormatter().formatControl("<" + element.getAttribute("style") + ">", stateLabel);
							ret = stateLabel;
						}
						if (ret == null) {
							ret = statusSummaryPanel;
						}
						return new Component[]{ret};
					}
					
				});
				((DefaultElementFactory)fact).setElementFactory("buttonbar", new IStyledElementFactory() {

					public Component[] getStyledElement(final Element element, IStyledElementContext context)
						throws OGLMLException {
						return new Component[]{createButtonBar()};
					}
				});
			}
		}
		return ctx;
	}

	@Override
	public boolean rebuild(RebuildEvent evt) {
		if ( (descriptorOverride != null) && (overrideURL == null) && (getParent() != null) ) {
			// An uninitialised override descriptor is rebuilt through the parent context
			if ( (descriptorOverride instanceof XMLLayoutDescriptor) ) {
				if (!((XMLLayoutDescriptor)descriptorOverride).isInitialized()) {
					IStyledElementContext ctx = getParentContext();
					if (ctx != null) {
						// The parent rebuilds this page's container using an event from this page,
						// and false reports that this page did not rebuild itself. Without a
						// parent context, the normal rebuild runs.
						ctx.rebuild(getParent(), new RebuildEvent(this));
						return false;
					}
				}
			}
		}
		return super.rebuild(evt);
	}

}
