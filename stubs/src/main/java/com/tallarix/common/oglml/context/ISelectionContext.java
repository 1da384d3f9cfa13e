// Plain stand-in for the OGLML engine's context interfaces: written from this project's callers.
package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;

import java.util.Collection;

/**
 * Selection persistence of a context for parts that are not Swing components. Kept in a
 * non-generic interface so that classes implementing the raw IStyledElementContext can override
 * these methods with their generic signatures.
 */
public interface ISelectionContext
{
	public void setNonUIPersistentSelection(ISelectionInfo info);

	public void putNonUIPersistentSelection(String contextID, ISelectionPersists persists);

	public ISelectionInfo getNonUIPersistentSelection(Collection<IMustBeClosed> toClose);
}
