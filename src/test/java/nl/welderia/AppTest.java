/*
 * Base for the app's Robolectric tests. Each test starts a BackendServer in startBackend and stops
 * it in stopBackend once no progress dialog is open. The static helpers drive the app as a user
 * would, then poll with waitFor. register, kiter and storeUser prepare backend and local data
 * through RestClient and the content provider, and plainHttpDown cuts plain-HTTP traffic for the
 * rest of the run.
 */
package nl.welderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.net.RestClient;

/** Runs each test against a fresh backend replacement, with helpers to wait for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected BackendServer backend;

	@Before
	public void startBackend() {
		backend = BackendServer.start();
	}

	/** A load still running would end in the next test, against a stopped backend. */
	@After
	public void stopBackend() {
		waitFor(AppTest::loaded);
		backend.stop();
	}

	/** Runs the main looper until the condition holds; the app's tasks work on other threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 s with an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs every task posted to the main looper, so results handed back from
			// background threads are applied before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The 20 ms pause gives the background threads time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the main screen and waits for now on the water's first load to end. */
	public static WelderiaBaseActivity mainScreen() {
		// setupActivity takes the activity through create, start and resume before the wait
		// begins.
		WelderiaBaseActivity activity = Robolectric.setupActivity(WelderiaBaseActivity.class);
		waitFor(AppTest::loaded);
		return activity;
	}

	/** Whether no progress dialog shows. */
	static boolean loaded() {
		// With no dialog at all, instanceof is false for null, so that case counts as loaded.
		return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The message of the newest alert other than a progress dialog, waiting for it to show. */
	public static String alertMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	/** Registers a user on the backend and returns its id. */
	public static String register(String name, String password) throws Exception {
		// The email is built from the name, so "kiter" gets the address that the profile tests
		// expect.
		JSONObject result = RestClient.formPost("http://kiteapp.example/api/user/register/",
				Map.of("username", name, "password", password, "email", name + "@mail.example"));
		// The new id is the UserId of the first element of the reply's Data array; a reply without
		// it throws JSONException.
		return result.getJSONArray("Data").getJSONObject(0).getString("UserId");
	}

	/** Registers and stores a user with a favourite spot (Wijk aan Zee), a kite and a board. */
	public static String kiter() throws Exception {
		String id = register("kiter", "secret");
		// These calls link backend fixture items to the new user; their replies are not checked.
		RestClient.getJSONObject("http://kitespots.example/api/kitespot/1001/createlocal/?userid=" + id);
		RestClient.getJSONObject("http://gearshop.example/api/gear/111/size/1111/add2user/?userid=" + id);
		RestClient.getJSONObject("http://gearshop.example/api/gear/311/size/3111/add2user/?userid=" + id);
		storeUser(RuntimeEnvironment.getApplication(), id, "kiter");
		return id;
	}

	/** Points plain http at a closed port: from here on only the https calls reach the backend. */
	public static void plainHttpDown() throws IOException {
		// Port 0 lets the system choose a free port; the socket closes when the try ends, so
		// nothing listens there afterwards.
		try (ServerSocket closed = new ServerSocket(0)) {
			// The property stays set for the rest of the JVM run, so later tests in the same run
			// see it too.
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** Pulls the list down from its top and lets go, as a finger does. */
	public static void pull(View list) {
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moves run from y=30 to y=590 in steps of 20, 29 events in all, before the finger lifts
		// at y=600; every event shares one timestamp.
		for (int y = 30; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** Stores the logged in user, as a log in does. */
	public static void storeUser(android.content.Context context, String id, String name) {
		ContentValues values = new ContentValues();
		// Only the id and the name are written; any other columns are left to the provider.
		values.put("userid", id);
		values.put("username", name);
		context.getContentResolver().insert(WelderiaContentProvider.CONTENT_USERS_URI, values);
	}

	/** Whether a shown view under root shows the text. */
	public static boolean shows(View root, String text) {
		// A hidden view hides its whole subtree, so nothing in it counts.
		if (root == null || !root.isShown()) {
			return false;
		}
		// Matches substrings: the text only has to be contained in the label.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
