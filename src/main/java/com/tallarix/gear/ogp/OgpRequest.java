/*
 * Abstract base for an OGP request that holds a message type code and a compare length, with each
 * subclass supplying the payload through getContent. toString combines both into a fixed-width,
 * one-line debug summary.
 */
package com.tallarix.gear.ogp;

//-----------------------------------------------------------------------------
public abstract class OgpRequest
{

    public static final int INDEX_ENTIRE_ARRAY = -1;

    /*-----------------------------------------------------------------------------
    ** datamember(s)
    **-------------------------------------------------------------------------*/

    private int msgType;
    /**
     * Set by the constructor or setComplen and read back by getComplen; within this class it is
     * only printed by toString.
     */
    private int complen;

    /*-----------------------------------------------------------------------------
    ** constructor(s)
    **-------------------------------------------------------------------------*/

    //-----------------------------------------------------------------------------
    protected OgpRequest( 
        int type, 
        int compare )
    {
      msgType = type;
      complen = compare;
    }

    /*-----------------------------------------------------------------------------
    ** method(s)
    **-------------------------------------------------------------------------*/

    //-----------------------------------------------------------------------------
    public int getMsgType() 
    { 
        return msgType; 
    }

    //-----------------------------------------------------------------------------
    public void setComplen( int compareLength ) 
    { 
        complen = compareLength; 
    }

    //-----------------------------------------------------------------------------
    public void setMsgType( int ogpType ) 
    { 
        msgType = ogpType; 
    }

    //-----------------------------------------------------------------------------
    public int getComplen() 
    { 
        return complen; 
    }

    //-----------------------------------------------------------------------------
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( this.getClass().getSimpleName() );
        // Pads the class name to column 20; a name already 20 or more characters long gets no
        // padding and is not cut.
        for( int ix = sb.length(); ix < 20; ix++ )
            sb.append(' ');
        // For example, type 0x49 with complen 4 appends "(0x49, 4)".
        sb.append( "(0x" + Integer.toHexString( msgType ) + ", " + complen + ")" );

        byte[] content = getContent();
        int clen = content.length;
        sb.append( "[" + clen + "] " );
        // Pads to column 32 so the hex dump lines up; a longer prefix is left as is.
        for( int ix = sb.length(); ix < 32; ix++ )
            sb.append(' ');

        // Only the first 12 content bytes are dumped, whatever the payload length.
        if ( clen > 12 )
            clen = 12;
        for ( int ix = 0; ix < clen; ix++ )
        {
            sb.append(' ');
            // Masking after the shift keeps the sign extension of negative bytes out, so byte 0xFF
            // gives "f", and printing nibbles separately keeps a leading zero, as in "05".
            sb.append( Integer.toHexString( ( content[ ix ] >> 4 ) & 0x0F ) );
            sb.append( Integer.toHexString( content[ ix ] & 0x0F ) );
        }
        return sb.toString();
    }

    /*-----------------------------------------------------------------------------
    ** abstract method(s)
    **-------------------------------------------------------------------------*/

    //-----------------------------------------------------------------------------
    public abstract byte[] getContent();

}  // end class OgpRequest
