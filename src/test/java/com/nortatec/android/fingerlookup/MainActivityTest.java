/*
 * Robolectric tests of the main screen's flow, from scanner choice to the result screen. Each test
 * launches MainActivity through the package's launch intent, clicks its buttons or feeds it
 * activity results, and inspects the next activity it starts. passResult plays the system's part
 * by handing a finished activity's result back. The tests cover the stored scanner choice and the
 * capture intent it builds, a full capture-search-display run, a search with no hits, a search
 * without print files, the login result, and the Test button's stored search.
 */
package com.nortatec.android.fingerlookup;

import static com.nortatec.android.fingerlookup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortatec.android.scannercaptureib.ScannerCaptureIB;
import com.nortatec.android.scannercapturevmw.ScannerCaptureVMw;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Context m_oContext;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// One test sets ibscan.image, so it is cleared after each test.
		System.clearProperty("ibscan.image");
	}

	private MainActivity launch() {
		// Launching through the launcher intent also checks that MainActivity is the app's entry
		// point.
		Intent oLaunch = m_oContext.getPackageManager().getLaunchIntentForPackage(m_oContext.getPackageName());
		assertEquals(MainActivity.class.getName(), oLaunch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, oLaunch).setup().get();
	}

	@Test
	public void searchDemoStartsTheCaptureOfTheChosenScanner() {
		MainActivity oMain = launch();
		// IB is checked when no choice is stored.
		assertTrue(((RadioButton) oMain.findViewById(R.id.radioIB)).isChecked());

		((RadioButton) oMain.findViewById(R.id.radioVMw)).performClick();
		oMain.findViewById(R.id.btnSearchDemo).performClick();

		Intent oCapture = shadowOf(oMain).getNextStartedActivity();
		assertEquals(ScannerCaptureVMw.class.getName(), oCapture.getComponent().getClassName());
		assertEquals(TestSupport.DEMO_URL, oCapture.getStringExtra("URL"));
		// Search Demo asks for finger codes 2 and 3, Right index and Right middle in fingerPos,
		// and has the prints written to fp1.wsq and fp2.wsq in the app's files directory.
		assertEquals("2", oCapture.getStringExtra("Finger1"));
		assertEquals("3", oCapture.getStringExtra("Finger2"));
		assertEquals(new File(m_oContext.getFilesDir(), "fp1.wsq").getAbsolutePath(), oCapture.getStringExtra("FP1FileName"));
		assertEquals(new File(m_oContext.getFilesDir(), "fp2.wsq").getAbsolutePath(), oCapture.getStringExtra("FP2FileName"));
		AppPreferences oPreferences = new AppPreferences(m_oContext);
		// Starting a search stores the chosen scanner as the device type.
		assertEquals("VMw", oPreferences.getDeviceType());

		// The stored choice is checked on the next start, and IB starts its own capture screen.
		MainActivity oAgain = launch();
		// A new launch reads the stored choice back.
		assertTrue(((RadioButton) oAgain.findViewById(R.id.radioVMw)).isChecked());
		((RadioButton) oAgain.findViewById(R.id.radioIB)).performClick();
		oAgain.findViewById(R.id.btnSearchGA).performClick();
		Intent oIB = shadowOf(oAgain).getNextStartedActivity();
		assertEquals(ScannerCaptureIB.class.getName(), oIB.getComponent().getClassName());
		// Search GA differs from Search Demo in its server URL.
		assertEquals(TestSupport.GA_URL, oIB.getStringExtra("URL"));
		assertEquals("IB", oPreferences.getDeviceType());
	}

	@Test
	public void searchDemoCapturesSearchesAndShowsTheHit() {
		// Points the IB capture at a stored scanner image.
		System.setProperty("ibscan.image", TestSupport.SCANNER_IMAGE.getPath());
		MainActivity oMain = launch();
		oMain.findViewById(R.id.btnSearchDemo).performClick();

		Intent oCaptureIntent = shadowOf(oMain).getNextStartedActivity();
		ScannerCaptureIB oCapture = Robolectric.buildActivity(ScannerCaptureIB.class, oCaptureIntent).setup().get();
		TextView oInstructions = oCapture.findViewById(com.nortatec.android.scannercaptureib.R.id.instructions);
		// The capture runs by itself, so the test waits until it asks for OK.
		waitFor("the capture", () -> oInstructions.getText().toString().equals("Click OK to accept"));
		oCapture.findViewById(com.nortatec.android.scannercaptureib.R.id.ok_btn).performClick();
		waitFor("the capture to finish", oCapture::isFinishing);
		// The capture's result makes MainActivity start SearchingActivity with the print files and
		// the user.
		Intent oSearchIntent = passResult(oMain, oCaptureIntent, oCapture);

		assertEquals(SearchingActivity.class.getName(), oSearchIntent.getComponent().getClassName());
		assertEquals("user1", oSearchIntent.getStringExtra("Username"));
		SearchingActivity oSearching = Robolectric.buildActivity(SearchingActivity.class, oSearchIntent).setup().get();
		// SearchingActivity searches as soon as it is created and finishes itself, so waiting for
		// isFinishing waits for the whole server exchange.
		waitFor("the search", oSearching::isFinishing);
		// Kept so its ReferenceId can be compared with the one MainActivity passes on.
		Intent oSearchResult = shadowOf(oSearching).getResultIntent();
		Intent oDisplayIntent = passResult(oMain, oSearchIntent, oSearching);

		assertEquals(DisplayHitActivity.class.getName(), oDisplayIntent.getComponent().getClassName());
		// One hit, passed on as the string "1".
		assertEquals("1", oDisplayIntent.getStringExtra("NumberOfHits"));
		assertEquals(oSearchResult.getStringExtra("ReferenceId"), oDisplayIntent.getStringExtra("ReferenceId"));
		assertEquals(TestSupport.DEMO_URL, oDisplayIntent.getStringExtra("URL"));
	}

	/** Hands the finished activity's result to MainActivity, as the system does, and returns what it starts next. */
	private static Intent passResult(MainActivity oMain, Intent oRequest, Activity oFinished) {
		ShadowActivity oShadow = shadowOf(oFinished);
		shadowOf(oMain).receiveResult(oRequest, oShadow.getResultCode(), oShadow.getResultIntent());
		return shadowOf(oMain).getNextStartedActivity();
	}

	/** Search Demo with a capture whose prints are given (null: no file), up to MainActivity's answer. */
	private static MainActivity searchDemoWith(byte[] oFP1, byte[] oFP2, MainActivity oMain) throws Exception {
		oMain.findViewById(R.id.btnSearchDemo).performClick();
		Intent oCaptureIntent = shadowOf(oMain).getNextStartedActivity();
		if (oFP1 != null) Files.write(new File(oCaptureIntent.getStringExtra("FP1FileName")).toPath(), oFP1);
		if (oFP2 != null) Files.write(new File(oCaptureIntent.getStringExtra("FP2FileName")).toPath(), oFP2);
		// Captured "true" and the two finger codes form the capture result that MainActivity acts
		// on here.
		Intent oCaptured = new Intent().putExtra("Captured", "true").putExtra("Finger1", "2").putExtra("Finger2", "3");
		shadowOf(oMain).receiveResult(oCaptureIntent, Activity.RESULT_OK, oCaptured);

		Intent oSearchIntent = shadowOf(oMain).getNextStartedActivity();
		SearchingActivity oSearching = Robolectric.buildActivity(SearchingActivity.class, oSearchIntent).setup().get();
		waitFor("the search", oSearching::isFinishing);
		passResult(oMain, oSearchIntent, oSearching);
		return oMain;
	}

	@Test
	public void printsThatMatchNothingShowNoHit() throws Exception {
		byte[] oPrint = Files.readAllBytes(new File(TestSupport.DATA, "prints/R1-2.pgm").toPath());
		// Flipping the lowest bit of the last byte makes a print that the server matches to
		// nothing.
		oPrint[oPrint.length - 1] ^= 1;
		MainActivity oMain = searchDemoWith(oPrint, oPrint, launch());

		assertEquals("NO HIT", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No hit shows an alert and starts no further activity.
		assertEquals(null, shadowOf(oMain).getNextStartedActivity());
	}

	@Test
	public void aFailedSearchShowsSearchError() throws Exception {
		searchDemoWith(null, null, launch());

		ShadowAlertDialog oDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Search Error", oDialog.getTitle().toString());
		// The message names fp1.wsq, from the FileNotFoundException that readFile raises and
		// doSearch puts into LastError.
		assertTrue(oDialog.getMessage().toString(), oDialog.getMessage().toString().contains("fp1.wsq"));
	}

	@Test
	public void signedInUserGoesOnToCaptureAndTrainingStops() {
		MainActivity oMain = launch();
		// LoginActivity answers the request code 1 (ACTIVITYLOGIN).
		oMain.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Username", "user1"));
		// A signed-in user goes straight to capture with IB, the scanner checked when no choice is
		// stored.
		assertEquals(ScannerCaptureIB.class.getName(), shadowOf(oMain).getNextStartedActivity().getComponent().getClassName());

		// The training user gets a message, and nothing is started.
		oMain.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("Username", "train"));
		assertEquals("Training mode currently not supported.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(oMain).getNextStartedActivity());
	}

	@Test
	public void testButtonOpensTheStoredSearch() {
		MainActivity oMain = launch();
		// Test skips capture and search and opens the stored one-hit search on the GA server.
		oMain.findViewById(R.id.btnTest).performClick();

		Intent oDisplay = shadowOf(oMain).getNextStartedActivity();
		assertEquals(DisplayHitActivity.class.getName(), oDisplay.getComponent().getClassName());
		assertEquals(TestSupport.GA_URL, oDisplay.getStringExtra("URL"));
		assertEquals(TestSupport.STORED_ONE_HIT, oDisplay.getStringExtra("ReferenceId"));
		assertEquals("1", oDisplay.getStringExtra("NumberOfHits"));

		DisplayHitActivity oHit = Robolectric.buildActivity(DisplayHitActivity.class, oDisplay).setup().get();
		// Waits until the progress bar is no longer VISIBLE, then checks the first hit's name.
		waitFor("the hit", () -> oHit.findViewById(R.id.pb_progressbar).getVisibility() != View.VISIBLE);
		assertEquals("John Sample", ((TextView) oHit.findViewById(R.id.txt_name)).getText().toString());
	}
}
