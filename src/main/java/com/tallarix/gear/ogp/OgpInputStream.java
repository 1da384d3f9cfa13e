package com.tallarix.gear.ogp;

import com.tallarix.gear.util.UTF8Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class OgpInputStream extends DataInputStream {


    public OgpInputStream(InputStream in) {
        super(in);
    }
    
    /**
     * A string in OGP is prefixed by a byte containing the string length
     * which is read first.
     */
    public String  readString() throws IOException {
        // The length is one unsigned byte, so strings are at most 255 bytes. readFully throws
        // EOFException if fewer bytes remain.
        int len = readUnsignedByte();
        byte[] buff = new byte[len];
        readFully(buff);
        
        // remove all trailing carriage returns
        int last;
        // Drops trailing carriage returns: "AB\r\r" becomes "AB". Length 0 leaves last at -1,
        // giving an empty string.
        for (last=len-1; last>=0 && buff[last]==13; last--);
        // Strip corrupt UTF-8 sequences.
        byte[] correctByteArray = UTF8Utils.removeCorruptUTF8(buff, 0, last+1);
        try {
        	return new String(correctByteArray, 0, correctByteArray.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        	return new String(buff, 0, last+1);
        }
    }
} // OgpInputStream
