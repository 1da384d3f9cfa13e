/*
 * Placeholder view with a label and, only when built with no arguments, an empty JPanel as its
 * control; it asks to fill both directions and has no ID.
 */
package com.tallarix.gear.dashlight;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataViewBlank implements DataView
{


   private JComponent control;
   private LabelInfo label;


   public DataViewBlank()
   {
      this.label = new LabelInfo("");
      this.control = new JPanel();
   }


   /**
    * This constructor and the next leave control null, so getControl returns null and
    * collectComponents passes that null to the collector.
    */
   public DataViewBlank(String label)
   {
      this.label = new LabelInfo(label);
   }


   public DataViewBlank(LabelInfo label)
   {
      this.label = label;
   }


   @Override
   public JComponent getControl()
   {
      return control;
   }


   @Override
   public LabelInfo getLabelText()
   {
      return label;
   }


   @Override
   public int getFillHint()
   {
      return FILL_BOTH;
   }


   @Override
   public void setEditable(boolean editable)
   {
   }


   @Override
   public String getID()
   {
      return null;
   }


   @Override
   public void close()
   {
      // Closing forwards to the label, so a LabelInfo given to the constructor is closed here
      // along with this view.
      label.close();
   }


   @Override
   public void collectComponents(Object comp, Collection<Component> collector)
   {
      collector.add(getControl());
   }
}
