/*
 * Drives one kite session through the main screen under Robolectric: open check in from the
 * navigation bar, check in at the favourite spot, let the stopwatch run, stop it and check out.
 * The helpers share the controller and activity fields, so openCheckIn must run before click,
 * select, content, checkIn, stop, rotate or checkOut, and those follow the app's own order of
 * screens. Each test then checks what reached the backend through RestClient, the local content
 * provider, toasts, dialogs or Facebook log lines, not only what the screen shows.
 */
package nl.welderia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import nl.welderia.AppTest;
import nl.welderia.R;
import nl.welderia.WelderiaBaseActivity;
import nl.welderia.content.SocialManager;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.net.RestClient;
import nl.welderia.utils.DateUtils;
import nl.welderia.utils.ErrorCodes;

public class KiteSessionTest extends AppTest {

	/**
	 * Set only by openCheckIn; a test that builds its activity with setupActivity leaves it null,
	 * so rotate can't be used there.
	 */
	private ActivityController<WelderiaBaseActivity> controller;
	private WelderiaBaseActivity activity;
	private String userId;

	/** Spinners report a selection after layout and none while empty, as on a device. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinners() {
		// Cleared after each test because System properties are shared by the whole JVM and would
		// otherwise stay set for test classes that run later.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Stores a user; a kiter has Wijk aan Zee as favourite spot, a kite and a board. */
	private void user(boolean kiter) throws Exception {
		// Only the kiter branch gives the favourite spot and gear that checkIn waits for. The
		// other branch just registers a name and password and stores the returned id, so check in
		// has no favourite spot to offer.
		if (kiter) {
			userId = kiter();
		} else {
			userId = register("kiter", "secret");
			storeUser(RuntimeEnvironment.getApplication(), userId, "kiter");
		}
	}

