/*
 * Holds one OGP message: source, destination, type and content bytes, plus a global sequence ID
 * and a creation timestamp. Constructors copy the body and take the next ID under a shared lock.
 * Readers decode the content through fresh OgpInputStream instances, and toString renders the
 * header followed by text or hex, depending on the type.
 */
package com.tallarix.gear.ogp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * An Ogp Packet represents a unit of communication between an OGP client and 
 * an OGP device. This class is used to represent both messages sent and received 
 * by a device.
 */
public class OgpPacket {

    private int source;
    private int dest;
    private int type;

    private byte[] content;
    
    /**
     * Lock that guards globalCount, so each packet built gets a distinct ID counting up from 1;
     * BigInteger keeps the count from overflowing.
     */
    private static Object syncObject = new Object();
    private static volatile BigInteger globalCount = BigInteger.ZERO;
    private BigInteger recID;
    
    /**
     * Set when the object is built, so a copy carries its own copy time.
     */
    private long recTime = System.currentTimeMillis();



    public OgpPacket(int source, int dest, int type, byte[] body) {
        this.source = source;
        this.dest   = dest;
        this.type   = type;
        synchronized (syncObject) {
            globalCount = globalCount.add(BigInteger.ONE);
            recID = globalCount;
        }

        // A null body leaves content null; otherwise the array is copied, so later changes by the
        // caller do not reach the packet.
        if (body != null) {
            content = new byte[body.length];
            System.arraycopy(body, 0, content, 0, body.length);
        }
    }
    
    public long getPacketReceiveTime(){
        return recTime;
    }

    public BigInteger getPacketID() {
        return recID;
    }

    public OgpPacket(int source, int dest, int type, String body) {
        // Encodes with the platform default charset.
        this(source, dest, type, body.getBytes());   
    }

    /**
     * Copy an OGP Packet.
     */
    public OgpPacket (OgpPacket msg) {
        // The copy gets a new ID and timestamp instead of sharing the original's.
        this(msg.source, msg.dest, msg.type, msg.content);        
    }

    public int getSource() {
        return source;
    }
    
    public int getSourceSlot() {
        // Example: source 0x13 (19) gives slot 3.
        return source-16;
    }

    public int getDest() {
        return dest;
    }

    public int getType() {
        return type;
    }

    public int getContentLength() {
        return content.length;
    }

    public boolean isEmpty() {
        if (content.length == 0) return true;
        else return false;
    }

    public byte[] getContent() {
        return content;
    }

    public OgpInputStream getInputStream() {
        return new OgpInputStream(new ByteArrayInputStream(content));
    }

    // Useful convenience methods - assume data is correct.

    public int readUnsignedByte(int offset) throws IOException {
        // Each reader opens a new stream at byte 0 and skips offset bytes, so calls are
        // independent of one another.
        OgpInputStream in = getInputStream();
        in.skip(offset);
        return in.readUnsignedByte();
    }

    public int readUnsignedShort(int offset) throws IOException {
        OgpInputStream in = getInputStream();
        in.skip(offset);
        return in.readUnsignedShort();
    }

    public int readShort(int offset) throws IOException {
        OgpInputStream in = getInputStream();
        in.skip(offset);
        return in.readShort();
    }

    public int readInt(int offset) throws IOException {
        OgpInputStream in = getInputStream();
        in.skip(offset);
        return in.readInt();
    }

    public float readFloat(int offset) throws IOException {
        OgpInputStream in = getInputStream();
        in.skip(offset);
        return in.readFloat();
    }

    public String readString(int offset) throws IOException {
        OgpInputStream in = getInputStream();
        in.skip(offset);
        return in.readString();
    }

    public String getContentString() {
        return getContentString(0);
    }

    public String getContentString(int offset) {
        if (content.length > 0) {
            int last;
            // Trims trailing zero bytes first and then trailing carriage returns; for content 41
            // 42 0D 00 00, last ends at index 1 and the result is "AB".
            for (last=content.length-1; last>=0 && content[last]==0x0; last--);
            for (; last>=0 && content[last]==0xD; last--);

            // Only response packets honor offset; all other packets decode from byte 0 whatever
            // offset is given. An offset at or past the trimmed end gives an empty string.
            if ((getType() & OgpTypes.RESPONSE_FLAG) != 0) { // response packet
                if (last + 1 > offset)
                	try{
                    return new String(content, offset, last + 1 - offset, "UTF-8");
                	}catch(Exception e){
                		return new String(content, offset, last + 1 - offset);
                	}
                else
                    return "";
            }
            try{
            	return new String(content, 0, last+1, "UTF-8");
            }catch(Exception e){
            	return new String(content, 0, last+1);
            }
        }
        return "";
    }

    private String padToLength(String str, int length, char padChar) {
        int strLen = str.length();
        if (strLen >= length) {
            return str;
        }
        // Pads on the left, so padToLength("a", 2, '0') gives "0a"; strings that are already long
        // enough are returned unchanged.
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length - strLen; i++)
            sb.append(padChar);
        return sb.append(str).toString();
    }

    private String padToLength(int number, int radix, int length, char padChar) {
        return padToLength(Integer.toString(number, radix), length, padChar);
    }

    public boolean isResponse()  {
        if ((getType() & OgpTypes.RESPONSE_FLAG) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" S:0x"+padToLength(source, 16, 2, '0'));
        sb.append(" D:0x"+padToLength(dest, 16, 2, '0'));
        sb.append(" T:0x"+padToLength(type, 16, 2, '0'));
        // The content-length label is left-padded with spaces to eight characters, which keeps the
        // following column aligned.
        sb.append(padToLength(" C["+content.length+"]:", 8, ' '));

        // packet content is displayed as string for types 0x00 and 0x44 but as hex for others
        if ((type==OgpTypes.PRINT_MESSAGE || type==OgpTypes.TEXT_COMMAND)
            && content.length>0) 
        {
            sb.append(" "+getContentString(0)); 
        }
        else {
            int clen = content.length;
            for (int ix = 0; ix < clen; ix++) {
                sb.append(" ");
                // Masking after the shift keeps negative bytes right: byte 0xAB prints as ab, not
                // ffffffab.
                sb.append(Integer.toHexString((content[ix]>>4)&0xf));
                sb.append(Integer.toHexString(content[ix]&0xf));
            }
        }
        return sb.toString();
    }

} // OgpPacket
