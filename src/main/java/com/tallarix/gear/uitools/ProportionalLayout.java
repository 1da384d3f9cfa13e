/*
 * Lays out the first two components of a container side by side or stacked, splitting the space in
 * the ratio rel1:rel2 with a fixed gap between them. A single component gets the whole inner area,
 * and components past the second are not positioned. The size queries scale each component up to
 * the total it would need at its share and take the larger, so both fit.
 */
package com.tallarix.gear.uitools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class ProportionalLayout implements LayoutManager {
	/** Horizontal orientation. */
    public static final int HORIZONTAL = 0;
    /** Vertical orientation. */
    public static final int VERTICAL = 1;

	/**
	 * Ratio weights are clamped to at least 1, so divisions by rel1, rel2 and their sum never see
	 * zero.
	 */
	private int rel1;
	private int rel2;
	/**
	 * Any value other than VERTICAL is laid out horizontally.
	 */
	private int orient;
	/**
	 * Clamped to at least 0.
	 */
	private int gap;
	
	public ProportionalLayout(int orientation, int prop1, int prop2, int pgap) {
		orient = orientation;
		rel1   = Math.max(prop1, 1);
		rel2   = Math.max(prop2, 1);
		gap    = Math.max(pgap, 0);
	}
	
	public ProportionalLayout() {
		this(HORIZONTAL, 1, 1, 0);
	}
	

    /**
     * Not used in this layout manager.
     */
    @Override
	public void addLayoutComponent(String name, Component comp) {}

    /**
     * Not used in this layout manager.
     */
    @Override
	public void removeLayoutComponent(Component comp) {}

    /**
     * Computes the container size needed to give both components their proportional share.
     */
    private Dimension computeLayoutSize(Insets insets, Dimension dim1, Dimension dim2) {
    	// Horizontal example with rel 1:2 and widths 30 and 50: w1 = 3*30/1 = 90 and w2 = 3*50/2 =
    	// 75, so the width is 90 plus gap plus insets, and the height is the larger child height.
    	// Integer division truncates.
    	int w1, w2, h1, h2, hgap, vgap;

    	if (orient == VERTICAL) {
    		w1 = dim1.width;
    		w2 = dim2.width;
    		h1 = (rel1+rel2)*dim1.height/rel1;
    		h2 = (rel1+rel2)*dim2.height/rel2;
    		hgap = 0;
    		vgap = gap;
    	} else {
    		w1 = (rel1+rel2)*dim1.width/rel1;
    		w2 = (rel1+rel2)*dim2.width/rel2;
    		h1 = dim1.height;
    		h2 = dim2.height;
    		hgap = gap;
    		vgap = 0;
    	}

    	return new Dimension(insets.left + insets.right + Math.max(w1, w2) + hgap,
    			insets.top + insets.bottom + Math.max(h1, h2) + vgap);
    }
    
    @Override
	public Dimension preferredLayoutSize(Container parent) {
		// The AWT tree lock keeps the component count and sizes steady during the query.
		synchronized (parent.getTreeLock()) {
			
			Dimension dim1 = new Dimension(0,0);
			Dimension dim2 = new Dimension(0,0);
			// Missing components count as 0x0, so an empty container asks for only its insets plus
			// the gap.
			if (parent.getComponentCount()>0) {
		    	dim1 = parent.getComponent(0).getPreferredSize();
			}
			if (parent.getComponentCount()>1) {
		    	dim2 = parent.getComponent(1).getPreferredSize();
			}
	    	
	    	return computeLayoutSize(parent.getInsets(), dim1, dim2);
		}
	}

    
    @Override
	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			
			Dimension dim1 = new Dimension(0,0);
			Dimension dim2 = new Dimension(0,0);
			if (parent.getComponentCount()>0) {
		    	dim1 = parent.getComponent(0).getMinimumSize();
			}
			if (parent.getComponentCount()>1) {
		    	dim2 = parent.getComponent(1).getMinimumSize();
			}
			
	    	return computeLayoutSize(parent.getInsets(), dim1, dim2);
		}
	}

    /**
     * Lays out the container in the specified panel.
     *
     * @param parent  the component which needs to be laid out
     */
    @Override
	public void layoutContainer(Container parent) {
    	synchronized (parent.getTreeLock()) {
    		Insets insets = parent.getInsets();
    		int ncomponents = parent.getComponentCount();
    		
    		int w = parent.getWidth() - (insets.left + insets.right);
    		int h = parent.getHeight() - (insets.top + insets.bottom);
    		
    		int x = insets.left;
    		int y = insets.top;
    		
    		// A lone component fills the inner area and no gap is applied.
    		if (ncomponents == 1) {
    			Component comp = parent.getComponent(0);
    			comp.setBounds(x, y, w, h);
    		} else if (ncomponents > 1) {
    			Component comp1 = parent.getComponent(0);
    			Component comp2 = parent.getComponent(1);
    			
    			if (orient == ProportionalLayout.VERTICAL) {
    				// Example: h = 100, gap = 10, rel 1:3 gives h1 = 90/4 = 22; the second
    				// component gets 100-10-22 = 68 at y+32. It takes the remainder, so truncation
    				// never leaves pixels unused.
    				int h1 = rel1*(h-gap)/(rel1+rel2);
    				comp1.setBounds(x, y, w, h1);
    				comp2.setBounds(x, y+gap+h1, w, h-gap-h1);
    			} else {
    				// Same split along the width, with the same remainder rule.
    				int w1 = rel1*(w-gap)/(rel1+rel2);
    				comp1.setBounds(x, y, w1, h);
    				comp2.setBounds(x+gap+w1, y, w-gap-w1, h);
    			}
    		}
    	}
    }

}
