/*
 * Drives the login screen against the test backend. login fills both fields and calls loginAction
 * directly, and opened returns the class name of the screen the activity started. The tests
 * register a user first, then check these cases: routing to the main screen with the stored users
 * row, a login with plain http down, the server's text for a wrong password, the local check for
 * an empty field, the update box, and the quit dialog.
 */
package nl.welderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.welderia.content.WelderiaContentProvider;

public class LoginActivityTest extends AppTest {

	private LoginActivity login(String name, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.loginview_edit_login)).setText(name);
		((EditText) activity.findViewById(R.id.loginview_edit_password)).setText(password);
		activity.loginAction(null);
		return activity;
	}

	static String opened(Activity activity) {
		// Login finishes in the background, so the test polls with peek, which does not consume
		// the intent. Only then does getNextStartedActivity take it off the shadow's queue, so a
		// second call would return the next intent after this one.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void aRegisteredUserLogsInAndIsStored() throws Exception {
		// The id that register returns must equal the userid column that the provider holds after
		// login.
		String id = register("kiter", "secret1");
		LoginActivity activity = login("kiter", "secret1");
		assertEquals(WelderiaBaseActivity.class.getName(), opened(activity));
		Cursor c = activity.getContentResolver().query(WelderiaContentProvider.CONTENT_USERS_URI,
				null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(id, c.getString(c.getColumnIndex("userid")));
		assertEquals("kiter", c.getString(c.getColumnIndex("username")));
	}

	@Test
	public void theLogInTravelsOverHttps() throws Exception {
		register("kiter", "secret1");
		// With plain http unavailable, the main screen still opening is what shows the login
		// request went over https.
		plainHttpDown();
		assertEquals(WelderiaBaseActivity.class.getName(), opened(login("kiter", "secret1")));
	}

	@Test
	public void aWrongPasswordShowsTheServersErrorText() throws Exception {
		register("kiter", "secret1");
		login("kiter", "wrong!!");
		assertEquals("Login failed: wrong username or password.", alertMessage());
	}

	@Test
	public void anEmptyFieldShowsBadCredentials() {
		LoginActivity activity = login("kiter", "");
		assertEquals("Please enter your username and password.", alertMessage());
		// An empty password is rejected before any screen starts, so the peek is checked at once
		// without waiting.
		assertEquals(null, shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void anUpdateShowsTheUpdateBox() {
		// A backend version of 2 counts as newer than the app's, so opening the screen with no
		// login shows the update box.
		backend.setAppVersion("2");
		Robolectric.setupActivity(LoginActivity.class);
		assertEquals(activityString(R.string.app_update_msg), alertMessage());
	}

	@Test
	public void backOffersToQuit() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(activityString(R.string.quit_message), alertMessage());
		// Tapping the positive button must finish the activity, and waitFor polls until
		// isFinishing turns true.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	/**
	 * Expected texts are read from the app's resources rather than written as literals, so they
	 * follow the current strings.
	 */
	static String activityString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
