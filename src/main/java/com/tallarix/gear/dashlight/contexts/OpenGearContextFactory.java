/*
 * Builds "opengear" styled-element contexts for a page and the editor tools that go with them.
 * createContext resolves the element's objectid to a device file shared through openDevices, to a
 * live device found by the frame connection manager, or, when there is no objectid, to a
 * DummyDevice built from the element's own params; it then wraps the device in a
 * DevicePageContext. Optional port attributes start GPI, VDCP, HTTP trigger, JSON and OGP services
 * for that context. DeviceReferenceTracker counts the contexts using each file device and closes
 * its frame and deletes its backup when the last one closes. The editor half supplies toolbar
 * buttons, attribute panels and dialogs for choosing and editing data sources.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.GenericServer;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IEditableContextFactory;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.DefaultTagEditorRegistry;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskEditorRegistry;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.lnf.util.LayeredIcon;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IContextFactory;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PlaceholderContext;
import com.tallarix.common.oglml.elementfactories.DefaultElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.ogscript.editing.FunctionInformation;
import com.tallarix.common.oglml.smartgpi.GPIReceiver;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.utils.FileUtils;
import com.tallarix.common.oglml.utils.JsonParserUtils;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.contexts.editor.DataConnectionsEditor;
import com.tallarix.gear.dashlight.contexts.editor.OpenGearDeviceSelectorDialog;
import com.tallarix.gear.dashlight.contexts.editor.ParamEditorDialog;
import com.tallarix.gear.dashlight.contexts.editor.ParamInsertHandler;
import com.tallarix.gear.dashlight.contexts.editor.ParamModTaskEditor;
import com.tallarix.gear.dashlight.contexts.editor.ParamViewEditorProvider;
import com.tallarix.gear.dashlight.contexts.editor.ParamWizardInsertHandler;
import com.tallarix.gear.dashlight.contexts.editor.SubscriptionEditorProvider;
import com.tallarix.gear.dashlight.contexts.editor.WidgetInsertHandler;
import com.tallarix.gear.dashlight.contexts.editor.XMLStreamTagEditor;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.DummyGearFrame;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.datasafe.ISaveableDevice;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.ExternalObjectException;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.GearFrameListener;
import com.tallarix.gear.device.file.AbstractFileDeviceFactory;
import com.tallarix.gear.device.json.file.JsonFileDevice;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.sharecentre.JsonShareServer;
import com.tallarix.gear.sharecentre.OgpShareServer;
import com.tallarix.gear.style.elementfactories.WebgetElementFactorySwing;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.gear.style.elementfactories.WidgetElementFactory;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;
import com.tallarix.gear.util.ExternalObjectCreator;
import com.tallarix.gear.util.XMLDeviceStreamer;
import com.tallarix.swingbean.dialog.StateValidatingDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenGearContextFactory implements IContextFactory, IEditableContextFactory {
 private static Logger cat = LoggerFactory.getLogger(OpenGearContextFactory.class);
 
 /**
  * Copies a "baseoid" attribute into the context's local scope under the key "baseOID", after
  * resolving it through BasicIDFixer against the parent context rather than the new one. The same
  * context object is always returned. It is left untouched when either argument is null, the
  * attribute is absent, the tag is "widget", or the resolved value is null or empty.
  */
 static public IStyledElementContext checkBaseOID(IStyledElementContext context, Element contextElement) {
  if (contextElement == null || context == null || !contextElement.hasAttribute("baseoid")) {
   return context;
  }
  if ("widget".equals(contextElement.getTagName())) {
   return context;
  }
  String baseOID = BasicIDFixer.fix(contextElement.getAttribute("baseoid"), context.getParentContext());
  if (baseOID == null || baseOID.isEmpty()) {
   return context;
  }
  context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "baseOID", baseOID, true);
  return context;
 }

 /**
  * Construction registers editors and element factories in process-wide default registries, so
  * every new instance registers them again. The "webget" tag gets a WebgetElementFactorySwing both
  * as its element factory and as an editor provider.
  */
 public OpenGearContextFactory() {
  TaskEditorRegistry.getDefault().registerTaskEditor(new ParamModTaskEditor());
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new ParamViewEditorProvider());
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WidgetInsertHandler());
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WidgetInsertHandler());
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WidgetElementFactory());
  
  DefaultElementFactory.getDefault().setElementFactory("webget", new WebgetElementFactorySwing());
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new WebgetElementFactorySwing());
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new GeneralTagEditor("html","HTML Content", null, null, GeneralTagEditor.TextContentType.XML));
  DefaultTagEditorRegistry.getDefault().registerEditorProvider(new SubscriptionEditorProvider());
 }

 public void close() {
  //Force-close every device still open; iterate over a copy since closing removes entries.
  if (!openDevices.isEmpty()) {
   for (Object o : openDevices.entrySet().toArray()) {
    @SuppressWarnings("unchecked")
    Map.Entry<File,DeviceReferenceTracker> entry = (Map.Entry<File,DeviceReferenceTracker>) o;
    // forceClose clears the tracker's references and then closes it, which removes its entry from
    // openDevices and closes the device's gear frame.
    entry.getValue().forceClose();
   }
  }
 }

 /**
  * Shared by createFileDevice and DeviceReferenceTracker and guarded by synchronizing on the map
  * itself. Trackers insert themselves from their constructor, so the map holds at most one tracker
  * per file, and a newer tracker replaces an older one.
  */
 private Map<File, DeviceReferenceTracker> openDevices = new HashMap<File, DeviceReferenceTracker>();
 /**
  * Created on the first getToolbarComponents call and reused by every toolbar built afterwards.
  */
 private ParamInsertHandler insertHandler;
 private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();
 private XMLStreamTagEditor tagEditor = new XMLStreamTagEditor();
 /**
  * Attribute editor for the three remote-trigger port attributes. The arrays are parallel: index 0
  * holds the label, attribute name, type and help text for "gpiport", index 1 for "vdcpport", and
  * index 2 for "httptriggerport".
  */
 private GeneralTagEditor vdcpPort = new GeneralTagEditor("Remote Task Triggering",
   null,
   null,
   new String[]{"Internal RossTalk GPI Listener", "VDCP Task Server Port", "HTTP Trigger Server Port"},
   new String[]{"gpiport", "vdcpport", "httptriggerport"},
   new String[]{IAttributeDescriptor.CLASS_STRING, IAttributeDescriptor.CLASS_STRING, IAttributeDescriptor.CLASS_STRING},
   new String[]{"Listen for incoming RossTalk GPI commands on this TCP/IP port. RossTalk GPI commands are formatted: \"GPI [trigger]:[state]\"",
    "Publish all tasks with trigger IDs as VDCP clips. Tasks can be listed, cued, and played through devices capable of VDCP communication over TCP/IP",
    "Publish a list of tasks with trigger IDs on a web page hosted at the given port (http://localhost:[port]/).\n Tasks can be triggered by going to http://localhost:[port]/[trigger ID]/[State]"},
   GeneralTagEditor.TextContentType.None) {
  // Accepts only an existing element whose contexttype is "opengear", so addAttributesToEditor
  // shows these port fields only for this factory's contexts.
  @Override
  public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
   Element existing = editor.getExistingElement();
   if (existing != null && "opengear".equals(existing.getAttribute("contexttype"))) {
    return true;
   }
   return false;
  }
 };

 /**
  * Returns the tracker for a device file, reusing the one in openDevices when its device is still
  * open. Otherwise the file is loaded: names ending in ".ogjson" (in any case) become an
  * autosaving JsonFileDevice on a DummyGearFrame, and all other files go through
  * FileCollectionGearFrame.addDevice. A null or missing file returns null.
  */
 public DeviceReferenceTracker createFileDevice(File ogdFile) {
  if (ogdFile == null || !ogdFile.exists()) {
   return null;
  }
  Device dev = null;
  DeviceReferenceTracker tracker = null;
  // The lookup and the load both run under the map lock, so two contexts opening the same file at
  // the same time share one device instead of loading it twice. The tracker constructor's put
  // happens inside this lock.
  synchronized (openDevices) {
   tracker = openDevices.get(ogdFile);
   // A tracker whose device is already closed counts as absent; the new load registers a
   // replacement tracker under the same file key.
   if (tracker != null && tracker.getDevice() != null && tracker.getDevice().isClosed() == false) {
    dev = tracker.getDevice();
   } else {
    // These settings describe an openGear file-collection connection that points at the file's
    // absolute path.
    ConnectionSettings cs = new ConnectionSettings();
    cs.setPersistentSetting("equipmentType", "opengear");
    cs.setPersistentSetting("connectionType", "FILECOLLECTION");
    cs.setPersistentSetting("file", ogdFile.getAbsolutePath());
    if (ogdFile.getName().toLowerCase().endsWith(".ogjson")) {
     DummyGearFrame dgf = new DummyGearFrame(cs);
     try {
      dev = new JsonFileDevice(0, dgf, ogdFile);
      ((JsonFileDevice) dev).setAutoSave(true);
      dgf.addDevice(dev);
      // Constructing the tracker registers it in openDevices and takes a backup copy of the file.
      tracker = new DeviceReferenceTracker(ogdFile, dev);
     } catch (Exception e) {
      // Recovery path: if a backup exists, the unreadable file is kept under its bad-file name,
      // the backup takes its place, and the load is tried once more. Without a backup, or if the
      // retry also fails, the error is logged and no new tracker is created.
      File backup = FileUtils.getMostRecentBackup(ogdFile);
      if (backup != null && backup.exists()) {
       try {
        File badFile = AbstractFileDeviceFactory.getBadFile(ogdFile);
        // The broken file is moved out first so that the backup's rename into the original name
        // has a free target.
        ogdFile.renameTo(badFile);
        backup.renameTo(ogdFile);
        cat.error("Exception loading device file.\nRestoring from "+backup.getAbsolutePath()+"\nOriginal file saved to "+badFile.getAbsolutePath(), e);
        dev = new JsonFileDevice(0, dgf, ogdFile);
        ((JsonFileDevice) dev).setAutoSave(true);
        dgf.addDevice(dev);
        tracker = new DeviceReferenceTracker(ogdFile, dev);
       } catch (Exception e2) {
        cat.error("Exception loading restored device file "+ogdFile.getAbsolutePath(), e2);
       }
      } else {
       cat.error("Exception loading device file "+ogdFile.getAbsolutePath(), e);
      }
     }
    } else {
     FileCollectionGearFrame fcgf = new FileCollectionGearFrame(null, cs);
     try {
      dev = fcgf.addDevice(-1, ogdFile);
      // XML devices use the file's URI as their primary identifier; for example /data/show.ogd
      // becomes "file:/data/show.ogd". addAttributesToEditor shows this identifier as the current
      // source.
      if (dev instanceof XMLDevice) {
       ((XMLDevice) dev).setPrimaryIdentifier(ogdFile.toURI().toASCIIString());
      }
      tracker = new DeviceReferenceTracker(ogdFile, dev);
     } catch (Exception e) {
      // Same backup-restore sequence as the JSON branch above, retried through the same
      // FileCollectionGearFrame.
      File backup = FileUtils.getMostRecentBackup(ogdFile);
      if (backup != null && backup.exists()) {
       try {
        File badFile = AbstractFileDeviceFactory.getBadFile(ogdFile);
        ogdFile.renameTo(badFile);
        backup.renameTo(ogdFile);
        cat.error("Exception loading device file.\nRestoring from "+backup.getAbsolutePath()+"\nOriginal file saved to "+badFile.getAbsolutePath(), e);
        dev = fcgf.addDevice(-1, ogdFile);
        if (dev instanceof XMLDevice) {
         ((XMLDevice) dev).setPrimaryIdentifier(ogdFile.toURI().toASCIIString());
        }
        tracker = new DeviceReferenceTracker(ogdFile, dev);
       } catch (Exception e2) {
        cat.error("Exception loading restored device file "+ogdFile.getAbsolutePath(), e2);
       }
      } else {
       cat.error("Exception loading device file "+ogdFile.getAbsolutePath(), e);
      }
     }
    }
   }
  }
  return tracker;
 }

 /**
  * Returns null for a null or closed parent. With an objectid, the ID is resolved through
  * BasicIDFixer and first tried as a file relative to the parent; an existing file gives a shared
  * file device, and any other ID is passed to the frame connection manager. Without an objectid, a
  * DummyDevice is built from the element. If no device is found, a placeholder context keeps the
  * unresolved ID and offers the data source dialog to restore it.
  */
 public IStyledElementContext createContext(IStyledElementContext parent, Element contextElement) {
  if (parent == null  || parent.isClosed()) {
   return null;
  }
  String idStr = null;
  Device dev = null;
  DeviceReferenceTracker tracker = null;
  if (contextElement.hasAttribute("objectid")) {
   idStr = contextElement.getAttribute("objectid");
   //Scan the idStr to find any fixups.
   idStr = BasicIDFixer.fix(idStr, parent);
   File ogdFile = ContextUtils.getAsFile(parent, idStr);
   if (ogdFile != null && ogdFile.exists()) {
    tracker = createFileDevice(ogdFile);
    dev = tracker != null ? tracker.getDevice() : null;
    // File-backed XML devices are switched to autosave, and any unsaved changes are written before
    // the page starts using the device.
    if (dev instanceof XMLDevice) {
     ((XMLDevice) dev).setAutoSave(true);
     if (((XMLDevice) dev).isDirty()) {
      ((XMLDevice) dev).save();
     }
    }
   } else {
    dev = DashboardSettings.getFrameConnectionManager().locateDevice(idStr);
   }
  } else {
   //No object ID: create a dummy frame and device to hold the parameters.
   dev = new DummyDevice(contextElement);
  }
  if (dev != null) {
   DevicePageContext ctx = new DevicePageContext(parent, dev, contextElement); 
   // The dummy device needs its owning context to resolve widgets, external-object URLs and its
   // display name relative to the page, and it registers itself to close along with that context.
   if (dev instanceof DummyDevice) {
    ((DummyDevice) dev).setOwnerContext(ctx);
   }
   if (contextElement.hasAttribute("dblinqport")) {
    // The port comes from the resolved attribute. The streamer closes with the context; if it
    // fails with an IOException, the stack trace is printed and the context is still returned.
    int xPressionDBLinqPort = StringParseUtils.parseInt(BasicIDFixer.fix(contextElement.getAttribute("dblinqport"), ctx));
    try {
     ctx.addElementToCleanUp(XMLDeviceStreamer.createDeviceStreamer(dev, xPressionDBLinqPort, ctx)); 
    } catch (IOException e) {
     e.printStackTrace();
    }
   }   
   if (contextElement.hasAttribute("gpiport") && !"".equals(contextElement.getAttribute("gpiport"))) {
    //Set up a local GPI listener on the given port.
    int gpiPort = StringParseUtils.parseInt(BasicIDFixer.fix(contextElement.getAttribute("gpiport"), ctx));
    // Only a positive port starts a listener, and an empty attribute is skipped before parsing.
    if (gpiPort > 0) {
     // Only the exact resolved value "true" selects the global GPI service; any other value gives
     // a local-only one.
     boolean globalGPI = "true".equals(BasicIDFixer.fix(contextElement.getAttribute("gpiglobal"), ctx));
     GPIService service = OGScriptElementFactory.getLocalGPIService(ctx, true, globalGPI);
     
     // The server is started with retries, and destroyConnection is registered for cleanup so the
     // port is released when the context closes. The service is also stored in the local scope as
     // "GPIService" for scripts in this context.
     final GenericServer receiver = GPIReceiver.createGPIServer(gpiPort, service);
     receiver.startWithRetry();
     ctx.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "GPIService", service);
     ctx.addElementToCleanUp(new IMustBeClosed() {
      @Override
      public void close() {
       receiver.destroyConnection();
      }
     });
    }
   }
   if (contextElement.hasAttribute("vdcpport") && !"".equals(contextElement.getAttribute("vdcpport"))) {
    //Set up a local VDCP Clip server.
    int vdcpPort = StringParseUtils.parseInt(BasicIDFixer.fix(contextElement.getAttribute("vdcpport"), ctx));
    if (vdcpPort > 0) {
     // Unlike the GPI listener, no cleanup element is added here for the VDCP service.
     OGScriptElementFactory.getLocalVDCPService(ctx, vdcpPort);
    }
   }
   if (contextElement.hasAttribute("httptriggerport") && !"".equals(contextElement.getAttribute("httptriggerport"))) {
    //Set up a local HTTP Task server.
    int httpPort = StringParseUtils.parseInt(BasicIDFixer.fix(contextElement.getAttribute("httptriggerport"), ctx));
    if (httpPort > 0) {
     try {
      OGScriptElementFactory.getLocalHttpService(ctx, httpPort);
     } catch (IOException e) {
      e.printStackTrace();
     }
    }
   }
   if (contextElement.hasAttribute("jsonport") && !"".equals(contextElement.getAttribute("jsonport"))) {
    // Unlike the GPI, VDCP and HTTP ports, this port is not checked for being positive. The device
    // is shared at index 0, and the server closes with the context.
    int jsonPort = StringParseUtils.parseInt(BasicIDFixer.fix(contextElement.getAttribute("jsonport"), ctx));
    JsonShareServer jss = new JsonShareServer(jsonPort);
    jss.shareDevice(0, dev);
    ctx.addElementToCleanUp(jss);
   }
   if (contextElement.hasAttribute("ogpport") && !"".equals(contextElement.getAttribute("ogpport"))) {
    int ogpPort = StringParseUtils.parseInt(BasicIDFixer.fix(contextElement.getAttribute("ogpport"), ctx));
    OgpShareServer ogss = new OgpShareServer(ogpPort);
    ogss.shareDevice(0, dev);
    ctx.addElementToCleanUp(ogss);
   }
   if (tracker != null) {
    // The new context counts as one reference. Its cleanup action removes that reference, and when
    // the last context referring to the file closes, the tracker closes the device.
    tracker.addReference(ctx);
    final DeviceReferenceTracker fTracker = tracker;
    final IStyledElementContext fCtx = ctx;
    fCtx.addElementToCleanUp(new IMustBeClosed () {
     @Override
     public void close() {
      fTracker.close(fCtx);
     }
    });
   }
   return checkBaseOID(ctx, contextElement);
  } else {
   // This branch is reached only when an objectid was given but no file or live device matched it,
   // so idStr holds the resolved ID.
   return new OpenGearPlaceholderContext(parent, idStr, contextElement, createRestoreAction());
  }
 }

 /**
  * The placeholder's restore action opens the data source dialog for the drop acceptor stored in
  * the context under KEY_DROP_ACCEPTOR. If no acceptor is stored there, it does nothing.
  */
 protected PlaceholderContext.RestoreDataSourceAction createRestoreAction() {
  return new PlaceholderContext.RestoreDataSourceAction() {
   public void attemptRestore(IStyledElementContext context) {
    Object acceptor = context.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
    if (acceptor instanceof ISelectionAcceptor) {
     showDataSourceEditorDialog((ISelectionAcceptor) acceptor);
    }
   }
  };
 }

 /**
  * The directory is kept as a JVM-wide system property, so it applies to every editor in the
  * process; null clears it.
  */
 public void setSelectedDirectory(File selectedDirectory) {
  if (selectedDirectory == null) {
   System.clearProperty("com.tallarix.graphnav.editor.selectedDir");
   return;
  }
  System.setProperty("com.tallarix.graphnav.editor.selectedDir", selectedDirectory.getAbsolutePath());
 }

 /**
  * The selector dialog returns a pair of ID and subscriptions flag, or null when cancelled. A
  * non-empty ID writes contexttype, objectid and subscriptions to both the element and the map,
  * and returns true. An empty ID switches to an internal data source by removing objectid,
  * objecttype and subscriptions, and also returns true. A null pair or null ID changes nothing and
  * returns false.
  */
 public boolean editContextType(IStyledElementContext current, JComponent owner, Element element, Map<String, String> contextAttributeMap) {

  OpenGearDeviceSelectorDialog dialog = new OpenGearDeviceSelectorDialog();
  Boolean subscriptionsOnByDefault = DataConnectionsEditor.checkForExistingSubscriptionTag(element);
  Pair<String, Boolean> returnedDialogValues = dialog.showDialog(owner, current, element.getAttribute("objectid"), subscriptionsOnByDefault);
  String returnedID = null;
  Boolean subscriptionsAttribute = false;
  if (returnedDialogValues != null){
   returnedID = returnedDialogValues.getKey();
   subscriptionsAttribute = returnedDialogValues.getValue();
  } 

  if (returnedID != null && returnedID.isEmpty() == false) {
   element.setAttribute("contexttype", "opengear");
   element.setAttribute("objectid", returnedID);
   element.setAttribute("subscriptions", subscriptionsAttribute.toString());
   if (contextAttributeMap != null) {
    contextAttributeMap.put("contexttype", "opengear");
    contextAttributeMap.put("objectid", returnedID);
    contextAttributeMap.put("subscriptions", subscriptionsAttribute.toString());
    Device foundDevice = null;
    // The device is looked up only for IDs containing "<br"; for every other ID, and whenever the
    // lookup fails, an empty objecttype is recorded.
    if(returnedID.toString().contains("<br")) {
     foundDevice = DashboardSettings.getFrameConnectionManager().locateDevice(returnedID);      
    }
    if(foundDevice != null) {
     contextAttributeMap.put("objecttype", foundDevice.getDataSafeName());
    } else {
     contextAttributeMap.put("objecttype", "");
    }
   }
   return true;
  } else if (returnedID != null && returnedID.isEmpty()) {
   element.setAttribute("contexttype", "opengear");
   element.removeAttribute("objectid");
   element.removeAttribute("objecttype");
   element.removeAttribute("subscriptions");
   if (contextAttributeMap != null) {
    contextAttributeMap.put("contexttype", "opengear");
    // The map receives explicit null values instead of removals, so callers see these keys as
    // cleared.
    contextAttributeMap.put("objectid", null);
    contextAttributeMap.put("objecttype", null);
    contextAttributeMap.put("subscriptions", null);
   }
   return true;
  }

  return false;
 }

 /**
  * Returns two rows: row 0 holds insert toggles and row 1 holds edit buttons. The parameter and
  * widget inserts are always present. When the context's device is an ISaveableDevice, five wizard
  * toggles (label, text, choice, number, toggle) and an edit-parameters button are added. Each
  * toggle stores its insert handler under the client property "InsertHandler".
  */
 public JComponent[][] getToolbarComponents(final ISelectionAcceptor acceptor) {
  if (insertHandler == null) {
   insertHandler = new ParamInsertHandler();
  }
  JComponent[][] retArray = new JComponent[2][];
  // The device is resolved once, when the toolbar is built, and the edit-parameters listener
  // captures it.
  final Device dev = contextMatcher.getDevice(acceptor);
  JToggleButton insertParameter = new JToggleButton(insertHandler.getIcon());
  insertParameter.setToolTipText(insertHandler.getTypeDescription());
  insertParameter.putClientProperty("InsertHandler", insertHandler);
  WidgetInsertHandler wih = new WidgetInsertHandler();
  JToggleButton insertWidget = createJToggleButton(IconType.WIDGET);
  insertWidget.setToolTipText(wih.getTypeDescription());
  insertWidget.putClientProperty("InsertHandler", wih);
  JButton editParameterSources = new JButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/edit-sources.png")));
  editParameterSources.setToolTipText("Modify data sources for your CustomPanel");
  editParameterSources.putClientProperty("look", "toolbar");
  editParameterSources.addActionListener(new ActionListener() {
   @Override
   public void actionPerformed(ActionEvent e) {
    showDataSourceEditorDialog(acceptor);
   }
  });
  // This default row is replaced below when the device is saveable.
  retArray[0] = new JComponent[]{insertParameter, insertWidget};
  if (dev instanceof ISaveableDevice) {
   JToggleButton insertLabel = createJToggleButton(IconType.LABEL);
   insertLabel.setToolTipText("Insert a label whose value is backed by your data source");
   insertLabel.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Label));
   JToggleButton insertText = createJToggleButton(IconType.TEXT);
   insertText.setToolTipText("Insert an editable text area backed by your data source");
   insertText.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.String));
   JToggleButton insertChoice = createJToggleButton(IconType.CHOICE);
   insertChoice.setToolTipText("Insert a choice (list, toggle buttons, or, radio buttons) backed by your data source");
   insertChoice.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Choice));
   JToggleButton insertNumber = createJToggleButton(IconType.NUMBER);
   insertNumber.setToolTipText("Insert a number (slider, counter, etc.) backed by your data source");
   insertNumber.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Number));
   JToggleButton insertToggle = createJToggleButton(IconType.CHECK);
   insertToggle.setToolTipText("Insert a toggle choice (checkbox or single toggle button) backed by your data source");
   insertToggle.putClientProperty("InsertHandler", new ParamWizardInsertHandler(ParamWizardInsertHandler.InsertWizardType.Toggle));

   retArray[0] = new JComponent[]{insertParameter, insertWidget, insertLabel, insertText, insertChoice, insertNumber, insertToggle};

   JButton editParameter = new JButton(new ImageIcon(OpenGearContextFactory.class.getResource("editor/edit-params.png")));
   editParameter.setToolTipText("Add or modify data parameters in your data source");   
   editParameter.putClientProperty("look", "toolbar");
   editParameter.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent e) {
     if (dev != null && !dev.isClosed()) {
      ParamEditorDialog editPanel = new ParamEditorDialog();
      // The dialog is marked clean before it is shown, so isDirty afterwards reflects only edits
      // made in this session; a dirty result triggers refreshAll so the device reports the
      // changes.
      editPanel.markClean();
      editPanel.showUI(acceptor.getContext(), SwingUtilities.getRoot(acceptor.getComponent()), dev, null);
      if (editPanel.isDirty()) {
       dev.refreshAll();
      }
     }else{
      JOptionPane.showMessageDialog(SwingUtilities.getRoot(acceptor.getComponent()), "Cannot edit device. It is closed.", "Device Closed", JOptionPane.ERROR_MESSAGE);
     }
    }
   });
   retArray[1] = new JComponent[]{editParameter, editParameterSources};
  }  else {
   retArray[1] = new JComponent[]{editParameterSources};
  }
  return retArray;
 }

 /**
  * The same label is returned for every type.
  */
 public String getName(String type) {
  return "openGear or XPression DataLinq";
 }

 /**
  * Returns null for a null objectID. An ID that resolves to an existing file is labelled by
  * extension: "panel.xml" gives "DataLinq File: panel.xml", and any other name gives an "openGear
  * File:" label. Otherwise the name comes from the parent DevicePageContext's device if it has
  * one, not from the device named by the ID. The last fallback is the resolved ID itself.
  */
 public String getDescription(IStyledElementContext parent, String type, String objectID) {
  if (objectID == null) {
   return null;
  }
  objectID = BasicIDFixer.fix(objectID, parent);
  File ogdFile = ContextUtils.getAsFile(parent,objectID);
  if (ogdFile != null && ogdFile.exists()) {
   if (ogdFile.getName().toLowerCase().endsWith(".xml")) {
    return "DataLinq File: "+ogdFile.getName();
   } else {
    return "openGear File: "+ogdFile.getName();
   }
  }
  if (parent instanceof DevicePageContext) {
   Device dev = ((DevicePageContext) parent).getDevice();
   if (dev != null) {
    return "openGear Device: "+dev.getDeviceName();
   }
  }
  return "openGear Device: "+objectID;
 }

 /**
  * Shows the data connections editor in a dialog. If the editor reports changes, the context is
  * marked dirty and rebuilt. The result is always false.
  */
 public boolean showDataSourceEditorDialog(ISelectionAcceptor acceptor) {
  DataConnectionsEditor editor = new DataConnectionsEditor();
  editor.initialize(acceptor);
  Component comp = editor.getComponent();
  if (comp instanceof JScrollPane) {
   UIUtils.formatInsetJPanel(comp);
  }
  // On touch UIs the dialog is as tall as the root pane around the acceptor and as wide as the
  // editor prefers; on other UIs no size is passed.
  Dimension size = UIUtils.isTouchUI() ? new Dimension(comp.getPreferredSize().width, SwingUtilities.getRootPane(acceptor.getComponent()).getSize().height) : null;
  StateValidatingDialog.showDialog(acceptor.getComponent(), (JComponent) comp, "Data Sources", "Cancel", "OK", size, null);
  if(editor.isModified()){
   acceptor.markContextDirty();
   acceptor.triggerRebuild(true);
  }
  return false;
 }

 public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
  return tagEditor.canEdit(editor, target, event);
 }

 /**
  * When the tag editor accepts the element, the "Data Source Configuration" panel gets one line
  * describing the current device: "Internal Data Source" for a DummyDevice, the primary identifier
  * for an XMLDevice, and the long name otherwise. When no device is found, a red "Missing:" line
  * shows the element's objectid. The tag editor's attributes and, for opengear elements, the
  * remote-trigger port fields follow.
  */
 public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
  if (tagEditor.canEdit(editor, target, event)) {
   Device devObj = null;
   devObj = contextMatcher.getDevice(target.getContext());
   JPanel panel = editor.getComponentForCategory("Tag Attributes", "Data Source Configuration");
   if (devObj != null) {
    String primary = devObj.getPrimaryIdentifier();
    JLabel label = null;
    if (devObj instanceof DummyDevice) {
     label = new JLabel("Internal Data Source");
    } else if (devObj instanceof XMLDevice) {
     label = new JLabel("Current: "+primary);
    } else {
     label = new JLabel("Current: "+devObj.getLongName());
    }
    AbstractOGLMLEditor.addParameter(panel, "", label, false, false);
   } else {
    JLabel missing = new JLabel("Missing: "+target.getElement().getAttribute("objectid"));
    missing.setForeground(Color.RED);
    AbstractOGLMLEditor.addParameter(panel, "", missing, false, false);
   }
  }
  boolean ret = tagEditor.addAttributesToEditor(editor, target, event);
  if (vdcpPort.canEdit(editor, target, event)) {
   // The vdcpPort call comes before "|| ret" so that it always runs; with ret first,
   // short-circuiting would skip adding the port fields whenever the tag editor had already
   // returned true.
   ret = vdcpPort.addAttributesToEditor(editor, target, event) || ret;
  }
  return ret;
 }

 private enum IconType{
  LABEL, TEXT, CHOICE, NUMBER, CHECK, WIDGET
 }

 /**
  * Builds a toggle whose icon layers an insert image with an overlay loaded from this class's
  * resources. WIDGET pairs its insert image with "overlay-widget.png" rather than an
  * "overlay-param-" name.
  */
 private JToggleButton createJToggleButton(IconType iconType) {
  String imageResource = "";
  String overlayImageResource = ""; 
  switch (iconType) {
  case LABEL:
   imageResource = "editor/insert-param-label.png";
   overlayImageResource = "editor/overlay-param-label.png";
   break;
  case TEXT:
   imageResource = "editor/insert-param-text.png";
   overlayImageResource = "editor/overlay-param-text.png";
   break;
  case CHOICE:
   imageResource = "editor/insert-param-choice.png";
   overlayImageResource = "editor/overlay-param-choice.png";
   break;
  case NUMBER:
   imageResource = "editor/insert-param-number.png";
   overlayImageResource = "editor/overlay-param-number.png";
   break;
  case CHECK:
   imageResource = "editor/insert-param-check.png";
   overlayImageResource = "editor/overlay-param-check.png";
   break;
  case WIDGET:
   imageResource = "editor/insert-param-widget.png";
   overlayImageResource = "editor/overlay-widget.png";
   break;
  default:
   imageResource = "editor/insert-param-default.png";
   overlayImageResource = "editor/overlay-default.png";
   break;
  }
  return new JToggleButton(new LayeredIcon(new ImageIcon(OpenGearContextFactory.class.getResource(imageResource)), new ImageIcon(OpenGearContextFactory.class.getResource(overlayImageResource))));
 }


 /**
  * This class keeps track of the number of references to a device so the classes using those devices have a way to clean
  * themselves up.
  */
 public class DeviceReferenceTracker {
  private Device device;
  /**
   * Holds the contexts currently using the device. Because this is a set, adding the same context
   * twice still needs only one close.
   */
  private Set<Object> references = new HashSet<Object>();
  private File file;
  /**
   * A copy made when the tracker is created and deleted when it closes; it stays null if creating
   * the backup failed.
   */
  private File backup;

  /**
   * Creating the tracker automatically adds it to the appropriate map.
   */
  public DeviceReferenceTracker(File file, Device device) {
   this.device = device;
   this.file = file;
   // Registering replaces any earlier tracker under the same file key.
   openDevices.put(file, this);
   try {
    // An IOException leaves backup null, and close then skips deleting it.
    this.backup = FileUtils.createBackup(file);
   } catch (IOException e) {
   }
  }

  /**
   * Returns the Device for this tracker.
   */
  public Device getDevice() {
   return device;
  }

  /**
   * Tells us if the tracker has been closed and can not be used anymore. Trackers will close themselves when the last reference
   * to the device is closed.
   */
  public boolean isClosed() {
   return closed;
  }

  /**
   * Volatile so "closed" can be tested quickly from any thread.
   */
  private volatile boolean closed;

  /**
   * Adds a new reference to a device the context provided is an identifier of where the reference came from.
   */
  public void addReference(Object context) {
   if (isClosed()) {
    //References to a closed tracker are ignored.
    return;
   }
   references.add(context);
  }

  /**
   * When we close a tracker this will remove all references and close the device immediately bypassing all reference checks.
   */
  public void forceClose() {
   if (isClosed()) {
    return;
   }   
   // Clearing first means the following close sees an empty set and closes, whatever references
   // were held.
   references.clear();
   close(null);
  }

  /**
   * Trying to close the device if this was the last reference. PageContexts should call this from close. When the last
   * page context calls close on this then the system will remove the device from usage.
   */
  public void close(Object context) {
   if (isClosed()) {
    return;
   }   
   if (context != null) {
    // A null context removes nothing, so close(null) shuts down only when no references remain.
    // For example, with two contexts registered, the first close leaves one reference and returns;
    // the second empties the set and closes.
    references.remove(context);
   }   
   if (references.isEmpty()) {
    // The flag is set before the map entry is removed, so addReference calls that arrive during
    // shutdown are ignored.
    closed = true;
    synchronized (openDevices) {
     DeviceReferenceTracker track = openDevices.remove(file);
     if (track != this) {
      //Another tracker was registered for this file; put it back.
      openDevices.put(file, track);
     }
    }
    // The whole gear frame is closed; createFileDevice gives each loaded file its own frame.
    if (device != null && device.getFrame() != null) {
       device.getFrame().closeGearFrame(GearFrameListener.CLOSE_REASON_USER);
    }          
    if (backup != null) {      
     backup.delete();            
    }    
   }
  }
 }

 /**
  * In-memory device whose params come from a "params" block in the context element, either inside
  * a direct "meta" child or directly under the element. Value changes are written back into that
  * DOM and the window is marked dirty. Commands run script functions attached to their params. One
  * DevicePageContext owns it and closes it.
  */
 public static class DummyDevice  extends Device implements ISaveableDevice, IMustBeClosed {
  public static final String KEY_PARAMS_PROCESSED = "processed";
  /**
   * Single-thread queue returned as the update notification thread; refreshAll also uses it as a
   * fallback.
   */
  private IQueueThread threads = new QueueThread("XML Device Param Changer", 1, true, 30000L);
  private IStyledElementContext context;
  private Element contextElement;
  /**
   * Maps each param's OID to its current element in the page DOM; each write-back replaces the
   * entry with the newly written element.
   */
  private Map<ObjectID, Element> paramElementMap = new HashMap<ObjectID, Element>();
  /**
   * The params block currently in use. processParams flags it with KEY_PARAMS_PROCESSED, and save
   * replaces it.
   */
  private Element paramsElement = null;
  /**
   * Set only once a context is available, so the widget folder scan runs at most once and never
   * before setOwnerContext.
   */
  private boolean widgetsChecked = false;

  /* External object elements found in the configuration, kept for later reference.
   */
  private Map<Integer, Element> eoElementMap = new HashMap<Integer, Element>();
  /**
   * External objects registered through putExternalObject(ExternalObject).
   */
  private Map<Integer, ExternalObject> externalObjects = new HashMap<Integer, ExternalObject>();
  private WidgetRegistry reg;

  public DummyDevice(Element contextElement) {
   super(1, new DummyGearFrame(new ConnectionSettings()));
   this.contextElement = contextElement;
   // External objects are read before params. processParams also records "eo" children in
   // eoElementMap, so an eo inside params overrides an externalobjects entry with the same oid.
   processExternalObjects(contextElement);
   processParams(contextElement);
   doInitDevice();
  }

  @Override
  public boolean isNameReplaced() {
   return true;
  }

  @Override
  protected boolean reallyExecuteCommand(final Command c) {
   Param<?> cp = getCommand(c.getCommandID());
   if (cp != null) {
    Object f = cp.getClientProperty("COMMAND_FUNCTION");
    Object fi = cp.getClientProperty("FUNCTION_INFORMATION");
    if (f instanceof Function && fi instanceof FunctionInformation) {
     final Function func = (Function) f;
     final FunctionInformation info = (FunctionInformation) fi;
     //Should we put this into a different thread?
     Object result = ContextFactory.getGlobal().call(new ContextAction() {
      public Object run(org.mozilla.javascript.Context cx) {
       String[] arguments = info.getArguments();
       Object[] argsToUse = null;
       Map<String, Object> argValues = c.getArguments();
       if (arguments != null && arguments.length != 0 && argValues != null && argValues.size() != 0) {
        argsToUse = new Object[arguments.length];
        for (int i = 0; i < argsToUse.length; i++) {
         argsToUse[i] = argValues.get(arguments[i]);
        }
       } else {
        // If either the declared names or the supplied values are empty, the function is called
        // with no arguments.
        argsToUse = org.mozilla.javascript.Context.emptyArgs;
       }
       // The function runs in its own parent scope with a null "this".
       Object result = func.call(cx, func.getParentScope(), null,  argsToUse);
       return JsonParserUtils.getDefault().unwrap(result);
      }
     });
     ICommandResponseListener cl = c.getListener();
     if (cl != null) {
      cl.responseRecieved(c, true, result);
     }
     return true;
    }
   }
   return false;
  }

  /**
   * Evaluates "meta/<tag>" relative to the context element and, if that finds nothing, evaluates
   * "<tag>" directly under it. An XPath error leaves the result null; otherwise an empty but
   * non-null list can be returned.
   */
  protected NodeList getDeviceConfigElement(String tagName) {
   NodeList childNodes = null;
   try {
    XPathFactory fact = XPathFactory.newInstance();
    XPath path = fact.newXPath();
    childNodes = (NodeList) path.evaluate("meta/"+tagName, contextElement, XPathConstants.NODESET);
    if (childNodes == null || childNodes.getLength() == 0) {
     //Fall back to looking directly under the context element instead of in the meta tag
     childNodes = (NodeList) path.evaluate(tagName, contextElement, XPathConstants.NODESET);
    }
   } catch (XPathExpressionException e) {
   }
   return childNodes;
  }

  /**
   * Only the first matching params block is loaded, because of the break below. Each "param" child
   * is loaded through XMLDevice.loadParam, with one constraint map shared across the whole block,
   * and its element is recorded by OID. "eo" children are recorded as external objects. The block
   * is marked with KEY_PARAMS_PROCESSED.
   */
  private void processParams(Element elem) {
   //Load the params from the meta tag or directly under the context element.
   NodeList childNodes = getDeviceConfigElement("params");
   if (childNodes == null) {
    return;
   }
   Map<String, Constraint> constraintMap = new HashMap<String, Constraint>();
   for (int i = 0; i < childNodes.getLength(); i++) {
    Element e = (Element) childNodes.item(i);
    if (e.getParentNode() == contextElement || (((Element)e.getParentNode()).getTagName().equals("meta") && e.getParentNode().getParentNode() == contextElement)) {
     paramsElement = e;
     NodeDataTracker.getNodeDataTracker(e).setUserData(e, KEY_PARAMS_PROCESSED, Boolean.TRUE);
     NodeList paramNodes = e.getChildNodes();
     for (int j = 0; j < paramNodes.getLength(); j++) {
      Node paramNode = paramNodes.item(j);
      if (paramNode instanceof Element && ((Element) paramNode).getTagName().equals("param")) {
       Param<?> p = XMLDevice.loadParam(this, this, (Element)paramNode, constraintMap);
       if (p != null) {
        paramElementMap.put(p.getOid(), (Element)paramNode);
       }
      } else if (paramNode instanceof Element && ((Element) paramNode).getTagName().equals("eo")) {
       // The oid attribute is parsed as the integer key that getExternalObject later looks up.
       int oid = StringParseUtils.parseInt(((Element) paramNode).getAttribute("oid"));
       eoElementMap.put(oid, (Element)paramNode);
      }
     }
     break;
    }
   }
  }

  private void processExternalObjects(Element elem) {
   NodeList childNodes = getDeviceConfigElement("externalobjects");
   if (childNodes == null) {
    return;
   }
   for (int i = 0; i < childNodes.getLength(); i++) {
    Element e = (Element) childNodes.item(i);
    if (e.getParentNode() == contextElement || (((Element)e.getParentNode()).getTagName().equals("meta") && e.getParentNode().getParentNode() == contextElement)) {
     NodeList paramNodes = e.getChildNodes();
     for (int j = 0; j < paramNodes.getLength(); j++) {
      Node paramNode = paramNodes.item(j);
      if (paramNode instanceof Element && ((Element) paramNode).getTagName().equals("eo")) {
       int oid = StringParseUtils.parseInt(((Element) paramNode).getAttribute("oid"));
       eoElementMap.put(oid, (Element)paramNode);
      }
     }
     break;
    }
   }
  }

  /**
   * A call made before a context is set returns an empty registry and leaves widgetsChecked false,
   * so a later call can still scan. Once a context exists, descriptors are read from the "widgets"
   * subfolder of the context's directory and then from that directory itself; after that the same
   * registry is returned each time.
   */
  @Override
  public WidgetRegistry getDeviceWidgets() {
   if (widgetsChecked == false) {
    if (reg == null) {
     reg = new WidgetRegistry();
    }
    if (context != null) {
     widgetsChecked = true;
     File path = ContextUtils.getAsFile(context, ".");
     if (path != null) {
      //First look for 'widgets' subfolders
      File widgetsDir = new File(path, "widgets");
      if (widgetsDir.exists() && widgetsDir.isDirectory()) {
       try {
        reg.registerDescriptors(WidgetDescriptor.getDescriptors(widgetsDir));
       } catch (IOException e) {
        e.printStackTrace();
       }
      }
      //Then look in the graph folder
      try {
       reg.registerDescriptors(WidgetDescriptor.getDescriptors(path));
      } catch (IOException e) {
       e.printStackTrace();
      }
     }
    }
   }
   return reg;
  }

  /**
   * Removes the KEY_PARAMS_PROCESSED marker from the params block, then closes the device and its
   * frame. Each of these steps checks the current state first, so repeated calls do no extra
   * closing.
   */
  @Override
  public void close() {
   if (paramsElement != null) {
    NodeDataTracker.getNodeDataTracker(paramsElement).setUserData(paramsElement, KEY_PARAMS_PROCESSED, null);
   }
   if (isClosed() == false) {
    super.close();
   }
   if (getFrame().isClosed() == false) {
    getFrame().closeGearFrame(GearFrameListener.CLOSE_REASON_USER);
   }
  }

  public String getHardwareIdentifier() {
   return null;
  }

  /**
   * With a context available, widgets can now be resolved relative to the page; the device also
   * registers as a cleanup element so it closes along with the context.
   */
  public void setOwnerContext(IStyledElementContext context) {
   this.context = context;
   if (context != null) {
    getDeviceWidgets();
    context.addElementToCleanUp(this);
   }
  }

  @Override
  public boolean rebuildParameter(ObjectID oid) {
   return true;
  }

  /**
   * External objects are keyed by their old-style integer OID from getOldOID.
   */
  public void removeExternalObject(ExternalObject eo) {
   removeExternalObject(eo.getOid().getOldOID());
  }

  public void removeExternalObject(int oid) {
   externalObjects.remove(oid);
  }

  public ExternalObject putExternalObject(ExternalObject eo) {
   if (eo != null) {
    externalObjects.put(eo.getOid().getOldOID(), eo);
   }    
   return eo;
  }

  /**
   * The object is created from the URL through ExternalObjectCreator but not stored in
   * externalObjects, so getExternalObject rebuilds it from its element on every lookup.
   */
  public ExternalObject putExternalObject(int oid, String typeStr, URL data) throws IOException {
   return ExternalObjectCreator.getDefault().createExternalObject(oid, typeStr, data);
  }

  /**
   * Objects registered with putExternalObject take precedence. Otherwise the matching eo element's
   * "url" is resolved relative to the owning context and loaded by its "type". The cache and
   * refresh flags are not used. An unknown oid, an unresolvable URL or an IO error returns null.
   */
  @Override
  public ExternalObject getExternalObject(int oid, boolean storeInCache, boolean forceRefresh) throws ExternalObjectException {
   ExternalObject eo = externalObjects.get(oid);
   if (eo != null) {
    return eo;
   }
   Element eoElement = eoElementMap.get(oid);
   if (eoElement != null) {
    try {
     URL url = ContextUtils.getFromPath(context, eoElement.getAttribute("url"));
     if (url == null) {
      return null;
     }
     String eoType = eoElement.getAttribute("type");
     eo = putExternalObject(oid, eoType, url);
     return eo;
    } catch (MalformedURLException e) {
     e.printStackTrace();
     return null;
    } catch (IOException e) {
     e.printStackTrace();
     return null;
    }
   } else {
    return null;
   }
  }

  @Override
  public ExternalObject getExternalObject(int oid) throws ExternalObjectException {
   return getExternalObject(oid, false, false);
  }

  @Override
  public ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException {
   return getExternalObject(oid, storeInCache, false);
  }

  @Override
  public IQueueThread getUpdateNotificationThread() {
   return threads;
  }

  /**
   * Must run on the UI thread; both requestParamChange variants ensure this. The param is
   * serialized into a new element that replaces the old one in place, and the OID map is updated.
   * A param with no mapped element but an Element in its "element" client property is written
   * there instead, and the property is updated. Any write-back marks the window-scope "dirty-data"
   * attribute.
   */
  final void updateBackingXML(Param<?> param) {
   Element paramElement = paramElementMap.get(param.getOid());
   // After save() replaces the block, mapped elements still point at the detached old block, which
   // this parent check detects.
   if (paramElement != null && paramsElement != null && paramElement.getParentNode() != paramsElement) {
    // The params block was rewritten by save(), so write the whole block again.
    save();
    return;
   }
   boolean privateElement = false;
   if (paramElement == null) {
    Object pElemObj = param.getClientProperty("element");
    if (pElemObj != null && pElemObj instanceof Element) {
     privateElement = true;
     paramElement = (Element) pElemObj;
    }
   }
   if (paramElement != null) {
    // Creating an element with the same tag and using replaceChild keeps the param at its original
    // position in the block.
    Element newParam = paramElement.getOwnerDocument().createElement(paramElement.getTagName());
    DeviceSaver.dumpParam(paramElement.getOwnerDocument(), newParam, param, false);
    paramElement.getParentNode().replaceChild(newParam, paramElement);
    if (privateElement) {
     param.putClientProperty("element", newParam);
    }
    paramElementMap.put(param.getOid(), newParam);
   }
   if (context != null && paramElement != null) {
    context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
   }
  }

  /**
   * The value is applied to the param first, so it takes effect even for stateless params that are
   * not persisted. A param inside a struct persists its whole structure. The DOM write happens on
   * the UI thread: directly when the caller is already there, otherwise queued through the
   * context.
   */
  @Override
  public synchronized void requestParamChange(Param<?> param, Object val) throws ParameterEncodingException {
   param.setValue(this, val, Param.UpdateType.UI);
   if (Boolean.TRUE.equals(param.getClientProperty("stateless"))) {
    return;//Don't save value changes to parameters marked as stateless.
   }
   if (ParamStruct.isInStruct(param)) {
    param = ParamStruct.getStructure(param);
    if (param == null) {
     return;
    }
   }
   if (context.isUIThread()) {
    updateBackingXML(param);
   } else {
    final Param<?> fParam = param;
    context.runInUIThread(new Runnable() {
     public void run() {
      updateBackingXML(fParam);
     }
    });
   }
  }

  @Override
  public synchronized void requestParamChange(Param<?> param, int index, Object val) throws ParameterEncodingException {
   // Same flow as the single-value variant, with the new value stored at the given index.
   param.setValue(this, val, index, Param.UpdateType.UI);
   if (Boolean.TRUE.equals(param.getClientProperty("stateless"))) {
    return;//Don't save value changes to parameters marked as stateless.
   }
   if (ParamStruct.isInStruct(param)) {
    param = ParamStruct.getStructure(param);
    if (param == null) {
     return;
    }
   }
   if (context.isUIThread()) {
    updateBackingXML(param);
   } else {
    final Param<?> fParam = param;
    context.runInUIThread(new Runnable() {
     public void run() {
      updateBackingXML(fParam);
     }
    });
   }
  }

  @Override
  public int getDataSafeEnabledState() {
   return GearFrame.DS_CODE_UNAVAILABLE;
  }

  /**
   * reboot sends the change notification synchronously. Only if it throws an IOException is the
   * notification retried on the queue thread, where any error is ignored.
   */
  public void refreshAll() {
   try {
    reboot();
   } catch (IOException e) {
    Runnable myRunnable = new Runnable(){
     public void run(){
      try {
       notifyDeviceChanged();
      } catch (Exception e) {

      }
     }
    };
    threads.invokeLater(myRunnable);
   }
  }

  @Override
  public boolean isInitialized() {
   return true;
  }

  public void reboot() throws IOException {
   notifyDeviceChanged();  
  }

  /**
   * Always false: changes go straight into the page DOM through updateBackingXML, and the window's
   * "dirty-data" attribute tracks unsaved state.
   */
  public boolean isDirty() {
   return false;
  }

  /**
   * Serializes every current param into a new params block. An existing block is replaced in
   * place, and false is returned if that block is no longer attached. Otherwise the new block
   * becomes the first child of the element's direct meta child, and a meta element is created as
   * the element's first child when none exists. The new block becomes paramsElement and the window
   * is marked dirty.
   */
  public boolean save() {
   if (contextElement != null) {
    Element newParams = contextElement.getOwnerDocument().createElement("params");
    if (newParams != null) {
     DeviceSaver.dumpParams(newParams.getOwnerDocument(), newParams, getParams(), false);
    }
    if (paramsElement != null) {
     if (paramsElement.getParentNode() == null) {
      return false;
     }
     paramsElement.getParentNode().replaceChild(newParams, paramsElement);
    } else {
     //No params element yet; insert one at the top of the meta tag.
     Element metaNode = null;
     // getElementsByTagName searches all descendants, so the parent check skips meta elements
     // nested deeper, for example inside child contexts.
     NodeList metaNodes = contextElement.getElementsByTagName("meta");
     if (metaNodes.getLength() > 0) {
      for (int i = 0; i < metaNodes.getLength(); i++) {
       if (metaNodes.item(i).getParentNode() == contextElement) {
        metaNode = (Element) metaNodes.item(i);
        break;
       }
      }
     }
     if (metaNode == null) {
      metaNode = contextElement.getOwnerDocument().createElement("meta");
      if (contextElement.hasChildNodes()) {
       contextElement.insertBefore(metaNode, contextElement.getFirstChild());
      } else {
       contextElement.appendChild(metaNode);
      }
     }
     if (metaNode.hasChildNodes()) {
      metaNode.insertBefore(newParams, metaNode.getFirstChild());
     } else {
      metaNode.appendChild(newParams);
     }
    }
    paramsElement = newParams;
    if (context != null) {
     context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
    }
   }
   return true;
  }

  public boolean markDirty() {
   return false;
  }

  public boolean isSaveableRoot() {
   return true; //Dummy devices are always roots.
  }

  public boolean isAutoSave() {
   return false; //Dummy Devices can't auto save!
  }

  @Override
  public String getNameOverride() {
   return getGridName(true);
  }

  @Override
  public String getLongName() {
   return getGridName(false);
  }

  /**
   * Builds "Params for " plus the path of the context's "srcurl" URL. A path of
   * "/panels/main.grid" gives the short name "Params for main.grid" and the long name "Params for
   * /panels/main.grid". Without a context or srcurl, the Device default names are used.
   */
  private String getGridName(boolean getShortName) {
   StringBuffer sb = new StringBuffer("Params for ");
   if (context == null) {
    if (getShortName) {
     return super.getNameOverride();
    }
    return super.getLongName();
   }
   URL url = (URL) context.getAttribute("srcurl");
   if (url == null) {
    if (getShortName) {
     return super.getNameOverride();
    }
    return super.getLongName();
   }
   String name = url.getPath();
   if (getShortName) {
    int index = name.lastIndexOf('/');
    if (index >= 0) {
     name = name.substring(index+1);
    }
   }
   sb.append(name);
   return sb.toString();
  }
 }
}
