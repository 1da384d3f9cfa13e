/*
 * Edits a multi-line string in a word-wrapping text area inside a scroll pane that has no
 * horizontal scroll bar. The text length is bounded by a document filter built with maxLength. By
 * default the text is stored as the value when the area loses focus. In instant-update mode it is
 * stored after each editing key instead, and keysTyped keeps updateControls from overwriting text
 * the user is typing. getSetting reads the live text rather than the stored value.
 */
package com.tallarix.gear.uitools;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;

public class EntryFieldMultiLineTextField extends EntryField<String> implements IControlArrayEntryField
{
  private final static int VISIBLE_ROWS = 10;
  private final static int VISIBLE_COLUMNS = 60;
  
  private boolean instantUpdate = false;
    
  private JTextArea textArea = null;
  private boolean keysTyped = false;

  private JScrollPane control = null;
  
  public EntryFieldMultiLineTextField(int maxLength, String initialValue)
  {
    super();
    CreateEntryFieldMultiLineTextField(maxLength, initialValue,
        VISIBLE_ROWS, VISIBLE_COLUMNS);
  }

  public EntryFieldMultiLineTextField(int maxLength, String initialValue, int maxRows, int maxColumns)
  {
    super();
    CreateEntryFieldMultiLineTextField(maxLength, initialValue, maxRows, maxColumns);
  }

  /**
   * Shared by both constructors. The text area is created before setEditable runs, because the
   * overridden setEditable uses it.
   */
  public void CreateEntryFieldMultiLineTextField(int maxLength, String initialValue,
      int rows, int cols) {
    textArea = new JTextArea(rows, cols);
    textArea.setFont(textArea.getFont().deriveFont(Font.PLAIN, textArea.getFont().getSize()));
    
    ((AbstractDocument)textArea.getDocument()).setDocumentFilter( new DocumentUTF8ByteFilter( maxLength, textArea ) );
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    setEditable(true);
    setValue(initialValue);

    textArea.addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
        // A new focus period starts with no keys typed, so updateControls may refresh the text
        // until the user edits it.
        keysTyped = false;
      }

      public void focusLost(FocusEvent e)
      {
        if (!isInstantUpdate()) {
          commitEdit();
        } else {
          // In instant mode the edits are already stored, so the text is reloaded from the stored
          // value once the area no longer has focus.
          updateControls();
        }
      }
    });
    
    textArea.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // Enter does not commit, and the key is not consumed, so the text area still inserts the
        // line break.
        if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
          //do nothing
        } else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE )
        {
          textArea.setText(getValue());
        } else if (isInstantUpdate() && ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) || (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED))) {
          keysTyped = true;

          // keyPressed runs before the typed character reaches the document, so the commit is
          // deferred to read the text after the keystroke has been applied.
          SwingUtilities.invokeLater( new Runnable() 
          {
            public void run() 
            {
              commitEdit();
            }            
          } );
        }
      }
    });
    
    control = new JScrollPane(textArea) {
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        //Make anything that's scrolling have a max since it likes to not respect wrapping in the width calc sometimes...
        return new Dimension((int)Math.min(dim.getWidth(), 300), (int)dim.getHeight()); 
      }
    };
    control.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);  
  }

  @Override
  public void commitEdit() {
    // Unchanged text is not stored again.
    if (textArea.getText().equals(getValue()))
      return;
    
    setValue(textArea.getText(), true);
  }

  public boolean isInstantUpdate() {
    return instantUpdate;
  }

  public void setInstantUpdate(boolean instantUpdate) {
    this.instantUpdate = instantUpdate;
  }

  @Override
  public void setEditable(boolean editable) {
    super.setEditable(editable);
    textArea.setEditable(editable);
    setAppropriateBorder(textArea);
  }

  @Override
  public JComponent getControl() {
    return control;
  }
  
  @Override
  public JComponent getEditingControl()
  {
    return null;
  }

  //If saving it probably wants live field data not old value
  @Override
  public String getSetting() {
    return textArea.getText();
  }
  
  @Override
  public void updateControls() {
    // This keeps the user's text in place while they are typing in instant mode.
    if (isInstantUpdate() && textArea.hasFocus() && keysTyped)
      return;
      
    textArea.setText(getValue());
  }

  
  ////
  //-----------IControlArrayEntryField
  ////
  @Override
  public JComponent[] getControls() { return new JComponent[] {textArea}; }
}
