package com.tallarix.gear.ogscript;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.oglml.ogscript.editing.FunctionInformation;
import com.tallarix.common.oglml.ogscript.editing.ScriptInfo;
import com.tallarix.common.oglml.utils.JsonParserUtils;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.dashlight.ParamEditor;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.sub.ContextSubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionRequest;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.CommandTable;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParamParent;
import com.tallarix.gear.style.elementfactories.ConstraintElementFactory;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;
import com.tallarix.gear.style.elementfactories.Widget;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.IDelayedCommitEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Javascript methods to access and alter Parameter values.
 */
public class ParamScriptCommands {

	private IStyledElementContext context;
	private static Logger logger = LoggerFactory.getLogger(ParamScriptCommands.class);
	/**
	 * Create a set of params in a context.
	 * 
	 * @param context
	 *            the context to use.
	 */
	public ParamScriptCommands(IStyledElementContext context) {
		this.context = context;
		// Parameters are resolved through the source that is current when this object is
		// constructed.
		this.paramSource = DefaultParamSource.getParamSource();
	}
	
	private IParamSource paramSource;
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();
	
	/**
	 * Create a Command from the definition that might be reference in the ogScript file.
	 * @param commandID	The command name
	 * @param f			the function in the ogScript file that implements the command
	 * @return false
	 * @throws OGLMLException	on any error
	 */
	public boolean createCommand(String commandID, Function f) throws OGLMLException {
		return createCommand(commandID, f, null);
	}

	/**
	 * Create a Command from the definition that might be reference in the ogScript file.
	 * @param commandID				The command name
	 * @param f						the function in the ogScript file that implements the command
	 * @param argument_constraints	Constraint Objects (or Javascript arrays of choices) for the command arguments
	 * @return false
	 * @throws OGLMLException	on any error
	 */
	public boolean createCommand(String commandID, Function f, 
			Object[]argument_constraints) throws OGLMLException {
		// A command is registered only when the script scope defines a function named commandID.
		// The method returns false on every path, including success.
		ScriptInfo si = new ScriptInfo(f.getParentScope());
		FunctionInformation fi = si.getFunctionInformation(commandID);
		if (fi != null) {
			Device d = contextMatcher.getDevice(context);
			if (d == null)
				return false;
			
			CommandTable ct = d.getCommands();
			// The device's command table is created on first use and shared by every later command
			// on that device.
			if (ct == null) {
				ct = new CommandTable(d, new ContextParamOwner(context, d));
				d.setCommandTable(ct);
			}
			
			Param<?> p = null;
			
			String[] args = fi.getArguments();
			// A function with parameters becomes a struct parameter with one sub-parameter per
			// argument name. A function without parameters becomes a single string parameter.
			if (args != null && args.length > 0) {
				//ParamStruct
				p = new ParamStruct(ct, commandID, OIDUtils.getFrom(commandID), 
						Param.ACCESS_WRITE, Param.PARAM_MAP_PARAM, Param.WIDGET_DEFAULT, null);
				if (argument_constraints != null && argument_constraints.length > 0) {
					SubParamParent subParam = new SubParamParent((ParamStruct)p);
					for (int i=0; i < args.length; i++) {
						Param<?> createdParam = null;
						// Arguments beyond the end of argument_constraints, or with an
						// unrecognised constraint type, fall back to an unconstrained string
						// defaulting to "".
						if (argument_constraints.length > i) {
							Object constraint = argument_constraints[i];
							// A plain script array of choices is turned into a string-to-string
							// choice constraint before the type checks below.
							if (constraint instanceof NativeArray) {
								constraint = createStringStringChoiceConstraint(constraint);
							}
							if (constraint instanceof ConstraintIntChoice) {
								// Choice constraints must hold at least one choice, because the
								// first choice is used as the argument's default. Range
								// constraints use their minimum as the default.
								int def = ((ConstraintIntChoice)constraint).getChoices()[0].getValue();							
								createdParam = new ParamInt(p.getParamOwner(), args[i],
										OIDUtils.getFrom(p.getOid()+"."+args[i]), Param.ACCESS_WRITE, Param.INT32_PARAM, ParamNumber.WIDGET_COMBO_BOX,
										new Number[] {def}, 0, (ConstraintIntChoice)constraint);
							} else if (constraint instanceof ConstraintIntRange) {
								int def = ((ConstraintIntRange)constraint).getMinval().intValue();
								createdParam = new ParamInt(p.getParamOwner(), args[i],
										OIDUtils.getFrom(p.getOid()+"."+args[i]), Param.ACCESS_WRITE, Param.INT32_PARAM, 7,
										new Number[] {def}, 0, (ConstraintIntRange)constraint);
							} else if (constraint instanceof ConstraintFloatRange) {
								float def = ((ConstraintFloatRange)constraint).getMinval().floatValue();
								createdParam = new ParamFloat(p.getParamOwner(), args[i],
										OIDUtils.getFrom(p.getOid()+"."+args[i]), 1, 4, 7,
										new Number[] {def}, ((ConstraintFloatRange)constraint).getRealPrecision(), (ConstraintFloatRange)constraint);
							} else if (constraint instanceof ConstraintStringChoice) {
								String def = ((ConstraintStringChoice)constraint).getChoices()[0];
								createdParam = new ParamString(p.getParamOwner(), args[i],
										OIDUtils.getFrom(p.getOid()+"."+args[i]), Param.ACCESS_WRITE, Param.STRING_PARAM, 3,
										new String[] {def}, 0,0, (ConstraintStringChoice)constraint);
							} else if (constraint instanceof ConstraintStringStringChoice) {
								String def = ((ConstraintStringStringChoice)constraint).getChoices()[0].getValueString();
								createdParam = new ParamString(p.getParamOwner(), args[i],
										OIDUtils.getFrom(p.getOid()+"."+args[i]), Param.ACCESS_WRITE, Param.STRING_PARAM, 3,
										new String[] {def}, 0,0, (ConstraintStringStringChoice)constraint);
							}
						}
						if (createdParam == null) {
							createdParam = new ParamString(p.getParamOwner(), args[i],
									OIDUtils.getFrom(p.getOid()+"."+args[i]), Param.ACCESS_WRITE, Param.STRING_PARAM, ParamString.WIDGET_TEXT_ENTRY,
									new String[] {""}, 0,0);
						}
						subParam.putParam(args[i], createdParam);
					}
					try {
						p.setValue(ct, new ISubParamParent[] {subParam}, Param.UpdateType.Init);
					} catch (ParameterEncodingException e) {} //This shouldn't happen
				} else {
					//Set up the new Param
					Map<String, Object> subOIDs = new LinkedHashMap<String, Object>();
					for (String arg:args) {
						subOIDs.put(arg, "");
					}
					try {
						p.setValue(ct, subOIDs, Param.UpdateType.Init);
					} catch (ParameterEncodingException e) {} //This shouldn't happen
				}
			} else {
				p = new ParamString(ct, commandID, OIDUtils.getFrom(commandID), 
						Param.ACCESS_WRITE, Param.STRING_PARAM, Param.WIDGET_DEFAULT, new String[] {""}, Integer.MAX_VALUE, 0, null);
			}
			// Boolean.TRUE.equals treats a null return flag as false, so only functions known to
			// return a value get a callback.
			p.putClientProperty("CmdCallback", Boolean.TRUE.equals(fi.getHasReturn()));
			// These client properties are how the command parameter is later tied back to its
			// script function.
			p.putClientProperty("COMMAND_FUNCTION", f);
			p.putClientProperty("FUNCTION_INFORMATION", fi);
			d.putCommand(p);
		}
		
		return false;
	}
	
