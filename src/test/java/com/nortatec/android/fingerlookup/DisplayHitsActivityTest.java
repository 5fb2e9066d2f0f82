package com.nortatec.android.fingerlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DisplayHitsActivityTest {
	/** Does what the page's script does in a real WebView: hands the name to AndroidFunction. */
	private static void runPageScript(ShadowWebView oWebView) throws Exception {
		String sPage;
		try (InputStream in = new URL(oWebView.getLastLoadedUrl()).openStream()) {
			sPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher oCall = Pattern.compile("AndroidFunction\\.getNameToAndroid\\(\"([^\"]*)\"\\)").matcher(sPage);
		assertTrue(sPage, oCall.find());
		((DisplayHitsActivity.MyJavaScriptInterface) oWebView.getJavascriptInterface("AndroidFunction")).getNameToAndroid(oCall.group(1));
	}

	@Test
	public void showsEachHitsPageAndTheNameItHandsOver() throws Exception {
		TestSupport.server();
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), DisplayHitsActivity.class)
				.putExtra("URL", TestSupport.GA_URL).putExtra("Username", "user2")
				.putExtra("ReferenceId", TestSupport.STORED_TWO_HITS).putExtra("NumberOfHits", "2");
		DisplayHitsActivity oHits = Robolectric.buildActivity(DisplayHitsActivity.class, oIntent).setup().get();
		ShadowWebView oWebView = shadowOf((WebView) oHits.findViewById(R.id.web_page));

		assertEquals("https://search.example/fpsresults/fpsresults.aspx?client=android&refid=" + TestSupport.STORED_TWO_HITS + "&hitid=1",
				oWebView.getLastLoadedUrl());
		runPageScript(oWebView);
		assertEquals("John Sample", ((TextView) oHits.findViewById(R.id.txt_name)).getText().toString());
		assertFalse(oHits.findViewById(R.id.prev_btn).isEnabled());

		oHits.findViewById(R.id.next_btn).performClick();
		assertTrue(oWebView.getLastLoadedUrl().endsWith("&hitid=2"));
		runPageScript(oWebView);
		assertEquals("Mary Example", ((TextView) oHits.findViewById(R.id.txt_name)).getText().toString());
		assertFalse(oHits.findViewById(R.id.next_btn).isEnabled());
	}
}
