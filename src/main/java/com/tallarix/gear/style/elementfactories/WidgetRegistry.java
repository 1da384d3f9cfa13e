package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Holds widget descriptors by widget ID. Lookups that miss here fall back to the parent registry.
 */
public class WidgetRegistry {
    /**
     * Mapping between widget IDs and widget descriptors.  The widget descriptors
     * are stored in a sorted set, so the set will be in order by version, the latest
     * version will be first in the set.
     */
    private Map<String,SortedSet<WidgetDescriptor>> widgetDescriptors = new LinkedHashMap<String, SortedSet<WidgetDescriptor>>();
    private WidgetRegistry parentRegistry;
    
    /**
     * Default constructor, this widget registry has no parent
     */
    public WidgetRegistry() {
        super();
    }
    
    /**
     * Helper construct to set a parent registry, which will be
     * searched as a last resort for available widgets.
     */
    public WidgetRegistry(WidgetRegistry parentRegistry) {
        super();
        setParentRegistry(parentRegistry);
    }
    
    protected void setParentRegistry(WidgetRegistry parentRegistry) {
        this.parentRegistry = parentRegistry;
    }
    
    /**
     * Clears only this registry's own descriptors; the parent is untouched.
     */
    public void clearRegistry() {
        widgetDescriptors.clear();
    }
    
    /**
     * Unregisters a set of widget descriptors.  See unregisterDescriptor(WidgetDescriptor)
     * for more details on what this means.
     */
    public void unregisterDescriptors(WidgetDescriptor[] descs) {
        if (descs != null) {
            for (WidgetDescriptor desc : descs) {
                unregisterDescriptor(desc);
            }
        }
    }

    /**
     * Unregisters a widget descriptor.  This will only remove the widget if the
     * same instance is found in the sorted set for the widget ID.  It will
     * not remove the widget based on the widget ID alone.
     */
    public void unregisterDescriptor(WidgetDescriptor desc) {
        if (desc == null) return; // Don't allow null to get in
        
        // Guards the map against concurrent get/put/remove of per-ID sets.
        synchronized (widgetDescriptors) {
            SortedSet<WidgetDescriptor> descs = widgetDescriptors.get(desc.getWidgetID());
            if (descs != null) {
                // ConcurrentSkipListSet matches by compareTo, so any descriptor that compares
                // equal is removed.
                descs.remove(desc);
                // Empty sets are dropped so lookups fall through to the parent.
                // getAvailableWidgets calls first() on every set, which would throw on an empty
                // one.
                if (descs.isEmpty()) {
                    widgetDescriptors.remove(desc.getWidgetID());
                }
            }
        }
    }
    
    /**
     * Registers a set of widget descriptors with this registry.  Widgets are stored
     * by ID, but may contain different versions.  Only the newest version will
     * be guaranteed to be returned when asked by version.  A null version will
     * lookup the latest version as well.  If a version other than the latest is 
     * needed, the widget plugin should just have a new widget ID instead.
     */
    public void registerDescriptors(WidgetDescriptor[] descs) {
        if (descs != null) {
            for (WidgetDescriptor desc : descs) {
                registerDescriptor(desc);
            }
        }
    }

    /**
     * Registers a widget descriptor with this registry.  Widgets are stored
     * by ID, but may contain different versions.  Only the newest version will
     * be guaranteed to be returned when asked by version.  A null version will
     * lookup the latest version as well.  If a version other than the latest is 
     * needed, the widget plugin should just have a new widget ID instead.
     */
    public void registerDescriptor(WidgetDescriptor desc) {
        if (desc == null) return; // Don't allow null to get in
        
        synchronized (widgetDescriptors) {
            SortedSet<WidgetDescriptor> descs = widgetDescriptors.get(desc.getWidgetID());
            if (descs == null) {
                // The set orders by WidgetDescriptor's compareTo. Adding a descriptor that
                // compares equal to one already present leaves the existing one in place.
                descs = new ConcurrentSkipListSet<WidgetDescriptor>();
                widgetDescriptors.put(desc.getWidgetID(), descs);
            }
            descs.add(desc);
        }
    }
    
