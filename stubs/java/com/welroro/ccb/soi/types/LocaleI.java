/*
 * Stand-in for the framework's wire form of a locale.
 */
package com.welroro.ccb.soi.types;

public class LocaleI {

    public String language;
    public String country;
    public String variant;

    public LocaleI(String pLanguage, String pCountry, String pVariant) {
        language = pLanguage;
        country = pCountry;
        variant = pVariant;
    }
}
