/*
 * Shows search hits one at a time in a WebView. onCreate reads the service URL, reference id and
 * hit count from the launching Intent, derives the results-page address and loads hit 1. The Prev
 * and Next handlers move m_iHitId and call refreshHits, which clears the header, sets the buttons
 * and loads that hit's page. The page can send a name back through the "AndroidFunction" bridge,
 * and both that callback and onPageFinished end in setName, which fills the header. The Home
 * button finishes with RESULT_OK.
 */
package com.nortatec.android.fingerlookup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class DisplayHitsActivity extends Activity {
	private TextView m_txtHitCount;
	private TextView m_txtName;
	private Button m_btnPrev;
	private Button m_btnNext;
	private WebView m_webWebPage;

	private String m_sURL = "";
	/**
	 * Base address of the results page, built once in onCreate from m_sURL.
	 */
	private String m_sFPSResultsURL = "";
	private String m_sUsername = "";
	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;
	/**
	 * 1-based index of the hit being shown, kept between 1 and m_iNumberOfHits by the button
	 * states.
	 */
	private int m_iHitId = 0;
	private String m_sLastError = "";
	private String m_sName = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title spinner that MyWebViewClient turns
		// on and off around each page load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_display_hits);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent i = getIntent();
		m_sURL = i.getStringExtra("URL");
		m_sUsername = i.getStringExtra("Username");
		m_sReferenceId = i.getStringExtra("ReferenceId");
		// The count arrives as a string extra, so a missing or non-numeric value makes parseInt
		// throw here.
		m_iNumberOfHits = Integer.parseInt(i.getStringExtra("NumberOfHits"));
		
		m_txtHitCount = (TextView)findViewById(R.id.txt_hitcount);
		m_txtName = (TextView)findViewById(R.id.txt_name);
		m_btnPrev = (Button)findViewById(R.id.prev_btn);
		m_btnNext = (Button)findViewById(R.id.next_btn);
		m_webWebPage = (WebView)findViewById(R.id.web_page);
		m_webWebPage.setWebViewClient(new MyWebViewClient());
		// Page script sees this object as "AndroidFunction" and can call its @JavascriptInterface
		// methods.
		m_webWebPage.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");
		m_webWebPage.getSettings().setJavaScriptEnabled(true);
		
		// The whole URL is lowercased before the path is swapped, so ".../FPS/FPS.asmx" becomes
		// ".../fpsresults/fpsresults.aspx"; a URL without that path is used unchanged.
		m_sFPSResultsURL = m_sURL.toLowerCase(Locale.getDefault()).replace("fps/fps.asmx", "fpsresults/fpsresults.aspx");
		
		m_iHitId = 1;
		refreshHits();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	btnCancel_Click();
        		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Keeps every followed link inside this WebView rather than passing it to another app;
			// returning true marks the load as handled.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressBarIndeterminateVisibility(false);
			super.onPageFinished(view, url);
			
			// Runs after every load, so if the page never reports a name the header still shows
			// "Unknown" and the hit count.
			setName();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
	}

	private void refreshHits() {
		// Clears the previous hit's name so it is not shown while the next page loads.
		m_sName = "";
		m_txtName.setText("");
		m_txtHitCount.setText("");
		
		// With one hit both buttons are hidden. Otherwise, with 3 hits on hit 3, Next is disabled
		// and Prev enabled.
		if (m_iNumberOfHits == 1) {
			m_btnNext.setVisibility(View.GONE);
			m_btnPrev.setVisibility(View.GONE);
		}
		else {
			m_btnNext.setVisibility(View.VISIBLE);
			m_btnNext.setEnabled(m_iHitId < m_iNumberOfHits);
			m_btnPrev.setEnabled(m_iHitId > 1);
		}
		
		// For hit 2 this gives "<results page>?client=android&refid=<id>&hitid=2", with the
		// reference id appended as given.
		String sURL = m_sFPSResultsURL + "?client=android&refid=" + m_sReferenceId + "&hitid=" + String.valueOf(m_iHitId);
		m_webWebPage.loadUrl(sURL);
	}

	private void setName() {
		String sName = m_sName;
		if (sName.isEmpty()) sName = "Unknown";
		
		m_txtName.setText(sName);
		// Shows the 1-based position, e.g. hit 2 of 3.
		m_txtHitCount.setText("Hit " + " " + m_iHitId + " of " + m_iNumberOfHits);
	}
	
	/**
	 * No bounds check here; the disabled or hidden buttons at either end keep m_iHitId in range.
	 */
	public void btnNext_Click(View v) {
		m_iHitId++;
		refreshHits();
	}
	
	public void btnPrev_Click(View v) {
		m_iHitId--;
		refreshHits();
	}

	/**
	 * Tapping the header scrolls the page back to the top.
	 */
	public void txtHitCount_Click(View v) {
		m_webWebPage.scrollTo(0, 0);
	}
	
	public void txtName_Click(View v) {
		m_webWebPage.scrollTo(0, 0);
	}
	
	private void btnCancel_Click() {
		Intent oIntent = new Intent();
		// Returns RESULT_OK with an empty Intent; the caller gets no data back.
		setResult(RESULT_OK, oIntent);
		finish();
	}


    //----------------------------------------------------------------------------------------
    // javascript interface to communicate data back to android from webpage
    //----------------------------------------------------------------------------------------
	public class MyJavaScriptInterface {
		Context m_Context;
		
	    MyJavaScriptInterface(Context context) {
	    	m_Context = context;
	    }
	
	    // The WebView calls this on its own thread, so the views are set on the UI thread.
	    @JavascriptInterface
	    public void getNameToAndroid(final String sName) {
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			// Storing the name means a later onPageFinished redraws it rather than
	    			// "Unknown".
	    			m_sName = sName;
	    			setName();
	    		}
	    	});
	    }
	}
}
