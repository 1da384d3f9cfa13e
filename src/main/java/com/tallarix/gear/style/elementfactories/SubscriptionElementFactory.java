/*
 * Starts a background subscription to the oids listed on a subscription element. This happens only
 * for a device that supports subscriptions, in a context at subscription detail level. The
 * context's work queue is paused before the SwingWorker runs and resumed in done(). Every path
 * returns an empty component array.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.sub.ContextSubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionUtils;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.w3c.dom.Element;

public class SubscriptionElementFactory extends AbstractDeviceElementFactory {
	public static final String TAG_NAME = "subscription";

	@Override
	public Component[] getStyledElement(final Element element,final IStyledElementContext context)
			throws OGLMLException 
	{
		final Device d=getDevice(context);
		
		if(d!=null && d.isSupportsSubscription()){

			// This is an identity comparison with the subscription constant; any other detail
			// level skips subscribing.
			if(DetailLevel.subscription!=context.getAttribute("ContextDetailLevel")){
				return new Component[]{};
			}
			//PAUSE THE CONTEXT WORK QUEUE WHILE SUBSCRIBING IN THE BACKGROUND
			OGLMLContainerWorkQueue.pauseExecution(context);
			SwingWorker<Void,Void> sw=new SwingWorker<Void, Void>(){
				@Override
				protected void done() {
					try {
						get();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (ExecutionException e) {
						// Failures from doInBackground arrive wrapped in ExecutionException, and
						// only their cause is printed.
						e.getCause().printStackTrace();
					} finally {
						//REMOVE THE PAUSE ON EXECUTION
						OGLMLContainerWorkQueue.resumeExecution(context);
					}
				}
				@Override
				protected Void doInBackground() throws Exception {
					String oidListStr=BasicIDFixer.fix(element.getAttribute("oids"), context);
					List<SubscriptionItem> subs=SubscriptionUtils.getSubscriptionList(oidListStr);
					
					// The owner ties the parsed subscription items to this device and context.
					ContextSubscriptionOwner owner=new ContextSubscriptionOwner(d, subs, context);
					d.getSubscriptionManager().subscribe(owner, true);
					
					return null;
				}
			};

			sw.execute();
		}
		
		return new Component[]{};
	}
}