	/**
	 * Execute a command in a context
	 * @param commandID		the commandID to execute
	 * @param args			the agument to send with the command
	 * @param callback		the callback function in the ogScript
	 * @throws OGLMLException on any device error
	 */
	public void executeCommand(String commandID, Object args, Function callback) throws OGLMLException {
		this.executeCommand(null, commandID, args, callback);
	}
	
	/**
	 * Execute a command in a context
	 * @param contextID		the id of the context (used to find the context and device) 
	 * 		if null or empty then the current context is used
	 * @param commandID		the commandID to execute
	 * @param args			the agument to send with the command
	 * @param callback		the callback function in the ogScript
	 * @throws OGLMLException on any device error
	 */
	public void executeCommand(String contextID, String commandID, Object args, Function callback) throws OGLMLException {
		IStyledElementContext devCtx = context;
		// A null or empty contextID means this object's own context.
		if (contextID != null && !contextID.isEmpty()) {
			devCtx = this.getDeviceContext(contextID); 
		}
		final Device d = contextMatcher.getDevice(devCtx);
		// With no device the call returns without ever invoking the callback.
		if (d == null)
			return;
		
		Command c = d.createCommand(OIDUtils.getFrom(commandID));
		ICommandResponseListener crl = null;
		if (callback != null) {
			crl = new ICommandResponseListener() {
				private ScriptableObject scope = null;
				
				@Override
				public void responseRecieved(Command c, boolean success, Object result) {
		        	Context cx = Context.enter();
		        	if (scope == null) {
		        		// The callback scope is built from this object's context even when
		        		// contextID selected another device context.
		        		scope = new SimpleSubScope(context); 
		        	}
		        	// Java primitive wrapping is turned off so that strings, numbers and booleans
		        	// reach the script as JavaScript primitives rather than wrapped Java objects.
		        	cx.getWrapFactory().setJavaPrimitiveWrap(false);
		        	try {
		        		result = JsonParserUtils.getDefault().wrap(result, scope);
		        		// The script receives (success, result, commandID, args), with result
		        		// converted to a script object.
		        		callback.call(cx, scope, null,
			        		new Object[] {success, result, commandID, args});
		        	} finally {
		        		Context.exit();
		        	}
				}
			};
		}
		if (c != null) {
			// A command that does not declare a callback never gets a listener, so the script
			// callback is not called even when one was passed.
			if (!c.hasCallback()) {
				crl = null;
			}
			if (args != null) {
				Object argsObj = JsonParserUtils.getDefault().unwrap(args);
				if (argsObj instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> argsMap = (Map<String, Object>)argsObj;
					c.setValues(argsMap);
				} else if (argsObj instanceof Object[]) {
					Object[] argsValues = (Object[])argsObj;
					String[] argKeys = c.getArgumentKeys();
					// Positional arguments are applied only when their count matches the command's
					// argument keys exactly. Otherwise they are dropped without any error and the
					// command still executes.
					if (argKeys != null && argKeys.length == argsValues.length) {
						for (int i=0; i < argKeys.length; i++) {
							c.setValue(argKeys[i], argsValues[i]);
						}
					}
				} else {
					String[] argKeys = c.getArgumentKeys();
					// A single non-array, non-map value is accepted only for commands with exactly
					// one argument.
					if (argKeys != null && argKeys.length == 1) {
						c.setValue(argKeys[0], argsObj);
					}
				}
			}
			c.execute(crl);
		} else {
			// An unknown command still reports failure to the script, but on the Swing event
			// thread after this call returns. This way the callback never runs re-entrantly inside
			// executeCommand. crl is non-null here only when callback is.
			if (callback != null && crl != null) {
				final ICommandResponseListener fcrl = crl; //SwingUtilities.invokeLater needs final objects.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fcrl.responseRecieved(null, false, null);
					}});
			}
		}
	}

	/**
	 * Create a MultiSetScriptable that will group Parameter changes to simulate a connected Ascii/Binary connection.
	 * @param contextID	the context ID to use to fetch objects from the device
	 * @return 	the MultiSetScriptable to invoke later methods
	 */
	public MultiSetScriptable createMultiSet(String contextID) {
		IStyledElementContext dc = this.getDeviceContext(contextID);
		if (dc != null)
			return new MultiSetScriptable(dc);
		
		// null means no device context matched contextID.
		return null;
	}

	/**
	 * Create a MultiSetScriptable that will group Parameter changes to simulate a connected Ascii/Binary connection.
	 * @return 	the MultiSetScriptable to invoke later methods
	 */
	public MultiSetScriptable createMultiSet() {
		return new MultiSetScriptable(this.context);
	}
	
	/**
	 * Retrieve an object that matches the Device context for a contextID
	 * @param contextID	the id of the context
	 * @return the device context, or null if not found
	 */
	protected IProductRootContext getDeviceContext(String contextID) {
		// Device contexts are looked up as roots of the "opengear" kind, starting from this
		// context.
		ContextMatcher contextMatcher = new ContextMatcher("opengear");
		return contextMatcher.getRoot(context, contextID);
	}

	/**
	 * Identify whether channel parameters should get channel data whenever they come from the device
	 * @param oid the parameter to check
	 * @return true if the parameter should get all data passed to it
	 */
	public boolean getStream(Object oid) {
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			// The stream flag is on unless it was explicitly set to FALSE, so an unset property
			// counts as streaming.
			return !Boolean.FALSE.equals(p.getClientProperty("stream"));
		}
		return false;
	}

	/**
	 * Set whether channel parameters should get channel data whenever they come from the device
	 * @param oid the parameter to check
	 * @param stream true if the parameter should get all data passed to it, false if it can be unsubscribed
	 */
	public void setStream(Object oid, Boolean stream) {
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			p.putClientProperty("stream", stream);
		}
	}
	
	/**
	 * Get the element count for the parameter
	 * @param oid	the parameter id
	 * @return the element count
	 */
	public int getElementCount(Object oid) {
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			return p.getElementCount();
		}
		// -1 means the parameter was not found, which keeps it distinct from a real count.
		return -1;
	}

	/**
	 * Set the base path of an Item or Widget
	 * @param containerID	the elementID of the object to change
	 * @param baseOID		the new basepath to use
	 * @return	true if successful
	 */
	public boolean setBaseOid(String containerID, String baseOID) {
		boolean retVal = false;
		Collection<Object> ret = context.getElementsById(containerID);
		if (ret != null) {
			for (Object obj:ret) {
				// Updating a Widget does not set the return value. Only a component whose
				// populated context was updated counts as success.
				if (obj instanceof Widget) {
					((Widget)obj).setBaseOid(baseOID);
				} else if (obj instanceof JComponent) {
					JComponent comp = (JComponent)obj;
					Object ctx = comp.getClientProperty("populatedContext");
					if (ctx instanceof IStyledElementContext) {
						((IStyledElementContext)ctx).putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "baseOID", baseOID, true);
						retVal = true;
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Retrieve a GUI element that implements the ParamEditor linked to the viewID.
	 * This method will retrieve the IDelayedCommitEditor that is inside a GUI element. This method
	 * can be used to find out if the IDelayedCommitEditor has local changes that it wants to send to the device.
	 * If the element does not exist or if the element does not have a ParamEditor with an IDelayedCommitEditor Object then this method will
	 * return null. Otherwise it will return the IDelayedCommitEditor Object.
	 * @param viewID		the id of the GUI element to find IDelayedCommitEditor Object
	 * @return the IDelayedCommitEditor object to return changed
	 */
	public IDelayedCommitEditor getDelayedParamEditor(String viewID) {
		Collection<Object> col = context.getElementsById(viewID);
		if (col != null) {
			for (Object obj:col) {
				if (obj instanceof JScrollPane) {
					obj = ((JScrollPane)obj).getViewport().getView();
				}
				if (obj instanceof JComponent) {
					Object pView = ((JComponent)obj).getClientProperty("DataView");
					if (pView instanceof ParamEditor) {
						EntryField<?> ef = ((ParamEditor)pView).getEntryField();
						if (ef instanceof IDelayedCommitEditor) {
							return (IDelayedCommitEditor)ef;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Update a ParamView with a new parameter and index.
	 * If the oid points to a valid parameter then the viewID should point to a GUI element that has a 
	 * ParamView elements associated to it. This method will call the setParams() method on that element
	 * to change the parameter offset for that Parameter. If any other error occurs or if the Param Objects
	 * is not linked to the ParamView object then this method will return false. 
	 * @param viewID		the id of the GUI element to be updated
	 * @param oid			the parameter to become the update value of the GUI element.
	 * @param index			the index of the parameter to link to the GUI element.
	 * @return true of the ParamView Object is linked to the parameter, false otherwise.
	 */
	public boolean updateParamView(String viewID, Object oid, int index) {
		return updateParamView(viewID, oid, index, null);
	}

	/**
	 * Update a ParamView with a new parameter and index.
	 * If the oid points to a valid parameter then the viewID should point to a GUI element that has a 
	 * ParamView elements associated to it. This method will call the setParams() method on that element
	 * to change the parameter offset for that Parameter. If any other error occurs or if the Param Objects
	 * is not linked to the ParamView object then this method will return false. 
	 * @param viewID		the id of the GUI element to be updated
	 * @param oid			the parameter to become the update value of the GUI element.
	 * @param index			the index of the parameter to link to the GUI element.
	 * @param c				the Constraint Object to apply to this view, otherwise leave as original value.
	 * @return true of the ParamView Object is linked to the parameter, false otherwise.
	 */
	public boolean updateParamView(String viewID, Object oid, int index, Constraint c) {
		if (viewID == null || oid == null || index < 0) {
			return false;
		}
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p == null)
			return false;
		
		Collection<Object> col = context.getElementsById(viewID);
		// This starts as true, so a missing element or one without a ParamView still reports
		// success.
		boolean result = true;
		if (col != null) {
			for (Object obj:col) {
				// Scroll panes are unwrapped to their viewed component, because the DataView
				// property lives on the inner component.
				if (obj instanceof JScrollPane) {
					obj = ((JScrollPane)obj).getViewport().getView();
				}
				if (obj instanceof JComponent) {
					Object pView = ((JComponent)obj).getClientProperty("DataView");
					if (pView instanceof ParamView) {
						if (!((ParamView)pView).setParam(p, index))
							result = false;
					}
				}
			}
		}
		// The constraint is applied only after every matching view accepted the parameter.
		if (result && c != null) {
			return this.replaceViewConstraint(viewID, c);
		} else {
			return result;
		}
	}

	/**
	 * Get the Constraint object for the first view with the targeted ID 
	 * @param viewID	the id of the GUI element to be accessed
	 * @return the Constraint object for the view
	 */
	public Constraint getViewConstraint(String viewID) {
		if (viewID == null) {
			return null;
		}
		Collection<Object> col = context.getElementsById(viewID);
		if (col != null) {
			for (Object obj:col) {
				// Unlike the update methods, this one does not unwrap scroll panes, and it returns
				// only the first view's constraint.
				if (obj instanceof JComponent) {
					Object pView = ((JComponent)obj).getClientProperty("DataView");
					if (pView instanceof ParamView) {
						return ((ParamView)pView).getConstraint();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Update a ParamView with a new Constraint.
	 * If the viewID points to a GUI element that has a ParamView elements associated to it. 
	 * This method will call the replaceConstraint() method on that ParamView to change the Constraint 
	 * for that view.  
	 * @param viewID		the id of the GUI element to be updated
	 * @param c				the Constraint Object to apply to this view.
	 * @return true of the ParamView Object is linked to the parameter, false otherwise.
	 */
	public boolean replaceViewConstraint(String viewID, Constraint c) {
		if (viewID == null) {
			return false;
		}
		try {
			Collection<Object> col = context.getElementsById(viewID);
			int result = 0;
			if (col != null) {
				// Iterating over an array copy means that views changing the element collection
				// while their constraint is replaced cannot disturb this loop.
				for (Object obj:col.toArray()) {
					if (obj instanceof JComponent) {
						Object pView = ((JComponent)obj).getClientProperty("DataView");
						if (pView instanceof ParamView) {
							int tmpResult = ((ParamView)pView).replaceConstraint(((ParamView)pView).getConstraint(), c);
							if (tmpResult != 0) {
								// The last non-zero result from a view is kept. The call succeeds
								// only when every view returns 0, and that includes finding no
								// views at all.
								result = tmpResult;
							}
						}
					}
				}
			}
			return (result == 0);
		}
		catch (ConcurrentModificationException ex) {
			// The exception is logged and then rethrown, so the script still sees the failure.
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Retrieve the String value of a parameter
	 * @param oid the parameter to retrieve
	 * @param index the element index inside the parameter to retrieve
	 * @return the String value of the parameter and index
	 */
	public Object getValueAsString(Object oid, int index) {
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			return p.getValueAsString(index);
		}
		return null;
	}

	/**
	 * @deprecated Use getValueAsString instead.
	 */
	@Deprecated
	public Object getStrValue(Object oid, int index) {
		return getValueAsString(oid, index);
	}
	
	/**
	 * Retrieve the object value of a parameter
	 * @param oid the parameter to retrieve
	 * @param index the element index inside the parameter to retrieve
	 * @return the value of the parameter and index, in the correct numeric (Integer, Float, or Number) or String format
	 * @throws ParameterEncodingException
	 */
	public Object getValue(Object oid, int index) throws ParameterEncodingException {
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			// Values are converted to plain Integer, Float, Number or String objects before
			// reaching the script.
			return p.toSimpleObject(p.getValue(index));
		}
		return null;
	}
	
	/**
	 * Create a ConstraintIntRange with step 1.
	 * @param minVal	the min value of the range
	 * @param maxVal	the max value of the range
	 * @return the ConstraintIntRange with display min/max to the same values
	 */
	public ConstraintIntRange createIntRangeConstraint(int minVal, int maxVal) {
		return createIntRangeConstraint(minVal, maxVal, 1);
	}
	
	/**
	 * Create a ConstraintIntRange.
	 * @param minVal	the min value of the range
	 * @param maxVal	the max value of the range
	 * @param step		the step for the range
	 * @return the ConstraintIntRange with display min/max to the same values
	 */
	public ConstraintIntRange createIntRangeConstraint(int minVal, int maxVal, int step) {
		// The display range is set equal to the value range.
		return createIntRangeConstraint(minVal, maxVal, minVal, maxVal, step);
	}
	
	/**
	 * Create a ConstraintIntRange.
	 * @param minVal	the min value of the range
	 * @param maxVal	the max value of the range
	 * @param displayMin the magnitude displayed at minVal
	 * @param displayMax the magnitude displayed at maxVal
	 * @param step		the step for the range
	 * @return the ConstraintIntRange
	 */
	public ConstraintIntRange createIntRangeConstraint(int minVal, int maxVal, int displayMin, int displayMax, int step) {
		return new ConstraintIntRange(minVal, maxVal, displayMin, displayMax, step);
	}

	/**
	 * Create a ConstraintIntChoice that matches a Javascript array, a Javascript object or a String array
	 * @param listValuesObj a Javascript array, a Javascript object (key to name) or a String array
	 * @return	the ConstraintIntChoice
	 */
	public ConstraintIntChoice createIntChoiceConstraint(Object listValuesObj) {
		if (listValuesObj == null)
			return null;
		
		NamedChoice[] choices = null;
		if (listValuesObj instanceof NativeArray) {
			NativeArray listValues = (NativeArray)listValuesObj;
			Integer[] indices = listValues.getIndexIds().toArray(new Integer[0]);
			choices = new NamedChoice[indices.length];
			for (int i = 0; i < indices.length; i++) {
				int key = indices[i];
				Object nextElement = listValues.get(key);
				if (nextElement instanceof NativeObject) {
					NativeObject no = (NativeObject)nextElement;
					Object strValue = no.get("value");
					Object keyObj = no.get("key");
					// Object elements need a "value". Without one the slot is left null.
					if (strValue != null) {
						// A numeric "key" becomes the choice value. Otherwise the element's
						// position is used and the "value" text becomes the name.
						if (keyObj instanceof Number) {
							choices[i] = new NamedChoice(((Number)keyObj).intValue(), strValue.toString());
						} else {
							choices[i] = new NamedChoice(i, strValue.toString());
						}
					}
				} else {
					// A plain element uses its array index as the value, so holes in a sparse
					// array keep their original indices.
					choices[i] = new NamedChoice(key, nextElement.toString());
				}
			}
		} else if (listValuesObj instanceof NativeObject) {
			Map<String, Object> choiceMap = JsonParserUtils.getDefault().mapFromNative((NativeObject)listValuesObj);
			
			choices = new NamedChoice[choiceMap.size()];
			int count = 0;
			for (Map.Entry<String, Object> entry:choiceMap.entrySet()) {
				String name = entry.getValue().toString();
				int key = count;
				try {
					// Object keys that parse as integers become the values, and others fall back
					// to their position. For example, {"5":"Five","x":"Ex"} gives 5→Five and 1→Ex.
					key = StringParseUtils.parseInt(entry.getKey());
				} catch (NumberFormatException nfe) {
					//If the key is not an integer then replace with index
				}
				choices[count] = new NamedChoice(key, name);
				count++;
			}
		} else if (listValuesObj instanceof String[]) {
			String[] strChoices = (String[])listValuesObj;
			choices = new NamedChoice[strChoices.length];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = new NamedChoice(i, strChoices[i]);
			}
		}
		// An argument of any other type reaches the constructor with null choices.
		return new ConstraintIntChoice(choices);
	}

	/**
	 * Create a ConstraintStringStringChoice that matches a Javascript array, a Javascript object or a String array
	 * @param listValuesObj a Javascript array, a Javascript object (key to name) or a String array
	 * @return	the ConstraintStringStringChoice
	 */
	public ConstraintStringStringChoice createStringStringChoiceConstraint(Object listValuesObj) {
		if (listValuesObj == null)
			return null;
		
		NamedChoice[] choices = null;
		if (listValuesObj instanceof NativeArray) {
			NativeArray listValues = (NativeArray)listValuesObj;
			Integer[] indices = listValues.getIndexIds().toArray(new Integer[0]);
			choices = new NamedChoice[indices.length];
			for (int i = 0; i < indices.length; i++) {
				int key = indices[i];
				Object nextElement = listValues.get(key);
				if (nextElement instanceof NativeObject) {
					NativeObject no = (NativeObject)nextElement;
					Object strValue = no.get("value");
					Object keyObj = no.get("key");
					if (strValue != null) {
						// When "value" is present, "key" must be present too, since its text
						// becomes the choice key.
						choices[i] = new NamedChoice(keyObj.toString(), strValue.toString());
					}
				} else {
					// A plain element is used as both the key and the displayed name.
					choices[i] = new NamedChoice(nextElement.toString(), nextElement.toString());
				}
			}
		} else if (listValuesObj instanceof NativeObject) {
			Map<String, Object> choiceMap = JsonParserUtils.getDefault().mapFromNative((NativeObject)listValuesObj);
			
			choices = new NamedChoice[choiceMap.size()];
			int count = 0;
			for (Map.Entry<String, Object> entry:choiceMap.entrySet()) {
				String name = entry.getValue().toString();
				String key = entry.getKey();
				choices[count] = new NamedChoice(key, name);
				count++;
			}
		} else if (listValuesObj instanceof String[]) {
			String[] strChoices = (String[])listValuesObj;
			choices = new NamedChoice[strChoices.length];
			for (int i = 0; i < choices.length; i++) {
				choices[i] = new NamedChoice(strChoices[i], strChoices[i]);
			}
		}
		return new ConstraintStringStringChoice(choices, false);
	}

	/**
	 * Create a Param link that maps to an existing parameter.
	 * @param oid	the existing oid to map
	 * @param newOid	the new oid to create
	 * @return			the ParamScriptable for this Param
	 * @throws OGLMLException
	 * @throws ParameterEncodingException 
	 */
	public ParamScriptable createLinkedCopy(Object oid, Object newOid) throws OGLMLException, ParameterEncodingException {
		ObjectID oidForCopy = OIDUtils.getFrom(newOid);
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			ContextParamOwner po = ContextParamOwner.getLocalOwner(context);
			// The linked copy belongs to the local context owner and is marked stateless. The
			// returned scriptable always addresses element 0.
			p = p.createLinkedCopy(po, oidForCopy, p.getType(), true);
			if (p != null) {
				p.putClientProperty("stateless", Boolean.TRUE);
				return new ParamScriptable(context, p, 0);
			}
		}
		return null;
	}

	/**
	 * Create a Param copy of an existing parameter.
	 * @param oid	the existing oid to copy
	 * @param newOid	the new oid to create
	 * @return			the ParamScriptable for this Param
	 * @throws OGLMLException
	 * @throws ParameterEncodingException 
	 */
	public ParamScriptable createCopy(Object oid, Object newOid) throws OGLMLException, ParameterEncodingException {
		ObjectID oidForCopy = OIDUtils.getFrom(newOid);
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			// A copy is made by serializing the source, swapping in the new oid and deserializing.
			// Unlike createLinkedCopy, the result keeps no link to the original.
			Map<String, Object> serial = JsonDeviceLink.getDefault().serializeParam(p);
			if (serial != null) {
				serial.put("oid", oidForCopy.toString());
				return this.createParam(serial);
			}
		}
		return null;
	}
	
	/**
	 * Create a new Parameter from a parameter definition sent in from the script.
	 * @param paramArgs the file definition sent in from the script
	 * @return the new Parameter mapped to a ParamScriptable object
	 * @throws OGLMLException
	 * @throws ParameterEncodingException 
	 */
	@SuppressWarnings("unchecked")
	public ParamScriptable createParam(Object paramArgs) throws OGLMLException, ParameterEncodingException {
		Map<String,Object> paramSettings = null; 
		// paramArgs must be a script object or a Map. Any other type leaves paramSettings null,
		// and the put below then fails.
		if (paramArgs instanceof NativeObject) {
			paramSettings = (Map<String,Object>)JsonParserUtils.getDefault().unwrap(paramArgs);
		} else if (paramArgs instanceof Map) {
			paramSettings = (Map<String,Object>)paramArgs;
		}
		ContextParamOwner po = ContextParamOwner.getLocalOwner(context);
		Device d = contextMatcher.getDevice(context);
		// A device is required even though the new parameter is owned by the local context owner.
		if (d == null) {
			throw new OGLMLException("Device not found");
		}
		// Every parameter created from script is marked stateless. For a Map argument this writes
		// into the caller's map.
		paramSettings.put("stateless", "true");
		Param<?> p = JsonDeviceLink.getDefault().deserializeParam(po, paramSettings, null, d, 
				ConstraintElementFactory.getConstraintTable(context));
		if (p != null) {
			return new ParamScriptable(context, p, 0);
		}
		return null;
	}

	/**
	 * Close a parameter found in this context.
	 * @param oid the parameter to delete
	 * @return true if a parameter was found and closed
	 */
	public boolean deleteParam(Object oid) {
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			// Closing is the only removal step here. The parameter is closed wherever it came from
			// in this context.
			param.close();
			return true;
		}
		return false;
	}
	
	/**
	 * Create a ConstraintStringChoice that matches an array of items
	 * @param listValues an array of strings
	 * @return the ConstraintStringChoice to use
	 */
	public ConstraintStringChoice createStringChoiceConstraint(String[] listValues) {
		if (listValues == null)
			return null;

		return new ConstraintStringChoice(listValues);
	}

	/**
	 * Replace the constraint on a Parameter with a new Constraint.
	 * @param oid the parameter to change
	 * @param constraint the Constraint to replace the current constraint with
	 */
	public void replaceConstraint(Object oid, Constraint constraint) {
		if (constraint == null)
			return;
		
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			p.replaceConstraint(p.getConstraint(), constraint);
		}
	}

	/**
	 * Replace the constraint on a Parameter with a new Constraint.
	 * @param oid the parameter to change
	 * @param constraintID	the id of the Constraint to replace the current constraint with
	 */
	public void replaceConstraint(Object oid, String constraintID) {
		if (constraintID == null)
			return;
		
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			if (constraintID.toLowerCase().startsWith("eo://")) {
				try {
					int precisionValue = 0;
					// The external constraint is loaded with the parameter's own precision, which
					// is 0 for parameters that are neither numeric nor string.
					if (p instanceof ParamNumber) {
						precisionValue = ((ParamNumber)p).getPrecisionFieldValue();
					} else if (p instanceof ParamString) {
						precisionValue = ((ParamString)p).getPrecision();
					}
					int eoID = StringParseUtils.parseInt(constraintID.substring(5));
					ConstraintMonitor.ConstraintFetchResult result = p.getParamOwner().loadExternalConstraint(eoID, p.getType(), precisionValue);
					// Only numeric external constraints are applied. Other results are ignored.
					if (result != null && result.getConstraint() instanceof ConstraintNumber) {
						p.replaceConstraint(p.getConstraint(), result.getConstraint());
					}
				} catch (Exception ex) {
					DebugInfoFactory.reportException("Exception replacing constraint in "+oid.toString()+" with "+constraintID, ex);
				}
			} else {
				Map<String, Constraint> cTable = ConstraintElementFactory.getConstraintTable(context);
				if (cTable != null) {
					Constraint c = cTable.get(constraintID);
					// An id missing from the constraint table leaves the parameter's constraint
					// unchanged.
					if (c != null)
						p.replaceConstraint(p.getConstraint(), c);
				}
			}
		}
	}
	
	/**
	 * Retrieve a ParamScriptable that matches the Parameter at index. 
	 * @param contextID	the elementId of the Device context to use in finding the matching Parameter
	 * @param oid		the parameter to retrieve
	 * @param index		the element index inside the Parameter to use
	 * @return ParamScriptable that matches the param, index, and contextID sent in, or null if nothing was found
	 */
	public ParamScriptable getParam(String contextID, Object oid, int index) {
		IStyledElementContext devCtx = this.getDeviceContext(contextID); 
		if (devCtx != null) {
			Object localMap = devCtx.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ogscriptGlobals");
			if (localMap instanceof Map<?, ?>) {
				Map<?,?> scriptMap = (Map<?,?>)localMap;
				Object scriptCommands = scriptMap.get("params");
				// The device context's "params" global is asked for a commands object bound to
				// that context, so the lookup resolves against that device rather than this one. A
				// new object is created on every call.
				if (scriptCommands instanceof IOGScriptObjectFactory) {
					//Create the scriptable commands for the device context.
					scriptCommands = ((IOGScriptObjectFactory)(scriptCommands)).createGlobalObject("params", devCtx);
					if (scriptCommands instanceof ParamScriptCommands) {
						return ((ParamScriptCommands)scriptCommands).getParam(oid, index);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Convert an oid to an ObjectID. 
	 * @param oid		the parameter id, in O-ID or hex format
	 * @return ObjectID the oid in the script
	 */
	public ObjectID toOid(Object oid) {
		return OIDUtils.getFrom(oid);
	}
	/**
	 * Retrieve a ParamScriptable that matches the Parameter at index. 
	 * @param oid		the parameter to retrieve, in O-ID or hex format
	 * @param index		the element index inside the Parameter to use
	 * @return ParamScriptable that matches the param, index, and this context, or null if nothing was found
	 */
	public ParamScriptable getParam(Object oid, int index) {
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			return new ParamScriptable(context, param, index);
		}
		return null;
	}

	/**
	 * Set the state of the OidMenu
	 * @param staticMenuID	the id of the menu ID to configure
	 * @param state			the state to leave the menu in
	 */
	public void setMenuState(int staticMenuID, int state) {
		Device device = contextMatcher.getDevice(context);
		if (device != null) {
			
			OidMenu menu = device.getOidMenu(staticMenuID);
			if (menu != null) {
				menu.setState(state);
			}
		}
	}

	/**
	 * Retrieve the access state of the parameter
	 * @param oid the parameter to use
	 * @return	the access state, or 0 if the parameter is not found
	 */
	public int getAccess(Object oid) {
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			return param.getAccess();
		}
		return Param.ACCESS_READ_ONLY;
	}

	/**
	 * Set the access state of the parameter
	 * @param oid the parameter to use
	 * @param access	the access state
	 */
	public void setAccess(Object oid, int access) {
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			param.setAccess(access);
		}
	}

	/**
	 * Retrieve the object value of a parameter
	 * @param oid the parameter to retrieve
	 * @return the values of the parameter, in the correct numeric (Integer, Float, or Number) or String format
	 * @throws ParameterEncodingException
	 */
	public Object[] getAllValues(Object oid) throws ParameterEncodingException {
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			return param.toSimpleArray(param.getValue());
		}
		return null;
	}

	/**
	 * Reset the object value of a parameter, cancel any changes requested
	 * @param oid the parameter to alter
	 * @throws ParameterEncodingException
	 */
	public void resetAllValues(Object oid) throws ParameterEncodingException {
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			param.resetValue();
		}
	}
	
	/**
	 * Set the object value of a parameter
	 * @param oid the parameter to alter
	 * @param values the value or list of values to set
	 * @return true if set request was successful, false for anything else (including if an array was sent for a simple parameter)
	 * @throws ParameterEncodingException
	 */
	public boolean setAllValues(Object oid, Object[] values) throws ParameterEncodingException {
		if (values == null)
			return false;
		JsonParserUtils utils =JsonParserUtils.getDefault();
		for (int i=0; i < values.length; i++) {
			// Script objects are unwrapped in place, which rewrites the caller's array.
			if (values[i] instanceof Scriptable) {
				values[i] = utils.unwrap(values[i]);
			}
		}
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		// A non-array parameter accepts exactly one value. An array parameter accepts any length
		// and is resized to that length, so an empty array requests an empty value.
		if (param != null && (param.isArrayParameter() || values.length == 1)) {	// single element if this is a single parameter
			//Don't set anything if there is a null value.
			for (int i=0; i < values.length; i++) {
				if (values[i] == null)
					return false;
			}
			if (param instanceof ParamString) {
				ParamString p = (ParamString)param;
				// The resized array starts from the current value, and then every slot up to
				// values.length is overwritten.
				String[] newArray = p.createResizedArray(p.getValue(), values.length);
				// The values must match the parameter's element type (String or Number). Otherwise
				// System.arraycopy throws ArrayStoreException.
				System.arraycopy(values, 0, newArray, 0, values.length);
				p.requestChange(newArray);
			}
			else if (param instanceof ParamNumber) {
				ParamNumber p = (ParamNumber)param;
				Number[] newArray = p.createResizedArray(p.getValue(), values.length);
				System.arraycopy(values, 0, newArray, 0, values.length);
				p.requestChange(newArray);
			} else {
				param.requestChange(values);
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Set the object value of a parameter at the specified index
	 * @param oid the parameter id
	 * @param index the index to set (ignored if the parameter is a single element parameter)
	 * @param value new value to set.
	 * @throws ParameterEncodingException
	 */
	public void setValue(Object oid, int index, Object value) throws ParameterEncodingException {
		// Script objects are unwrapped into plain Java values before being sent.
		if (value instanceof Scriptable) {
			value = JsonParserUtils.getDefault().unwrap(value);
		}
		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			param.requestChange(value, index);
		}
	}

	/**
	 * Adjust a value of a parameter by the change value send in
	 * @param oid the parameter to set
	 * @param index the index to set (ignored if the parameter is a single element parameter)
	 * @param change the amount to add, or the new value for String parameters.
	 * @throws ParameterEncodingException
	 */
	public void setValueRelative(Object oid, int index, Object change) throws ParameterEncodingException {
		if (change == null)
			return;

		Param<?> param = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (param != null) {
			Object valueAtIndex = param.getValue(index);
			// String parameters are replaced with the change text rather than having it appended.
			if (valueAtIndex instanceof String) {
				param.requestChange(change.toString(), index);
			} else if (valueAtIndex instanceof Number && param instanceof ParamNumber
					&& change instanceof Number) {
				Constraint c = param.getConstraint();
				if (c instanceof ConstraintNumberRange) {
					Number changed = null;
					if (param instanceof ParamInt) {
						// Integer parameters add with intValue(), so a fractional change is
						// truncated before adding: a value of 5 with a change of 2.7 requests 7.
						// The int sum wraps on overflow before it is snapped to the range.
						changed = ((Number)valueAtIndex).intValue() + ((Number)change).intValue();
						changed = ((ConstraintNumberRange) c).getClosestValue(changed);
					} else if (param instanceof ParamFloat) {
						changed = ((Number)valueAtIndex).floatValue() + ((Number)change).floatValue();
						changed = ((ConstraintNumberRange) c).getClosestValue(changed);
					}
					// The sum is first snapped to the closest value the range allows, then sent
					// only if the range accepts it. Otherwise the parameter is left unchanged and
					// no error is raised.
					if (changed != null && ((ConstraintNumberRange)c).isValid(changed)) {
						param.requestChange(changed, index);
					}
				} else if (c == null || c instanceof ConstraintNumberNull) {
					Number changed = null;
					if (param instanceof ParamInt) {
						changed = ((Number)valueAtIndex).intValue() + ((Number)change).intValue();
					} else if (param instanceof ParamFloat) {
						changed = ((Number)valueAtIndex).floatValue() + ((Number)change).floatValue();
					}
					if (changed != null) {
						param.requestChange(changed, index);
					}
				} else if (c instanceof ConstraintIntChoice) {
					int changed = ((Number)valueAtIndex).intValue();
					changed += ((Number)change).intValue();
					changed = ((ConstraintIntChoice)c).getClosestValue(changed).intValue();
					param.requestChange(changed, index);
				}
			}
		}
	}

	/**
	 * Check whether the context parameters are disconnected from the device.
	 * @return the disconnected state of the owner of the first context parameter owned by a ContextParamOwner, false if there is none
	 */
	public boolean isPrivateParamContext() {
		Object localTable = context.getAttribute("ContextParams");
		if (localTable instanceof Map<?, ?>) {
			for (Object obj: ((Map<?,?>)localTable).values()) {
				// The first matching parameter in map iteration order decides the answer. Context
				// parameters with other owners are ignored.
				if (obj instanceof Param<?> && ((Param<?>)obj).getParamOwner() instanceof ContextParamOwner) {
					return ((ContextParamOwner)((Param<?>)obj).getParamOwner()).isDisconnected();
				}
			}
		}
		return false;
	}

	/**
	 * Set whether the context parameters are disconnected from the device.
	 * This method sets the disconnected state on the ContextParamOwner of every context parameter.
	 * @param value  true to disconnect the context parameters from the device, false to connect them
	 */
	public void setPrivateParamContext(boolean value) {
		Object localTable = context.getAttribute("ContextParams");
		if (localTable instanceof Map<?, ?>) {
			for (Object obj: ((Map<?,?>)localTable).values()) {
				if (obj instanceof Param<?> && ((Param<?>)obj).getParamOwner() instanceof ContextParamOwner) {
					((ContextParamOwner)((Param<?>)obj).getParamOwner()).setDisconnected(value);
				}
			}
		}
	}
	
	/**
	 * Fetch a Constraint by Identifier from the context.
	 * @param context the context to use to fetch that constraint
	 * @param id	the id of the constraint to fetch
	 * @return	the Constraint that matches the id sent in, or null if the id is not in the context.
	 */
	public static Constraint getIdentifiedConstraint(IStyledElementContext context, String id) {
		Map<String, Constraint> cTable = ConstraintElementFactory.getConstraintTable(context);
		if (cTable != null) {
			return cTable.get(id);
		}
		return null;
	}
	
	/**
	 * Fetch a Constraint by Identifier from the context.
	 * @param id	the id of the constraint to fetch
	 * @return	the Constraint that matches the id sent in, or null if the id is not in the context.
	 */
	public Constraint getIdentifiedConstraint(String id) {
		return getIdentifiedConstraint(context, id);
	}

	/**
	 * Get the Constraint Object for a Parameter
	 * @param oid	the id of the Parameter to use.
	 * @return	the Constraint Object for the Parameter, or null if none.
	 */
	public Constraint getConstraint(Object oid) {
		Param<?> p = this.paramSource.getParam(context, OIDUtils.getFrom(oid));
		if (p != null) {
			return p.getConstraint();
		}
		return null;
	}

	/**
	 * Test the device status
	 * @return	the Device status, or 3 if no device is found
	 */
	public int getDeviceStatus() {
		Device d = contextMatcher.getDevice(this.context);
		if (d != null) {
			return d.getStatus();
		}
		// 3 is returned when there is no device at all.
		return 3;
	}

	/**
	 * Test whether the Device is available to use.
	 * @return	true if the Device is connected and available to use. False should be used to disable user input or display "caching" or "connecting..." type messages.
	 */
	public boolean isDeviceOnline() {
		Device d = contextMatcher.getDevice(this.context);
		if (d != null) {
			// A device that is online but still initializing is reported as not available.
			return d.isOnline() && d.isInitialized();
		}
		return false;
	}

	/**
	 * Replace a Constraint Object in the Context with a constraint that is sent in
	 * @param oldConstraintID the id of the Constraint to replace
	 * @param newConstraint	  the Constraint to use to replace old Constraint, this can be null to remove the old Constraint.
	 */
	public void replaceIdentifiedConstraint(String oldConstraintID, Constraint newConstraint) {
		Map<String, Constraint> cTable = ConstraintElementFactory.getConstraintTable(context, true);
		if (cTable != null) {
			Constraint c = newConstraint;
			if (c != null) {
				cTable.put(oldConstraintID, c);
			} else {
				// A null constraint removes the id from the table instead of storing null.
				cTable.remove(oldConstraintID);
			}
		}
	}
	
	/**
	 * Replace a Constraint Object in the Context with a constraint that is sent in
	 * @param oldConstraintID the id of the Constraint to replace
	 * @param newConstraintID the id of the Constraint to use to replace old constraint
	 */
	public void replaceIdentifiedConstraint(String oldConstraintID, String newConstraintID) {
		Map<String, Constraint> cTable = ConstraintElementFactory.getConstraintTable(context);
		if (cTable != null) {
			Constraint c = cTable.get(newConstraintID);
			if (c != null) {
				cTable.put(oldConstraintID, c);
			} else {
				// An unknown replacement id removes the old entry rather than leaving it in place.
				cTable.remove(oldConstraintID);
			}
		}
	}

	/**
	 * Convert a value (Collection, Map, String, null, etc.) to a Javascript object that matches the JSON encoded value
	 * @param value 	the script object
	 * @return			the value in json format
	 */
	public Object valueToJson(Object value) {
		// The JSON value is scoped under the context's script scope.
		return JsonParserUtils.getDefault().wrap(value, new SimpleSubScope(context.getContextScope()));
	}
	
	/**
	 * Create a simple description for debugging
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ogScript support");
		Device device = this.paramSource.getDevice(context);
		if (device != null) {
			sb.append(": ").append(this.paramSource.getDevice(context).getLongName());
		} else {
			sb.append(" for parameters");
		}
		return sb.toString();
	}

	/**
	 * Subscribe the parameters found at the oids send in.  And call a javascript callback once the parameters have been created.
	 * To unsubscribe or to close the subscription the return value from this method should be used.
	 * This method will not wait for the subscription to return.
	 * @param oids		the list of oids to subscribe to as javascript array
	 * @param callback	the function in the script to call once the subscription has returned.  The boolean param at index 0 will 
	 * 				be true for success, false for failure. The Object[] at index 1 will be the String[] of the param ids in script format.
	 * @return the IMustBeClosed object, call close() on it to unsubscribe. returns null if subscribe failed or was unavailable
	 */
	public IMustBeClosed subscribe(final String[] oids, final Function callback) {
		Device device = paramSource.getDevice(context);
		if (device != null && device.isSupportsSubscription()) {
			// Subscribing requires a subscription-capable device and a context at subscription
			// detail level. Otherwise the callback is called with false before this returns, and
			// null is returned.
			if (DetailLevel.subscription != context.getAttribute("ContextDetailLevel")) {
				logger.error("Calling subscribe in a context with subscriptions disabled.");
				subscribeWithCallbackFunction(false, oids, callback);
				return null;
			}
			Collection<SubscriptionItem> subscriptionList = new ArrayList<>();
			for (String oid:oids) {
				// Null or empty oids are skipped, but the callback still receives the original
				// array including them.
				if (oid != null && !oid.isEmpty())
					subscriptionList.add(new SubscriptionItem(oid));
				}
			ContextSubscriptionOwner owner = new ContextSubscriptionOwner(device, 
					subscriptionList, context) {
				
				@Override
				public void requestFulfilled(SubscriptionRequest request) {
					subscribeWithCallbackFunction(request != null && request.isSuccess(), oids, callback);
				}
			};
			device.getSubscriptionManager().subscribe(owner, false);
			// The owner is the handle for unsubscribing, so callers must keep it and close it.
			return owner;
		} else {
			logger.error("Calling subscribe in a context without subscription-capable device.");
			subscribeWithCallbackFunction(false, oids, callback);
			return null;
		}
	}
	/**
	 * Perform the callback request after subscription.
	 * @param result the success or failure of the subscription.
	 * @param oids	the oids requested in the subscription
	 * @param callback the callback function to call in the script
	 */
	private void subscribeWithCallbackFunction(boolean result, String[] oids, Function callback) {
		// A subscription that completes after the context is closed does not call back into the
		// script.
		if (callback != null && !context.isClosed()) {
        	ScriptableObject scope = new SimpleSubScope(context); 
        	Context cx = Context.enter();
        	cx.getWrapFactory().setJavaPrimitiveWrap(false);
        	try {
        		callback.call(cx, scope, null,
	        		new Object[] {result, oids});
        	} finally {
        		Context.exit();
        	}
		}
	}

	/**
	 * Discontinue a subscription initiated by a call to subscribe().
	 * @param closable the Object returned from subscribe()
	 */
	public void unsubscribe(IMustBeClosed closable) {
		if (closable != null) {
			closable.close();
		}
	}

}
