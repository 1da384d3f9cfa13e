package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.XMLTreeNode;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PlaceholderContext;
import com.tallarix.common.oglml.context.ProductRootManager;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.swingbean.table.AbstractButtonColumn;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.util.Pair;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An editor for data connections.<br>
 */
public class DataConnectionsEditor {
    public static final String EVENT_PROP_CONTEXTS = "DataConnectionsEditor.Contexts";
    /**
     * Static, so one value is shared by every editor instance. buttonPressed sets it from the
     * dialog, and setValueAt then copies it into the "subscriptions" attribute of each row it
     * updates, so it must be set before setValueAt runs.
     */
    public static Boolean subscriptionsAttribute = false;
    /** Class handling the creation and management of the button column */
    private class ButtonColumn extends AbstractButtonColumn {
        
        /** Serial UID */
        private static final long serialVersionUID = 5722235430483930538L;

        /**
         * Constructor.
         * @param table
         * @param column
         * @param columnText
         * @param columnIcon
         */
        public ButtonColumn(JTable table, int column, String columnText, Icon columnIcon) {
            super(table, column, columnText, columnIcon);
        }

        /*******************************************************************************************
         * @see com.tallarix.swingbean.table.AbstractButtonColumn#buttonPressed(JTable, int, int)
         */
        @Override
        public void buttonPressed(JTable table, int row, int col) {
            DataConnectionsTableModel model = (DataConnectionsTableModel) table.getModel();
            IStyledElementContext context = model.getRowData(row).getContext();
            // A row built from a scanned element has no context of its own, so the acceptor's
            // context is handed to the dialog instead.
            if (context == null) {
                context = model.acceptor.getContext();
            }
            Object element = model.getRowData(row).getRowElement();
            Boolean subscriptionsOnByDefault = checkForExistingSubscriptionTag(element);
            Pair<String, Boolean>returnedDialogValues = devSelector.showDialog(table, context, model.getRowData(row).getDeviceID(),subscriptionsOnByDefault);
            String result = null;
            // This is cleared before the dialog result is read, so a null pair leaves
            // subscriptions off rather than keeping the previous choice.
            subscriptionsAttribute = false;
            if (returnedDialogValues != null) {
                result = returnedDialogValues.getKey();
                subscriptionsAttribute = returnedDialogValues.getValue();
            }
            // When the dialog gives back no id, the row and its XML are left as they were.
            if (result != null) {
                // This goes through setValueAt so that the type warning, the shared-id prompt and
                // the XML write all apply.
                model.setValueAt(result, row, DataConnectionsTableModel.COL_DEV_ID);
            }
        }
    }
    
    /**
     * Wrapper class for table rows.
     */
    public class RowData {
        /** Node in DOM that makes up the row. */
        private Element rowElement;
        
        /** Context associated with the row. */
        private IProductRootContext context;
        
        /** Device associated with the row, or null if no device known. */
        private Device device;
        
        /** Constructor */
        public RowData(Element rowElement) {
            this.rowElement = rowElement;
            
            String id = getDeviceID();
            // Only ids containing "<br" are looked up. Any other id leaves the device null, which
            // getDeviceName then reports as "Not loaded".
            if ((id != null) && (id.contains("<br"))) { //$NON-NLS-1$
                device = DashboardSettings.getFrameConnectionManager().locateDevice(id.toString());
            }
        }
        
