package com.nortatec.android.fingerlookup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fpsstub.FpsServer;

/**
 * Shared by the tests: the FPS stand-in, started once on this machine's ports 80 and 443 (the app's
 * server names reach it through stubs/hosts, set in the pom), and waiting for the app's threads.
 */
public final class TestSupport {
	public static final String DEMO_URL = "http://trial.example/fps/fps.asmx";
	public static final String GA_URL = "https://search.example/fps/fps.asmx";
	public static final String STORED_ONE_HIT = "48B70D01-4087-419F-9CC0-3CE77C3377C3";
	public static final String STORED_TWO_HITS = "5D2C9A6E-1B3F-4E7A-9C0D-2F4B6A8C0E11";
	public static final File DATA = new File(System.getProperty("fps.data"));
	public static final File SCANNER_IMAGE = new File("stubs/ibscan/twofingers.png").getAbsoluteFile();

	private static FpsServer s_oServer;

	public static synchronized FpsServer server() throws Exception {
		if (s_oServer == null) {
			s_oServer = new FpsServer(DATA);
			s_oServer.start(80, 443, new File(System.getProperty("fps.keystore")));
		}
		return s_oServer;
	}

	/** Runs the main looper, and lets the app's own threads run, until the condition holds. */
	public static void waitFor(String sWhat, BooleanSupplier oCondition) {
		long lEnd = System.currentTimeMillis() + 20000;
		while (!oCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) fail("Timed out waiting for " + sWhat);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex1) {
				throw new RuntimeException(ex1);
			}
		}
	}

	/** The texts of every TextView under the view, in layout order. */
	public static List<String> texts(View oView) {
		List<String> lstTexts = new ArrayList<>();
		if (oView instanceof TextView) lstTexts.add(((TextView) oView).getText().toString());
		if (oView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) lstTexts.addAll(texts(((ViewGroup) oView).getChildAt(i)));
		}
		return lstTexts;
	}

	private TestSupport() {
	}
}
