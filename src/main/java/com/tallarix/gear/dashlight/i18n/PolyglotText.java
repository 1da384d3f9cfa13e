package com.tallarix.gear.dashlight.i18n;

import com.ibm.icu.util.LocaleMatcher;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds localized string data.
 *
 */
public class PolyglotText
{   
    /** The display strings */
    private final Map<String,String>              displayStrings;
    /** The current locale display string */
    private String                                cachedDisplay;
    /** The current locale */
    private String                                cachedLocale;
    /** Access to the default local */
    private IDeviceLocaleInfo                     localeAccess;
    
    /** Reference Key for display strings */
    private static final String REFERENCE_KEY = "$key";
    
    /**
     * Constructor
     * @param displayString The display string
     */
    public PolyglotText(String displayString)
    {
        // Single-string form: with no map, getDisplayString(locale) always returns this string.
        this.cachedDisplay = displayString;
        this.displayStrings = null;
    }
    
    /**
     * Constructor
     * @param displayStrings The display strings
     * @param localeAccess Access to the locale information
     */
    public PolyglotText(Map<String, String> displayStrings, IDeviceLocaleInfo localeAccess) 
    {
        this.displayStrings = displayStrings;
        this.localeAccess = localeAccess;    
        if (localeAccess != null)
        {
            this.cachedLocale = localeAccess.getPreferredLanguage();
        }
        
        if (displayStrings != null && !displayStrings.isEmpty()) 
        {
            // The initial display is the entry keyed exactly by the preferred language. Without
            // such an entry it stays null until getDisplayString(locale) finds one.
            cachedDisplay = displayStrings.get(cachedLocale);
        }
    }
    
    /**
     * Gets the display name for the current locale
     * @param locale The locale for the string you want, null means use default language
     * @return The best string for the locale, null if none
     */
    public String getDisplayString(String locale) 
    {  
        // Get the best match for the locale  
        String bestMatchLocale = findBestLocaleMatch(locale);
            
        if (displayStrings != null && !displayStrings.isEmpty()) 
        { 
            //If there is only one string then return it
            String displayString = null;
            // With one entry or no matched locale, the first value in the map's iteration order is
            // returned.
            if(displayStrings.size() == 1 || bestMatchLocale == null)
            {
                //The bestMatchLocale may be null because locale may not be setup correctly.
                //We can just grab the first one.
                displayString = getFirstString();
                if (displayString != null)
                {
                    cachedDisplay = displayString;
                }                
                return displayString;
            }
            else
            {
                // If there are multiple entries, then find the best match
                displayString = displayStrings.get(bestMatchLocale);
                if(displayString != null)
                {
                    cachedDisplay = displayString;
                    return cachedDisplay;
                }
                else
                {
                    //might need to find this in the language pack
                    displayString = findBestMatchInLanguagePacks(bestMatchLocale);
                    if (displayString != null)
                    {
                        cachedDisplay = displayString;
                    }
                    // If neither the map nor a pack has the string, the previously cached string
                    // is returned, so the last shown text repeats.
                    return cachedDisplay;
                }
            }
        } 
        else 
        {
            return getDisplayString();
        }
    }
    
    /**
     * Finds the best language pack match 
     * @param locale Locale to search for
     * @return The display string that matches or null if not
     */
    private String findBestMatchInLanguagePacks(String locale)
    {
        // search for key
        String reference = displayStrings.get(REFERENCE_KEY);
        // Pack lookup needs the "$key" entry, which names the string inside each pack. For
        // example, {"en":"Gain","$key":"gain.label"} looks up "gain.label" in the matched pack.
        if (reference == null || reference.isEmpty())
        {
            return null;
        }

        Map<String, LanguagePack> languagePacks = localeAccess.getLanguagePacks();
        if (languagePacks == null || languagePacks.isEmpty())
        {
            return null;
        }
        
        
         // Check for direct match
        LanguagePack languagePack = languagePacks.get(locale);
        if (languagePack != null)
        {
            return languagePack.getString(reference);
        }
        
        return null;
    }
    
