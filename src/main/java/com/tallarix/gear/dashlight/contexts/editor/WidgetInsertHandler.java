package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetDescriptor;
import com.tallarix.gear.style.elementfactories.WidgetRegistry;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.w3c.dom.Element;

/**
 * Enables insertion of predefined Widgets in a CustomPanel
 */
public class WidgetInsertHandler extends DeviceInsertHandler implements IInsertHandler, ITagEditorProvider {
	/**
	 * The editor uses this ID to tell whether this handler's fixer is already registered, so
	 * addAttributesToEditor can avoid adding a second set of controls.
	 */
	public static final String FIXER_ID=WidgetInsertHandler.class.getName();

	/**
	 * Update the Editor with controls for the currently selected WidgetDescriptor
	 * @param editor the IOGLMLEditor which is being manipulated and which will contain the controls once this method returns.
	 * @param panel is the Panel which will hold the controls managed by this Handler
	 * @param desc the WidgetDescriptor which is currently selected
	 * @param ctx is the IStyledElementContext to use for querying available resources
	 * @param fixer is an AtomicReference which should hold the fixer which will replace the resulting Element once the user creates it.
	 */
	protected void updateEditor(final IOGLMLEditor editor,final JPanel panel,WidgetDescriptor desc,IStyledElementContext ctx,final AtomicReference<IValidatingReplacementFixer> fixer) {
		// Any rebuild of the settings changes what the fixer would write, so the replacement must
		// be recomputed.
		if (fixer!=null && fixer.get()!=null) fixer.get().markDirty();
		Param[] params=null;
		// The panel is rebuilt from scratch on each call, so controls left over from the
		// previously selected widget are discarded.
		panel.removeAll();
		panel.putClientProperty("ParamSelector", null);
		
		// Only widgets with a struct type get a parameter selector. If no parameters are
		// available, the panel stays empty.
		if (desc.getStructType() != null && (params = desc.getAvailableParams(ctx)) != null) {
			// The choice is kept as a client property on the panel, so it survives rebuilds when
			// the user switches between widget buttons.
			Param<?> selection=(Param<?>)panel.getClientProperty("SelectedParam");
			// Fall back to the existing element's baseoid only when the user has not chosen a
			// parameter yet.
			if (selection==null && editor.getExistingElement()!=null) {
				Element existing=editor.getExistingElement();
				String paramID=BasicIDFixer.fix(existing.getAttribute("baseoid"), ctx);
				if (paramID!=null) {
					ObjectID oid=OIDUtils.getFrom(paramID);
					for (Param<?> param : params) {
						// Parameters are matched by ObjectID equality. An OID with no match leaves
						// the combo box on its default item.
						if (param.getOid().equals(oid)) {
							selection=param;
							break;
						}
					}
				}
			}
			JComboBox<Param<?>> jcb=new JComboBox<Param<?>>(params);
			// This listener is registered before the preselection below, so a preselection that
			// changes the item also records it and marks the fixer dirty.
			jcb.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange()==ItemEvent.SELECTED) {
						panel.putClientProperty("SelectedParam", e.getItem());
						if (fixer!=null && fixer.get()!=null) fixer.get().markDirty();
					}
				}
			});
			if (selection!=null) jcb.setSelectedItem(selection);
			AbstractOGLMLEditor.addParameter(panel, "Parameter", jcb, true,false);
			// fixReplacement reads the baseoid from this combo box through this property.
			panel.putClientProperty("ParamSelector", jcb);
			panel.invalidate();
		}
		// The panel's contents changed size, so the whole window is relaid out.
		Window w=SwingUtilities.getWindowAncestor(panel);
		if (w!=null) w.revalidate();
	}
	
	/**
	 * Adds controls for the selected attributes to this edit panel
	 * @param editor is the IOGLMLEditor which is being edited and which will hold the controls managed by this Handler
	 * @param target is the ISelectionAcceptor where the node is being edited 
	 * @param event is the ISelectionDropEvent triggering the edit operation
	 * @return true if the editor should instruct DOMEditor to shutdown the undo operation (i.e. the edit is done) or
	 * false if the edit process should continue.
	 */
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		// If this handler's fixer is already on the editor, return without adding its controls a
		// second time.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		final Device device=getDevice(target);
		if (device==null) return false;
		WidgetRegistry reg=(WidgetRegistry)target.getContext().getAttribute("com.tallarix.gear.LocalWidgetRegistry");
		final WidgetDescriptor[] descs=reg.getAvailableWidgets(target.getContext(), true);
		// With no widgets to offer, nothing is added and the edit continues.
		if (descs==null || descs.length==0) return false;
		final JPanel descriptorSettings=new JPanel();
		final JPanel panel=editor.getComponentForCategory("Tag Attributes", "Widgets");
		final JPanel radioButtons=new JPanel(new GridLayout(0,4));
		// Listeners and the preselection below run before the fixer exists. They reach it through
		// this reference and skip markDirty while it is still empty.
		final AtomicReference<IValidatingReplacementFixer> fixerRef=new AtomicReference<IValidatingReplacementFixer>();
		final ButtonGroup widgetTypeButtons=new ButtonGroup();
		Element existing=null;
		String selectedWidget=null;
		if (editor.getExistingElement()!=null) {
			existing=editor.getExistingElement();
			selectedWidget=BasicIDFixer.fix(existing.getAttribute("widgetid"), target.getContext());
		}
		for (final WidgetDescriptor desc : descs) {
			final WidgetDescriptor fDesc=desc;
			// Hidden widgets are still shown when the existing element already uses them, so
			// editing does not drop the current choice.
			if (!desc.isHidden() || (selectedWidget!=null && fDesc.getWidgetID().equals(selectedWidget))) {
				final JToggleButton widgetType=new JToggleButton(desc.getName());
				widgetType.addActionListener( new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						updateEditor(editor,descriptorSettings,fDesc,target.getContext(),fixerRef);
					}
				});
				if (selectedWidget!=null && selectedWidget.equals(desc.getWidgetID())) {
					widgetType.setSelected(true);
					// Preselects the existing widget and builds its settings right away.
					updateEditor(editor,descriptorSettings,fDesc,target.getContext(),fixerRef);
				}
				target.getContext().getControlFormatter().formatControl("<t:bg#selectbg;t:fg#selectfg;f:bg#panelbg;f:fg#panelfg>", widgetType);
				URL iconURL=desc.getIconURL();
				if (iconURL!=null) {
					widgetType.setIcon(new ImageIcon(iconURL));
					widgetType.setVerticalTextPosition(SwingConstants.BOTTOM);
					widgetType.setHorizontalTextPosition(SwingConstants.CENTER);
				}
				widgetType.putClientProperty("WidgetDescriptor",desc);
				radioButtons.add(widgetType);
				widgetTypeButtons.add(widgetType);
			}
		}
		// Pads the four-column grid so its last row is full. For example, 6 buttons get 2 fillers,
		// making 8.
		while (radioButtons.getComponentCount()%4!=0) {
			JPanel filler=new JPanel();
			UIUtils.formatInsetJPanel(filler);
			Color col=UIManager.getColor("JPanel.darkBackground");
			if (col!=null) filler.setBackground(col);
			radioButtons.add(filler);
		}
		AbstractOGLMLEditor.addParameter(panel, null, descriptorSettings, true, false);
		AbstractOGLMLEditor.addParameter(panel, null, radioButtons, true, false);
		
		fixerRef.set(new IValidatingReplacementFixer() {
			private boolean dirty=false;
			public boolean isDirty() { return dirty; }
			public void markDirty() { dirty=true; }
			public void markClean() { dirty=false; }
			public String getStateMessage() { 
				// This message is reported for as long as no widget button is selected.
				if (widgetTypeButtons.getSelection()==null) return "Please select a widget";
				return null; 
			}
			public String getFixerID() { return FIXER_ID; }
			public Element fixReplacement(IOGLMLEditor editor,Element replacement) throws OGLMLException {
				// The group allows at most one selected button; the first one found is used.
				Enumeration<AbstractButton> buttons=widgetTypeButtons.getElements();
				AbstractButton selection=null;
				AbstractButton tmp;
				while (selection==null && buttons.hasMoreElements()) {
					if ((tmp=buttons.nextElement()).getModel().isSelected()) selection=tmp;
				}
				Object dObj=selection.getClientProperty("WidgetDescriptor");
				if (dObj instanceof WidgetDescriptor) {
					WidgetDescriptor desc=(WidgetDescriptor)dObj;
					replacement.setAttribute("widgetid", desc.getWidgetID());
					if (desc.getStructType() != null) {
						Object paramSelector=descriptorSettings.getClientProperty("ParamSelector");
						// A struct-type widget with no parameter chosen yields null rather than an
						// element that has no baseoid.
						if (!(paramSelector instanceof JComboBox)) return null;
						Param<?> p=(Param<?>)((JComboBox<?>)paramSelector).getSelectedItem();
						if (p==null) return null;
						replacement.setAttribute("baseoid", p.getOid().toString());
					}
				}
				return replacement;
			}
		});
		editor.addReplacementFixer(fixerRef.get());
		// This adds a plain text field for baseoid alongside the combo box above.
		GeneralTagEditor gte=new GeneralTagEditor(null,new String[] {"Base OID"},new String[] {"baseoid"},new String[] {IAttributeDescriptor.CLASS_STRING},GeneralTagEditor.TextContentType.None);
		gte.addAttributesToEditor(editor, target, event);
		return true;
	}
	
	/**
	 * Gets the Icon that is used to represent this Handler in the toolbar as an Icon causes the Handler to
	 * behave like a menu or a button. Returns null to cause { @link #getName() } to be called instead.
	 * @return an Icon or null
	 */
	public Icon getIcon() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.ui.IInsertHandler#getCategory()
	 */
	public ToolbarCategories.Category getCategory() {
		return null;
	}

	
	/**
	 * @see com.tallarix.common.graphnav.ui.IInsertHandler#getTypeDescription()
	 */
	public String getTypeDescription() {
		return "Insert a pre-built widget into the CustomPanel";
	}
	
	/**
	 * @see com.tallarix.common.graphnav.ui.IInsertHandler#canInsert(com.tallarix.common.graphnav.ui.ISelectionAcceptor)
	 */
	public boolean canInsert(ISelectionAcceptor target) {
		// Insertion needs only a device behind the target.
		Device device=getDevice(target);
		if (device==null) return false;
		return true;
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.IInsertHandler#createBaseTag(com.tallarix.common.graphnav.ui.ISelectionAcceptor)
	 */
	public Element createBaseTag(ISelectionAcceptor target) {
		// The element is created in the target's own document so it can be inserted there.
		return target.getElement().getOwnerDocument().createElement("widget");
	}

	public String getName() {
		return "Insert Widget";
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#canEdit(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element existing=editor.getExistingElement();
		if (existing!=null) {
			// Only existing widget elements are editable. A new insertion, with no existing
			// element, is refused.
			boolean widget="widget".equals(existing.getTagName());
			if (!widget) return false;
			return true;
		} else return false;
	}
}
