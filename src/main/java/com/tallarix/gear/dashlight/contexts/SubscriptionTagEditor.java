/*
 * Adds subscription options to a tag-creation editor when a component is dropped on a target, and
 * registers a replacement fixer that later writes the chosen settings into the XML.
 * addAttributesToEditor reads the dropped component's context and shows a note if a source page
 * supports subscriptions. It then picks the device root that needs settings and adds checkboxes
 * for it. That root and its drop target are stored in instance fields, and the fixer reads them,
 * with the live checkbox states, only when it runs. So the fields always hold the result of the
 * latest call on this instance.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.ProductRootManager;
import com.tallarix.gear.dashlight.contexts.editor.SubscriptionHelper;
import com.tallarix.gear.device.Device;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubscriptionTagEditor
implements ITagEditorProvider {

	/**
	 * Used both to register the fixer and to check isFixerRegistered, so a second call on the same
	 * editor adds neither the checkboxes nor the fixer again.
	 */
	public static final String FIXER_ID = SubscriptionTagEditor.class.getName();
	
	private static final String INFO_MESSAGE = "<html>"+
			"Note: If the drag-and-dropped component receives information via subscriptions "+
			"in the source panel, you may<br>need to make additional modifications to the "+
			"destination panel to include all of the subscriptions lists that it references."+
			"</html>";
	/**
	 * True when the target already has the dropped item's roots, taken here as a drop into the
	 * source device; the enable checkbox is then hidden and only auto-subscribe is shown.
	 */
	private boolean addOIDsToExistingSubscriptions;
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();
	/**
	 * Parallel with missingTargetsToAdd: entry i is the device root whose element gets the
	 * subscriptions attribute, and entry i of the other list is the drop target searched for that
	 * element; each call leaves at most one pair.
	 */
	private ArrayList<IProductRootContext> missingContextToAdd;
	private ArrayList<ISelectionAcceptor> missingTargetsToAdd;
	/**
	 * Decides whether the checkbox section is built, the fixer registered and true returned.
	 */
	private boolean deviceSupportsSubscription;
	/**
	 * Initial state of both checkboxes; it can only become true on a same-device drop whose target
	 * root page supports subscriptions.
	 */
	private boolean subscriptionsEnabled;
	
	// ********************************************************************************************
	// ***** ITagEditorProvider methods
	// ********************************************************************************************
	@Override
	public boolean canEdit(IOGLMLEditor aEditor,
						   ISelectionAcceptor aSelectionAcceptor, ISelectionDropEvent aEvent) {
		return false;
	}

	@Override
	public boolean addAttributesToEditor(IOGLMLEditor aEditor,
										 ISelectionAcceptor aSelectionAcceptor,
										 ISelectionDropEvent aEvent) {

	    // Lets the method still return true when only the note was shown and no checkboxes follow.
	    boolean addedMessage = false;
	    if (aEditor.isFixerRegistered(FIXER_ID)) {
			return false;
		}

		// Does the dragged component have material in it that would require
		// that the other device needs to support subscriptions?
		// Let's check.
		if (!(aEvent.getComponent() instanceof JComponent)) {
			return false;
		}

		JComponent comp = (JComponent) aEvent.getComponent();
		// ViewContext wins over populatedContext; if neither is set there is nothing to inspect.
		Object ctx = comp.getClientProperty("ViewContext");		
		if (ctx == null) {
			ctx = comp.getClientProperty("populatedContext");
		}

		if (ctx == null) {
			return false;
		}

		if (ctx instanceof IStyledElementContext) {
			// Roots the dropped content needs that the target context lacks; null or empty sends
			// the code down the same-device path.
			IProductRootContext[] missing = ProductRootManager.getMissingContexts(
						aSelectionAcceptor.getContext(), (IStyledElementContext)ctx);
			// Reset on every call so values from an earlier drop do not carry over.
			addOIDsToExistingSubscriptions = false;
			subscriptionsEnabled = false;
			

			// Check to see if this item or any of it's children have subscriptions
			// before we figure out if we need to display a message to the user.
			IProductRootContext productRoots[] = 
					((IStyledElementContext)ctx).getProductRoots("opengear");
			if (productRoots != null) {
				// The loop breaks at the first subscribing page, so the note is added at most once
				// per call.
				for (IProductRootContext context : productRoots) {
					if (context instanceof DevicePageContext) {
						if (((DevicePageContext)context).isSupportsSubscription()) {
							JPanel panel = aEditor.getComponentForCategory("Tag Attributes",
									"Tag Creation Options");
							ExistingElementOGLMLEditor.addText(panel, INFO_MESSAGE,false);
					   		addedMessage = true;
							break;
						}
					}
				}
			}

			if (missing == null || missing.length == 0) {
				// Check for the case where we're dragging into the device where
				// the item came from.
				missing = ProductRootManager.getRootsAbove((IStyledElementContext)ctx,
						null,  true, true);
				// Leaving here still reports the info message if it was already added.
				if (missing == null) {
					return addedMessage;
				}
				
				Device dev = contextMatcher.
						getDevice(aSelectionAcceptor.getContext());
				deviceSupportsSubscription =
						dev.isSupportsSubscription();
				if (deviceSupportsSubscription) {
					IStyledElementContext ctxp = aSelectionAcceptor.getContext();
					// Need to get the top context here
					IProductRootContext myRootParent = null;
					// Climbs from the drop target to its nearest product root; the loop ends only
					// when it reaches an IProductRootContext.
					while(!(ctxp instanceof IProductRootContext)) {
						ctxp = ctxp.getParentContext();
					}
					myRootParent = (IProductRootContext) ctxp;
					if (myRootParent instanceof DevicePageContext) {						
						DevicePageContext mDPC = (DevicePageContext) myRootParent;
						if (mDPC.isSupportsSubscription()) {
							subscriptionsEnabled = true;
						}
						else {
							subscriptionsEnabled = false;
						}
					}
					else {
						subscriptionsEnabled = false;
					}
				}
				// Set even when the device lacks subscription support; it only matters if the loop
				// below still finds a subscribing root.
				addOIDsToExistingSubscriptions = true;
			}

			missingContextToAdd = new ArrayList<IProductRootContext>();
			missingTargetsToAdd = new ArrayList<ISelectionAcceptor>();
			// Keeps only the first root whose device supports subscriptions, e.g. roots [A no, B
			// yes, C no] give [B] and true; the flag is reset each pass, but an empty array leaves
			// the value set above.
			for (IProductRootContext cp : missing) {
				deviceSupportsSubscription = false;
				if (cp instanceof DevicePageContext) {
					Device d = ((DevicePageContext)cp).getDevice();
					if (d.isSupportsSubscription()) {
						missingContextToAdd.add(cp);
						missingTargetsToAdd.add(aSelectionAcceptor);
						deviceSupportsSubscription = true;
						break;
					}	
				}
			}			
		}
		

		if (deviceSupportsSubscription) {
					
			JPanel panel =
					aEditor.getComponentForCategory("Tag Attributes", 
							"Tag Creation Options");
			ExistingElementOGLMLEditor.addText(panel,
					"Parameter Subscription Options", true);
			// Both boxes start from subscriptionsEnabled, which is false on a cross-device drop,
			// so the user must opt in there.
			final JCheckBox enableSubscriptionChk = new JCheckBox(
					"Enable subscriptions for this device", subscriptionsEnabled);
			final JCheckBox addSubscriptionChk = new JCheckBox(
					"Auto-subscribe to parameters",  subscriptionsEnabled);
			// On a same-device drop the enable box stays hidden, but its preset state still
			// decides what the fixer writes.
			if (!addOIDsToExistingSubscriptions) {
				ExistingElementOGLMLEditor.addParameter(panel, null,
						enableSubscriptionChk, true, false);
			}
			ExistingElementOGLMLEditor.addParameter(panel, null,
					addSubscriptionChk, true, false);
			enableSubscriptionChk.setEnabled(true);
	        enableSubscriptionChk.setSelected(subscriptionsEnabled);
			addSubscriptionChk.setEnabled(subscriptionsEnabled);
	        addSubscriptionChk.setSelected(subscriptionsEnabled);

			// Keeps auto-subscribe usable and checked only while subscriptions are enabled.
			enableSubscriptionChk.addItemListener(new ItemListener() {				
				@Override
				public void itemStateChanged(ItemEvent aEvt) {
					addSubscriptionChk.setEnabled(enableSubscriptionChk.isSelected());
					addSubscriptionChk.setSelected(enableSubscriptionChk.isSelected());
				}
			});
		
			aEditor.addReplacementFixer(new IReplacementFixer() {

				@Override
				public String getFixerID() {
					return FIXER_ID;
				}

				@Override
				public Element fixReplacement(IOGLMLEditor aEditor,
						Element aReplacement) throws OGLMLException {
					
		            // Any menu in the replacement subscribes to the wildcard "*" instead of the
		            // individual oid values.
		            Boolean menuAdded = checkForMenu((Node) aReplacement);
		            List<String> oids = null;
					if (Boolean.TRUE.equals(menuAdded)) {
						oids = new ArrayList<String>();
						oids.add("*");
					}
					else {
						oids = getOIDsFromChildren((Node) aReplacement);
					}
			    
				    
					// Okay!  We have a valid replacement and editor to work with.
					// Find the tags that point to the devices and fill in more detail.
					for (int i = 0; i < missingContextToAdd.size(); i++) {
						IProductRootContext cp = missingContextToAdd.get(i);
						ISelectionAcceptor target = missingTargetsToAdd.get(i);
					
						String toFind = 
								cp.getPrimaryIdentifier();
						Element myEditor =
								target.getElement();
						SubscriptionHelper helper = new SubscriptionHelper();
						Element toUse =  null;
						if (helper.doesElementHaveObjectId(aReplacement, 
								toFind)) {
							toUse = aReplacement;
						}
						else {
							toUse = helper.findElementWithObjectId(myEditor,
								toFind);
						}
						if (toUse != null) {
							// Unchecked enable writes subscriptions="false"; oids are added only
							// when both boxes are checked.
							if (enableSubscriptionChk.isSelected()) {
								if (addSubscriptionChk.isSelected()) {
									helper.addParametersToSubscription(toUse, oids);
								}
								toUse.setAttribute("subscriptions", "true");
							}
							else {
								toUse.setAttribute("subscriptions", "false");
							}
						}
					}
					// The same element is returned, changed in place.
					return aReplacement;
					
				}
				
		        // Depth-first search that stops at the first node named menu, including the
		        // starting node itself.
		        private boolean checkForMenu(Node content) {
		            NodeList children = content.getChildNodes();  
		            
		            if (content.getNodeName().equals("menu")) {  //$NON-NLS-1$
		                return true;
		            }           
		            
		            Boolean hasMenu = false;
		            
		            for (int i = 0; i < children.getLength(); i++) { 
		                Node child = children.item(i);
		                
		                // Recursively check each child for a menu
		                if (child.getNodeName().equals("menu")) {  //$NON-NLS-1$
		                    hasMenu = true;
		                    break;
		                }
		                else {
		                    hasMenu = checkForMenu(child);
		                    if (hasMenu) {
		                        break;
		                    }
		                }
		            }           
		            return hasMenu;
		        }
		        
		        // Collects distinct oid attribute values in pre-order, first occurrence kept, e.g.
		        // a(oid 1) with children b(oid 2) and c(oid 1) gives [1, 2].
		        private List<String> getOIDsFromChildren(Node content) {
				    ArrayList<String> returnVals = new ArrayList<String>();
				    NamedNodeMap attributes = content.getAttributes();
			
				    // DOM returns null attributes for non-element nodes such as text, so those
				    // only contribute through their children.
				    if (attributes != null) {
				        for ( int i = 0; i < attributes.getLength(); i++ ) {
	
				           String thisattribute = attributes.item(i).getNodeName();
				           if (thisattribute.equals("oid")) {
				               String oid = attributes.item(i).getNodeValue();
				               if (!returnVals.contains(oid)) {
				                   returnVals.add(oid);
				               }
				           }
				        }
				    }
				    if (content.hasChildNodes())
				    {
				        // recurse on each child
				        NodeList children = content.getChildNodes();
				        for (int i = 0; i < children.getLength(); i++) {
				            List<String> oids = getOIDsFromChildren(children.item(i));
						    for (int j = 0; j < oids.size(); j++) {
						        String oid = oids.get(j);
						        if (!returnVals.contains(oid)) {
						            returnVals.add(oid);
	
						        }
						    }
				        }
				            
				        return returnVals;
				    }
				    return returnVals;
				}
			});

		}
	
		// True if either the checkbox section or the info note was added.
		return deviceSupportsSubscription ||
			    addedMessage;
	}

	
}
