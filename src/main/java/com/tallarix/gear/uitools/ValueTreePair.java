/*
 * Builds the Swing row components for one tree node whose value comes from a NamedChoice. The
 * constructor records the node's path from the root, creates a JLabel showing the text without its
 * format info, and then applies the text's formatting to it. In touch mode it also wraps that
 * label in a LabelWithCheck panel that adds a checkbox. Clicks on the label and checkbox are
 * forwarded to listeners as ActionEvents whose source is this pair. Equality and hashing depend on
 * the choice alone.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.DragAwareActionMouseListener;
import com.tallarix.common.oglml.utils.NamedChoice;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * ValueTreePair is a thing that contains a tree node and a {@link NamedChoice}
 *
 */
public class ValueTreePair {

    /**
     * Shared by every instance; it is loaded when the first LabelWithCheck is built and reused
     * after that.
     */
    private static ImageIcon dividerIcon;
	/**
	* DefaultMutableTreeNode that this value and text are part of
	*/
	private DefaultMutableTreeNode node;
	
	/**
	* Prefix associated with this node's row
	*/
	private String prefix;
	
	/**
	 * Raw text, which may still hold format info; getText returns it unchanged, while the label
	 * and toString show it stripped.
	 */
	private String text;
	
	/** Contains info that will set the "value" of the node/row */
	private NamedChoice choice;
	
	/** key for identifying this node in trees */
	private TreePath path;
	
	/**
	* Label used to render this item
	*/
	private JLabel label; 
	/**
	 * Only created when the constructor is called with touch set to true; otherwise it stays null.
	 */
	private LabelWithCheck labelWithCheck;
	
	/** Formatter */
	private IControlFormatter cf;

    /**
     * Panel that puts the outer label in a stretching left column and a checkbox in a fixed right
     * column, so a touch row can be both clicked and checked.
     */
    protected class LabelWithCheck extends JPanel {
        private static final long serialVersionUID = -3815699405848393805L;
	    private ActionListener labelAction;
	    private MouseListener labelMouseListener;
	    private JCheckBox box;
	    private ActionListener checkboxAction;
	    private ActionListener checkboxActionListener;
	    
	    public LabelWithCheck() {
	        if(dividerIcon==null) {
	            dividerIcon = UIUtils.getDividerIcon();
	        }
	        //Add touch support to checkbox
            box = new JCheckBox();
            // The checkbox is square, with each side set to the touch item height.
            box.setPreferredSize(new Dimension(UIUtils.getTouchItemHeight(), UIUtils.getTouchItemHeight()));
            this.setLayout(new GridBagLayout());
            // Uses the outer label and cf fields, so it works only after the ValueTreePair
            // constructor has assigned both, which happens before the constructor creates this
            // panel.
            label.putClientProperty("bgImage", dividerIcon);
            cf.formatControl("<look:label;bg-fill:vertical;bg-align:east;"
                    + "size:small;txt-align:west;"
                    + "nudge:0,0,0,0;"
                    + "m:0,0,0,0;"
                    + "bdr:none>", label);
            // This back-reference switches the label's overridden border, background and opacity
            // methods to delegate to this panel.
            label.putClientProperty("label-with-check", LabelWithCheck.this);
            // Weightx 1 gives the label all spare width; the box has weightx 0, so it keeps its
            // preferred size.
            this.add(label, new GridBagConstraints(
                    0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, 
                    GridBagConstraints.BOTH, 
                    new Insets(0, 10, 0, 0), 0, 0));
            // Box sits in the right-hand column
            this.add(box, new GridBagConstraints(
                    1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, 
                    GridBagConstraints.BOTH, 
                    new Insets(2, 2, 2, 2), 0, 0));
	    }

	    public JCheckBox getCheckBox() {
	        return box;
	    }
	    
