package com.nortatec.android.fingerlookup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nortatec.android.fps.FPS;
import com.nortatec.android.fps.FPSUserLogonObj;

import org.droidparts.widget.ClearableEditText;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity {

	/**
	 * 
	 * DATA MEMBERS
	 * 
	 */
	
	// UI References
	private ClearableEditText m_txtUsername;
	private EditText m_txtPassword;
	private View m_oLoginFormView;
	private View m_oLoginStatusView;
	private TextView m_oLoginStatusMessageView;

	// Task for validation of the Username/Password in the background
	private UserLoginTask m_oAuthTask = null;

	// Shared data
	private String m_sURL = "";
	private String m_sUsername;
	private String m_sPassword;
	private String m_sLastError = "";
	private String m_sLoginError = "";

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			//user supplied a username/password
			if (m_sUsername.equalsIgnoreCase("TRAIN")) {
				// Check for match against the training username/password
				if (m_sPassword.equalsIgnoreCase("TRAIN")) {
					// Correct combination
					return true;
				} else {
					// Incorrect combination
					m_sLoginError = getString(R.string.error_incorrect_password);
					return false;
				}
			} else {
				// Perform the username/password login
				if (doLogin() != 0) {
					m_sLoginError = m_sLastError;
					return false;
				}
			}
			return true;
		}

		private int doLogin() {
			int iResult = 0;
			try {
				FPS oFPS = new FPS(m_sURL);
				oFPS.setRetryOnTimeoutCount(4);
				oFPS.setTimeout(15000);
				FPSUserLogonObj oUserLogonObj = new FPSUserLogonObj();

				oUserLogonObj.setUsername(m_sUsername);
				oUserLogonObj.setPassword(m_sPassword);

				iResult = oFPS.UserLogon(oUserLogonObj);
				if (iResult != 0) {
					m_sLastError = oFPS.LastError();
				} else {
					iResult = 0;
				}
			} catch (Exception ex1) {
				ex1.printStackTrace();
				iResult = 1;
				m_sLastError = "Error (doLogin): " + ex1.getMessage();
			}

			return iResult;
		}

		@Override
		protected void onPostExecute(final Boolean bSuccess) {
			m_oAuthTask = null;
			showProgress(false);

			if (bSuccess) {
				Intent oIntent = new Intent();
				oIntent.putExtra("Username", m_sUsername);
				setResult(RESULT_OK, oIntent);
				finish();
			} else {
				m_txtPassword.setError(m_sLoginError);
				m_txtPassword.setText("");
				m_txtPassword.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			m_oAuthTask = null;
			showProgress(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent i = getIntent();
		m_sURL = i.getStringExtra("URL");

		// Set up the login form.
		m_txtUsername = (ClearableEditText) findViewById(R.id.txtUsername);
		m_txtPassword = (EditText) findViewById(R.id.txtPassword);
		m_txtPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		m_oLoginFormView = findViewById(R.id.login_form);
		m_oLoginStatusView = findViewById(R.id.login_status);
		m_oLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.btnSignIn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing username), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		if (m_oAuthTask != null)
			return;

		// Reset errors.
		m_txtUsername.setError(null);
		m_txtPassword.setError(null);

		// Store values at the time of the login attempt.
		m_sUsername = m_txtUsername.getText().toString();
		m_sPassword = m_txtPassword.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid username
		if (TextUtils.isEmpty(m_sUsername)) {
			m_txtUsername.setError(getString(R.string.error_field_required));
			focusView = m_txtUsername;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// validate the username/password.
			m_oLoginStatusMessageView
					.setText(R.string.login_progress_signing_in);
			
			showProgress(true);
			
			m_oAuthTask = new UserLoginTask();
			m_oAuthTask.execute((Void) null);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean bShow) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int iShortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			m_oLoginStatusView.setVisibility(View.VISIBLE);
			m_oLoginStatusView.animate().setDuration(iShortAnimTime)
					.alpha(bShow ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							m_oLoginStatusView.setVisibility(bShow ? View.VISIBLE
									: View.GONE);
						}
					});

			m_oLoginFormView.setVisibility(View.VISIBLE);
			m_oLoginFormView.animate().setDuration(iShortAnimTime)
					.alpha(bShow ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							m_oLoginFormView.setVisibility(bShow ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			m_oLoginStatusView.setVisibility(bShow ? View.VISIBLE : View.GONE);
			m_oLoginFormView.setVisibility(bShow ? View.GONE : View.VISIBLE);
		}
	}
}
