package com.tallarix.gear.ogp;

import java.io.IOException;

public class ParamCountResponse extends EmptyRequestResponse {

    //returns
    private int paramCount;

    private int newParamCount;

    private String deviceDefinitionURL = null;

    private boolean blastModeSupported = false;

    /**
     * The fields after the count are optional and are read only while bytes remain, in fixed
     * order: URL, 4-byte new count, then the flag byte. Absent fields keep null, 0 and false.
     */
    public ParamCountResponse(OgpPacket packet) throws IOException {
        super(packet, OgpTypes.GET_NUMPARAMS);

        OgpInputStream input = packet.getInputStream();
        input.skip(1); //skip over the rc

        paramCount = input.readUnsignedShort();

        if (input.available() > 0) {
            deviceDefinitionURL = input.readString();
        }

        if (input.available() >= 4) {
            newParamCount = input.readInt();
        }

        if (input.available() >= 1) {
            // Only a byte value of exactly 1 counts as supported.
            blastModeSupported = input.readByte() == 1;
        }
    }

    public int getParamCount() {
        return paramCount;
    }

    /**
     * @return The increased paramCount value. If this value is not populated in the packet, the number will be 0.
     */
    public int getNewParamCount() {
        return newParamCount;
    }

    /**
     * @return The device definition URL if present; otherwise the method will
     * return NULL.
     */
    public String getDeviceDefinitionURL() {
        return deviceDefinitionURL;
    }

    /**
     * @return <tt>true</tt> if blast mode is supported. Otherwise it will return false.
     */
    public boolean isBlastModeSupported() {
        return blastModeSupported;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" paramCount=" + getParamCount());
        return sb.toString();
    }


}
