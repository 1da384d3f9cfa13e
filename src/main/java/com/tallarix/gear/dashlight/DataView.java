/*
 * Contract for a labelled Swing control: implementations hand out the control, its label, a fill
 * hint built from the constants below and an ID, accept an editable switch, report their
 * components to a collector, and must be closed.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.IComponentCollector;
import com.tallarix.common.oglml.IMustBeClosed;

import javax.swing.JComponent;

public interface DataView extends IMustBeClosed, IComponentCollector
{
   public static final String PROP_DATA_VIEW = "DataView";
   public static final String PROP_CONTEXT = "ViewContext";
   public static final String PROP_ENTRY_FIELD = "EntryField";


   public void setEditable(boolean editable);

   public JComponent getControl();

   public LabelInfo getLabelText();

   public int getFillHint();

   @Override
   public void close();


   public static final int USE_PARAM_WIDGET = -1;
   public static final int FILL_NONE = 0;
   public static final int FILL_HORIZONTAL = 1;
   public static final int FILL_VERTICAL = 2;
   /**
    * The fill hints are bit flags: FILL_BOTH is 1 | 2 = 3, and the greedy flags use bits 4 and 8,
    * so they can be OR-ed with the others.
    */
   public static final int FILL_BOTH = FILL_HORIZONTAL | FILL_VERTICAL;
   public static final int FILL_GREEDY_HORIZONTAL = 4;
   public static final int FILL_GREEDY_VERTICAL = 8;


   public String getID();


}
