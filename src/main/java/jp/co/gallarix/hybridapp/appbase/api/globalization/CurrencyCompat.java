/*
 * Gives callers one way to read a locale's currency symbol, names and code, whatever
 * implementation backs it.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

/**
 * The currency of a locale, read the same way on every API level. Each getter returns null when
 * the locale has no currency.
 */
interface CurrencyCompat {
    String getSymbol();

    String getEnglishName();

    String getCurrencyCode();

    String getDisplayName();
}
