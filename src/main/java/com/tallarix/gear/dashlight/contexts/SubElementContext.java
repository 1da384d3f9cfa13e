/*
 * Child context that builds its own control formatter from the parent's and forwards the factory,
 * reveal listener, root container, exclusion stack and non-UI persistent selection to its parent.
 * IDs for which isIdRoot holds are stored in this context; any other ID is looked up and stored
 * through the parent, so elements with such IDs reach the nearest context that is their root. Sub
 * contexts created here are again SubElementContexts, passed through
 * OpenGearContextFactory.checkBaseOID with their defining element.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IExclusionStack;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;

import java.util.Collection;

import org.w3c.dom.Element;

public class SubElementContext extends AbstractStyledElementContext
{
    private ControlFormatter formatter = null;

    public SubElementContext(IStyledElementContext parentContext)
    {
        super(parentContext);
        // The formatter is made once, from the parent's formatter and this context, and returned
        // unchanged afterwards.
        this.formatter = ControlFormatter.createForContext(parentContext.getControlFormatter(), this);
    }

    @Override
    public ControlFormatter getControlFormatter()
    {
        return formatter;
    }

    @Override
    public IStyledElementFactory getOglmlElementFactory()
    {
        return getParentContext().getOglmlElementFactory();
    }

    @Override
    public IRevealListener getRootRevealListener()
    {
        return getParentContext().getRootRevealListener();
    }

    @Override
    public IReloadableContainer getRootContainer()
    {
        return getParentContext().getRootContainer();
    }

    @Override
    public IStyledElementContext createSubContext(Element element)
    {
        return OpenGearContextFactory.checkBaseOID(new SubElementContext(this), element);
    }

    @Override
    public Collection<Object> getElementsById(String id)
    {
        // Lookups of an ID that is not rooted here go up the chain until a context handles it.
        if(isIdRoot(id))
            return super.getElementsById(id);
        return getParentContext().getElementsById(id);
    }

    @Override
    public void putElementById(String id, Object obj)
    {
        // Store and lookup use the same isIdRoot test, so an element stored here is found here.
        if(isIdRoot(id))
            super.putElementById(id, obj);
        else
            getParentContext().putElementById(id, obj);
    }

    @Override
    public void removeElementById(String id, Object obj)
    {
        // An ID-root removal happens locally and is then also passed to the parent; any other
        // removal goes only to the parent.
        if(isIdRoot(id))
            super.removeElementById(id, obj);
        getParentContext().removeElementById(id, obj);
    }

    @Override
    public IExclusionStack getExclusionStack()
    {
        // Every sub context shares its parent's exclusion stack.
        return getParentContext().getExclusionStack();
    }

    @Override
    public void setNonUIPersistentSelection(ISelectionInfo info)
    {
        // Non-UI persistent selection is never kept at this level; the parent handles both setting
        // and reading it.
        getParentContext().setNonUIPersistentSelection(info);
    }

    @Override
    public void putNonUIPersistentSelection(String contextID, ISelectionPersists persists)
    {
        getParentContext().putNonUIPersistentSelection(contextID, persists);
    }

    @Override
    public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose)
    {
        return getParentContext().getNonUIPersistentSelection(toClose);
    }
}
