package com.tallarix.gear.ogp;

import java.io.IOException;

//-----------------------------------------------------------------------------
public abstract class OgpResponse
{

    /**
     * Sentinel index meaning the whole array rather than one element.
     */
    public static final int INDEX_ENTIRE_ARRAY = -1;

    /*-----------------------------------------------------------------------------
    ** datamember(s)
    **---------------------------------------------------------------------------*/

    /** This value is returned if no response message was received from device
     */
    public static final int RESPONSE_NONE = -1;

    /** This value is returned if the response message appears empty
     */
    public static final int RESPONSE_EMPTY = -2;

    /** The return code returned by device when the command succeeded
    */
    public static final int RESPONSE_OK = 0;

    /** The return code returned by device when the command is not supported by
    ** the device
    */
    public static final int RESPONSE_UNSUPPORTED = 1;

    /** The return code returned by device when the command is denied by
     ** the device
     */
    public static final int RESPONSE_DENIED = 0x03;

    /*-----------------------------------------------------------------------------
    ** constructor(s)
    **---------------------------------------------------------------------------*/

    //-----------------------------------------------------------------------------
    /** Gets the return code from an OgpPacket
    **
    ** @param pkt the OgpPacket
    **
    ** @return the return code contained in the packet
    */
    public static int getReturnCode( OgpPacket pkt )
    {
        /*
        ** -- The first content byte of an OGP response is the return code.
        */
        if ( pkt.isEmpty() )
        {
            // Negative, so it can never be mistaken for a device code, which is always 0..255
            // after masking.
            return RESPONSE_EMPTY;
        }

        // Masking makes the byte unsigned: a raw byte 0xFE is -2 in Java and would otherwise read
        // as RESPONSE_EMPTY.
        return pkt.getContent()[ 0 ] & 0xff;
    }

    //************************************************************************
    public OgpResponse( 
        OgpPacket packet, 
        int cmdType ) throws IOException
    {
        errorMessage = null;

        // A missing reply is thrown rather than stored, so this constructor never sets
        // RESPONSE_NONE.
        if ( packet == null )
        {
            throw new IOException( "No response from device" );
        }

        /*
        **  -- determine message type
        */
        msgType = packet.getType();
        // A reply must echo the request opcode with the 0x80 response bit set; e.g. a request of
        // type 0x49 expects a reply of type 0xC9. Any other type is rejected.
        if (msgType != ( cmdType | OgpTypes.RESPONSE_FLAG ) )
        {
            throw new IOException( "Invalid response type " + msgType );
        }

        returnCode = getReturnCode( packet );
        // Only a denied reply keeps the device's text; for every other code errorMessage stays
        // null and a fixed message is used.
        if ( returnCode == RESPONSE_DENIED )
        {
            /*
            **  -- a denied response may carry a text message giving the reason
            */
            errorMessage = packet.getContentString();
            // Trimmed so a padded reason prints cleanly; a null string is left as it is.
            if ( errorMessage != null )
            {
                errorMessage = errorMessage.trim();
            }
        }
    }

    /*-----------------------------------------------------------------------------
    ** method(s)
    **---------------------------------------------------------------------------*/

    //************************************************************************
    public int getReturnCode()
    {
        return returnCode;
    }

    /**
    ** Returns <code>true</code> if the return code is RESPONSE_OK.
        * @return <code>true</code> if the return code is RESPONSE_OK.
        */
    public boolean isResponseOk()
    {
        return ( getReturnCode() == RESPONSE_OK );
    }

    //************************************************************************
    /**
    ** Validates the response by checking against the response code, throwing an
    ** IOException if response code is not RESPONSE_OK.
    *
        * @throws IOException return code is not RESPONSE_OK.
        */
    public void validate() throws IOException
    {
        if (getReturnCode() != RESPONSE_OK)
        {
            // The exception text is whatever getErrorMessage gives, so a denied reply carries the
            // device's own reason.
            throw new IOException( getErrorMessage() );
        }
    }

    //************************************************************************
    public int getMsgType() 
    { 
        return msgType; 
    }

    //************************************************************************
    public String getErrorMessage()
    {
        int rc = getReturnCode();

        switch ( rc )
        {
            case RESPONSE_EMPTY:
                return "Response message is empty";
        
            case RESPONSE_NONE:
                return "No response from device";

            case RESPONSE_UNSUPPORTED:
                return "Operation not supported by device";

            case RESPONSE_DENIED:
                // A reason made only of whitespace counts as missing and falls back to the fixed
                // text.
                if ( errorMessage != null
                      && errorMessage.trim().length() != 0 )
                {
                    return errorMessage;
                }
                else
                {
                    return "Request denied by device";
                }

            case RESPONSE_OK:
                return "OK";

            default:
                // Codes with no name, e.g. 2 or 7, print as "Error Code 2".
                return "Error Code " + rc;
        }
    }

    //************************************************************************
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( this.getClass().getSimpleName() );
        sb.append( " rc=" + getReturnCode() + " (" + getErrorMessage() + ")" );
        return sb.toString();
    }

    /*-----------------------------------------------------------------------------
    ** datamember(s)
    **---------------------------------------------------------------------------*/

    /**
     * The return code of the response
     */
    protected int returnCode;

    /**
     * The command type code sent in the response 
     */
    private int msgType;

    private String errorMessage = null;

}
