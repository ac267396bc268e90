/*
 * Checks two session lists against sessions made straight through the backend's check-in and
 * submit endpoints: the sessions screen opened from the menu, and the now-on-the-water list on the
 * main screen. Each test makes a session and opens a screen. It finds a row by its data position
 * and waits until the row shows the spot name with today's date, the kite, the wind range and the
 * rating. A second session followed by a pull must then put the newer one at the top. Other tests
 * cover a recreate, GPS off, and a stored user the backend refuses.
 */
package nl.welderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.welderia.net.RestClient;

public class SessionListsTest extends AppTest {

	/** Checks in and out through the backend's own endpoints. */
	private void session(String user, String spot, String windMin, String windMax, String rating) throws Exception {
		// Check-in answers with the new session's KiteSessionId inside Data[0]. Submit needs that
		// id to close the same session with its wind range and rating.
		String id = RestClient.formPost("http://kitelog.example/api/kitesession/checkin/",
				Map.of("userid", user, "itemid", spot, "activityid", "1", "kiteid", "1"))
				.getJSONArray("Data").getJSONObject(0).getString("KiteSessionId");
		RestClient.formPost("http://kitelog.example/api/kitesession/submit/", Map.of("kitesessionid", id, "userid", user,
				"itemid", spot, "activityid", "1", "windspeedmin", windMin, "windspeedmax", windMax, "ratingid", rating));
	}

	private static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** The shown row at a data position. */
	private static View row(ListView list, int position) {
		// getChildAt counts only the views on screen, headers included. So the data position is
		// moved up by the header count and back by the first visible position. For example, with
		// one header and nothing scrolled, data position 0 is child 1.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Opens the sessions screen from the menu (row 5). */
	private static void openSessions(Activity activity) {
		((ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list)).performItemClick(null, 5, 5);
		// The tap's fragment switch completes later on the UI thread, so the list view is polled
		// for rather than looked up at once.
		waitFor(() -> activity.findViewById(R.id.sessionoverview_listview) != null);
	}

	@Test
	public void sessionsListsTheUsersSessionsNewestFirstAndPullingRefreshes() throws Exception {
		String user = kiter();
		session(user, "1001", "12", "20", "3");
		Activity activity = mainScreen();
		openSessions(activity);
		ListView list = list(activity, R.id.sessionoverview_listview);
		// The row title joins the spot name with today's date in dd-MM-yyyy, so only the session
		// checked in moments ago matches.
		waitFor(() -> shows(row(list, 0), "Wijk aan Zee " + new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
		assertTrue(shows(row(list, 0), "Skyfoil Gust 2011 9m"));
		assertTrue(shows(row(list, 0), "12 - 20 knots"));
		// The rating id 3 sent in submit must appear as exactly three stars, since the delta is 0.
		assertEquals(3f, ((RatingBar) row(list, 0).findViewById(R.id.sessionoverview_ratingbar_rating)).getRating(), 0);
		session(user, "1002", "8", "14", "2");
		// The list loaded before the second session existed, so only the pull brings it in. Newest
		// first then puts Workum at row 0 and Wijk aan Zee at row 1.
		pull(activity.findViewById(R.id.sessionoverview_listview));
		waitFor(() -> shows(row(list, 0), "Workum") && shows(row(list, 1), "Wijk aan Zee"));
	}

	/** Opens the main screen with GPS on or off and no fix yet. */
	private static Activity mainScreen(boolean gps) {
		// The GPS provider state is set on the shadow LocationManager before setupActivity, so it
		// is in place when the screen starts.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		return Robolectric.setupActivity(WelderiaBaseActivity.class);
	}

	@Test
	public void nowOnTheWaterListsSessionsNewestFirstWithoutWaitingForAFixAndPullingRefreshes() throws Exception {
		String user = kiter();
		session(user, "1001", "12", "20", "3");
		// GPS is on but no fix is ever delivered, so the list loading at all shows that it does
		// not wait for a location.
		Activity activity = mainScreen(true);
		ListView list = list(activity, R.id.now_listview);
		waitFor(() -> shows(row(list, 0), "Wijk aan Zee " + new SimpleDateFormat("dd-MM-yyyy").format(new Date())));
		assertTrue(shows(row(list, 0), "Skyfoil Gust 2011 9m"));
		assertTrue(shows(row(list, 0), "12 - 20 knots"));
		session(user, "1002", "8", "14", "2");
		pull(activity.findViewById(R.id.now_listview));
		waitFor(() -> shows(row(list, 0), "Workum") && shows(row(list, 1), "Wijk aan Zee"));
	}

	@Test
	public void bothListsLoadAgainAfterARotation() throws Exception {
		session(kiter(), "1001", "12", "20", "3");
		ActivityController<WelderiaBaseActivity> controller = Robolectric.buildActivity(WelderiaBaseActivity.class).setup();
		// recreate rebuilds the activity as a rotation would. controller.get() is called inside
		// the lambda so it reads the new instance, not the destroyed one.
		controller.recreate();
		waitFor(() -> shows(row(list(controller.get(), R.id.now_listview), 0), "Wijk aan Zee"));
		openSessions(controller.get());
		controller.recreate();
		waitFor(() -> shows(row(list(controller.get(), R.id.sessionoverview_listview), 0), "Wijk aan Zee"));
	}

	@Test
	public void nowOnTheWaterLoadsWithGpsOff() throws Exception {
		session(kiter(), "1001", "12", "20", "3");
		ListView list = list(mainScreen(false), R.id.now_listview);
		waitFor(() -> shows(row(list, 0), "Wijk aan Zee"));
	}

	@Test
	public void bothListsShowTheBackendsErrorText() {
		// Stores a user the backend does not know, so each list's load is refused and shows the
		// backend's error text.
		storeUser(RuntimeEnvironment.getApplication(), "99", "ghost");
		Activity activity = Robolectric.setupActivity(WelderiaBaseActivity.class);
		assertEquals("Login failed: wrong username or password.", alertMessage());
		// The first alert is dismissed, so the alert checked next is a new one raised by the
		// sessions screen.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		openSessions(activity);
		assertEquals("Login failed: wrong username or password.", alertMessage());
	}
}
