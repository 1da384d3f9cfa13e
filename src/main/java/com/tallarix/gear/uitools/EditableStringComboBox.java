/*
 * Wraps a JComboBox in a panel and tracks a committed string value, with Glazed Lists autocomplete
 * over choices that are either plain strings or NamedChoice items. currentValue holds the
 * committed value and chosenValue the pending one. The item listener records a pick and its time,
 * and when the popup closes the pick is committed only if it came within POPUP_TIME_OUT. Typed
 * text is committed on Enter or focus loss, after getSelectedItemForString maps a typed name to
 * its value string; Escape and a cancelled popup restore currentValue. ChangeListeners hear only
 * of real commits, and setSelectedItem changes the value without notifying them.
 */
package com.tallarix.gear.uitools;

import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.swing.AutoCompleteSupport;

import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.common.oglml.utils.NamedChoice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class EditableStringComboBox extends JPanel implements IContainerComponent {

   private static final long serialVersionUID = 1L;
   private JComboBox comboBox;
   private JTextField  editingComponentOfJComboBox;
   
   /**
    * Notified in insertion order. The event carries only this panel, so listeners read the value
    * through getSelectedItem.
    */
   private LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
   /**
    * Committed value; for NamedChoice items it holds the value string, not the displayed name.
    */
   private String currentValue = null;
   /**
    * Last value picked or committed; it differs from currentValue only while a popup pick is
    * pending.
    */
   private String chosenValue = null;
   /**
    * Time of the last recorded pick, compared against POPUP_TIME_OUT when the popup closes.
    */
   private long timeItemEventFired = 0;
   /**
    * Length the editor was last sized for, so updateSize resizes only when the length changes.
    */
   private int dynamicDesireLength = 0;
   private int desireLength = 0;
   
   private boolean strict;
   private AutoCompleteSupport autoCompleteSupport;
   private static final long POPUP_TIME_OUT = 500;
   
   public EditableStringComboBox(Object choices, int desireLength, boolean strict) {
      super();
      this.strict = strict;
      this.desireLength = desireLength;
      
      setOpaque(false);
      
      // Only String arrays make the combo editable here. choices must be one of these two array
      // types, because the listener setup below needs a combo.
      if (choices instanceof String[]) {
         comboBox = new JComboBox(new DefaultComboBoxModel((String[])choices));
         comboBox.setEditable(true);
      }
      else if(choices instanceof NamedChoice[]) {
         comboBox = new JComboBox(new DefaultComboBoxModel((NamedChoice[])choices));
      }
      
      comboBox.addItemListener(new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            // Ignores deselection events for the previous item.
            if(e.getStateChange() != ItemEvent.SELECTED)
               return;
            
            // A pick is only recorded here, not committed; the popup closing decides whether it
            // becomes currentValue.
            if (isEditable()) {
               Object chosen = e.getItem();
               if (chosen instanceof NamedChoice) {
                  chosenValue = ((NamedChoice)chosen).getValueString();
               }
               else {
                  chosenValue = chosen.toString();
               }
               timeItemEventFired = System.currentTimeMillis();
            }
         }});
      
      setupEditingComponentOfComboBox(choices);
      setUpPopupMenuListener();
      
      if (choices instanceof String[]) {
         autoCompleteSupport = AutoCompleteSupport.install(comboBox, GlazedLists.eventListOf((String[])choices));
      }
      else if (choices instanceof NamedChoice[]) {
         autoCompleteSupport = AutoCompleteSupport.install(comboBox, GlazedLists.eventListOf((NamedChoice[])choices));
      }
      
      // setSelectedItem later turns strict mode off to show a value not in the list, and back on
      // when a listed value is chosen.
      autoCompleteSupport.setStrict(strict);
      
      setLayout(new GridLayout(1, 1, 0, 0));
      add(comboBox);
      
      // Seeds currentValue from the initial selection without notifying listeners.
      Object current = comboBox.getSelectedItem();
      if (current instanceof NamedChoice) {
         currentValue = ((NamedChoice)current).getValueString();
      }
      else if (current != null) {
         currentValue = current.toString();
      }         
   
   }
   
   /**
    * Commits the editor text as Enter or focus loss would, and notifies listeners only if it
    * differs from the committed value.
    */
   public void commitEdit() {
      String newValue = getSelectedItemForString(this.editingComponentOfJComboBox.getText());
      if(!newValue.equals(currentValue)) {
         currentValue = newValue;
         chosenValue = currentValue;
         notifyListeners();
      }
   }
   
   @Override
   public void setBorder(Border border) {
      // comboBox is null until the constructor assigns it, so a border set earlier goes to the
      // panel. Afterwards the combo and its editor share the border.
      if(this.comboBox != null) {
         this.comboBox.setBorder(border);
         this.editingComponentOfJComboBox.setBorder(border);
      }
      else {
         super.setBorder(border);
      }
   }
   
   public Border getBorder() {
      if(this.comboBox != null) {
         return this.comboBox.getBorder();
      }
      else {
         return super.getBorder();
      }
   }
   
   private void setupEditingComponentOfComboBox(Object choices) {
      // The cast requires the combo's editor to be a JTextField.
      editingComponentOfJComboBox = (JTextField) comboBox.getEditor().getEditorComponent();
      
      editingComponentOfJComboBox.addFocusListener(new FocusAdapter() {

         @Override
         public void focusLost(FocusEvent e) {
            // Typing a NamedChoice name commits its value string, so "High" becomes "3" for an
            // item whose value is "3".
            String newValue = getSelectedItemForString(editingComponentOfJComboBox.getText());
            
            if(! newValue.equals(currentValue)) {
               currentValue = newValue;
               chosenValue = currentValue;
               notifyListeners();
            }
         }});
      
      editingComponentOfJComboBox.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            String newValue = getSelectedItemForString(editingComponentOfJComboBox.getText());
            
            if(! newValue.equals(currentValue)) {
               currentValue = newValue;
               chosenValue = currentValue;
               notifyListeners();
            }
         }});
      
      editingComponentOfJComboBox.addKeyListener(new KeyAdapter() {

               @Override
               public void keyPressed(KeyEvent e) {
                  super.keyPressed(e);

                  // Escape reverts the editor to the committed value and drops any pending pick,
                  // without notifying listeners.
                  if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
                     setSelectedItem(currentValue);
                     chosenValue = currentValue;
                  }
               }
            });
      updateSize(choices);
   }
   
   private void updateSize(Object choices) {
      // A positive desireLength fixes the width; otherwise the longest choice text sets it, so
      // choices "a" and "abcd" give 4.
      int desireLength = this.desireLength;
      
      if(desireLength <= 0) {
         if (choices instanceof String[]) {
            for(String choice : (String[])choices) {
               if(desireLength < choice.length()) {
                  desireLength = choice.length();
               }
            }
         }
         else if(choices instanceof NamedChoice[]) {
            for(NamedChoice choice : (NamedChoice[])choices) {
               if(desireLength < choice.toString().length()) {
                  desireLength = choice.toString().length();
               }
            }
         }
      }
      
      if (desireLength > 0 && desireLength != dynamicDesireLength) {
         dynamicDesireLength = desireLength;
         // The width is one more than the length, counted in underscore widths, plus the left and
         // right insets. A 7-pixel underscore, length 10 and insets of 2 each give 7*11+4 = 81
         // pixels. The height stays as it was.
         int wantedWidth = this.editingComponentOfJComboBox.getFontMetrics(this.editingComponentOfJComboBox.getFont()).stringWidth("_") * (desireLength + 1) + editingComponentOfJComboBox.getInsets().left + editingComponentOfJComboBox.getInsets().right;
         editingComponentOfJComboBox.setPreferredSize(new Dimension(wantedWidth , (int)editingComponentOfJComboBox.getPreferredSize().getHeight()));
      }
   }
   
   private void setUpPopupMenuListener() {
      comboBox.addPopupMenuListener(new PopupMenuListener(){
         // Holds the combo background saved when the popup opens, so it can be restored when the
         // popup closes; meanwhile the combo uses the text field background.
         private Color defaultColor = null;
         public void popupMenuCanceled(PopupMenuEvent e) {
            if(this.defaultColor != null) {
               comboBox.setBackground(this.defaultColor);
            }
            // Cancel discards the pick and puts the committed value back.
            setSelectedItem(currentValue);
            chosenValue = currentValue;
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            if(this.defaultColor != null) {
               comboBox.setBackground(this.defaultColor);
            }
         
            // Commits only a pick made less than POPUP_TIME_OUT ms before closing. A pick at 1000
            // ms commits if the popup closes at 1300 ms but not at 1600 ms.
            if (isEditable() && 
                  chosenValue != null && ! chosenValue.equals(currentValue) &&
                  System.currentTimeMillis() - timeItemEventFired < POPUP_TIME_OUT) {
               currentValue = chosenValue;
               notifyListeners();
            }
         }

         public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            Color myBGColor = UIManager.getColor("TextField.background");
            if(myBGColor != null) {
               this.defaultColor = comboBox.getBackground();
               comboBox.setBackground(myBGColor);
            }
         }});
   }
   
   public String getSelectedItem() {
      return getSelectedItemForString(currentValue);
   }

   /**
    * The scan stops at the first item that is not a NamedChoice, so with String choices the input
    * comes back unchanged. An exact value-string match wins; failing that, the last item whose
    * name matches supplies its value string; failing both, the input is returned. With name "High"
    * and value "3", both "High" and "3" give "3", while "x" gives "x".
    */
   public String getSelectedItemForString(String item) {
      boolean found = false;
      String currentValue = item;
      String backup = null;
      for (int i = 0; i < comboBox.getItemCount(); i++) {
         Object item2 = comboBox.getItemAt(i);
         if (!(item2 instanceof NamedChoice)) {
            break;
         } else {
            if (((NamedChoice) item2).getValueString().equals(item) ) {
               found = true;
               currentValue = ((NamedChoice) item2).getValueString();
               break;
            }
            else if(((NamedChoice) item2).getName().equals(item)){
               backup = ((NamedChoice) item2).getValueString();
            }
         }
      }
      
      if(found == false && backup != null) {
         currentValue = backup;
      }
      
      return currentValue;
   }
   
   /**
    * Matches value strings only, not names. A match selects that NamedChoice and restores strict
    * mode if the box was built strict; any other value turns strict off so it can be shown as
    * given. currentValue is set without notifying listeners.
    */
   public void setSelectedItem(String item) {
      boolean found = false;
      NamedChoice foundItem = null;
      String currentValue = item;
      for (int i = 0; i < comboBox.getItemCount(); i++) {
         Object item2 = comboBox.getItemAt(i);
         if (!(item2 instanceof NamedChoice)) {
            break;
         } else {
            if (((NamedChoice) item2).getValueString().equals(item) ) {
               found = true;
               foundItem = (NamedChoice) item2;
               currentValue = foundItem.getValueString();
               break;
            }
         }
      }
      
      if (found) {
         comboBox.setSelectedItem(foundItem);
         if (foundItem instanceof NamedChoice && this.strict) {
            this.autoCompleteSupport.setStrict(true);
         }
      } else {
         this.autoCompleteSupport.setStrict(false);
         comboBox.setSelectedItem(item);
      }
      this.currentValue = currentValue;
      adjustCaret();
   }

   private void notifyListeners() {
      ChangeEvent evt = new ChangeEvent(this);
      
      for(ChangeListener listener : this.listeners) {
         listener.stateChanged(evt);
      }
   }
   
   public void setEditable(boolean editable) {
      comboBox.setEditable(editable);
   }
   
   public boolean isEditable() {
      return comboBox.isEditable();
   }
   
   public void addChangeListener(ChangeListener listener) {
      this.listeners.add(listener);
   }
   
   public void removeChangeListener(ChangeListener listener) {
      this.listeners.remove(listener);
   }
   
   public void setBackground(Color bg) {
      super.setBackground(bg);
      if(comboBox != null) {
         comboBox.setBackground(bg);
      }
   }
   
   public void setForeground(Color fg) {
      super.setForeground(fg);
      if(comboBox != null) {
         comboBox.setForeground(fg);
      }
   }
   
   /**
    * Moves the caret to the start of an unfocused editor, so long text shows from its beginning.
    */
   protected void adjustCaret() {
       if (comboBox == null) {
           return;
       }
       Component editor = comboBox.getEditor().getEditorComponent();
       if (editor != null && !editor.hasFocus()) {
           if (editor instanceof JTextField) {
               ((JTextField) editor).setCaretPosition(0);
           }
       }
   }

   public void updateChoices(Object newChoices) {
      // Autocomplete is uninstalled before the model is replaced, then reinstalled over the new
      // list with the original strict setting.
      this.autoCompleteSupport.uninstall();
      if (newChoices instanceof String[]) {
         comboBox.setModel(new DefaultComboBoxModel<String>((String[])newChoices));
         autoCompleteSupport = AutoCompleteSupport.install(comboBox, GlazedLists.eventListOf((String[])newChoices));
      }
      else if (newChoices instanceof NamedChoice[]) {
         comboBox.setModel(new DefaultComboBoxModel<NamedChoice>((NamedChoice[])newChoices));
         autoCompleteSupport = AutoCompleteSupport.install(comboBox, GlazedLists.eventListOf((NamedChoice[])newChoices));
      }
      this.autoCompleteSupport.setStrict(this.strict);
      updateSize(newChoices);
      adjustCaret();
   }
   
   /**
    * Returns the combo, its editor and the first JButton found inside the combo; the last entry
    * can be null.
    */
   public Component[] getSubComponents() {
      Component[] subComponents = new Component[3];
      subComponents[0] = comboBox;
      subComponents[1] = editingComponentOfJComboBox;
      subComponents[2] = getButtonSubComponent(comboBox);
      
      return subComponents;
   }
   
   /**
    * Searches depth first but follows only the first child at each level that is a Container. It
    * returns null when that path ends without a JButton.
    */
   private static JButton getButtonSubComponent(Container container) {
      if (container instanceof JButton) {
         return (JButton) container;
      }
      for (Component component : container.getComponents()) {
         if (component instanceof Container) {
            return getButtonSubComponent((Container) component);
         }
      }
      return null;
   }
      
}
