/*
 * Tree node whose user object is a context string and which allows children.
 */
package com.tallarix.gear.dashlight;

import javax.swing.tree.DefaultMutableTreeNode;

public class OtherTreeNode extends DefaultMutableTreeNode {

  private static final long serialVersionUID = -2700890526437794567L;

  public OtherTreeNode(String pcontext) {
	super(pcontext, true);
  }
}
