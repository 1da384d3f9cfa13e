/*
 * Embeds a JavaFX web widget in a Swing panel. A JFXPanel fills the panel's centre, and an
 * FXWidgetHelper built from the OGLML element and context does the real work. The helper gets this
 * panel as its IJavaFXHost and hands scenes back through setScene. Every IFXWidget method is
 * forwarded unchanged to the helper, so behaviour such as loading, script calls and configuration
 * lives there.
 */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.awt.BorderLayout;
import java.util.concurrent.ExecutionException;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;

import javax.swing.JPanel;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public class FXWidgetSwing extends JPanel implements IJavaFXHost, IFXWidget {
	private static final long serialVersionUID = 582080606695619804L;
	private FXWidgetHelper widgetHelper;
	private JFXPanel fxPanel;

	/**
	 * The JFXPanel is created and added before the helper exists, because createScene receives
	 * this panel as its host and setScene only forwards to a non-null fxPanel.
	 */
	public FXWidgetSwing(Element iconOGLML, IStyledElementContext iconContext) throws OGLMLException {
		super();
		setLayout(new BorderLayout());
		fxPanel = new JFXPanel();
		add(fxPanel, BorderLayout.CENTER);
		widgetHelper = new FXWidgetHelper(iconOGLML, iconContext);
		widgetHelper.createScene(this);
	}

	@Override
	public WebEngine getEngine() {
		return widgetHelper.getEngine();
	}

	@Override
	public void close() {
		// The JFXPanel leaves the Swing tree before the helper is closed; once the helper reports
		// closed, setScene ignores any scene that arrives late.
		removeAll();
		widgetHelper.close();
	}

	@Override
	public void setScene(Scene scene) {
		// A scene delivered after close is dropped, not attached to the panel that was already
		// removed.
		if (widgetHelper.isClosed()) {
			return;
		}
		if (fxPanel != null) {
			fxPanel.setScene(scene);
		}
	}

	public void setUrl(String url) {
		widgetHelper.setUrl(url);
	}

	@Override
	public void addOnLoad(Function f) {
		widgetHelper.addOnLoad(f);
	}

	@Override
	public void addOnLoad(Scriptable globals, Function f) {
		widgetHelper.addOnLoad(globals, f);
	}

	@Override
	public Object call(String function, Object scope) {
		// Unlike callNoWait below, this returns a value from the helper, so the caller receives
		// the function's result.
		return widgetHelper.call(function, scope);
	}

	@Override
	public void callNoWait(String function, Object scope) {
		widgetHelper.callNoWait(function, scope);
	}

	@Override
	public void runAndWait(Runnable runner) throws InterruptedException, ExecutionException {
		widgetHelper.runAndWait(runner);
	}

	@Override
	public Object callWithCallback(String function, Object scopeObject, Function callback) {
		return widgetHelper.callWithCallback(function, scopeObject, callback);
	}

	@Override
	public Object callWithCallback(String function, Object scopeObject, Function callback, boolean runFirst) {
		return widgetHelper.callWithCallback(function, scopeObject, callback, runFirst);
	}

	@Override
	public boolean isLoaded() {
		return widgetHelper.isLoaded();
	}

	@Override
	public void setContent(String content) {
		widgetHelper.setContent(content);
	}

	@Override
	public Element getConfigOglml() {
		return widgetHelper.getConfigOglml();
	}

	@Override
	public Param<?>[] getConfigParams() {
		return widgetHelper.getConfigParams();
	}

	@Override
	public IStyledElementContext getContext() {
		return widgetHelper.getContext();
	}

	@Override
	public WidgetParamHelper getParamHelper() {
		return widgetHelper.getParamHelper();
	}
}
