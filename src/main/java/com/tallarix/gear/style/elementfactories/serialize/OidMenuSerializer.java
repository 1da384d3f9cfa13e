package com.tallarix.gear.style.elementfactories.serialize;

import com.tallarix.common.graphnav.serializer.dnd.IDropObjectSerializer;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IEditorExtender;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewLabel;
import com.tallarix.gear.dashlight.MenuPage;
import com.tallarix.gear.dashlight.MenuPageOid;
import com.tallarix.gear.dashlight.MenuParamGroup;
import com.tallarix.gear.dashlight.ParamView;

import java.awt.Dimension;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.StyledEditorKit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OidMenuSerializer implements IDropObjectSerializer, IEditorExtender {
    /**
     * Created on first call. Every later call returns the same instance, so the button fields
     * below are shared by all drops.
     */
    private static OidMenuSerializer single;
    public static OidMenuSerializer getDefault() {
        if(single == null) {
            single = new OidMenuSerializer();
        }
        return single;
    }
    
    private ParamViewSerializer paramSerial =
        ParamViewSerializer.getDefault();
    
    
    private ButtonGroup importOption;
    private JRadioButton linkButton;
    private JRadioButton importButton;

    public Class<?> getTargetClass() {
        return MenuPageOid.class;
    }

    public boolean canSerialize(Object obj) {
        return obj instanceof MenuPageOid;
    }

    public Element serializeDroppedObject(IOGLMLEditor editor,
        ISelectionAcceptor target, ISelectionDropEvent event, Object droppedObject) {
        if(!(droppedObject instanceof MenuPageOid)) { return null; }
        MenuPageOid menuPage = (MenuPageOid)droppedObject;
        boolean linkToMenu = true;
        Map<String, Object> editorAttributes = null;
        //Determine if the menu should be included by referencing the static ID.
        Object mapObj = event.getEventProp(
            this.getClass().getName() + ".EditorAttributes");
        // When addAttributesToEditor has not published a map under this key, the drop links to the
        // menu. The key must match the one built in addAttributesToEditor.
        if(mapObj instanceof Map) {
            editorAttributes = (Map<String, Object>)mapObj;
            Object importButton = editorAttributes.get("importButton");
            if(importButton instanceof AbstractButton) {
                if(((AbstractButton)importButton).isSelected()) {
                    linkToMenu = false;
                }
            }
        }
        //Start serializing the tag.
        if(linkToMenu) { 
            Element paramElement = target.getDocument().createElement("menu");
            paramElement.setAttribute("style", "bg#panelbg");
            paramElement.setAttribute("mid", String.valueOf(menuPage.getStaticMenuID()));
            String tabPosition = null;
            // Tab positions 1 to 4 map to compass sides. Any other value leaves tabposition unset.
            switch(menuPage.getTabPosition()) {
            case SwingConstants.TOP: tabPosition = "north"; break;
            case SwingConstants.LEFT: tabPosition = "west"; break;
            case SwingConstants.BOTTOM: tabPosition = "south"; break;
            case SwingConstants.RIGHT: tabPosition = "east"; break;
            }
            if(tabPosition != null) {
                paramElement.setAttribute("tabposition", tabPosition);
            }
            return paramElement;
        } else {
            //Collect all of the OGLML data elements into tables and page tabs.
            Collection<MenuPage> pages = menuPage.getMenuPages();
            // A null page list yields no element. An empty list falls past both branches and also
            // returns null.
            if(pages == null) { return null; }
            // With two or more pages, each page becomes a scrollable tab under one tab element
            // named after the menu.
            if(pages.size() > 1) {
                //Create a new page tab for each of these pages and process them
                Element tabElement = target.getDocument().createElement("tab");
                tabElement.setAttribute("name", menuPage.getName());
                tabElement.setAttribute("tabposition", "south");
                tabElement.setAttribute("tablayout", "scroll");
                for(MenuPage page : pages) {
                    // Pages whose serialized element is null are skipped, so the tab can end up
                    // with fewer children than pages.
                    Element pageElement = serializeIndividualPage(target.getDocument(), menuPage.getStaticMenuID(), page);
                    if(pageElement != null) {
                        //Ensure that each page is scrollable
                        pageElement.setAttribute("scroll", "true");
                        tabElement.appendChild(pageElement);
                    }
                }
                return tabElement;
            } else if(pages.size() == 1) { //Add this page to the pane
                return serializeIndividualPage(target.getDocument(), menuPage.getStaticMenuID(),
                    pages.iterator().next());
            }
        }
        return null;
    }
    
    
    /**
     * Builds one page as a table with one row per menu row: a right-aligned label, then the row's
     * cells. Greedy pages get weighted blank rows at the top and bottom. Other pages are wrapped
     * in an outer table and centred between two weighted blanks. The returned element carries the
     * page name.
     */
    protected Element serializeIndividualPage(Document doc, int mid, MenuPage page) {
        Element tableElement = doc.createElement("table");
        boolean hasGreedy = false;
        //Add all of the parameters from the page, track whether or not tables will be needed
        Collection<MenuParamGroup> groups = page.getMenuGroups();
        int maxCols = 0;
        for(MenuParamGroup group : groups) {
            if(group.getNumColumns() > maxCols) {
                maxCols = group.getNumColumns();
            }
        }
        // More than one column in any group makes the page greedy before any cell is examined.
        if(maxCols > 1) { hasGreedy = true; }
        // When there are no groups, or every group has zero columns, the table gets no rows but is
        // still wrapped and returned.
        if(maxCols > 0) {
            //Add each column to the table as a new row, prepare the table headers
            Collection<Element> cells = new LinkedList<Element>();
            for(MenuParamGroup group : groups) {
                for(int i = 0; i < group.getNumRows(); i++) {
                    MenuParamGroup.RowData rowData = group.getRow(i);
                    if(rowData == null) { continue; }
                    //Add all of the individual rows into the existing table, create a column for each row.
                    cells.clear();
                    for(DataView dv : rowData.getParamViews()) {
                        Element paramElement = null;
                        if(dv instanceof ParamView) {
                            ParamView view = (ParamView)dv;
                            // Passing -1 and null means the param gets no widget attribute and no
                            // label table around it. The row label is added separately below.
                            paramElement = 
                                paramSerial.serializeParameter(doc, mid,
                                    view.getParam().getOid().toString(), view.getIndex(), DataView.USE_PARAM_WIDGET, null,
                                    view.getFillHint(), true);
                        } else if(dv instanceof DataViewLabel) {
                            JComponent comp = dv.getControl();
                            if(comp instanceof JLabel) {
                                paramElement = doc.createElement("label");
                                paramElement.setAttribute("name", ((JLabel)comp).getText());
                                paramElement.setAttribute("header", "true");
                            }
                        }
                        if(paramElement != null) {
                            //Determine the weight of these elements
                            paramElement.setAttribute("weightx", "1.0"); //Balance all of the elements by default
                            paramElement.setAttribute("weighty", "0.0"); //Ensure tables are equally weighted
                            // This counts the row's elements, not the cells that were produced, so
                            // a row with one usable cell can still be centred.
                            if(rowData.getNumElements() > 1) { //Centre elements if there are multiple parameters on the row - otherwise align to left.
                                paramElement.setAttribute("anchor", "center");
                            } else {
                                paramElement.setAttribute("anchor", "west");
                            }
                            paramElement.setAttribute("insets", "3,0,3,0");
                            switch(dv.getFillHint()) {
                            case DataView.FILL_NONE:
                                paramElement.setAttribute("fill", "none"); break;
                            case DataView.FILL_GREEDY_HORIZONTAL:
                            // Hints 4 and 5 fall through into case 1 so that they mark the page
                            // greedy and also get fill horizontal. Any hint not listed here, for
                            // example 6, leaves the cell with no fill attribute.
                            case 5:
                                //Wide controls make the page greedy, then fill horizontally
                                hasGreedy = true;
                            case DataView.FILL_HORIZONTAL:
                                paramElement.setAttribute("fill", "horizontal"); break;
                            case DataView.FILL_VERTICAL:
                            case DataView.FILL_GREEDY_VERTICAL:
                            case 10:
                                paramElement.setAttribute("fill", "vertical"); break;
                            case DataView.FILL_BOTH:
                                paramElement.setAttribute("fill", "both"); break;
                            }
                            cells.add(paramElement);
                        }
                    }
                    if(!cells.isEmpty()) {
                        int numCels = cells.size();
                        //Add the label as the first column of the table row
                        Element trTag = doc.createElement("tr");
                        Element labelTag = doc.createElement("label");
                        labelTag.setAttribute("name", rowData.getRowLabel().getLabelText());
                        labelTag.setAttribute("style", "txt-align:east");
                        labelTag.setAttribute("anchor", "east");
                        labelTag.setAttribute("insets", "0,5,0,5");
                        trTag.appendChild(labelTag);
                        //Insert each element into the row
                        for(Element cell : cells) {
                            // Spanning is only considered when the row produced exactly one cell.
                            if(numCels == 1) { //Check if the parameter should be set to fill the table
                                String fill = cell.getAttribute("fill");
                                if(fill.equals("horizontal") || fill.equals("both")) {
                                    // Only a lone cell that fills horizontally spans the table.
                                    // For example, with maxCols 3 it gets colspan 3 and sits to
                                    // the right of the row label.
                                    cell.setAttribute("colspan", String.valueOf(maxCols));
                                }
                            }
                            trTag.appendChild(cell); //Add each cell into a new row
                            // This runs once per cell with the same row element. DOM appendChild
                            // removes a node that is already a child before adding it again, so
                            // each row still appears once, at the end of the table.
                            tableElement.appendChild(trTag);
                        }
                    }
                }
            }
        }
        //Let the page fill the space if there are multiple columns per row or wide controls
        if(hasGreedy) { 
            // For greedy pages the inner table itself carries the page name, because it is
            // returned directly.
            tableElement.setAttribute("name", page.getName());
            //Do not center the page
            //Add a filler to the page, ensure that the page fills the vertical space in the page.
            Element fillTag = doc.createElement("tr");
            Element blankTag = doc.createElement("blank");
            blankTag.setAttribute("weighty", "1.0");
            fillTag.appendChild(blankTag);
            tableElement.appendChild(fillTag); //Append a filler at the end of the table
            //Insert a 2nd filler to allow multiple rows per page to shrink preferred size and fill the space
            fillTag = doc.createElement("tr");
            blankTag = doc.createElement("blank");
            blankTag.setAttribute("weighty", "1.0");
            fillTag.appendChild(blankTag);
            // If the table has no rows, getFirstChild is null and insertBefore appends instead.
            tableElement.insertBefore(fillTag, tableElement.getFirstChild()); //Insert filler at the start of the table
            return tableElement; //Return the table
        } else { 
            //Automatically centre all small elements on each page
            Element outerTable = doc.createElement("table");
            outerTable.setAttribute("name", page.getName()); //Set the tab title to the name of the page.
            Element fillTag = doc.createElement("tr");
            Element blankTag = doc.createElement("blank");
            blankTag.setAttribute("weighty", "1.0");
            blankTag.setAttribute("weightx", "1.0");
            fillTag.appendChild(blankTag); //Insert filler at the start of the row
            tableElement.setAttribute("anchor", "center"); //Centre the table
            tableElement.setAttribute("fill", "horizontal"); //Fill the horizontal space with the table
            fillTag.appendChild(tableElement); //Add the table to the inner row
            blankTag = doc.createElement("blank");
            blankTag.setAttribute("weighty", "1.0");
            blankTag.setAttribute("weightx", "1.0");
            fillTag.appendChild(blankTag); //Append a filler at the end of the row
            outerTable.appendChild(fillTag); //Add the row to the new table
            return outerTable; //Return the table
        }
    }

    public boolean addAttributesToEditor(IOGLMLEditor editor,
        ISelectionAcceptor target, ISelectionDropEvent event) {
        //Add an entry to the attribute map
        Map<String, Object> editorAttributes = new HashMap<String, Object>();
        // Publishes the map before the buttons exist. The buttons are put into it further down,
        // and the drop reads it through the event.
        event.putEventProp(this.getClass().getName() + ".EditorAttributes",
            editorAttributes);
        //Obtain the component for tag attributes and the tag creation category
        JPanel panel = editor.getComponentForCategory("Tag Attributes",
            "Tag Creation Options");
        ExistingElementOGLMLEditor.addText(panel, "Menu Import Options", true);
        JTextPane label = new JTextPane();
        label.setEditable(false);
        label.setFocusable(false);
        StyledEditorKit eKit = new StyledEditorKit();
        label.setEditorKit(eKit);
        label.setForeground(label.getForeground());
        label.setText("Importing the menu will translate the selected menu to a set of static OGLML tags.  The menu can easily "
            + "be modified but changes to the menu structure made by the source device will not be tracked.  Linking to a menu "
            + "means that the menu will not be editable and will always be built from the menu structure provided by the card.");
        label.setPreferredSize(new Dimension(500, 80));
        //Instantiate the items if necessary
        if(importOption == null) {
            importOption = new ButtonGroup();
            linkButton = new JRadioButton("Link to menu");
            linkButton.setSelected(true);
            importButton = new JRadioButton("Import menu");
            // Both buttons are in one group, so selecting import deselects link.
            // serializeDroppedObject checks only importButton.
            importOption.add(importButton);
            importOption.add(linkButton);
        }
        // Add attributes to the category
        editorAttributes.put("linkButton", linkButton);
        editorAttributes.put("importButton", importButton);
        ExistingElementOGLMLEditor.addParameter(panel, null, label,
            true, false);
        ExistingElementOGLMLEditor.addParameter(panel, null, linkButton,
            false, false);
        ExistingElementOGLMLEditor.addParameter(panel, null, importButton,
            false, false);
        return true;
    }

}
