// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.format;

import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.oglml.utils.IContainerComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/**
 * Reads format info ("&lt;cmd;cmd;...&gt;" inside a text) and styles Swing components with it.
 * <p>
 * Commands understood:
 * <ul>
 * <li>bg#COLOR, fg#COLOR, bdr#COLOR: background (made opaque; a transparent colour clears the
 * opaque flag), foreground, border colour. Colours as in {@link #parseColor(String)}.</li>
 * <li>bdr:none|line|thick|round|roundthick|etched|raised|lowered|top,left,bottom,right (matte
 * widths); m:top,left,bottom,right adds an inner margin.</li>
 * <li>size:small|normal|big|bigger|biggest|N, font:bold|italic|plain|bolditalic|FAMILY.</li>
 * <li>txt-align:west|east|center|north|south|northwest|... for labels, buttons and text fields.</li>
 * <li>i-u:URL, hi-u:URL, di-u:URL, bg-u:URL: icon, hover icon, drag icon ("dragIcon" property),
 * background image ("bgImage" property) from a URL resolved against the context; bg-fill: and
 * bg-align: set the "bgFill" and "bgAlign" properties; look: sets the "look" property.</li>
 * <li>t:CMD / f:CMD: CMD applies only when the component is selected / not selected.</li>
 * <li>Prefixes of registered icon sub-formatters (see {@link ExtensibleControlFormatter}).</li>
 * </ul>
 * Other commands (read by callers, such as "dt:" or "ext:") are ignored. Images are loaded in the
 * background, unless the component has the client property "Icon.waitAndCancel" set, in which case
 * they are loaded at once (used by reused renderers).
 */
public class ControlFormatter implements IControlFormatter
{
	private static final ControlFormatter DEFAULT = new ExtensibleControlFormatter();

	/** Client property that holds the format applied to a button, for re-applying on selection. */
	private static final String KEY_SELECTION_FORMAT = "ControlFormatter.selectionFormat";
	private static final String KEY_SELECTION_LISTENER = "ControlFormatter.selectionListener";
	private static final String KEY_ICON_WORKER = "i-u:iconSwingWorker";

	private static final Pattern FORMAT_BLOCK = Pattern.compile("<([^<>]*)>");
	private static final Pattern COMMAND_START = Pattern.compile("^\\s*([A-Za-z0-9_.-]*[:#]|$)");
	private static final Pattern TAG = Pattern.compile("<[^<>]*>");

