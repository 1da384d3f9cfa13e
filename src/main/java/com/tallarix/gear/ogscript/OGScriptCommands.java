package com.tallarix.gear.ogscript;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IncludeReloadableContainer;
import com.tallarix.common.oglml.widgets.ImagePane;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.ParamEditor;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.uitools.IControlArrayEntryField;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * The OGScriptCommands provide functions that should be available from all OGScript.  This includes
 * functions that replicate window functions in IE such as document.location.reload
 *    document.location.reload() becomes ogscript.reload() or window.reload()
 **/
public class OGScriptCommands {
    private IStyledElementContext context;
    /**
     * One queue thread runs every asyncPost, so requests go out one at a time in submission order,
     * off the Swing event thread.
     */
    private IQueueThread asyncPostQueue = new QueueThread("Async OGScript Post Thread", 10, true);
    
    public OGScriptCommands(IStyledElementContext context) {
        this.context = context;
    }
    
    public OGScriptCommands ogscript() {
        return this;
    }
    
    /**
    * Get an ImagePane element with a given id.
    * 
    * @param id the ID of the desired ImagePane element
    * @return the control with the corresponding id or null if none exist.
    **/
    public ImagePane getImageById(String id) {
        // When several elements share the id, the first ImagePane in collection order is returned
        // and other types are skipped.
        Collection<Object> objs = context.getElementsById(id);
        if(objs != null) {
            for(Object obj : objs) {
                if(obj instanceof ImagePane) {
                    return (ImagePane)obj;    
                }
            }
        }
        
        return null;
    }
    
    /**
    * Get an IncludeReloadableContainer element with a given id.
    * 
    * @param id the ID of the desired IncludeReloadableContainer element
    * @return the control with the corresponding id or null if none exist.
    **/
    public IncludeReloadableContainer getIncludeById(String id) {
        // When several elements share the id, the first IncludeReloadableContainer in collection
        // order is returned.
        Collection<Object> objs = context.getElementsById(id);
        if(objs != null) {
            for(Object obj : objs) {
                if(obj instanceof IncludeReloadableContainer) {
                    return (IncludeReloadableContainer)obj;    
                }
            }
        }
        
        return null;
    }
    
    /**
    * Retrieves all uniquly identified objects whose id matchs the provided String.
    * 
    * @param id, the id of objects.
    * @return zero or more objects that match the specified id.
    **/
    public Object[] getAllById(String id) {
        // Never returns null; an unknown id yields an empty array that scripts can loop over
        // directly.
        Collection<Object> col = context.getElementsById(id);
        if(col != null) {
            return col.toArray();
        }
        return new Object[0];
    }
    
    /**
    * Retrieves any DataViews associated with the provided id and returns all java
    * components that generally correspond to those DataViews.
    * 
    * @param id, the id of objects.
    * @return zero or more Components that match the specified id.
    **/
    public Component[] getComponentsById(String id) {
        // An element can contribute zero, one or several components, so the list starts sized for
        // one per element and may grow.
        Collection<Object> col = context.getElementsById(id);
        if(col != null) {
            Collection<Component> comps = new ArrayList<Component>(col.size());
            for(Object comp : col) {
                collectComponents(comp, comps);
            }
            return comps.toArray(new Component[comps.size()]);
        }
        
        return new Component[0];
    }
    
    /**
     * Flattens one element into Swing components: control-array editors add each non-null control,
     * other DataViews their single control, plain Components themselves, and anything else adds
     * nothing.
     */
    private void collectComponents(Object comp, Collection<Component> collector) {
        if(comp instanceof DataView) {
            DataView dv = (DataView)comp;
            // Control-array editors are checked first because their controls are added
            // individually rather than through getControl().
            if(dv instanceof ParamEditor && ((ParamEditor)dv).getEntryField() instanceof IControlArrayEntryField) {
                IControlArrayEntryField field = (IControlArrayEntryField)((ParamEditor)dv).getEntryField();
                for(JComponent dvComp : field.getControls()) {
                    if(dvComp != null) collector.add(dvComp);
                }
            } else {
                Component dvComp = dv.getControl();
                if(dvComp != null) {
                    collector.add(dvComp);
                }
            }
        } else if(comp instanceof Component) {
            collector.add((Component)comp);
        }
    }
        
    /**
    * Causes the context to rebuild the element(s) with the matching id attribute.
    * 
    * @param id, the id of objects.
    **/
    public void reload(String id) {
        Collection<Object> objs = context.getElementsById(id);
        if(objs != null) {
            // Loops over an array copy, so whatever rebuild does to the context's live collection
            // cannot disturb the iteration.
            for(Object obj : objs.toArray()) {
                if(obj != null) {
                    context.rebuild(obj, new RebuildEvent(obj));
                }
            }
        }
    }
    
