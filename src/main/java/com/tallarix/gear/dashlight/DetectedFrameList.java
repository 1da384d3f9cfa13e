/*
 * Shows equipment found through an SLP lookup, so the user can pick frames to add to the
 * dashboard. refreshList runs the lookup on a background thread. It keeps only two equipment
 * types, sorts them by node name, and flags each one as connected if its node-id matches a frame
 * already in the dashboard settings. Every change to the list, the header and the refresh button
 * is posted to the Swing event thread through invokeLater. The selection getters and the cell
 * renderer both treat connected entries as not selectable: getters return nothing for them and the
 * renderer draws them green without highlight.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IConnectionFinder;
import com.tallarix.common.connection.slp.SlpConnectionFinderFactory;
import com.tallarix.gear.device.GearFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

/**
 * A GUI that shows detected frames that can be added to the
 * dashboard.  These can be queried via
 * <code>getSelectedElements()</code> or
 * <code>getSelectedElement()</code> when a ListSelectionEvent
 * is fired from the GUI.
 *
 */
public class DetectedFrameList extends JPanel {

    /**
     * SLP service type passed to the connection finder.
     */
    private static final String SERVICE_URL = "service:broadcast-equipment";

    private static final long serialVersionUID = 1L;
    private JList listGUI;
    private DefaultListModel listModel = new DefaultListModel();
    private JButton refreshButton;
    private JLabel header;
    
    private DashboardSettings settings;
    
