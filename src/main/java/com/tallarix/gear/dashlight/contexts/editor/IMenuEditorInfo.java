package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.gear.dashlight.contexts.editor.paramtree.BasicInfoTreeNode;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import javax.swing.tree.TreeNode;

/**
 * Interface that describes the ability for the parameter editor to move parameters into and out of
 * various menu interfaces dynamically.<br>
 * This provides an interface that allows a fully populated parameter tree to be quickly moved
 * around without requiring persistence to a  separate file.
 */
public interface IMenuEditorInfo {
    
    /** @return Gets the menu structure for this device. */
    public SimpleTreeNode getMenuStructure();

    /**
     * Requests the creation of a new menu with the given name in the given parent.
     * @param parent Parent node.
     * @param name Name of the new menu.
     * @return <code>true</code> if the menu was created successfully
     */
    public boolean createMenu(BasicInfoTreeNode parent, String name);

    /**
     * Requests the deletion of the given menu node.
     * @param node Node to delete.
     * @return <code>true</code> if the menu was deleted successfully
     */
    public boolean deleteMenu(BasicInfoTreeNode node);

    /**
     * Gets whether the menu structure for this document may be edited in the UI.
     * @return <code>true</code> if the menu editing functions are enabled.
     */
    public boolean isMenuEditEnabled();
    
    /**
     * Gets all suggested locations below the given menu root for the parameter with the given id. */
    public SimpleTreeNode[] getMenusForParam(TreeNode menuRoot, ObjectID item);
}