    /**
     * Finds the best locale match for this text
     * @param locale Locale to search for, null is default
     * @return The locale that matches best
     */
    private String findBestLocaleMatch(String locale) 
    {
        if(locale == null || displayStrings == null)
        {
            return null;
        }
        
        ULocale uLocale = new ULocale(locale);
        LocalePriorityList.Builder builder = null;
        Set<String> langs = new LinkedHashSet<String>(displayStrings.keySet());
        langs.remove(REFERENCE_KEY);
        String reference = displayStrings.get(REFERENCE_KEY);
        if (localeAccess != null && reference != null && localeAccess.getLanguagePacks() != null)
        {
            for (Map.Entry<String, LanguagePack> pack : localeAccess.getLanguagePacks().entrySet())
            {
                if (pack.getValue() != null && pack.getValue().getString(reference) != null)
                {
                    langs.add(pack.getKey());
                }
            }
        }
        // Builds a priority list from the map keys in iteration order (the reference key left
        // out), followed by the language packs that hold the referenced string, and asks ICU for
        // the closest
        // supported locale. For example, a request for "en-US" against keys "en" and "fr" yields
        // "en".
        for (String lang : langs) 
        {
            if (builder == null)      
            {
                builder = LocalePriorityList.add(lang);
            }
            else
            {
                builder = builder.add(lang);
            }
        }
        if (builder != null) {
            LocalePriorityList priorityList = builder.build();
            LocaleMatcher matcher = new LocaleMatcher(priorityList);
            uLocale = matcher.getBestMatch(locale);
            for (String lang : langs)
            {
                if (uLocale.equals(new ULocale(lang)))
                {
                    return lang;
                }
            }
            if (locale != null) 
            {
                return uLocale.toString();
            }
        }
        
        return null;
    }
    
    private String getFirstString()
    {
        // Skips the reference key entry; returns null if no other entry exists. The only caller
        // checks for emptiness first.
        for (Map.Entry<String, String> entry : displayStrings.entrySet())
        {
            if (!REFERENCE_KEY.equals(entry.getKey()))
            {
                return entry.getValue();
            }
        }
        return null;
    }
    
    /**
     * Gets the display string
     * @return The display string
     */
    public String getDisplayString()
    {
        return cachedDisplay;
    }
    
    /**
     * Gets the display strings
     * @return The display strings
     */
    public Map<String, String> getDisplayStrings() {
        return displayStrings;
    }
    
    /**
     * Gets the cached display string
     * @return The string that describes this displayable object
     */
    @Override
    public String toString()
    {
        // Returns the cached string, which may be null.
        return getDisplayString();
    }

    /**
     * Equality check
     * @param obj The object to compare with
     * @return True if equal, false otherwise
     */
    @Override
    public boolean equals(Object obj) 
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof PolyglotText))
        {
            return false;
        }
        PolyglotText other = (PolyglotText) obj;
        // Equality includes the cached display and locale, which getDisplayString(locale) updates.
        // Equality and the hash can therefore change over the object's life.
        if (!Objects.equals(this.displayStrings, other.displayStrings))
        {
            return false;
        }
        if (!Objects.equals(this.cachedDisplay, other.cachedDisplay))
        {
            return false;
        }
        if (!Objects.equals(this.cachedLocale, other.cachedLocale))
        {
            return false;
        }
        if (!Objects.equals(this.localeAccess, other.localeAccess))
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() 
    {
        int hash = 7;
        // Uses the same four fields as equals, so equal objects hash alike.
        hash = 53 * hash + (this.displayStrings != null ? this.displayStrings.hashCode() : 0);
        hash = 53 * hash + (this.cachedDisplay != null ? this.cachedDisplay.hashCode() : 0);
        hash = 53 * hash + (this.cachedLocale != null ? this.cachedLocale.hashCode() : 0);
        hash = 53 * hash + (this.localeAccess != null ? this.localeAccess.hashCode() : 0);
        return hash;
    }
}
