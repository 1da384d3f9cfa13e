/*
 * Extends locale info with a map from strings to language packs.
 */
package com.tallarix.gear.dashlight.i18n;

import java.util.Map;

public interface IDeviceLocaleInfo extends ILocaleInfo
{
    Map<String, LanguagePack> getLanguagePacks();
}
