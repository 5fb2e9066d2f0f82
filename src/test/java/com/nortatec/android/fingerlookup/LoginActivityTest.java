/*
 * Robolectric tests of the sign-in screen. signIn starts LoginActivity with a server URL, fills in
 * the username and password, and presses Sign In; each test then checks how the screen ends. A
 * known user finishes with RESULT_OK and the username. A wrong password shows the server's reason
 * on the password field, clears the field and keeps the screen open. An empty username is rejected
 * without showing the progress view. The TRAIN user signs in even though the URL cannot be
 * reached.
 */
package com.nortatec.android.fingerlookup;

import static com.nortatec.android.fingerlookup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.server();
	}

	/**
	 * Only the URL goes in the intent; the credentials are typed into the fields as a user would
	 * type them.
	 */
	private static LoginActivity signIn(String sURL, String sUsername, String sPassword) {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("URL", sURL);
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class, oIntent).setup().get();
		((EditText) oLogin.findViewById(R.id.txtUsername)).setText(sUsername);
		((EditText) oLogin.findViewById(R.id.txtPassword)).setText(sPassword);
		oLogin.findViewById(R.id.btnSignIn).performClick();
		return oLogin;
	}

	@Test
	public void aKnownUserSignsIn() {
		LoginActivity oLogin = signIn(TestSupport.GA_URL, "user2", "demo2");
		// Sign-in completes asynchronously, so the test polls until the activity is finishing.
		waitFor("the sign-in", oLogin::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(oLogin).getResultCode());
		assertEquals("user2", shadowOf(oLogin).getResultIntent().getStringExtra("Username"));
	}

	@Test
	public void aWrongPasswordShowsTheServersReasonAndStays() {
		LoginActivity oLogin = signIn(TestSupport.DEMO_URL, "user1", "wrong");
		EditText oPassword = oLogin.findViewById(R.id.txtPassword);
		// The refusal also arrives asynchronously; the error appearing on the password field is
		// the signal that it has come.
		waitFor("the refusal", () -> oPassword.getError() != null);

		assertEquals("Invalid username or password", oPassword.getError().toString());
		assertEquals("", oPassword.getText().toString());
		assertFalse(oLogin.isFinishing());
	}

	@Test
	public void anEmptyUsernameIsRequiredAndNothingIsSent() {
		LoginActivity oLogin = signIn(TestSupport.DEMO_URL, "", "demo1");

		assertEquals(oLogin.getString(R.string.error_field_required), ((EditText) oLogin.findViewById(R.id.txtUsername)).getError().toString());
		// login_status staying GONE shows the progress view never appeared.
		assertEquals(View.GONE, oLogin.findViewById(R.id.login_status).getVisibility());
		assertFalse(oLogin.isFinishing());
	}

	@Test
	public void trainingSignsInWithoutTheServer() {
		// The host cannot be reached, so finishing shows that TRAIN is accepted without a server
		// round trip.
		LoginActivity oLogin = signIn("http://unreachable.example/fps/fps.asmx", "TRAIN", "train");
		waitFor("the sign-in", oLogin::isFinishing);

		assertEquals("TRAIN", shadowOf(oLogin).getResultIntent().getStringExtra("Username"));
	}
}
