/*
 * Contract for a closable, URL-accepting widget that runs script functions inside an embedded web
 * engine. It also registers load callbacks and exposes its OGLML configuration, parameters,
 * context and engine.
 */
package com.tallarix.gear.util;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.util.concurrent.ExecutionException;

import javafx.scene.web.WebEngine;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

public interface IFXWidget extends IUrlAcceptor, IMustBeClosed {
	public void addOnLoad(Function f);

	public void addOnLoad(Scriptable tscope, Function f);

	public Object call(String function, Object scopeObject);

	/**
	 * Returns nothing, unlike call, so a caller cannot read a result from it.
	 */
	public void callNoWait(String function, Object scopeObject);

	/**
	 * The checked exceptions are those of waiting on a task: the wait is interrupted, or the
	 * task's failure is wrapped in an ExecutionException.
	 */
	public void runAndWait(Runnable runner) throws InterruptedException, ExecutionException;

	public Object callWithCallback(String function, Object scopeObject, Function callback);

	public Object callWithCallback(String function, Object scopeObject, Function callback, boolean runFirst);

	public boolean isLoaded();

	public void setContent(String newContent);

	public Element getConfigOglml();

	public Param<?>[] getConfigParams();

	public IStyledElementContext getContext();

	public WidgetParamHelper getParamHelper();

	public WebEngine getEngine();
}
