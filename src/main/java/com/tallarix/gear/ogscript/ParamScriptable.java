package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.style.elementfactories.ContextParamOwner;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ParamStruct;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A wrapper for Params that allows the parmas to be used in OGSCRIPT easily.
 * <p>
 * This allows a single index to be absorbed from an array but always findable.
 * <p>
 * This is generally paired with the StyledElementContext so that listeners
 * are cleaned up with the context.
 * <p>
 * There is a raw get/set to allow direct access to the underlying Param object.
 */
public class ParamScriptable<T> {
  /** The context that controls this and allows this to be used from OGLML */  
  private IStyledElementContext<T> context;
  /** The parameter that this wraps */  
  private Param<?> param;
  /** The index set on this */  
  private int index;
  
  /**
   * The index is the element read and written by getValue and setValue, and the default filter for
   * listeners added later.
   */
  public ParamScriptable(IStyledElementContext<T> context, Param<?> property, int index) {
    this.context = context;
    this.param = property;
    this.index = index;
  }
  
  /**
   * Create a linked copy of the parameter under a new OID.
   * @param newOid the OID to use for the new param
   * 
   * @return the new param scriptable if successful, null if failed
   */
  public ParamScriptable<T> createLinkedCopy(Object newOid) throws OGLMLException, ParameterEncodingException {
    ObjectID oidForCopy = OIDUtils.getFrom(newOid);
    ContextParamOwner ownerObj = ContextParamOwner.getLocalOwner(context);
    // The copy is owned by the context's local owner and marked stateless. Its wrapper starts at
    // index 0 whatever this wrapper's index is.
    Param<?> p = param.createLinkedCopy(ownerObj, oidForCopy, param.getType(), true);
    if (p != null) {
      p.putClientProperty("stateless", Boolean.TRUE);
      return new ParamScriptable<T>(context, p, 0);
    }
    return null;
  }
  
  /**
   * Sets the raw param to be used for this.
   * 
   * @param p the new parameter
   * @param index the index to set
   */
  public void setRawParam(Param<?> p, int index) {
    // Only the wrapper is re-pointed. Listeners created earlier keep their own reference to the
    // previous parameter.
    this.param = p;
    this.index = index;
  }
  
  /**
   * 
   * @return the raw parameter that is being used for this
   */
  public Param<?> getRawParam() {
    return this.param;
  }
  
