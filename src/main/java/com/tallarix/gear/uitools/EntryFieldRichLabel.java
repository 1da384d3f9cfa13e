/*
 * Shows a value as read-only HTML in a JEditorPane whose HTML editor kit is built from the given
 * formatter. updateControls switches the pane to HTML and adds style rules that copy the
 * look-and-feel label font and the pane's foreground colour. It then wraps the value in html and
 * body tags. The pane's getPreferredSize caps the width at 300 pixels. When the natural width is
 * wider, it rewrites the content inside a fixed-width paragraph so the text wraps, widening only
 * when an image needs more room. preferredWidthOverride records the width last written, and every
 * public setText clears it.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.htmlpatch.PatchedHTMLEditorKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.ImageView;

/**
 * An EntryField that presents formatted text as a label.
 * The HTML is rendered with an editor kit that uses
 * the provided formatter.
 */

public class EntryFieldRichLabel extends EntryField<String>
{

	///////////////////////////////
	////////  Data Members  ///////
	///////////////////////////////
	
	private JEditorPane control = new JEditorPane() {
		private static final long serialVersionUID = 1L;
		// Width last written into the wrapping paragraph; 0 means no rewrite has happened since
		// the last setText.
		private int preferredWidthOverride = 0;

		// Returning false keeps the pane at its own preferred height inside a scroll pane instead
		// of stretching to the viewport.
		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			return false;
		}

		// Depth-first search of the view tree for the first image that does not fit. It returns
		// that image's minimum span plus one, or -1 if none is found. Example: preferredWidth 300
		// and an image with minimum span 420 gives 421.
		private int minChanged(int preferredWidth, View root) {
			if (root == null) {
				return -1;
			}
			if (root instanceof ImageView) {
				int minSpan = (int)root.getMinimumSpan(View.X_AXIS);
				if (preferredWidth <= minSpan) {
					// Widen just past the image's minimum span so the image fits.
					return minSpan + 1;
				} else {
					// This image fits, so -1 lets the caller's loop go on to the sibling views.
					return -1;
				}
			}
			for (int i = 0; i < root.getViewCount(); i++) {
				int minChanged = minChanged(preferredWidth, root.getView(i));
				if (minChanged > 0) {
					return minChanged;
				}
			}
			return -1;
		}

		// Calls the inherited setText directly, so preferredWidthOverride keeps the width just
		// written.
		public void setTextInternal(String t){
			super.setText(t);
		}
		@Override
		public void setText(String t) {
			// Clearing the override lets the next getPreferredSize call wrap the new content.
			preferredWidthOverride = 0;
			try {
				// JEditorPane may throw a NullPointerException while replacing its content.
				super.setText(t);
			} catch(NullPointerException npe) {
				// Do nothing
			}
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension min = super.getMinimumSize();
			Dimension dim = super.getPreferredSize();
			
			// Example: natural width 520 and minimum 80 give 300; an image needing 420 then raises
			// it to 421.
			int preferredWidth = (int)Math.min(dim.getWidth(), 300);
			preferredWidth = Math.max(preferredWidth, (int)min.getWidth());
			int minChanged = minChanged(preferredWidth, getUI().getRootView(this));
			preferredWidth = minChanged > 0 ? minChanged : preferredWidth;
			// The rewrite only applies to text content, not to a page loaded from a link. It only
			// happens when the content is wider than the cap and the width differs from the last
			// one written, so repeated layout passes do not rewrite again.
			if (getPage() == null &&
				dim.getWidth() > 300 &&
				preferredWidthOverride != preferredWidth)
			{
				preferredWidthOverride = preferredWidth;
				setTextInternal("<html><body><p width=\"" + preferredWidth + "\">" + getValue() + "</p></body></html>");
				doLayout();
			}
			// Returns the size measured before any rewrite; the wrapped size shows up on later
			// calls.
			return dim;
		}
	};
	
	public EntryFieldRichLabel(String initialValue, IControlFormatter formatter)
	{
		control.setUI(new BasicEditorPaneUI());
		// Registering the kit for text/html makes updateControls' setContentType("text/html") use
		// the formatter-backed kit.
		control.setEditorKitForContentType("text/html",new PatchedHTMLEditorKit(formatter));
		control.setMargin(new Insets(0,0,0,0));
		control.setEditable(false);
		control.setOpaque(false);
		
		// Matches the 300-pixel cap used in getPreferredSize.
		control.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
		
		control.addHyperlinkListener(new HyperlinkListener() 
		{
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				try
				{
					// An activated link loads into this same pane, after which getPage is no
					// longer null and width wrapping stops.
					if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						control.setPage(e.getURL());
				}
				catch(IOException ioe){}
			}
		});
				
		// The value is set while the field is editable, and the field is then left read-only.
		setEditable(true);
		setValue(initialValue);
		setEditable(false);
	}

	///////////////////////////////
	///////////// Gets ////////////
	///////////////////////////////
	
	@Override
	public JComponent getControl()
	{
		return control;
	}
	
	private String formatForDisplay(String text)
	{
		return "<html><body>"+ text + "</body></html>";
	}
	
	@Override
	public JComponent getEditingControl() { return null; }

	///////////////////////////////
	///////////// Methods /////////
	///////////////////////////////
	
	@Override
	public String getSetting() { return control.getText(); }
	
	@Override
	protected void setAppropriateBorder()
	{
		// Do nothing
	}

	@Override
	public void updateControls()
	{
		// Color hex string: each channel is padded to two hex digits. Example: red 5, green 128,
		// blue 255 gives "0580ff".
		control.setContentType("text/html");
		Font font = UIManager.getFont("Label.font");
		Color col = control.getForeground();

		StringBuffer sb = new StringBuffer();
		String cStr = Integer.toHexString(col.getRed());
		if(cStr.length() == 1)
			sb.append("0");
		sb.append(cStr);
		cStr = Integer.toHexString(col.getGreen());
		if(cStr.length() == 1)
			sb.append("0");
		sb.append(cStr);
		cStr = Integer.toHexString(col.getBlue());
		if(cStr.length() == 1)
			sb.append("0");
		sb.append(cStr);
		
		// The font comes from the look-and-feel Label.font, with its size given in points.
		String cssRule = "body { font-family: " + font.getFamily() + "; " +
			"font-size: " + font.getSize() + "pt; color: #" + sb.toString() +
		"}";
		
		((HTMLDocument)control.getDocument()).getStyleSheet().addRule(cssRule);
		
		// Zero paragraph spacing keeps the wrapping paragraph from adding a gap around the text.
		cssRule = "p { padding: 0px; margin: 0px; border: 0px; }";
		((HTMLDocument)control.getDocument()).getStyleSheet().addRule(cssRule);
		
		Font ctrlFont = control.getFont();
		if (ctrlFont != null) {
			control.setFont(ctrlFont.deriveFont(Font.PLAIN, ctrlFont.getSize()));
		}
		
		// setText here goes through the override, which resets preferredWidthOverride.
		control.setText(formatForDisplay(getValue()));
        control.doLayout();

	}
}
