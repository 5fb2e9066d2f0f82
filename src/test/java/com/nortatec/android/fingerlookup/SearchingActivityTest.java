/*
 * Robolectric tests that start SearchingActivity with an Intent holding a server URL, a username,
 * two print file paths and two finger positions, then read the result Intent it finishes with.
 * setUp starts the shared FpsServer and fixes both print paths in the app's files folder. enrolled
 * copies data-set prints into those paths, start launches the activity, and search waits for it to
 * finish and requires RESULT_OK. The tests cover a hit that DisplayHitActivity then shows, a
 * finger-position mismatch, a missing print file, one device registration per server, and cancel.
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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SearchingActivityTest {
	private Context m_oContext;
	private File m_oFP1;
	private File m_oFP2;

	@Before
	public void setUp() throws Exception {
		// The first call starts the server and later calls return the same instance, so searches
		// and registrations pile up across tests; the registration test counts from a baseline for
		// that reason.
		TestSupport.server();
		m_oContext = RuntimeEnvironment.getApplication();
		m_oFP1 = new File(m_oContext.getFilesDir(), "fp1.wsq");
		m_oFP2 = new File(m_oContext.getFilesDir(), "fp2.wsq");
		// Files.copy in enrolled needs the folder to exist. aMissingPrintFileIsAnError never calls
		// enrolled and relies on fp1.wsq being absent.
		m_oFP1.getParentFile().mkdirs();
	}

	private void enrolled(String sRecordFinger1, String sRecordFinger2) throws Exception {
		// The file keeps its .wsq name but holds the data set's .pgm bytes unchanged. The server's
		// search compares the decoded probe byte for byte with the enrolled file, so any change to
		// these bytes turns a hit into a miss.
		Files.copy(new File(TestSupport.DATA, "prints/" + sRecordFinger1 + ".pgm").toPath(), m_oFP1.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(TestSupport.DATA, "prints/" + sRecordFinger2 + ".pgm").toPath(), m_oFP2.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private SearchingActivity start(String sURL, String sFinger1, String sFinger2) {
		Intent oIntent = new Intent(m_oContext, SearchingActivity.class).putExtra("URL", sURL).putExtra("Username", "user1")
				.putExtra("FP1FileName", m_oFP1.getPath()).putExtra("FP2FileName", m_oFP2.getPath())
				.putExtra("Finger1", sFinger1).putExtra("Finger2", sFinger2);
		// setup() drives the activity through create, start, post-create and resume, so its
		// onCreate work has begun when this returns.
		return Robolectric.buildActivity(SearchingActivity.class, oIntent).setup().get();
	}

	private Intent search(String sURL, String sFinger1, String sFinger2) {
		SearchingActivity oSearching = start(sURL, sFinger1, sFinger2);
		// waitFor runs the main looper and sleeps between checks until the activity finishes, and
		// fails after 20 seconds.
		waitFor("the search", oSearching::isFinishing);
		// Errors also come back as RESULT_OK, because the failure is reported in the "Error"
		// extra; the missing-file test depends on this.
		assertEquals(Activity.RESULT_OK, shadowOf(oSearching).getResultCode());
		return shadowOf(oSearching).getResultIntent();
	}

	@Test
	public void enrolledPrintsGiveOneHitThatDisplayHitOpens() throws Exception {
		enrolled("R2-2", "R2-3");
		// GA_URL is https; the server registers the same handlers on both its http and https
		// ports.
		Intent oResult = search(TestSupport.GA_URL, "2", "3");

		assertEquals("false", oResult.getStringExtra("Error"));
		assertEquals("false", oResult.getStringExtra("Cancelled"));
		assertEquals(1, oResult.getIntExtra("NumberOfHits", -1));

		// NumberOfHits goes in as the string "1" here, although the search result carries it as an
		// int.
		Intent oDisplay = new Intent(m_oContext, DisplayHitActivity.class).putExtra("URL", TestSupport.GA_URL)
				.putExtra("ReferenceId", oResult.getStringExtra("ReferenceId")).putExtra("NumberOfHits", "1");
		DisplayHitActivity oHit = Robolectric.buildActivity(DisplayHitActivity.class, oDisplay).setup().get();
		// The progress bar going to GONE is taken as the sign that the hit has loaded.
		waitFor("the hit", () -> oHit.findViewById(R.id.pb_progressbar).getVisibility() == View.GONE);
		assertEquals("Mary Example", ((TextView) oHit.findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void aPrintIsComparedAtItsOwnFingerPosition() throws Exception {
		// R1's finger 3 sent as finger 2, and R1's finger 2 as finger 7: neither is enrolled there.
		enrolled("R1-3", "R1-2");
		Intent oResult = search(TestSupport.DEMO_URL, "2", "7");

		assertEquals("false", oResult.getStringExtra("Error"));
		// No hits is not an error: Error stays "false" and the count is 0, not the -1 default.
		assertEquals(0, oResult.getIntExtra("NumberOfHits", -1));
	}

	@Test
	public void aMissingPrintFileIsAnError() {
		Intent oResult = search(TestSupport.DEMO_URL, "2", "3");

		assertEquals("true", oResult.getStringExtra("Error"));
		// The error text is passed as the assertion message so a failure shows what was actually
		// reported.
		assertTrue(oResult.getStringExtra("LastError"), oResult.getStringExtra("LastError").contains("fp1.wsq (No such file or directory)"));
	}

	@Test
	public void theDeviceIsRegisteredOncePerServer() throws Exception {
		AppPreferences oPreferences = new AppPreferences(m_oContext);
		oPreferences.putDeviceId("device-42");
		oPreferences.putDeviceType("IB");
		enrolled("R1-2", "R1-3");
		// A baseline count is needed because the server, and its registrations list, is shared
		// with earlier tests.
		int iBefore = TestSupport.server().registrations.size();

		search(TestSupport.DEMO_URL, "2", "3");
		assertTrue(oPreferences.getRegistrationChecked());
		// The second search must still find its hit once the registration check is stored.
		assertEquals(1, search(TestSupport.DEMO_URL, "2", "3").getIntExtra("NumberOfHits", -1));

		// Two searches add exactly one registration, the one made by the first search.
		assertEquals(iBefore + 1, TestSupport.server().registrations.size());
		assertEquals("device-42", TestSupport.server().registrations.get(iBefore).get("DeviceId"));
		assertEquals("IB", TestSupport.server().registrations.get(iBefore).get("DeviceType"));
	}

	@Test
	public void cancelReturnsCancelled() throws Exception {
		enrolled("R1-2", "R1-3");
		SearchingActivity oSearching = start(TestSupport.DEMO_URL, "2", "3");
		// The click comes straight after setup, with no wait, and isFinishing is checked at once,
		// so cancel must finish the activity synchronously.
		oSearching.findViewById(R.id.btnCancel).performClick();

		assertTrue(oSearching.isFinishing());
		assertEquals("true", shadowOf(oSearching).getResultIntent().getStringExtra("Cancelled"));
	}
}
