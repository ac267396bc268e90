/*
 * Tests the main screen's sliding menu, navigation bar, log out, quit dialog and about screen
 * under a controlled schedule. open replaces the AsyncTask executor with a PausedExecutorService
 * kept in tasks. settle then alternates idling the main looper with running every queued task,
 * until a round runs none. open must come first, since settle, choose and the recreate tests use
 * tasks and controller. Tests that recreate must take the new activity from controller.
 */
package nl.welderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nl.welderia.content.SocialManager;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.domain.User;
import nl.welderia.fragments.*;

public class WelderiaBaseActivityTest extends AppTest {

	/** Runs the app's background tasks, only when settle() lets them. */
	static PausedExecutorService tasks;
	/**
	 * Set by open. After controller.recreate() the old activity is destroyed, so tests take get()
	 * again.
	 */
	static ActivityController<WelderiaBaseActivity> controller;

	/** Opens the main screen for a registered user with a kite, a board and a spot, GPS off. */
	static WelderiaBaseActivity open() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		kiter();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Installed before setup, so even the tasks started by the first onCreate wait for settle.
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		controller = Robolectric.buildActivity(WelderiaBaseActivity.class).setup();
		settle();
		return controller.get();
	}

	/**
	 * Lets the UI thread (layout included) finish its work before each round of background
	 * tasks, as on a phone where the network is slower than a frame, until nothing is left.
	 */
	static void settle() {
		do {
			// Idling first lets queued UI work, such as layout, run before the tasks. runAll
			// returns how many tasks ran, so a task that posts UI work or queues another task
			// sends the loop round again.
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runAll() > 0);
	}

	static Fragment content(WelderiaBaseActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps a menu row and waits for what it starts. */
	static void choose(WelderiaBaseActivity a, int row) {
		// Clicks by position through the ListView shadow, then settles so the fragment switch and
		// any load it starts are done before the caller checks.
		shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(row);
		settle();
	}

	@Test
	public void slideButtonOpensTheMenuWithTheUsersNameAndClosesIt() throws Exception {
		WelderiaBaseActivity a = open();
		a.findViewById(R.id.slidebtn).performClick();
		settle();
		assertTrue(a.getSlidingMenu().isMenuShowing());
		assertTrue(shows(a.findViewById(R.id.menu_frame), "kiter"));
		a.findViewById(R.id.slidebtn).performClick();
		assertFalse(a.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void eachMenuRowGivesTheItemItShows() throws Exception {
		ListView menu = (ListView) open().findViewById(android.R.id.list);
		// Row 0 holds the User object itself, while the other rows hold plain strings, such as row
		// 1 and row 9 here.
		assertEquals("kiter", ((User) menu.getItemAtPosition(0)).getUserName());
		assertEquals("Now on the water", menu.getItemAtPosition(1));
		assertEquals("Logout", menu.getItemAtPosition(9));
	}

	@Test
	public void eachMenuRowOpensItsScreenAndClosesTheMenuButRowSix() throws Exception {
		WelderiaBaseActivity a = open();
		Class<?>[] screens = { EditProfileFragment.class, NowOverviewFragment.class,
				CheckInFragment.class, GearOverviewFragment.class, SpotOverviewFragment.class,
				SessionOverviewFragment.class, SessionOverviewFragment.class,
				SettingsFragment.class, AboutFragment.class };
		// screens is indexed by menu row. Rows 5 and 6 both show SessionOverviewFragment, and only
		// after row 6 is the menu expected to stay open.
		for (int row = 0; row < screens.length; row++) {
			// The previous row usually closed the menu, so it is reopened before each tap.
			if (!a.getSlidingMenu().isMenuShowing()) {
				a.slideMenuAction(null);
			}
			choose(a, row);
			assertEquals(screens[row], content(a).getClass());
			assertEquals(row == 6, a.getSlidingMenu().isMenuShowing());
		}
	}

	@Test
	public void checkinButtonOpensCheckInButNotOverTheStopwatch() throws Exception {
		WelderiaBaseActivity a = open();
		a.findViewById(R.id.checkinnavbar).performClick();
		settle();
		assertTrue(content(a) instanceof CheckInFragment);
		// The stopwatch is put in directly with switchContent, and the check-in button tapped
		// afterwards must leave it in place.
		a.switchContent(new StopwatchFragment());
		settle();
		a.findViewById(R.id.checkinnavbar).performClick();
		settle();
		assertTrue(content(a) instanceof StopwatchFragment);
	}

	@Test
	public void logOutOpensTheLoginScreenWithNoStoredUserAndNoFacebook() throws Exception {
		WelderiaBaseActivity a = open();
		// Authorizing with the social manager first lets the test see log out clear that too.
		SocialManager.instance().login(a);
		choose(a, 9);
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, a.getContentResolver().query(WelderiaContentProvider.CONTENT_USERS_URI,
				null, null, null, null).getCount());
		assertFalse(SocialManager.instance().isAuthorized(a));
	}

	@Test
	public void backAsksToQuitAndYesClosesTheApp() throws Exception {
		WelderiaBaseActivity a = open();
		// Back only asks at first: the activity is not finishing until the positive button is
		// tapped and the tasks have settled.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.quit_message), alertMessage());
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndMemory() throws Exception {
		WelderiaBaseActivity a = open();
		choose(a, 8);
		assertTrue(shows(a.findViewById(R.id.about_text), "Version: 1.0"));
		assertTrue(shows(a.findViewById(R.id.memory_text), "Max memory: "));
		// After a recreate, the restored AboutFragment must fill its version text again.
		a = controller.recreate().get();
		settle();
		assertTrue(shows(a.findViewById(R.id.about_text), "Version: 1.0"));
	}

	@Test
	public void leavingAScreenDuringItsLoadOrItsLogOutBreaksNothing() throws Exception {
		WelderiaBaseActivity a = open();
		// the rows' taps run the UI thread only: sessions, then now on the water, are left loading
		for (int row : new int[] { 5, 1, 8 }) {
			shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(row);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The queued loads finish only now, after their screens were left. The content frame must
		// still hold About, and the loads must not fail.
		settle();
		assertTrue(content(a) instanceof AboutFragment);
		assertTrue(loaded());
		// Log out is tapped without settling, so the recreate happens while its work is still
		// queued. The restored screen must still be About.
		shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(9);
		a = controller.recreate().get();
		settle();
		assertTrue(content(a) instanceof AboutFragment);
	}

	@Test
	public void settingsGpsButtonOpensTheLocationSettings() throws Exception {
		WelderiaBaseActivity a = open();
		choose(a, 7);
		a.findViewById(R.id.settings_gpsbutton).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void aNewerVersionShowsTheUpdateBoxOnTheMainScreen() throws Exception {
		// Set before open, so the main screen itself, not only login, shows the update box.
		backend.setAppVersion("2");
		WelderiaBaseActivity a = open();
		assertEquals(a.getString(R.string.app_update_msg), alertMessage());
	}
}
