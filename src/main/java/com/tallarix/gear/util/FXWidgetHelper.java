package com.tallarix.gear.util;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.ContextUtils;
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
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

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
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSSerializer;

public class FXWidgetHelper implements IFXWidget, IMustBeClosed {

	private WebView browser;
	private WebEngine webEngine;
	private SharedMember oglmlApi;
	private WebgetScope scope;
	private JSObject window;
	private JSObject webget;
	private volatile boolean closed;

	public class WebgetScope extends OGScriptScope {
		private static final long serialVersionUID = -7224656820140984733L;

		public WebgetScope(IStyledElementContext context, Element api) {
			super(context);

			Context cx = Context.enter();
			try {
				cx.getWrapFactory().setJavaPrimitiveWrap(false); //hand Java strings/numbers to scripts as JavaScript primitives instead of wrapped Java objects
				String scriptID = BasicIDFixer.fix(api.getAttribute("id"), context); //$NON-NLS-1$
				if ((scriptID != null) && !scriptID.isEmpty())
					scriptID = "Element API: " + scriptID; //$NON-NLS-1$
				else
					scriptID = "Element API"; //$NON-NLS-1$

				Script sc = cx.compileString(XMLUtils.getSimpleTextContent(api),
					scriptID, 1, null);
				sc.exec(cx, this);
			}
			finally {
				Context.exit();
			}
		}

		/**
		 * @see com.tallarix.common.oglml.ogscript.OGScriptScope#getClassName()
		 */
		@Override
		public String getClassName() {
			return "WebgetScope"; //$NON-NLS-1$
		}
	};

	private boolean isLoaded = false;
	private IStyledElementContext context;
	private Element element;
	private WidgetParamHelper helper;
	private LinkedList<Param<?>> configParams;
	private String configOglml = null;

	private boolean debugMode = false;

	private LinkedList<ContextAction> onLoads = null;

