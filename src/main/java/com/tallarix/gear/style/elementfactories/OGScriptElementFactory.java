/*
 * Turns script text from markup into Rhino JavaScript bound to the UI. An ogscript element's
 * handles attribute routes its script to onload, to onchange parameter listeners or, with
 * targetid, to events on other elements. addEvents wires onclick, mouse, drag, drop and tab-change
 * scripts onto a component. Scripts fetch a scope from the context under "OGScriptScope", creating
 * one when none is returned, and run inside a Context.enter/exit pair. Drag support is split
 * across ScriptMouseAdapter, DragStartRunnable and DragExportRunnable, which share the static
 * cursors and motion listener declared here.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.util.SerializableWrapper;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ClientPropertyTransferHandler;
import com.tallarix.gear.dashlight.contexts.IParamViewContext;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.ogscript.OGScriptCommands;
import com.tallarix.gear.ogscript.OGScriptScope;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.util.IParamListenerOwner;
import com.tallarix.gear.util.NamedChoice;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Allows execution of arbitrary Javascript code either by a script embedded in code
 * as an ogscript element, or as xml attributes specified on any ui element.
 */
public class OGScriptElementFactory extends AbstractDeviceElementFactory {

	/**
	 * Event handed to ondrop scripts as the event global; the drop handler in addEvents fills
	 * every field before the script runs.
	 */
	public static class DDEvent extends EventObject {
		private static final long serialVersionUID = 982646564927623907L;
		/**
		 * The X location for the drop event
		 */
		public int x;
		/**
		 * The Y location for the drop event
		 */
		public int y;
		/**
		 * The dropped data
		 */
		public Object dropData;
		
		/**
		 * True if the drop data is a file list
		 */
		public boolean isFileList = false;
		
		/**
		 * True if the drop data is a connection settings object
		 */
		public boolean isConnectionSettings = false;
		
		/**
		 * The original drop event
		 */
		public EventObject parentEvent;
		public DDEvent(Object source) {
			super(source);
		}
		
	}
	
	/**
	 * Rewrites script text before compilation; createRunnable applies it on both sides of id
	 * fixing.
	 */
	protected interface IScriptFixer {
		String fixScript(String script);
	}
	
	/**
	 * Compiles and runs one script on each run call; event, component and thisObj are public and
	 * set by callers just before a run, so a runnable shared by several listeners reflects only
	 * the latest event.
	 */
	public static abstract class ScriptRunnable {
		public EventObject event;
		public Component component;
		public Object thisObj;
		public ScriptRunnable(Component comp) {
			this.component = comp;
		}
		public abstract Object run();
	}
	
	/**
	 * The current cursor in a drag drop operation that was valid
	 */
	public static Cursor dragOverCursor = null;
	
	/**
	 * The current cursor whenever a drop is not allowed
	 */
	public static Cursor dragOverCursorNoAction = null;
	
	/**
	 * Overlays loaded lazily by getDragImages; noOverlay alone serves as the already-loaded
	 * marker.
	 */
	public static Image noOverlay = null;
	public static Image okOverlay = null;
	
