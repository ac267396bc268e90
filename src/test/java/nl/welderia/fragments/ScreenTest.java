/*
 * Base for screen tests. Before each test it registers a user on the backend, stores that id on
 * the device and opens the main screen, leaving activity and userId for subclasses. The helpers
 * then work the screens as a user would: open one from the sliding menu, wait for it to finish
 * loading, pick spinner entries by text, read what a spinner offers, and hold back the app's
 * AsyncTasks.
 */
package nl.welderia.fragments;

import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nl.welderia.AppTest;
import nl.welderia.R;
import nl.welderia.WelderiaBaseActivity;

/** The main screen for a user registered on the backend, with helpers to work its screens. */
public abstract class ScreenTest extends AppTest {

	protected WelderiaBaseActivity activity;
	protected String userId;

	@Before
	public void openMainScreen() throws Exception {
		userId = register("kiter", "secret");
		storeUser(RuntimeEnvironment.getApplication(), userId, "kiter");
		activity = mainScreen();
	}

	/** Opens a screen through its row of the sliding menu. */
	protected void openFromMenu(int row) {
		activity.findViewById(R.id.slidebtn).performClick();
		MenuFragment menu = (MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		// The row is passed as both position and id, with no row view.
		menu.getListView().performItemClick(null, row, row);
	}

	/** Waits for the screen holding the view to show and for its loading dialog to close. */
	protected void waitForScreen(int viewId) {
		waitFor(() -> activity.findViewById(viewId) != null && (ShadowDialog.getLatestDialog() == null
				|| !ShadowDialog.getLatestDialog().isShowing()));
	}

	protected View content() {
		return activity.findViewById(R.id.content_frame);
	}

	/** Waits for the spinner to offer the text, then picks it as a user does. */
	protected void choose(int spinnerId, String text) {
		// The search is repeated on each pass of the wait, so a spinner not yet on screen, or
		// whose items are still loading, just keeps it waiting.
		waitFor(() -> {
			Spinner spinner = (Spinner) activity.findViewById(spinnerId);
			for (int i = 0; spinner != null && i < spinner.getCount(); i++) {
				if (String.valueOf(spinner.getItemAtPosition(i)).equals(text)) {
					// the two-argument form: Robolectric's setSelection(int) reports the pick twice
					spinner.setSelection(i, false);
					return true;
				}
			}
			return false;
		});
	}

	/** The texts a spinner offers, in order. */
	protected String offers(int spinnerId) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			// The spinner must be on screen. Entries "Choose a continent", "Africa" and "Europe"
			// give "Choose a continent, Africa, Europe".
			texts.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
		}
		return texts.toString();
	}

	/** Holds the app's tasks back until the returned executor runs them. */
	protected static PausedExecutorService pauseTasks() {
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks now queue on this executor instead of running. Calling runAll or runNext on
		// it lets them go, so a test can look at the screen in between.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}
}
