/*
 * Tests the gear screens: a user's list of kites and boards, and the add-gear cascade of type,
 * brand, model, year and size spinners. They run through ScreenTest's activity, user and waiting
 * helpers. Gear is added either through the cascade or straight on the backend with addOnBackend.
 * equipment reads the user's kites and boards back from the backend, to prove what was actually
 * stored. Other tests cover a delete whose backend answer is held back, a refused load, recreates
 * of the gear, spot and profile screens, a double tap on add, and screens left while their task is
 * paused.
 */
package nl.welderia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nl.welderia.R;
import nl.welderia.WelderiaBaseActivity;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.net.RestClient;
import nl.welderia.utils.ErrorCodes;

public class GearOverviewFragmentTest extends ScreenTest {

	/** Opens add gear and chooses each level of the cascade. */
	private void chooseThroughCascade(String type, String brand, String model, String year, String size) {
		// The add button opens the cascade here, and in addThroughCascade a second tap on the same
		// id submits it.
		activity.findViewById(R.id.addbutton).performClick();
		// Levels are chosen in order, because each choice loads the options of the spinner below
		// it.
		choose(R.id.addgear_spinner_types, type);
		choose(R.id.addgear_spinner_brands, brand);
		choose(R.id.addgear_spinner_models, model);
		choose(R.id.addgear_spinner_years, year);
		choose(R.id.addgear_spinner_sizes, size);
		// An always-true condition gives the last choice's work a turn before the caller goes on.
		waitFor(() -> true);
	}

	private void addThroughCascade(String type, String brand, String model, String year, String size) {
		chooseThroughCascade(type, brand, model, year, size);
		activity.findViewById(R.id.addbutton).performClick();
		// Submitting returns to the gear list, so the add counts as done once that view is back.
		waitForScreen(R.id.gear_listview);
	}

	private void addOnBackend(String yearId, String sizeId) throws Exception {
		// Adds gear by year id and size id straight on the backend, for tests that only need gear
		// to exist.
		RestClient.getJSONObject("http://gearshop.example/api/gear/" + yearId + "/size/" + sizeId
				+ "/add2user/?userid=" + userId);
	}

	private JSONObject equipment() throws Exception {
		// Data[0] holds the Kites and Boards arrays that the tests count.
		return RestClient.getJSONObject("http://gearshop.example/api/user/equipment//?userid=" + userId)
				.getJSONArray("Data").getJSONObject(0);
	}

	@Test
	public void addsAKiteAndABoardFromTheCatalogAndListsThem() throws Exception {
		// Row 3 of the menu opens the gear overview.
		openFromMenu(3);
		waitForScreen(R.id.gear_listview);
		addThroughCascade("Kites", "Skyfoil", "Gust", "2011", "12 m.");
		addThroughCascade("Boards", "Plankwerk", "Freeride", "2012", "142 cm. x 43 cm.");
		assertTrue(shows(content(), "KITES") && shows(content(), "BOARDS"));
		// The list reformats the catalog's size labels: "12 m." becomes "12 m²", and "142 cm. x 43
		// cm." becomes "142x43 cm".
		assertTrue(shows(content(), "Skyfoil") && shows(content(), "Gust 2011") && shows(content(), "12 m\u00b2"));
		assertTrue(shows(content(), "Plankwerk") && shows(content(), "Freeride 2012") && shows(content(), "142x43 cm"));
		ImageView kiteImage = (ImageView) activity.findViewById(R.id.gear_image);
		// findViewById returns the first gear_image in the tree, which must have been created from
		// icons_kite.
		assertEquals(R.drawable.icons_kite, shadowOf(kiteImage.getDrawable()).getCreatedFromResId());
		assertEquals(1, equipment().getJSONArray("Kites").length());
		assertEquals(1, equipment().getJSONArray("Boards").length());
	}

