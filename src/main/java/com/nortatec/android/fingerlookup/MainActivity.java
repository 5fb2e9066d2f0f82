/*
 * Starting screen that drives a chain of activities through startActivityForResult: login when no
 * username is set, fingerprint capture with the scanner chosen by radio button, search, then hit
 * display. Each result arrives in onActivityResult, matched by request code, and that method
 * launches the next step. Fields such as the URL, username, fingerprint file paths, finger numbers
 * and reference id carry state from step to step. The URL and device type are saved in
 * AppPreferences, so the scanner choice comes back on the next start. Errors are gathered in
 * m_sLastError and shown with MessageBox.
 */
package com.nortatec.android.fingerlookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nortatec.android.scannercaptureib.ScannerCaptureIB;
import com.nortatec.android.scannercapturevmw.ScannerCaptureVMw;

import java.io.File;

public class MainActivity extends Activity {
	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to pick the
	 * next step.
	 */
	private static final int ACTIVITYLOGIN = 1;
	private static final int ACTIVITYCAPTURE = 2;
	private static final int ACTIVITYSEARCH = 3;
	private static final int ACTIVITYDISPLAYHITS = 4;
	private static final int ACTIVITYNOHIT = 5;

	private AppPreferences m_oAppPreferences;

	private RadioGroup m_RadioScanner;
	private RadioButton m_RadioIB;
	private RadioButton m_RadioVMw;

	private String m_sDeviceType = "";
	private String m_sURL = "";
	private String m_sUsername = "";
	private String m_sReferenceId = "";
	private int m_iNumberOfHits = 0;
	private String m_sFP1FileName = "";
	private String m_sFP2FileName = "";
	/**
	 * Finger numbers sent as string extras to capture and search; the capture result overwrites
	 * them.
	 */
	private int m_iFinger1 = 2;
	private int m_iFinger2 = 3;
	private String m_sLastError = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		m_oAppPreferences = new AppPreferences(getApplicationContext());

		m_sURL = m_oAppPreferences.getURL();
		m_sDeviceType = m_oAppPreferences.getDeviceType();
		
		// An empty stored type falls back to IB, so the IB radio is checked on first run.
		if (m_sDeviceType.isEmpty()) {
			m_sDeviceType = "IB";
		}
		
		// Records the device model, a fixed machine type and the ANDROID_ID in preferences on
		// every create.
		m_oAppPreferences.putMachine(Build.MODEL);
		m_oAppPreferences.putMachineType("Android");
		String androidId = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		m_oAppPreferences.putDeviceId(androidId);
		