  /**
   * @return true if the request to remove a single index is successful
   */
  public boolean remove() {
    // Non-array parameters and arrays of one element cannot shrink, so they report false without a
    // request.
    if (!param.isArrayParameter() || param.getElementCount() == 1) {
      return false;
    }
    if (param instanceof ParamString) {
      ParamString ps = (ParamString) param;
      String[] oldValue = ps.getValue();
      // An index past the end reports false and requests nothing.
      if (oldValue.length <= getIndex()) {
        return false;
      }
      // Elements before the index keep their place and later ones shift down one. Example:
      // [a,b,c,d] with index 1 becomes [a,c,d].
      String[] newValue = ps.createResizedArray(oldValue, oldValue.length - 1);
      if (newValue != null) {
        // copy from old values to new
        for (int i = 0; i < getIndex(); ++i) {
          newValue[i] = oldValue[i];
        }
        // copy from old values to new
        for (int i = getIndex() + 1; i < oldValue.length; ++i) {
          newValue[i - 1] = oldValue[i];
        }
      }
      // An encoding failure is printed and reported as false.
      try {
        ps.requestChange(newValue);
      } catch (ParameterEncodingException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    } else if (param instanceof ParamNumber) {
      ParamNumber ps = (ParamNumber) param;
      Number[] oldValue = ps.getValue();
      if (oldValue.length <= getIndex()) {
        return false;
      }
      Number[] newValue = ps.createResizedArray(oldValue, oldValue.length - 1);
      if (newValue != null) {
        // copy from old values to new
        for (int i = 0; i < getIndex(); ++i) {
          newValue[i] = oldValue[i];
        }
        // copy from old values to new
        for (int i = getIndex() + 1; i < oldValue.length; ++i) {
          newValue[i - 1] = oldValue[i];
        }
      }
      try {
        ps.requestChange(newValue);
      } catch (ParameterEncodingException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    } else if (param instanceof ParamStruct) {
      // Rows are rebuilt from the simple array, skipping the wrapped index. Example: 3 rows with
      // index 2 keeps rows 0 and 1.
      try {
        if (param.getElementCount() <= getIndex()) {
          return false;
        }
        Object valuesObj = param.toSimpleArray(param.getValue());
        if (valuesObj instanceof Object[]) {
          Object[] values = (Object[]) valuesObj;
          Object[] newValues = new Object[values.length - 1]; 
          int count = 0;
          for (int i = 0; i < values.length; ++i) {
            if (i != getIndex()) {
              newValues[count] = values[i];
              ++count;
            }
          }
          param.requestChange(newValues);
          return true;
        }
      } catch (ParameterEncodingException e) {
        // ignore
      }
      // Reached when the simple array is not an Object[] or encoding fails. The struct is left
      // unchanged.
      return false;
    }  
    return false;
  }
  
  /**
   * @return the constraint that controls the parameter
   */
  public Constraint getConstraint() {
    return param.getConstraint();
  }
  
  /**
   * @return the name of this parameter
   */
  public String getName() {
    return param.getName();
  }
  
  /**
   * Attempts to replace the parameter constraint.
   * 
   * @param constraint the constraint to replace.
   * @return true if the parameter allows changes.
   */
  public boolean replaceConstraint(Constraint constraint) {
    if (constraint == null) {
      return false;
    }
    if (param != null) {
      // Only a result of 0 from the parameter counts as accepted.
      if (param.replaceConstraint(param.getConstraint(), constraint) == 0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @return the value of the parameter at the wrapped index as a simple object
   * @throws ParameterEncodingException if the value cannot be converted
   */
  public Object getValue() throws ParameterEncodingException {
    // Reads the wrapped index. getValueAt reads any other index.
    return param.toSimpleObject(param.getValue(index));
  }
  
  /**
   * @return the value of the parameter at the wrapped index as a string
   */
  public String getValueAsString() {
    return param.getValueAsString(index);
  }
  
  /**
   * @return the OID of the parameter that this wraps
   */
  public ObjectID getOid() {
    return param.getOid();
  }
  
  /**
   * Closes the underlying parameter.
   * 
   * @return always true
   */
  public boolean deleteParam() {
    // The wrapper keeps referring to the closed parameter afterwards.
    param.close();
    return true;
  }
  
  /**
   * @return if the parameter includes support for multiple indices
   */
  public boolean isArrayParameter() {
    return param.isArrayParameter();
  }
  
  /**
   * @return the index that this scriptable is wrapping if for a single index
   */
  public int getIndex() {
    return index;
  }
  
  /**
   * @param index the index to read
   * @return the value of the parameter at the given index as a simple object
   * @throws ParameterEncodingException if the value cannot be converted
   */
  public Object getValueAt(int index) throws ParameterEncodingException {
    return param.toSimpleObject(param.getValue(index));
  }
  
  /**
   * @param index the index to read
   * @return the value of the parameter at the given index as a string
   */
  public String getValueAtAsString(int index) {
    return param.getValueAsString(index);
  }
  
  /**
  * Reset all values of the parameter to the default value
  * 
  * @throws ParameterEncodingException if the reset cannot be encoded
  */
  public void resetAllValues() throws ParameterEncodingException {
   if (param != null) {
     param.resetValue();
   }
  }
 
  /**
   * Requests a change of the value at the wrapped index.
   * 
   * @param value the value to set
   * @throws ParameterEncodingException if the value cannot be converted
   */
  public void setValue(Object value) throws ParameterEncodingException {
    // Script objects are unwrapped to plain Java values before the request.
    if (value instanceof Scriptable) {
      value = JsonParserUtils.getDefault().unwrap(value);
    }
    param.requestChange(value, index);
  }
  
  /**
   * Requests a change of the value at the given index.
   * 
   * @param index the index to set
   * @param value the value to set
   * @throws ParameterEncodingException if the value cannot be converted
   */
  public void setValueAt(int index, Object value) throws ParameterEncodingException {
    if (value instanceof Scriptable) {
      value = JsonParserUtils.getDefault().unwrap(value);
    }
    param.requestChange(value, index);
  }

  /**
   * Wraps the parameter as a scriptable object to be used directly in the script
   * engine.
   * 
   * @param cx The OG Schript context
   * @param scope OG Scritp scope
   * @return a scriptable of the wrapper object as a java object to pass back to script
   */
  public Scriptable getAsScriptable(Context cx, Scriptable scope) {
    return cx.getWrapFactory().wrapAsJavaObject(cx, scope, this, getClass());
  }
  
  /**
   * @return how many elements are in the parameter
   */
  public int getElementCount() {
    return param.getElementCount();
  }
  
  /**
   * @return false only if the "stream" client property of the parameter is set to false
   */
  public boolean getStream() {
    // A missing property or any value other than Boolean.FALSE counts as streaming.
    return !Boolean.FALSE.equals(param.getClientProperty("stream"));
  }
 
  /**
   * Sets the "stream" client property of the parameter.
   * 
   * @param stream the value to store
   */
  public void setStream(Boolean stream) {
    param.putClientProperty("stream", stream);
  }
  
  /**
   * Tries to remove the listener based on the listener that was provided.
   * 
   * @param listener the listener to remove
   */
  public void removeParamListener(CombinedParamListener<T> listener) {
    // Closing detaches the listener from whichever parameter it is attached to, not only this
    // wrapper's.
    if (listener != null) {
      listener.close();
    }
  }
  
  /**
   * Adds a listener to the parameter the receives events about the parameter.
   * @param listener the listener to call for these events
   * @param thisObj the this object to pass to the event handlers
   */
  public CombinedParamListener<T> addParamListener(Scriptable thisObj, Function listener) {
    return addParamListener(thisObj, listener, false);
  }
  /**
   * Adds a listener to the parameter the receives events about the parameter.
   * @param listener the listener to call for these events
   */
  public CombinedParamListener<T> addParamListener(Function listener) {
    return addParamListener(listener, false);
  }
  /**
   * Adds a listener to the parameter the receives events about the parameter.
   * @param listener the listener to call for these events
   * @param allElements if true will listen for all elements of an array
   */
  public CombinedParamListener<T> addParamListener(Function listener, boolean allElements) {
    return addParamListener(null, listener, allElements);
  }
  
  /**
   * @return The current access rights of the param
   */
  public int getAccess() {
    return param.getAccess();
  }
  
  /**
   * Set the access of the undelying param
   * @param access the access to set
   */
  public void setAccess(int access) {
    param.setAccess(access);
  }
  
  /**
   * Adds a listener to the parameter the receives events about the parameter.
   * @param tObj the this object to pass to the event handlers
   * @param listener the listener to call for these events
   * @param allElements if true will listen for all elements of an array
   */
  public CombinedParamListener<T> addParamListener(Scriptable tObj, final Function listener, boolean allElements) {
    // With no explicit this object, the function's parent scope is used.
    final Scriptable thisObj = (tObj == null) ? listener.getParentScope() : tObj;
    // allElements gives a null index, so every element change is delivered. Otherwise only the
    // index wrapped at creation time is delivered; later setRawParam calls do not change it.
    return new CombinedParamListener<T>(context, allElements ? null : Integer.valueOf(index), param) {
      /** The cached scope */
      private Scriptable scope;
      @Override
      public void paramChanged(Param<?> p) {
        paramChanged(p, null, false);
      }
      @Override
      public void paramChanged(Param<?> param, int index) {
        // Per-element events are filtered by the listener's index before reaching the common path.
        if (getIndex() == null || getIndex().intValue() == index) {
          paramChanged(param, Integer.valueOf(index), false);
        }
      }
      @Override
      public void paramChanged(final Param<?> p, final Integer changedIndex, final boolean force) {
        // An event from another Param with the same OID re-points this wrapper to it. An event
        // with a different OID is dropped only by index-specific listeners.
        if (p != ParamScriptable.this.param) {
          if (p.getOid().equals(ParamScriptable.this.getOid())) {
            ParamScriptable.this.param = p;
          } else if (getIndex() != null){
            // the parameter no longer referencing us....
            return;
          }
        }
        if (context != null) {
          // Callbacks always go through the UI thread. No callback is made when the context is
          // null.
          context.runInUIThread(new Runnable() {
            public void run() {
              doCallback(p, changedIndex, force);
            }
          }, true);
        }
      }
      public void doCallback(final Param<?> p, final Integer changedIndex, final boolean force) {
        org.mozilla.javascript.ContextFactory.getGlobal().call(new ContextAction() {
          @Override
          public Object run(Context cx) {
            // The scope is chosen on the first callback and reused after that.
            if (scope == null) {
              if (thisObj == null) {
                scope = new SimpleSubScope(context);
              } else {
                scope = thisObj;
              }
            }
            // The script receives this wrapper and the changed index, which is null for a
            // whole-parameter change.
            return listener.call(cx, scope, thisObj, new Object[] { ParamScriptable.this, changedIndex });
          }
        });
      }
    };
  }
  
  /**
   * @param thisObj the this object to pass to the event handlers
   * @param listener the listener to call for these events
   * @return the listener created
   */
  public StructParamListener<T> addSubParamListener(Scriptable thisObj, final Function listener) {
    return addSubParamListener(thisObj, listener, null);
  }
  
  /**
   * @param tObj this object for scope to pass to the event handlers
   * @param listener the listener to call for these events
   * @param rowIndex the row to listen for, null for any row
   * @return the listener created, null if the parameter is not a struct
   */
  public StructParamListener<T> addSubParamListener(Object tObj, final Function listener, Integer rowIndex) {
    // Only struct parameters support row listeners. Anything else returns null.
    if (!(param instanceof ParamStruct)) {
      return null;
    }
    final Object thisObj = (tObj == null) ? listener.getParentScope() : tObj;
    return new StructParamListener<T>(context, (ParamStruct) param, rowIndex) {
      /** The scope to pass to the function */
      private Scriptable scope;
      /** This object to wrap the this object */
      private Scriptable myThis;
      {
        // A this object that is already Scriptable is used directly. Other objects are wrapped on
        // the first callback, inside a script Context.
        myThis = (thisObj instanceof Scriptable) ? (Scriptable) thisObj : null; 
      }
      
      @Override
      public void subParamChanged(final ISubParam subParam, final int rowIndex, final String subOid, final Param<?> changedParam, final int index) {
        // A negative index means every element changed. Unless single notification is set, this
        // becomes one callback per element, for example indexes 0, 1 and 2 for three elements.
        if (index < 0 && !isSingleNotification()) {
          for (int i = 0; i < changedParam.getElementCount(); ++i) {
            subParamChanged(subParam, rowIndex, subOid, changedParam, i);
          }
          return;
        }
        // A row-specific listener ignores other rows, which also skips the fan-out calls for those
        // rows.
        if (getIndex() != null && getIndex().intValue() != rowIndex) {
          return;
        }
        // Off the UI thread, the same call is re-posted and all checks run again there.
        if (context != null && !context.isUIThread()) {
          context.runInUIThread(new Runnable() {
            public void run() {
              subParamChanged(subParam, rowIndex, subOid, changedParam, index);
            }
          }, true);
          return;
        }
        ContextFactory.getGlobal().call(new ContextAction() {
          @Override
          public Object run(Context cx) {
            if (myThis == null && !(thisObj instanceof Scriptable)) {
              myThis = cx.getWrapFactory().wrapAsJavaObject(cx, new SimpleSubScope(context), thisObj, thisObj.getClass());
            }
            if (scope == null) {
              if (myThis == null) {
                scope = new SimpleSubScope(context);
              } else {
                scope = myThis;
              }
            }
            // A negative index is passed through as is, but the wrapper for the changed parameter
            // uses index 0.
            return listener.call(cx, scope, myThis, new Object[] { ParamScriptable.this, rowIndex, subOid, new ParamScriptable<T>(context, changedParam, (index >= 0) ? index : 0), index });
          }
        });
      }
    };
  }
  
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (getName() != null) {
      sb.append(getName()).append(' ');
    }
    sb.append("(");
    sb.append(getOid());
    sb.append(")");
    // Index 0 is not shown. Index 2 gives "name (oid) [2]".
    if (getIndex() > 0) {
      sb.append(" [");
      sb.append(getIndex());
      sb.append(']');
    }
    return sb.toString();
  }
}
