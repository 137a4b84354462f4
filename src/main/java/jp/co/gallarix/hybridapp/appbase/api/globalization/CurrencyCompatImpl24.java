/*
 * Wraps an ICU currency looked up once from the locale in the constructor and answers each
 * CurrencyCompat getter from it. Every getter returns null when that lookup gave null, and
 * Globalization.toLocaleMap then leaves the matching keys out. The English name is requested with
 * an explicit locale, so it does not follow the device language.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Locale;


/**
 * Implementation of {@link CurrencyCompat} using {@link android.icu.util.Currency} (API level 24+).
 */
class CurrencyCompatImpl24 implements CurrencyCompat {

    public final android.icu.util.Currency currency;

    public CurrencyCompatImpl24(Locale locale) {
        this.currency = android.icu.util.Currency.getInstance(locale);
    }

    @Override
    public String getSymbol() {
        return (currency != null ? currency.getSymbol() : null);
    }

    @Override
    public String getEnglishName() {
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
