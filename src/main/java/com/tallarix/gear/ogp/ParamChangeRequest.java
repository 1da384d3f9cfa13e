/*
 * Builds a message that sets a parameter value, either the whole value or one array element when
 * index is zero or greater. The constructor picks the integer-OID or string-OID variant of the
 * message type. The content layout is a zero byte, the OID bytes, an optional two-byte index, a
 * length byte, then the data. updateFrom lets a pending request take new data and type in place.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.ObjectID;

public class ParamChangeRequest extends OgpRequest {

    private static final int COMPARE_LEN_DEFAULT = 1;
    private static final int COMPARE_LEN_ARRAY = 3;
    private ObjectID oid;
    private int index;
    private int type;
    private byte[] data;
    private byte[] wireBytes;

    public ParamChangeRequest(ObjectID oid, int type, byte[] data) {
        this(oid, type, OgpRequest.INDEX_ENTIRE_ARRAY, data);
    }

    public ParamChangeRequest(ObjectID oid, int type, int index, byte[] data) {
        // The message type passed here is a placeholder: the branches below always replace it with
        // one of four types.
        super(OgpTypes.SET_PARAM_ABS, COMPARE_LEN_DEFAULT);
        this.oid = oid;
        if (!oid.hasIntOID()) {
            if (index >= 0)
                setMsgType(OgpTypes.SET_ARRAY_ELEMENT_S);
            else
                setMsgType(OgpTypes.SET_PARAM_ABS_S);
        } else {
            if (index >= 0)
                setMsgType(OgpTypes.SET_ARRAY_ELEMENT);
            else
                setMsgType(OgpTypes.SET_PARAM_ABS);
        }
        this.wireBytes = oid.getOIDBytes(false);
        this.data = data;
        this.type = type;
        this.index = index;
        // Each compare length counts the leading zero byte and the OID bytes, plus the two index
        // bytes when an element is addressed. For example, a 2-byte OID gives 5 with an index and
        // 3 without one.
        if (index >= 0)
            setComplen(COMPARE_LEN_ARRAY + wireBytes.length);
        else
            setComplen(COMPARE_LEN_DEFAULT + wireBytes.length);
    }

    public ObjectID getOid() {
        return oid;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    /**
     * Matches on OID equality and exact index, so a request for the whole array does not match one
     * for a single element.
     */
    public boolean equals(ObjectID compObjectID, int compIndex) {
        if (oid.equals(compObjectID) && index == compIndex) {
            return true;
        }
        return false;
    }

    public String getOidString() {
        if (oid == null) {
            return null;
        }
        return oid.toString();
    }

    @Override
    public String toString() {
        return getOidString();
    }

    /**
     * Acts only when pv addresses the same OID and index. It copies the data into a new array, so
     * later changes to the array held by pv do not reach this request. The message type and
     * compare length stay as they are, since they depend only on the OID and index, which match.
     */
    public void updateFrom(ParamChangeRequest pv) {
        if (pv.equals(getOid(), getIndex())) {
            data = new byte[pv.getDataBytes().length];
            System.arraycopy(pv.getDataBytes(), 0, data, 0, pv.getDataBytes().length);
            this.type = pv.getType();
        }
    }

    public byte[] getDataBytes() {
        return data;
    }

    @Override
    public byte[] getContent() {

        // The buffer size is the zero byte, OID, optional index and length byte plus the data; for
        // example, a 2-byte OID, an index and 4 data bytes give 2 + 4 + 2 + 2 = 10.
        int indexOffset = (getIndex() >= 0 ? 2 : 0);
        byte[] content = new byte[(2 + data.length + wireBytes.length + indexOffset)];
        int counter = 0;

        content[counter++] = (byte) 0x00;

        for( int c = 1; c <= wireBytes.length; c++ ) {
        	content[counter++] = wireBytes[c-1];
        }

        if (getIndex() >= 0) { //array value edit
            content[counter++] = (byte) ((getIndex() >> 8) & 0xFF);   //hi order byte
            content[counter++] = (byte) (getIndex() & 0xFF);          //lo order byte
        }
        //add the length of the data in bytes
        //TODO: handle long strings
        if (data.length <= 256) {
            // The cast keeps only the low 8 bits of the length.
            content[counter++] = (byte) data.length;
        } else {
        	content[counter++] = (byte) 0x00;
        }
        //add the value
        System.arraycopy(data, 0, content, counter, data.length);
        return content;
    }
}
