package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shared widget registry that is filled by registered descriptor loaders.
 */
public class GlobalWidgetRegistry extends WidgetRegistry {

	/**
	 * Created lazily on the first call. The static registration helper goes through this instance.
	 */
	private static GlobalWidgetRegistry shared = null;
	/**
	 * Returns shared instance
	 * @return GlobalWidgetRegistry
	 */
	public static GlobalWidgetRegistry getSharedRegistry()
	{
		if(shared == null)
			shared = new GlobalWidgetRegistry();
		
		return shared;
	}
	
	/**
	 * Register the global loader
	 * @param loader IWidgetDescriptorLoader
	 */
	public static void registerDescriptorLoader(IWidgetDescriptorLoader loader) {
		getSharedRegistry().registerLoader(loader);
	}
	
	/**
	 * Class identifies an implementation that will fill a given widget registry
	 * @see WidgetRegistry
	 */
	public interface IWidgetDescriptorLoader {
		/**
		 * Implementation of loadDescriptors provides the ability to load widget descriptors
		 * @param registry Widget registry
		 * @throws IOException
		 */
		void loadDescriptors(WidgetRegistry registry) throws IOException;
	}
	
	/**
	 * Default constructor
	 */
	private GlobalWidgetRegistry() {}
	
	private volatile boolean initialized = false;

	private Collection<IWidgetDescriptorLoader> loaders = new LinkedList<IWidgetDescriptorLoader>();
	
	/**
	 * Lookups run init first so that queued loaders have filled the registry before it is read.
	 */
	@Override
	public WidgetDescriptor[] getAvailableWidgets(IStyledElementContext ctx, boolean includeGenerics) {
		init();
		return super.getAvailableWidgets(ctx, includeGenerics);
	}

	/**
	 * Registers a loader; it is queued until the next init unless the registry is initialized
	 * @param loader IWidgetDescriptorLoader
	 */
	public void registerLoader(IWidgetDescriptorLoader loader) {
		// A loader that arrives before initialization is queued under the loaders lock for the
		// next init. Otherwise it loads into the registry at once.
		if(initialized == false) {
			synchronized (loaders) {
				if(initialized == false) {
					loaders .add(loader);
					return;
				}
			}
			
			try {
				loader.loadDescriptors(shared);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				loader.loadDescriptors(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs and clears the queued loaders
	 */
	public void init() {
		if(initialized) {
			return;
		}
		
		synchronized (loaders) {
			if(initialized) {
				return;
			}
		
			// Each queued loader fills the shared registry. A failing loader is printed and the
			// remaining loaders still run. Each loader is taken off the queue before it runs.
			while(!loaders.isEmpty()) {
				Iterator<IWidgetDescriptorLoader> it = loaders.iterator();
				IWidgetDescriptorLoader loader = it.next();
				it.remove();
				try {
					loader.loadDescriptors(shared);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			initialized = true;
		}
	}

	@Override
	public WidgetDescriptor getWidgetDescriptor(String widgetID, String version) {
		init();
		return super.getWidgetDescriptor(widgetID, version);
	}
}
