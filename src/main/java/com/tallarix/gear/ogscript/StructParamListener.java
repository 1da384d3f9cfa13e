package com.tallarix.gear.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.structs.IStructParamListener;
import com.tallarix.gear.param.structs.ParamStruct;

/**
 * This class makes it easier to watch a struct parameter or a sub parameter of that struct.
 */
public abstract class StructParamListener<T> implements IStructParamListener, IMustBeClosed {
  /** The struct to watch for changes */
  private ParamStruct paramOwner;
  /** closed flag */
  private boolean closed = false;
  /** The owning context */
  private IStyledElementContext<T> context;
  /** If we are listening to a specific index */
  private Integer index;
  /** if only a single notification is given when all the values are changed */
  private boolean singleNotification = false;
  
  /**
   * Registers nothing and leaves every field null when the context is null or closed, or when the
   * struct is null.
   */
  @SuppressWarnings("unchecked")
  public StructParamListener(IStyledElementContext<T> context, ParamStruct paramOwner, Integer index) {
    if (context == null || context.isClosed()) {
      return;
    }
    if (paramOwner == null) {
      return;
    }
    this.index = index;
    this.context = context;
    this.paramOwner = paramOwner;
    // Enrolled in the context's clean-up first so closing the context also removes the struct
    // listener.
    this.context.addElementToCleanUp(this);
    this.paramOwner.addStructParamListener(this);
  }
  
  /**
   * Create a new Listener for the struct parameter.
   * 
   * @param context the context to use to watch for parameter changes.
   * @param paramOwner the struct to watch
   */
  public StructParamListener(IStyledElementContext<T> context, ParamStruct paramOwner) {
    // A null index means changes to any row are delivered.
    this(context, paramOwner, null);
  }
  
  /**
   * Configure if only a single notification is given if a multi-set is done.
   * So if all indexes are changed or just the specified index is changed.
   * 
   * @param single if true then a multi-set will generate a single callback/
   */
  public void setSingleNotification(boolean single) {
    // Only stored here. Subclasses decide what a multi-element change does with it.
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
   * @return the index that this index is related to.  If null indicates any row in struct.
   */
  public Integer getIndex() {
    return index;
  }
  
  /**
   * @return the context used to watch parameter events from
   */
  public ISimpleContext getContext() {
    return context;
  }
  
  /**
   * Idempotent: the closed flag prevents removing the listener twice.
   */
  @Override
  public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Works on a local copy and clears the field so the struct is not referenced after detaching.
    ParamStruct currentParam = paramOwner;
    if (currentParam != null) {
      currentParam.removeStructParamListener(this);
      paramOwner = null;
    }
    // Deregistration from the context happens only while the context is still open.
    if (context != null && !context.isClosed()) {
      context.removeElementToCleanUp(this);
    }
  }
}
