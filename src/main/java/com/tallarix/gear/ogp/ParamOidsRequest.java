package com.tallarix.gear.ogp;

public class ParamOidsRequest extends OgpRequest {

    public static final int COMPARE_LEN = 3;
    public static final int COMPARE_LEN_S = 5;

    private int indexOfFirst;

    /**
     * Constructor for parameter object identifiers.
     *
     * @param first the index of the first OID to return in the response
     *
     */
    public ParamOidsRequest(int first, boolean useStringOIDs) {
        // String-OID mode selects the other message type and a 4-byte start index. The compare
        // lengths 5 and 3 are the leading byte plus 4 or 2 index bytes.
        super((useStringOIDs ? OgpTypes.GET_PARAM_OIDS_S : OgpTypes.GET_PARAM_OIDS), (useStringOIDs ? COMPARE_LEN_S : COMPARE_LEN));
        indexOfFirst = first;
    }

    public byte[] getContent() {
        // The content is 00, the big-endian start index, and a trailing 00. For example, 300 in
        // 2-byte form is sent as 00 01 2C 00.
        if( getMsgType() == OgpTypes.GET_PARAM_OIDS_S ) {
            byte[] content = new byte[6];

            int counter = 0;
            content[counter++] = (byte) 0x00;

            content[counter++] = (byte) ((indexOfFirst >> 24) & 0xFF);   //hi order byte
            content[counter++] = (byte) ((indexOfFirst >> 16) & 0xFF);   //hi order byte
            content[counter++] = (byte) ((indexOfFirst >> 8) & 0xFF);   //hi order byte
            content[counter++] = (byte) (indexOfFirst & 0xFF);          //lo order byte

            // TODO: add appendix data
            content[counter++] = (byte) 0x00;

            return content;

        } else {
            byte[] content = new byte[4];

            int counter = 0;
            content[counter++] = (byte) 0x00;

            // Only the low 16 bits are sent, so 70000 goes out as 11 70.
            content[counter++] = (byte) ((indexOfFirst >> 8) & 0xFF);   //hi order byte
            content[counter++] = (byte) (indexOfFirst & 0xFF);          //lo order byte

            // TODO: add appendix data
            content[counter++] = (byte) 0x00;

            return content;
        }
    }

    public int getIndexOfFirst() {
        return indexOfFirst;
    }
}
