/*
 * Checks where the splash screen routes: to login when no user is stored, and to the main screen
 * once storeUser has written one. route waits for the splash's started intent and returns its
 * class name.
 */
package nl.welderia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WelderiaActivityTest extends AppTest {

	private String route() {
		Activity splash = Robolectric.setupActivity(WelderiaActivity.class);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void splashOpensTheLoginScreenWithoutAStoredUser() {
		assertEquals(LoginActivity.class.getName(), route());
	}

	@Test
	public void splashOpensTheMainScreenForAStoredUser() {
		storeUser(RuntimeEnvironment.getApplication(), "1", "kiter");
		assertEquals(WelderiaBaseActivity.class.getName(), route());
	}
}
