/*
 * Shows a block of text with a title, both handed over by the caller, at the text size stored in
 * the app preferences. The Up arrow just closes the screen. DisplayHitActivity opens it when a
 * multi-line data row is tapped, as its test shows.
 */
package com.nortatec.android.fingerlookup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class TextBlobActivity extends Activity {

	private String m_sTitle = "";
	private String m_sTextBlob = "";
	private TextView m_txtTextBlob;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_blob);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		m_sTitle = i.getStringExtra("Title");
		m_sTextBlob = i.getStringExtra("TextBlob");

		// The title passed in becomes the action bar title, with the app name as the subtitle.
		getActionBar().setTitle(m_sTitle);
		getActionBar().setSubtitle(R.string.app_name);

		m_txtTextBlob = (TextView)findViewById(R.id.txtTextBlob);
		m_txtTextBlob.setTextSize(new AppPreferences(getApplicationContext()).getTextBlobSize());
		m_txtTextBlob.setText(m_sTextBlob);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Finishes without setting a result.
            	finish();
        		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
