/*
 * Requests the number of parameters; the content is always the two bytes 0 and 1.
 */
package com.tallarix.gear.ogp;

public class ParamCountRequest extends OgpRequest {

    /**
     * Constructor for Parameter Counts
     *
     */
    public ParamCountRequest() {
        super(OgpTypes.GET_NUMPARAMS, 1);
    }

    public byte[] getContent() {
    	byte[] content = new byte[2];
    	int counter = 0;
    	content[counter++] = (byte)0;

        content[counter++] = (byte)1;

    	return content;
    }
}
