/*
 * Base for requests that ask about one parameter. The body is a zero byte, the OID bytes and, when
 * an index of zero or more is set, a two-byte big-endian index. The compare length is set to the
 * size of that body, and getContent allocates exactly that many bytes. Subclasses choose the
 * message type and whether the OID must go in string form.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.ObjectID;

public abstract class ParamInfoRequest extends OgpRequest {

    private static final int COMPARE_LEN = 1;
    private static final int COMPARE_LEN_INDEX = 3;

    private ObjectID oid;
    /**
     * The two-argument constructor leaves this default in place, so its requests address the whole
     * array.
     */
    private int index = OgpRequest.INDEX_ENTIRE_ARRAY;
    private byte[] wireBytes;

    /**
     * Constructor for Parameter Info
     *
     * @param param
     * @param msgType
     */
    protected ParamInfoRequest(int msgType, ObjectID param, boolean forceStringOID) {
        super(msgType, COMPARE_LEN);
        this.wireBytes = param.getOIDBytes(forceStringOID);
        setComplen(COMPARE_LEN + wireBytes.length);

        oid = param;
    }

    /**
     * Constructor for Parameter Info
     *
     * @param param
     * @param msgType
     */
    protected ParamInfoRequest(int msgType, ObjectID param, int index, boolean forceStringOID) {
        super(msgType, COMPARE_LEN_INDEX);
        this.wireBytes = param.getOIDBytes(forceStringOID);
        // A negative index counts as "whole array", so the two index bytes are not counted.
        if (index < 0)
            setComplen(COMPARE_LEN + wireBytes.length);
        else
            setComplen(COMPARE_LEN_INDEX + wireBytes.length);

        oid = param;
        if (index >= 0)
            this.index = 0xFFFF & index;
        else
            this.index = OgpRequest.INDEX_ENTIRE_ARRAY;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public byte[] getContent() {
        byte[] content = new byte[getComplen()];
        int counter = 0;
        content[counter++] = (byte) 0x00;

        for( int c = 1; c <= wireBytes.length; c++ ) {
        	content[counter++] = wireBytes[c-1];
        }
        if (getIndex() >= 0) {
            content[counter++] = (byte) ((getIndex() >> 8) & 0xFF);
            content[counter++] = (byte) (getIndex() & 0xFF);
        }
        return content;
    }

    public ObjectID getOid() {
        return this.oid;
    }
}
