/*
 * Runs one fingerprint search off the main thread and hands its outcome back to the caller.
 * onCreate reads the server URL, the user, two print file paths and two finger codes from the
 * launching intent, then starts a SearchTask at once. The task registers the device if the stored
 * flag says it is not yet registered, posts the two prints, and fetches the hit count for the
 * returned reference id, showing each stage in the status text. Whether the search ends or the
 * user backs out, the activity finishes with RESULT_OK, and its Cancelled and Error extras carry
 * the outcome as strings.
 */
package com.nortatec.android.fingerlookup;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSDeviceRegistrationObj;
import com.nortatec.android.fps.FPSSearchObj;
import com.nortatec.android.fps.FPSSearchResultsObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends the two captured prints to the FPS server and returns the search's ReferenceId and
 * NumberOfHits. The result is always RESULT_OK with Cancelled and Error as "true"/"false" strings.
 */
public class SearchingActivity extends Activity {
	/**
	 * Filled from the launching intent in onCreate and read by the task on its worker thread.
	 */
	private String m_sURL = "";
	private String m_sUsername = "";
	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	private int m_iFinger1 = 0;
	private int m_iFinger2 = 0;

	/**
	 * Outputs of the search, copied into the result intent by onPostExecute; a step that fails
	 * before reaching one leaves its default in place.
	 */
	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;
	private String m_sLastError = "";

	private AppPreferences m_oAppPreferences;

	/**
	 * Non-null only while a search is running; cancelling and onPostExecute both clear it, so a
	 * cancel after the search has ended leaves the finished task alone.
	 */
	private SearchTask m_oSearchTask = null;

