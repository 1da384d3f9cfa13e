package com.tallarix.gear.dashlight.i18n;

import java.util.Map;

/**
 * A collection of display strings for one locale
 *
 */
public class LanguagePack 
{
    /** The locale associated with this language pack */
    private final String locale;
    /** The name associated with this language pack */
    private final String name;
    /** The display strings */
    private final Map<String,String> displayStrings;

    /**
     * Constructor
     * @param locale The locale of this pack
     * @param name The name of this pack
     * @param displayStrings The display strings by key
     */
    public LanguagePack(String locale, String name, Map<String, String> displayStrings) {
        // The map is stored as given, and getDisplayStrings returns that same instance.
        this.locale = locale;
        this.name = name;
        this.displayStrings = displayStrings;
    }

    /**
     * Gets the locale for this pack
     * @return The locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Gets the name for this pack
     * @return The name
     */
    public String getName() {
        return name;
    }

    
    /**
     * Gets the display strings
     * @return The display strings by key
     */
    public Map<String, String> getDisplayStrings() {
        return displayStrings;
    }
    
    /**
     * Gets the string for a key
     * @param key The key to look up
     * @return The string matching the key, null if not found
     */
    public String getString(String key)
    {
        // A pack built with a null map throws NullPointerException here. A missing key returns
        // null.
        return displayStrings.get(key);
    }
}
