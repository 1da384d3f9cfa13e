package com.tallarix.gear.dashlight.i18n;

/**
 * Global access to locale information
 *
 */
public class LocaleManager 
{
    /** The instance */
    private static LocaleManager instance;
    
    /** 
     * @return Singleton instance of LocaleManager 
     */  
    public static LocaleManager getDefault()
    {
        // Created on the first call and returned on every later call.
        if (instance == null)
        {
            instance = new LocaleManager();
        }
        return instance;
    }
    
    /** The default locale info */
    private ILocaleInfo defaultLocaleInfo;
    
    /**
     * Constructor
     */
    private LocaleManager(){}  
    
    /**
     * Gets the default locale info location
     * @return The default locale info
     */
    public ILocaleInfo getDefaultLocaleInfo() {
        // Null until setDefaultLocaleInfo is called.
        return defaultLocaleInfo;
    }

    /**
     * Sets the default locale info location
     * @param defaultLocaleInfo The default locale info
     */
    public void setDefaultLocaleInfo(ILocaleInfo defaultLocaleInfo) {
        this.defaultLocaleInfo = defaultLocaleInfo;
    }
}
