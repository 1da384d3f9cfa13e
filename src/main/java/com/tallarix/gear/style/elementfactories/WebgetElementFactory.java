/*
 * Builds JavaFX-backed FXWidget components for webget elements and lets an element editor change
 * their configuration. Each widget is registered for cleanup with the parent context. On close,
 * the WebPage held in WebEngine's private page field is disposed through reflection on the JavaFX
 * application thread. The reflected field is resolved once in the constructor and the dispose
 * method on the first close, and every widget from this factory shares both. For editing, canEdit
 * accepts existing webget elements, and addAttributesToEditor fills the editor from the widget's
 * config and installs a fixer that writes edited values back.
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
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.util.FXWidget;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * <p>
 * This class enables the parsing of the webget XML tag.
 * </p>
 * 
 * Example XML using this tag:
 * 
 * <pre>
 * &lt;div&gt;
 *     &lt;webget source='https://www.google.com/' error='There was an error.'&gt;The source for the UI'&gt;
 *     &lt;/webget&gt;
 * &lt;div&gt;
 * </pre>
 */
public class WebgetElementFactory implements IStyledElementFactory, ITagEditorProvider
{

	/** The webget XML tag. */
	public static final String TAG_NAME = "webget";
	/**
	 * Stays null if the lookup fails, and then close skips disposal.
	 */
	private Field page;
	/**
	 * Looked up from the class of the first page disposed and reused for all later widgets.
	 */
	private Method dispose;

	public WebgetElementFactory()
	{
		// Keeps the JavaFX runtime running after its last window closes, so later widgets can
		// still use it.
		Platform.setImplicitExit(false);

		makePageFieldAccessible();
	}

	/**
	 * Makes the WebEngine's private page field accessible so its WebPage can be
	 * disposed when the widget is cleaned up.
	 */
	public void makePageFieldAccessible()
	{
		try
		{
			page = WebEngine.class.getDeclaredField("page");
			page.setAccessible(true);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext parentContext)
			throws OGLMLException
	{
		// When the disable-javafx system property is true, this returns a plain label and
		// registers no cleanup.
		if ("true".equals(System.getProperty("disable-javafx")))
		{
			return new Component[] { new JLabel("disabled") };
		}
		final FXWidget widget = new FXWidget(element, parentContext);
		parentContext.addElementToCleanUp(new IMustBeClosed()
		{

			@Override
			public void close()
			{
				// WebEngine must be used on the JavaFX application thread, so disposal is queued
				// there.
				Platform.runLater(new Runnable()
				{

					@Override
					public void run()
					{
						final WebEngine engine = widget.getEngine();
						if (page == null || widget == null || engine == null)
						{
							return;
						}
						try
						{
							Object webPage = page.get(engine);
							// A null page leaves nothing to dispose, and reflection errors are
							// printed, not rethrown.
							if (webPage != null)
							{
								if (dispose == null)
								{
									dispose = webPage.getClass().getDeclaredMethod("dispose");
								}
								dispose.invoke(webPage);
							}
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
						catch (InvocationTargetException e)
						{
							e.printStackTrace();
						}
						catch (NoSuchMethodException e)
						{
							e.printStackTrace();
						}
						catch (SecurityException e)
						{
							e.printStackTrace();
						}
					}
				});
			}

		});
		return new Component[] { widget };
	}

	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent drop)
	{
		try
		{

			Component beingEdited = editor.getComponentBeingEdited();
			if (!(beingEdited instanceof FXWidget))
				return false;
			final FXWidget fx = (FXWidget) beingEdited;
			Element configOglml = fx.getConfigOglml();
			Param[] params = fx.getConfigParams();
			// Registering the sub-context with the editor ties its lifetime to the editor.
			IStyledElementContext editorCtx = fx.getContext().createSubContext(configOglml);
			editor.addElementToCleanUp(editorCtx);
			if (configOglml != null)
			{
				Component[] comps = null;
				try
				{
					comps = editorCtx.getOglmlElementFactory().getStyledElement(configOglml, editorCtx);
				}
				catch (OGLMLException e)
				{
					e.printStackTrace();
				}
				// A config that renders nothing or fails to parse closes the sub-context at once
				// and refuses editing.
				if (comps == null || comps.length == 0)
				{
					editorCtx.close();
					return false;
				}

				JPanel editorPanel = editor.getComponentForCategory("Tag Attributes", "Webget Config");
				for (Component c : comps)
				{
					// Each rendered component becomes one editor parameter, labelled by its
					// component name.
					ExistingElementOGLMLEditor.addParameter(editorPanel, c.getName(), c, true, false);
				}
			}
			else if (params == null || params.length == 0 || !fx.getHelper().simpleAddParamsToEditor(editor, editorCtx, params))
			{
				return false;
			}

			// Copies the helper's current values into the replacement element, and passes a null
			// replacement through unchanged.
			editor.addReplacementFixer(new IReplacementFixer()
			{

				public String getFixerID()
				{
					return null;
				}

				public Element fixReplacement(IOGLMLEditor editor, Element replacement)
						throws OGLMLException
				{
					if (replacement == null)
					{
						return null;
					}
					fx.getHelper().storeValuesTo(replacement);
					return replacement;
				}

			});
			return true;
		}
		catch (OGLMLException | ParamViewException ex)
		{
			// Failures while building the sub-context or adding params are printed and reported as
			// false.
			ex.printStackTrace();
			return false;
		}
	}

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent drop)
	{
		// Only an existing element whose tag is webget can be edited, and with no existing element
		// the result is false.
		if (editor.getExistingElement() != null && editor.getExistingElement().getTagName().equals(TAG_NAME))
		{
			return true;
		}
		return false;
	}

}
