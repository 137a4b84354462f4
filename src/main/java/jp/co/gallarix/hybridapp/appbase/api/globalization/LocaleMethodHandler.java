/*
 * Answers the Globalization bridge's no-argument calls. Each instance is built with a fixed index,
 * and invoke switches on it to read the default locale, the preferred or available locales, or the
 * ISO country, language or currency code lists. The result goes to the given callback id through
 * the owning Globalization's dispatchEvent. Locale lists are turned into maps by
 * Globalization.toLocaleMap. Indexes 0 to 6 each pick their own case, and any other index,
 * including the registered 7, runs the currency-code branch.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import androidx.core.os.LocaleListCompat;

/**
 * Handles the no-argument methods of {@link Globalization}, selected by index.
 */
public final class LocaleMethodHandler  implements ApiExecutor.NoArgMethod {

    public final Globalization globalization;
    /**
     * Globalization registers 0 to 7, and every value outside 0 to 6 falls to the default branch.
     */
    public final int index;

    public LocaleMethodHandler(Globalization globalization, int index) {
        this.index = index;
        this.globalization = globalization;
    }

    @Override
    public void invoke(final String callbackId) {
        final ApiExecutor executor = this.globalization;

        switch (this.index) {
            case 0:  
                // The name is always given in US English, e.g. a Japanese default locale yields
                // "Japanese" whatever the device language.
                String language = Locale.getDefault().getDisplayLanguage(Locale.US);
                executor.dispatchEvent(callbackId, language);
                break;

            case 1: 
                // Locale.toString joins language, country and variant with underscores, e.g.
                // "ja_JP".
                String localeName = Locale.getDefault().toString();
                executor.dispatchEvent(callbackId, localeName);
                break;

            case 2: 
                String country = Locale.getDefault().getCountry();
                executor.dispatchEvent(callbackId, country);
                break;

            case 3: {
                ArrayList<HashMap<String, Object>> localeObjects = new ArrayList<>();

                LocaleListCompat localeList;
                // LocaleList exists only from API 24 (N). Before that the device has one default
                // locale, so the list has exactly one entry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    localeList = LocaleListCompat.wrap(LocaleList.getDefault());
                else
                    localeList = LocaleListCompat.create(Locale.getDefault());

                int size = localeList.size();
                for (int i = 0; i < size; ++i) {
                    Locale locale = localeList.get(i);
                    HashMap<String, Object> localeObject = Globalization.toLocaleMap(locale);
                    localeObjects.add(localeObject);
                }

                executor.dispatchEvent(callbackId, localeObjects);
                break;
            }

            case 4: {
                ArrayList<HashMap<String, Object>> localeObjects = new ArrayList<>();
                // This can be a long list, and each entry runs toLocaleMap, including a currency
                // lookup, so this case does the most work.
                Locale[] localeList = Locale.getAvailableLocales();
                for (Locale locale : localeList) {
                    HashMap<String, Object> localeObject = Globalization.toLocaleMap(locale);
                    localeObjects.add(localeObject);
                }

                executor.dispatchEvent(callbackId, localeObjects);
                break;

            }

            case 5: 
                // Arrays.asList wraps the arrays as lists for dispatchEvent; the country codes are
                // two-letter ISO 3166 codes.
                executor.dispatchEvent(callbackId, Arrays.asList(Locale.getISOCountries()));
                break;

            case 6: 
                executor.dispatchEvent(callbackId, Arrays.asList(Locale.getISOLanguages()));
                break;

            default: {
                // The set removes duplicate codes, and the list built from it has no defined
                // order.
                HashSet<String> currencyCodes = new HashSet<>();
                // ICU currencies are used on API 24 and later, java.util.Currency before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Set<android.icu.util.Currency> currencies = android.icu.util.Currency.getAvailableCurrencies();
                    for (android.icu.util.Currency currency : currencies) {
                        currencyCodes.add(currency.getCurrencyCode());
                    }
                } else {
                    Set<java.util.Currency> currencies = java.util.Currency.getAvailableCurrencies();
                    for (java.util.Currency currency : currencies) {
                        currencyCodes.add(currency.getCurrencyCode());
                    }
                }

                ArrayList<String> list = new ArrayList<>(currencyCodes);
                executor.dispatchEvent(callbackId, list);
                break;
            }
        }
    }
}