		m_RadioScanner = (RadioGroup)findViewById(R.id.radioScanner);
		m_RadioIB = (RadioButton)findViewById(R.id.radioIB);
		m_RadioVMw = (RadioButton)findViewById(R.id.radioVMw);
		if (m_sDeviceType.equals("VMw")) {
			m_RadioScanner.check(m_RadioVMw.getId());
		}
		else {
			m_RadioScanner.check(m_RadioIB.getId());
		}
	}

	/**
	 * Skips login, capture and search and opens the hit display directly with a fixed reference id
	 * and one hit.
	 */
	public void btnTest_Click(View v) {
		m_sURL = "https://search.example/fps/fps.asmx";
		m_sReferenceId = "48B70D01-4087-419F-9CC0-3CE77C3377C3";
		m_iNumberOfHits = 1;
		
		try {
			Intent oIntent1 = new Intent(this, DisplayHitActivity.class);

			oIntent1.putExtra("URL", m_sURL);
			oIntent1.putExtra("Username", m_sUsername);
			oIntent1.putExtra("ReferenceId", m_sReferenceId);
			oIntent1.putExtra("NumberOfHits", String.valueOf(m_iNumberOfHits));
			
			startActivityForResult(oIntent1, ACTIVITYDISPLAYHITS);
		}
		catch (Exception ex1) {
			m_sLastError = "Error (btnTest_Click): " + ex1.getMessage();
			MessageBox("Finger Lookup", m_sLastError);
		}		
	}
	public void btnSearchDemo_Click(View v) {
		String sValue = "http://trial.example/fps/fps.asmx";
		// Clears the registration-checked flag only when the service URL changes
		// (case-insensitive), so choosing the same service again keeps it.
		if (!m_sURL.equalsIgnoreCase(sValue)) m_oAppPreferences.putRegistrationChecked(false);
		m_sURL = sValue;
		m_sUsername = "user1";
		m_iFinger1 = 2;
		m_iFinger2 = 3;
		// The username is already set, so btnSearch_Click goes straight to capture and skips
		// login.
		btnSearch_Click(v);
	}
	public void btnSearchGA_Click(View v) {
		String sValue = "https://search.example/fps/fps.asmx";
		if (!m_sURL.equalsIgnoreCase(sValue)) m_oAppPreferences.putRegistrationChecked(false);
		m_sURL = sValue;
		m_sUsername = "user2";
		m_iFinger1 = 2;
		m_iFinger2 = 3;
		btnSearch_Click(v);
	}
	private void btnSearch_Click(View v) {
		int iResult;
		try {
			m_oAppPreferences.putURL(m_sURL);
			File oAppFolder = getFilesDir();
			if (oAppFolder.exists() == false) {
				oAppFolder.mkdirs();
			}
			// Fixed file names in the app's private files directory, so each search overwrites the
			// previous capture files.
			m_sFP1FileName = new File(getFilesDir(), "fp1.wsq").getAbsolutePath();
			m_sFP2FileName = new File(getFilesDir(), "fp2.wsq").getAbsolutePath();
			
			// An empty username starts LoginActivity; its result in onActivityResult then starts
			// capture.
			if (TextUtils.isEmpty(m_sUsername)) {
				iResult = doLogin();
				if (iResult != 0) MessageBox("MobileID", m_sLastError);
			}
			else {
				iResult = doCapture();
				if (iResult != 0) MessageBox("MobileID", m_sLastError);
			}
		}
		catch (Exception ex1) {
			m_sLastError = "Error (btnSearch): " + ex1.getMessage();
			MessageBox("MobileID", m_sLastError);
		}		
	}

	private int doLogin() {
		// Starts as failure, so only a launch that does not throw returns 0. Success means only
		// that the activity was started, since its result comes back later.
		int iResult = 1;
		
		try {
			Intent oIntent1 = new Intent(this, LoginActivity.class);

			oIntent1.putExtra("URL", m_sURL);

			startActivityForResult(oIntent1, ACTIVITYLOGIN);
			iResult = 0;
		}
		catch (Exception ex1) {
			m_sLastError = "Error (doLogin): " + ex1.getMessage();
		}
		
		return iResult;
	}


	/**
	 * The dialog does not block, so the caller keeps running after showing it.
	 */
	private void MessageBox(String sTitle, String sMessage) {
	    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);
	    dlgAlert.setMessage(sMessage);
	    dlgAlert.setTitle(sTitle);
	    dlgAlert.setPositiveButton("OK", null);
	    dlgAlert.setCancelable(true);
	    dlgAlert.create().show();
	}
	
	private int doCapture() {
		int iResult = 1;
		
		try {
			// The radio choice is read when capture starts and saved at once. With neither radio
			// checked, the method fails and reports the checked id.
			if (m_RadioScanner.getCheckedRadioButtonId() == m_RadioVMw.getId()) {
				m_sDeviceType = "VMw";
				m_oAppPreferences.putDeviceType(m_sDeviceType);
			}
			else if (m_RadioScanner.getCheckedRadioButtonId() == m_RadioIB.getId()) {
				m_sDeviceType = "IB";
				m_oAppPreferences.putDeviceType(m_sDeviceType);
			}
			else {
				m_sLastError = "Unhandled DeviceType selected for Capture: " + m_RadioScanner.getCheckedRadioButtonId();
				return iResult;
			}
			
			// The device-type string, not the radio, picks the capture activity class.
			Intent oIntent1 = null;
			if (m_sDeviceType.equalsIgnoreCase("IB")) {
				oIntent1 = new Intent(this, ScannerCaptureIB.class);
			}
			else if (m_sDeviceType.equalsIgnoreCase("VMw")) {
				oIntent1 = new Intent(this, ScannerCaptureVMw.class);
			}
			else {
				m_sLastError = "Unhandled DeviceType for Capture: " + m_sDeviceType;
				return iResult;
			}
			m_oAppPreferences.putDeviceType(m_sDeviceType);
			
			oIntent1.putExtra("URL", m_sURL);
			oIntent1.putExtra("FP1FileName", m_sFP1FileName);
			oIntent1.putExtra("FP2FileName", m_sFP2FileName);
			// Capture returns the finger numbers as strings, and onActivityResult parses them
			// back.
			oIntent1.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent1.putExtra("Finger2", String.valueOf(m_iFinger2));

			startActivityForResult(oIntent1, ACTIVITYCAPTURE);
			iResult = 0;
		}
		catch (Exception ex1) {
			m_sLastError = "Error (doCapture): " + ex1.getMessage();
		}
		
		return iResult;
	}
	
	/**
	 * Hands the capture file paths and finger numbers to the search screen; its result comes back
	 * under ACTIVITYSEARCH.
	 */
	private int doSearch() {
		int iResult = 1;
		
		try {
			Intent oIntent1 = new Intent(this, SearchingActivity.class);

			oIntent1.putExtra("URL", m_sURL);
			oIntent1.putExtra("Username", m_sUsername);
			oIntent1.putExtra("FP1FileName", m_sFP1FileName);
			oIntent1.putExtra("FP2FileName", m_sFP2FileName);
			oIntent1.putExtra("Finger1", String.valueOf(m_iFinger1));
			oIntent1.putExtra("Finger2", String.valueOf(m_iFinger2));

			startActivityForResult(oIntent1, ACTIVITYSEARCH);
			iResult = 0;
		}
		catch (Exception ex1) {
			m_sLastError = "Error (doSearch): " + ex1.getMessage();
			iResult = 1;
		}
		
		return iResult;
	}
	
	private int doDisplayHits() {
		int iResult = 1;
		
		try {
			// Sends the hit count as a string extra, matching what the test button sends.
			Intent oIntent1 = new Intent(this, DisplayHitActivity.class);

			oIntent1.putExtra("URL", m_sURL);
			oIntent1.putExtra("Username", m_sUsername);
			oIntent1.putExtra("ReferenceId", m_sReferenceId);
			oIntent1.putExtra("NumberOfHits", String.valueOf(m_iNumberOfHits));
			
			startActivityForResult(oIntent1, ACTIVITYDISPLAYHITS);
			iResult = 0;
		}
		catch (Exception ex1) {
			m_sLastError = "Error (doDisplayHits): " + ex1.getMessage();
			iResult = 1;
		}
		
		return iResult;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Boolean bCancelled = false;
		Boolean bCaptured = false;
		Boolean bError = false;
		int iResult;

		// Any cancelled result ends the chain silently. Every other code, including RESULT_OK, is
		// handled, and data is read without a null check.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case ACTIVITYLOGIN:
					m_sUsername = data.getStringExtra("Username");
					// A "TRAIN" login, which LoginActivity accepts without calling the server,
					// stops here with a message and no capture.
					if (m_sUsername.equalsIgnoreCase("TRAIN")) {
						MessageBox("MobileID", "Training mode currently not supported.");						
					}
					else {
						iResult = doCapture();
						if (iResult != 0) {
							MessageBox("MobileID", m_sLastError);										
						}
					}
					break;
				case ACTIVITYCAPTURE:
					// Boolean.valueOf(String) is true only for "true" in any letter case, so a
					// null or other value means not captured. Integer.valueOf throws on a missing
					// or non-numeric finger value.
					bCaptured = Boolean.valueOf(data.getStringExtra("Captured"));
					m_iFinger1 = Integer.valueOf(data.getStringExtra("Finger1"));
					m_iFinger2 = Integer.valueOf(data.getStringExtra("Finger2"));
					if (bCaptured == true) {
						iResult = doSearch();
						if (iResult != 0) {
							MessageBox("MobileID", m_sLastError);										
						}
					}
					break;
				case ACTIVITYSEARCH:
					bCancelled = Boolean.valueOf(data.getStringExtra("Cancelled"));
					bError = Boolean.valueOf(data.getStringExtra("Error"));
					// The Error flag takes precedence; the reference id and hit count are read
					// only when there was no error and no cancel.
					if (bError == true) {
						String sLastError = data.getStringExtra("LastError");
						MessageBox("Search Error", sLastError);
					}
					else if (bCancelled == false) {
						m_sReferenceId = data.getStringExtra("ReferenceId");
						// The count comes as an int extra here, unlike the string extras
						// elsewhere, and defaults to 0. A missing count is therefore reported as
						// "NO HIT".
						m_iNumberOfHits = data.getIntExtra("NumberOfHits", 0);
						if (m_iNumberOfHits == 0) {
							MessageBox("MobileID", "NO HIT");										
						}
						else {
							iResult = doDisplayHits();
							if (iResult != 0) {
								MessageBox("MobileID", m_sLastError);										
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

}
