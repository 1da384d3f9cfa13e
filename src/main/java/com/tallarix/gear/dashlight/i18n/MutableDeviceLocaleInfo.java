package com.tallarix.gear.dashlight.i18n;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preferred language plus language packs keyed by locale, extendable through putLanguagePack.
 */
public class MutableDeviceLocaleInfo implements IDeviceLocaleInfo
{
    /** The preferred language */
    private String language;
    /** The language packs */
    private final Map<String, LanguagePack> languagePacks;
    
    /**
     * Creates info with the given language and no language packs
     * @param language The preferred language
     */
    public MutableDeviceLocaleInfo(String language) 
    {
        this.language = language;
        // LinkedHashMap keeps packs in the order they were added.
        this.languagePacks = new LinkedHashMap<>();
    }
    
    /**
     * Constructor
     * @param language The preferred language
     * @param languagePacks The language packs by locale
     */
    public MutableDeviceLocaleInfo(String language, Map<String, LanguagePack> languagePacks) 
    {
        this.language = language;
        // The given map is stored as given and later written by putLanguagePack, so it must accept
        // put.
        this.languagePacks = languagePacks;
    }

    @Override
    public String getPreferredLanguage() {
        return language;
    }

    @Override
    public Map<String, LanguagePack> getLanguagePacks() {
        return languagePacks;
    }

    public void putLanguagePack(String language, LanguagePack languagePack)
    {
        // A second pack under the same key replaces the first.
        languagePacks.put(language, languagePack);
    }
}