	/**
	 * Get the GUI drag icons
	 * @param jComp The GUI element to render as a drag icon
	 * @return An array of 2 images.  The first is the allowed drop icon, the second
	 *         is the "no drop allowed" icon
	 */
	protected static Image[] getDragImages(JComponent jComp) {
		// Loading is attempted only while noOverlay is still null, and both overlays are read in
		// that one attempt.
		if (noOverlay == null) {
			try {
				noOverlay = ImageIO.read(OGScriptElementFactory.class.getResourceAsStream("no-overlay.png"));
				okOverlay = ImageIO.read(OGScriptElementFactory.class.getResourceAsStream("okay-overlay.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Image placeholder = null;
		int newWidth = 32, newHeight = 32;
		// A dragIcon client property holding an ImageIcon replaces the snapshot and is drawn
		// stretched to the full 32 by 32 box.
		Object obj = jComp.getClientProperty("dragIcon");
		if (obj instanceof ImageIcon) {
			placeholder = ((ImageIcon) obj).getImage();
		}
		if (placeholder == null) {
			// Without an icon, a component of zero width or height cannot be painted into an
			// image, so no drag images are produced.
			if (jComp.getWidth() == 0 || jComp.getHeight() == 0)
				return null;
			placeholder = new BufferedImage(jComp.getWidth(), jComp.getHeight(), BufferedImage.TYPE_INT_RGB);
			jComp.paintAll(placeholder.getGraphics());
			// Fits the snapshot to 32 pixels on its longer side, keeping the aspect ratio: for a
			// 200 by 100 component newHeight = 100 / 200 * 32 = 16, drawn at (0, 8) as 32 by 16.
			if (jComp.getWidth() > jComp.getHeight()) {
				newHeight = (int) ((double) jComp.getHeight() / (double) jComp.getWidth() * newHeight);
			} else if (jComp.getWidth() < jComp.getHeight()) {
				newWidth = (int) ((double) jComp.getWidth() / (double) jComp.getHeight() * newWidth);
			}
		}
		BufferedImage dropOkay = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		dropOkay.getGraphics().drawImage(placeholder, (32 - newWidth) / 2, (32 - newHeight) / 2, newWidth, newHeight, null);
		
		BufferedImage dropNo = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		// The no-drop image copies the centered snapshot before the okay overlay is painted, so it
		// carries only the no overlay; swapping these steps would mix both overlays.
		dropNo.getGraphics().drawImage(dropOkay, 0, 0, null);
		dropNo.getGraphics().drawImage(noOverlay, 0, 0, null);
		dropOkay.getGraphics().drawImage(okOverlay, 0, 0, null);
		return new Image[] {dropOkay, dropNo};			
	}
	
	/**
	 * Shared listener added in DragExportRunnable and removed in exportDone; it swaps the drag
	 * cursor between the okay and no-drop variants as the pointer moves over targets that accept
	 * or refuse the drop.
	 */
	public static DragSourceMotionListener dragSourceListener = new DragSourceMotionListener() {
		
		@Override
		public void dragMouseMoved(DragSourceDragEvent dsde) {
			if (dsde.getTargetActions() != DnDConstants.ACTION_NONE) {
				// dragOverCursor may be null after exportDone; DragSourceContext treats a null
				// cursor as a request for the default drag cursor.
				dsde.getDragSourceContext().setCursor(dragOverCursor);
			} else {
				if (dragOverCursorNoAction != null) {
					dsde.getDragSourceContext().setCursor(dragOverCursorNoAction);
				}
			}
		}
	};

	public static final String TAG_NAME = "ogscript";
	
	static Logger cat = LoggerFactory.getLogger(OGScriptElementFactory.class);

	
	@Override
	public Component[] getStyledElement(final Element element, 
							final IStyledElementContext context) throws OGLMLException {
		// A use attribute of "online" or "offline" drops the element unless the context's
		// OfflineDevice attribute matches; any other value keeps it.
		if (element.hasAttribute("use")) {
			String useStr = element.getAttribute("use");
			boolean isOffline = Boolean.TRUE.equals(context.getAttribute("OfflineDevice"));
			if ((isOffline && "online".equals(useStr)) || (!isOffline && "offline".equals(useStr))) {
				return null;
			}
		}
		final Map<String, String> events = new HashMap<String, String>();
		// The script attribute, when present, overrides the element's text content.
		String script = element.getTextContent();
		if (element.hasAttribute("script")) {
			script = element.getAttribute("script");
		}
		// Handles are split on commas or semicolons and lowercased, so handles="onClick; onLoad"
		// yields onclick and onload.
		String[] handles =  element.getAttribute("handles").split("[,;]");
		for (String handle : handles) {
			handle = handle.trim().toLowerCase();
			// With targetid, every handle except onload is collected for the target elements;
			// onload still falls through to the branches below and runs for this element.
			if (element.hasAttribute("targetid") && !"onload".equals(handle)) {
				events.put(handle, script);
			} else if ("onchange".equals(handle.trim())) {
				// onchange without targetid binds to a parameter; it needs an oid attribute and an
				// IParamViewContext, and an unknown oid adds nothing.
				if (element.hasAttribute("oid")) {
					int oid = StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("oid"), context));
					Param<?> param = ((IParamViewContext) context).getParam(oid);
					if (param != null) {
						if (element.hasAttribute("element")) {
							String elementStr = BasicIDFixer.fix(element.getAttribute("element"), context);
							// Each listed element index gets its own listener, skipping empty
							// entries left by stray separators; a negative index takes the
							// parameter's whole value as the starting value.
							String[] indexStrs = elementStr.split("[,;]");
							for (String str : indexStrs) {
								if (!str.isEmpty()) { 
									int index = StringParseUtils.parseInt(str.trim());
									addOnChange((IParamViewContext) context, param, oid, index, index >= 0 ? param.getValue(index) : param.getValue(), script);
								}
							}
						} else {
							// Without an element attribute, one listener is added for every index
							// from 0 to the element count minus one.
							for (int index = 0; index < param.getElementCount(); index++) {
								addOnChange((IParamViewContext) context, param, oid, index, (index >= 0 ? param.getValue(index) : param.getValue()), script);
							}
						}
					}
				}
			} else if ("onload".equals(handle)) {
				addOnLoad(context, script);
			}
		}
		// Target lookup is deferred into the onload commands so ids are resolved when those
		// commands run, not while this element is parsed; missing ids and non-Component matches
		// are skipped.
		if (!events.isEmpty()) {
			getOnLoadCommands(context).add(new Runnable() {
				
				@Override
				public void run() {
					String elementStr = BasicIDFixer.fix(element.getAttribute("targetid"), context);
					String[] idStrs = elementStr.split("[,;]");
					for (String id : idStrs) {
						Collection<Object> objs = context.getElementsById(id);
						if (objs != null) {
							for (Object obj : objs) {
								if (obj instanceof Component) {
									addEvents(context, events, (Component) obj);
								}
							}					
						}
					}
				}
			});			
		}

		// Never returns components; the element only registers behavior.
		return null;
	}
	
	/**
	 * Create a runnable that runs the script as the body of a zero argument function
	 */
	protected static ScriptRunnable createRunnable(final IStyledElementContext context,
										final Component comp,
										final String script,
										final IScriptFixer scriptFixer,
										final String scriptName) {
		// A null or empty script yields a null runnable, so callers must handle null.
		if (script != null && !script.isEmpty()) {
			return new ScriptRunnable(comp) {
				
				@Override
				public Object run() {
					String fixedScript = script;
					try {
						// Reuses the context's shared scope, creating and storing one on first use
						// so later scripts see the same globals.
						ScriptableObject scope = (ScriptableObject) context.getAttribute(2, "OGScriptScope");
						if (scope == null) {
							scope = new OGScriptScope(context);
							context.putAttribute(1, "OGScriptScope", scope);
						}
						// Each run enters a Rhino context and leaves it in the finally block;
						// standard objects are reinitialized into the shared scope every time.
						Context cx = Context.enter();
						cx.initStandardObjects(scope);
						cx.getWrapFactory().setJavaPrimitiveWrap(false);
						// Exposes the current event, the component and, when the component carries
						// a NamedChoice under "choice", that choice as script globals; they remain
						// in the shared scope after the run.
						scope.put("event", scope, this.event);
						if (this.component instanceof JComponent) {
							Object choice  = ((JComponent) this.component).getClientProperty("choice");
							if (choice instanceof NamedChoice) {
								scope.put("choice", scope, choice);
							}
							scope.put("component", scope, this.component);
						}
						// Applying the fixer on both sides of BasicIDFixer replaces its
						// placeholders whether they appear in the raw or in the id-fixed text.
						if (scriptFixer != null) {
							fixedScript = scriptFixer.fixScript(fixedScript);
						}
						fixedScript = BasicIDFixer.fix(fixedScript, context);
						if (scriptFixer != null) {
							fixedScript = scriptFixer.fixScript(fixedScript);
						}
						// Wrapping the text as a function body lets a script use return to hand
						// back a value, which is how dragvalue supplies the dragged object.
						Function func = cx.compileFunction(scope,
								"function foo(){" + fixedScript + "}", scriptName, 0, null);
						Scriptable myThis = null;
						// thisObj, when set, becomes the script's this, wrapped as a Java object;
						// otherwise null is passed.
						if (this.thisObj != null) {
							myThis = cx.getWrapFactory().wrapAsJavaObject(cx, scope, this.thisObj, this.thisObj.getClass());
						}
						Object output = func.call(cx, scope, myThis, null);
						// Java objects returned by the script are unwrapped so Java callers
						// receive the object itself rather than a Rhino wrapper.
						if (!(output instanceof NativeJavaObject)) {
							return output;
						}
						
						return ((NativeJavaObject) output).unwrap();
														
					} catch(Exception ex) {
						cat.debug("OGScript exception in " + fixedScript, ex);
						DebugInfoFactory.reportException("OGScript exception in " + fixedScript, ex);					
					} finally {
						Context.exit();
					}
					return null;
				}
			};
		}
		return null;
	}
	
	/**
	 * Add drag and drop, and mouse events to a GUI element
	 */
	public static void addEvents(final IStyledElementContext context,
								 Map<String, String> scripts, 
								 final Component component) {

		// onchange is wired only on a JTabbedPane; on other components this key is ignored here.
		if (scripts.containsKey("onchange")) {
			final String script = scripts.get("onchange");
			if (component instanceof JTabbedPane) {
				IScriptFixer fixer = new IScriptFixer() {
					
					@Override
					public String fixScript(String str) {
						// With a second tab titled Setup selected, %selectedIndex% becomes 1 and
						// %selectedName% becomes Setup; with no selection the name is empty.
						str = str.replace("%selectedIndex%", String.valueOf(((JTabbedPane) component).getSelectedIndex()));
						Component selComp = ((JTabbedPane) component).getSelectedComponent();
						String compName = "";
						if (selComp != null) {
							compName = ((JTabbedPane) component).getTitleAt(((JTabbedPane) component).getSelectedIndex());
						}
						str = str.replace("%selectedName%", compName);
						return str;
					}
				};
				final ScriptRunnable scriptRunnable = createRunnable(context, component, script, fixer, "onchange");
				((JTabbedPane) component).addChangeListener(new ChangeListener() {
					
					@Override
					public void stateChanged(ChangeEvent e) {
						// The shared runnable gets the change event and the tab pane as this
						// before each run.
						scriptRunnable.event = e;
						scriptRunnable.thisObj = e.getSource();
						scriptRunnable.run();
					}
				});
			}
		}
		if (scripts.containsKey("onmousedown") ||
			scripts.containsKey("onmouseup") ||
			scripts.containsKey("onclick") ||
			scripts.containsKey("onmousemove") ||
			scripts.containsKey("ondrag") ||
			scripts.containsKey("dragvalue")) {
			// Any mouse or drag key requires a JComponent; for other components this cast throws
			// ClassCastException.
			final JComponent jComp = (JComponent) component;
			final ScriptRunnable mouseDownRunnable = createRunnable(context, component, scripts.get("onmousedown"), null, "onmousedown");
			final ScriptRunnable mouseUpRunnable = createRunnable(context, component, scripts.get("onmouseup"), null, "onmouseup");
			final ScriptRunnable mouseClickRunnable = createRunnable(context, component, scripts.get("onclick"), null, "onclick");
			final ScriptRunnable mouseMoveRunnable = createRunnable(context, component, scripts.get("onmousemove"), null, "onmousemove");
			final ScriptRunnable mouseDragRunnable = createRunnable(context, component, scripts.get("ondrag"), null, "ondrag");
			final ScriptRunnable dragValueRunnable = createRunnable(context, component, scripts.get("dragvalue"), null, "dragvalue");
			// A transfer handler is installed only when there is a dragvalue script; it is keyed
			// to the "dragObject" client property that DragExportRunnable fills.
			if (dragValueRunnable != null) {
				jComp.setTransferHandler(new ClientPropertyTransferHandler("dragObject") {
					private static final long serialVersionUID = -2485371261191973372L;

					@Override
					protected void exportDone(JComponent source, Transferable data, int action) {
						super.exportDone(source, data, action);
						// Clearing dragOverCursor makes the shared motion listener fall back to
						// the default cursor over accepting targets until the next drag sets it
						// again.
						dragOverCursor = null;
						Object evt = source.getClientProperty("sourceEvent");
						// Only DragExportRunnable sets sourceEvent, so the listener removal and
						// closing release happen only for drags it started.
						if (evt instanceof MouseEvent) {
							DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragSourceListener);
							MouseEvent e = (MouseEvent) evt;
							Point location = MouseInfo.getPointerInfo().getLocation();
							Point translated = new Point(location);
							SwingUtilities.convertPointFromScreen(translated, jComp);
							// Posts a release at the pointer's current position, converted to
							// component coordinates, so mouse listeners see the gesture end where
							// the drop happened; modifiers, click count and button come from the
							// original event.
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(
									jComp, MouseEvent.MOUSE_RELEASED,
									System.currentTimeMillis(),
									e.getModifiers(), 
									translated.x, translated.y, location.x, location.y,
									e.getClickCount(), 
									e.isPopupTrigger(),
									e.getButton()));
						}
					}
					
				});
			}
			// The adapter receives every runnable, including null ones, which its runEvent skips.
			final MouseAdapter adapter = new ScriptMouseAdapter(mouseClickRunnable, mouseDownRunnable, mouseUpRunnable, mouseDragRunnable, dragValueRunnable, jComp, mouseMoveRunnable);
			
			component.addMouseListener(adapter);
			component.addMouseMotionListener(adapter);
			component.setFocusable(true);
		}
		
		// ondrop installs a DropTarget that accepts copy actions and hands the dropped data to the
		// script inside a DDEvent.
		if (scripts.containsKey("ondrop")) {
			final ScriptRunnable dropRunnable = createRunnable(context, component, scripts.get("ondrop"), null, "ondrop");
			((JComponent) component).setDropTarget(new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetAdapter() {	
				@Override
				public void drop(final DropTargetDropEvent dtde) {
					// With no drop script, the handler neither accepts nor completes the drop.
					if (dropRunnable != null) {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
						Object retObj = null;
						DataFlavor df = null;
						// Picks the first offered flavor that is a file list, a JVM-local object
						// reference or a serialized Java object, in the order the source lists
						// them.
						for (DataFlavor data: dtde.getCurrentDataFlavors()) {
							if (data.equals(DataFlavor.javaFileListFlavor)) {
								df = data;
								break;
							} else if (data.getMimeType().startsWith("application/x-java-jvm-local-objectref")) {
								df = data;
								break;
							} else if (data.getMimeType().startsWith("application/x-java-serialized-object")) {
								df = data;
								break;
							}
						}
						if (df != null) {
							try {
								retObj = dtde.getTransferable().getTransferData(df);
							} catch (UnsupportedFlavorException e) {
								df = null;
							} catch (IOException e) {
								System.err.println(e.getMessage() + " for mime type: " + df.getMimeType());
								df = null;
							}
						}
						// If nothing was retrieved, including after a failed read, the best text
						// flavor is tried; df is replaced, so a file list that failed to load is
						// not flagged as one.
						if (retObj == null) {
							df = DataFlavor.selectBestTextFlavor(dtde.getTransferable().getTransferDataFlavors());
						}
						if (retObj == null && df != null) {
							try {
								retObj = dtde.getTransferable().getTransferData(df);
							} catch (UnsupportedFlavorException e) {
								e.printStackTrace();
							} catch (IOException e) {
								
							}
						}
						if (retObj != null) {
							// Payloads wrapped in SerializableWrapper are unwrapped so the script
							// receives the carried object.
							if (retObj instanceof SerializableWrapper) {
								retObj = ((SerializableWrapper) retObj).wrapped;
							}
							DDEvent eObj = new DDEvent(dtde.getSource());
							eObj.parentEvent = dtde;
							eObj.x = dtde.getLocation().x;
							eObj.y = dtde.getLocation().y;
							// A file list is handed over as an array, a ConnectionSettings object
							// is flagged, and anything else passes through unchanged.
							if (df != null && df.equals(DataFlavor.javaFileListFlavor) && retObj instanceof Collection) {								
								eObj.isFileList = true;
								eObj.dropData = ((Collection) retObj).toArray();
							} else if (retObj instanceof ConnectionSettings) {
								eObj.isConnectionSettings = true;
								eObj.dropData = retObj;;
							} else {
								eObj.dropData = retObj;
							}
							dropRunnable.event = eObj;
							dropRunnable.run();
						}
						// Reports success only when some data was obtained and passed to the
						// script.
						dtde.dropComplete(retObj != null);
					}
				}
			}, true));
						
		}
	}
	
	public static void addEvents(IStyledElementContext context, Element element, Component component) {
		// The same online and offline filter as in getStyledElement.
		if (element.hasAttribute("use")) {
			String useStr = element.getAttribute("use");
			boolean isOffline = Boolean.TRUE.equals(context.getAttribute("OfflineDevice"));
			if ((isOffline && "online".equals(useStr)) || (!isOffline && "offline".equals(useStr))) {
				return;
			}
		}
		Map<String, String> events = null;
		// Only these eight attributes are recognized; the map is created lazily, so an element
		// with none of them adds nothing.
		for (String attrib : new String[] {"onchange", "onmousedown", "onmouseup", "onclick", 
											"onmousemove", "ondrag", "ondrop", "dragvalue"}) {
			if (element.hasAttribute(attrib)) {
				if (events == null)
					events = new HashMap<String, String>();
				events.put(attrib, element.getAttribute(attrib));
			}
		}
		if (events != null) {
			addEvents(context,  events, component);
		}
	}
	
	
	/**
	 * Get the onLoad commands of the current context, creating the collection if needed
	 */
	protected static Collection<Runnable> getOnLoadCommands(IStyledElementContext context) {
		Collection<Runnable> col;
		// Anything stored under OnLoad that is not a Collection is replaced by a new list.
		Object obj = context.getAttribute("OnLoad");
		if (!(obj instanceof Collection)) {
			col = new LinkedList<Runnable>();
			context.putAttribute(1, "OnLoad", col);
		} else {
			col = (Collection<Runnable>) obj;
		}
		return col;
	}
	
	public static void addOnLoad(final IStyledElementContext context, final String attribValue) {
		// Stores an OGScriptCommands object under OGScriptScope unless the attribute already holds
		// one.
		Object scope = context.getAttribute("OGScriptScope");
		if (!(scope instanceof OGScriptCommands)) {
			context.putAttribute(1, "OGScriptScope", new OGScriptCommands(context));
		}
		Collection<Runnable> col = getOnLoadCommands(context);
		col.add(new Runnable() {

			@Override
			public void run() {
				// The script always runs on the event dispatch thread; when invoked from another
				// thread, the runnable re-queues itself there.
				if (!SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(this);
					return;
				}
				String script = BasicIDFixer.fix(attribValue, context);
				try {
					ScriptableObject scope = (ScriptableObject) context.getAttribute(2, "OGScriptScope");
					if (scope == null) {
						scope = new OGScriptScope(context);
						context.putAttribute(1, "OGScriptScope", scope);
					}
					Context cx = Context.enter();
					cx.initStandardObjects(scope);
					cx.getWrapFactory().setJavaPrimitiveWrap(false);
					// Evaluated as a top-level script rather than a function body, so its
					// declarations land in the shared scope.
					cx.evaluateString(scope, script, "onload", 0, null);
				} catch(Exception ex) {
					cat.debug("OGScript exception in " + script, ex);
					DebugInfoFactory.reportException("OGScript exception in " + script, ex);					
				} finally {
					Context.exit();
				}				
			}
			
		});
	}
	
	/**
	 * Add an onchange command to the current context
	 * @param context
	 * @param owner
	 * @param oid
	 * @param index
	 * @param initialValue
	 * @param attribValue
	 */
	public static void addOnChange(final IParamViewContext context, final IParamListenerOwner owner,
									final int oid, final int index, final Object initialValue,
									final String attribValue) {
		// A null or blank script registers nothing.
		if (attribValue == null || attribValue.trim().length() == 0) {
			return;
		}
		Object scope = context.getAttribute("OGScriptScope");
		if (!(scope instanceof OGScriptCommands)) {
			context.putAttribute(1, "OGScriptScope", new OGScriptCommands(context));
		}
		final ParamListener pl = new OnChangeParamListener(initialValue, oid, index, attribValue, context);
		// Registers removal with the context's cleanup before adding the listener, so closing the
		// context detaches it.
		context.addElementToCleanUp(new IMustBeClosed() {
			
			@Override
			public void close() {
				owner.removeParamListener(pl);				
			}
		});
		owner.addParamListener(pl);
	}

}
