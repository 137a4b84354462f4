/*
 * Checks JSONUtilities both ways: parseLiteral turns an argument's text into a Boolean, Long,
 * Double, String, JSONObject, JSONArray or null, and toJsonString writes text that a JSON parser
 * reads back unchanged.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a page call's argument text becomes the value ApiExecutor.execute dispatches on. */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilitiesTest {
	@Test
	public void parseLiteralReadsEachLiteralForm() {
		// Surrounding spaces are trimmed, and the uppercase TRUE is still read as true.
		assertEquals(Boolean.TRUE, JSONUtilities.parseLiteral(" TRUE "));
		assertEquals(42L, JSONUtilities.parseLiteral("42"));
		assertEquals(-1.5e3, JSONUtilities.parseLiteral("-1.5e+3"));
		assertEquals("a\"b", JSONUtilities.parseLiteral("\"a\\\"b\""));
		assertTrue(JSONUtilities.parseLiteral("{\"k\":1}") instanceof JSONObject);
		assertTrue(JSONUtilities.parseLiteral("[1]") instanceof JSONArray);
		assertNull(JSONUtilities.parseLiteral("null"));
		// "1E5" is not taken as a number here and gives null, unlike "-1.5e+3" above.
		assertNull(JSONUtilities.parseLiteral("1E5"));
	}

	@Test
	public void toJsonStringGivesJsonThatReadsBackAsTheSameString() throws Exception {
		final String text = "C:\\new\n\"quoted\"\t\\/";
		assertEquals(text, new JSONArray("[" + JSONUtilities.toJsonString(text) + "]").getString(0));
	}
}
