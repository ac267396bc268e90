/*
 * Drives the sign-up screen. signup fills the four fields and calls signupAction directly, and
 * LoginActivityTest.opened is reused to wait for the started screen. The tests check that a valid
 * form opens the main screen, stores the user and leaves the name taken on the server. They also
 * check that sign-up still succeeds with plain http down, that each validation shows its own
 * message, and that cancel closes the screen.
 */
package nl.welderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.welderia.content.WelderiaContentProvider;

public class SignupActivityTest extends AppTest {

	private SignupActivity signup(String name, String password, String confirm, String email) {
		SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);
		((EditText) activity.findViewById(R.id.signupview_username)).setText(name);
		((EditText) activity.findViewById(R.id.signupview_password)).setText(password);
		((EditText) activity.findViewById(R.id.signupview_confirm)).setText(confirm);
		((EditText) activity.findViewById(R.id.signupview_email)).setText(email);
		activity.signupAction(null);
		return activity;
	}

	@Test
	public void aGoodFormRegistersStoresTheUserAndOpensTheMainScreen() throws Exception {
		SignupActivity activity = signup("new_kiter", "secret1", "secret1", "k@kite.nl");
		assertEquals(WelderiaBaseActivity.class.getName(), LoginActivityTest.opened(activity));
		Cursor c = activity.getContentResolver().query(WelderiaContentProvider.CONTENT_USERS_URI,
				null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("new_kiter", c.getString(c.getColumnIndex("username")));
		// the server knows the new user: the same name is now taken
		signup("new_kiter", "secret1", "secret1", "k@kite.nl");
		assertEquals("This username is already taken.", alertMessage());
	}

	@Test
	public void theSignUpTravelsOverHttps() throws Exception {
		plainHttpDown();
		SignupActivity activity = signup("new_kiter", "secret1", "secret1", "k@kite.nl");
		alertMessage(); // the name check, which sends no password, stays on plain http
		// Calling startSignupTask directly skips the name check that just failed. Only the sign-up
		// request itself then decides whether the main screen opens.
		activity.startSignupTask();
		assertEquals(WelderiaBaseActivity.class.getName(), LoginActivityTest.opened(activity));
	}

	@Test
	public void eachValidationShowsItsMessage() {
		// Each row holds the name, password, confirm, e-mail and expected alert, and breaks one
		// rule only. For example, "ab" fails only the 3-character minimum, and an empty password
		// and an empty confirm give the same message.
		String[][] forms = {
				{ "", "secret1", "secret1", "k@kite.nl", "Please enter a username." },
				{ "ab", "secret1", "secret1", "k@kite.nl", "A username needs at least 3 characters." },
				{ "a b", "secret1", "secret1", "k@kite.nl", "A username may only contain letters, digits, - and _." },
				{ "kiter", "", "", "k@kite.nl", "Please enter and confirm a password." },
				{ "kiter", "12345", "12345", "k@kite.nl", "A password needs at least 6 characters." },
				{ "kiter", "secret1", "", "k@kite.nl", "Please enter and confirm a password." },
				{ "kiter", "secret1", "secret2", "k@kite.nl", "The passwords do not match." },
				{ "kiter", "secret1", "secret1", "no-mail", "Please enter a valid e-mail address." } };
		for (String[] form : forms) {
			signup(form[0], form[1], form[2], form[3]);
			// Joining the name and the password labels which row failed in the assertion message.
			assertEquals(form[0] + "/" + form[1], form[4], alertMessage());
			// The alert is dismissed before the next form, so each row's alertMessage reads that
			// row's own alert.
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void cancelClosesTheScreen() {
		SignupActivity activity = Robolectric.setupActivity(SignupActivity.class);
		activity.cancelAction(null);
		// cancelAction finishes the screen straight away with no dialog, so isFinishing is checked
		// without waiting.
		assertTrue(activity.isFinishing());
	}
}
