package com.tallarix.gear.uitools;

import com.tallarix.gear.util.UTF8Utils;

import java.io.UnsupportedEncodingException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * This class is a Document Filter that filters the inputs into the document based on a size limit
 * rather than the number of characters.
 * 
 */
public class DocumentUTF8ByteFilter extends DocumentFilter {
    
    private int maxBytesAllowed = 0;
    private JTextComponent textComp = null;
    
    /**
     * This class is a Document Filter that filters the inputs into the document based on a size limit
     * rather than the number of characters.
     * @param maxBytes The maximum number of bytes allowed to be insert into the document.
     * @param textComp The text component associated with the document.
     */
    public DocumentUTF8ByteFilter(int maxBytes, JTextComponent textComp) 
            throws NullPointerException {
        // Checked up front because replace reads the text from this component.
        if (textComp == null) {
            throw new NullPointerException("Text component cannot be null");
        }
        maxBytesAllowed = maxBytes;
        this.textComp = textComp;
    }

    @Override
    public void replace(DocumentFilter.FilterBypass filterBypass, int offset,
            int length, String text, AttributeSet attrs)
            throws BadLocationException {
        // A limit of zero or less turns the filter off, and null text goes through unchanged.
        if (text != null && maxBytesAllowed > 0) {
            try {
                byte textToReplaceInBytes[] = text.getBytes("UTF-8");
                byte totalBytesOfCurrentDocumentTextSoFar[] = 
                    textComp.getText().getBytes("UTF-8");
                
                // The limit covers the component's whole text in UTF-8 bytes, not its character
                // count.
                if (textToReplaceInBytes.length + totalBytesOfCurrentDocumentTextSoFar.length
                        > maxBytesAllowed) {
                    // For a plain insert, e.g. limit 10 with 8 bytes present, only 2 bytes of the
                    // new text are kept.
                    if (length == 0) {
                        int numOfBytesLeftForInserting = maxBytesAllowed 
                                - totalBytesOfCurrentDocumentTextSoFar.length;
                        text = new String(UTF8Utils.
                                truncateWithoutCorruptBytes(numOfBytesLeftForInserting,
                                textToReplaceInBytes), "UTF-8");
                    } else {
                        byte deletedTextInBytes[] = textComp.getText(offset, length).
                                getBytes("UTF-8");
                        // The bytes being replaced are freed first, e.g. limit 10, text 10 bytes,
                        // replacing 3 bytes leaves room for 3.
                        int numOfBytesLeftForInserting = maxBytesAllowed 
                                - totalBytesOfCurrentDocumentTextSoFar.length
                                + deletedTextInBytes.length;
                        if (numOfBytesLeftForInserting < textToReplaceInBytes.length) {
                            text = new String(UTF8Utils.
                                truncateWithoutCorruptBytes(numOfBytesLeftForInserting,
                                textToReplaceInBytes), "UTF-8");
                        }
                    }
                }
             
                super.replace(filterBypass, offset, length, text, attrs);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the Java platform, so this path should not run. If
                // it did, the edit would be dropped.
                e.printStackTrace();
            }
        } else {
            super.replace(filterBypass, offset, length, text, attrs);
        }
    }
}
