/*
 * Embeds a JavaFX web page inside a Swing panel and connects the page's JavaScript with a Rhino
 * script scope compiled from the element's api child. The constructor adds a JFXPanel, and
 * createScene then builds the WebView on the FX thread, parses the api tag and loads either the
 * url attribute or inline html content. When a load succeeds, installWebgetAPI exposes a
 * SharedMember as window.oglml, reads configuration from the page's webget object, pushes stored
 * values back and runs load hooks and queued onLoad actions. Values cross the boundary as JSON in
 * both directions, and the volatile closed flag makes every entry point return early once close
 * has run.
 */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.oglml.utils.JsonParserUtils;
import com.tallarix.common.oglml.utils.ParserWithInput;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.device.json.JsonChannel;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSSerializer;

public class FXWidget extends JPanel implements IUrlAcceptor, IMustBeClosed {

	private static final long serialVersionUID = 582080606695619804L;

	private WebView browser;
	private WebEngine webEngine;
	/**
	 * Stays null when the element has no api child, and then the page gets no oglml member.
	 */
	private SharedMember oglmlApi;
	/**
	 * Rhino scope holding the api script's functions; also the parent scope for JSON parsing and
	 * for running callbacks.
	 */
	private WebgetScope scope;
	/**
	 * Page global object, set by installWebgetAPI; until then calls into the page find it null and
	 * return null.
	 */
	private JSObject window;
	private JSObject webget;
	/**
	 * Volatile because it is read from the FX thread, the Swing thread and script threads.
	 */
	private volatile boolean closed;
	/**
	 * Written under the instance lock in installWebgetAPI and read under the same lock in
	 * addOnLoad, so each new action is either queued or run at once.
	 */
	private boolean isLoaded = false;
	private IStyledElementContext context;
	private Element element;
	private WidgetParamHelper helper;

	//config storage //
	private LinkedList<Param<?>> configParams;
	/**
	 * Configuration markup read from the page; getConfigOglml prefixes an XML declaration the
	 * first time it is read.
	 */
	private String configOglml = null;

	private boolean debugMode = false;

	/**
	 * Created lazily by addOnLoad; actions whose function returns false remove themselves after
	 * running.
	 */
	private LinkedList<ContextAction> onLoads = null;

	/**
	 * Each load replaces the document, so the debug script is injected again for every new
	 * document.
	 */
	private ChangeListener<org.w3c.dom.Document> debugListener = new ChangeListener<org.w3c.dom.Document>() {
		@Override
		public void changed(ObservableValue<? extends Document> prop, Document oldDoc, Document newDoc) {
			checkEnableFirebug();
		}
	};

	/**
	 * Reacts only to SUCCEEDED, which arrives on the FX thread, so installWebgetAPI runs there.
	 */
	private ChangeListener<Worker.State> loadListener = new ChangeListener<Worker.State>() {
		@Override
		public void changed(ObservableValue observable, Worker.State state, final Worker.State newState) {
			if (newState == Worker.State.SUCCEEDED) {
				installWebgetAPI();
			}
		}
	};