    /**
    * Causes the context to make any components or entities with the provided
    * id reveal themselves or, if they are already revealed, bring themselves
    * into view.
    * 
    * @param id the id of objects.
    **/
    public void reveal(final String id) {
        // Reveal changes touch Swing, so calls from other threads are re-posted to the event
        // thread and return before the change happens.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    reveal(id);
                }
            });    
            return;
        }
        
        context.getRootRevealListener().revealStateChange(
            id, IRevealListener.STATE_REVEAL);
    }
    
    /**
    * Causes the context to make any components or entities with the provided
    * id hide themselves or, if they are already hidden, do nothing.
    * 
    * @param id the id of objects.
    **/
    public void hide(final String id) {
        // Re-posted to the event thread like reveal; from other threads the hide happens after
        // this returns.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    hide(id);
                }
            });    
            return;
        }
        
        context.getRootRevealListener().revealStateChange(
            id, IRevealListener.STATE_HIDE);
    }
    
    /**
    * Gets a string value from the objects global string lookup
    * 
    * @param id the id of the object to get
    * @return the object with the given id
    **/
    public String getString(String id) {
        // Returns null both when no lookup map exists yet and when the id has no entry; stored
        // values come back through toString().
        Object obj = context.getAttribute("lookup");
        if(obj instanceof Map) {
            Map lookup = (Map)obj;
            Object value = lookup.get(id);
            if(value != null) {
                return value.toString();    
            }
        }
        return null;
    }
    
    /**
    * Puts a string value into the objects global string lookup
    * 
    * @param id the id of the object to put
    * @param value the value to put into the global string lookup
    **/
    public void putString(String id, String value) {
        // Null ids and null values are ignored, so a put never stores a null.
        if(id == null || value == null) return;
        
        Object obj = context.getAttribute("lookup");
        // The map is created on the first put and stored in the context, so later gets and puts
        // share it.
        if(!(obj instanceof Map)) {
            obj = new HashMap();
            context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "lookup", obj);    
        }
        ((Map)obj).put(id, value);
    }
    
    /**
    * Gets a string value from the objects global string lookup
    * 
    * @param lookupID the lookup ID of the object to get
    * @param id the id of the string value to get
    * @return the object with the given id
    **/
    public String getPrivateString(String lookupID, String id) {
        // Each lookupID has its own map stored as "idLookup-" plus lookupID; lookupID "a" uses
        // "idLookup-a".
        Object obj = context.getAttribute("idLookup-" + lookupID);
        if(obj instanceof Map) {
            Map lookup = (Map)obj;
            Object value = lookup.get(id);
            if(value != null) {
                return value.toString();    
            }
        }
        return null;
    }
    
    /**
    * Puts a string value into the objects global string lookup
    * 
    * @param lookupID the lookup ID of the object to put
    * @param id the id of the value to put into the global string lookup
    * @param value the value to put into the global string lookup
    **/
    public void putPrivateString(String lookupID, String id, String value) {
        // Only id and value are checked; lookupID is used as given in the attribute name.
        if(id == null || value == null) return;
        
        Object obj = context.getAttribute("idLookup-" + lookupID);
        if(!(obj instanceof Map)) {
            obj = new HashMap();
            context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "idLookup-" + lookupID, obj);    
        }
        ((Map)obj).put(id, value);
    }
    
    /**
    * Makes the StructuredDevicePage in the context upload the specified
    * file to the device.
    * 
    * @param file, a file object or file path
    **/
    public void upload(final Object file) {
        // Re-posted to the event thread like reveal, so from other threads the upload starts
        // later.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    upload(file);
                }
            });    
            return;
        }
        
        IReloadableContainer container = context.getRootContainer();
        // Only a StructuredDevicePage root can upload; under any other root container the call
        // does nothing.
        if(container instanceof StructuredDevicePage) {
            File myFile = null;
            if(file instanceof File) {
                myFile = (File)file;
            } else if(file != null) {
                // A non-File argument such as a script string is read as a path through
                // toString(); null is passed on as a null File.
                myFile = new File(file.toString());
            }
            ((StructuredDevicePage)container).doFileUpload(myFile);    
        }
    }
    
    /**
    * Renames a button, JLabel, JEditorPane identified by id to
    * newName if newName is non-null.
    *
    * @param id, the id of the component/element
    * @param newName, the name to assign to the component or
    *                 null to skip renaming.
    **/
    public void rename(final String id, final String newName) {
        // Re-posted to the event thread like reveal, since it changes Swing components.
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rename(id, newName);
                }
            });    
            return;
        }
        
        Component[] col = getComponentsById(id);
        if(col != null && col.length > 0) {
            String namePart = null;
            String stylePart = null;
            // Formatted text is split: the visible text has its format info removed, and the full
            // string is applied as styling to each component.
            if(newName != null && context.getControlFormatter().containsFormatting(newName)) {
                namePart = context.getControlFormatter().removeFormatInfo(newName);
                stylePart = newName;
            } else {
                namePart = newName;
            }
            for(Component comp : col) {
                // Only buttons, labels and editor panes get new text; other components are only
                // styled.
                if(comp instanceof AbstractButton) {
                    ((AbstractButton)comp).setText(namePart);
                } else if(comp instanceof JLabel) {
                    ((JLabel)comp).setText(namePart);
                } else if(comp instanceof JEditorPane) {
                    ((JEditorPane)comp).setText(namePart);
                }
                
                if(stylePart != null && comp instanceof Component) {
                    context.getControlFormatter().formatControl(stylePart, comp);
                }
            }
        }
    }
    
    /**
    * Post data to given URL without waiting for it to complete.
    * When the data has been posted and a response received, the callback function will be called
    * 
    * @param urlStr the url to post to
    * @param data the data to post
    * @param callback the function upon callback
    **/
    public void asyncPost(final String urlStr, final String data, final Function callback) {
        // Calls from any other thread are queued onto the post thread and return at once; the
        // request itself and the callback scheduling happen later, on that thread.
        if(!asyncPostQueue.isInQueueThread()) {
            asyncPostQueue.invokeLater(new Runnable() {
                public void run() {
                    asyncPost(urlStr, data, callback);    
                }
            });
            return;
            
        }
        
        // The callback receives null when the post fails.
        final String result = post(urlStr, data);
        if(callback != null) {
            // The callback always runs on the Swing event thread, never on the post thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Reuses the context's script scope when one exists and otherwise creates and
                    // stores one, so the callback sees the ogscript, window and params globals.
                    ScriptableObject scope = (ScriptableObject)context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "OGScriptScope");
                    if(scope == null) {
                        scope = new OGScriptScope(context);
                        context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "OGScriptScope", scope);
                    }

                    // A Rhino Context has to be entered on the current thread before a script
                    // function is called, and exited in finally even when the callback throws.
                    Context cx = Context.enter();
                    cx.initStandardObjects(scope);
                    // With primitive wrapping off, the result string reaches the callback as a
                    // JavaScript string rather than a wrapped Java object.
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);
                    try {
                        callback.call(cx, scope, null, new Object[] {result});
                    } finally {
                        Context.exit();
                    }
                }
            });
        }
    }
    
    /**
    * Post data to given URL.  Waits for the data to be posted and a response received
    * before returning the response.
    * 
    * @param urlStr the URL to post to
    * @param data the data to post
    * @return the response data or null if an error occurs.
    **/
    public String post(String urlStr, String data) {
        OutputStream outStream = null;
        InputStream inStream = null;
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            // Enabling output makes the connection send a request body, which for an HTTP URL
            // turns the request into a POST.
            conn.setDoOutput(true);
            outStream = conn.getOutputStream();
            OutputStreamWriter wr = new OutputStreamWriter(outStream);
            wr.write(data);
            wr.flush();

            // Asking for the input stream completes the request and blocks until the response
            // arrives.
            inStream = conn.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
            String line;
            StringBuffer sb = new StringBuffer();
            // readLine strips line endings, so lines are joined with no separator; a response of
            // "a\nb" becomes "ab".
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            wr.close();
            rd.close();
            
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Both streams are closed here as well, so they are released on the error path too;
            // failures while closing are ignored.
            if(outStream != null) {
                try {
                    outStream.close();
                } catch(Exception e) {}   
            }
            if(inStream != null) {
                try {
                    inStream.close();
                } catch(Exception e) {}  
            }
        }
    }
    
    /**
    * Debug the given object
    * 
    * @param str the string to output as debug information
    **/
    public void debug(String str) {
        // Null messages, and the absence of a debug sink, are ignored without output.
        if(str != null) {
            IDebugInfo info = DebugInfoFactory.getDebugInfo();
            if(info != null) {
                info.reportMessage(str);
            }
        }
    }
    
    /**
    * Gets the current user logged into DashBoardLight.  This checks the system params
    * to see if urm.currentuser is set, and if so uses it, if not it uses the local desktop user
    */
    public String getCurrentUser() {
        String urmUser = System.getProperty("urm.currentuser");
        // The URM user is used only when URM was found and the property is non-empty; otherwise
        // the operating-system login name from user.name is returned.
        if(DashboardSettings.getFrameConnectionManager().isURMFound() && urmUser != null && !urmUser.isEmpty()) {
            return urmUser;   
        } else {
            return System.getProperty("user.name");    
        }
    }
}
