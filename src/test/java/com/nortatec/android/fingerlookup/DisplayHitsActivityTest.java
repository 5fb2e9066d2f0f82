/*
 * Robolectric test of the web-page hit screen. DisplayHitsActivity loads a results page for each
 * hit in a WebView, and the page's script hands the hit's name back through the AndroidFunction
 * JavaScript interface. Here the page's script is not run, so runPageScript fetches the loaded
 * page, finds its getNameToAndroid call and makes that call itself on a separate thread. The test
 * checks each hit's URL, the name shown, that the name view changes only on the main thread, the
 * paging buttons, and that a page handing over no name shows Unknown.
 */
package com.nortatec.android.fingerlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DisplayHitsActivityTest {
	/**
	 * Does what the page's script does in a real WebView: hands the name to AndroidFunction, on the
	 * WebView's bridge thread.
	 */
	private static void runPageScript(ShadowWebView oWebView) throws Exception {
		String sPage;
		// The page is fetched again from the URL the WebView last loaded, so the server must serve
		// that URL.
		try (InputStream in = new URL(oWebView.getLastLoadedUrl()).openStream()) {
			sPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Captures the quoted argument of the first getNameToAndroid call; if none is found, the
		// assertion message shows the page.
		Matcher oCall = Pattern.compile("AndroidFunction\\.getNameToAndroid\\(\"([^\"]*)\"\\)").matcher(sPage);
		assertTrue(sPage, oCall.find());
		DisplayHitsActivity.MyJavaScriptInterface oBridge = (DisplayHitsActivity.MyJavaScriptInterface) oWebView.getJavascriptInterface("AndroidFunction");
		// Calling from a new thread and joining it copies a bridge call made off the main thread;
		// idling the main looper then runs whatever the activity posted back.
		Thread oBridgeThread = new Thread(() -> oBridge.getNameToAndroid(oCall.group(1)));
		oBridgeThread.start();
		oBridgeThread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsEachHitsPageAndTheNameItHandsOver() throws Exception {
		TestSupport.server();
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), DisplayHitsActivity.class)
				.putExtra("URL", TestSupport.GA_URL).putExtra("Username", "user2")
				.putExtra("ReferenceId", TestSupport.STORED_TWO_HITS).putExtra("NumberOfHits", "2");
		DisplayHitsActivity oHits = Robolectric.buildActivity(DisplayHitsActivity.class, oIntent).setup().get();
		ShadowWebView oWebView = shadowOf((WebView) oHits.findViewById(R.id.web_page));
		// Views may be changed on the main thread only; the bridge calls in on a thread of its own.
		TextView oName = oHits.findViewById(R.id.txt_name);
		// A concurrent set, since onTextChanged could run on any thread; the test later requires
		// the set to hold only the main thread.
		Set<Thread> setThreads = ConcurrentHashMap.newKeySet();
		oName.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence sText, int iStart, int iCount, int iAfter) {
			}

			public void onTextChanged(CharSequence sText, int iStart, int iBefore, int iCount) {
				setThreads.add(Thread.currentThread());
			}

			public void afterTextChanged(Editable oText) {
			}
		});

		// Hit 1's page URL carries the client, the reference id and the hit id as query
		// parameters.
		assertEquals("https://search.example/fpsresults/fpsresults.aspx?client=android&refid=" + TestSupport.STORED_TWO_HITS + "&hitid=1",
				oWebView.getLastLoadedUrl());
		runPageScript(oWebView);
		assertEquals("John Sample", oName.getText().toString());
		assertEquals(Set.of(Looper.getMainLooper().getThread()), setThreads);
		assertFalse(oHits.findViewById(R.id.prev_btn).isEnabled());

		oHits.findViewById(R.id.next_btn).performClick();
		// Next moves only the hit id, to 2.
		assertTrue(oWebView.getLastLoadedUrl().endsWith("&hitid=2"));
		runPageScript(oWebView);
		assertEquals("Mary Example", oName.getText().toString());
		assertFalse(oHits.findViewById(R.id.next_btn).isEnabled());

		// A page that hands over no name shows Unknown, not the name of the hit before.
		oWebView.performSuccessfulPageLoadClientCallbacks();
		oHits.findViewById(R.id.prev_btn).performClick();
		// Runs what the page change posted to the main thread before the name is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unknown", oName.getText().toString());
	}
}
