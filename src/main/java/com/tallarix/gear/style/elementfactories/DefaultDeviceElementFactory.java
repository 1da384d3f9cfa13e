/*
 * Builds Swing components for device layout elements and registers dedicated sub-factories for
 * parameter, menu, constraint, widget and subscription tags. An optional inherited factory gets
 * the first chance at each element; when it returns nothing, the element is pushed onto the
 * context's exclusion stack and built by the parent factory, or by the shared default factory if
 * that returns null. Built components get a local "baseOID" attribute on their populated context
 * and an "id" client property. Any exception becomes a red label that shows the element's markup
 * and the error.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ExclusionInfo;
import com.tallarix.common.oglml.context.IExclusionStack;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.DefaultElementFactory;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class DefaultDeviceElementFactory extends DefaultElementFactory {
	/**
	 * May be null, in which case building starts directly at the exclusion-stack step.
	 */
	private IStyledElementFactory inheritedFactory;
	
	public DefaultDeviceElementFactory() {
		this(null);
	}
	
	public DefaultDeviceElementFactory(IStyledElementFactory inheritedFactory) {
		this.inheritedFactory = inheritedFactory;
		
		setElementFactory("param", new ParamViewElementFactory());
		
		// A single menu factory instance handles both menu tags, just as a single widget factory
		// below handles all three widget tags.
		DeviceMenuFactory subFact = new DeviceMenuFactory();
		setElementFactory(DeviceMenuFactory.TAG_NAME_MENU_GROUP, subFact);
		setElementFactory(DeviceMenuFactory.TAG_NAME_OID_MENU, subFact);
		
		setElementFactory("params", new ParamContextElementFactory());
		setElementFactory("constraint", new ConstraintElementFactory());
		
		WidgetElementFactory fact = new WidgetElementFactory();
		setElementFactory("widget", fact);
		setElementFactory("widgets", fact);
		setElementFactory("widgetdescriptor", fact);

		setElementFactory("subscription", new SubscriptionElementFactory());
	}
	
	/**
	 * The "baseoid" attribute is resolved against each component's own populated context rather
	 * than the given one, and is skipped for "widget" tags, for components without such a context,
	 * and when it resolves to null.
	 */
	protected void checkBaseOids(Element element, IStyledElementContext context, Component[] comps) {
		if(comps != null) {
			for(Component comp : comps) {
				if(element.hasAttribute("baseoid") && !"widget".equals(element.getTagName()) && comp instanceof JComponent) {
					Object ctx = ((JComponent)comp).getClientProperty("populatedContext");
					if(ctx instanceof IStyledElementContext) {
						String baseOID = BasicIDFixer.fix(element.getAttribute("baseoid"), (IStyledElementContext)ctx);
						if(baseOID != null) {
							((IStyledElementContext)ctx).putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "baseOID", baseOID, true);
						}
					}
				}
			}
		}
	}
	
	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		if(inheritedFactory != null) {
			Component[] comps = inheritedFactory.getStyledElement(element, context);
			checkBaseOids(element, context, comps);
			if(comps != null) return comps;
		}
		
		boolean pushed = false;
		IExclusionStack stack = context.getExclusionStack();
		try {
			// Setting the stack to null keeps the finally block from popping an entry that was
			// never pushed.
			if(stack == null || stack.isExcluded(element)) {
				stack = null;
				return null;
			}
			
			pushed = true;
			// The new entry is chained to the current top, so nested elements see their ancestors.
			stack.push(new ExclusionInfo(stack.peek(), element));
			
			Component[] comps = applyContainerAttributes(element, context, super.getStyledElement(element, context));
			if(comps != null && comps.length != 0) {
				checkBaseOids(element, context, comps);
				return comps;
			}
			
			// Only a null result falls back to the shared default factory; an empty array is kept
			// and returned after container attributes are applied again.
			if(comps == null) {
				comps = DefaultElementFactory.getDefault().getStyledElement(element, context);
			}
			checkBaseOids(element, context, comps);
			return applyContainerAttributes(element, context, comps);
		} catch (Exception ex) {
			// Rebuilds the element as text for the message, so an element param with oid x reads
			// as <param oid="x"/>.
			StringBuffer badValue = new StringBuffer("<" + element.getTagName());
	            
	        NamedNodeMap nnm = element.getAttributes();
	        for (int i = 0; i < nnm.getLength(); ++i) {
	        	badValue.append(" ");
	        	badValue.append(nnm.item(i).getNodeName());
	        	badValue.append("=\"");
	        	badValue.append(nnm.item(i).getTextContent());
	            badValue.append("\"");
	        }
	        badValue.append("/>");
	        

			IDebugInfo bugInfo = DebugInfoFactory.getDebugInfo();
			if (bugInfo != null)
			{
				bugInfo.reportException(null, null, "Exception loading: " + badValue.toString(), ex);
			}

			// The label carries the same client properties as a normal component, so it can still
			// be traced back to its element and context.
			JLabel label = new JLabel(badValue + "\n" + ex.toString());
			label.setToolTipText(label.getText());
			label.setForeground(Color.RED);
			label.putClientProperty("XMLElement", element);
			label.putClientProperty("populatedContext", context);
			return new JComponent[]{label};
		} finally {
			// Pops only the entry this call pushed, so the stack depth is restored even after an
			// exception.
			if(stack != null && pushed) {
				stack.pop();
			}
		}
	}
	
	@Override
	protected Component applyContainerAttributes(Element element, IStyledElementContext context, Component comp) {
		if (comp != null && element.hasAttribute("id") && comp instanceof JComponent) {
			String fixedID = BasicIDFixer.fix(element.getAttribute("id"), context);
			if (fixedID != null && (comp instanceof JComponent)) {
				Object skipID = ((JComponent)comp).getClientProperty("skipid");
                // If the component's "skipid" property already equals the resolved ID, for example
                // both are "a.b", no "id" property is set.
                if (skipID != null && fixedID.equals(skipID)) {
                	fixedID = null;
                }
            }
			
			if(fixedID != null) {
				((JComponent)comp).putClientProperty("id", fixedID);
			}
		}
		
		return super.applyContainerAttributes(element, context, comp);
	}
}