	@Test
	public void pullingRefreshesAndDeleteRetiresAnItem() throws Exception {
		// The first item is on the backend before the screen opens and the second only after, so
		// only the pull can bring the second into the list.
		addOnBackend("111", "1111");
		activity.switchContent(new GearOverviewFragment());
		waitForScreen(R.id.gear_listview);
		addOnBackend("411", "4111");
		pull(activity.findViewById(R.id.gear_listview));
		waitForScreen(R.id.gear_listview);
		assertTrue(shows(content(), "Skyfoil") && shows(content(), "Tideboard"));

		// Pausing tasks holds back the delete request, so the list can be checked both before and
		// after the backend answers.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		delete("Skyfoil");
		// the row leaves at once, before the backend answers
		assertTrue(!shows(content(), "Skyfoil") && shows(content(), "Tideboard"));
		// Running the held delete lets the backend remove the kite. The reloaded list and
		// equipment must then agree with the row already removed locally.
		tasks.runAll();
		waitForScreen(R.id.gear_listview);
		assertTrue(!shows(content(), "Skyfoil") && shows(content(), "Tideboard"));
		assertEquals(0, equipment().getJSONArray("Kites").length());
		assertEquals(1, equipment().getJSONArray("Boards").length());
		// The paused executor is still installed, so the second delete is also held until runAll.
		delete("Tideboard");
		assertTrue(!shows(content(), "Tideboard"));
		tasks.runAll();
		waitForScreen(R.id.gear_listview);
		assertEquals(0, equipment().getJSONArray("Boards").length());
	}

