package com.tallarix.gear.device;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.Constraint;

import java.util.Map;

/**
 * This class is being used to contain some common utility functions to help in passing
 * constraints around from place to place in the oglml structure for a ui layout that has been
 * deployed. It generally provides the means to pass constraints that were specifically defined in
 * an oglml layout file.
 * 
 */
public class ContextConstraintUtils
{

    /**
     * Attempt to fetch the constraint table from the context tree. If create is enabled and there
     * is no constraint table to fetch it will be created.
     * 
     * @param <T> the objecttype for the context tree.
     * @param context the starting context in a constraint table fetch.
     * @param create flag indicating whether no table on fetch indicates a table should be created.
     * @return the map instance holding the constraint table.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, Constraint> getConstraintTable(IStyledElementContext<T> context, boolean create)
    {
        // Looks in the local context and then its parents, so a table on an ancestor is returned
        // and shared rather than a new local one being made.
        Object obj = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, "ContextConstraints");
        // Any Map stored under this name is taken as the table; the cast is unchecked.
        if (obj instanceof Map<?, ?>)
        {
            // An object was found this should be the "constraint" table.
            return (Map<String, Constraint>) obj;
        }
        else if (create)
        {
            // No object is associated with the name, and it has been requested that one be
            // created.
            // Need to get table from parent or create a new one...
            Map<String, Constraint> parentMap = context.getParentContext() == null ? null
                    : getConstraintTable(context.getParentContext(), true);

            // Setup and return a new table..
            Map<String, Constraint> cTable = new HierarchyHashMap<String, Constraint>(parentMap, false, true);
            // Reaching here means no context up the chain holds a table, so the recursive call
            // creates one on every ancestor up to the root, each chained to the one above it.
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ContextConstraints", cTable);
            return cTable;
        }
        else
        {
            // Nothing found return null.
            return null;
        }
    }

    /**
     * Search for a constraint table on the context tree with the given parameters.
     * 
     * @param <T> the type variable for the context tree.
     * @param context the starting point for locating the constraint table.
     * @return the map holding the constraint table instance.
     */
    public static <T> Map<String, Constraint> getConstraintTable(IStyledElementContext<T> context)
    {
        // Never creates a table; returns null when no context up the chain has one.
        return getConstraintTable(context, false);
    }

}
