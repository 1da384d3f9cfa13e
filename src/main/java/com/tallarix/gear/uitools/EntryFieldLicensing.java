/*
 * Provides the edit control for a feature-unlock setting, built from a read-only request-code
 * field, an unlock-key field and Copy / Paste Key buttons. When the stored value is 15 characters
 * long and the control is editable, updateControls decodes it into a RequestCode and keeps both
 * the raw text and the decoded object for later use. Keys typed, pasted or confirmed with Enter go
 * through validateField, which checks them against that RequestCode and, if accepted, stores a new
 * value built by genFeatUL. A key can therefore only be accepted after updateControls has decoded
 * a request code. setRequestCodeVisible rebuilds the panel each time the request-code row is shown
 * or hidden.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.util.ProductKey;
import com.tallarix.keys.core.model.HardwareID;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.KeyExpiryRandomID;
import com.tallarix.keys.core.model.RequestCode;
import com.tallarix.keys.core.ui.LongMessagePane;
import com.tallarix.keys.core.util.MiniByteAppender;
import com.tallarix.keys.core.util.RKUtils;
import com.tallarix.swingbean.RossTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class EntryFieldLicensing extends EntryField<String>
{
  public static final int MAX_LENGTH_UNLIMITED = -1;
  private static final int PART1_LENGTH=6;
  private static final int PART2_LENGTH=7;
  private static final int PART3_LENGTH=2;

  public static final Color LICENSE_ENABLED_COLOR = new Color(175,250,175);
  public static final Color LICENSE_ENABLED_TEXT = Color.black;
  public static final Color LICENSE_DISABLED_COLOR = new Color (255,140,140);
  public static final Color LICENSE_DISABLED_TEXT = Color.black;
  
  
  /**
   * The 15-character value that updateControls last decoded successfully, or null. genFeatUL cuts
   * its key parts from this text.
   */
  private String rawRequestCodeData=null;
  /**
   * The request code decoded by updateControls, or null when the value could not be decoded.
   * validateField returns silently while this is null.
   */
  private RequestCode reqCode = null;
  /**
   * False until the first layout has been built, so that the first call to setRequestCodeVisible
   * always builds it, even if the visibility it asks for matches the field's default of false.
   */
  private boolean stateSet = false;
  
  private boolean requestCodeVisible;
  private JTextField requestCodeField;
  private JFormattedTextField unlockKeyField;
  private JButton copyButton;
  private JButton pasteButton;
  private JPanel panel = new JPanel();

  public EntryFieldLicensing(String featureName, String value)
  {
    super();
    //Copy || paste bar
    requestCodeField = new RossTextField();
    requestCodeField.setEditable(false);
    requestCodeField.setFont( requestCodeField.getFont().deriveFont( Font.BOLD ) );
    requestCodeField.setHorizontalAlignment(SwingConstants.CENTER);

    unlockKeyField = new JFormattedTextField();
    // Sizes the key field to the width of 22 underscores plus its left and right insets, so the
    // width follows the current font.
    int wantedWidth = 22*unlockKeyField.getFontMetrics(unlockKeyField.getFont()).stringWidth("_")+unlockKeyField.getInsets().left+unlockKeyField.getInsets().right;
    unlockKeyField.setPreferredSize(new Dimension(wantedWidth, (int)unlockKeyField.getPreferredSize().getHeight()));
    unlockKeyField.addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Skipped while the base class is refreshing the controls, so text set from the stored
        // value is not validated again as if the user had typed it.
        if (!isUpdatingControls()) 
          delaySetValue();
      }
    });
    unlockKeyField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        super.keyPressed(e);      
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          validateField(unlockKeyField.getText());
        } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          // Escape discards the typed text by putting back the stored value and refreshing the
          // display from it.
          unlockKeyField.setText(getValue());
          updateControls();
        }
      }
    });
    copyButton = new JButton("Copy");
    copyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        EntryFieldLicensing.this.doCopy();
      }
    });
    
    pasteButton = new JButton("Paste Key");
    pasteButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        EntryFieldLicensing.this.doPaste();
      }
    });
    setEditable(true);
    // setEditable(true) runs first because it lays out the panel, and setValue then fills the
    // fields from the given value.
    setValue(value);
  }
  
  private void delaySetValue()
  {
    // The check is deferred to the event queue, so it reads the field's text after the current
    // event, such as a paste or a formatted-field value change, has finished.
    SwingUtilities.invokeLater( new Runnable() 
    {
      public void run() 
      {
        validateField(unlockKeyField.getText());
      }
    } );
  }
  
  private String knownValue;
  protected void validateField(String value) {
    // knownValue holds the last text that was checked, so the same text is not checked twice.
    // Resetting it to an empty string after a successful update lets the same text be entered
    // again later.
    if (value != null && !value.equals(knownValue)) {
      knownValue = value;
      value = value.trim();
      // Trimmed text shorter than 20 characters is never treated as a key. The word "remove" (any
      // case) stores "remove"; any other short text just redraws the controls from the stored
      // value.
      if(value.length()<20) {
        if (value.toLowerCase().equals("remove")) {
          setValue("remove", true);
          knownValue = "";
        } else {
          updateControls();
        }
      }
      else
      {
        try
        {
          if (reqCode == null)
            return;
          // The key is parsed from the field's raw text against the request's hardware ID. Any
          // parse failure, or any other exception in this block, ends in the "Invalid license key"
          // message below.
          KeyData data = new KeyData(unlockKeyField.getText(), reqCode.getHardwareID());

          // Expiry type 2 is a demo key bound to the request's random ID, 0 is permanent
          if (data.getExpiryType() == 2) {
            if (data.getExpiryData() instanceof KeyExpiryRandomID) {
              // A demo key must carry the same random ID as the current request code; otherwise it
              // was issued for a different request.
              if (((KeyExpiryRandomID)data.getExpiryData()).getRandomID() != reqCode.getRequestID()) {
                LongMessagePane.showMessageDialog(unlockKeyField.getTopLevelAncestor(), "The key is not valid for this request code.", "Error", 4);
                return;
              }
            }
          } else if (data.getExpiryType() != 0) 
          {
            LongMessagePane.showMessageDialog(unlockKeyField.getTopLevelAncestor(), "Only permanent and demo licenses are available for this type of licensing.\n" +
               "Your License is set to expire after "+data.getExpiryData().toString()+".", "Error", 4);
            return;
          }
            
          if (reqCode.isValidFor(data))
          {
            //Compute the new FeatUL
            String newValue = genFeatUL(data);
  
            if (newValue != null) {
              setValue(newValue, true);
              knownValue = "";
            } else {
              updateControls();
            }
          } else {
            LongMessagePane.showMessageDialog(unlockKeyField.getTopLevelAncestor(), "This license key is not valid for the feature you are trying to unlock.", "Error", 4);
            return;
          }
        }
        catch(Exception e)
        {
          // Long input is cut for the dialog. For example, 50 characters become the first 40
          // followed by "...".
          if (value.length() > 40)
            value = value.substring(0,40) + "...";
          LongMessagePane.showMessageDialog(unlockKeyField.getTopLevelAncestor(), "Invalid license key:\n\"" + value + "\"", "Error", 4);
        }
      }
    }
  }

  /**
   * Builds the new stored value from the decoded request text and the key's expiry type. It
   * returns null when there is no stored value, no decoded request, or an expiry type other than 0
   * or 2.
   */
  private String genFeatUL(KeyData data) {
    String featULCode;
        
    String myValue = getValue();
    if (myValue == null || rawRequestCodeData == null || rawRequestCodeData.length() != 15)
      return null;
    
    int offset = 0;
    // The parts are 6, 7 and 2 characters long, covering all 15 characters. Part 1 is characters
    // 0–5 and part 2 is characters 6–12. A demo key (type 2) gets "TEMP" plus characters 13–14 as
    // part 3, and a permanent key (type 0) gets "PERM".
    String keyPart1 = rawRequestCodeData.substring(offset,offset+PART1_LENGTH);
    offset+=PART1_LENGTH;
    String keyPart2 = rawRequestCodeData.substring(offset,offset+PART2_LENGTH);
    offset+=PART2_LENGTH;
    String keyPart3 = null;
    
    if (data.getExpiryType() == 2) {
      keyPart3 = "TEMP" + rawRequestCodeData.substring(offset,offset+PART3_LENGTH);
    } else if (data.getExpiryType() == 0) {
      keyPart3 = "PERM"; 
    }
    
    if (keyPart3 != null) {
      featULCode = ProductKey.computeKey(keyPart1, keyPart2, keyPart3);
      return featULCode;
    }
    
    return null;
  }

  /**
   * Rebuilds the panel with or without the request-code row. It returns early when the requested
   * state is already in place.
   */
  protected void setRequestCodeVisible(boolean visible) {
    if (this.requestCodeVisible == visible && this.stateSet) 
      return;

    // Finds which child has focus before removeAll below detaches them all, so focus can be given
    // back after the rebuild.
    JComponent focusComponent = null;
    if (unlockKeyField.hasFocus()) {
      focusComponent = unlockKeyField;
    } else if (requestCodeField.hasFocus()) {
      focusComponent = requestCodeField;
    } else if (copyButton.hasFocus()) {
      focusComponent = copyButton;
    } else if (copyButton.hasFocus()) {
      focusComponent = copyButton;
    } else if (pasteButton.hasFocus()) {
      focusComponent = pasteButton;
    }
  
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.PAGE_START;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.insets = new Insets(0,0,0,0);
    
    // The height is the key field's height alone, or, when the request row is shown, that height
    // plus the request field's height plus 10 pixels of spacing.
    int myHeight = ((int)unlockKeyField.getPreferredSize().getHeight() + gbc.insets.top + gbc.insets.bottom);
    if (visible) {
      myHeight += ((int)requestCodeField.getPreferredSize().getHeight() + 10);
    }
    
    // The insets are still all zero at this point, so the width works out to the key field's width
    // plus the Paste Key button's width.
    panel.setPreferredSize(new Dimension((int)(unlockKeyField.getPreferredSize().getWidth() + (gbc.insets.left * 2) + (gbc.insets.right * 2) + pasteButton.getPreferredSize().getWidth()), myHeight));
    panel.setSize(new Dimension(panel.getWidth(),myHeight));
    
    requestCodeVisible = visible;
    stateSet = true;
    
    panel.removeAll();
    panel.setLayout(new GridBagLayout());
    if (visible) {
      gbc.insets = new Insets(0,0,5,5);
      panel.add(requestCodeField, gbc);
      gbc.gridy = 1;
      gbc.insets = new Insets(0,0,0,5);
    }
    // When the request row is hidden, the key field sits alone at row 0, and neither button is
    // added to the panel.
    panel.add(unlockKeyField, gbc);

    gbc.weightx = 0;
    
    gbc.gridy = 0;
    gbc.gridx = 1;
    if (visible) {
      gbc.insets = new Insets(0,0,5,0);
      panel.add(copyButton, gbc);
  
      gbc.gridy = 1;
      gbc.insets = new Insets(0,0,0,0);
      panel.add(pasteButton, gbc);
    }
    
    panel.doLayout();
    // Focus goes back to the component that had it. When the row is hidden, it goes to the key
    // field instead, because the other components are no longer in the panel.
    if (visible && focusComponent != null) {
      focusComponent.grabFocus();
    } else if (focusComponent != null) {
      unlockKeyField.grabFocus();
    }
  }



  public void doCopy()
  {
    // Copies the decoded request code as it is shown in the field, not the raw stored value.
    RKUtils.copyStringToClipboard( requestCodeField.getText() );
  }
  public void doPaste()
  {
    String value = RKUtils.pasteStringFromClipboard();
    // The pasted text is checked on the event queue, the same way as typed text.
    unlockKeyField.setText( value );
    delaySetValue();
  }



  @Override
  public void setEditable(boolean editable) {
    super.setEditable(editable);
    unlockKeyField.setEditable(editable);
    // Editing shows the request row and read-only hides it. updateControls may then change that
    // again, depending on the stored value.
    setRequestCodeVisible(editable);
    updateControls();
  }
  
  /**
   * Left empty so that the base class border handling does not apply to this panel.
   */
  @Override
  protected void setAppropriateBorder() {
    //This is being disabled so only normal stuff can happen
  }

  @Override
  public String adjustValue(String newValue) {
    return newValue;
  }

  @Override
  public void updateControls() {
    // Both the raw text and the decoded request are cleared first, so that a value that fails to
    // decode leaves no stale request for validateField to use.
    rawRequestCodeData = null;
    
    String value = getValue(); 
    if (value == null)
      value = "";
    
    reqCode = null;
    
    if (value.length() == 15 && isEditable()) {
      try {
        // Decodes the 15 characters with the given alphabet. The fields are then read from ranges
        // 0–10, 10–20, 20–30, 30–65 and 65–75 of the result.
        MiniByteAppender appender = new MiniByteAppender(5, value,"0123456789BCDEFGHJKLMNPQRSTVWXYZ");
        
        int offset = 0;
        int companyID = (int)appender.getNumber(offset,offset+10);
        offset+=10;
  
        int productID = (int)appender.getNumber(offset,offset+10);
        offset+=10;
       
        int featureID = (int)appender.getNumber(offset,offset+10);
        offset+=10;
        
        byte[] hardwareBits = appender.getData(offset,offset+35);
        offset+=35;
  
        // offset+9+1 gives the same 10-wide range as the other numeric fields. The result is
        // narrowed to a short.
        short randomData = (short)appender.getNumber(offset,offset+9+1);
        
        reqCode = new RequestCode(companyID, productID, featureID, new HardwareID(hardwareBits, true), randomData);
        
        requestCodeField.setText(reqCode.getRequestCode());
        requestCodeField.setBackground(Color.white);
        requestCodeField.setForeground(Color.black);
        
        unlockKeyField.setBackground(Color.white);
        unlockKeyField.setForeground(Color.black);
        
        unlockKeyField.setFont(requestCodeField.getFont().deriveFont(Font.PLAIN));
        unlockKeyField.setHorizontalAlignment(SwingConstants.LEFT);
        rawRequestCodeData = value;
        setRequestCodeVisible(true);
      }catch (Exception e) {
        //Some number constraint did not match, just set it as is, we can't deal.
      }
    } else if (value.length() == 15 && !isEditable()) {
      // A pending request that cannot be edited is shown as the word "Unlicensed" instead of the
      // code.
      setRequestCodeVisible(false);
      
      unlockKeyField.setFont(requestCodeField.getFont().deriveFont(Font.BOLD));
      unlockKeyField.setHorizontalAlignment(SwingConstants.CENTER);
      
      unlockKeyField.setBackground(Color.white);
      unlockKeyField.setForeground(Color.black);
      unlockKeyField.setText("Unlicensed");
    } else {
      setRequestCodeVisible(false);
      
      // Any value that is not a 15-character code is shown as it is, except "remove", which shows
      // as an empty field. "licensed" is drawn green and "n/a" is drawn red, whatever their case.
      if (value != null && !value.toLowerCase().equals("remove")) {
        unlockKeyField.setText(value);
      } else {
        unlockKeyField.setText("");
      }
      
      unlockKeyField.setFont(requestCodeField.getFont().deriveFont(Font.BOLD));
      unlockKeyField.setHorizontalAlignment(SwingConstants.CENTER);
      
      if ("licensed".equals(value.toLowerCase())) {
        unlockKeyField.setBackground(LICENSE_ENABLED_COLOR);
        unlockKeyField.setForeground(LICENSE_ENABLED_TEXT);
      } else if ("n/a".equals(value.toLowerCase())) {
        unlockKeyField.setBackground(LICENSE_DISABLED_COLOR);
        unlockKeyField.setForeground(LICENSE_DISABLED_TEXT);        
      } else {
        unlockKeyField.setBackground(Color.white);
        unlockKeyField.setForeground(Color.black);
      }
    }
  }

  @Override
  public JComponent getControl() {
    return panel;
  }

  @Override
  public String getSetting() {
    return getValue();
  }

  @Override
  public JComponent getEditingControl() {
    return panel;
  }
}
