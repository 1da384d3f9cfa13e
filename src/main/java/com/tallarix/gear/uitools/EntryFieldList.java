/*
 * Presents an array of NamedChoice items as a single-selection JList and keeps the list selection
 * and the stored value in step. Selecting a row stores that choice. updateControls finds the
 * stored value among the choices; when it is absent, it adds one extra "Invalid Selection" row at
 * index choices.length and selects it. The static factories wrap the list in adapters for Integer
 * or String values. updateChoices replaces the items on the event thread, and the control
 * formatter styles the list by the selected choice's name.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.common.oglml.widgets.StyledListCellRenderer;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EntryFieldList extends EntryField<NamedChoice> implements ICanUpdateChoices {
  private NamedChoice[] choices; 
  private JList comboBox;
  private IControlFormatter cf;
  
  public static EntryFieldIntToNamedChoice createIntList(
      NamedChoice[] theChoices, 
      Integer theValue, 
      IControlFormatter cf, 
      Integer rowHeight, 
      boolean hgrid) {
    // The initial Integer is unboxed, so it must not be null. Its text serves as the choice's name
    // until updateControls matches it against the list with equals.
    EntryFieldList efr =  new EntryFieldList(theChoices, new NamedChoice(theValue.intValue(), theValue.toString()), cf, rowHeight, hgrid);
    return new EntryFieldIntToNamedChoice(theValue, efr);
  }
  
  public static EntryFieldStringToNamedChoice createStringList(
      NamedChoice[] theChoices, 
      String theValue, 
      IControlFormatter cf, 
      Integer rowHeight, 
      boolean hgrid) {
    EntryFieldList efr =  new EntryFieldList(theChoices, new NamedChoice(theValue, theValue.toString()), cf, rowHeight, hgrid);
    return new EntryFieldStringToNamedChoice(theValue, efr);
  }
  
  public EntryFieldList(
      NamedChoice[] theChoices, 
      NamedChoice theValue, 
      IControlFormatter cf, 
      Integer rowHeight, 
      boolean hgrid) {
    this.cf = cf;
    choices = theChoices;
    
    DefaultListModel listModel = new DefaultListModel();
    for (NamedChoice choice : choices) {
      listModel.addElement(choice);
    }
        
    comboBox = new JList(listModel);
    comboBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    setEditable(true);
    setValue(theValue);
    
    // The listener is added after setValue, so filling the list at construction does not store a
    // value back. Selecting the extra invalid row is ignored, because its index equals
    // choices.length. For example, with 3 choices that row is index 3.
    comboBox.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int selected = comboBox.getSelectedIndex();
        if (selected >= 0 && selected < choices.length) {
          NamedChoice newValue = choices[selected];
          setValue(newValue, true);
        }
      }
    });
    
    
    StyledListCellRenderer cellRenderer = new StyledListCellRenderer();
    if (rowHeight != null && rowHeight != 0)
      cellRenderer.setRowHeight(rowHeight);
    
    cellRenderer.setShowGrid(hgrid);
    comboBox.setCellRenderer(cellRenderer);
  }
  
  /**
   * Set some new choices (called when the items in a list have changed). The list
   *  is rebuilt later on the event thread; always returns true.
   */
  @Override
  public boolean updateChoices(NamedChoice[] newChoices, int indexHint) {
    // The array and the model are replaced together on the event thread. The new model never holds
    // the invalid row; updateControls then adds it again if the value is still absent.
    final NamedChoice[] newChoicesFinal = newChoices;
    
    SwingUtilities.invokeLater( new Runnable() 
    {
      public void run() 
      {
        //Set the new choices
        choices = newChoicesFinal;
  
        DefaultListModel listModel = new DefaultListModel();
        for (NamedChoice choice : choices) {
          listModel.addElement(choice);
        }
            
        comboBox.setModel(listModel);
        
        updateControls();
      }
    });
  
    return true;
  }

  @Override
  public void setEditable(boolean editable) {
    super.setEditable(editable);
    comboBox.setEnabled(editable);
  }
  
  @Override
  public JComponent getControl() {
    return comboBox;
  }

  /**
   * Matches the stored value to a row. With 3 choices and a value of 7, row 3 becomes "Invalid
   * Selection (7)" and is selected. If the value later equals choice 1, row 3 is removed and row 1
   * is selected. Nothing happens while the value is null.
   */
  @Override
  public void updateControls() {
    NamedChoice data = getValue();
    if (data != null) {
      int selectedIndex = -1;
      for (int i = 0; i < choices.length; i++) {
        if (choices[i].equals(data)) {
          selectedIndex = i;
          break;
        }
      }
      if (comboBox.getSelectedIndex() != selectedIndex
          && selectedIndex >= 0) {
        // The extra row is always at index choices.length, so removing it there leaves the real
        // choices unchanged.
        if (comboBox.getModel().getSize() > choices.length)
          ((DefaultListModel)comboBox.getModel()).removeElementAt(choices.length);
        
        comboBox.setSelectedIndex(selectedIndex);
      } else if (selectedIndex < 0){
        if (comboBox.getModel().getSize() <= choices.length)
          ((DefaultListModel)comboBox.getModel()).insertElementAt("Invalid Selection (" + data + ")", choices.length);
        else
          ((DefaultListModel)comboBox.getModel()).setElementAt("Invalid Selection (" + data + ")", choices.length);
        
        comboBox.setSelectedIndex(choices.length);
        selectedIndex = choices.length;
      } else if (comboBox.getModel().getSize() > choices.length) {
        ((DefaultListModel)comboBox.getModel()).removeElementAt(choices.length);
      }
      // Only real choices are passed to the formatter; the invalid row never is.
      if (selectedIndex >= 0 && selectedIndex < choices.length)
        cf.formatControl(choices[selectedIndex].getName(), comboBox);
      
      if (comboBox.getSelectedIndex() >= 0)
        comboBox.scrollRectToVisible(comboBox.getCellBounds(comboBox.getSelectedIndex(), comboBox.getSelectedIndex()));
    }
  }
  
  /**
   * Overriding as a default case since formatting is specified by cf, so we have no
   * control to do a catch all like EntryField.
   */
  @Override
  protected void setAppropriateBorder() {
    // The base border is skipped when the formatter has styling for the selected choice's name.
    // Otherwise the base class applies its own border.
    NamedChoice data = getValue();
    
    if (data != null) {
      int selectedIndex = -1;
      for (int i = 0; i < choices.length; i++) {
        if (choices[i].equals(data)) {
          selectedIndex = i;
          break;
        }
      }
      if (selectedIndex >= 0 && selectedIndex < choices.length) {
        if (cf.containsFormatting(choices[selectedIndex].getName())) 
          return;
      }
    }
    
    super.setAppropriateBorder();
  }

  @Override
  public JComponent getEditingControl() {
    return comboBox;
  }

  @Override
  public String getSetting() {
    NamedChoice value = getValue();
    if (value !=null) {
      return value.getValueString();
    }
    // "0" is the setting reported when no choice is stored.
    return "0";
  }

  
}
