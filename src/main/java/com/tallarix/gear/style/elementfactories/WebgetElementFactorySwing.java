/*
 * Builds the Swing component for a webget tag and offers attribute editing for existing webget
 * elements. Each built FXWidgetSwing registers a cleanup that, on the JavaFX thread, reads the
 * WebEngine's private page field by reflection and invokes that page's dispose method. The field
 * is looked up once in the constructor and the method lazily on the first cleanup, and all widgets
 * from this factory share both. In the editor, the widget's config OGLML or its params are added
 * as editable entries, and a replacement fixer writes the edited values back.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.util.FXWidgetSwing;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

public class WebgetElementFactorySwing implements IStyledElementFactory, ITagEditorProvider {
	
	public static final String TAG_NAME = "webget";
	
	private Field page;
	
	private Method dispose;
	
	public WebgetElementFactorySwing() {
		// Turning implicit exit off keeps the JavaFX runtime running after its last window closes,
		// so later webgets can still use it.
		Platform.setImplicitExit(false);
		makePageFieldAccessible();
	}
	
	/**
	 * Opens up the private "page" field of WebEngine so the underlying page
	 * can be disposed when a webget is cleaned up.
	 */
	public void makePageFieldAccessible() {
		// If the lookup fails, the error is only printed and page stays null, so the cleanup skips
		// disposal.
		try {
			page = WebEngine.class.getDeclaredField("page");
			page.setAccessible(true);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public Component[] getStyledElement(Element element,
			final IStyledElementContext context) throws OGLMLException {
		
		// Setting the system property disable-javafx to "true" yields a placeholder label, and no
		// JavaFX widget or cleanup is created.
		if ("true".equals(System.getProperty("disable-javafx"))){
			return new Component[]{new JLabel("disabled")};
		}
		
		
		final FXWidgetSwing widget = new FXWidgetSwing(element, context);
		context.addElementToCleanUp(new IMustBeClosed() {
			
			@Override
			public void close() {
				// Disposal is posted to the JavaFX application thread, which owns the WebEngine
				// and its page.
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						WebEngine engine = widget.getEngine();
						if (page != null && widget != null && engine != null) {
							try {
								Object webPage = page.get(engine);
								if (webPage != null) { 
									// The method is taken from the first page's runtime class and
									// reused for every later page.
									if (dispose == null) {
										dispose = webPage.getClass().getDeclaredMethod("dispose");
									}
									dispose.invoke(webPage);
								}
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
				
			}
		});
		return new Component[]{
				widget
		};
	}

	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		try {
			Component beingEdited = editor.getComponentBeingEdited();
			// Only FXWidgetSwing components can be edited here; anything else returns false.
			if (!(beingEdited instanceof FXWidgetSwing)) {
				return false;
			}
			final FXWidgetSwing fx = (FXWidgetSwing) beingEdited;
			Element configOglml = fx.getConfigOglml();
			Param[] params = fx.getConfigParams();
			IStyledElementContext editorCtx = fx.getContext().createSubContext(configOglml);
			// The sub-context is owned by the editor and closed with it, or closed below if
			// building yields nothing.
			editor.addElementToCleanUp(editorCtx);
			
			if (configOglml != null) {
				Component[] comps = null;
				try {
					editorCtx.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", Boolean.TRUE);
					comps = editorCtx.getOglmlElementFactory().getStyledElement(configOglml, editorCtx);
					// Only AbstractStyledElementContext exposes runOnLoads; other contexts skip
					// that step.
					if (editorCtx instanceof AbstractStyledElementContext) {
						((AbstractStyledElementContext) editorCtx).runOnLoads(null);
					}
				} catch (OGLMLException e1) {
					e1.printStackTrace();
				}
				
				// comps stays null when building threw, so a failed or empty build closes the
				// sub-context and declines editing.
				if (comps == null || comps.length == 0) {
					editorCtx.close();
					return false;
				}
				JPanel editorPanel = editor.getComponentForCategory("Tag Attributes", "Webget Config");
				for (Component c:comps) {
					ExistingElementOGLMLEditor.addParameter(editorPanel, c.getName(), c, true, false);
				}
			} else {
				// With no config OGLML, the widget's params are used; having neither declines
				// editing.
				if (params == null || params.length == 0) {
					return false;
				}
				if (!fx.getParamHelper().simpleAddParamsToEditor(editor, editorCtx, params)) {
					return false;
				}
				
			}
			
			// On save, the fixer copies the param helper's values onto the replacement element; a
			// null replacement is passed through unchanged.
			editor.addReplacementFixer(new IReplacementFixer() {
				
				public Element fixReplacement(IOGLMLEditor editor,
						Element replacement) throws OGLMLException {
					if (replacement == null) {
						return null;
					}
					fx.getParamHelper().storeValuesTo(replacement);
					return replacement;
				}

				public String getFixerID() {
					return null;
				}
			});
			
			return true;
		} catch (OGLMLException | ParamViewException e) {
			e.printStackTrace();
			return false;
		}
		
	}

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		// Only an existing element named webget qualifies, so a new element (null existing
		// element) is never editable here.
		if (editor.getExistingElement() != null && editor.getExistingElement().getTagName().equals("webget")) {
			return true;
		}
		return false;
	}

}