	/**
	 * createScene only posts work to the FX thread, so webEngine and getEngine stay null until
	 * that task runs.
	 */
	public FXWidget(Element element, IStyledElementContext context) throws OGLMLException {
		this.setLayout(new BorderLayout());
		JFXPanel fxPanel = new JFXPanel();
		add(fxPanel, BorderLayout.CENTER);
		this.element = element;
		this.context = context;
		this.helper = new WidgetParamHelper(element);
		this.helper.initializeWidget(context, null);
		createScene(fxPanel);
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		removeAll();
		if (webEngine == null) {
			return;
		}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				shutdownWidget();
			}
		});
	}
	/**
	 * Listeners are removed before the null content is loaded, so that blank load neither
	 * reinstalls the API nor injects the debug script.
	 */
	private void shutdownWidget() {
		if (webEngine == null) {
			return;
		}
		webEngine.documentProperty().removeListener(debugListener);
		Worker<Void> loadWorker = webEngine.getLoadWorker();
		if (loadWorker != null) {
			loadWorker.stateProperty().removeListener(loadListener);
		}
		webEngine.loadContent(null);
		scope = null;
		webget = null;
		onLoads = null;
		oglmlApi = null;
		helper = null;
	}

	/**
	 * The function is called with this widget as its only argument, and this defaults to the
	 * function's parent scope. A NativeJavaObject result is unwrapped; a result of false removes
	 * the action from onLoads, so it runs once, while any other result keeps it for the next load.
	 */
	private ContextAction createAction(Scriptable tObj, final Function function) {
		if (closed) {
			return null;
		}
		if (tObj == null) {
			tObj = function.getParentScope();
		}
		final Scriptable thisObj = tObj;
		return new ContextAction() {

			@Override
			public Object run(Context cx) {
				Object result = function.call(cx, function, thisObj, new Object[] { FXWidget.this });
				if (result instanceof NativeJavaObject) {
					result = ((NativeJavaObject)result).unwrap();
				}
				if (Boolean.FALSE.equals(result) && onLoads != null) {
					onLoads.remove(this);
				}
				return result;
			}
		};

	}

	public void addOnLoad(Function function) {
		if (closed) {
			return;
		}
		addOnLoad(null,function);
	}

	/**
	 * When the page is already loaded, the action runs immediately on the calling thread through
	 * the global ContextFactory, outside the lock; otherwise it waits for the next
	 * installWebgetAPI.
	 */
	public void addOnLoad(Scriptable tObj,Function function) {
		if (closed) {
			return;
		}
		ContextAction action = createAction(tObj, function);
		boolean runNow;
		synchronized (this) {
			runNow = isLoaded();
			if (!runNow) {
				if (onLoads == null) {
					onLoads = new LinkedList<ContextAction>();
				}
				onLoads.add(action);
			}
		}
		if (runNow) {
			ContextFactory.getGlobal().call(action);
		}
	}
	public IStyledElementContext getContext() {
		return context;
	}
	public WidgetParamHelper getHelper() {
		return helper;
	}
	/**
	 * Returns a new array, empty rather than null when no parameters were configured.
	 */
	public Param<?>[] getConfigParams() {
		if (configParams == null) {
			return new Param<?>[0];
		}
		return configParams.toArray(new Param<?>[configParams.size()]);
	}
	public WebEngine getEngine() {
		return webEngine;
	}
	/**
	 * Blocks until the page function returns, unless called on the FX thread, where it runs
	 * inline.
	 */
	public Object call(String methodName, Object args) {
		return callWithCallback(methodName, args, null, true);
	}

	public void callNoWait(String methodName, Object args) {
		callWithCallback(methodName, args, null, false);
	}

	/**
	 * Posts the runnable to the FX thread and waits in one-second slices, so that setting closed
	 * ends the wait; an exception thrown by the runnable surfaces as ExecutionException.
	 */
	public void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
		if (closed) {
			return;
		}
		FutureTask<Object> future = new FutureTask<Object>(runnable, null);
		Platform.runLater(future);
		while (!closed) {
			if (future.isDone()) {
				return;
			}
			//wait for future to finish, timeout  + check for closed=true
            //   (if closed is made true then we stop waiting and move on...)
			try {
				// When this returns normally the task is done and the next loop pass sees isDone;
				// only a timeout falls through to the closed check.
				future.get(1000L,TimeUnit.MILLISECONDS);
			} catch(TimeoutException e) {
				if (closed) {
					//cancel, just in case
					future.cancel(true);
					return;
				}
			}
		}
	}

	/**
	 * Turns page values into Rhino values: Java arrays are converted element by element, values
	 * that are not JSObjects pass through unchanged, and a JSObject is stringified inside the page
	 * and parsed by Rhino's JsonParser with scope as parent. A JS array therefore ends as a Java
	 * Object[], and a JS object ends as a Rhino object.
	 */
	public Object unwrapFromJFX(Context ctx, Object object) {
		if (closed) {
			return null;
		}
		if (object instanceof Object[]) {
			Object[] src = (Object[])object;
			Object[] ret = new Object[src.length];
			for (int i=0; i < src.length; ++i) {
				ret[i] = unwrapFromJFX(ctx, src[i]);
			}
			return ret;
		}
		if (!(object instanceof JSObject)) {
			return object;
		}
		JSObject jsObj = (JSObject) object;
		Object str = jsObj.eval("(JSON.stringify(this))");
		// JSON.stringify returns undefined rather than a string for values such as functions, and
		// such values become null.
		if (!(str instanceof String)) {
			return null;
		}
		final Object ret;
		try {
			ret = new JsonParser(ctx, scope).parseValue((String) str);
		} catch (JsonParser.ParseException e) {
			e.printStackTrace();
			return null;
		}
		if (ret instanceof NativeArray) {
			final NativeArray arr = (NativeArray)ret;
			return arr.toArray();
		}
		return ret;
	}

	/**
	 * Reverse of unwrapFromJFX: the Rhino value is serialized to JSON and evaluated in the page.
	 * The parentheses make text such as {"a":1} parse as an object expression instead of a block.
	 */
	public Object unwrapFromOgScript(Context ctx, Object object) {
		if (object == null) {
			return null;
		}
		if (closed) {
			return null;
		}
		String str = JsonParserUtils.getDefault().serializeJSON(JsonParserUtils.getDefault().unwrap(object));
		JSObject window = this.window;
		if (window == null) {
			return null;
		}
		return window.eval("(" + str + ")");
	}

	public Object callWithCallback(String methodName, final Object args, final Function callback) {
		return callWithCallback(methodName, args, callback, false);
	}

	/**
	 * The work always runs on the FX thread. Off that thread with wait set and no callback, it
	 * blocks via runAndWait and returns the page result; otherwise it posts the work and returns
	 * whatever result holds at that moment, which is null unless the task has already run. On the
	 * FX thread it runs inline and returns the result directly.
	 */
	public Object callWithCallback(String methodName, final Object args, final Function callback, boolean wait) {
		if (closed) {
			return null;
		}
		final String fName = methodName;
		final AtomicReference<Object> result = new AtomicReference<>();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				if (closed) {
					return;
				}
				JSObject window = FXWidget.this.window;
				if (window == null) {
					return;
				}
				boolean inContext = true;
				Object[] realArgs = null;
				// A Rhino context is entered only if none is active, and it is exited only in that
				// case, so a caller already inside Rhino keeps its context.
				Context cx = Context.getCurrentContext();
				if (cx == null) {
					inContext = false;
					cx = Context.enter();
				}
				// Makes strings and numbers reach scripts as JS primitives rather than wrapped
				// Java objects.
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				try {
					Object myArgs = unwrapFromOgScript(cx,args);
					// An Object[] becomes the argument list; any other value becomes the single
					// argument.
					if (myArgs instanceof Object[]) {
						realArgs = (Object[])myArgs;
					} else {
						realArgs = new Object[] { myArgs };
					}
				} finally {
					if (!inContext) {
						Context.exit();
					}
				}
				result.set(window.call(fName, realArgs));
				if (callback != null) {
					// The callback receives the page result as its only argument, with scope as
					// scope and no this object.
					ContextFactory.getGlobal().call(new ContextAction() {
						@Override
						public Object run(Context cx) {
							if (closed) {
								return null;
							}
							return callback.call(cx, scope, null, new Object[] { result.get() });
						}
					});
				}
			}
		};
		if (callback == null && wait && !Platform.isFxApplicationThread()) {
			try {
				runAndWait(run);
				return result.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else if (!Platform.isFxApplicationThread()) {
			Platform.runLater(run);
		} else {
			run.run();
		}

		return result.get();
	}

	/**
	 * Returns null when no markup was configured; otherwise the stored string is parsed on every
	 * call and its root element returned.
	 */
	public Element getConfigOglml() {
		if (configOglml == null || configOglml.isEmpty()) {
			return null;
		}
		// Stored back with the prefix, so later calls skip this step.
		if (configOglml != null && ! configOglml.startsWith("<?")) {
			configOglml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +configOglml;
		}
		ParserWithInput p = ParserWithInput.getParserWithInput();
		LSInput input = p.createInput(configOglml);
		org.w3c.dom.Document d = p.getParser().parse(input);
		return d.getDocumentElement();
	}

	/**
	 * Uses the first child element named html, in any case. Text that starts with "<", or that has
	 * cdata="true", is taken as markup, while other content is serialized as XML. A missing html
	 * child yields an empty "<html/>" page.
	 */
	private String getElementContent() {
		NodeList nl = element.getChildNodes();
		for (int i=0; i < nl.getLength(); ++i) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				if (e.getTagName().toLowerCase().equals("html")) {
					String simpleText = BasicIDFixer.fix(XMLUtils.getSimpleTextContent(e),context);
					if ((simpleText != null && e.getAttribute("cdata").toLowerCase().equals("true"))
						|| (simpleText != null && simpleText.trim().startsWith("<"))) {
						simpleText = simpleText.trim();
						// For example "<div>hi</div>" is returned as "<html><div>hi</div></html>",
						// while text already containing "<html>" is returned trimmed as it is.
						if (simpleText.indexOf("<html>") < 0) {
							// FX only wants to display the contents of an HTML tag
							// TODO: consider checking for closing /html & removing it if found.
							return "<html>"+simpleText+"</html>";
						} else {
							return simpleText;
						}
					} else {
						try {
							ParserWithInput dom = ParserWithInput.getParserWithInput();
							LSSerializer ser = dom.createSerializer(false);
							return ser.writeToString(e);
						} catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}
					}
				}
			}
		}
		return "<html/>";
	}

	/**
	 * Adds a debugging script element only if no element with that id exists yet, so repeated
	 * document events don't add duplicates.
	 */
	private void checkEnableFirebug() {
		if (webEngine == null) {
			return;
		}
		webEngine.executeScript(
				"if (!document.getElementById('FirebugLite')){\n" +
						"E = document['createElement' + 'NS'] && document.documentElement.namespaceURI;\n" +
						"E = E ? document['createElement' + 'NS'](E, 'script') : document['createElement']('script');\n" +
						"E['setAttribute']('id', 'FirebugLite');\n" +
						"E['setAttribute']('src', 'https://getfirebug.com/' + 'firebug-lite.js' + '#startOpened=true,showIconWhenHidden=true');\n" +
						"E['setAttribute']('FirebugLite', '4');\n" +
						"(document['getElementsByTagName']('head')[0] || document['getElementsByTagName']('body')[0]).appendChild(E);\n" +
						"E = new Image;\n" +
						"E['setAttribute']('src', 'https://getfirebug.com/' + '#startOpened=true,showIconWhenHidden=true');\n" +
						"}");
	}

	private void createScene(final JFXPanel fxPanel) {
		if (closed) {
			return;
		}
		// The WebView, engine and scene are created on the FX thread, as JavaFX requires.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (context.isClosed()) {
					return;
				}
				// Debug mode needs the attribute to be exactly "true" after fixing; other values,
				// including "TRUE", leave it off.
				debugMode = "true".equals(BasicIDFixer.fix(element.getAttribute("debug"), context));

				BorderPane root = new BorderPane();
				Scene scene = new Scene(root, 80, 20);

				//parses the api tag and creates the script scope
				parseWebgetAPI(context, element);

				browser = new WebView();
				webEngine = browser.getEngine();
				if (debugMode) {
					webEngine.documentProperty().addListener(debugListener);
				}

				// A url attribute takes precedence over inline html; it is resolved against the
				// context, and a null or malformed result leaves the engine without a page.
				if (element.hasAttribute("url")) {
					final String url = BasicIDFixer.fix(element.getAttribute("url"),context);
					IStyledElementContext ctx = getContext();
					try {
						URL urlObj = ContextUtils.getFromPath(ctx, url);
						if (urlObj != null) {
							final String fUrl = urlObj.toString();
							webEngine.load(fUrl);
						}
					} catch (MalformedURLException ex) {
						ex.printStackTrace();
					}
				} else {
					webEngine.loadContent(getElementContent());
				}
				webEngine.getLoadWorker().stateProperty().addListener(loadListener);

				root.setCenter(browser);

				fxPanel.setScene(scene);
			}
		});
	}

	/**
	 * This basic load will load in the oglml and create the widget params
	 */
	protected void loadConfigurationOptions() {
		if (webget == null) {
			return;
		}
		JSObject configurationGetter = (JSObject)webget.call("getConfigOptions");
		if (configurationGetter != null) {
			Object str = configurationGetter.eval("(JSON.stringify(this))");
			if (str != null) {
				Map<String,Object> configurationMap = JsonParserUtils.getDefault().jsonToMap(str.toString());
				configOglml = JsonChannel.stringFromMap(configurationMap, "oglml");
				Map<String,Object> paramsMap = JsonChannel.mapFromMap(configurationMap,"params");
				configParams = null;
				if (paramsMap != null) {
					try {
						ContextParamOwner owner = ContextParamOwner.getLocalOwner(context);
						Param<?> p;
						for (Map.Entry<String, Object> s : paramsMap.entrySet()) {
							if (s.getValue() instanceof Map) {
								p = JsonDeviceLink.getDefault().deserializeParam(owner, (Map<String, Object>)s.getValue(), null, null, null);
								if (p != null) {
									if (configParams == null) {
										configParams = new LinkedList<Param<?>>();
									}
									configParams.add(p);
									if (owner.getStorageHelper() != null) {
										Object val = owner.getStorageHelper().getStoredValue(p);
										if (val != null) {
											try {
												p.setValue(owner, val, Param.UpdateType.Init);
											} catch (ParameterEncodingException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}catch(OGLMLException | ParameterEncodingException e)
					{e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds a script that assigns each parameter's JSON value under its oid key on a fresh page
	 * object, then passes that object to webget.setConfigValues. For example, a parameter with oid
	 * gain and value 5 adds myObj["gain"] = 5; array parameters send the whole value, others only
	 * element 0.
	 */
	protected void sendCurrentConfiguration() {
		if (webget == null || closed) {
			return;
		}
		Param<?>[] configParams = getConfigParams();
		if (configParams == null || configParams.length <= 0) {
			return;
		}

		JSObject jsObj = (JSObject) window.eval("new Object();");
		StringBuffer evalString = new StringBuffer();
		evalString = evalString.append("var myObj = this;\n");

		for(Param<?> p : configParams)
		{
			evalString = evalString.append(
					new StringBuilder("myObj[\"")
							.append(p.getOid().toString())
							.append("\"] = ")
							.append(JsonParserUtils.getDefault().serializeJSON(p.isArrayParameter() ? p.getValue() : p.getValue(0)))
							.append(";\n").toString());
		}


		// eval on a JSObject runs with this bound to that object, which is why the script starts
		// with myObj = this.
		jsObj.eval(evalString.toString());
		try {
			webget.call("setConfigValues", jsObj);
		}catch (JSException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on each successful load. If the document is not yet complete, it defers itself through
	 * a one-shot window load listener that calls oglml.installWebgetAPI, which reaches this method
	 * again through SharedMember.
	 */
	public void installWebgetAPI() {
		if (closed) {
			return;
		}
		Object jsobj = (JSObject)webEngine.executeScript("window");
		window = (JSObject) jsobj;
		if (oglmlApi != null) {
			window.setMember("oglml", oglmlApi);
		}
		Object readyState = webEngine.executeScript("document.readyState");
		if (!"complete".equals(readyState.toString())) {
			isLoaded = false;
			StringBuilder sb = new StringBuilder();
			sb.append("window.addEventListener(\"load\", function load(event){\n");
			sb.append("\twindow.removeEventListener(\"load\", load, false); //remove listener, no longer needed\n");
			sb.append("\toglml.installWebgetAPI();\n");
			sb.append("\t},false);\n");
			webEngine.executeScript(sb.toString());
			return;
		}
		// The page's webget object is optional; without it, configuration exchange and dbLoad are
		// skipped, but onLoad and queued actions still run.
		jsobj = window.getMember("webget");
		if (jsobj instanceof JSObject) {
			webget = (JSObject) jsobj;

			loadConfigurationOptions();
			sendCurrentConfiguration();

			//call op load for the dbWidget.
			try {
				webget.call("dbLoad");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (oglmlApi != null) {
			// Calls the api script's onLoad function, if it defines one, synchronously in a Rhino
			// context.
			oglmlApi.call("onLoad", null);
		}
		synchronized (this) {
			isLoaded = true;
		}
		if (onLoads != null) {
			// Queued actions run later on the Swing thread, over a snapshot, because an action
			// that returns false removes itself from onLoads during the loop.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (Object obj : onLoads.toArray()) {
						if (obj instanceof ContextAction) {
							ContextFactory.getGlobal().call((ContextAction)obj);
						}
					}
				}
			});
		}
	}
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * Only the first child element named api, in any case, is used; without one, scope and
	 * oglmlApi stay unchanged.
	 */
	public void parseWebgetAPI(IStyledElementContext ctx, Element element) {
		if (closed) {
			return;
		}
		Element apiElement = null;
		NodeList nl = element.getChildNodes();
		for (int i=0; i < nl.getLength(); ++i) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;
				if (e.getTagName().toLowerCase().equals("api")) {
					apiElement = e;
					break;
				}
			}
		}
		if (apiElement != null) {
			//create scope ***create api obj with scope wrapped...
			scope = new WebgetScope(ctx,apiElement);
			oglmlApi = new SharedMember(scope);
		}
	}

	/**
	 * Placed on the page as window.oglml, so page scripts call these public methods directly.
	 */
	public class SharedMember {

		private WebgetScope scope;

		public SharedMember(WebgetScope scope) {
			this.scope = scope;
		}

		/**
		 * Always printed to standard output; also forwarded to the debug sink when one exists and
		 * the value is not null.
		 */
		public void debug(Object str) {
			System.out.println(str);
			IDebugInfo debug = DebugInfoFactory.getDebugInfo();
			if (debug != null && str != null) {
				debug.reportMessage(str.toString());
			}
		}
		public void installWebgetAPI() {
			if (closed) {
				return;
			}
			FXWidget.this.installWebgetAPI();
		}
		public Object call(final String method, final Object argsObj) {
			return callWithCallback(method, argsObj, null, true);
		}
		public void callNoWait(final String method, final Object argsObj) {
			callWithCallback(method, argsObj, null, false);
		}
		public Object callWithCallback(final String method, final Object argsObj, final JSObject callback) {
			return callWithCallback(method, argsObj, callback, false);
		}
		/**
		 * Page arguments are converted to Rhino values and the named scope property is called with
		 * scope as scope and no this object; a missing or non-function property gives null. With a
		 * callback, the call still runs synchronously, but its result is delivered by a task
		 * posted to the FX thread that invokes callback.call("call", null, result), and this
		 * method returns null.
		 */
		public Object callWithCallback(final String method, final Object argsObj, final JSObject callback, boolean wait) {
			if (closed) {
				return null;
			}
			return ContextFactory.getGlobal().call(new ContextAction() {

				@Override
				public Object run(Context cx) {
					Object[] realArgs = null;

					Object myArgs = unwrapFromJFX(cx, argsObj);
					if (myArgs instanceof Object[]) {
						realArgs = (Object[])myArgs;
					} else {
						realArgs = new Object[] { myArgs };
					}
					try {
						final Object myMethod = ScriptableObject.getProperty(scope, method);
						if (!(myMethod instanceof Function)) {
							return null;
						}
						if (callback != null) {
							final Object result = ((Function)myMethod).call(cx, scope, null, realArgs);
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									callback.call("call",null,result);
								}
							});
							return null;
						}
						return ((Function)myMethod).call(cx, scope, null, realArgs);
					}catch(Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			});
		}
	}

	/**
	 * The api text is compiled and run once, at construction, with this scope as the global, so
	 * the functions it defines become properties that SharedMember looks up by name.
	 */
	public class WebgetScope extends OGScriptScope {

		private static final long serialVersionUID = -7224656820140984733L;

		public WebgetScope(IStyledElementContext context, Element api) {
			super(context);
			Context.enter();
			try {
				Context cx = Context.getCurrentContext();
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				String scriptID = BasicIDFixer.fix(api.getAttribute("id"), context);
				if (scriptID != null && !scriptID.isEmpty()) {
					// The name appears in Rhino error messages, for example "Element API: knob"
					// for an api tag with id knob.
					scriptID = "Element API: "+scriptID;
				} else {
					scriptID = "Element API";
				}
				Script sc = cx.compileString(XMLUtils.getSimpleTextContent(api), scriptID, 1, null);
				sc.exec(cx, this);
			} finally {
				Context.exit();
			}
		}

		@Override
		public String getClassName() {
			return "WebgetScope";
		}
	};

	/**
	 * Ignored when the engine doesn't exist yet; a successful load reinstalls the API through
	 * loadListener.
	 */
	public void setContent(final String html) {
		if (closed) {
			return;
		}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (webEngine != null) {
					webEngine.loadContent(html);
				}
			}
		});
	}

	@Override
	public void setUrl(final String url) {
		if (closed) {
			return;
		}
		IStyledElementContext ctx = getContext();
		try {
			URL urlObj = ContextUtils.getFromPath(ctx, url);
			if (urlObj != null) {
				final String fUrl = urlObj.toString();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (webEngine != null) {
							webEngine.load(fUrl);
						}
					}
				});
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	}
}
