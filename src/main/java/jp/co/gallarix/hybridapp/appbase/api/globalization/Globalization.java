package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Provides localization methods for an application.
 */
public final class Globalization extends ApiExecutor {

	/**
	 * @param context
	 *            The context of application.
	 */
	public Globalization(Context context) {
		// Each index must match a case in LocaleMethodHandler.invoke. Any index other than 0–6
		// falls through to the currency-code branch.
		super(context);

		// A. How to get the preferred language settings for the user's device.
		registerNoArgMethod("getPreferredLanguage", new LocaleMethodHandler(this, 0));

		// B. How to get the locale name for the user's device.
		registerNoArgMethod("getLocaleName", new LocaleMethodHandler(this, 1));

		// C. How to get the country for the user's device.
		registerNoArgMethod("getCountry", new LocaleMethodHandler(this, 2));

		// D. How to get the preferred locales for the user's device.
		registerNoArgMethod("getPreferredLanguages", new LocaleMethodHandler(this, 3));

		// E. How to get the available locales on the user's device.
		registerNoArgMethod("getAvailableLocales", new LocaleMethodHandler(this, 4));

		// F. How to get full list of all countries available on the user's device.
		registerNoArgMethod("getISOCountryCodes", new LocaleMethodHandler(this, 5));

		// G. How to get full list of all languages available on the user's device.
		registerNoArgMethod("getISOLanguageCodes", new LocaleMethodHandler(this, 6));

		// H. How to get the ISO 4217 codes of the available currencies.
		registerNoArgMethod("getISOCurrencyCodes", new LocaleMethodHandler(this, 7));
	}

	/**
	 * TextUtils.isEmpty treats null and "" the same, so a missing value leaves the key absent
	 * instead of mapping it to null or an empty string.
	 */
	public static void putIfNotEmpty(HashMap<String, Object> map, String key, String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}

		map.put(key, value);
	}

	/**
	 * Converts a locale to a map of its codes and names; empty values are left out.
	 */
	public static HashMap<String,Object> toLocaleMap(Locale locale) {
		HashMap<String,Object> localeObject = new HashMap<>();
		putIfNotEmpty(localeObject, "languageCode", locale.getLanguage());
		putIfNotEmpty(localeObject, "language", locale.getDisplayLanguage());
		putIfNotEmpty(localeObject, "language_en", locale.getDisplayLanguage(Locale.ENGLISH));
		putIfNotEmpty(localeObject, "countryCode", locale.getCountry());
		putIfNotEmpty(localeObject, "country", locale.getDisplayCountry());
		putIfNotEmpty(localeObject, "country_en", locale.getDisplayCountry(Locale.ENGLISH));
		putIfNotEmpty(localeObject, "scriptCode", locale.getScript());
		putIfNotEmpty(localeObject, "script", locale.getDisplayScript());
		putIfNotEmpty(localeObject, "script_en", locale.getDisplayScript(Locale.ENGLISH));
		putIfNotEmpty(localeObject, "valiantCode", locale.getVariant());
		putIfNotEmpty(localeObject, "valiant", locale.getDisplayVariant());
		putIfNotEmpty(localeObject, "valiant_en", locale.getDisplayVariant(Locale.ENGLISH));

		// Extensions are nested under "extensions" and keyed by their one-character key as a
		// string. The nested map is only added when the locale has at least one extension.
		Set<Character> extensionKeys = locale.getExtensionKeys();
		if (!extensionKeys.isEmpty()) {
			HashMap<String,Object> extensions = new HashMap<>();
	
			for (Character key : extensionKeys) {
				String value = locale.getExtension(key);
				extensions.put(key.toString(), value);
			}
					
			localeObject.put("extensions", extensions);
		}

		CurrencyCompat currencyCompat;
		// From API 24 the ICU Currency is used, and below that CurrencyCompatImpl. Both are read
		// only through the CurrencyCompat getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			currencyCompat = new CurrencyCompatImpl24(locale);
		} else {
			currencyCompat = new CurrencyCompatImpl(locale);
		}

		// A locale with no currency yields no currency keys at all, because every getter then
		// returns null.
		putIfNotEmpty(localeObject, "currencyCode", currencyCompat.getCurrencyCode());
		putIfNotEmpty(localeObject, "currency", currencyCompat.getDisplayName());
		putIfNotEmpty(localeObject, "currency_en", currencyCompat.getEnglishName());
		putIfNotEmpty(localeObject, "currencySymbol", currencyCompat.getSymbol());

		return localeObject;
	}
}