	/** Turns GPS on with a fix near Wijk aan Zee, or off. */
	private static void gps(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.49);
		fix.setLongitude(4.59);
		// simulateLocation makes this the last known GPS location and passes it to any listener
		// already registered, so a screen opened later can still read it.
		shadowOf(lm).simulateLocation(fix);
	}

	/** Opens check in from the navigation bar of the main screen, once that has loaded. */
	private void openCheckIn() {
		controller = Robolectric.buildActivity(WelderiaBaseActivity.class).setup();
		activity = controller.get();
		// Waits until the latest dialog, if any, has closed, so the nav bar is not clicked while
		// the main screen is still loading behind a dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		click(R.id.checkinnavbar);
		waitFor(() -> content() instanceof CheckInFragment);
	}

	/** Checks in at the loaded spot and waits for the stopwatch. */
	private void checkIn() {
		// Gust and Freeride are parts of the kiter's kite and board names. Waiting for all three
		// means the spot and gear lists have loaded before add is tapped.
		waitFor(() -> showing("Wijk aan Zee") && showing("Gust") && showing("Freeride"));
		click(R.id.addbutton);
		// The same addbutton id is on each screen: here it checks in, in stop it stops the
		// stopwatch and in checkOut it submits.
		waitFor(() -> content() instanceof StopwatchFragment && showing("Wijk aan Zee"));
	}

	/** Stops the stopwatch and waits for check out to show the session. */
	private void stop() {
		click(R.id.addbutton);
		waitFor(() -> content() instanceof CheckOutFragment && showing("Wijk aan Zee"));
	}

	/** Turns the device: the activity is made anew and shows the same screen again. */
	private void rotate() {
		// The class is read before recreate because recreate replaces the activity and its
		// fragments. The wait then looks for a new instance of that same screen.
		Class<?> screen = content().getClass();
		controller.recreate();
		// Without re-reading the controller, the helpers would keep searching the destroyed
		// activity.
		activity = controller.get();
		waitFor(() -> screen.isInstance(content()));
	}

	/**
	 * Submits check out and waits to land back on the now-on-the-water overview.
	 */
	private void checkOut() {
		click(R.id.addbutton);
		waitFor(() -> content() instanceof NowOverviewFragment);
	}

	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private boolean showing(String text) {
		// Passes only the content fragment's view to shows, so dialogs and the menu are not part
		// of the search.
		return shows(content().getView(), text);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		waitFor(() -> true);
	}

	private void select(int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		waitFor(() -> true);
	}

	/** Waits for an alert with the message (a progress dialog may show before it). */
	private static AlertDialog alert(String message) {
		// String.valueOf turns a missing message into "null". An alert with another message or
		// none, such as a progress dialog (itself an AlertDialog), never matches, so the wait goes
		// on until the expected alert is the latest one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String errorText(int code) {
		// The index is an error code, so R.array.errorCodes must list its texts in the same order
		// as the ErrorCodes enum. For example, NO_SPOT_SELECTED.ordinal() picks the entry at that
		// position.
		return activity.getResources().getStringArray(R.array.errorCodes)[code];
	}

	private static Uri jpeg(File file) throws Exception {
		// A new 64x48 TYPE_INT_RGB image is all black. ImageIO writes it as a real JPEG, so the
		// app gets a decodable picture to thumbnail and upload.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return Uri.fromFile(file);
	}

	/** Whether the backend serves an uploaded photo under the number. */
	private static boolean uploaded(int photo) throws Exception {
		// Any answer other than the exact text "not found" counts as uploaded. The tests expect
		// photos numbered from 1 in the order they are uploaded.
		return !RestClient.getData("http://kitelog.example/media/photo/" + photo + ".jpg").equals("not found");
	}

	/** The messages of the posts the Facebook stand-in logged. */
	private static List<String> posts() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook")) {
			if (item.msg.contains("message=")) {
				// 8 is the length of "message=", so the text after it up to the first line break
				// is kept: a log line "x message=Hi\ny" gives "Hi". Lines without the marker are
				// skipped.
				messages.add(item.msg.substring(item.msg.indexOf("message=") + 8).split("\n")[0]);
			}
		}
		return messages;
	}

	@Test
	public void aSessionRunsFromCheckInThroughTheStopwatchToCheckOut() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		// Position 2 of the activity spinner is expected to show as Windsurf at check out.
		select(R.id.checkinview_spinner_activity, 2);
		checkIn();
		// Advances the main looper's clock by one second so the stopwatch has ticked. Its time
		// must still begin 00:00:0, that is, under ten seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(showing("[NL]") && showing(DateUtils.toString(Calendar.getInstance())) && showing("00:00:0"));
		click(R.id.addbutton);
		waitFor(() -> content() instanceof CheckOutFragment && showing("Wijk aan Zee") && showing("Windsurf")
				&& showing("Skyfoil Gust 2011 9m") && showing("Plankwerk Freeride 2012 136x41cm"));
		// The positions chosen here are expected to arrive on the backend as: weather 2 to
		// WeatherId 3, minimum wind 6 to 12, maximum wind 10 to 20, and the rating of 4 as
		// RatingId 4.
		select(R.id.checkoutview_spinner_weather, 2);
		select(R.id.checkoutview_spinner_windspeedmin, 6);
		select(R.id.checkoutview_spinner_windspeedmax, 10);
		((RatingBar) activity.findViewById(R.id.checkoutview_ratingbar_rating)).setRating(4);
		checkOut();

		// After a submitted check out, the local kite session table is expected to be empty, so
		// the session lives only on the backend.
		try (Cursor c = activity.getContentResolver().query(WelderiaContentProvider.CONTENT_KITESESSION_URI,
				null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		// The expected string joins spot 1001, kite 1, board 2 and the weather, wind and rating
		// values chosen above, in that order.
		JSONObject s = RestClient.getJSONObject("http://kitelog.example/api/user/sessions/?userid=" + userId)
				.getJSONArray("Data").getJSONObject(0);
		assertEquals("1001 1 2 3 12 20 4", String.join(" ", s.getString("SpotItemId"), s.getString("KiteItemId"),
				s.getString("BoardItemId"), s.getString("WeatherId"), s.getString("WindSpeedMin"),
				s.getString("WindSpeedMax"), s.getString("RatingId")));
	}

	@Test
	public void checkInWithoutASpotAsksForOne() throws Exception {
		// A plain user has no favourite spot and GPS is off, so the screen has nothing to offer
		// and says so at once. Add is then refused with NO_SPOT_SELECTED, and the screen stays.
		user(false);
		gps(false);
		openCheckIn();
		alert(activity.getString(R.string.no_spotsorgps));
		click(R.id.addbutton);
		alert(errorText(ErrorCodes.NO_SPOT_SELECTED.ordinal()));
		assertTrue(content() instanceof CheckInFragment);
	}

	@Test
	public void aFailureOfTheBackendShowsItsTextAndOkReturnsToNowOnTheWater() {
		// The stored user id 99 was never registered, so the backend is expected to refuse every
		// call with AUTHENTICATION_FAILURE.
		storeUser(RuntimeEnvironment.getApplication(), "99", "unknown");
		gps(true);
		// setupActivity leaves controller null; this test does not rotate.
		activity = Robolectric.setupActivity(WelderiaBaseActivity.class);
		// now on the water's load is refused first
		alert(errorText(ErrorCodes.AUTHENTICATION_FAILURE.ordinal())).dismiss();
		click(R.id.checkinnavbar);
		waitFor(() -> content() instanceof CheckInFragment);
		// Only the positive button, not a dismiss, is expected to lead back to the
		// now-on-the-water overview.
		alert(errorText(ErrorCodes.AUTHENTICATION_FAILURE.ordinal())).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> content() instanceof NowOverviewFragment);
	}

	@Test
	public void picturesTakenAtCheckInAndCheckOutAreUploaded() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		// Position 2 of the camera spinner is expected to start an activity for a result. The test
		// answers it with a fresh JPEG Uri, as a gallery would.
		select(R.id.checkinview_spinner_camera, 2);
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		Intent picked = new Intent().setData(jpeg(File.createTempFile("picked", ".jpg")));
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
		// Waits for the thumbnail so the picked picture is in place before check in.
		waitFor(() -> ((ImageView) activity.findViewById(R.id.checkinview_thumbnail)).getDrawable() != null);
		checkIn();
		waitFor(() -> activity.getString(R.string.stopwatch_photouploaded).equals(ShadowToast.getTextOfLatestToast()));
		// Once the upload toast has shown, the check-in photo is expected as number 1.
		assertTrue(uploaded(1));

		stop();
		// Robolectric has no media scanner to take the camera's file:// output, as targets below 30 ask
		activity.getApplicationInfo().targetSdkVersion = 30;
		// Position 1 at check out is expected to start a camera intent carrying EXTRA_OUTPUT. The
		// test writes the picture to that path itself.
		select(R.id.checkoutview_spinner_camera, 1);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// A camera that writes to EXTRA_OUTPUT returns no data Intent, so null is passed, as on a
		// device.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		checkOut();
		// The check-out photo is the second upload, so it is expected as number 2.
		assertTrue(uploaded(2));
	}

	@Test
	public void checkOutOfASessionWithoutItsUserShowsCode19() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		checkIn();
		// Deleting every stored user after check in makes the later check out fail. The test
		// expects error text 19, given as a literal index rather than an ErrorCodes name, while
		// the check-out screen stays.
		activity.getContentResolver().delete(WelderiaContentProvider.CONTENT_USERS_URI, null, null);
		stop();
		// stop has already reached CheckOutFragment; this tap submits.
		click(R.id.addbutton);
		alert(errorText(19));
		assertTrue(content() instanceof CheckOutFragment);
	}

	@Test
	public void facebookIsToldOfTheCheckInAndTheCheckOut() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		// Position 1 turns on the Facebook post. Authorisation is awaited before check in so the
		// check-in post can be made.
		select(R.id.checkinview_spinner_facebook, 1);
		waitFor(() -> SocialManager.instance().isAuthorized(activity));
		checkIn();
		// Exactly one post exists after check in, before the check-out post adds the second.
		waitFor(() -> posts().size() == 1);
		stop();
		((EditText) activity.findViewById(R.id.checkoutview_edittext_remark)).setText("Gusty");
		checkOut();
		// The check-out post is the check-in text with the remark appended after a space.
		assertEquals(List.of("Kitesurfing @ Wijk aan Zee.", "Kitesurfing @ Wijk aan Zee. Gusty"), posts());
	}

	@Test
	public void eachStepOfASessionWorksAgainAfterARotation() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		// Each rotate happens on a different screen: check in, stopwatch and check out.
		rotate();
		checkIn();
		rotate();
		// The stopwatch must keep ticking in the new activity after recreate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(showing("00:00:0"));
		stop();
		rotate();
		checkOut();
		// One session, not two, shows that no step was sent twice after a recreate.
		assertEquals(1, RestClient.getJSONObject("http://kitelog.example/api/user/sessions/?userid=" + userId)
				.getJSONArray("Data").length());
	}

	@Test
	public void checkInWithGpsOnDoesNotWaitForAFix() throws Exception {
		user(true);
		// Unlike gps(true), the provider is on but has no location, so the screen could only get a
		// fix by waiting.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the first fix comes after thirty seconds, and ends a wait for it
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				return;
			}
			// An interrupt during the sleep returns before this line, so no late fix reaches the
			// shadow after the test.
			shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		});
		late.start();
		long start = System.currentTimeMillis();
		openCheckIn();
		// Stops the thread so its fix cannot land later in the run.
		late.interrupt();
		// Opening check in must not have waited the thirty seconds until the fix.
		assertTrue(System.currentTimeMillis() - start < 30000);
		// Check in still works from the favourite spot without any GPS location.
		checkIn();
	}

	@Test
	public void cancellingTheStopwatchStopsItsClock() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		checkIn();
		// The view is kept before cancel so the test can still read the stopwatch's own view after
		// that screen is left.
		TextView duration = (TextView) activity.findViewById(R.id.stopwatch_sessionduration);
		click(R.id.cancelbutton);
		waitFor(() -> content() instanceof NowOverviewFragment);
		// Blanking the text and then advancing the clock three seconds shows whether any tick
		// still writes to the old view.
		duration.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", duration.getText().toString());
	}

	@Test
	public void aPicturePickedAtCheckOutAloneIsUploaded() throws Exception {
		user(true);
		gps(true);
		openCheckIn();
		checkIn();
		stop();
		// Position 2 opens the picker, this time only at check out.
		select(R.id.checkoutview_spinner_camera, 2);
		IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		Intent picked = new Intent().setData(jpeg(File.createTempFile("picked", ".jpg")));
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, picked);
		checkOut();
		waitFor(() -> true);
		// With no photo sent at check in, this one is expected as number 1.
		assertTrue(uploaded(1));
	}
}
