// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.slp;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The four SLPv2 messages (RFC 2608) used to find frames: SrvRqst and SrvRply (which service
 * URLs exist), AttrRqst and AttrRply (the attributes of one URL). Encoding and decoding are public
 * so a responder can use them too: decode a request, build the reply with srvRply/attrRply,
 * encode it and send it back to the request's source address and port.
 * <p>
 * A frame is offered as a URL such as {@code service:broadcast-equipment://127.0.0.1:5253} with
 * attributes such as {@code (node-name=Frame 1),(node-id=frame-1),(equipmentType=opengear)}.
 */
public class SlpMessage
{
	public static final int VERSION = 2;
	public static final int SRV_RQST = 1;
	public static final int SRV_RPLY = 2;
	public static final int ATTR_RQST = 6;
	public static final int ATTR_RPLY = 7;
	/** Header flag: the request was multicast. */
	public static final int FLAG_REQUEST_MCAST = 0x2000;
	/** The SLP port. */
	public static final int DEFAULT_PORT = 427;
	/** The SLP multicast group. */
	public static final String DEFAULT_GROUP = "239.255.255.253";
	public static final String DEFAULT_SCOPE = "DEFAULT";
	/** The service type frames are offered under. */
	public static final String FRAME_SERVICE_TYPE = "service:broadcast-equipment";

	/** System property: where requests are sent (default the multicast group). */
	public static final String ADDRESS_PROPERTY = "slp.address";
	/** System property: the UDP port requests are sent to (default 427). */
	public static final String PORT_PROPERTY = "slp.port";
	/** System property: how long (ms) replies are collected (default 2000). */
	public static final String WAIT_PROPERTY = "slp.wait";

	public int function;
	public int flags;
	public int xid;
	public String language = "en";

	/** SrvRqst, AttrRqst: addresses of responders that have already answered, comma separated. */
	public String prList = "";
	/** SrvRqst: the service type asked for. */
	public String serviceType = "";
	/** AttrRqst: the URL whose attributes are asked for. */
	public String url = "";
	public String scopes = DEFAULT_SCOPE;
	/** SrvRqst: LDAP-style filter, usually empty. */
	public String predicate = "";
	/** AttrRqst: the attribute tags asked for; empty for all. */
	public String tags = "";
	public String spi = "";

	/** SrvRply, AttrRply: 0 for success. */
	public int errorCode;
	/** SrvRply: the URLs found. */
	public List<String> urls = new ArrayList<String>();
	/** SrvRply: seconds the URLs stay valid. */
	public int lifetime = 0xFFFF;
	/** AttrRply: the attribute list, see formatAttributes. */
	public String attributes = "";

	public static SlpMessage srvRqst(int xid, String serviceType, String prList, boolean multicast)
	{
		SlpMessage m = new SlpMessage();
		m.function = SRV_RQST;
		m.xid = xid;
		m.flags = multicast ? FLAG_REQUEST_MCAST : 0;
		m.serviceType = serviceType;
		m.prList = prList == null ? "" : prList;
		return m;
	}

	public static SlpMessage attrRqst(int xid, String url)
	{
		SlpMessage m = new SlpMessage();
		m.function = ATTR_RQST;
		m.xid = xid;
		m.url = url;
		return m;
	}

	/** The reply to a SrvRqst. */
	public static SlpMessage srvRply(SlpMessage request, List<String> urls)
	{
		SlpMessage m = replyTo(request, SRV_RPLY);
		m.urls = new ArrayList<String>(urls);
		return m;
	}

	/** The reply to an AttrRqst. */
	public static SlpMessage attrRply(SlpMessage request, Map<String, String> attributes)
	{
		SlpMessage m = replyTo(request, ATTR_RPLY);
		m.attributes = formatAttributes(attributes);
		return m;
	}

	private static SlpMessage replyTo(SlpMessage request, int function)
	{
		SlpMessage m = new SlpMessage();
		m.function = function;
		m.xid = request.xid;
		m.language = request.language;
		return m;
	}

	/** True when address is in this request's PRList, i.e. that responder must stay silent. */
	public boolean isInPRList(String address)
	{
		for (String s : prList.split(","))
		{
			if (s.trim().equals(address))
				return true;
		}
		return false;
	}

	public byte[] encode()
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		switch (function)
		{
			case SRV_RQST:
				putString(body, prList);
				putString(body, serviceType);
				putString(body, scopes);
				putString(body, predicate);
				putString(body, spi);
				break;
			case ATTR_RQST:
				putString(body, prList);
				putString(body, url);
				putString(body, scopes);
				putString(body, tags);
				putString(body, spi);
				break;
			case SRV_RPLY:
				putShort(body, errorCode);
				putShort(body, urls.size());
				for (String u : urls)
				{
					body.write(0); // reserved
					putShort(body, lifetime);
					putString(body, u);
					body.write(0); // no URL authentication blocks
				}
				break;
			case ATTR_RPLY:
				putShort(body, errorCode);
				putString(body, attributes);
				body.write(0); // no attribute authentication blocks
				break;
			default:
				throw new IllegalStateException("Unsupported SLP function " + function);
		}
		byte[] lang = language.getBytes(StandardCharsets.UTF_8);
		int length = 14 + lang.length + body.size();
		ByteBuffer b = ByteBuffer.allocate(length);
		b.put((byte) VERSION).put((byte) function);
		b.put((byte) (length >> 16)).put((byte) (length >> 8)).put((byte) length);
		b.putShort((short) flags);
		b.put((byte) 0).put((byte) 0).put((byte) 0); // no extensions
		b.putShort((short) xid);
		b.putShort((short) lang.length).put(lang);
		b.put(body.toByteArray());
		return b.array();
	}

	/**
	 * Reads one message.
	 *
	 * @throws IOException when the bytes are not an SLPv2 message of the four kinds above
	 */
	public static SlpMessage decode(byte[] data, int offset, int length) throws IOException
	{
		try
		{
			ByteBuffer b = ByteBuffer.wrap(data, offset, length).slice();
			SlpMessage m = new SlpMessage();
			if ((b.get() & 0xFF) != VERSION)
				throw new IOException("Not SLP version 2");
			m.function = b.get() & 0xFF;
			int total = ((b.get() & 0xFF) << 16) | ((b.get() & 0xFF) << 8) | (b.get() & 0xFF);
			if (total > length || total < 14)
				throw new IOException("Bad SLP length " + total);
			b.limit(total);
			m.flags = b.getShort() & 0xFFFF;
			b.position(b.position() + 3); // extensions are ignored
			m.xid = b.getShort() & 0xFFFF;
			m.language = getString(b);
			switch (m.function)
			{
				case SRV_RQST:
					m.prList = getString(b);
					m.serviceType = getString(b);
					m.scopes = getString(b);
					m.predicate = getString(b);
					m.spi = getString(b);
					break;
				case ATTR_RQST:
					m.prList = getString(b);
					m.url = getString(b);
					m.scopes = getString(b);
					m.tags = getString(b);
					m.spi = getString(b);
					break;
				case SRV_RPLY:
					m.errorCode = b.getShort() & 0xFFFF;
					int count = b.getShort() & 0xFFFF;
					for (int i = 0; i < count; i++)
					{
						b.get(); // reserved
						m.lifetime = b.getShort() & 0xFFFF;
						m.urls.add(getString(b));
						skipAuthBlocks(b);
					}
					break;
				case ATTR_RPLY:
					m.errorCode = b.getShort() & 0xFFFF;
					m.attributes = getString(b);
					break;
				default:
					throw new IOException("Unsupported SLP function " + m.function);
			}
			return m;
		}
		catch (BufferUnderflowException | IllegalArgumentException e)
		{
			throw new IOException("Truncated SLP message", e);
		}
	}

	private static void skipAuthBlocks(ByteBuffer b)
	{
		int n = b.get() & 0xFF;
		for (int i = 0; i < n; i++)
		{
			int start = b.position();
			b.getShort(); // block structure descriptor
			int len = b.getShort() & 0xFFFF;
			b.position(start + len);
		}
	}

	private static void putShort(ByteArrayOutputStream out, int v)
	{
		out.write(v >> 8);
		out.write(v);
	}

	private static void putString(ByteArrayOutputStream out, String s)
	{
		byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		putShort(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static String getString(ByteBuffer b)
	{
		int len = b.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes attributes as an SLP attribute list, "(tag=value),(tag=value)"; reserved characters
	 * in values are escaped as \XX.
	 */
	public static String formatAttributes(Map<String, String> attributes)
	{
		StringBuilder sb = new StringBuilder();
		if (attributes != null)
		{
			for (Map.Entry<String, String> e : attributes.entrySet())
			{
				if (sb.length() > 0)
					sb.append(',');
				sb.append('(').append(escape(e.getKey())).append('=').append(escape(e.getValue())).append(')');
			}
		}
		return sb.toString();
	}

	/**
	 * Reads an SLP attribute list. A keyword attribute (a bare tag) gets the value "true"; a
	 * multi-valued attribute keeps its values comma separated.
	 */
	public static Map<String, String> parseAttributes(String list)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (list == null)
			return map;
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= list.length(); i++)
		{
			char c = i < list.length() ? list.charAt(i) : ',';
			if (c == '(')
				depth++;
			else if (c == ')')
				depth = Math.max(0, depth - 1);
			else if (c == ',' && depth == 0)
			{
				String item = list.substring(start, i).trim();
				start = i + 1;
				if (item.startsWith("(") && item.endsWith(")"))
				{
					item = item.substring(1, item.length() - 1);
					int eq = item.indexOf('=');
					if (eq < 0)
						map.put(unescape(item.trim()), "");
					else
						map.put(unescape(item.substring(0, eq).trim()), unescape(item.substring(eq + 1)));
				}
				else if (!item.isEmpty())
				{
					map.put(unescape(item), "true");
				}
			}
		}
		return map;
	}

	private static String escape(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if ("(),\\!<=>~".indexOf(c) >= 0 || c < 0x20 || c == 0x7F)
				sb.append('\\').append(String.format("%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 2 < s.length())
			{
				try
				{
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				}
				catch (NumberFormatException e)
				{
					// not an escape, keep the backslash
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The connection settings (discovery type "SLP") for a frame URL and its attributes: address and
	 * every attribute as a persistent setting, address and port from the URL (these win), and the temporary setting
	 * valid=true because the answer came from the frame's side just now.
	 *
	 * @param fallbackHost the address to use when the URL names no host (e.g. the responder's)
	 */
	public static ConnectionSettings toConnectionSettings(String url, Map<String, String> attributes, String fallbackHost)
	{
		ConnectionSettings cs = new ConnectionSettings("SLP");
		String rest = url;
		int sep = rest.indexOf("://");
		if (sep >= 0)
			rest = rest.substring(sep + 3);
		int slash = rest.indexOf('/');
		if (slash >= 0)
			rest = rest.substring(0, slash);
		int at = rest.lastIndexOf('@');
		if (at >= 0)
			rest = rest.substring(at + 1);
		String host = rest;
		String port = null;
		int colon = rest.lastIndexOf(':');
		if (colon >= 0 && colon > rest.lastIndexOf(']'))
		{
			host = rest.substring(0, colon);
			port = rest.substring(colon + 1);
		}
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		if (host.isEmpty())
			host = fallbackHost;
		if (attributes != null)
		{
			for (Map.Entry<String, String> e : attributes.entrySet())
				cs.setPersistentSetting(e.getKey(), e.getValue());
		}
		cs.setPersistentSetting("address", host);
		if (port != null && !port.isEmpty())
			cs.setPersistentSetting("port", port);
		cs.setTemporarySetting("valid", "true");
		return cs;
	}
}
