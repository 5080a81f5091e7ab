/*
 * Writes small settings documents to temporary files, parses them with the shared SettingsParser,
 * and reads the results back through the SunnoSettings and SunnoFeatures singletons. Each document
 * is wrapped in a config root holding a settings part and then a feature part. The parse fills
 * shared singletons, so after each test the bundled default document is parsed again and later
 * tests see the normal settings.
 */
package com.alvavan.sunno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings document: repeated elements, and the features' display. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Runs after every test so that a test's small document never reaches the next test through
	 * the singletons.
	 */
	@After
	public void bundled() {
		SettingsParser.getInstance().parseSettings(new File("src/main/assets/default-android.xml"));
	}

	@Test
	public void repeatedElementsFormOneList() throws IOException {
		// The two server elements under voip must both survive, in document order, with the second
		// not overwriting the first. The url holds a second '=', so only the attribute's quotes
		// may end its value.
		parse("<settings><voip><server uri='127.0.0.1:5062'/><server uri='127.0.0.1:5060'/></voip>"
				+ "<dss><server url='http://127.0.0.1:8080/settings?brand=a=b'/></dss></settings><feature/>");
		SunnoSettings s = SunnoSettings.getInstance();
		// The list's toString shows each element's attributes in brackets, one entry per repeated
		// element.
		assertEquals("[[uri=127.0.0.1:5062], [uri=127.0.0.1:5060]]", s.getSettingsAttributes("voip/server").toString());
		assertEquals("http://127.0.0.1:8080/settings?brand=a=b", s.getAttributeValue("dss/server", "url"));
	}

	@Test
	public void emptyAttributeReadsEmpty() throws IOException {
		// An attribute given as '' reads back as the empty string.
		parse("<settings><pushnotification url=''/></settings><feature/>");
		assertEquals("", SunnoSettings.getInstance().getAttributeValue("pushnotification", "url"));
	}

	@Test
	public void onlyEnableEnablesAndUnknownHides() throws IOException {
		// The display values: enable enables. Disable neither enables nor hides. Hide and an
		// unknown value such as soon both hide. The nested fund elements are addressed by a slash
		// path such as fund/transfer.
		parse("<settings/><feature><sms display='enable'/><ads display='disable'/><im display='hide'/>"
				+ "<help display='soon'/><fund><transfer display='hide'/><topup display='enable'/></fund></feature>");
		SunnoFeatures f = SunnoFeatures.getInstance();
		assertTrue(f.isFeatureEnable("sms") && !f.isFeatureHide("sms"));
		assertFalse(f.isFeatureEnable("ads") || f.isFeatureHide("ads"));
		assertTrue(!f.isFeatureEnable("im") && f.isFeatureHide("im"));
		assertTrue(!f.isFeatureEnable("help") && f.isFeatureHide("help"));
		// A feature the document never names counts as hidden.
		assertTrue(f.isFeatureHide("nosuchfeature"));
		assertTrue(f.isFeatureHide("fund/transfer") && f.isFeatureEnable("fund/topup"));
	}

	/**
	 * The given text becomes the content of the config root, so callers pass a settings element
	 * followed by a feature element.
	 */
	private static void parse(String config) throws IOException {
		File file = File.createTempFile("settings", ".xml");
		Files.writeString(file.toPath(), "<config>" + config + "</config>");
		SettingsParser.getInstance().parseSettings(file);
	}
}
