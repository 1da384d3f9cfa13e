/*
 * Builds the root context for one device's page. The constructor fills a local scope with the
 * device, drop serializers, ID fixer, cache, upload handler and widget registry, and sets the
 * detail level from the element's "subscriptions" attribute. It also registers a device observer,
 * a lock-param listener, a device listener and an edit-mode listener. Device changes, lock value
 * changes and "ElementReload" properties trigger rebuilds, while "ElementReveal" and "ElementHide"
 * go to the reveal listener. close(boolean) removes the device, lock and edit-mode listeners
 * before the superclass close, and createSubContext can raise a minimal detail level later.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.util.IPropertyMap;
import com.tallarix.common.graphnav.serializer.dnd.DropSerializerRegistry;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.ContextRevealHandler;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.debug.DebugReporterFactory;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.format.ExtensibleControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;
import com.tallarix.gear.device.IDeviceObserver;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.ogscript.ParamChangeHandlerInstaller;
import com.tallarix.gear.ogscript.ParamGlobalObjectFactory;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.style.elementfactories.DefaultDeviceElementFactory;
import com.tallarix.gear.style.elementfactories.DelayedDeviceWidgetRegistry;
import com.tallarix.gear.style.elementfactories.serialize.OidMenuSerializer;
import com.tallarix.gear.style.elementfactories.serialize.ParamViewSerializer;
import com.tallarix.gear.uitools.format.IconEOSubFormatter;
import com.tallarix.gear.upload.FileUploadHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class DevicePageContext extends AbstractStyledElementContext implements IProductRootContext, ITagEditorProvider {	
	/**
	 * Value returned by getContextType.
	 */
	public static final String CTX_TYPE="opengear";
	/**
	 * Name of the local named scope, created in the constructor, that holds "device" and the data
	 * view manager.
	 */
	public static final String SCOPE_NAME="opengear";
	private Device device;
	private ControlFormatter controlFormatter;
	private DefaultDeviceElementFactory elementFactory;

	/**
	 * Registers itself with the device's subscription manager when constructed, asking for the
	 * given minimum detail level, and records that level as the local "ContextDetailLevel"
	 * attribute. It is handed to the context's cleanup list so that close can unregister it; only
	 * deviceChanged does any work.
	 */
	private static class ContextDeviceObserver implements IDeviceObserver, DeviceListener2, IMustBeClosed{

		private Device d;
		private DetailLevel detailLevel;
		private IStyledElementContext context;
		private boolean rebuildOnDeviceModeChange;

		public ContextDeviceObserver(Device d,DetailLevel detailLevel, IStyledElementContext context, boolean rebuildOnDeviceModeChange ) {
			this.d = d;
			this.detailLevel = detailLevel;
			this.context = context;
			this.rebuildOnDeviceModeChange = rebuildOnDeviceModeChange;
			context.addElementToCleanUp(this);
			context.putAttribute(AttributeScope.SCOPE_LOCAL, "ContextDetailLevel", detailLevel);
			d.getSubscriptionManager().addDeviceObserver(this);
		}
		
		@Override
		public void close() {
			d.getSubscriptionManager().removeDeviceObserver(this);
		}
		
		@Override
		public DetailLevel getMinimumDetailLevel() {
			return detailLevel;
		}

		@Override
		public void statusChanged(Device device) {
			
		}
		
		@Override
		public void deviceChanged(Device device) {
			// Rebuilds only when rebuilds are enabled, the observer asked for full detail and the
			// context is still open, so subscription-level observers never rebuild here.
			if (rebuildOnDeviceModeChange && detailLevel == DetailLevel.full && !context.isClosed()) {
				context.rebuild(context, new RebuildEvent(context));
			}
		}
		
		@Override
		public void deviceClosed(Device device) {
			
		}

		@Override
		public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {			
			
		}
		
	}
	private ContextRevealHandler revealListener = new ContextRevealHandler(this);
	/**
	 * Set through setRootContainer; while null, getRootContainer falls back to the parent
	 * context's root.
	 */
	private IReloadableContainer root = null;
	/**
	 * Lock value read in the constructor; the lock listener compares each new value against it.
	 */
	private int oldLockValue = 0;
	private ParamNumber deviceLockedParam;
	private ParamListener deviceLockedParamListener;
	private DeviceListener2 devListen;
	/**
	 * Stays minimal when the constructor gets no element; createSubContext then picks subscription
	 * or full.
	 */
	private DetailLevel contextDetailLevel = DetailLevel.minimal;
	private List<SubscriptionItem> subscriptionList;
	private Collection<SubscriptionItem> subscriptionsThroughScripts;
	private boolean subscriptionChanged = true;
	/**
	 * Created lazily by addAttributesToEditor or canEdit.
	 */
	private SubscriptionTagEditor subscriptionTagEditor;
	private EditModeChangeListener editModeChangeListener;
	private boolean rebuildOnDeviceModeChange;
	
	/**
	 * Sets the inherited isRebuilding flag; the constructor clears it at its end and
	 * close(boolean) sets it from its argument.
	 */
	public void setRebuilding(boolean isRebuilding) {
		this.isRebuilding = isRebuilding;
	}

	public DevicePageContext(IStyledElementContext parentContext, Device device, Element contextElement) {
		// Rebuilds on device mode change are enabled by default.
		this(parentContext, device, contextElement, true); //Allow rebuild by default
	}

	public DevicePageContext(IStyledElementContext parentContext, Device device, Element contextElement, boolean rebuildOnDeviceModeChange) {
		super(parentContext);
		this.rebuildOnDeviceModeChange = rebuildOnDeviceModeChange;
		setProductRoot(true);
		subscriptionTagEditor = null;
		// Named scope under SCOPE_NAME that holds "device" and the data view manager under its
		// fully qualified key.
		IPropertyMap<String, Object> scope = createNamedScope(AttributeScope.SCOPE_LOCAL, SCOPE_NAME);
		this.device=device;
		// Serializers for dropped param views and OID menus, stored as the local
		// "SerializationHelper" attribute.
		DropSerializerRegistry serializer = new DropSerializerRegistry();
		serializer.registerSerializer(ParamViewSerializer.getDefault());
		serializer.registerSerializer(OidMenuSerializer.getDefault());
		scope.put("com.tallarix.gear.DataViewManager",new ParamViewManager(this));
		this.putAttribute(AttributeScope.SCOPE_LOCAL,"SerializationHelper", serializer);
		scope.put("device",device);
		if(contextElement!=null){
			this.putAttribute(AttributeScope.SCOPE_LOCAL,"com.tallarix.common.oglml.context.XMLElement",contextElement);
		}
		this.putAttribute(AttributeScope.SCOPE_LOCAL,"ObjectID",device.getPrimaryIdentifier());
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "idFixer", new DeviceIDFixer());
		// The device cache serves as the URL loader; getControlFormatter binds the formatter to
		// the same cache.
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "urlLoader", device.getCache(true));
		// True when the device is an XMLDevice.
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "OfflineDevice", Boolean.valueOf(device instanceof XMLDevice));
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "OGScriptUploadHandler", new FileUploadHandler(device, null));
		this.putAttribute(AttributeScope.SCOPE_LOCAL, "com.tallarix.gear.LocalWidgetRegistry", new DelayedDeviceWidgetRegistry(device));
		if(contextElement!=null) {
			// An explicit id goes through BasicIDFixer and is stored only if the result is
			// non-null. A document root without an id gets "_top", and any other element without
			// an id gets no ContextID.
			if(contextElement.hasAttribute("id")) {
				String myID=BasicIDFixer.fix(contextElement.getAttribute("id"),this);
				if(myID!=null) {
					this.putAttribute(AttributeScope.SCOPE_LOCAL, "ContextID",myID);
				}
			} else if(contextElement==contextElement.getOwnerDocument().getDocumentElement()) {
				this.putAttribute(AttributeScope.SCOPE_LOCAL, "ContextID","_top");
			}
			// Any fixed value other than "true" gives full detail, and "true" gives subscription.
			// For example, subscriptions="true" registers the observer at subscription level, and
			// that observer then never rebuilds on deviceChanged.
			String subscriptionSupport = BasicIDFixer.fix(contextElement.getAttribute("subscriptions"), this);
			if (!"true".equals(subscriptionSupport)) {
				this.contextDetailLevel = DetailLevel.full;
			} else {
				this.contextDetailLevel = DetailLevel.subscription;
			}
			// The observer registers itself in its own constructor, so the instance is not kept in
			// a field.
			new ContextDeviceObserver(device, this.contextDetailLevel, this, rebuildOnDeviceModeChange);
		}
		initOGScript();
		addOGScriptHelpers();
		IStyledElementFactory parentFactory=null;
		if(parentContext!=null) {
			parentFactory=parentContext.getOglmlElementFactory();
		}
		// Chains to the parent's element factory, or to null for a context without a parent.
		elementFactory=new DefaultDeviceElementFactory(parentFactory);
		
		// Listen to the device lock param to rebuild when the lock state changes.
		Param<?> lockParam = device.getDeviceLockParam();
		// Only ParamInt lock params are watched; any other type, or null, leaves deviceLockedParam
		// null and no lock listener is registered.
		if (lockParam instanceof ParamInt) {
			this.deviceLockedParam = (ParamNumber) lockParam;
			this.oldLockValue = this.deviceLockedParam.getValue(0).intValue();
			this.deviceLockedParamListener = new ParamListener(){
				@Override
				public void paramChanged(Param<?> param) {
					// Every param change while the value differs from the construction-time value
					// rebuilds the root container. For example, a lock value of 0 at construction
					// followed by a change to 1 triggers a rebuild.
					if (DevicePageContext.this.oldLockValue!= DevicePageContext.this.deviceLockedParam.getValue(0).intValue()) {
						DevicePageContext.this.rebuild(DevicePageContext.this.getRootContainer(), new RebuildEvent(DevicePageContext.this.getRootContainer()));
					}
				}
			};
		}
		// Removing before adding keeps the listener from being registered twice, and the lock
		// value is read again right before registering.
		if (deviceLockedParam!=null) {
			deviceLockedParam.removeParamListener(this.deviceLockedParamListener);
			this.oldLockValue=deviceLockedParam.getValue(0).intValue();
			deviceLockedParam.addParamListener(this.deviceLockedParamListener);
		}
		initDeviceListener(device);
		// Cleared last, so the context does not count as rebuilding once construction ends.
		isRebuilding = false;
		
		// Sets a listener that updates the cached BasicParamInfo whenever the edit mode changes
		attachEditModeListener();
	}
	
	/**
	 * Updates the cached {@link BasicParamInfo} when LAYOUT EDIT mode changes
	 * to ensure cache accurately reflects {@link ParamView} edit access
	 */
	class EditModeChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The null checks skip invalidation when there is no device or no info manager.
			if (DevicePageContext.this.getDevice() != null
					&& DevicePageContext.this.getDevice().getBasicParamInfoManager() != null) {
				DevicePageContext.this.getDevice().getBasicParamInfoManager().invalidateCache();
			}
		}
	}
	
	/**
	 * Registers on the root context for the "editModeStates" property and keeps the instance so
	 * that removeEditModeListener removes the same object.
	 */
	private void attachEditModeListener() {
		IStyledElementContext rootContext = ContextUtils.getRootContext(this);
		editModeChangeListener = new EditModeChangeListener();
		rootContext.addPropertyChangeListener("editModeStates",
				editModeChangeListener);
	}
	
	/**
	 * Called from close(boolean).
	 */
	private void removeEditModeListener() {
		IStyledElementContext rootContext = ContextUtils.getRootContext(this);
		rootContext.removePropertyChangeListener("editModeStates",
				editModeChangeListener);
	}

	/**
	 * Does nothing on a closed context. Otherwise the listener rebuilds this context on every
	 * device change, asks the parent to rebuild on device close, and handles three string-named
	 * properties.
	 */
	protected void initDeviceListener(Device dev) {
		if (isClosed()) {
			return;
		}
		final DevicePageContext context = this;
		this.devListen = new DeviceListener2(){
			@Override
			public void statusChanged(Device device) {
				
			}
		
			@Override
			public void deviceChanged(Device device) {
				// Unlike ContextDeviceObserver, this ignores the detail level and
				// rebuildOnDeviceModeChange.
				context.rebuild(context,new RebuildEvent(device));
			}

			@Override
			public void deviceClosed(Device device) {
				if(!context.isClosed()) {
					// The parent rebuild is queued on the UI thread and skipped when there is no
					// parent.
					DevicePageContext.this.runInUIThread(new Runnable() {

						@Override
						public void run() {
							IStyledElementContext parentContext = DevicePageContext.this.getParentContext();
							if(parentContext!=null) {
								parentContext.rebuild(context,new RebuildEvent(device));
							}
						}
						
					});
				}
			}

			@Override
			public void propertyUpdated(String propertyName, Object oldValue, Object newValue) {
				// A String names one element and a String[] names several, skipping null entries;
				// values of any other type are ignored.
				if("ElementReveal".equals(propertyName)) {
					if(!DevicePageContext.this.isClosed()) {
						IRevealListener revealListen = DevicePageContext.this.getRootRevealListener();
						if(revealListen!=null) {
							if(newValue instanceof String) {
								revealListen.revealStateChange(DevicePageContext.this, (String) newValue, IRevealListener.STATE_REVEAL, true);
							} else if(newValue instanceof String[]) {
								for(String str : (String[])newValue) {
									if(str!=null) {
										revealListen.revealStateChange(DevicePageContext.this, str, IRevealListener.STATE_REVEAL, true);
									}
								}
							}
						}
					}
				} else if("ElementHide".equals(propertyName)) {
					if(!DevicePageContext.this.isClosed()) {
						IRevealListener revealListen = DevicePageContext.this.getRootRevealListener();
						if(revealListen!=null) {
							if(newValue instanceof String) {
								revealListen.revealStateChange(DevicePageContext.this, (String) newValue, IRevealListener.STATE_HIDE, true);
							} else if(newValue instanceof String[]) {
								for(String str : (String[])newValue) {
									if(str!=null) {
										revealListen.revealStateChange(DevicePageContext.this, str, IRevealListener.STATE_HIDE, true);
									}
								}
							}
						}
					}
				} else if("ElementReload".equals(propertyName)) {
					
					// A single id is wrapped so both forms share one loop, and blank ids are
					// skipped. For example, "a" becomes {"a"} and every element found for "a" is
					// rebuilt.
					if(newValue instanceof String) {
						newValue = new String[]{(String)newValue};
					}
					if(newValue instanceof String[]) {
						for(String str : (String[])newValue) {
							if(str!=null && !str.trim().isEmpty()) {
								Collection<Object> col= DevicePageContext.this.getElementsById(str);
								if(col!=null) {
									// Iterates over an array copy, so the rebuilds do not walk the
									// live collection.
									for(Object obj: col.toArray(new Object[col.size()])) {
										DevicePageContext.this.rebuild(obj, new RebuildEvent(obj));
									}
								}
							}
						}
					}
				}
				
			}
			
		};
		
		dev.addDeviceListener(this.devListen);
	}

	@Override
	public String getPrimaryIdentifier() {
		// The device's primary identifier, stored as "ObjectID" in the constructor.
		return (String) getAttribute("ObjectID");
	}
	
	private void addOGScriptHelpers() {
		this.putAttribute(AttributeScope.SCOPE_LOCAL,"OGScriptUtils",new IOGScriptUtils(){

			@Override
			public void debug(String str) {
				DebugReporterFactory.getShared().getDebugMessageListener().reportMessage(str);
			}
		

			@Override
			public String getCurrentUser() {
				// Returns urm.currentuser only when the frame connection manager reports URM and
				// the property is non-empty; otherwise it returns the OS user.name.
				String urmUser=System.getProperty("urm.currentuser");
				if(DashboardSettings.getFrameConnectionManager().isURMFound()
						&& urmUser!=null && !urmUser.isEmpty()) {
					return urmUser;
				} else {
					return System.getProperty("user.name");
				}
			}
			
		});
	}
	
	@Override
	protected void installOGScriptGlobals(Map<String, Object> globalsMap) {
		super.installOGScriptGlobals(globalsMap);
		// Keeps any "params" entry already present, such as one added by the superclass call.
		if(!globalsMap.containsKey("params")) {
			globalsMap.put("params", new ParamGlobalObjectFactory());
			
		}
	}
	
	@Override
	protected void installOGScriptHandlerProcessors(Map<String, IOGScriptHandlerProcessor> processorMap) {
		super.installOGScriptHandlerProcessors(processorMap);
		// Keeps any "onchange" processor already present.
		if(!processorMap.containsKey("onchange")) {
			processorMap.put("onchange", new ParamChangeHandlerInstaller());
		}
	}
	
	public Device getDevice() {
		return device;
	}

	@Override
	public ControlFormatter getControlFormatter() {
		
		// Built once on the first call: chained to the parent's formatter (null at the root),
		// given an icon sub-formatter when it is extensible, and bound to the device cache.
		if(controlFormatter==null){
			IStyledElementContext parentContext = getParentContext();
			controlFormatter=ControlFormatter.createForContext(parentContext != null ? parentContext.getControlFormatter() : null, this);
			if(controlFormatter instanceof ExtensibleControlFormatter) {
				((ExtensibleControlFormatter)controlFormatter).registerSubFormatter(new IconEOSubFormatter(device));
			}
			controlFormatter.setCache(device.getCache(true));
		}
		return controlFormatter;
		
	}

	@Override
	public IStyledElementFactory getOglmlElementFactory() {
		return elementFactory;
	}

	@Override
	public IRevealListener getRootRevealListener() {
		
		return revealListener;
	}

	public void setRootContainer(IReloadableContainer root) {
		this.root=root;
		
	}

	@Override
	public IReloadableContainer getRootContainer() {
		// Checks this context's own root first, then the parent chain, and returns null when
		// neither has one.
		if(root!=null) {
			return root;
		}
		if(getParentContext()!=null) {
			return getParentContext().getRootContainer();
		}
		return null;
	}

	@Override
	public void close(){
		// A plain close passes false, so isRebuilding ends false.
		this.close(false);
	}
	
	public void close(boolean subscriptionsUnchaged){
		// The flag is set before any listener is removed or the superclass closes.
		this.isRebuilding = subscriptionsUnchaged;
		if(device!=null && devListen!=null) {
			device.removeDeviceListener(devListen);
		}
		if(deviceLockedParam!=null && deviceLockedParamListener != null){
			deviceLockedParam.removeParamListener(deviceLockedParamListener);	
		}
		// Removes {@link PropertyChangeListener} created in attachEditModeListener()
		removeEditModeListener();
		super.close();
	}

	public String getContextType() {
		return CTX_TYPE;
	}

	
	@Override
	public IStyledElementContext createSubContext(Element element) {
		// Only while still minimal and given an element does this register an observer. It then
		// sets contextDetailLevel to subscription or full, so later calls skip this block; a null
		// device leaves it minimal. The context's stored XML element takes precedence, and the
		// sub-context element is used when none was stored.
		if (this.contextDetailLevel == DetailLevel.minimal && element != null) {
			Object contextElement = getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "com.tallarix.common.oglml.context.XMLElement");
			if (!(contextElement instanceof Element)) {
				contextElement = element;
			}
			Device d = this.getDevice();
			if (d != null) {
				String subscriptionSupport = BasicIDFixer.fix(((Element)contextElement).getAttribute("subscriptions"), this);
				DetailLevel detailLevel = DetailLevel.subscription;
				if (!"true".equals(subscriptionSupport)) {
					detailLevel = DetailLevel.full;
				}
				new ContextDeviceObserver(d, detailLevel, this, this.rebuildOnDeviceModeChange);
				this.contextDetailLevel = detailLevel;
			}
		}
		return OpenGearContextFactory.checkBaseOID(new SubElementContext(this), element);
	}

	@Override
	public String getRootObjectType() {
		return this.device.getDataSafeName();
	}

	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		// Both editor methods share one lazily created tag editor.
		if(this.subscriptionTagEditor == null) {
			subscriptionTagEditor = new SubscriptionTagEditor();
		}
		return this.subscriptionTagEditor.addAttributesToEditor(editor, target, event);
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		if(this.subscriptionTagEditor == null) {
			subscriptionTagEditor = new SubscriptionTagEditor();
		}
		return this.subscriptionTagEditor.canEdit(editor, target, event);
	}
	
	public boolean isSupportsSubscription() {
		// True only when a detail level was recorded, the device supports subscriptions and that
		// level is subscription; every other case returns false.
		if (this.getAttribute("ContextDetailLevel") != null) {
			if (getDevice().isSupportsSubscription()) {
				if (DetailLevel.subscription == (DetailLevel)this.getAttribute("ContextDetailLevel")) {
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}
	
} // End of DevicePageContext implementation
