/*
 * Robolectric tests of the single-hit screen. Each test opens DisplayHitActivity for a stored
 * search through the intent extras it reads, waits until its progress bar is gone, and checks the
 * name, the data rows, the thumbnail and the paging buttons. The tests cover paging and refresh, a
 * hit without a Name prompt, opening a multi-line row in TextBlobActivity, opening the thumbnail
 * full size, the server's error for an unknown reference id, and writing the hit image to an
 * outbox folder when the device type is VMw.
 */
package com.nortatec.android.fingerlookup;

import static com.nortatec.android.fingerlookup.TestSupport.texts;
import static com.nortatec.android.fingerlookup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayHitActivityTest {
	/** Hit 2 of this stored search has no Name prompt. */
	private static final String STORED_HIT_WITHOUT_NAME = "9E3B7C1D-5A2F-4D8E-B6C0-1F7A3E9D2C44";

	@Rule
	public TemporaryFolder m_oFolder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
	}

	@After
	public void tearDown() {
		// The outbox path is a system property, so it is cleared after each test to keep the VMw
		// test's folder out of the others.
		System.clearProperty("biob.outbox");
	}

	/**
	 * Runs the activity through create, start and resume with the extras it reads, then blocks
	 * until the first hit has loaded; NumberOfHits is passed as a string.
	 */
	private static DisplayHitActivity display(String sReferenceId, String sNumberOfHits) {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), DisplayHitActivity.class)
				.putExtra("URL", TestSupport.GA_URL).putExtra("Username", "user2")
				.putExtra("ReferenceId", sReferenceId).putExtra("NumberOfHits", sNumberOfHits);
		DisplayHitActivity oHit = Robolectric.buildActivity(DisplayHitActivity.class, oIntent).setup().get();
		waitLoaded(oHit);
		return oHit;
	}

	private static void waitLoaded(DisplayHitActivity oHit) {
		// The progress bar turning GONE marks the end of a hit's load; waitFor polls until it
		// does.
		waitFor("the hit", () -> oHit.findViewById(R.id.pb_progressbar).getVisibility() == View.GONE);
	}

	private static String text(DisplayHitActivity oHit, int iId) {
		return ((TextView) oHit.findViewById(iId)).getText().toString();
	}

	@Test
	public void showsEachHitWithItsRowsAndThumbnail() {
		// The intent's count is replaced by the server's.
		DisplayHitActivity oHit = display(TestSupport.STORED_TWO_HITS, "1");
		// llDataControl holds the thumbnail as child 0, followed by the data rows.
		ViewGroup oData = oHit.findViewById(R.id.llDataControl);

		assertEquals("Hit 1 of 2", text(oHit, R.id.txt_hitcount));
		assertEquals("John Sample", text(oHit, R.id.txt_name));
		List<String> lstTexts = texts(oData);
		// The Name prompt's value goes to txt_name, so the word Name must be absent from the rows
		// while the other prompts and values appear.
		assertTrue(lstTexts.toString(), lstTexts.containsAll(List.of("Date of Birth", "1970-01-01", "Case Number", "C-1001", "Remarks")));
		assertFalse(lstTexts.contains("Name"));
		// The thumbnail is 120 pixels wide, the same stored image the full-size test checks.
		assertEquals(120, ((BitmapDrawable) ((ImageView) oData.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		// On the first hit Previous is disabled; on the last hit Next is disabled.
		assertFalse(oHit.findViewById(R.id.prev_btn).isEnabled());

		oHit.findViewById(R.id.next_btn).performClick();
		waitLoaded(oHit);
		assertEquals("Hit 2 of 2", text(oHit, R.id.txt_hitcount));
		assertEquals("Mary Example", text(oHit, R.id.txt_name));
		assertFalse(oHit.findViewById(R.id.next_btn).isEnabled());
		assertTrue(oHit.findViewById(R.id.prev_btn).isEnabled());

		// Refresh reloads the current hit, so the screen stays on hit 2 and its row C-2002 shows
		// again.
		oHit.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		waitLoaded(oHit);
		assertEquals("Mary Example", text(oHit, R.id.txt_name));
		assertTrue(texts(oData).contains("C-2002"));
	}

	@Test
	public void aHitWithoutANameIsUnknownAndShowsItsRows() {
		// Hit 2 of this search has no Name prompt, so its name falls back to Unknown while its
		// other rows still show.
		DisplayHitActivity oHit = display(STORED_HIT_WITHOUT_NAME, "2");
		assertEquals("John Sample", text(oHit, R.id.txt_name));

		oHit.findViewById(R.id.next_btn).performClick();
		waitLoaded(oHit);
		assertEquals("Unknown", text(oHit, R.id.txt_name));
		assertTrue(texts(oHit.findViewById(R.id.llDataControl)).contains("C-3003"));
	}

	@Test
	public void aMultiLineRowOpensTheTextBlob() {
		DisplayHitActivity oHit = display(TestSupport.STORED_ONE_HIT, "1");
		ViewGroup oData = oHit.findViewById(R.id.llDataControl);
		View oRow = null;
		// Rows that open the text blob carry a TAG_TITLE tag; the loop keeps the last such row.
		for (int i = 0; i < oData.getChildCount(); i++) {
			if (oData.getChildAt(i).getTag(R.string.TAG_TITLE) != null) oRow = oData.getChildAt(i);
		}
		oRow.performClick();

		// The click only starts TextBlobActivity, so the test checks the intent it would get: the
		// row's title and its full multi-line text.
		Intent oBlob = shadowOf(oHit).getNextStartedActivity();
		assertEquals(TextBlobActivity.class.getName(), oBlob.getComponent().getClassName());
		assertEquals("Remarks", oBlob.getStringExtra("Title"));
		assertEquals("Seen at the north gate.\nCarries a blue bag.\nSpeaks French.", oBlob.getStringExtra("TextBlob"));
	}

	@Test
	public void theThumbnailOpensFullSize() {
		DisplayHitActivity oHit = display(TestSupport.STORED_TWO_HITS, "2");
		((ViewGroup) oHit.findViewById(R.id.llDataControl)).getChildAt(0).performClick();

		// The thumbnail click starts an image screen carrying the hit's name. The test builds
		// DisplayImageActivity from that intent and checks the 120 by 160 image and the title.
		Intent oImage = shadowOf(oHit).getNextStartedActivity();
		assertEquals("John Sample", oImage.getStringExtra("Name"));
		DisplayImageActivity oDisplay = Robolectric.buildActivity(DisplayImageActivity.class, oImage).setup().get();
		Bitmap oBitmap = ((BitmapDrawable) ((ImageView) oDisplay.findViewById(R.id.imgImage)).getDrawable()).getBitmap();
		assertEquals(120, oBitmap.getWidth());
		assertEquals(160, oBitmap.getHeight());
		assertEquals("John Sample", oDisplay.getActionBar().getTitle().toString());
	}

	@Test
	public void anUnknownSearchShowsTheServersError() {
		// For an unknown reference id the name reads Error, and the rows carry the server's
		// reason, prefixed the same way doSearch prefixes it.
		DisplayHitActivity oHit = display("NO-SUCH-SEARCH", "1");

		assertEquals("Error", text(oHit, R.id.txt_name));
		assertTrue(texts(oHit.findViewById(R.id.llDataControl)).contains("Server Search Results Error: Unknown reference id NO-SUCH-SEARCH"));
	}

	@Test
	public void aVMwDeviceIsSentTheHitImage() throws Exception {
		File oOutbox = m_oFolder.newFolder("outbox");
		// A fresh temporary folder and a VMw device type stored before the activity is built, so
		// the file can only come from this display.
		System.setProperty("biob.outbox", oOutbox.getPath());
		new AppPreferences(RuntimeEnvironment.getApplication()).putDeviceType("VMw");

		display(TestSupport.STORED_ONE_HIT, "1");

		// The file may appear only after the hit has loaded, so the test polls for vmwhit~1.jpg,
		// the name used for hit 1.
		waitFor("the hit image on the device", () -> new File(oOutbox, "vmwhit~1.jpg").isFile());
	}
}
