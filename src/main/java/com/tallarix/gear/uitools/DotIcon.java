/*
 * Paints a round icon of equal width and height in layered ovals: a linear-gradient border fill, a
 * gray ring for icons 16 pixels or taller, and a radial-gradient center. The constructor fixes the
 * size and builds both paints, while setColor rebuilds only the center paint.
 */
package com.tallarix.gear.uitools;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
* A simple round icon drawn with a color plus an optional outer border color.
**/
public class DotIcon implements Icon  {
	public static final int DEFAULT_SMALL_SIZE = 14;
	public static final int DEFAULT_TREE_ICON_SIZE = 16;
	public static final int DEFAULT_LARGE_SIZE = 20;
	
    private int iconWidth;
    private int iconHeight;
    private Paint rp = null;
    private Paint bp = null;
    
    public DotIcon(int width, Color color, Color border) {
        iconWidth = width;
        iconHeight = width;
        // The size must be set before this call, because the radial paint is placed and sized from
        // it.
        setColor(color);
        if(border != null) {
            bp  = new GradientPaint(iconWidth, 0, 
            new Color(200, 200, 200), 0, iconHeight, border);
        }
    }
    
    public DotIcon(int width, Color color) {
        this(width, color, color);
    }

    public void paintIcon(Component comp, Graphics gc, int xpos, int ypos) {
        gc.translate(xpos, ypos);
        ((Graphics2D)gc).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
       
        //Draw the border
        ((Graphics2D)gc).setPaint(bp);
        gc.fillOval(0, 0, iconWidth - 1, iconHeight - 1);    
        
        //Small icons get no dark outline
        if(getIconHeight() < 16) {
            ((Graphics2D)gc).setPaint(rp);
            gc.fillOval(2, 2, iconWidth - 4, iconHeight - 4);
        } else {
            //Draw a dark outline
            gc.setColor(new Color(100, 100, 100));
            gc.fillOval(2, 2, iconWidth - 4, iconHeight - 4);
            
            //Draw the icon
            ((Graphics2D)gc).setPaint(rp);
            gc.fillOval(3, 3, iconWidth - 6, iconHeight - 6);
        }
       
        ((Graphics2D)gc).setPaint(null);
        gc.translate(-xpos, -ypos);
    }
    
    public int getIconWidth() {
        return iconWidth;
    }
    
    public int getIconHeight() {
        return iconHeight;   
    }
    
    public void setColor(Color color) {
        // The highlight sits 60% across and 30% down, with a radius of 70% of the width. For a
        // width of 14, that is point (8, 4) and radius 9.8, and the edge darkens once; widths over
        // 15 darken twice.
        rp = new RadialGradientPaint(new Point((int)(iconWidth * 0.6f), (int)(iconHeight * 0.3f)), iconWidth * 0.7f, new float[] {0, 1.0f},
                new Color[] {color, (iconWidth > 15) ? color.darker().darker() : color.darker()});
    }
}
