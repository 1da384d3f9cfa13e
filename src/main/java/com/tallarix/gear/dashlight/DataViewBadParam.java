/*
 * Builds a view that shows an error in bold red HTML under a given label. The message and
 * exception are merged once in the constructor into a rich label. The other methods return that
 * label's control, a horizontal fill hint and a null ID, and ignore editing and closing.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldRichLabel;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;

public class DataViewBadParam implements DataView
{


   private EntryField<String> text;
   private LabelInfo labelText;


   public DataViewBadParam(String label, String message, Exception exception)
   {
      this.labelText = new LabelInfo(label);

      StringBuffer totalMessage = new StringBuffer("<font color=\"#FF0000\"><b>");
      if (message != null)
         totalMessage.append(message);
      if (exception != null)
      {
         if (message != null)
            totalMessage.append("<br>Error Details: ");
         // Newlines become <br> plus a newline so the HTML keeps line breaks. For example, message
         // "Bad" with exception text "x\ny" gives "Bad<br>Error Details: x<br>\ny". When the
         // exception has no message, its class name is shown instead.
         if (exception.getMessage() != null)
            totalMessage.append(exception.getMessage().replace("\n", "<br>\n"));
         else
            totalMessage.append(exception.getClass().getName());
      }
      totalMessage.append("</b></font>");

      text = new EntryFieldRichLabel(totalMessage.toString(), null);


   }


   @Override
   public void close()
   {
   }


   @Override
   public JComponent getControl()
   {
      return text.getControl();
   }


   @Override
   public int getFillHint()
   {
      return FILL_HORIZONTAL;
   }


   @Override
   public LabelInfo getLabelText()
   {
      return labelText;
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
   public void collectComponents(Object comp, Collection<Component> collector)
   {
      collector.add(getControl());
   }
}
