package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.swingbean.RossButton;

import java.awt.GridBagConstraints;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A control used to monitor and modify parameters with a button click.
 */
public abstract class ParamEditorButtonAbstract
  extends ParamView
{

  private JButton button;
  private NamedChoice choice;
  private NamedChoice sendChoice;
  private IControlFormatter colorParse;
  
  protected JButton getButton()
  {
    return button;
  }

  protected NamedChoice getChoice()
  {
    return choice;
  }

  protected NamedChoice getSendChoice()
  {
    return sendChoice;
  }

  protected IControlFormatter getColorParse()
  {
    return colorParse;
  }

  /**
   * Obtain the widget hint in use by this control.
   * This is either the hint override given on initialization or,
   * when that is -1, the parameter's own widget hint.
   * @return Widget hint in use.
   */
  public int getWidgetHint()
  {
    // Resolved in init, so this is 0 until init has run.
    return widgetHint;
  }

  /**
   * Widget hint in use by this control.
   */
  private int widgetHint = Param.WIDGET_DEFAULT;
  
  private Constraint usedConstraint = null;
  
  public Constraint getConstraint()
  {
    return usedConstraint;
  }

  /**
   * Create a button control for int parameters with a constraint.
   * @param context Associated graphical context.
   * @param dvOwner Owning view manager.
   * @param pParam Parameter being represented.
   * @param pIndex Array index of parameter.
   * @param pConstraint Constraint supplying the choices.
   * @param hintOveride Widget hint to use, -1 to take the parameter's hint.
   * @param configOverrides Configuration overrides.
   */
  public ParamEditorButtonAbstract(
   final IStyledElementContext context,
   final IParamViewManager dvOwner,
   final ParamInt pParam, 
   final int pIndex,
   final Constraint pConstraint, final int hintOveride,
   final Map<String, String> configOverrides
    ) throws ParamViewException
  {
    super( context, 
           dvOwner,
           pParam,
           pIndex,
           configOverrides);
    // init runs during construction, so a subclass's attachActionListeners is called before that
    // subclass's own field initializers run.
    init(pParam, pIndex, pConstraint, hintOveride);
  }

  /**
   * Create the control without initializing the button.
   * 
   * @param context
   * @param dvOwner
   * @param pParam
   * @param pIndex
   * @param configOverrides
   * @throws ParamViewException
   */
  public ParamEditorButtonAbstract (
      final IStyledElementContext context,
      final IParamViewManager dvOwner, 
      final ParamInt pParam, 
      final int pIndex, 
      final Map<String, String> configOverrides 
        ) throws ParamViewException   
  {
    // This constructor leaves the button, choices and constraint unset. A subclass must call init
    // before the control is used.
    super( context, 
           dvOwner,
           pParam,
           pIndex,
           configOverrides);
  }

  /**
   * Broken out code to make our constructors look a little cleaner...
   * @param pParam
   * @param pIndex
   * @param pConstraint
   * @param hintOveride
   */
  protected void init(
    final ParamInt pParam,
    final int pIndex,
    final Constraint pConstraint,
    final int hintOveride)
  {    
    widgetHint = hintOveride;
    
    // -1 means the parameter's own widget hint applies.
    if (hintOveride == DataView.USE_PARAM_WIDGET)
      widgetHint = pParam.getWidgetHint();
    
    usedConstraint = pConstraint;
    
    // Need to monitor the constraint so that we can rebuild when it changes.
    monitorConstraint(usedConstraint);
    
    sendChoice = null;
    // A missing, non-choice or empty constraint gives a placeholder labelled "Select" with value
    // 0.
    if ( pConstraint == null || !(pConstraint instanceof ConstraintIntChoice) ||
         ((ConstraintIntChoice)pConstraint).getChoices().length == 0 )
    {
      choice = new NamedChoice( 0, "Select" );
    }
    else
    {
      final ConstraintIntChoice constraint = (ConstraintIntChoice)pConstraint;
      // With choices 0 "Off" and 1 "On", the button is labelled "Off" and a click sends 1. With
      // any other count, the first choice is both shown and sent.
      choice = constraint.getChoices()[0];
      // with exactly two choices, the second one is the value sent.
      if ( constraint.getChoiceCount() == 2 )
        sendChoice = constraint.getChoices()[1];
    }

    // After this, sendChoice is never null.
    if ( sendChoice == null )
      sendChoice = choice;
        

    colorParse = getContext().getControlFormatter();
    
    // The button is created once. A rebuild after a constraint change only relabels it and keeps
    // its listeners.
    if( button == null )
    {
      button = new RossButton( colorParse.removeFormatInfo( choice.getName() ) );
      attachActionListeners(button);
    }
    else
      button.setText( colorParse.removeFormatInfo(choice.getName()) );

    // Apply extra CSS classes if found.
    installClientProperties(new JComponent[] { button }, null);

    displayParamValue(pParam);
  }

  /**
   * Called to attach event handlers to the button when it is created.
   * 
   * @param button button to attach listeners to 
   */
  protected abstract void attachActionListeners(final JButton button);

  @Override
  public void setEditable(boolean editable)
  {
    button.setEnabled(editable);
  }
  
  @Override
  public JComponent getControl()
  {
    return button;
  }

  @Override
  public void displayParamValue( final Param<?> shown )
  {
    // Formatting touches Swing state, so calls from other threads are re-posted to the event
    // dispatch thread.
    if ( !SwingUtilities.isEventDispatchThread() )
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          displayParamValue( shown );
        }
      } );
      
      return;
    }
    
    boolean formatted = false;
    
    // "On" formatting only applies when two distinct choices exist.
    if ( sendChoice != null && sendChoice != choice )
    {
      // Show the "on" formatting when the parameter holds the sent value.
      Param<?> param = getParam();
      if ( param != null )
      {
        final Object num = param.getValue( getIndex() );
        // For example, a parameter value of 1 with sendChoice 1 "On" draws the "On" name. Any
        // other value draws the first choice.
        if ( num instanceof Number && ((Number)num).intValue() == sendChoice.getValue() )
        {
          // draw "on" state
          colorParse.formatControl( sendChoice.getName() , button );
          formatted = true;
        }
      }
    }
    
    if ( !formatted )
    {
      colorParse.formatControl( choice.getName(), button );
    }
    
    return;
  }
  
  @Override
  public int getFillHint()
  {
    return GridBagConstraints.NONE;
  }

  @Override
  public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue)
  {
    Param<?> myParam = getParam();
    // A "Choices" change on this control's own parameter returns true only when this control
    // rebuilt itself.
    if (param == myParam && "Choices".equals(propertyName))
    {
      Constraint oldC = (Constraint)oldValue;
      Constraint newC = (Constraint)newValue;

      if(replaceConstraint(oldC, newC) == 0)
        return true;
      return false;
    }
    
    return super.paramStructureChanged(param, propertyName, oldValue, newValue);
  }

  /**
   * Handle constraint replaced event.
   * @param oldConstraint
   */
  public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
  {
    // Rebuild only when the replaced constraint equals the one in use. The already resolved hint
    // is passed on.
    if (oldConstraint != null && oldConstraint.equals(usedConstraint))
    {
      init((ParamInt)getParam(), getIndex(), newConstraint, widgetHint);
      paramChanged(getParam());

      // 0 tells the caller the replacement was handled here.
      return 0;
    }
    
    // Some other control will handle it, or not.
    return super.replaceConstraint(oldConstraint, newConstraint); 
  }
  
  
  
} // end class ParamEditorButtonAbstract
