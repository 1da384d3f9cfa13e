package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * A control used to monitor and modify parameters with a button click.
 */
public class ParamEditorButton extends ParamEditorButtonAbstract
{
  /**
   * Constructor for a subset of the choices defined in a constraint.
   * When set will also set the associated parameter to the selected value.
   * @param context Associated graphical context.
   * @param dvOwner Owning view manager.
   * @param pParam Backing parameter.
   * @param pIndex Parameter array index.
   * @param hintOveride Widget hint to use, -1 to take the parameter's hint.
   * @param constraintOveride Constraint to use, null to take the parameter's constraint.
   * @param configOverrides Configuration overrides.
   */
  public ParamEditorButton(final IStyledElementContext context,
                           final IParamViewManager dvOwner,
                           final ParamInt pParam,
                           final int pIndex,
                           final int hintOveride,
                           final ConstraintIntChoice constraintOveride,
                           final Map<String, String> configOverrides)
                               throws ParamViewException
  {
	// A null constraint override falls back to the parameter's own constraint. A hint of -1 is
	// resolved in init.
	super(context,dvOwner,pParam,pIndex, constraintOveride == null ? pParam.getConstraint() : constraintOveride, hintOveride, configOverrides);
  }
  
  /**
   * Inner class containing the code executed on button activation.
   */
  private class ButtonHandler implements ActionListener
  {
    /**
     * Handle the button click event.
     * @param e Ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
      Param<?> param = getParam();
      // Clicks on a parameter that is not an int are ignored.
      if ( !(param instanceof ParamInt) )
        return;
      
      try
      {
        // These widget hints send the value without asking for confirmation.
        if( getWidgetHint() == ParamNumber.WIDGET_BUTTON_NO_PROMPT  || getWidgetHint() == ParamNumber.WIDGET_BUTTON_MULTISTATE )
         ((ParamInt) param).requestChange(getSendChoice().getValue(), getIndex());
        else
        {
          String message = getConfigProperty(ParamEditor.PROP_CHANGE_PROMPT);
          // Default prompt: the shown choice's name without formatting, then the label, then "?".
          // For example, "Reset" and "Frame Sync" give "Reset Frame Sync?".
          if (message == null || message.isEmpty() )
          {
            message = new StringBuilder(String.valueOf(getColorParse().removeFormatInfo(getChoice().getName()))).append(" ").append(getLabelText().getLabelText()).append("?").toString();
          }
         
          // Walk up to a Window, a MenuPage or the topmost parent, so the dialog is placed over
          // it.
          Component parent = getButton();
          while (parent.getParent() != null && !(parent instanceof Window) && !(parent instanceof MenuPage))
          {
            parent = parent.getParent();
          }
          
          int answer = JOptionPane.showConfirmDialog(parent,
                                                     message,
                                                     "Confirm",
                                                     JOptionPane.YES_NO_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE);
  
          // Answering No or closing the dialog sends nothing.
          if (answer == JOptionPane.YES_OPTION)
          {
            ((ParamInt) param).requestChange(getSendChoice().getValue(), getIndex());
          }
        }
      }
      catch( ParameterEncodingException ex )
      {
        // An encoding failure is printed and reported to the user, and no change is sent.
        ex.printStackTrace();
        JOptionPane.showMessageDialog(getButton(),
                                      "The parameter change could not be sent.",
                                      "Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Add action listeners to a button.
   */
  protected void attachActionListeners( final JButton button )
  {
    // init only calls this when the button is first created, so a rebuild never adds a second
    // handler.
    button.addActionListener( new ButtonHandler() );
  }

}
