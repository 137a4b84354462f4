/*
 * Wraps a java.util.Currency looked up once for a locale. Every getter falls back to null when
 * that lookup failed.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Currency;
import java.util.Locale;

/**
 * Implementation of {@link CurrencyCompat} using {@link java.util.Currency} (below API level 24).
 */
class CurrencyCompatImpl implements CurrencyCompat {

    /**
     * Null when the locale has no currency, as with CurrencyCompatImpl24.
     */
    public final Currency currency;

    public CurrencyCompatImpl(Locale locale) {
        Currency currency = null;
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale whose country is
            // not a supported code; the catch leaves currency null.
            currency = Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            // A locale without a supported country has no currency.
        }
        this.currency = currency;
    }

    @Override
    public String getSymbol() {
        return (currency != null ? currency.getSymbol() : null);
    }

    @Override
    public String getEnglishName() {
        // Always names the currency in English, whereas getDisplayName below uses the default
        // display locale, so the two can differ on a non-English device.
        return (currency != null ? currency.getDisplayName(Locale.ENGLISH) : null);
    }

    @Override
    public String getCurrencyCode() {
        return (currency != null ? currency.getCurrencyCode() : null);
    }

    @Override
    public String getDisplayName() {
        return (currency != null ? currency.getDisplayName() : null);
    }
}