    /**
     * settings is assigned before refreshList is called, because the discovery thread reads it to
     * mark frames that are already connected.
     */
    public DetectedFrameList(boolean allowMultipleSelections, DashboardSettings settings) {
        super(new BorderLayout());
        
        listGUI = new JList(listModel);
        JScrollPane jsp = new JScrollPane();
        header = new JLabel("Detected Frames");
        header.setHorizontalAlignment(JLabel.CENTER);
        header.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        jsp.setColumnHeaderView(header);
        jsp.getViewport().add(listGUI);
        add(jsp, BorderLayout.CENTER);
        refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                refreshList(true);
            }
        });
        add(refreshButton, BorderLayout.SOUTH);
        
        if (allowMultipleSelections)
            listGUI.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            listGUI.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        this.settings = settings;
        
        listGUI.setCellRenderer(new FrameListRenderer());
        
        refreshList(false);
    }
    
    /**
     * Forwards to the list rather than the panel, so listeners get clicks on the rows.
     */
    public void addMouseListener(MouseListener o) {
        listGUI.addMouseListener(o);
    }
    
    public void addListSelectionListener(ListSelectionListener o) {
        listGUI.addListSelectionListener(o);
    }
    
    /**
     * Get a collection of all the selected servers
     */
    public Collection<ConnectionSettings> getSelectedElements() {
        Object[] values = listGUI.getSelectedValues();
        Collection<ConnectionSettings> col = new LinkedList<ConnectionSettings>();
        for (int i = 0; i < values.length; i++) {
            ConnectionSettings tmpSettings;
            // Connected frames convert to null and are skipped, so the result can be smaller than
            // the selection.
            tmpSettings = detectedFrameToGFCS((DetectedFrame)values[i]);
            if (tmpSettings != null)
                col.add(tmpSettings);
        }
        return col;
    }
    
    /**
     * Returns the first selected element
     */
    public ConnectionSettings getSelectedElement() {
        // Returns null when nothing is selected or when the first selected frame is already
        // connected.
        return detectedFrameToGFCS((DetectedFrame)listGUI.getSelectedValue());
    }
    
    private ConnectionSettings detectedFrameToGFCS(DetectedFrame frame) {
        if (frame != null && !frame.isConnected())
            return frame.getConnectionSettings();
        return null;
    }
    
    /**
     * Enables or disables all child components along with this panel.
     */
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++)
            components[i].setEnabled(b);
        listGUI.setEnabled(b);
        // Keeps the background's RGB and changes only its alpha: 255 when enabled, 127 when
        // disabled.
        int r = listGUI.getBackground().getRed();
        int g = listGUI.getBackground().getGreen();
        int b2 = listGUI.getBackground().getBlue();
        if (b)
            listGUI.setBackground(new Color(r,g,b2, 255));
        else
            listGUI.setBackground(new Color(r,g,b2, 127));
    }
    
    /**
     * Clearing the model and disabling the button happen on the calling thread before discovery
     * starts. The button is enabled again only through invokeLater after every addFrame, so the
     * event queue runs it after all rows are added.
     */
    public void refreshList(final boolean forceRefresh) {
        updateHeaderText("Detected Frames (Detecting...)");
        refreshButton.setEnabled(false);
        listModel.clear();
        final Thread theThread = new Thread(new Runnable() {
            
            public void run() {
                IConnectionFinder finder = SlpConnectionFinderFactory.getConnectionFinder(SERVICE_URL);
                List<ConnectionSettings> col = finder.getConnections(forceRefresh);
                Collections.sort(col, new Comparator<ConnectionSettings>() {
                    public int compare(ConnectionSettings o1, ConnectionSettings o2) {
                        // Entries with no node name sort first; two unnamed entries compare as
                        // equal.
                        if (o1 == o2)
                            return 0;
                        
                        String n1, n2;
                        n1 = o1.getSetting("node-name");
                        n2 = o2.getSetting("node-name");
                        
                        if (n1 == null)
                            return (n2 == null ? 0 : -1);
                        if (n2 == null)
                            return 1;
                        
                        return n1.compareTo(n2);
                    }
                });
                
                // Collects the node-ids of frames in the settings, skipping null ones, and sorts
                // them so binarySearch can be used below. For example, three frames where one has
                // no node-id give connectedCount 2, and the two IDs are copied into an array of
                // length 2.
                String unique[] = null;
                if ((settings != null) && (settings.getFrames() != null)) {
                    int connectedCount = 0;
                    String[] tmpUnique;
                    String tmpStr;
                    
                    Collection<GearFrame> frames = settings.getFrames();
                    tmpUnique = new String[frames.size()];
                    Iterator<GearFrame> connectedIt = frames.iterator();
                    while (connectedIt.hasNext()) {
                        tmpStr = connectedIt.next().getConnectionSettings().getSetting("node-id");
                        if (tmpStr != null) {
                            tmpUnique[connectedCount] = tmpStr;
                            connectedCount++;
                        }
                    }
    
                    unique = new String[connectedCount];
                    for (int i = 0; i < connectedCount; i++) {
                        unique[i] = tmpUnique[i];
                    }
                    
                    Arrays.sort(unique);
                }

                Iterator<ConnectionSettings> foundIt = col.iterator();
                while (foundIt.hasNext()) {
                    ConnectionSettings gfcs = foundIt.next();
                    
                    // Entries whose equipmentType is not one of the two accepted values are
                    // removed from the result and never shown.
                    if (!"opengear".equals(gfcs.getSetting("equipmentType")) &&
                            !"opengearlite".equals(gfcs.getSetting("equipmentType"))) {
                        foundIt.remove();
                        continue;
                    }
                    
                    // Counts as not connected when there are no settings frames or the entry has
                    // no node-id.
                    boolean alreadyConnected = (unique == null || gfcs.getSetting("node-id") == null ? false : Arrays.binarySearch(unique, gfcs.getSetting("node-id")) >= 0);
                    addFrame(new DetectedFrame(gfcs, alreadyConnected));
                }
                updateHeaderText("Detected Frames");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshButton.setEnabled(true);
                    }
                });
            }
        });
        theThread.start();
    }
    
    /**
     * Queues the text change on the event thread, so the discovery thread can call this method.
     */
    public void updateHeaderText(final String newText) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                header.setText(newText);
            }
        });
    }
    
    /**
     * Accepts any object; the renderer draws entries that are not DetectedFrame the default way.
     */
    public void addFrame(final Object frame) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                listModel.addElement(frame);
            }
        });
    }
    
    public DashboardSettings getSettings() {
        return settings;
    }

    public void setSettings(DashboardSettings settings) {
        this.settings = settings;
    }

    /**
     * Pairs one discovered connection with a flag recording whether the dashboard already holds
     * it.
     */
    public class DetectedFrame {
        private ConnectionSettings connectionSettings;
        private boolean connected = false;
        
        public DetectedFrame(ConnectionSettings settings, boolean connected) {
            this.connectionSettings = settings;
            this.connected = connected;
        }
        
        public boolean isConnected() {
            return connected;
        }
        
        public void setConnected(boolean connected) {
            this.connected = connected;
        }
        
        public ConnectionSettings getConnectionSettings() {
            return connectionSettings;
        }

        /**
         * Returns an empty string for a missing setting, so toString never prints "null".
         */
        private String getSetting(String settingName) {
            String tmpString;
            tmpString = connectionSettings.getSetting(settingName);
            if (tmpString == null)
                return "";
            return tmpString;
        }
        
        @Override
		public String toString() {
            return getSetting("node-name") +
                " (" + getSetting("address") + ":" + getSetting("port") + ")";
        }

    }

    private class FrameListRenderer extends DefaultListCellRenderer {
        

        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // A connected frame is drawn as neither selected nor focused and in green (0,150,0).
            // The list can still select it, but the getters filter it out.
            if (value instanceof DetectedFrame) {
                DetectedFrame frameValue = (DetectedFrame)value;
                Component tmpComponent;
                tmpComponent = super.getListCellRendererComponent(list, value,
                    index, isSelected && !frameValue.isConnected(),
                    cellHasFocus && !frameValue.isConnected());
                if (frameValue.isConnected())
                    tmpComponent.setForeground(new Color(0,150,0));
                return tmpComponent;
            } else
                return super.getListCellRendererComponent(list, value, index,
                    isSelected, cellHasFocus);
        }
        
        
    }
    
}