	    public void setCheckboxActionListener(ActionListener al) {
	        this.checkboxAction = al;
	        
	        // The wrapper is registered on the box only once; later calls just replace
	        // checkboxAction, and passing null stops forwarding without removing the wrapper.
	        if(checkboxActionListener==null) {
	            checkboxActionListener = new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    if(checkboxAction!=null) {
    	                    // Re-sources the event to the ValueTreePair, uses its raw text as the
    	                    // command, and keeps the click time.
    	                    checkboxAction.actionPerformed(
    	                       new ActionEvent(ValueTreePair.this,
    	                               ActionEvent.ACTION_FIRST, 
    	                               ValueTreePair.this.getText(), 
    	                               e.getWhen(),
    	                               0));
	                    }
	                }
	            };
	            box.addActionListener(checkboxActionListener);
	        }
	    }

        /**
         * Set the ActionListener associated with the label
         * Supports drag and drop
         *
         */
        public void setLabelActionListener(ActionListener al) {
           this.labelAction = al;
           // As with the checkbox, the mouse listener is created and attached once; later calls
           // only swap labelAction.
           if(labelMouseListener==null) {
                labelMouseListener = new DragAwareActionMouseListener() {

                    @Override
                    public void execAction(MouseEvent me) {
                        if(labelAction!=null) {
                            labelAction.actionPerformed(
                                    new ActionEvent(ValueTreePair.this, 
                                            ActionEvent.ACTION_FIRST,
                                            ValueTreePair.this.getText(), 
                                            me.getWhen(), 0));
                        }
                    }
            
                };
                
                // Registered on both the label and the panel, so clicks on either one run the same
                // labelAction.
                label.addMouseListener(labelMouseListener);
                this.addMouseListener(labelMouseListener);
            }
        }

        public JLabel getLabel() {
            return label;
        }
	}

	/**
	* Creates a TreePath from given a TreeNode. Grabs parent nodes 
	* until the root node is added.
	*
	* @param node leaf node to start with
	* @return the given node and its parents in a TreePath object
	*/
	protected TreePath createTreePath(TreeNode node) {
        // create TreeNode stack
        Stack<TreeNode> stack = new Stack<TreeNode>();
        // Walks up from the given node to the root, pushing each node, so the stack's top ends up
        // being the root.
        while(node != null) {
            stack.push(node);
            node = node.getParent();
        }
        
        // create object array
        Object[] pathObjs = new Object[stack.size()];
        int i = 0;
        // Popping reverses the order; for root R, child A and node N, the pushes are N, A, R and
        // pathObjs becomes [R, A, N].
        while(!stack.isEmpty()) {
            pathObjs[i] = stack.pop();
            i++;
        }
        
        // A null node leaves the array empty, and TreePath rejects an empty path, so node must be
        // non-null.
        return new TreePath(pathObjs);
	}
	
    /**
     * Constructs the value tree pair
     */
    public ValueTreePair(NamedChoice choice, String prefix, String text,
            DefaultMutableTreeNode node, final IControlFormatter cf,
            final TreeModel model) {
        this(choice, prefix, text, node, cf, model, false);
    }

    /**
     * Constructs a value tree pair
     */
    public ValueTreePair(NamedChoice choice, String prefix, String text,
            DefaultMutableTreeNode node, final IControlFormatter cf,
            final TreeModel model, final boolean touch) {
        this.choice = choice;
        this.node = node;
        this.prefix = prefix;
        this.text = text;
        this.cf = cf;
        // The path is computed once here; setNode later changes the node but not this path.
        this.path = createTreePath(node);

        // While the "label-with-check" property holds a component, border and background calls go
        // to that panel instead of the label, so the whole touch row is styled as one.
        this.label = new JLabel() {

            private static final long serialVersionUID = -198956228979176908L;

            @Override
            public void setBorder(Border border) {
                Object comp = getClientProperty("label-with-check");
                if (comp instanceof JComponent) {
                    ((JComponent) comp).setBorder(border);
                } else {
                    super.setBorder(border);
                }
            }
            
            @Override
            public void setBackground(Color bg) {
                Object comp = getClientProperty("label-with-check");
                if (comp instanceof JComponent) {
                    ((JComponent) comp).setBackground(bg);
                } else {
                    super.setBackground(bg);
                }
            }

            @Override
            public Color getBackground() {
                Object comp = getClientProperty("label-with-check");
                if (comp instanceof JComponent) {
                    return ((JComponent) comp).getBackground();
                } else {
                    return super.getBackground();
                }
            }

            // Reports non-opaque while wrapped, so the panel behind it paints the background.
            @Override
            public boolean isOpaque() {
                Object comp = getClientProperty("label-with-check");
                if (comp instanceof JComponent) {
                    return false;
                } else {
                    return super.isOpaque();
                }
            }
        };
        // A null foreground makes the label use its parent's foreground color.
        label.setForeground(null);
        // Notify the tree model when the icon changes so the node is refreshed.
        label.addPropertyChangeListener("icon", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only a DefaultTreeModel is told of the change, and getNode gives the current
                // node even if setNode replaced it.
                if (model instanceof DefaultTreeModel) {
                    ((DefaultTreeModel) model).nodeChanged(getNode());
                }
            }

        });
        // The label shows the text without its format info, and the full text is applied as
        // formatting below.
        label.setText(cf.removeFormatInfo(text));
        label.setOpaque(false);
        if (touch) {
            labelWithCheck = new LabelWithCheck();
        }
        // The row's own format is applied after any LabelWithCheck look set above.
        cf.formatControl(text, label);
    }

    protected void updateFormat() {
	}

	public boolean isIconSet() {
		// True only when the "iconDefined" client property is exactly Boolean.TRUE; if the
		// property is missing, the result is false.
		return Boolean.TRUE.equals(label.getClientProperty("iconDefined"));
	}
	
    public JComponent getRenderer() {
        return label;
    }

    /**
     * Returns null unless the pair was built in touch mode.
     */
    public LabelWithCheck getTouchRenderer() {
        return labelWithCheck;
    }
    
	public DefaultMutableTreeNode getNode() {
		return node;
	}

	public void setNode(DefaultMutableTreeNode node) {
		this.node = node;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public NamedChoice getChoice() {
		return choice;
	}

	public void setChoice(NamedChoice choice) {
		this.choice = choice;
	}
	
	public TreePath getPath() {
		return path;
	}

	public String toString() {
		return cf.removeFormatInfo(getText());
	}

	/**
	 * Two pairs with equal choices are equal even if their text, prefix or node differ; both
	 * methods require a non-null choice.
	 */
	public int hashCode() {
		return choice.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof ValueTreePair)) {
			return false;
		}

		return ((ValueTreePair)obj).getChoice().equals(getChoice());
	}
}
