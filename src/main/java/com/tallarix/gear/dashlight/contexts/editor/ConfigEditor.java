/*
 * Edits a list of key/value pairs held as config child elements of one XML element, using a
 * two-column string table. getComponent builds the table and help button, and it must run before
 * init. init fills the table from config children that have a key attribute and resets the dirty
 * state. fixReplacement then commits any open cell edit and writes the table rows back into the
 * element, reusing, removing or appending config children as needed.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.swingbean.table.SimpleStringTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigEditor
{
    private JPanel panel;
    private SimpleStringTable table;
    private JScrollPane jsp;
    private final String[] columnNames = new String[] { "Key", "Value" };
    /**
     * Help page text, read once from the class's resource and shared by all instances; null until
     * the first createUI call.
     */
    private static String HELP_DOC = null;

    /**
     * Runs only once per instance; later calls return at once, so the panel, table and scroll pane
     * are always created together.
     */
    private void createUI()
    {
        if (panel != null)
            return;
        panel = new JPanel(new BorderLayout());
        this.table = new SimpleStringTable();
        table.setValues(columnNames,
                new Object[][]
                { new Object[] { "", "" }, new Object[] {} });
        table.getTable().getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getTable().getColumnModel().getColumn(1).setMaxWidth(100);
        table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        jsp = new JScrollPane(table.getTable());
        jsp.setPreferredSize(new Dimension(300, 150));
        UIUtils.formatInsetJPanel(jsp);
        panel.add(jsp, BorderLayout.CENTER);

        if (HELP_DOC == null)
            HELP_DOC = createHelpDoc();
        JButton helpButton = UIUtils.createHelpButton(HELP_DOC, true, false);
        panel.add(helpButton, BorderLayout.EAST);
    }

    public void markClean()
    {
        if (table != null)
            table.markClean();
    }

    /**
     * Reports false before the table exists, that is, before getComponent has been called.
     */
    public boolean isDirty()
    {
        if (table != null)
            return table.isDirty();
        return false;
    }

    public JPanel getComponent()
    {
        createUI();
        return panel;
    }

    /**
     * Only config children that carry a key attribute become rows, in document order; other
     * children are ignored. With a null element the table keeps its current rows but is still
     * marked clean, so whatever is loaded becomes the baseline for isDirty.
     */
    public Element init(Element element)
    {
        if (element != null)
        {
            Collection<Object[]> col = new LinkedList<Object[]>();
            NodeList nl = element.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node node = nl.item(i);
                if (node instanceof Element)
                {
                    Element elem = (Element) node;
                    if (elem.getTagName().equals("config") && elem.hasAttribute("key"))
                    {
                        String txt = XMLUtils.getSimpleTextContent(elem);
                        col.add(new Object[] { elem.getAttribute("key"), txt });
                    }
                }
            }
            // The table is created only in createUI, so getComponent must have run before a
            // non-null element is loaded.
            table.setValues(columnNames, col.toArray(new Object[col.size()][]));
        }
        markClean();
        return element;
    }

    public Element fixReplacement(IOGLMLEditor editor, Element element) throws OGLMLException
    {
        //check cell editor
        TableCellEditor e = table.getTable().getCellEditor();
        // Ends an edit still in progress so that its typed value is part of the table values read
        // by check.
        if (e != null)
            e.stopCellEditing();
        check(element);
        return element;
    }

    /**
     * Matches config children to table rows by position: the nth config child takes the nth row's
     * key and value, both trimmed. For example, three config children and rows a and b leave two
     * children keyed a and b, and the third is removed; with four such rows, two new children
     * would be appended instead.
     */
    private void check(Element element)
    {
        if (element == null)
            return;

        int row = 0;
        Collection<Node> nodesToRemove = new LinkedList<Node>();
        NodeList nl = element.getChildNodes();
        String[][] keyValuePairs = table.getValues();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node node = nl.item(i);
            if (node instanceof Element)
            {
                Element elem = (Element) node;
                if (elem.getTagName().equals("config"))
                {
                    // A row with an empty key is not consumed, so once one is reached, each later
                    // config child is removed and the rows from that point on are handled by the
                    // append loop.
                    if (row < keyValuePairs.length && keyValuePairs[row][0] != null
                            && !keyValuePairs[row][0].isEmpty())
                    {
                        elem.setAttribute("key", keyValuePairs[row][0].trim());
                        elem.setTextContent(keyValuePairs[row][1].trim());
                        row++;
                    }
                    else
                        nodesToRemove.add(node);
                }
            }
        }
        // Removal waits until the scan ends because the child NodeList is live, and removing
        // during the loop would shift later indexes.
        for (Node node : nodesToRemove)
            element.removeChild(node);

        //add remaining nodes
        for (; row < keyValuePairs.length; row++)
        {
            if (row < keyValuePairs.length && keyValuePairs[row][0] != null
                    && !keyValuePairs[row][0].isEmpty())
            {
                Element elem = element.getOwnerDocument().createElement("config");
                elem.setAttribute("key", keyValuePairs[row][0].trim());
                elem.setTextContent(keyValuePairs[row][1].trim());
                element.appendChild(elem);
            }
        }
    }

    /**
     * readLine drops line breaks, so the lines are joined with no separator; on an IOException the
     * text read so far is returned.
     */
    private static String createHelpDoc()
    {
        StringBuilder s = new StringBuilder();
        try
        {
            InputStream is = ConfigEditor.class.getResourceAsStream("ConfigEditorHelpDoc.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = in.readLine()) != null)
                s.append(str);
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return s.toString();
    }
}