	private TextView m_txtStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searching);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		m_oAppPreferences = new AppPreferences(getApplicationContext());

		Intent oIntent = getIntent();
		m_sURL = oIntent.getStringExtra("URL");
		m_sUsername = oIntent.getStringExtra("Username");
		m_sFP1FileName = oIntent.getStringExtra("FP1FileName");
		m_sFP2FileName = oIntent.getStringExtra("FP2FileName");
		// Finger codes arrive as strings; a missing or non-numeric extra throws
		// NumberFormatException here, before the task starts.
		m_iFinger1 = Integer.parseInt(oIntent.getStringExtra("Finger1"));
		m_iFinger2 = Integer.parseInt(oIntent.getStringExtra("Finger2"));

		m_txtStatus = (TextView)findViewById(R.id.txtStatus);

		// The search starts as soon as the screen is created, with no button press.
		m_oSearchTask = new SearchTask();
		m_oSearchTask.execute((Void) null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow cancels just like Back, so every way out of the screen sets a result.
		case android.R.id.home:
			btnCancel_Click(null);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called: btnCancel_Click sets the result and finishes the activity itself.
		btnCancel_Click(null);
	}

	public void btnCancel_Click(View v) {
		if (m_oSearchTask != null) {
			// Once cancelled, the AsyncTask runs onCancelled instead of onPostExecute, so the
			// Cancelled result set below is the one the caller gets.
			m_oSearchTask.cancel(true);
			m_oSearchTask = null;
		}

		Intent oIntent = new Intent();
		oIntent.putExtra("Cancelled", "true");
		oIntent.putExtra("Error", "false");
		setResult(RESULT_OK, oIntent);
		finish();
	}

	/**
	 * Sizes the array from File.length() and fills it; if the stream ends early, the remaining
	 * bytes stay zero. A missing file throws FileNotFoundException with the path in its message,
	 * which doSearch turns into LastError.
	 */
	private static byte[] readFile(String sFileName) throws IOException {
		File oFile = new File(sFileName);
		byte[] oData = new byte[(int) oFile.length()];
		FileInputStream in = new FileInputStream(oFile);
		try {
			int iRead = 0;
			// read may return fewer bytes than asked, so it loops until the array is full or the
			// stream ends.
			while (iRead < oData.length) {
				int i = in.read(oData, iRead, oData.length - iRead);
				if (i < 0) break;
				iRead += i;
			}
		} finally {
			in.close();
		}
		return oData;
	}

	/**
	 * doSearch writes the activity's fields from a worker thread; onPostExecute reads them.
	 */
	public class SearchTask extends AsyncTask<Void, String, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Any non-zero code from doSearch becomes false, which onPostExecute reports as Error
			// "true".
			return doSearch() == 0;
		}

		/**
		 * Runs registration, search and results in that order and stops at the first failure,
		 * returning its code with a prefixed m_sLastError. Example: an HTTP 500 from Search
		 * returns 500, and LastError starts with "Search Error: ".
		 */
		private int doSearch() {
			int iRet;
			try {
				FPS oFPS = new FPS(m_sURL);
				// Four retries allow up to 5 tries per call, each with 15 s connect and read
				// timeouts.
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);

				// Once per server: MainActivity clears the flag whenever the URL changes.
				if (m_oAppPreferences.getRegistrationChecked() == false) {
					publishProgress("Registering device ...");
					FPSDeviceRegistrationObj oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
					oDeviceRegistrationObj.setDeviceId(m_oAppPreferences.getDeviceId());
					oDeviceRegistrationObj.setDeviceType(m_oAppPreferences.getDeviceType());
					oDeviceRegistrationObj.setMachine(m_oAppPreferences.getMachine());
					oDeviceRegistrationObj.setMachineType(m_oAppPreferences.getMachineType());

					iRet = oFPS.DeviceRegistration(oDeviceRegistrationObj);
					if (iRet != 0) {
						m_sLastError = "Device Registration Error: " + oFPS.LastError();
						return iRet;
					}
					// The flag is saved only after the server accepts the device, so a failed
					// registration is tried again on the next search.
					m_oAppPreferences.putRegistrationChecked(true);
				}

				publishProgress("Searching ...");
				FPSSearchObj oSearchObj = new FPSSearchObj();
				oSearchObj.setUsername(m_sUsername);
				oSearchObj.setFinger1(m_iFinger1);
				oSearchObj.setFP1(readFile(m_sFP1FileName));
				oSearchObj.setFinger2(m_iFinger2);
				oSearchObj.setFP2(readFile(m_sFP2FileName));

				iRet = oFPS.Search(oSearchObj);
				if (iRet != 0) {
					m_sLastError = "Search Error: " + oFPS.LastError();
					return iRet;
				}
				// Saved before the results request, so the reference id is returned even if that
				// request fails.
				m_sReferenceId = oSearchObj.getReferenceId();

				publishProgress("Retrieving results ...");
				FPSSearchResultsObj oSearchResultsObj = new FPSSearchResultsObj();
				oSearchResultsObj.setReferenceId(m_sReferenceId);

				iRet = oFPS.SearchResults(oSearchResultsObj);
				if (iRet != 0) {
					m_sLastError = "Search Results Error: " + oFPS.LastError();
					return iRet;
				}
				// SearchResults returns 0 even when the server reports failure. Example: an
				// unknown reference id gives Success false, and this returns 1 with "Server Search
				// Results Error: " and the server's reason.
				if (oSearchResultsObj.getSuccess() == false) {
					m_sLastError = "Server Search Results Error: " + oSearchResultsObj.getErrorStr();
					return 1;
				}
				m_iNumberOfHits = oSearchResultsObj.getNumberOfHits();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				m_sLastError = "Error (doSearch): " + e.getMessage();
				return 1;
			}
		}

		@Override
		protected void onProgressUpdate(String... sStatus) {
			// Runs on the main thread; only the first string passed to publishProgress is shown.
			m_txtStatus.setText(sStatus[0]);
		}

		@Override
		protected void onPostExecute(final Boolean bSuccess) {
			// Cleared first, so a later Back press does not try to cancel a task that has already
			// finished.
			m_oSearchTask = null;

			Intent oIntent = new Intent();
			oIntent.putExtra("Cancelled", "false");
			// Error is the inverse of success, as a string; LastError stays empty on success.
			oIntent.putExtra("Error", String.valueOf(!bSuccess));
			oIntent.putExtra("LastError", m_sLastError);
			oIntent.putExtra("ReferenceId", m_sReferenceId);
			// Unlike the string extras above, NumberOfHits is put as an int.
			oIntent.putExtra("NumberOfHits", m_iNumberOfHits);
			setResult(RESULT_OK, oIntent);
			finish();
		}
	}
}
