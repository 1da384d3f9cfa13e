package com.tallarix.gear.style.ogp;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.ILayoutDescriptorReader;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.NullLayoutDescriptor;
import com.tallarix.common.oglml.SubElementLayoutDescriptor;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.gear.ogp.OgpInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class OgpLayoutDescriptorReader implements ILayoutDescriptorReader
{
  /** Indicates that there is no layout */
  public final static int NO_LAYOUT = 0;
  /** Indicates that the layout is loaded from an external object on the card */
  public final static int EXTERNAL_OBJECT = 1;
  /** Indicates that the layout is loaded from an external file on the host computer */
  public final static int URL = 2;
  /** Indicates that the layout is embedded in the stream */
  public final static int EMBEDDED = 3;
  /** Indicates that the layout is embedded in the stream and in a compressed stream */
  public final static int EMBEDDED_GZIP = 4;
  /** Indicates that the layout is embedded in the stream and in a compressed stream */
  public final static int EMBEDDED_DEFLATE = 5;
  
  /**
   * Stream read by the no-argument getLayoutDescriptor(); it stays null when the one-argument
   * constructor is used, and that method then returns null.
   */
  private OgpInputStream in;
  /**
   * Passed to every URLLayoutDescriptor this reader creates.
   */
  private ICacheableInfoFactory cache;
  
  public OgpLayoutDescriptorReader(ICacheableInfoFactory cache) throws IOException
  {
    this.cache = cache;
  }
  
  public OgpLayoutDescriptorReader(OgpInputStream in, ICacheableInfoFactory cache) throws IOException
  {
    this.in = in;
    this.cache = cache;
  }

  public ILayoutDescriptor getLayoutDescriptor() throws IOException
  {
    return getLayoutDescriptor(in);
  }
  
  public ILayoutDescriptor getLayoutDescriptor(int externalID) throws IOException
  {
    // The external object id is formatted as hex by StringParseUtils and then resolved through the
    // same URL path as a streamed URL.
    return getLayoutDescriptor("eo://" + StringParseUtils.formatAsHex(Integer.valueOf(externalID)));
  }
  
  /**
   * Returns the descriptor unchanged when there is no id. With an id, only XML descriptors can be
   * narrowed to a sub-element, so any other descriptor type yields null.
   */
  public ILayoutDescriptor getLayoutDescriptor(String id, ILayoutDescriptor descriptor)
  {
    if (id == null || id.length() == 0)
      return descriptor;
    if (descriptor instanceof IXMLLayoutDescriptor)
      return new SubElementLayoutDescriptor(id, (IXMLLayoutDescriptor)descriptor);
    return null;
  }
  
  public ILayoutDescriptor getLayoutDescriptor(String url) throws IOException
  {
    if (url == null || url.isEmpty())
      return null;
    try
    {
      // Inline XML is turned into bytes using the charset its own declaration names, so the parser
      // decodes those bytes the same way they were encoded.
      if (url.startsWith("<?xml"))
        return new XMLLayoutDescriptor(new ByteArrayInputStream(url.getBytes(declaredCharset(url))));
      String id = null;
      // The last '#' splits the string, so "pages.xml#main" gives url "pages.xml" and id "main".
      // Because ival must be greater than 0, a '#' in the first position is kept as part of the
      // URL.
      int ival = url.lastIndexOf('#');
      if (ival > 0)
      {
        id = url.substring(ival+1);
        url = url.substring(0, ival);
      }
      ILayoutDescriptor descriptor = new URLLayoutDescriptor(url, null, cache);
      return getLayoutDescriptor(id, descriptor);
    }
    catch (ParserConfigurationException ex)
    {
      throw new IOException("Exception reading Layout XML", ex);
    }
    catch (SAXException ex)
    {
      throw new IOException("Exception reading Layout XML", ex);
    }
  }
  
  private static Charset declaredCharset(String xml)
  {
    // Looks for the encoding attribute only inside the leading declaration; for example
    // encoding="ISO-8859-1" selects that charset. A missing or unsupported name falls back to
    // UTF-8.
    Matcher m = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9][A-Za-z0-9._\\-]*)[\"']").matcher(xml);
    if (m.find() && Charset.isSupported(m.group(1)))
      return Charset.forName(m.group(1));
    return StandardCharsets.UTF_8;
  }
  
  protected ILayoutDescriptor getLayoutDescriptor(OgpInputStream in) throws IOException
  {
    if (in == null)
      return null;
    try
    {
      // Expects one of the six constants above; any other byte value returns null without reading
      // further.
      int type = in.readUnsignedByte();
      switch (type)
      {
      case NO_LAYOUT:
        return new NullLayoutDescriptor();
      case EXTERNAL_OBJECT:
        // Reads the id as an unsigned two-byte value, giving 0 to 65535.
        int oid = in.readUnsignedShort();
        return getLayoutDescriptor(oid);
      case URL:
        String url = in.readString();
        return getLayoutDescriptor(url);
      case EMBEDDED:
        // The stream is embedded.
        // Just create the descriptor and let it read.
        return new XMLLayoutDescriptor(in);
      case EMBEDDED_GZIP:
        // The decompressing wrapper reads the remainder of the same stream.
        return new XMLLayoutDescriptor(new GZIPInputStream(in));
      case EMBEDDED_DEFLATE:
        return new XMLLayoutDescriptor(new InflaterInputStream(in));
      default:
        return null;
      }
    }
    catch (ParserConfigurationException ex)
    {
      throw new IOException("Exception reading Layout XML", ex);
    }
    catch (SAXException ex)
    {
      throw new IOException("Exception reading Layout XML", ex);
    }
  }
  
}