	/** Taps the delete button of the row showing the name and lets the list redraw. */
	private void delete(String name) {
		ViewGroup list = ((PullToRefreshListView) activity.findViewById(R.id.gear_listview)).getRefreshableView();
		// Every visible row showing the name gets its delete tapped. The looper is then idled
		// without running the paused tasks, so only the local removal happens.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), name)) {
				list.getChildAt(i).findViewById(R.id.gear_delete).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addWithoutASizeAsksForOneAndCancelReturns() {
		activity.switchContent(new GearOverviewFragment());
		waitForScreen(R.id.gear_listview);
		activity.findViewById(R.id.addbutton).performClick();
		choose(R.id.addgear_spinner_types, "Kites");
		choose(R.id.addgear_spinner_brands, "Skyfoil");
		choose(R.id.addgear_spinner_models, "Gust");
		choose(R.id.addgear_spinner_years, "2011");
		// The size spinner is polled until its options, prompt first, have loaded. The add tap
		// then meets a size left unchosen, not a list still loading.
		waitFor(() -> offers(R.id.addgear_spinner_sizes).equals("Choose a size, 9 m., 12 m."));
		activity.findViewById(R.id.addbutton).performClick();
		assertEquals(activity.getString(R.string.addgear_nosize), alertMessage());
		// Cancel returns to the gear list without adding anything.
		activity.findViewById(R.id.cancelbutton).performClick();
		waitForScreen(R.id.gear_listview);
	}

	@Test
	public void anotherBrandAfterAFullChoiceAsksForModelYearAndSizeAgain() throws Exception {
		activity.switchContent(new GearOverviewFragment());
		waitForScreen(R.id.gear_listview);
		chooseThroughCascade("Kites", "Skyfoil", "Gust", "2011", "12 m.");
		// A new brand after a full choice reloads the models for that brand and clears the choices
		// below it. Add then asks for a size, and equipment shows that nothing reached the
		// backend.
		choose(R.id.addgear_spinner_brands, "Breezeline");
		waitFor(() -> offers(R.id.addgear_spinner_models).equals("Choose a model, Arc"));
		activity.findViewById(R.id.addbutton).performClick();
		assertEquals(activity.getString(R.string.addgear_nosize), alertMessage());
		assertEquals(0, equipment().getJSONArray("Kites").length());
	}

	@Test
	public void aRefusedLoadShowsTheErrorAndOkLeavesForNowOnTheWater() {
		// Replacing the stored user with one the backend does not know makes the gear load fail
		// with the authentication error.
		activity.getContentResolver().delete(WelderiaContentProvider.CONTENT_USERS_URI, null, null);
		storeUser(activity, "99", "unknown");
		activity.switchContent(new GearOverviewFragment());
		// The expected text is the errorCodes entry at AUTHENTICATION_FAILURE's ordinal, so the
		// array's order must follow the ErrorCodes enum.
		assertEquals(activity.getResources().getStringArray(R.array.errorCodes)[ErrorCodes.AUTHENTICATION_FAILURE.ordinal()], alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK must swap the gear screen for the now-on-the-water list. Both views are polled
		// because the switch happens later.
		waitFor(() -> activity.findViewById(R.id.now_listview) != null && activity.findViewById(R.id.gear_listview) == null);
	}

	/** Each screen, shown again from saved state after a recreate (a rotation), is set up again. */
	@Test
	public void gearSpotAndProfileScreensWorkAfterARecreate() throws Exception {
		addOnBackend("111", "1111");
		// Also creates a spot for the user, so the spot list has a row to show after recreating.
		RestClient.getJSONObject("http://kitespots.example/api/kitespot/1001/createlocal/?userid=" + userId);
		ActivityController<WelderiaBaseActivity> controller = Robolectric.buildActivity(WelderiaBaseActivity.class).setup();
		activity = controller.get();
		// Waits for the main screen's first content before switching screens.
		waitForScreen(R.id.addbutton);
		activity.switchContent(new GearOverviewFragment());
		waitForScreen(R.id.gear_listview);
		// activity must be reassigned after each recreate, because the helpers read this field and
		// the old instance is destroyed.
		activity = controller.recreate().get();
		waitForScreen(R.id.gear_listview);
		assertTrue(shows(content(), "Skyfoil"));
		activity.findViewById(R.id.addbutton).performClick();
		waitForScreen(R.id.addgear_spinner_types);
		// The recreated add-gear screen must still load its type spinner, so choosing Kites then
		// fills the brands.
		activity = controller.recreate().get();
		choose(R.id.addgear_spinner_types, "Kites");
		waitFor(() -> offers(R.id.addgear_spinner_brands).equals("Choose a brand, Skyfoil, Breezeline"));

		activity.switchContent(new SpotOverviewFragment());
		waitForScreen(R.id.spotoverview_listview);
		activity = controller.recreate().get();
		waitForScreen(R.id.spotoverview_listview);
		assertTrue(shows(content(), "Wijk aan Zee"));
		activity.findViewById(R.id.addbutton).performClick();
		waitForScreen(R.id.addspot_spinner_continents);
		activity = controller.recreate().get();
		// The recreated add-spot screen must load its continents again from the start.
		waitFor(() -> offers(R.id.addspot_spinner_continents).equals("Choose a continent, Africa, Europe"));
		activity.findViewById(R.id.cancelbutton).performClick();
		waitForScreen(R.id.spotoverview_listview);

		activity.switchContent(new EditProfileFragment());
		waitForScreen(R.id.editbtn);
		activity = controller.recreate().get();
		waitForScreen(R.id.editbtn);
		((EditText) activity.findViewById(R.id.editprofile_firstname)).setText("Kees");
		activity.findViewById(R.id.editbtn).performClick();
		waitForScreen(R.id.editbtn);
		// The first name is read back from the backend's user, proving the save from the recreated
		// screen reached it.
		assertEquals("Kees", RestClient.formPost("http://kiteapp.example/api/user/", Map.of("userid", userId))
				.getJSONArray("Data").getJSONObject(0).getString("firstname"));
	}

	@Test
	public void addTappedTwiceWhileTheFirstAddRunsAddsTheKiteOnce() throws Exception {
		activity.switchContent(new GearOverviewFragment());
		waitForScreen(R.id.gear_listview);
		chooseThroughCascade("Kites", "Skyfoil", "Gust", "2011", "12 m.");
		// With tasks paused, the first add's request is held, so the second tap arrives while the
		// first is still pending.
		PausedExecutorService tasks = pauseTasks();
		activity.findViewById(R.id.addbutton).performClick();
		activity.findViewById(R.id.addbutton).performClick();
		// Tasks are run until a round runs none and the list is back, and the backend must then
		// hold one kite, not two.
		waitFor(() -> tasks.runAll() == 0 && activity.findViewById(R.id.gear_listview) != null);
		assertTrue(shows(content(), "Gust 2011"));
		assertEquals(1, equipment().getJSONArray("Kites").length());
	}

	/** A screen destroyed (here by a rotation) while its task still runs ends that task quietly. */
	@Test
	public void aScreenLeftWhileItsTaskRunsDoesNotCrash() throws Exception {
		ActivityController<WelderiaBaseActivity> controller = Robolectric.buildActivity(WelderiaBaseActivity.class).setup();
		activity = controller.get();
		waitForScreen(R.id.addbutton);
		PausedExecutorService tasks = pauseTasks();
		// Each screen starts its task while tasks are paused, and the activity is recreated before
		// the task runs. Every task therefore finishes for a screen that is already destroyed.
		for (Fragment screen : new Fragment[] { new GearOverviewFragment(), new AddGearFragment(),
				new SpotOverviewFragment(), new AddSpotFragment(), new EditProfileFragment() }) {
			activity.switchContent(screen);
			// On add gear, choosing a type starts the brand load that is then left pending.
			if (screen instanceof AddGearFragment) {
				choose(R.id.addgear_spinner_types, "Kites");
			}
			waitFor(() -> true);
			activity = controller.recreate().get();
			waitFor(() -> tasks.runAll() == 0);
		}
		// The last recreated screen, edit profile, must still load and show the user's e-mail once
		// the held tasks have run.
		assertEquals("kiter@mail.example", ((EditText) activity.findViewById(R.id.editprofile_email)).getText().toString());
	}
}