	private static final Map<String, SoftReference<ImageIcon>> imageCache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<ImageIcon>>());

	private final ControlFormatter parent;
	private final IStyledElementContext context;
	private ICacheableInfoFactory cache;

	public ControlFormatter()
	{
		this(null, null);
	}

	public ControlFormatter(ControlFormatter parent, IStyledElementContext context)
	{
		this.parent = parent;
		this.context = context;
	}

	/** The shared formatter that has no context. */
	public static ControlFormatter getDefault()
	{
		return DEFAULT;
	}

	/** A formatter for a context, taking sub-formatters and cache from the parent formatter. */
	public static ControlFormatter createForContext(ControlFormatter parent, IStyledElementContext context)
	{
		return new ExtensibleControlFormatter(parent, context);
	}

	public ControlFormatter getParent()
	{
		return parent;
	}

	public IStyledElementContext getContext()
	{
		return context;
	}

	/** The cache used to fetch images; the parent's when none is set here. */
	public ICacheableInfoFactory getCache()
	{
		if (cache == null && parent != null)
		{
			return parent.getCache();
		}
		return cache;
	}

	public void setCache(ICacheableInfoFactory cache)
	{
		this.cache = cache;
	}

	/** The icon sub-formatters registered on this formatter itself. */
	protected List<AbstractIconSubFormatter> getSubFormatters()
	{
		return Collections.emptyList();
	}

	/** The sub-formatter (here or in a parent) that handles the command, or null. */
	protected AbstractIconSubFormatter findSubFormatter(String command)
	{
		for (ControlFormatter f = this; f != null; f = f.parent)
		{
			for (AbstractIconSubFormatter sub : f.getSubFormatters())
			{
				if (sub.getMatchingPrefix(command) != null)
				{
					return sub;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ format info

	private static boolean isHTML(String text)
	{
		return text.regionMatches(true, 0, "<html>", 0, 6);
	}

	private static boolean isFormatBlock(String content)
	{
		String first = content;
		int semi = content.indexOf(';');
		if (semi >= 0)
		{
			first = content.substring(0, semi);
		}
		return COMMAND_START.matcher(first).find() && !content.startsWith("/");
	}

	public boolean containsFormatting(String text)
	{
		return getFormatInfo(text) != null;
	}

	public String getFormatInfo(String text)
	{
		if (text == null || text.indexOf('<') < 0 || isHTML(text))
		{
			return null;
		}
		Matcher m = FORMAT_BLOCK.matcher(text);
		StringBuilder info = null;
		while (m.find())
		{
			String content = m.group(1);
			if (!isFormatBlock(content))
			{
				continue;
			}
			if (info == null)
			{
				info = new StringBuilder(content);
			}
			else
			{
				if (info.length() > 0 && info.charAt(info.length() - 1) != ';')
				{
					info.append(';');
				}
				info.append(content);
			}
		}
		return info != null ? info.toString() : null;
	}

	public String[] getFormatCommands(String text)
	{
		String info = getFormatInfo(text);
		if (info == null)
		{
			return null;
		}
		List<String> cmds = new ArrayList<String>();
		for (String c : info.split(";"))
		{
			c = c.trim();
			if (!c.isEmpty())
			{
				cmds.add(c);
			}
		}
		return cmds.toArray(new String[cmds.size()]);
	}

	public String removeFormatInfo(String text)
	{
		if (text == null || text.indexOf('<') < 0 || isHTML(text))
		{
			return text;
		}
		Matcher m = FORMAT_BLOCK.matcher(text);
		StringBuilder out = new StringBuilder(text.length());
		int last = 0;
		boolean removed = false;
		while (m.find())
		{
			if (isFormatBlock(m.group(1)))
			{
				out.append(text, last, m.start());
				last = m.end();
				removed = true;
			}
		}
		if (!removed)
		{
			return text;
		}
		out.append(text, last, text.length());
		return out.toString().trim();
	}

	public String removeAllTags(String text)
	{
		if (text == null || text.indexOf('<') < 0)
		{
			return text;
		}
		String s = TAG.matcher(text).replaceAll("");
		return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	// ------------------------------------------------------------------ colours

	private static final Map<String, Color> NAMED = new HashMap<String, Color>();
	static
	{
		for (Field f : Color.class.getFields())
		{
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class)
			{
				try
				{
					NAMED.put(f.getName().toLowerCase(Locale.ROOT).replace("_", ""), (Color)f.get(null));
				}
				catch (IllegalAccessException ex)
				{
					// not readable: skip
				}
			}
		}
		NAMED.put("transparent", new Color(0, 0, 0, 0));
		NAMED.put("dark", new Color(0x2B2B2B));
		NAMED.put("panelbg", new Color(0xEEEEEE));
		NAMED.put("panelfg", new Color(0x000000));
		NAMED.put("selectbg", new Color(0x3D7EBF));
		NAMED.put("selectfg", new Color(0xFFFFFF));
		NAMED.put("lightdivider", new Color(0xC8C8C8));
		NAMED.put("tableborder", new Color(0xA0A0A0));
	}

	/** Standard Swing keys that stand in for the named colours when the look and feel has none. */
	private static final Map<String, String[]> SWING_KEYS = new HashMap<String, String[]>();
	static
	{
		SWING_KEYS.put("panelbg", new String[] {"Panel.background"});
		SWING_KEYS.put("panelfg", new String[] {"Label.foreground", "Panel.foreground"});
		SWING_KEYS.put("selectbg", new String[] {"List.selectionBackground", "Tree.selectionBackground"});
		SWING_KEYS.put("selectfg", new String[] {"List.selectionForeground", "Tree.selectionForeground"});
	}

	public Color parseColor(String color)
	{
		if (color == null)
		{
			return null;
		}
		String s = color.trim();
		int hash = s.indexOf('#');
		if (hash > 0)
		{
			String prefix = s.substring(0, hash);
			if (!prefix.matches("[A-Za-z0-9_:-]*"))
			{
				return null;
			}
			s = s.substring(hash);
		}
		if (s.isEmpty())
		{
			return null;
		}
		if (s.charAt(0) == '#')
		{
			String v = s.substring(1).trim();
			Color c = parseHex(v);
			return c != null ? c : parseName(v);
		}
		String lower = s.toLowerCase(Locale.ROOT);
		if (lower.startsWith("rgb(") || lower.startsWith("rgba("))
		{
			return parseRGB(lower);
		}
		Color named = parseName(s);
		if (named != null)
		{
			return named;
		}
		if (s.length() == 6 || s.length() == 8)
		{
			return parseHex(s);
		}
		return null;
	}

	private static Color parseHex(String v)
	{
		if (v.startsWith("0x") || v.startsWith("0X"))
		{
			v = v.substring(2);
		}
		if (!v.matches("[0-9A-Fa-f]+"))
		{
			return null;
		}
		try
		{
			switch (v.length())
			{
			case 3:
				return new Color(Integer.parseInt(v.substring(0, 1), 16) * 17, Integer.parseInt(v.substring(1, 2), 16) * 17, Integer.parseInt(v.substring(2, 3), 16) * 17);
			case 6:
				return new Color(Integer.parseInt(v, 16));
			case 8:
				return new Color((int)Long.parseLong(v, 16), true);
			default:
				return null;
			}
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private static Color parseRGB(String s)
	{
		int open = s.indexOf('(');
		int close = s.lastIndexOf(')');
		if (close < open)
		{
			return null;
		}
		String[] parts = s.substring(open + 1, close).split(",");
		try
		{
			int r = clamp(Integer.parseInt(parts[0].trim()));
			int g = clamp(Integer.parseInt(parts[1].trim()));
			int b = clamp(Integer.parseInt(parts[2].trim()));
			int a = 255;
			if (parts.length > 3)
			{
				String av = parts[3].trim();
				a = av.contains(".") ? clamp(Math.round(Float.parseFloat(av) * 255f)) : clamp(Integer.parseInt(av));
			}
			return new Color(r, g, b, a);
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	private static int clamp(int v)
	{
		return Math.max(0, Math.min(255, v));
	}

	/**
	 * A colour name: first the look and feel's "Color.NAME" (or "Color.legacy.NAME"), then
	 * standard Swing colours for the panel and selection names, then the fixed names.
	 */
	private static Color parseName(String name)
	{
		if (name.isEmpty() || !name.matches("[A-Za-z0-9_.-]+"))
		{
			return null;
		}
		Color c = UIManager.getColor("Color." + name);
		if (c == null)
		{
			c = UIManager.getColor("Color.legacy." + name);
		}
		String lower = name.toLowerCase(Locale.ROOT);
		if (c == null && SWING_KEYS.containsKey(lower))
		{
			for (String key : SWING_KEYS.get(lower))
			{
				c = UIManager.getColor(key);
				if (c != null)
				{
					break;
				}
			}
		}
		if (c == null)
		{
			c = NAMED.get(lower.replace("_", ""));
		}
		return c != null ? new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()) : null;
	}

	/** Converts RGB (0-255) to hue, saturation and lightness, each 0-1. */
	public static float[] RGBtoHSL(int r, int g, int b)
	{
		float rf = r / 255f;
		float gf = g / 255f;
		float bf = b / 255f;
		float max = Math.max(rf, Math.max(gf, bf));
		float min = Math.min(rf, Math.min(gf, bf));
		float l = (max + min) / 2f;
		float h = 0f;
		float s = 0f;
		if (max != min)
		{
			float d = max - min;
			s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
			if (max == rf)
			{
				h = (gf - bf) / d + (gf < bf ? 6f : 0f);
			}
			else if (max == gf)
			{
				h = (bf - rf) / d + 2f;
			}
			else
			{
				h = (rf - gf) / d + 4f;
			}
			h /= 6f;
		}
		return new float[] {h, s, l};
	}

	// ------------------------------------------------------------------ styling

	public void formatControl(String fmt, Component c)
	{
		if (c == null || fmt == null)
		{
			return;
		}
		boolean selected = (c instanceof AbstractButton) && ((AbstractButton)c).isSelected();
		String[] cmds = getFormatCommands(fmt);
		if (cmds == null)
		{
			return;
		}
		if (c instanceof AbstractButton && hasStateCommands(cmds))
		{
			trackSelection((AbstractButton)c, fmt);
		}
		apply(cmds, c, selected);
	}

	public void formatControl(String fmt, JComponent c, boolean selected)
	{
		if (c == null || fmt == null)
		{
			return;
		}
		String[] cmds = getFormatCommands(fmt);
		if (cmds != null)
		{
			apply(cmds, c, selected);
		}
	}

	private static boolean hasStateCommands(String[] cmds)
	{
		for (String cmd : cmds)
		{
			if (cmd.startsWith("t:") || cmd.startsWith("f:"))
			{
				return true;
			}
		}
		return false;
	}

	/** Re-applies the format of a button whenever its selected state changes. */
	private void trackSelection(final AbstractButton button, String fmt)
	{
		button.putClientProperty(KEY_SELECTION_FORMAT, fmt);
		if (button.getClientProperty(KEY_SELECTION_LISTENER) != null)
		{
			return;
		}
		ItemListener l = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				Object f = button.getClientProperty(KEY_SELECTION_FORMAT);
				if (f instanceof String)
				{
					String[] cmds = getFormatCommands((String)f);
					if (cmds != null)
					{
						apply(cmds, button, button.isSelected());
					}
				}
			}
		};
		button.putClientProperty(KEY_SELECTION_LISTENER, l);
		button.addItemListener(l);
	}

	private void apply(String[] commands, Component c, boolean selected)
	{
		List<String> cmds = new ArrayList<String>();
		for (String cmd : commands)
		{
			if (cmd.startsWith("t:"))
			{
				if (selected)
				{
					cmds.add(cmd.substring(2).trim());
				}
			}
			else if (cmd.startsWith("f:"))
			{
				if (!selected)
				{
					cmds.add(cmd.substring(2).trim());
				}
			}
			else
			{
				cmds.add(cmd);
			}
		}
		applyTo(cmds, c);
		if (c instanceof IContainerComponent)
		{
			Component[] subs = ((IContainerComponent)c).getSubComponents();
			if (subs != null)
			{
				for (Component sub : subs)
				{
					if (sub != null && sub != c)
					{
						applyColoursAndFont(cmds, sub);
					}
				}
			}
		}
		c.invalidate();
		c.repaint();
	}

	private void applyColoursAndFont(List<String> cmds, Component c)
	{
		List<String> some = new ArrayList<String>();
		for (String cmd : cmds)
		{
			if (cmd.startsWith("bg#") || cmd.startsWith("fg#") || cmd.startsWith("size:") || cmd.startsWith("font:"))
			{
				some.add(cmd);
			}
		}
		applyTo(some, c);
	}

	private void applyTo(List<String> cmds, Component c)
	{
		JComponent jc = c instanceof JComponent ? (JComponent)c : null;
		Color borderColor = null;
		String borderType = null;
		String margin = null;
		Integer size = null;
		Integer style = null;
		String family = null;
		for (String cmd : cmds)
		{
			int colon = cmd.indexOf(':');
			int hash = cmd.indexOf('#');
			if (hash > 0 && (colon < 0 || hash < colon))
			{
				String key = cmd.substring(0, hash).toLowerCase(Locale.ROOT);
				Color col = parseColor(cmd.substring(hash));
				if (col == null)
				{
					continue;
				}
				if ("bg".equals(key))
				{
					c.setBackground(col);
					if (jc != null)
					{
						jc.setOpaque(col.getAlpha() == 255);
					}
				}
				else if ("fg".equals(key))
				{
					c.setForeground(col);
				}
				else if ("bdr".equals(key))
				{
					borderColor = col;
				}
				continue;
			}
			if (colon < 0)
			{
				continue;
			}
			String key = cmd.substring(0, colon).toLowerCase(Locale.ROOT);
			String value = cmd.substring(colon + 1).trim();
			AbstractIconSubFormatter sub = findSubFormatter(cmd);
			if (sub != null)
			{
				loadImage(c, key.substring(0, key.indexOf('-') > 0 ? key.indexOf('-') : key.length()), sub, cmd, null);
				continue;
			}
			switch (key)
			{
			case "bdr":
				borderType = value.toLowerCase(Locale.ROOT);
				break;
			case "m":
				margin = value;
				break;
			case "size":
				size = parseSize(value);
				break;
			case "font":
				String fv = value.toLowerCase(Locale.ROOT);
				if ("bold".equals(fv))
				{
					style = Font.BOLD;
				}
				else if ("italic".equals(fv))
				{
					style = Font.ITALIC;
				}
				else if ("bolditalic".equals(fv) || "italicbold".equals(fv))
				{
					style = Font.BOLD | Font.ITALIC;
				}
				else if ("plain".equals(fv) || "normal".equals(fv))
				{
					style = Font.PLAIN;
				}
				else if (!value.isEmpty())
				{
					family = value;
				}
				break;
			case "txt-align":
				applyAlignment(c, value.toLowerCase(Locale.ROOT));
				break;
			case "i-u":
			case "hi-u":
			case "di-u":
			case "bg-u":
				loadImage(c, key.substring(0, key.indexOf('-')), null, null, value);
				break;
			case "bg-fill":
				if (jc != null)
				{
					jc.putClientProperty("bgFill", value);
				}
				break;
			case "bg-align":
				if (jc != null)
				{
					jc.putClientProperty("bgAlign", value);
				}
				break;
			case "look":
				if (jc != null)
				{
					jc.putClientProperty("look", value);
				}
				break;
			default:
				// read by callers, or unknown
				break;
			}
		}
		if (size != null || style != null || family != null)
		{
			Font f = c.getFont();
			if (f == null)
			{
				f = UIManager.getFont("Label.font");
			}
			if (f != null)
			{
				int st = style != null ? style : f.getStyle();
				float sz = size != null ? size : f.getSize2D();
				Font nf = family != null ? new Font(family, st, Math.round(sz)) : f.deriveFont(st, sz);
				c.setFont(nf);
			}
		}
		if (jc != null && (borderType != null || borderColor != null || margin != null))
		{
			applyBorder(jc, borderType, borderColor, margin);
		}
	}

	private static Integer parseSize(String value)
	{
		Font base = UIManager.getFont("Label.font");
		int b = base != null ? base.getSize() : 12;
		switch (value.toLowerCase(Locale.ROOT))
		{
		case "smallest":
			return Math.max(6, b - 4);
		case "small":
			return Math.max(6, b - 2);
		case "normal":
			return b;
		case "big":
			return b + 4;
		case "bigger":
			return b + 8;
		case "biggest":
			return b + 14;
		default:
			try
			{
				return Integer.valueOf(value.trim());
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
		}
	}

	private static void applyAlignment(Component c, String value)
	{
		int h = -1;
		int v = -1;
		if (value.contains("west") || value.equals("left"))
		{
			h = SwingConstants.LEFT;
		}
		else if (value.contains("east") || value.equals("right"))
		{
			h = SwingConstants.RIGHT;
		}
		else if (value.equals("center") || value.equals("north") || value.equals("south"))
		{
			h = SwingConstants.CENTER;
		}
		if (value.startsWith("north") || value.equals("top"))
		{
			v = SwingConstants.TOP;
		}
		else if (value.startsWith("south") || value.equals("bottom"))
		{
			v = SwingConstants.BOTTOM;
		}
		else if (value.equals("center") || value.equals("west") || value.equals("east"))
		{
			v = SwingConstants.CENTER;
		}
		if (c instanceof JLabel)
		{
			if (h >= 0)
			{
				((JLabel)c).setHorizontalAlignment(h);
			}
			if (v >= 0)
			{
				((JLabel)c).setVerticalAlignment(v);
			}
		}
		else if (c instanceof AbstractButton)
		{
			if (h >= 0)
			{
				((AbstractButton)c).setHorizontalAlignment(h);
			}
			if (v >= 0)
			{
				((AbstractButton)c).setVerticalAlignment(v);
			}
		}
		else if (c instanceof JTextField && h >= 0)
		{
			((JTextField)c).setHorizontalAlignment(h);
		}
	}

	private static void applyBorder(JComponent jc, String type, Color color, String margin)
	{
		Border border = jc.getBorder();
		Color col = color != null ? color : jc.getForeground() != null ? jc.getForeground() : Color.BLACK;
		if (type != null)
		{
			int[] widths = parseInts(type);
			if (widths != null && widths.length == 4)
			{
				border = BorderFactory.createMatteBorder(widths[0], widths[1], widths[2], widths[3], col);
			}
			else if (widths != null && widths.length == 1)
			{
				border = new LineBorder(col, widths[0]);
			}
			else
			{
				switch (type)
				{
				case "none":
				case "empty":
					border = BorderFactory.createEmptyBorder();
					break;
				case "line":
					border = new LineBorder(col, 1);
					break;
				case "thick":
					border = new LineBorder(col, 2);
					break;
				case "round":
					border = new LineBorder(col, 1, true);
					break;
				case "roundthick":
					border = new LineBorder(col, 2, true);
					break;
				case "etched":
					border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
					break;
				case "raised":
					border = BorderFactory.createRaisedBevelBorder();
					break;
				case "lowered":
					border = BorderFactory.createLoweredBevelBorder();
					break;
				default:
					break;
				}
			}
		}
		else if (color != null)
		{
			// only a colour: recolour a plain line border, or add one
			if (border instanceof LineBorder)
			{
				LineBorder lb = (LineBorder)border;
				border = new LineBorder(color, lb.getThickness(), lb.getRoundedCorners());
			}
			else if (border == null || border instanceof EmptyBorder)
			{
				border = new LineBorder(color, 1);
			}
		}
		if (margin != null)
		{
			int[] m = parseInts(margin);
			if (m != null && m.length == 4)
			{
				Border inner = BorderFactory.createEmptyBorder(m[0], m[1], m[2], m[3]);
				border = border != null ? BorderFactory.createCompoundBorder(border, inner) : inner;
			}
		}
		jc.setBorder(border);
	}

	private static int[] parseInts(String s)
	{
		String[] parts = s.split(",");
		int[] out = new int[parts.length];
		try
		{
			for (int i = 0; i < parts.length; i++)
			{
				out[i] = Integer.parseInt(parts[i].trim());
			}
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
		return out;
	}

	// ------------------------------------------------------------------ images

	/**
	 * Loads an image for the target ("i", "hi", "di" or "bg") from a sub-formatter or a URL, and
	 * sets it on the component when read.
	 */
	private void loadImage(final Component c, final String target, final AbstractIconSubFormatter sub, final String cmd, final String url)
	{
		final JComponent jc = c instanceof JComponent ? (JComponent)c : null;
		boolean wait = jc != null && Boolean.TRUE.equals(jc.getClientProperty("Icon.waitAndCancel"));
		if (jc != null)
		{
			Object old = jc.getClientProperty(KEY_ICON_WORKER);
			if (old instanceof SwingWorker && !((SwingWorker<?, ?>)old).isDone())
			{
				((SwingWorker<?, ?>)old).cancel(true);
			}
			jc.putClientProperty(KEY_ICON_WORKER, null);
		}
		final String cacheKey = sub != null ? null : url;
		ImageIcon cached = cacheKey != null ? cachedImage(resolveKey(url)) : null;
		if (cached != null || wait || jc == null)
		{
			setImage(c, target, cached != null ? cached : readImage(sub, cmd, url));
			return;
		}
		SwingWorker<ImageIcon, Void> worker = new SwingWorker<ImageIcon, Void>()
		{
			@Override
			protected ImageIcon doInBackground()
			{
				return readImage(sub, cmd, url);
			}

			@Override
			protected void done()
			{
				if (isCancelled())
				{
					return;
				}
				try
				{
					setImage(c, target, get());
				}
				catch (Exception ex)
				{
					// no image
				}
				if (jc.getClientProperty(KEY_ICON_WORKER) == this)
				{
					jc.putClientProperty(KEY_ICON_WORKER, null);
				}
			}
		};
		jc.putClientProperty(KEY_ICON_WORKER, worker);
		worker.execute();
	}

	private static ImageIcon cachedImage(String key)
	{
		if (key == null)
		{
			return null;
		}
		SoftReference<ImageIcon> ref = imageCache.get(key);
		return ref != null ? ref.get() : null;
	}

	private String resolveKey(String url)
	{
		URL u = resolveURL(url);
		return u != null ? u.toExternalForm() : url;
	}

	private ImageIcon readImage(AbstractIconSubFormatter sub, String cmd, String url)
	{
		try
		{
			if (sub != null)
			{
				return sub.createIcon(this, getCache(), cmd);
			}
			URL u = resolveURL(url);
			if (u == null)
			{
				return null;
			}
			String key = u.toExternalForm();
			ImageIcon cached = cachedImage(key);
			if (cached != null)
			{
				return cached;
			}
			Image img = null;
			ICacheableInfoFactory c = getCache();
			InputStream in = null;
			try
			{
				if (c != null && !"file".equals(u.getProtocol()) && !"jar".equals(u.getProtocol()))
				{
					ICacheableInfo info = c.getCacheableInfo(key);
					ConnectionInfo ci = info != null ? info.attemptConnection() : null;
					in = ci != null ? ci.getInputStream() : null;
				}
				if (in == null)
				{
					in = u.openStream();
				}
				img = ImageIO.read(in);
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
			if (img == null)
			{
				return null;
			}
			ImageIcon icon = new ImageIcon(img);
			imageCache.put(key, new SoftReference<ImageIcon>(icon));
			return icon;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/** Resolves an image path: against the context when there is one, else as a URL or file. */
	protected URL resolveURL(String path)
	{
		if (path == null || path.isEmpty())
		{
			return null;
		}
		try
		{
			if (context != null)
			{
				return ContextUtils.getFromPath(context, path);
			}
			if (path.indexOf(':') > 1)
			{
				return new URL(path);
			}
			return new File(path).toURI().toURL();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static void setImage(final Component c, final String target, final ImageIcon icon)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setImage(c, target, icon);
				}
			});
			return;
		}
		JComponent jc = c instanceof JComponent ? (JComponent)c : null;
		switch (target)
		{
		case "i":
			if (c instanceof JLabel)
			{
				((JLabel)c).setIcon(icon);
			}
			else if (c instanceof AbstractButton)
			{
				((AbstractButton)c).setIcon(icon);
			}
			break;
		case "hi":
			if (c instanceof AbstractButton)
			{
				((AbstractButton)c).setRolloverIcon(icon);
				((AbstractButton)c).setRolloverEnabled(icon != null);
			}
			if (jc != null)
			{
				jc.putClientProperty("hoverIcon", icon);
			}
			break;
		case "di":
			if (jc != null)
			{
				jc.putClientProperty("dragIcon", icon);
			}
			break;
		case "bg":
			if (jc != null)
			{
				jc.putClientProperty("bgImage", icon);
			}
			break;
		default:
			break;
		}
		c.invalidate();
		if (c.getParent() != null)
		{
			c.getParent().validate();
		}
		c.repaint();
	}
}