	public FXWidgetHelper(Element element, IStyledElementContext context)
			throws OGLMLException {

		this.element = element;
		this.context = context;
		helper = new WidgetParamHelper(element);
		helper.initializeWidget(context, null);
	}

	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Marks the widget closed and shuts down the web engine on the FX thread.
	 */
	@Override
	public void close() {
		if (closed)
			return;
		closed = true;

		if (webEngine == null)
			return;

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				shutdownWidget();
			}
		});
	}

	private void shutdownWidget() {
		if (webEngine == null)
			return;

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

	private ContextAction createAction(Scriptable tObj, final Function function) {
		if (closed)
			return null;

		if (tObj == null)
			tObj = function.getParentScope();
		final Scriptable thisObj = tObj;

		ContextAction action = new ContextAction() {
			@Override
			public Object run(Context cx) {
				Object result = function.call(cx, function, thisObj, new Object[] {
					FXWidgetHelper.this
				});
				if (result instanceof NativeJavaObject)
					result = ((NativeJavaObject) result).unwrap();
				if (Boolean.FALSE.equals(result) && onLoads != null)
					onLoads.remove(this);
				return result;
			}
		};
		return action;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.util.IFXWidget#addOnLoad(org.mozilla.javascript.Function)
	 */
	@Override
	public void addOnLoad(Function function) {
		if (closed)
			return;
		addOnLoad(null, function);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.util.IFXWidget#addOnLoad(org.mozilla.javascript.Scriptable, org.mozilla.javascript.Function)
	 */
	@Override
	public void addOnLoad(Scriptable tObj, Function function) {
		if (closed)
			return;
		ContextAction action = createAction(tObj, function);
		boolean runNow;
		synchronized (this) {
			runNow = isLoaded();
			if (!runNow) {
				if (onLoads == null)
					onLoads = new LinkedList<ContextAction>();
				onLoads.add(action);
			}
		}
		if (runNow)
			ContextFactory.getGlobal().call(action);
	}

	/**
	 * @return the element context
	 */
	@Override
	public IStyledElementContext getContext() {
		return context;
	}

	/**
	 * @return the helper
	 */
	@Override
	public WidgetParamHelper getParamHelper() {
		return helper;
	}

	/**
	 * @return the configParams
	 */
	@Override
	public Param<?>[] getConfigParams() {
		if (configParams == null)
			return new Param[0];
		return configParams.toArray(new Param[configParams.size()]);
	}

	/**
	 * @return the web engine
	 */
	@Override
	public WebEngine getEngine() {
		return webEngine;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.util.IFXWidget#call(java.lang.String, java.lang.Object)
	 */
	@Override
	public Object call(String methodName, Object args) {
		return callWithCallback(methodName, args, null, true);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.util.IFXWidget#callNoWait(java.lang.String, java.lang.Object)
	 */
	@Override
	public void callNoWait(String methodName, Object args) {
		callWithCallback(methodName, args, null, false);
	}

	/**
	 * @param runnable
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 */
	@Override
	public void runAndWait(final Runnable runnable) throws InterruptedException,
		ExecutionException {

		if (closed)
			return;

		final FutureTask<Object> future = new FutureTask<Object>(runnable, null);

		Platform.runLater(future);

		while (!closed && !future.isDone()) {
			try {
				future.get(1000, TimeUnit.MILLISECONDS);
			}
			catch (TimeoutException e) {
				if (closed)
					future.cancel(true);
			}
		}
	}

	/**
	 * Converts a browser-side value into a script value.
	 * @param object the value to convert
	 * @return the converted value
	 */
	public Object unwrapFromJFX(Context ctx, Object object) {

		if (closed)
			return null;

		if (object instanceof Object[]) {
			Object[] src = (Object[]) object;
			Object[] ret = new Object[src.length];
			for (int i = 0; i < src.length; i++)
				ret[i] = unwrapFromJFX(ctx, src[i]);
			return ret;
		}

		if (!(object instanceof JSObject))
			return object;

		JSObject jsObj = (JSObject) object;
		Object str = jsObj.eval("(JSON.stringify(this))");
		if (str == null)
			return null;
		String json = str.toString();
		if ("undefined".equals(json)) //$NON-NLS-1$
			return Undefined.instance;
		Object ret;
		try {
			ret = new JsonParser(ctx, scope).parseValue(json);
		}
		catch (JsonParser.ParseException e) {
			throw Context.reportRuntimeError(e.getMessage());
		}
		if (ret instanceof NativeArray)
			return ((NativeArray) ret).toArray();
		return ret;
	}

	/**
	 * Converts a script value into a browser-side value.
	 * @param object the value to convert
	 * @return the converted value
	 */
	public Object unwrapFromOgScript(Context ctx, Object object) {
		if (object == null || closed)
			return null;

		Object obj = JsonParserUtils.getDefault().unwrap(object);
		String str = JsonParserUtils.getDefault().serializeJSON(obj);
		final JSObject window = this.window;
		if (window == null)
			return null;
		return window.eval("(" + str + ")");
	}

	/**
	 * @param methodName
	 * @param args
	 * @param callback
	 * @return the call result, if already available
	 */
	@Override
	public Object callWithCallback(String methodName, Object args,
		Function callback) {
		return callWithCallback(methodName, args, callback, false);
	}

	/**
	 * @param methodName
	 * @param args
	 * @param callback
	 * @param wait - should we wait for returning?
	 * @return the call result, if already available
	 */
	@Override
	public Object callWithCallback(String methodName, Object args,
		Function callback, boolean wait) {
		if (closed)
			return null;

		final String fName = methodName;

		final AtomicReference<Object> result = new AtomicReference<Object>();

		final Runnable run = new Runnable() {
			@Override
			public void run() {
				if (closed)
					return;
				final JSObject window = FXWidgetHelper.this.window;
				if (window == null)
					return;
				boolean inContext = true;
				Object[] realArgs = null;
				Context cx = Context.getCurrentContext();
				if (cx == null) {
					inContext = false;
					cx = Context.enter();
				}
				cx.getWrapFactory().setJavaPrimitiveWrap(false); //hand Java strings/numbers to scripts as JavaScript primitives instead of wrapped Java objects
				try {
					Object myArgs = unwrapFromOgScript(cx, args);
					if (myArgs instanceof Object[])
						realArgs = (Object[]) myArgs;
					else
						realArgs = new Object[] {
							myArgs
						};

				}
				finally {
					if (!inContext)
						Context.exit();
				}

				result.set(window.call(fName, realArgs));

				if (callback != null) {
					ContextFactory.getGlobal().call(new ContextAction() {
						@Override
						public Object run(Context cx) {
							if (closed)
								return null;
							return callback.call(cx, scope, null, new Object[] {
								result.get()
							});
						}
					});
				}
			}
		};

		if ((callback == null) && wait && !Platform.isFxApplicationThread()) {
			try {
				runAndWait(run);
				return result.get();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		else if (!Platform.isFxApplicationThread())
			Platform.runLater(run);
		else
			run.run();
		return result.get();
	}

	private ChangeListener<Document> debugListener = new ChangeListener<Document>() {
		@Override
		public void changed(ObservableValue<? extends Document> prop,
			Document oldDoc, Document newDoc) {
			FXWidgetHelper.this.checkEnableFirebug();
		}
	};

	private ChangeListener<Worker.State> loadListener = new ChangeListener<Worker.State>() {
		@Override
		public void changed(ObservableValue ov, Worker.State oldState,
			Worker.State newState) {

			disableTextDragAndDrop();

			if (newState == Worker.State.SUCCEEDED) {
				installWebgetAPI();
			}
		}
	};

	/**
	 * 
	 * @param fxPanel
	 */
	public void createScene(IJavaFXHost fxPanel) {

		if (closed)
			return;

		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					createScene(fxPanel);
				}
			});
			return;
		}

		if (context.isClosed())
			return;

		debugMode = "true".equals(BasicIDFixer.fix(element.getAttribute("debug"), //$NON-NLS-1$ //$NON-NLS-2$
			context));

		BorderPane root = new BorderPane();
		Scene scene = new Scene(root, 80, 20);
		parseWebgetAPI(context, element);

		browser = new WebView();
		webEngine = browser.getEngine();

		if (debugMode)
			webEngine.documentProperty().addListener(debugListener);

		if (element.hasAttribute("url")) { //$NON-NLS-1$
			String url = BasicIDFixer.fix(element.getAttribute("url"), context); //$NON-NLS-1$

			IStyledElementContext ctx = getContext();
			try {
				URL urlObj = ContextUtils.getFromPath(ctx, url);
				if (urlObj != null) {
					String fUrl = urlObj.toString();
					webEngine.load(fUrl);
				}
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		else {
			webEngine.loadContent(getElementContent());
		}

		//add the listeners
		webEngine.getLoadWorker().stateProperty().addListener(loadListener);

		root.setCenter(browser);

		fxPanel.setScene(scene);

		disableTextDragAndDrop();
	}

	/**
	 * load the configuration options of the webget into the params bean
	 */
	protected void loadConfigurationOptions() {
		if (webget == null)
			return;

		//call the webget to return the configuration options
		JSObject configurationGetter = (JSObject) webget.call(
			"getConfigOptions");

		if (configurationGetter == null)
			return;

		//turn them to a map
		Object str = configurationGetter.eval("(JSON.stringify(this))");
		if (str == null)
			return;
		Map<String, Object> configurationMap = JsonParserUtils.getDefault()
			.jsonToMap(str.toString());

		configOglml = JsonChannel.stringFromMap(configurationMap, "oglml");

		//create the params
		Map<String, Object> paramsMap = JsonChannel.mapFromMap(configurationMap,
			"params");
		configParams = null;
		if (paramsMap != null)
			try {
				ContextParamOwner owner = ContextParamOwner.getLocalOwner(context);
				for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
					if (!(entry.getValue() instanceof Map))
						continue;
					Param<?> p = JsonDeviceLink.getDefault().deserializeParam(owner,
						(Map) entry.getValue(), null, null, null);
					if (p == null)
						continue;

					if (configParams == null)
						configParams = new LinkedList<Param<?>>();
					configParams.add(p);

					if (owner.getStorageHelper() != null) {
						Object val = owner.getStorageHelper().getStoredValue(p);
						if (val != null)
							try {
								p.setValue(owner, val, Param.UpdateType.Init);
							}
							catch (ParameterEncodingException e) {
								e.printStackTrace();
							}
					}
				}
			}
			catch (OGLMLException | ParameterEncodingException e) {
				e.printStackTrace();
			}
	}

	/**
	 * sendCurrentConfiguration - send the current configuration bean values to the
	 * webget.
	 */
	protected void sendCurrentConfiguration() {
		if (webget == null || closed)
			return;

		Param<?>[] configParams = getConfigParams();

		if (configParams == null || configParams.length <= 0)
			return;

		JSObject jsObj = (JSObject) window.eval("new Object();");
		StringBuffer evalString = new StringBuffer("var myObj = this;\n");
		for (Param<?> p : configParams) {
			evalString.append("myObj[\"" + p.getOid().toString() + "\"] = "
				+ JsonParserUtils.getDefault().serializeJSON(
				p.isArrayParameter() ? p.getValue() : p.getValue(0)) + ";\n");
		}
		jsObj.eval(evalString.toString());
		try {
			webget.call("setConfigValues", jsObj);
		}
		catch (JSException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * install the javascript access for gear into the page.
	 */
	public void installWebgetAPI() {
		if (closed)
			return;
		//create a scripting bridge to the browser - the exposure is
		//controlled by the members we store in the window object.
		Object jsobj = (JSObject) webEngine.executeScript("window");
		window = (JSObject) jsobj;

		if (oglmlApi != null)
			window.setMember("oglml", oglmlApi);

		//make sure we have webget (if it exists)
		Object readyState = webEngine.executeScript("document.readyState");

		if (!"complete".equals(readyState.toString())) {
			isLoaded = false;
			//come back here once the document has finished loading
			StringBuilder sb = new StringBuilder();
			sb.append("window.addEventListener(\"load\", function load(event){\n");
			sb.append(
				"\twindow.removeEventListener(\"load\", load, false); //remove listener, no longer needed\n");
			sb.append("\toglml.installWebgetAPI();\n");
			sb.append("\t},false);\n");
			webEngine.executeScript(sb.toString());
			return;
		}

		jsobj = window.getMember("webget");
		if (jsobj instanceof JSObject) {
			webget = (JSObject) jsobj;
			loadConfigurationOptions();

			//send down the initial config values
			sendCurrentConfiguration();

			try {
				webget.call("dbLoad");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		//also try sending down an onLoad function
		if (oglmlApi != null)
			oglmlApi.call("onLoad", null);

		//counting on SwingUtilities being the Gear swing dispatcher!
		synchronized (this) {
			isLoaded = true;
		}

		if (onLoads != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (Object obj : onLoads.toArray()) {
						if (obj instanceof ContextAction) {
							ContextFactory.getGlobal().call((ContextAction) obj);
						}
					}
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.util.IFXWidget#isLoaded()
	 */
	@Override
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * parse the webget api
	 * @param ctx
	 * @param element
	 */
	public void parseWebgetAPI(IStyledElementContext ctx, Element element) {
		if (closed)
			return;
		//look for an API function
		Element apiElement = null;
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (e.getTagName().toLowerCase().equals("api")) {
					apiElement = e;
					break;
				}
			}
		}

		if (apiElement != null) {
			scope = new WebgetScope(ctx, apiElement);
			oglmlApi = new SharedMember(scope);
		}
	}

	/**
	 * Shared object - this class exposes interesting things to the browser.
	 */
	public class SharedMember {
		/**
		 * Attribute scope.
		 */
		private WebgetScope scope;

		/**
		 * Construct an instance of this class
		 *
		 * @param scope script scope member
		 */
		public SharedMember(WebgetScope scope) {
			this.scope = scope;
		}

		/**
		 * Prints a message and reports it to the debug info, if any.
		 *
		 * @param str
		 */
		public void debug(Object str) {
			System.out.println(str);
			IDebugInfo debug = DebugInfoFactory.getDebugInfo();
			if (debug != null && str != null) {
				debug.reportMessage(str.toString());
			}
		}

		/**
		 * Install the webget API - called from the page once the document has
		 * finished loading.
		 */
		public void installWebgetAPI() {
			if (closed)
				return;
			FXWidgetHelper.this.installWebgetAPI();
		}

		/**
		 * @param method
		 * @param argsObj
		 * @return the call result
		 */
		public Object call(final String method, final Object argsObj) {
			return callWithCallback(method, argsObj, null, true);
		}

		/**
		 * @param method
		 * @param argsObj
		 */
		public void callNoWait(final String method, final Object argsObj) {
			callWithCallback(method, argsObj, null, false);
		}

		/**
		 * @param method
		 * @param argsObj
		 * @param callback
		 * @return the call result, or null when a callback is given
		 */
		public Object callWithCallback(final String method, final Object argsObj,
			final JSObject callback) {
			return callWithCallback(method, argsObj, callback, false);
		}

		/**
		 * @param method
		 * @param argsObj
		 * @param callback
		 * @return the call result, or null when a callback is given
		 */
		public Object callWithCallback(final String method, final Object argsObj,
			final JSObject callback, boolean wait) {
			if (closed)
				return null;

			return ContextFactory.getGlobal().call(new ContextAction() {
				@Override
				public Object run(Context cx) {
					Object[] realArgs = null;
					Object myArgs = unwrapFromJFX(cx, argsObj);
					if (myArgs instanceof Object[])
						realArgs = (Object[]) myArgs;
					else
						realArgs = new Object[] {
							myArgs
						};

					try {
						//see if we have the function
						Object myMethod = ScriptableObject.getProperty(scope, method);
						if (!(myMethod instanceof Function))
							return null;

						if (callback != null) {
							Object result = ((Function) myMethod).call(cx, scope, null,
								realArgs);
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									callback.call("call", null, result);
								}
							});
							return null;
						}
						return ((Function) myMethod).call(cx, scope, null, realArgs);
					}
					catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.util.IFXWidget#setContent(java.lang.String)
	 */
	@Override
	public void setContent(final String html) {
		if (closed)
			return;
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (webEngine != null)
					webEngine.loadContent(html);
			}
		});
	}

	public void setUrl(final String url) {
		if (closed)
			return;
		IStyledElementContext ctx = getContext();
		try {
			URL urlObj = ContextUtils.getFromPath(ctx, url);
			if (urlObj != null) {
				final String fUrl = urlObj.toString();
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						if (webEngine != null)
							webEngine.load(fUrl);
					}
				});
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the configuration OGLML as an element, or null if there is none
	 */
	@Override
	public Element getConfigOglml() {
		if (configOglml == null || configOglml.isEmpty())
			return null;
		if (configOglml != null && !configOglml.startsWith("<?")) {
			configOglml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + configOglml;
		}
		ParserWithInput p = ParserWithInput.getParserWithInput();
		LSInput input = p.createInput(configOglml);
		Document d = p.getParser().parse(input);
		return d.getDocumentElement();
	}

	/**
	 * get the html content from the element's html child
	 */
	private String getElementContent() {
		//look for an html element
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			if (e.getTagName().toLowerCase().equals("html")) {
				String simpleText = BasicIDFixer.fix(XMLUtils.getSimpleTextContent(e),
					context);
				//check for cdata/html tag - this means the content is NOT a document, just a bit
				if (simpleText != null && (e.getAttribute("cdata").toLowerCase().equals("true")
					|| simpleText.trim().startsWith("<"))) {
					simpleText = simpleText.trim();
					if (simpleText.indexOf("<html>") < 0)
						return "<html>" + simpleText + "</html>";
					return simpleText;
				}

				try {
					ParserWithInput dom = ParserWithInput.getParserWithInput();
					LSSerializer ser = dom.createSerializer(false);
					return ser.writeToString(e);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}
		}

		return "<html/>"; //return something blank
	}

	/**
	 * Inject Firebug Lite into the page if it isn't there yet.
	 */
	private void checkEnableFirebug() {
		if (webEngine == null)
			return;
		String evaljs = "if (!document.getElementById('FirebugLite')){\nE = document['createElement' + 'NS'] && document.documentElement.namespaceURI;\nE = E ? document['createElement' + 'NS'](E, 'script') : document['createElement']('script');\nE['setAttribute']('id', 'FirebugLite');\nE['setAttribute']('src', 'https://getfirebug.com/' + 'firebug-lite.js' + '#startOpened=true,showIconWhenHidden=true');\nE['setAttribute']('FirebugLite', '4');\n(document['getElementsByTagName']('head')[0] || document['getElementsByTagName']('body')[0]).appendChild(E);\nE = new Image;\nE['setAttribute']('src', 'https://getfirebug.com/' + '#startOpened=true,showIconWhenHidden=true');\n}"; //$NON-NLS-1$
		webEngine.executeScript(evaljs);
	}

	/**
	 * Disable web drag and drop so there is no Java exception that happens when
	 * dragging text from the WebView.
	 */
	private void disableTextDragAndDrop() {
		if (webEngine != null) { // web engine must not be null
			if (System.getProperty("os.name").toLowerCase().contains("linux")) { // if it is linux
				String scriptToPreventTextDragAndDrop = "" //
					+ "window.addEventListener(\"dragstart\", function(e){\r\n"
					+ "  e.preventDefault();\r\n" + "});";
				webEngine.setJavaScriptEnabled(true); // javascript should be enabled
				webEngine.executeScript(scriptToPreventTextDragAndDrop); // disable text dragging
			}
		}
	}
}
