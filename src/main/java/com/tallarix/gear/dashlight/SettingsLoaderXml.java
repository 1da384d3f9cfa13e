/*
 * Reads and writes dashboard connection settings as XML. loadSettings parses the stream and builds
 * a ConnectionSettings from each connection element's discoveryType and its name/value variables.
 * It then opens each one on the object from DashboardSettings.getFrameConnectionManager.
 * saveSettings goes the other way: buildDocumentFromSettings walks settings.getFrames() into a
 * dashboard/profiles/profile/connections tree, which the Xerces serializer writes out. Only
 * connection elements and their variables are read back; the profile elements are written but not
 * read.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.gear.device.GearFrame;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsLoaderXml extends SettingsLoader
{
	private static Logger cat = LoggerFactory.getLogger(SettingsLoaderXml.class);
	
	public static final String SETTING_TYPE_XML = "XML";

	public DashboardSettings loadSettings(InputStream input) throws Exception 
	{
		DashboardSettings settings = null;

		try
		{
			DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
			Document document = builder.parse(input);

			// getElementsByTagName searches the whole document at any depth, so the connection
			// elements that buildDocumentFromSettings nests under
			// dashboard/profiles/profile/connections are all found.
			NodeList nl = document.getElementsByTagName("connection");
			// The connections are opened on the object returned here, and that same object is what
			// loadSettings hands back.
			settings = DashboardSettings.getFrameConnectionManager();
			loadConnections(nl, settings);
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return settings;
	}

	private void loadConnections(NodeList nl, DashboardSettings settings)
	{
		if(nl == null) return;
		for(int i = 0; i < nl.getLength(); i++)
		{
			Element connectionElement = (Element)nl.item(i);
			ConnectionSettings connectionSettings = new ConnectionSettings(connectionElement.getAttribute("discoveryType"));

			// Only direct children of a connection that are tagged variables are scanned. Within
			// each one, variable elements are collected at any depth, and several variables
			// elements all add to the same ConnectionSettings.
			NodeList connectionChildren = connectionElement.getChildNodes();
			for(int j = 0; j < connectionChildren.getLength(); j++)
			{
				Node tmpNode = connectionChildren.item(j);
				if(tmpNode instanceof Element && ((Element)tmpNode).getTagName().equals("variables"))
				{
					NodeList variables = ((Element)tmpNode).getElementsByTagName("variable");
					for(int k = 0; k < variables.getLength(); k++)
					{
						Element variableElement = (Element)variables.item(k);
						// Per the DOM standard, getAttribute returns an empty string for a missing
						// attribute, so a variable with no value is stored as an empty setting.
						connectionSettings.setPersistentSetting(variableElement.getAttribute("name"), 
								variableElement.getAttribute("value"));
					}
				}
			}
			// A connection that fails to open is logged and skipped, so the loop still restores
			// the remaining connections.
			try
			{
				settings.openConnection(connectionSettings);
			} 
			catch(Exception ex)
			{
				cat.warn(new StringBuilder("Unable to restore connection to ").append(repNull(connectionSettings.getSetting("node-name"))).append(".").toString(), ex);
			}
		}
	}

	/**
	 * Keeps the word null out of the warning text when a connection has no node-name setting.
	 */
	private String repNull(String str)
	{
		if(str != null) return str;
		return "";
	}

	private Document buildDocumentFromSettings(DashboardSettings settings) throws Exception
	{
		DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
		Document document = builder.newDocument();

		// With null settings the document has no root element, and saveSettings serializes it as
		// it is.
		if(settings == null) return document;

		//Root...
		Element rootElement = document.createElement("dashboard");
		document.appendChild(rootElement);

		//Profiles...
		Element profiles = document.createElement("profiles");
		rootElement.appendChild(profiles);
		profiles.setAttribute("default", "default");
		
		//Profile..
		Element defaultProfile = document.createElement("profile");
		profiles.appendChild(defaultProfile);
		defaultProfile.setAttribute("name", "default");
		defaultProfile.setAttribute("display", "Default Profile");
		
		//Connections container
		Element connections = document.createElement("connections");
		defaultProfile.appendChild(connections);

		//Individual connections.
		Collection<GearFrame> frames = settings.getFrames();
		Iterator<GearFrame> it = frames.iterator();
		while(it.hasNext())
		{
			GearFrame frame = it.next();
			Element connectionElement = document.createElement("connection");
			connections.appendChild(connectionElement);
			connectionElement.setAttribute("discoveryType", frame.getConnectionSettings().getDiscoveryType());

			Collection<String> col =  frame.getConnectionSettings().getPersistentSettingNames(); 
			// The variables element is written only when there are persistent names;
			// loadConnections accepts a connection that has none.
			if(col.size() > 0)
			{
				Element variablesRoot = document.createElement("variables");
				connectionElement.appendChild(variablesRoot);

				Iterator<String> varIt = col.iterator();
				while(varIt.hasNext())
				{
					String settingName = varIt.next();
					Element variable = document.createElement("variable");
					variablesRoot.appendChild(variable);
					variable.setAttribute("name", settingName);
					variable.setAttribute("value", frame.getConnectionSettings().getSetting(settingName));
				}
			}
		}

		return document;
	}

	public void saveSettings(DashboardSettings settings, OutputStream output) throws Exception 
	{
		Document document = buildDocumentFromSettings(settings);

		// Output uses \n line endings and indentation, and a line width of 0 turns off wrapping,
		// so long attribute values stay on one line.
		OutputFormat format = new OutputFormat(document);
		format.setLineSeparator("\n");
		format.setIndenting(true);
		format.setLineWidth(0);
		format.setPreserveSpace(true);

		XMLSerializer serializer = new XMLSerializer(output, format);
		serializer.asDOMSerializer();
		serializer.serialize(document);                
	}

	public String getSettingsType() 
	{
		return SETTING_TYPE_XML;
	}
}
