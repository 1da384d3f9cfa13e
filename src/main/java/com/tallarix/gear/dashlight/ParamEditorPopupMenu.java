/*
 * Shows an integer parameter as a button that opens a balloon menu. The balloon control is created
 * lazily, either when a button receives action listeners or on the first call to
 * getBalloonControl. Its contents are built by asking the menu builder for the menu whose ID is
 * the param's current value. close shuts the balloon before the superclass closes.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;

import java.awt.Component;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * ParamEditorPopupMenu is a param editor that uses a drop down menu
 *      to select an option.
 * Currently only displays a balloonMenu.
 * 
 */
public class ParamEditorPopupMenu extends ParamEditorButtonAbstract
{
    private BalloonTipControl balloonControl = null;

    @Override
    public void close()
    {
        if (balloonControl != null)
        {
            balloonControl.close();
        }
        super.close();
    }

    /**
     * Constructor used to add all necessary components.
     * 
     * @param dvOwner
     *             The view owner this is used for updating
     *             the GUI.
     * @param param
     *             The ParamInt of the object that contains this
     *             Paramviewer.
     * @param index
     *             The index of the data.
     */
    public ParamEditorPopupMenu(IStyledElementContext context, IParamViewManager dvOwner, ParamInt param,
            int index, int hintOverride, ConstraintIntChoice constraintOverride, Map<String,String> configOverrides)
            throws ParamViewException
    {
    	// A non-null constraintOverride takes precedence over the param's own constraint.
    	super(context, dvOwner, param, index, constraintOverride == null ? param.getConstraint() : constraintOverride,
    			hintOverride, configOverrides);
    }

    protected void createBalloonControl()
    {
        // The anonymous subclass hands content creation to this editor's createBalloonContents.
        balloonControl = new BalloonTipControl()
            {
                protected Component createBalloonContents()
                {
                    return ParamEditorPopupMenu.this.createBalloonContents();
                }
            };
    }

    @Override
    protected void attachActionListeners(JButton button)
    {
        if (balloonControl == null)
        {
            createBalloonControl();
        }
        // Each button passed here becomes a trigger of the single shared balloon, and the
        // balloon's owner is set to this editor's context.
        balloonControl.addTrigger(button);
        balloonControl.setOwner(this.getContext());
    }

    protected Component createBalloonContents()
    {
        Param<?> param = getParam();
        if (!(param instanceof ParamInt))
        {
            // Returns null for a non-ParamInt param, and also when the context or the menu builder
            // is null.
            return null;
        }
        IStyledElementContext context = this.getContext();
        if (context != null)
        {
            int staticID = ((ParamInt)param).getValue(getIndex()).intValue();
            IMenuBuilder menuBuilder = DefaultParamSource.getParamSource().getMenuBuilder(context);
            if (menuBuilder != null)
            {
                
                // The local waitToLoad value is saved, set to "true" while the menu is built, and
                // restored in finally, so it is reset even if getMenu throws.
                Object oldWaitToLoadValue = context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "waitToLoad");
                Component comp = null;
                try
                {
                    context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
                    // The param's int value is used as the menu ID, and the menu is requested with
                    // the BOTTOM position.
                    comp = menuBuilder.getMenu(context, staticID, true, SwingConstants.BOTTOM);
                    if (comp != null)
                    {
                        UIUtils.formatInsetJPanel(comp);
                    }
                }
                finally
                {
                    context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", oldWaitToLoadValue);
                }
                return comp;
            }
        }
        return null;
    }
    
    public BalloonTipControl getBalloonControl()
    {
        if (balloonControl == null)
        {
            createBalloonControl();
        }
        return balloonControl;
    }    
}
