/*
 * Checks that TextBlobActivity puts the Title extra in its action bar and shows the TextBlob extra
 * whole, newlines included, at the text size stored in AppPreferences.
 */
package com.nortatec.android.fingerlookup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextBlobActivityTest {
	@Test
	public void showsTheTitleAndTheWholeTextAtTheStoredSize() {
		new AppPreferences(RuntimeEnvironment.getApplication()).putTextBlobSize(18);
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), TextBlobActivity.class)
				.putExtra("Title", "Remarks").putExtra("TextBlob", "one\ntwo\nthree");

		TextBlobActivity oBlob = Robolectric.buildActivity(TextBlobActivity.class, oIntent).setup().get();

		assertEquals("Remarks", oBlob.getActionBar().getTitle().toString());
		TextView oText = oBlob.findViewById(R.id.txtTextBlob);
		assertEquals("one\ntwo\nthree", oText.getText().toString());
		// The stored 18 is treated as sp, so it is converted to pixels with the activity's display
		// metrics. The 0.01 tolerance covers float rounding.
		float fExpected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, oBlob.getResources().getDisplayMetrics());
		assertEquals(fExpected, oText.getTextSize(), 0.01);
	}
}