    /**
     * Attempts to retrieve the latest version widget descriptor for the specified
     * widgetID.  This call will also try to find the best suited widget descriptor
     * from parent registries.  The exact return values, while deterministic are not
     * exactly defined, so the fact that two calls of the same widgetID return the exact
     * same descriptor is a matter of luck, rather than guaranteed by the return definition
     * here.
     * 
     * @param widgetID widget identifier to find a descriptor for
     * @return widget descriptor to return, or null if this registry (or any parent of this
     * registry) can't find it.
     */
    public WidgetDescriptor getWidgetDescriptor(String widgetID) {
        return getWidgetDescriptor(widgetID, null);
    }
    
    /**
     * Attempts to retrieve the latest version widget descriptor for the specified
     * widgetID.  This call will also try to find the best suited widget descriptor
     * from parent registries.  The exact return values, while deterministic are not
     * exactly defined, so the fact that two calls of the same widgetID return the exact
     * same descriptor is a matter of luck, rather than guaranteed by the return definition
     * here.
     * 
     * @param widgetID widget identifier to find a descriptor for
     * @param version widget version, only passed on to parent registries, may be null
     * @return widget descriptor to return, or null if this registry (or any parent of this
     * registry) can't find it.
     */
    public WidgetDescriptor getWidgetDescriptor(String widgetID, String version) {
        // The version is not used here; it only reaches the parent.
        synchronized (widgetDescriptors) {
            SortedSet<WidgetDescriptor> descs = widgetDescriptors.get(widgetID);
            // first() is the lowest by compareTo, which the field's ordering puts as the latest
            // version.
            if ((descs != null) && !descs.isEmpty()) return descs.first();
        }
        
        if (parentRegistry != null) {
            return parentRegistry.getWidgetDescriptor(widgetID, version);
        }
        else return null;
    }
    
    /**
     * Assembles a list of widgets that are available to the specified context.
     * @param ctx context to determine visibility for
     * @param includeGenerics false if only widgets specifically defined as by the page should be included, true if
     * widgets generically registered from other systems can be included
     * @return the available widget descriptors, or null if there are none
     */
    public WidgetDescriptor[] getAvailableWidgets(IStyledElementContext ctx, boolean includeGenerics) {
        // Insertion order is kept, so inherited descriptors come first and this registry's own
        // follow. A descriptor equal to one already added is not repeated.
        Set<WidgetDescriptor> descs = new LinkedHashSet<WidgetDescriptor>();
        // A root registry other than the shared one includes the shared registry's widgets. The
        // shared registry skips this step so it doesn't call itself.
        if ((parentRegistry == null) && (this != GlobalWidgetRegistry.getSharedRegistry())) {
            WidgetDescriptor pDescs[] = GlobalWidgetRegistry.getSharedRegistry().getAvailableWidgets(ctx, includeGenerics);
            if (pDescs != null) {
                for (WidgetDescriptor desc : pDescs) {
                    descs.add(desc);
                }
            }
        }
        if (parentRegistry != null) {
            WidgetDescriptor pDescs[] = parentRegistry.getAvailableWidgets(ctx, includeGenerics);
            if (pDescs != null) {
                for (WidgetDescriptor desc : pDescs) {
                    descs.add(desc);
                }
            }
        }
        if (widgetDescriptors != null) {
            synchronized (widgetDescriptors) {
                for (SortedSet<WidgetDescriptor> set : widgetDescriptors.values()) {
                    try {
                        // Only the first descriptor per ID is offered. Older versions are never listed
                        // even if the first one is incompatible.
                        if (set.first().isCompatible(ctx, includeGenerics)) {
                            descs.add(set.first());
                        }
                    }
                    catch (OGLMLException e) {
                        // If we can't determine the compatibility it won't be used
                    }
                }
            }
        }
        
        // Returns null rather than an empty array when nothing is available.
        if ((descs == null) || descs.isEmpty()) return null;
        return descs.toArray(new WidgetDescriptor[descs.size()]);
    }

}
