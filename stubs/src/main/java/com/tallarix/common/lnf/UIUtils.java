// Replacement for the maker's lnf library, which cannot be had: written from this project's callers.
package com.tallarix.common.lnf;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Look-and-feel helpers. The format* methods only change a component while the common look and
 * feel (UISetup.loadSwingUI) is in use. Touch and large-font modes are switched on with the
 * system properties "touchui=true" and "largefonts=true" (touch mode implies large fonts).
 */
public class UIUtils
{
	private static final int TOUCH_ITEM_HEIGHT = 44;
	private static final int TOUCH_ITEM_WIDTH = 250;

	public static boolean isTouchUI()
	{
		return Boolean.getBoolean("touchui");
	}

	public static boolean isLargeFonts()
	{
		return isTouchUI() || Boolean.getBoolean("largefonts");
	}

	/** True when the common look and feel is not in use. */
	public static boolean isClassicUI()
	{
		return !rossCommonLookAndFeel();
	}

	public static boolean rossCommonLookAndFeel()
	{
		return UISetup.isLoaded();
	}

	public static boolean isOSXLookAndFeel()
	{
		return UIManager.getLookAndFeel() != null && "Aqua".equals(UIManager.getLookAndFeel().getID());
	}

	public static int getTouchItemHeight()
	{
		return TOUCH_ITEM_HEIGHT;
	}

	public static int getTouchItemWidth()
	{
		return TOUCH_ITEM_WIDTH;
	}

	/** Cell size of the touch tree grid. */
	public static Dimension getTouchTreeObjectDim()
	{
		return new Dimension(160, TOUCH_ITEM_HEIGHT + 16);
	}

	/** A left-pointing arrow, as tall as a touch item's text. */
	public static Icon getBackIcon()
	{
		return new ImageIcon(paintArrow(20, 20, false));
	}

	/** A small right-pointing chevron put between breadcrumb labels. */
	public static ImageIcon getBreadArrow()
	{
		return new ImageIcon(paintArrow(10, 16, true));
	}

	/** A thin vertical divider line. */
	public static ImageIcon getDividerIcon()
	{
		BufferedImage image = new BufferedImage(2, TOUCH_ITEM_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(160, 160, 160));
		g.drawLine(0, 4, 0, TOUCH_ITEM_HEIGHT - 5);
		g.setColor(Color.WHITE);
		g.drawLine(1, 4, 1, TOUCH_ITEM_HEIGHT - 5);
		g.dispose();
		return new ImageIcon(image);
	}

	/** The same colour as a plain Color (not a UIResource), so a look and feel does not replace it; null stays null. */
	public static Color convertToStandardColor(Color color)
	{
		return color == null ? null : new Color(color.getRGB(), true);
	}

	/**
	 * Gives the component the common look and feel's inset border.
	 *
	 * @return false when nothing was applied (not the common look and feel, or not a JComponent); callers then add their own border
	 */
	public static boolean formatInsetJPanel(Component component)
	{
		if (!rossCommonLookAndFeel() || !(component instanceof JComponent))
			return false;
		JComponent comp = (JComponent) component;
		Color line = UIManager.getColor("Color.tableborder");
		if (comp instanceof JScrollPane)
			comp.setBorder(BorderFactory.createLineBorder(line));
		else
			comp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(line), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		return true;
	}

	public static void formatBottomJPanel(JComponent comp)
	{
		if (rossCommonLookAndFeel())
			comp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	}

	public static void formatTabPage(JComponent comp)
	{
		if (rossCommonLookAndFeel())
			comp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}

	public static void formatScrollPane(JScrollPane scrollPane)
	{
		if (rossCommonLookAndFeel())
			scrollPane.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Color.tableborder")));
	}

	/** Shows a painted down arrow on the button, with margin pixels around it. */
	public static void formatArrowButton(JButton button, int margin)
	{
		button.setIcon(new ImageIcon(paintDownArrow(12, 12)));
		button.setText(null);
		button.setMargin(new Insets(margin, margin, margin, margin));
		button.setFocusable(false);
	}

	/**
	 * Makes the text part of a combo-style control look like a text field, in every look: it is
	 * opaque, so a background set on it (a colour preview) shows.
	 */
	public static void formatComboText(JComponent comp)
	{
		comp.setOpaque(true);
		comp.setBackground(UIManager.getColor("TextField.background"));
		comp.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	/** Bold, slightly larger header text with a divider line below. */
	public static void formatHeader(JLabel label)
	{
		Font font = label.getFont();
		if (font != null)
			label.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 1f));
		Color line = UIManager.getColor("Color.lightdivider");
		if (line == null)
			line = Color.GRAY;
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, line), BorderFactory.createEmptyBorder(2, 0, 2, 0)));
	}

	/**
	 * A "?" button that opens the given document in a dialog.
	 *
	 * @param html true when doc is HTML, false for plain text
	 * @param modal true for a modal dialog
	 */
	public static JButton createHelpButton(final String doc, final boolean html, final boolean modal)
	{
		final JButton button = new JButton("?");
		button.setToolTipText("Help");
		button.setMargin(new Insets(1, 4, 1, 4));
		button.addActionListener(e -> {
			JComponent view;
			if (html)
			{
				JEditorPane pane = new JEditorPane("text/html", doc == null ? "" : doc);
				pane.setEditable(false);
				pane.setCaretPosition(0);
				view = pane;
			}
			else
			{
				JTextArea area = new JTextArea(doc == null ? "" : doc);
				area.setEditable(false);
				area.setLineWrap(true);
				area.setWrapStyleWord(true);
				view = area;
			}
			Window owner = SwingUtilities.getWindowAncestor(button);
			JDialog dialog = new JDialog(owner, "Help");
			dialog.setModal(modal);
			JScrollPane jsp = new JScrollPane(view);
			jsp.setPreferredSize(new Dimension(500, 400));
			dialog.getContentPane().add(jsp, BorderLayout.CENTER);
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
		});
		return button;
	}

	private static BufferedImage paintArrow(int w, int h, boolean right)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(foreground());
		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		int x0 = right ? 2 : w - 3;
		int x1 = right ? w - 3 : 2;
		g.drawPolyline(new int[] { x0, x1, x0 }, new int[] { 2, h / 2, h - 3 }, 3);
		g.dispose();
		return image;
	}

	private static BufferedImage paintDownArrow(int w, int h)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(foreground());
		g.fillPolygon(new int[] { 1, w - 1, w / 2 }, new int[] { h / 3, h / 3, h * 3 / 4 }, 3);
		g.dispose();
		return image;
	}

	private static Color foreground()
	{
		Color c = UIManager.getColor("Label.foreground");
		return c == null ? Color.DARK_GRAY : c;
	}

	private UIUtils()
	{
	}
}