        /** Constructor */
        public RowData(IProductRootContext context) {
            this.context = context;
            rowElement = (Element) context.getAttribute("com.tallarix.common.oglml.context.XMLElement"); //$NON-NLS-1$
            device = (Device) context.getNamedScopeAttribute(
                    "opengear", "device"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // The caller relies on this exception; the model constructor catches it and leaves
            // such a context out of the table.
            if (rowElement == null) {
                throw new IllegalArgumentException("Context has no XML node"); //$NON-NLS-1$
            }
        }
        
        /** Getter for rowElement */
        public Element getRowElement() {
            return rowElement;
        }
        
        /** Setter for rowElement */
        public void setRowElement(Element rowElement) {
            this.rowElement = rowElement;
        }
        
        /** Getter for context */
        public IProductRootContext getContext() {
            return context;
        }
        
        /** Setter for context */
        public void setContext(IProductRootContext context) {
            this.context = context;
        }
        
        /** Getter for device */
        public Device getDevice() {
            return device;
        }
        
        /** Setter for device */
        public void setDevice(Device device) {
            // Also mirrors the device's data-safe name into the "objecttype" attribute. A null
            // device or an empty name removes the attribute, so the XML always follows the last
            // device set.
            this.device = device;

            String type = null;
            if (device != null) {
                type = device.getDataSafeName();
            }
            if (rowElement != null) {
                if ((type == null) || type.isEmpty()) {
                    rowElement.removeAttribute("objecttype"); //$NON-NLS-1$
                } else {
                    rowElement.setAttribute("objecttype", type); //$NON-NLS-1$
                }
            }
        }
        
        /** Gets the attribute describing the tag name. */
        public String getTagName() {
            return XMLTreeNode.toString(rowElement, new String[] { "id", "name" }); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        /** Gets the device name, identifying "not loaded" or "not found" as needed. */
        public String getDeviceName() {
            // Checked in order: a live device, then a "<br" id with no device ("Missing"), then no
            // id at all ("Internal Source"), then any other id ("Not loaded").
            if (device != null) {
                return device.getLongName();
            }
            
            String id = getDeviceID();
            if ((id != null) && (id.contains("<br"))) { //$NON-NLS-1$
                String dtype = getDeviceType();
                if (dtype == null) {
                    dtype = "unknown"; //$NON-NLS-1$
                }
                return "Missing [" + dtype + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            if (id == null) {
                return "Internal Source"; //$NON-NLS-1$
            } else {
                return "Not loaded [" + getDeviceID() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /** Gets the device id, as recorded in the XML document. */
        public String getDeviceID() {
            if ((rowElement != null) && rowElement.hasAttribute("objectid")) { //$NON-NLS-1$
                return rowElement.getAttribute("objectid"); //$NON-NLS-1$
            } else {
                return null;
            }
        }

        /** Gets the device type, as recorded in the XML document. */
        public String getDeviceType() {
            // A row without "objectid" counts as internal whatever "objecttype" holds. A live
            // device's name overrides the stored attribute.
            if (getDeviceID() == null) {
                return "Internal Data Source"; //$NON-NLS-1$
            }
            
            String type = null;
            if (rowElement != null) {
                if (rowElement.hasAttribute("objecttype")) { //$NON-NLS-1$
                    type = rowElement.getAttribute("objecttype"); //$NON-NLS-1$
                }
            }
            if (device != null) {
                type = device.getDataSafeName();
            }
            return type;
        }
    }
    
    /**
     * Wrapper class for table model.
     */
    public class DataConnectionsTableModel implements TableModel {
        /*-----------------------------------------------------------------------------------------
         * School me on the proper position/names of these columns.
         * If you want to remove one, move it to the end of the list and comment the return tag in
         * getColumnName(), to ensure accidental setValueAt() calls don't get things out of whack.
         */
        /** Column #0: Tag name in document. */
        public static final int COL_TAG = 0;
        /** Column #1: Device name. */
        public static final int COL_NAME = 1;
        /** Column #2: Device id. */
        public static final int COL_DEV_ID = 2;
        /** Column #3: Device type. */
        public static final int COL_DEV_TYPE = 3;
        /** Column #4: Edit. */
        public static final int COL_EDIT = 4;
        
        /** Acceptor to which this writes information. */
        private ISelectionAcceptor acceptor;
        
        /** List of row information. */
        private List<RowData> rowData = new ArrayList<RowData>();
        
        /** Collection of table model listeners. */
        private Collection<TableModelListener> listeners = new LinkedList<TableModelListener>();
        
        /** Constructs the model based on OpenGear contexts found within the acceptor. */ 
        public DataConnectionsTableModel(ISelectionAcceptor acceptor) {
            this.acceptor = acceptor;
            IProductRootContext[] foundContexts = ProductRootManager.getRootsBelow(acceptor.getContext(), "opengear", true); //$NON-NLS-1$
            
            LinkedList<Element> additionalContexts = new LinkedList<Element>();
            if (foundContexts != null) {
                for (IProductRootContext context : foundContexts) {
                    try {
                        RowData foundData = new RowData(context);
                        rowData.add(foundData);
                        // Roots below a placeholder may be missing from foundContexts, so
                        // placeholder elements are kept and their descendants scanned afterwards.
                        if (context instanceof PlaceholderContext) {
                            Element element = foundData.getRowElement();
                            if (element != null) {
                                additionalContexts.add(element);
                            }
                        }
                    } catch (IllegalArgumentException iae) {
                        /* Thrown if the context has no XML node */
                    }
                }
            }
            
            /* Scan again for any child data elements we may have missed */
            for (Element e : additionalContexts) {
                // Only the children are scanned, because the placeholder element already has a row
                // from its own context.
                NodeList nl = e.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n instanceof Element) {
                        scanForAdditionalContexts((Element) n);
                    }
                }
            }
        }
        
        /** Scans the element for nodes that it may have failed to find (below a placeholder) */
        public void scanForAdditionalContexts(Element element) {
            if (element == null) {
                return;
            }
            
            // DOM getAttribute returns an empty string when the attribute is absent, so unmarked
            // elements never match. Recursion goes on below a match, so nested data elements each
            // get their own row.
            if ("opengear".equals(element.getAttribute("contexttype"))) { //$NON-NLS-1$ //$NON-NLS-2$
                rowData.add(new RowData(element));
            }
            
            NodeList nl = element.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n instanceof Element) {
                    scanForAdditionalContexts((Element) n);
                }
            }
        }
        
        /** Retrieves the wrapper object for the row index. */
        public RowData getRowData(int rowIndex) {
            // An out-of-range index returns null rather than throwing.
            if ((rowIndex >= 0) && (rowIndex < rowData.size())) {
                return rowData.get(rowIndex);
            } else {
                return null;
            }
        }

        /** @see javax.swing.table.TableModel#getRowCount() */
        @Override
        public int getRowCount() {
            return rowData.size();
        }

        /** @see javax.swing.table.TableModel#getColumnCount() */
        @Override
        public int getColumnCount() {
            return 5;
        }

        /** @see javax.swing.table.TableModel#getColumnName(int) */
        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case COL_TAG:
                return "Tag";
            case COL_NAME:
                return "Device Name";
            case COL_DEV_ID:
                return "Device ID";
            case COL_DEV_TYPE:
                return "Type";
            case COL_EDIT:
                return "";
            default:
                return null;
            }
        }
        
