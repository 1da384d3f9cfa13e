package com.tallarix.gear.dashlight.i18n;

/**
 * Interface for a class to create this info
 *
 */
public interface ILocaleInfo 
{
     /**
     * Gets preferred language for this interface
     * 
     * The value is a language tag, for example "zh-CN" or "en" or "fr".
     * 
     * @return The preferred language tag
     */
    String getPreferredLanguage();  
}
