package com.tallarix.gear.device;

/**
 * Attribute names and values for external objects
 *  
 * 
 */
public interface ExternalObjectOGLMLAttributes
{
    /** The oid attribute */
    public static final String OID_ATTRIBUTE = "oid";
    
    /** The type attribute */
    public static final String TYPE_ATTRIBUTE = "type";
    
    /** The URL attribute */
    public static final String URL_ATTRIBUTE = "url";
    
    /** The embedded attribute */
    public static final String EMBEDDED_ATTRIBUTE = "embedded";
    
    /** The encoding attribute */
    public static final String ENCODING_ATTRIBUTE = "encoding";
    
    /** The zip attribute */
    public static final String ZIP_ATTRIBUTE = "zip";
    
    /** The value for Base 64 encoding */
    public static final String BASE64_VALUE = "base64";
    
    
}
