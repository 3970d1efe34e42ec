/*
 * SplashConfig is read from the raw config resource shipped with the app and from an inline XML
 * stream. The checks cover the enabled flags and the colours, including what happens when a colour
 * fails to parse.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashConfigTest {
	@Test
	public void readsTheShippedConfigResource() {
		SplashConfig config = new SplashConfig(RuntimeEnvironment.getApplication().getResources()
				.openRawResource(ResourceIds.RawId.mor_config));
		assertTrue(config.mcbookSplashEnabled);
		assertEquals(Color.WHITE, config.mcbookSplashColor);
		assertFalse(config.publisherSplashEnabled);
	}

	@Test
	public void publisherColourFollowsMcbookUntilItsOwnParses() {
		// The publisher's colour "bad" does not parse, so it takes the mcbook colour #102030. The
		// flag "TRUE" reads as enabled and "no" as disabled.
		SplashConfig config = new SplashConfig(new ByteArrayInputStream(("<c><publisherSplash color=\"bad\" enabled=\"TRUE\"/>"
				+ "<mcbookSplash color=\"#102030\" enabled=\"no\"/></c>").getBytes(StandardCharsets.UTF_8)));
		assertFalse(config.mcbookSplashEnabled);
		assertTrue(config.publisherSplashEnabled);
		assertEquals(Color.rgb(0x10, 0x20, 0x30), config.publisherSplashColor);
	}
}
