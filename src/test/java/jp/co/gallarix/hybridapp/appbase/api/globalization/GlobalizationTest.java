/*
 * Checks the globalization executor's locale answers against the JVM default locale and the
 * available locales. The preferred language's country and currency must match what Locale and
 * Currency give for the default. A language-only entry must still be listed, with its English name
 * but no currency.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalizationTest {
	@Test
	public void localesComeWithTheirCurrencyAndLocalesWithoutOneStillAnswer() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("globalization", "g1");

		final JSONObject preferred = new JSONArray(app.answer("g1", "getPreferredLanguages", "null")).getJSONObject(0);
		assertEquals(Locale.getDefault().getCountry(), preferred.getString("countryCode"));
		assertEquals(java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode(),
			preferred.getString("currencyCode"));

		// "en" names no country, so it has no currency: its entry just has no currency keys.
		final JSONArray available = new JSONArray(app.answer("g1", "getAvailableLocales", "null"));
		// Set when an entry has languageCode en and no countryCode; the final assert fails if the
		// list held no such entry.
		boolean english = false;
		for (int i = 0; i < available.length(); i++) {
			final JSONObject locale = available.getJSONObject(i);
			if ("en".equals(locale.optString("languageCode")) && !locale.has("countryCode")) {
				english = true;
				assertEquals("English", locale.getString("language_en"));
				assertFalse(locale.has("currencyCode"));
			}
		}
		assertTrue(english);
	}
}