        /** @see javax.swing.table.TableModel#getColumnClass(int) */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == COL_EDIT) {
                return ButtonColumn.class;
            }
            return String.class;
        }

        /** @see javax.swing.table.TableModel#isCellEditable(int, int) */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the edit column is editable, so the button editor receives clicks there. Device
            // ids change only through setValueAt.
            if (columnIndex == COL_EDIT) {
                return true ;
            }
            return false;
        }

        /** @see javax.swing.table.TableModel#getValueAt(int, int) */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if ((rowIndex >= 0) && (rowIndex < rowData.size())) {
                RowData data = rowData.get(rowIndex);
                switch (columnIndex) {
                case COL_TAG:
                    return data.getTagName();
                case COL_NAME:
                    return data.getDeviceName();
                case COL_DEV_ID:
                    return data.getDeviceID();
                case COL_DEV_TYPE:
                    return data.getDeviceType();
                case COL_EDIT:
                    return "Edit";
                default:
                    // No error - invalid value.
                }
            }

            return null;
        }

        /** @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int) */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only a String written to the device id column has any effect; all other columns and
            // value types are ignored.
            if ((aValue instanceof String) && (columnIndex == COL_DEV_ID)) {
                /* Find it, if requested */
                Device foundDevice = null;
                // When no lookup happens, foundDevice stays null and setDevice below removes
                // "objecttype".
                if (!aValue.toString().isEmpty() && aValue.toString().contains("<br")) { //$NON-NLS-1$
                    foundDevice = DashboardSettings.getFrameConnectionManager().locateDevice(aValue.toString());
                }
                
                /* Early return if we're already set to what we've been told. */
                RowData data = rowData.get(rowIndex);
                // An empty value on a row that already has no id has nothing to clear, so the
                // method returns without marking the editor modified.
                if (aValue.toString().isEmpty() && (data.getDeviceID() == null)) {
                    return;
                }
                
                /* If we are replacing an existing device type, and it doesn't match the old one, warn the user */
                String oldType = data.getDeviceType();
                // A row with no id reports "Internal Data Source", so binding it to any device
                // with a different data-safe name also raises this warning. Only an explicit No
                // aborts; closing the dialog goes on with the change.
                if ((oldType != null) && (foundDevice != null) && !oldType.equals(foundDevice.getDataSafeName())) {
                    if (JOptionPane.showConfirmDialog(
                        table,
                        "New device type does not match current type.\nExpected: " + oldType + "\nFound: " + foundDevice.getDataSafeName() + "\nChanging device type may cause unexpected and undesirable results in your CustomPanel.\nAre you certain you want to do this?",
                        "Device Type Mismatch",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION) {
                        return;
                    }
                }


                /* Check for prior use of this binding */
                Collection<RowData> foundRows = new LinkedList<RowData>();
                // Rows sharing the old id are gathered together. For example, three rows with the
                // same objectid give three matches and raise the prompt below. A row with no id
                // only ever updates itself.
                Object myOldID = data.getDeviceID();
                if (myOldID != null) {
                    for (RowData row : rowData) {
                        if (myOldID.equals(row.getDeviceID())) {
                            foundRows.add(row);
                        }
                    }
                } else {
                    foundRows.add(data);
                }
                
                /* If we found multiple items, ask the user what to do with them. */
                boolean replaceAll = false;
                // A single match needs no prompt. Cancel aborts before any XML is touched. No, or
                // closing the dialog, updates only this row.
                if (foundRows.size() > 1) {
                    int result = JOptionPane.showConfirmDialog(
                         table,
                         "There are multiple occurrences of this data source in your document.\nWould you like to update all of them?",
                         "Replace All",
                         JOptionPane.YES_NO_CANCEL_OPTION,
                         JOptionPane.QUESTION_MESSAGE);
                    if (result == JOptionPane.CANCEL_OPTION) {
                        return;
                    }
                    replaceAll = result == JOptionPane.YES_OPTION;
                }
                
                /* If the user didn't let us update them all, only update this one */
                if (!replaceAll) {
                    foundRows.clear();
                    foundRows.add(data);
                }
                
                for (RowData row : foundRows) {
                    Element elem = row.getRowElement();
                    if (elem != null) {
                        // An empty value unbinds the row by removing both "objectid" and
                        // "subscriptions". Otherwise both are written, and subscriptions comes
                        // from the shared static flag.
                        if (aValue.toString().isEmpty()) {
                            elem.removeAttribute("objectid"); //$NON-NLS-1$
                            elem.removeAttribute("subscriptions"); //$NON-NLS-1$
                        }                    
                        else {
                            elem.setAttribute("objectid", aValue.toString()); //$NON-NLS-1$
                            elem.setAttribute("subscriptions", subscriptionsAttribute.toString());
                         }
                    }

                    /* Update the internal table */
                    row.setDevice(foundDevice);
                }

                /* Mark us as modified */
                modified = true;

                /* Notify of update to the event system AND to the table model */
                for (TableModelListener listen : listeners) {
                    // An event with no row range tells the table that every row may have changed,
                    // so all cells are read again.
                    listen.tableChanged(new TableModelEvent(this));
                }
                acceptor.makeNextRebuildComplete();
                acceptor.markContextDirty();
            }
        }

        /** @see javax.swing.table.TableModel#addTableModelListener(javax.swing.event.TableModelListener) */
        @Override
        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        /** @see javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.TableModelListener) */
        @Override
        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }
    }
    
    /** Fixer ID field, which maps this to the name of this class. */
    public static final String FIXER_ID = DataConnectionsEditor.class.getName();
    
    /** Component returned by getComponent(). */
    private JComponent retComponent;
    
    /** Displayed table component. */
    private JTable table;
    
    /** Device selector */
    private OpenGearDeviceSelectorDialog devSelector;
    
    /** Tracking member for whether we have modifications that have not been pushed to the event/XML system */
    private boolean modified = false;

    /** Gets the component that should be displayed for this editor */
    public Component getComponent() {
        return retComponent;
    }
    
    /** Initializes an instance of the component, and gets it ready for display */
    public void initialize(ISelectionAcceptor target) {
        // Setup that happens only once. Later calls reuse the table, the scroller and the dialog,
        // and only replace the model.
        if (table == null) {
            /* Initialize the 1-time-only items */
            devSelector = new OpenGearDeviceSelectorDialog();
            table = new JTable();
            JScrollPane scroller = new JScrollPane(table);
            scroller.setPreferredSize(new Dimension(1000, 400));

            retComponent = scroller;
        }
        
        /* Reset the modified flag */
        modified = false;
        
        /* Set the model anew for this target object */
        table.setModel(new DataConnectionsTableModel(target));
        
        // This must follow setModel, which rebuilds the table's columns and would drop widths set
        // earlier. The edit column is fixed at the button width plus 10, so a 60-pixel button
        // gives a 70-pixel column. Row height grows to fit the button but never drops below the
        // table's default.
        ButtonColumn col = new ButtonColumn(table, DataConnectionsTableModel.COL_EDIT, "Edit", null);
        Dimension buttonSize = col.getPreferredSize();
        buttonSize.width += 10;
        table.setRowHeight((int) Math.max(table.getRowHeight(), buttonSize.getHeight()));
        table.getColumnModel().getColumn(DataConnectionsTableModel.COL_EDIT).setPreferredWidth(buttonSize.width);
        table.getColumnModel().getColumn(DataConnectionsTableModel.COL_EDIT).setMaxWidth(buttonSize.width);
        table.getColumnModel().getColumn(DataConnectionsTableModel.COL_EDIT).setMinWidth(buttonSize.width);
        table.getColumnModel().getColumn(DataConnectionsTableModel.COL_EDIT).setWidth(buttonSize.width);
    }
    
    /** 
     * Returns whether the editor has been modified since it was last initialized.<br>
     * Changes are applied to the XML when they happen.
     */
    public boolean isModified() {
        return modified;
    }
    
    /**
     * Reads the "subscriptions" attribute of the given element.
     * An element without any attributes counts as subscriptions on.
     */
    public static Boolean checkForExistingSubscriptionTag(Object element) {
        // Returns false for anything that is not an Element, including null. An element with no
        // attributes at all counts as on. Otherwise "subscriptions" must be exactly "true", so an
        // element with only an id attribute gives false.
        boolean subscriptionsOnByDefault = false;
        if(element instanceof Element){
            if(((Element) element).getAttributes().getLength() == 0) {
                return true;
            }
            String subscriptionSupport = ((Element) element).getAttribute("subscriptions"); //$NON-NLS-1$
            if (subscriptionSupport == null) {
                subscriptionsOnByDefault = false;
            }
            else {
                subscriptionsOnByDefault = "true".equals(subscriptionSupport);
            }
        }
        return subscriptionsOnByDefault;
    }
}
