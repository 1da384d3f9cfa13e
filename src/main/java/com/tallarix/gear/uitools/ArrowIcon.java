/*
 * Paints a filled triangular arrow in one colour inside a fixed width-by-height box. The arrow
 * points in one of four directions chosen at construction.
 */
package com.tallarix.gear.uitools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ArrowIcon implements Icon
{
   public static int NORTH = 0;
   public static int SOUTH = 1;
   public static int EAST = 2;
   public static int WEST = 3;

   private int point;
   private int iconWidth;
   private int iconHeight;

   private Color iconColor;


   public ArrowIcon(int width, int height, Color color, int direction)
   {
      iconWidth = width;
      iconHeight = height;
      iconColor = color;

      point = direction;
      // Any direction outside 0 to 3 falls back to NORTH, so paintIcon's final else branch only
      // ever sees WEST.
      if(point < NORTH || point > WEST)
      {
         point = NORTH;
      }
   }

   public void paintIcon(Component comp, Graphics gc, int xpos, int ypos)
   {
      gc.setColor(iconColor);

      // Integer halving drops a pixel on odd sizes. For example, width 9 gives dx 4, so the points
      // span xpos to xpos + 8.
      int dx = iconWidth / 2;
      int dy = iconHeight / 2;

      int xc = xpos + dx;
      int yc = ypos + dy;

      int xp[];
      int yp[];

      // Each branch lists two base corners and the tip. NORTH puts the tip at the top centre and
      // the base along the bottom edge.
      if(point == NORTH)
      {
         xp = new int[] { xc - dx, xc, xc + dx };
         yp = new int[] { yc + dy, yc - dy, yc + dy };
      }
      else if(point == SOUTH)
      {
         xp = new int[] { xc - dx, xc, xc + dx };
         yp = new int[] { yc - dy, yc + dy, yc - dy };
      }
      else if(point == EAST)
      {
         xp = new int[] { xc - dx, xc + dx, xc - dx };
         yp = new int[] { yc - dy, yc, yc + dy };
      }
      else // WEST
      {
         xp = new int[] { xc + dx, xc - dx, xc + dx };
         yp = new int[] { yc - dy, yc, yc + dy };
      }

      gc.fillPolygon(xp, yp, xp.length);
}

   public int getIconWidth()
   {
      return iconWidth;
   }

   public int getIconHeight()
   {
      return iconHeight;
   }
}
