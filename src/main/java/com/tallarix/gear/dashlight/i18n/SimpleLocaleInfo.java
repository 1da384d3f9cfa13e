package com.tallarix.gear.dashlight.i18n;

/**
 * Locale info that always prefers English.
 *
 */
public class SimpleLocaleInfo implements ILocaleInfo
{
    public SimpleLocaleInfo() {}
    
    @Override
    public String getPreferredLanguage() 
    {
        // Constant tag; no system or user setting is consulted.
        return "en";
    }

}
