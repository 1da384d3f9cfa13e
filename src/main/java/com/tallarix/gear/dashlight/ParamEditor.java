package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.IControlArrayEntryField;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.Collection;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Base class for controls monitoring and changing parameter values.
 */
public abstract class ParamEditor
  extends ParamView
{
  /////////////////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////////////////

  public static final String PROP_INSTANT_UPDATE = "w.immediate";
  /**
   * An empty prompt counts as absent, both in setEntryField and in the button confirmation dialog.
   */
  public static final String PROP_CHANGE_PROMPT = "w.changeprompt";
  public static final String PROP_FORMAT = "w.format";
  public static final String PROP_TIMEZONE = "w.timezone";
  public static final String PROP_ROW_HEIGHT_VALUE = "w.rowheight";
  public static final String PROP_H_GRID = "w.hgrid";
  public static final String PROP_PADDING = "w.padding";
  /**
   * The value is copied onto the editing control as a client property under this same key.
   */
  public static final String PROP_KEYBOARD = "w.keyboard";

  /////////////////////////////////////////////////////////////////////////////
  // Data accessors
  /////////////////////////////////////////////////////////////////////////////

  private EntryField<?> entryField;
  
  @Override
  public void collectComponents(final Object comp, final Collection<Component> collector)
  {
    // Control-array fields contribute their controls individually and bypass the base collection.
    if (getEntryField() instanceof IControlArrayEntryField)
    {
      JComponent[] controls = ((IControlArrayEntryField)
                               getEntryField()).getControls();
      
      for(JComponent dvComp : controls)
      {
        if(comp != null)
        {
          collector.add(dvComp);
          continue;
        }
      }
      return;
    }
    
    super.collectComponents(comp, collector);
  }
  
  @Override
  public Constraint getConstraint()
  {
    // Editors report no constraint unless a subclass overrides this.
    return null;
  }

  /**
   * Create a ParamEditor object.
   * @see ParamView#ParamView
   */
  protected ParamEditor(
    final IStyledElementContext context,
    final IParamViewManager dvOwner,
    final Param<?> pparam,
    final int index,
    final Map<String, String> configOverrides)
      throws ParamViewException
  {
    super(context,
          dvOwner,
          pparam,
          index,
          configOverrides);
  }
  
  /**
   * Return a reference to the entry field being driven by "this" thing.
   * @return The entry field in question, null if none are in force (yet)
   */
  public EntryField<?> getEntryField()
  {
    return entryField;
  }
  
  /**
   * Given an entry field, install it as the workhorse for this control.
   * @param field The entry field performing all the work.
   */
  public void setEntryField(final EntryField<?> field)
  {
    Param<?> param = getParam();
    entryField = field;
    
    String prompt = getConfigProperty(PROP_CHANGE_PROMPT);
    // A null or empty prompt leaves the field's own prompt in place.
    if (field != null && prompt != null && !prompt.isEmpty())
    {
      field.setPromptMessage(prompt);
    }
    // A rights lock disables editing just as a read-only parameter does. This method only ever
    // disables editing; it never re-enables it.
    if (param != null && entryField != null && (param.isReadOnly() || isRightsLocked()))
    {
      // If a parameter is read-only, we can't allow changes to it.
      entryField.setEditable(false);
    }
    
    // Apply keyboard layout definitions if in line
    String keyboard = getConfigProperty(PROP_KEYBOARD);
    if (keyboard != null && entryField != null && entryField.getEditingControl() != null)
    {
      entryField.getEditingControl().putClientProperty(PROP_KEYBOARD, keyboard);
    }
    
    if (entryField instanceof IRevealListener)
    {
      setRevealListener((IRevealListener)entryField);
    }
    
    // Install any CSS classes meant to custom-manage the control if in line
    if(entryField != null)
    {
      // Array fields get client properties on each of their controls as well as on the main
      // control.
      if (entryField instanceof IControlArrayEntryField)
      {
        installClientProperties(((IControlArrayEntryField)
                                 entryField).getControls(), field);
      }
      
      installClientProperties(new JComponent[] { entryField.getControl() },
                              field);
    }
  }
  
  /* -----------------------------------------------------------------------
   *  Abstract methods
   * -----------------------------------------------------------------------*/
  
  @Override
  public void setEditable(boolean editable)
  {
    // setEntryField must have been called with a non-null field before this, or this throws.
    entryField.setEditable(editable);
  }
  
  @Override
  public int getFillHint()
  {
    // No fill
    return GridBagConstraints.NONE;
  }

  @Override
  public Object getParentObject()
  {
    EntryField<?> ef = getEntryField();
    // For array fields, the parent of the first control stands in as the parent object.
    if (ef instanceof IControlArrayEntryField)
    {
      JComponent[] comps = ((IControlArrayEntryField)ef).getControls();
      if(comps != null && comps.length > 0)
      {
        return comps[0].getParent();
      }    
    }
    
    return super.getParentObject();
  }

} // end class ParamEditor
