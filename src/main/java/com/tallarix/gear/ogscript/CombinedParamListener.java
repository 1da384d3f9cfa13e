package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.util.IParamListenerOwner;

/**
 * This class makes it easier to watch an array of parameters or a single element
 * of a larger parameter or when the parameter may be changed from outside OGSCRIPT.
 * <p>
 * The listener registers itself with the owning context so it is cleaned up with it.  <br>
 * If the parameter descriptor is replaced by one with the same OID this listener moves to the new parameter.
 */
public abstract class CombinedParamListener<T> implements ArrayParamListener, ParamStructureListener, IMustBeClosed {
  /** The param that is being watched */
  private IParamListenerOwner paramOwner;
  /** closed flag */
  private boolean closed = false;
  /** The owning context */
  private IStyledElementContext<T> context;
  /** If we are listening to a specific index */
  private Integer index;
  /** if we are only suppose to listening to a single notification when a all the values are changed */
  private boolean singleNotification = false;

  /**
   * Registers nothing and leaves every field null when the context is null or already closed, or
   * when there is no parameter to watch.
   */
  @SuppressWarnings("unchecked")
  public CombinedParamListener(IStyledElementContext<T> context, Integer index, IParamListenerOwner paramOwner) {
    if (context == null || context.isClosed()) {
      return;
    }
    if (paramOwner == null) {
      return;
    }
    this.index = index;
    this.context = context;
    this.paramOwner = paramOwner;
    // Enrolled in the context's clean-up first so closing the context also detaches this listener
    // from the parameter.
    this.context.addElementToCleanUp(this);
    this.paramOwner.addParamListener(this);
    // Structure events are only followed for a real Param, because moving to a replacement
    // descriptor needs Param OIDs.
    if (paramOwner instanceof Param) {
      this.paramOwner.addParamStructureListener(this);
    }
  }
  
  /**
   * Same as the indexed constructor with a null index, so changes to any index are of interest.
   */
  @SuppressWarnings("unchecked")
  public CombinedParamListener(IStyledElementContext<T> context, IParamListenerOwner paramOwner) {
    if (context == null || context.isClosed()) {
      return;
    }
    if (paramOwner == null) {
      return;
    }
    this.context = context;
    this.paramOwner = paramOwner;
    this.context.addElementToCleanUp(this);
    this.paramOwner.addParamListener(this);
    if (paramOwner instanceof Param) {
      this.paramOwner.addParamStructureListener(this);
    }
  }
  
  /**
   * Configure if only a single notification is given if a multi-set is done.
   * So if all indexes are changed or just the specified index is changed.
   * 
   * @param single if true then a multi-set will generate a single callback/
   */
  public void setSingleNotification(boolean single) {
    this.singleNotification = single;
  }
  /**
   * If a single notification is given if a multi-set is done.
   * So if all indexes are changed or just the specified index is changed.
   * 
   * @return if true then a multi-set will generate a single callback.
   */
  public boolean isSingleNotification() {
    return this.singleNotification;
  }
  
  /**
   * @return the index that this listener is looking for if any
   */
  public Integer getIndex() {
    return index;
  }
  
  /**
   * @return the context
   */
  public IStyledElementContext<T> getContext() {
    return context;
  }
  
  /**
   * Idempotent: the closed flag keeps a second close from removing the listeners again.
   */
  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Works on a local copy and clears the field so no later call reaches the detached parameter.
    IParamListenerOwner currentParam = paramOwner;
    if (currentParam != null) {
      currentParam.removeParamListener(this);
      currentParam.removeParamStructureListener(this);
      paramOwner = null;
    }
    // Deregistration from the context happens only while the context is still open.
    if (context != null && !context.isClosed()) {
      context.removeElementToCleanUp(this);
    }
  }
  
  /**
   * Should be implemented to do what is needed
   * 
   * @param param the param that was changed
   * @param changedIndex the index that was changed (null if a indexes were changed)
   * @param multiSet if the parameter is having multiple values set even the index is specified
   */
  public abstract void paramChanged(Param<?> param, Integer changedIndex, boolean multiSet);
  
  /**
   * Always returns true, and does nothing once closed.
   */
  @Override
  public boolean paramStructureChanged(Param<?> realOwner, String attrName, Object oldValue, Object newValue) {
    if (closed) {
      return true;
    }
    // A same-OID descriptor replacement moves both listeners to the new Param and fires a
    // whole-parameter refresh (index null, multiSet true). A replacement with a different OID is
    // ignored.
    if (realOwner != null && "Descriptor".equals(attrName)) {
      if (newValue instanceof Param && paramOwner != newValue && paramOwner instanceof Param) {
        Param<?> currentParam = (Param<?>) paramOwner;
        Param<?> newParam = (Param<?>) newValue;
        if (currentParam != null && currentParam.getOid().equals(newParam.getOid())) {
          // clean up
          currentParam.removeParamListener(this);
          currentParam.removeParamStructureListener(this);
          // link to new param
          newParam.addParamListener(this);
          newParam.addParamStructureListener(this);
          paramOwner = newParam;
          paramChanged(newParam, null, true);
        }
      }
    } else if (realOwner != null && "Choices".equals(attrName) && realOwner == paramOwner) {
      paramChanged(realOwner, null, true);
    }
    return true;
  }
}
