/*
 * Builds the Swing controls for one parameter element. It works out an object id, which may be
 * relative to the context's baseOID, and picks a menu id. It then fetches the param and creates
 * one data view per requested element index. Each view gets its editability, styling, lock border
 * and any child task queue, and the controls are returned, sometimes after a label.
 * getStyledElement drives the whole path. processTasks and processSingleTask build one
 * OGScriptTaskQueue that runs on param changes, GPI events or load. applyTaskAcceptor lets task
 * elements added later join that same queue.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.AbstractTaskAcceptor;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.DashUtils;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewBadParam;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.ParamEditor;
import com.tallarix.gear.dashlight.ParamLockOverlayBorder;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.DeviceMenu;
import com.tallarix.gear.ogscript.ParamChangeHandlerInstaller;
import com.tallarix.gear.ogscript.ParamScriptable;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.util.IParamListenerOwner;
import com.tallarix.gear.uitools.IControlArrayEntryField;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamViewElementFactory extends AbstractDeviceElementFactory
{
	private static Logger cat=LoggerFactory.getLogger(ParamViewElementFactory.class);

	public static final String TAG_NAME="param"; 
	
	/**
	 * Returns null when no param exists for the resolved oid or no view could be added. Otherwise
	 * it returns the controls in view order, with an optional leading JLabel.
	 */
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException 
	{
		OGScriptTaskQueue taskQueue=null;
		IParamSource paramSource=DefaultParamSource.getParamSource();
		
		String unfixedOIDStr=element.getAttribute("oid");			
		boolean relativeReplaced=unfixedOIDStr.indexOf("%baseoid%")>=0;	//CHECKED BEFORE FIXING, THE FIXER REPLACES IT

		String fixedOIDStr=BasicIDFixer.fix(unfixedOIDStr,context);
		
		boolean expand="true".equals(element.getAttribute("expand"));
		
		boolean showLabel="true".equals(element.getAttribute("showlabel"));
		boolean seriouslyNoLabel="false".equals(element.getAttribute("showlabel"));
		
		
		String relativeOID=null;
		// The oid is resolved against the context's baseOID in three cases: relative="true", a
		// %baseoid% token, or a fixed oid that is empty or starts with ".". If the context has no
		// baseOID, relativeOID stays null and the fixed string is used as written.
		if("true".equals(element.getAttribute("relative")) || relativeReplaced || (fixedOIDStr!=null && (fixedOIDStr.isEmpty() || fixedOIDStr.startsWith(".")))){
			Object relativeOIDObj=context.getAttribute("baseOID");
			if(relativeOIDObj!=null){
				relativeOID=relativeOIDObj.toString();
			}
		}
		String labelName=element.getAttribute("name");
		
		Integer mid=null;
		ObjectID oid=null;
		// When the token was present the fixer has already put the base into the string, so it
		// must not be prefixed again. With base "1.2": ".5" gives "1.2.5", "" gives "1.2", and "5"
		// with relative="true" gives "1.2.5".
		if(relativeOID!=null && !relativeReplaced){
			if(fixedOIDStr.startsWith(".")){
				oid=OIDUtils.getFrom(relativeOID+fixedOIDStr);					
			}else if(fixedOIDStr.isEmpty()){
				oid=OIDUtils.getFrom(relativeOID);
			}else{
				oid=OIDUtils.getFrom(relativeOID+"."+fixedOIDStr);
			}
		}else{
			oid=OIDUtils.getFrom(fixedOIDStr);
		}
		
		//RESOLVE WITHIN A DIFFERENT CONTEXT
		IStyledElementContext altContext=null;
		// A contextid makes the param, device and view manager come from another context's root.
		// Ids, styling and listeners still use the calling context.
		if(element.hasAttribute("contextid")){
			ContextMatcher contextMatcher=new ContextMatcher("opengear");			
			altContext=(IStyledElementContext)contextMatcher.getRoot(context, BasicIDFixer.fix(element.getAttribute("contextid"),context));
		}
		
		IStyledElementContext paramFetchContext= altContext==null?context:altContext;
		
		// An explicit mid is fixed and parsed. Without one, and outside strict validation, the
		// static menu id of the device config menu's first OidMenu is used. Strict mode then
		// requires a mid that names an existing OidMenu.
		if(element.getAttribute("mid").trim().length()>0){
			mid=StringParseUtils.parseInt(BasicIDFixer.fix(element.getAttribute("mid"),context));	
		}else if(!DashUtils.isStrictValidation()){
			//MID NOT SPECIFIED: FALL BACK TO THE FIRST MENU OF THE CONFIG MENU
			DeviceMenu dm=getDevice(paramFetchContext).getConfigMenu();
			if(dm!=null){
				Iterator<OidMenu> it=dm.iterator();
				if(it.hasNext()){
					mid=it.next().getStaticMenuID();
				}				
			}
		}
		
		if(DashUtils.isStrictValidation() && (mid==null || getDevice(paramFetchContext).getOidMenu(mid)==null)){
			throw new OGLMLException (new StringBuilder("Missing or invalid mid attribute [strict mode on]: ").append(mid).toString());
		}

		
		
		Param<?> param = paramSource.getParam(paramFetchContext, oid);
		
		if(param!=null){
			// The element attribute lists indices separated by commas or semicolons. For example,
			// "0,2;5" gives values [0,2,5] and three views. Without it, one view is made for each
			// of the param's elements.
			String elementStr=BasicIDFixer.fix(element.getAttribute("element"),context);
			int[] values=null;
			if (elementStr != null && elementStr.trim().length()>0){
				String[] elems=elementStr.split("[,;]");
				values=new int[elems.length];
				for (int i=0;i<elems.length;i++){
					values[i]=StringParseUtils.parseInt(elems[i]);
				}
			}
			
			int numElements=(values !=null)?values.length:param.getElementCount();
			
			Collection<DataView> dViews=new LinkedList<DataView>();
			
			Constraint constraintOverride=null;
			try {
				// When a constraint type is given without a precision, the param's own precision
				// is written into the DOM element first, so loadConstraint sees it. This change
				// stays on the element. An IOException is logged and leaves no override.
				if(element.hasAttribute("constrainttype")){
					if(!element.hasAttribute("precision")){
						if(param instanceof ParamNumber){
							element.setAttribute("precision",String.valueOf(((ParamNumber)param).getPrecisionFieldValue()));							
						}else if (param instanceof ParamString){
							element.setAttribute("precision",String.valueOf(((ParamString)param).getPrecision()));							
						}
					}
					constraintOverride=XMLDevice.loadConstraint(getDevice(paramFetchContext),element,param.getType(),ConstraintElementFactory.getConstraintTable(paramFetchContext),param.getParamOwner());
				}
			} catch (IOException e) {
				cat.warn("Unable to load constraint for param "+oid, e);
			}
			IParamViewManager owner= ParamViewManager.getManager(paramFetchContext, mid);
			// This check also throws when the manager lookup returns null.
			if(!(owner instanceof IParamViewManager)){
				throw new OGLMLException("No param view owner defined "+ IParamViewManager.class.getName());
			}
			
			DataViewFactory dvFact=paramSource.getViewFactory(paramFetchContext);
			
			// USE_PARAM_WIDGET keeps the widget chosen by the param unless a non-blank widget
			// attribute maps to another hint.
			int hintOverride=DataView.USE_PARAM_WIDGET;
			String widgetValue=BasicIDFixer.fix(element.getAttribute("widget"),context);
			if(widgetValue!=null && widgetValue.trim().length()>0){
				hintOverride=DataViewFactory.getHintOverride(param, widgetValue);
			}
			
			for(int ii=0;ii < numElements ;ii++){
				DataView dv;
				try {
					// ii counts views, while values[ii] is the param element index when an element
					// list was given.
					dv=dvFact.getDataView(paramFetchContext, owner, paramSource, param.getOid(), (values !=null?values[ii]:ii), DataView.FILL_HORIZONTAL,hintOverride,constraintOverride,XMLDevice.loadConfigurationOptions(element));
					if(dv instanceof IParamListenerOwner && element.hasAttribute("onchange")){
						// The onchange handler is installed only on views that can own param
						// listeners. It receives the element's current value and the fixed
						// skipuithread and alwaysnotify flags.
						ParamChangeHandlerInstaller.addOnChange(context,(IParamListenerOwner)dv,param.getOid(),(values !=null?values[ii]:ii),param.getValue((values !=null?values[ii]:ii)),element.getAttribute("onchange"),false,"true".equals(BasicIDFixer.fix(element.getAttribute("skipuithread"),context)),"true".equals(BasicIDFixer.fix(element.getAttribute("alwaysnotify"),context)));
					}
				} catch (ParamViewException e) {
					// A failing view becomes a placeholder labelled "ERROR (name)" so the
					// remaining elements still build. The label falls back to "unknown" when the
					// param has no usable name.
					String name="unknown";
					if(param!=null && param.getName()!=null && param.getName().trim().length()>0){
						name=param.getName();
					}
					dv=new DataViewBadParam("ERROR ("+name+")",null,e);
				}
				if(dv!=null){
					if(owner!=null){
						// editable="false" always forces read-only. Otherwise a view is editable
						// only if the manager allows it, the manager is not in status mode and the
						// access is above read-only.
						if(element.hasAttribute("editable") && "false".equals(BasicIDFixer.fix(element.getAttribute("editable"),context))){
							dv.setEditable(false);
							
						}else{
							boolean editable=owner.isParamViewEditable(paramFetchContext, param) && !owner.isStatus(paramFetchContext) && param.getAccess()>Param.ACCESS_READ_ONLY;
							dv.setEditable(editable);
						}
					}
					
					// Views built from an alternate context are registered for cleanup with the
					// calling context, so they are released when this context closes.
					if(paramFetchContext!=context){
						context.addElementToCleanUp(dv);
					}
					if(dv instanceof ParamView){
						if(relativeOID!=null && !relativeOID.isEmpty()){	//ADD PATHING UPDATE FOR PARAMETER
							final ParamView pv=(ParamView)dv;
							final IParamSource fParamSource=paramSource;
								// When baseOID changes, the oid is recomputed from the element and
								// the new base. The view is rebound in place when possible, and
								// rebuilt otherwise.
								context.addPropertyChangeListener("baseOID", new PropertyChangeListener() {
									
									public void propertyChange(PropertyChangeEvent evt) {
										if(context.isClosed()) return;//SHOULD NEVER BE PULLING DATA FROM A KILLED CONTEXT
										
										String relativeOID=context.getAttribute("baseOID").toString();
										String unfixedOIDStr=element.getAttribute("oid");			
										boolean relativeReplaced=unfixedOIDStr.indexOf("%baseoid%")>=0;	//CHECKED BEFORE FIXING, THE FIXER REPLACES IT

										String fixedOIDStr=BasicIDFixer.fix(element.getAttribute("oid"),context);

										
										ObjectID oid=null;
										// These rules mirror the initial resolution, except that
										// any non-empty oid without a leading dot is appended to
										// the base. For example, base "3.1" and "7" give "3.1.7".
										if(relativeReplaced){
											oid=OIDUtils.getFrom(fixedOIDStr);
										}else if(relativeOID!=null && fixedOIDStr.isEmpty()){
											oid=OIDUtils.getFrom(relativeOID);											
										}else if(relativeOID!=null && fixedOIDStr.startsWith(".")){
											oid=OIDUtils.getFrom(relativeOID!=null?relativeOID+fixedOIDStr:fixedOIDStr);											
										}else{
											oid=OIDUtils.getFrom(relativeOID!=null?relativeOID+"."+fixedOIDStr:fixedOIDStr);
										}
										
										
										if(oid.equals(pv.getParamOid())){
											return;	//OID UNCHANGED
										}
										
										Param<?> param=fParamSource.getParam(paramFetchContext, oid);
										
										// A missing param, or a setParam call that refuses the new
										// param, makes the context rebuild this view.
										if(param!=null && pv.setParam(param, pv.getIndex())){
											//SUCCESS UPDATED OID
										}else{
											context.rebuild(pv, new RebuildEvent(pv));	//REBUILD THE CONTEXT 
										}
									}
								});
						}


						// With expand set and an array entry field, each control is styled
						// individually with the element's style and given its own lock border.
						// Otherwise the single control goes through fixComponentStyle.
						if(expand && dv instanceof ParamEditor && ((ParamEditor)dv).getEntryField() instanceof IControlArrayEntryField){
							for(JComponent comp:((IControlArrayEntryField)((ParamEditor)dv).getEntryField()).getControls()){
								comp.putClientProperty("populatedContext", context); //applies to widget
								// XMLElement is attached only when the context is not marked as a
								// widget root container.
								if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))){
									comp.putClientProperty("XMLElement", element);
								}
								context.getControlFormatter().formatControl("<" + element.getAttribute("style") + ">", comp);
								ParamLockOverlayBorder.installAsBorder(comp, (ParamView)dv);
							}
						}else{
							JComponent comp=dv.getControl();
							comp.putClientProperty("populatedContext", context); //applies to widget
							if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))){
								comp.putClientProperty("XMLElement", element);
							}
							fixComponentStyle(element, context, comp);
							ParamLockOverlayBorder.installAsBorder(comp, (ParamView)dv);
						}

						//TASK PROCESSING
						taskQueue=processTasks(context, paramFetchContext, (ParamView)dv, element);
					}else{
						JComponent comp=dv.getControl();
						comp.putClientProperty("populatedContext", context); //applies to widget
						if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))){
							comp.putClientProperty("XMLElement", element);
						}
						fixComponentStyle(element, context, dv.getControl());

					}
					dViews.add(dv);
	
				}
				// A multi-element view already covers every element of the param, so building more
				// views would duplicate it.
				if(dv instanceof ParamView && ((ParamView)dv).isMultiElementView()){
					break;
				}
			}
			
			// A bare control is returned for a single view when showlabel="false", or when
			// showlabel is not "true" and no name is given. With expand set, this means every
			// control of the array field.
			if(dViews.size()==1 && (seriouslyNoLabel || (!showLabel && (labelName==null || labelName.length()==0)))){
				DataView dv=dViews.iterator().next();

				if(expand && dv instanceof ParamEditor && ((ParamEditor)dv).getEntryField() instanceof IControlArrayEntryField){
					JComponent[] foundComps = ((IControlArrayEntryField)((ParamEditor)dv).getEntryField()).getControls();
					Component[] retComps = new JComponent[foundComps.length];
					int counter=0;
					for(JComponent comp:foundComps){
						comp.putClientProperty("populatedContext", context); //applies to widget
						if(!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))){
							comp.putClientProperty("XMLElement", element);
						}
						retComps[counter]=comp;
						counter++;
					}		
					return applyTaskAcceptor(retComps, taskQueue,context, paramFetchContext, dv,element);

				}else{
					JComponent comp=dViews.iterator().next().getControl();
					return applyTaskAcceptor(new Component[]{comp}, taskQueue,context, paramFetchContext, dv,element);
				}
			}else if(dViews.size()>0){
				// Multiple views, or a wanted label, produce a flat list: first the label, then
				// each control passed through applyContainerAttributes.
				List<Component> components=new ArrayList<Component>(dViews.size());	//MAKE A CONTAINER TO SUPPLY CONTROLS AS NEEDED
				
				DataView dView=dViews.iterator().next();
				
				// A name attribute always adds a label, even when showlabel="false". The view's
				// own label text is used only when showlabel="true".
				if((showLabel && !seriouslyNoLabel && dView.getLabelText()!=null && dView.getLabelText().getLabelText()!=null) || (labelName!=null && labelName.length()>0)){
					String name=(labelName!=null && labelName.length()>0)?labelName:dView.getLabelText().getLabelText();
					if(name!=null && name.length()>0){
						components.add(new JLabel(name)); 
					}
				}
								
				for(DataView dv:dViews){
					if(expand && dv instanceof ParamEditor && ((ParamEditor)dv).getEntryField() instanceof IControlArrayEntryField){
						JComponent[] foundComps = ((IControlArrayEntryField)((ParamEditor)dv).getEntryField()).getControls();
						for(JComponent comp:foundComps){
							components.add(applyContainerAttributes(element, context, comp));							
						}			
					}else{
						components.add(applyContainerAttributes(element, context, dv.getControl()));
					}
				}

				return applyTaskAcceptor(components.toArray(new Component[components.size()]), taskQueue,context, paramFetchContext, dView,element);
			}
		}
		return null;
	}
	
	/**
	 * Only ParamView results get an acceptor, stored under "AddTaskAcceptor" on each JComponent.
	 * Task elements it receives later go through processSingleTask. The acceptor holds the current
	 * queue in myTaskQueue, so a first late task can create the queue and the next ones reuse it.
	 */
	protected Component[] applyTaskAcceptor(Component[] comps, OGScriptTaskQueue taskQueue, IStyledElementContext context, IStyledElementContext paramFetchContext, DataView paramView, Element paramElement){
		if(paramView instanceof ParamView && comps!=null){
				
				DataView fParamView=paramView;
				
				AbstractTaskAcceptor taskAcceptor=new AbstractTaskAcceptor(context,paramElement,"task"){
					
					OGScriptTaskQueue myTaskQueue=taskQueue;
					@Override
					public void processNewTask(Element taskElement) {
						myTaskQueue=processSingleTask(taskElement, context, myTaskQueue, paramFetchContext, (ParamView) fParamView);
					}
					
				};
				
				for (Component comp:comps){
					if(comp instanceof JComponent)
					((JComponent)comp).putClientProperty("AddTaskAcceptor",taskAcceptor);
				}
		}
		return comps;
	}
	
	
	/**
	 * The first call creates the queue and registers exactly one listener on the view. Later calls
	 * only append the task, so every task of this view shares one listener. The caller must keep
	 * the returned queue and pass it back in.
	 */
	private OGScriptTaskQueue processSingleTask(Element element, IStyledElementContext context, OGScriptTaskQueue taskQueue, IStyledElementContext paramFetchContext, ParamView paramView) {
		if(taskQueue==null){	//INITIALIZE
			taskQueue=new OGScriptTaskQueue((String)null, null,null);

			
			final ParamView fParamView=paramView;								

			final OGScriptTaskQueue fTaskQueue=taskQueue;
			fParamView.addParamListener(new ArrayParamListener() {
				private ParamScriptable thisObj=null;
				// The cached ParamScriptable is rebuilt when the view now holds a different param
				// object, for example after setParam rebinds it. Tasks run with a flag telling
				// whether this is the event dispatch thread.
				public void paramChanged(Param<?> param) {		//SCALAR RECEIVER
					if(param==fParamView.getParam()){
						if(thisObj==null || thisObj.getRawParam()!=param){
							thisObj=new ParamScriptable(paramFetchContext,fParamView.getParam(),fParamView.getIndex());
						}
						fTaskQueue.executeTasks(context, null, thisObj, SwingUtilities.isEventDispatchThread());
					}
				}
				
				public void paramChanged(Param<?> param, int index) {
					if(fParamView.isMultiElementView()){
						// A multi-element view matches changes at any index. Otherwise only
						// changes at the view's own index run the tasks.
						index=-1;	//(paramView is MULTI-ELEMENT MEANING IT LISTENS TO ALL ELEMENTS)
					}
					if (param==fParamView.getParam() && (index<0 ||index==fParamView.getIndex())){
						if(thisObj==null || thisObj.getRawParam()!=param){
							thisObj=new ParamScriptable(paramFetchContext,fParamView.getParam(),fParamView.getIndex());
						}
						fTaskQueue.executeTasks(context, null, thisObj, SwingUtilities.isEventDispatchThread());
					}
					
				}
			});
				
		}
		if(taskQueue!=null){
			taskQueue.addTask(context, element);
		}
		
		return taskQueue;
	}

	/**
	 * Only direct child "task" elements are collected, in document order, into one shared queue.
	 * GPI and run-on-load hooks are wired only when at least one task exists.
	 */
	protected OGScriptTaskQueue processTasks(IStyledElementContext context, IStyledElementContext paramFetchContext, final ParamView paramView, Element paramElement) {
		OGScriptTaskQueue taskQueue=null;
		//HOOK INTO POSSIBLE CHILD TASKS
		NodeList nl=paramElement.getChildNodes();
		for(int ii=0;ii<nl.getLength();ii++){
			Node node=nl.item(ii);
			if(node instanceof Element && "task".equals(((Element)node).getTagName())){
				taskQueue=processSingleTask((Element)node, context, taskQueue, paramFetchContext, paramView);					
			}
		}
		 
		if(taskQueue!=null && paramElement.hasAttribute("gpi")){
			String gpiName=null;
			// The GPI listener's display name comes from gpiname, falls back to name, and
			// otherwise stays null.
			if(paramElement.hasAttribute("gpiname")){
				gpiName=BasicIDFixer.fix(paramElement.getAttribute("gpiname"),context);				
			}else if(paramElement.hasAttribute("name")){
				gpiName=BasicIDFixer.fix(paramElement.getAttribute("name"),context);				
			}
			
			final OGScriptTaskQueue fTaskQueue=taskQueue;
			
			
			
			String gpi=BasicIDFixer.fix(paramElement.getAttribute("gpi"),context);				
			if(gpi!=null && !gpi.trim().isEmpty()){
				gpi=gpi.trim();
				
				final String fGPI=gpi;
			
				final GPIService service=OGScriptElementFactory.getLocalGPIService(context, true);
				if(service!=null && taskQueue!=null){
					AbstractElementFactory.CloseableGPIListener listener=new AbstractElementFactory.CloseableGPIListener(){

						private ParamScriptable thisObj=null;

						public void gpiNotify(GPIEvent e){
							// Here the scriptable is also rebuilt when the view's index changes,
							// not only when the param changes.
							if(thisObj==null || thisObj.getRawParam()!=paramView.getParam() || thisObj.getIndex()!=paramView.getIndex()){
								thisObj=new ParamScriptable(paramFetchContext,paramView.getParam(),paramView.getIndex());
							}
							fTaskQueue.executeTasks(context, e, thisObj, SwingUtilities.isEventDispatchThread());
						}
						@Override
						public void close() {
							service.removeGPIListener(fGPI, this);
						}					
					};
					service.addGPIListener(fGPI, gpiName,  listener);
					
					//AUTO CLEANUP CONTEXT ADD
					context.addElementToCleanUp(listener);
				}
			}
		}
		
		if(taskQueue!=null && "true".equals(BasicIDFixer.fix(paramElement.getAttribute("runtasksonload"), context))){
			final OGScriptTaskQueue fTaskQueue=taskQueue;
			OGScriptElementFactory.addOnLoad(context, new Runnable(){
				public void run() {
					// Tasks run once at load with a fresh scriptable for the view's current param
					// and index.
					fTaskQueue.executeTasks(context, null, new ParamScriptable(paramFetchContext,paramView.getParam(),paramView.getIndex()), SwingUtilities.isEventDispatchThread());
					
				}
			});
		}
		return taskQueue;
	}

}
