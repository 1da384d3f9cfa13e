package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import org.mozilla.javascript.Scriptable;

/**
 *  This is a wrapper around the multi-set class to give the scriptable.
 */
public class MultiSetScriptable<T> {
  /** The internal multi-set */
  private MultiSetRequest multiSet = new MultiSetRequest();
  /** The context that this is for */
  private IStyledElementContext<T> context;
  /** The param source that can be used for resolving the oid */
  private IParamSource paramSource;
  
  /**
   * Create a new multi-set scriptable
   * @param context the context that this multi-set belongs to; the default param source looks up the oid
   */
  public MultiSetScriptable(IStyledElementContext<T> context) {
    this.context = context;
    this.paramSource = DefaultParamSource.getParamSource();
  }
  
  /**
   * Schedule a multi set request for a parameter.
   * 
   * @param oid the OID of the parameter to change
   * @param values the new values for that parameter
   */
  public void setAllValues(Object oid, Object[] values) throws ParameterEncodingException {
    // A null array is ignored and nothing is queued.
    if (values == null) {
      return;
    }
    ObjectID realOid = OIDUtils.getFrom(oid);
    // The lookup only proves the OID resolves in this context. An unknown OID throws before
    // anything is added to the request.
    Param<?> p = paramSource.getParam(context, realOid);
    if (p == null) {
      throw new ParameterEncodingException("Unable to located parameter: " + oid);
    }
    JsonParserUtils utils = JsonParserUtils.getDefault();
    // Script objects are unwrapped in place, so the caller's array is modified.
    for (int i = 0; i < values.length; ++i) {
      if (values[i] instanceof Scriptable) {
        values[i] = utils.unwrap(values[i]);
      }
    }
    multiSet.requestParamChange(realOid, values);
  }
  
  /**
   * Schedule a multi set request for a parameter.
   * 
   * @param oid the OID of the parameter to change
   * @param index the index to change the value for
   * @param value the new value for that parameter
   */
  public void setValue(Object oid, int index, Object value) throws ParameterEncodingException {
    // Unwrapped before the lookup. A missing parameter still throws and queues nothing.
    if (value instanceof Scriptable) {
      value = JsonParserUtils.getDefault().unwrap(value);
    }
    ObjectID realOid = OIDUtils.getFrom(oid);
    Param<?> p = paramSource.getParam(context, realOid);
    if (p == null) {
      throw new ParameterEncodingException("Unable to located parameter: " + oid);
    }
    // Queues one index only. The change is sent only when execute is called.
    multiSet.requestParamChange(realOid, Integer.valueOf(index), value);
  }
  
  /**
   * Try and execute this multi-set on the device
   * 
   * @return True if the multi-set was performed
   * @throws ParameterEncodingException if the value cannot be converted to a request for the parameters type 
   */
  public boolean execute() throws ParameterEncodingException {
    if (multiSet == null) {
      return false;
    }
    // Sends every change queued so far as one request to the device resolved for this context.
    Device d = paramSource.getDevice(context);
    return d.execute(multiSet);
  }
}
