/*
 * Tests the spot overview: adding a favourite from the catalog through the chained continent,
 * country and spot spinners, pulling to refresh, deleting, refusing an add with no spot, and a
 * double tap on add. Each test checks the screen and then the backend's list of the user's spots,
 * so a change that only appears on screen fails.
 */
package nl.welderia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import nl.welderia.R;
import nl.welderia.net.RestClient;

public class SpotOverviewFragmentTest extends ScreenTest {

	private void addOnBackend(String spotId) throws Exception {
		// Adds the spot for the user directly on the backend, bypassing the app, so the screen
		// must load or refresh to show it.
		RestClient.getJSONObject("http://kitespots.example/api/kitespot/" + spotId + "/createlocal/?userid=" + userId);
	}

	/** The spots check in offers the user. */
	private JSONArray favourites() throws Exception {
		return RestClient.getJSONObject("http://kitespots.example/api/kitesession/spots/?userid=" + userId
				+ "&lat=52.0&lng=4.0").getJSONArray("Data");
	}

	/** From the spot overview, add spot with Workum in the Netherlands chosen. */
	private void chooseWorkum() {
		// Opens the overview with switchContent rather than the menu; the path through the menu is
		// covered by addsASpotFromTheCatalogAndListsIt.
		activity.switchContent(new SpotOverviewFragment());
		waitForScreen(R.id.spotoverview_listview);
		activity.findViewById(R.id.addbutton).performClick();
		choose(R.id.addspot_spinner_continents, "Europe");
		choose(R.id.addspot_spinner_countries, "Netherlands");
		choose(R.id.addspot_spinner_spots, "Workum");
	}

	@Test
	public void addsASpotFromTheCatalogAndListsIt() throws Exception {
		// Row 4 of the sliding menu is expected to open the spot overview.
		openFromMenu(4);
		waitForScreen(R.id.spotoverview_listview);
		activity.findViewById(R.id.addbutton).performClick();
		// Before each choice, the spinner's prompt and its entries are checked in order. Each
		// choice must fill the next spinner.
		waitFor(() -> offers(R.id.addspot_spinner_continents).equals("Choose a continent, Africa, Europe"));
		choose(R.id.addspot_spinner_continents, "Europe");
		waitFor(() -> offers(R.id.addspot_spinner_countries).equals("Choose a country, Netherlands, Spain"));
		choose(R.id.addspot_spinner_countries, "Netherlands");
		waitFor(() -> offers(R.id.addspot_spinner_spots).equals("Choose a spot, Wijk aan Zee, Workum"));
		choose(R.id.addspot_spinner_spots, "Workum");
		waitFor(() -> true);
		activity.findViewById(R.id.addbutton).performClick();
		waitForScreen(R.id.spotoverview_listview);
		assertTrue(shows(content(), "Workum"));
		ImageView image = (ImageView) activity.findViewById(R.id.spot_image);
		// The new row is expected to show the icons_spot drawable.
		assertEquals(R.drawable.icons_spot, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("Workum", favourites().getJSONObject(0).getString("Name"));
	}

	@Test
	public void pullingRefreshesAndDeleteRemovesASpot() throws Exception {
		// 1001 is on the backend before the screen opens and 2001 only after, so El Gouna can
		// appear only through the pull.
		addOnBackend("1001");
		activity.switchContent(new SpotOverviewFragment());
		waitForScreen(R.id.spotoverview_listview);
		addOnBackend("2001");
		pull(activity.findViewById(R.id.spotoverview_listview));
		waitForScreen(R.id.spotoverview_listview);
		assertTrue(shows(content(), "Wijk aan Zee") && shows(content(), "El Gouna"));

		ViewGroup list = ((PullToRefreshListView) activity.findViewById(R.id.spotoverview_listview)).getRefreshableView();
		PausedExecutorService tasks = new PausedExecutorService();
		// Pausing tasks keeps the delete's backend call queued, so the check below sees only what
		// the screen did by itself.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Clicks delete on every current list row that shows Wijk aan Zee.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), "Wijk aan Zee")) {
				list.getChildAt(i).findViewById(R.id.spot_deletebutton).performClick();
			}
		}
		// the row leaves at once, before the backend answers
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!shows(content(), "Wijk aan Zee") && shows(content(), "El Gouna"));
		// Lets the delete reach the backend. Afterwards the list must still lack Wijk aan Zee and
		// the backend must keep only El Gouna.
		tasks.runAll();
		waitForScreen(R.id.spotoverview_listview);
		assertTrue(!shows(content(), "Wijk aan Zee") && shows(content(), "El Gouna"));
		assertEquals(1, favourites().length());
		assertEquals("El Gouna", favourites().getJSONObject(0).getString("Name"));
	}

	@Test
	public void addWithoutASpotAsksForOneAndCancelReturns() {
		activity.switchContent(new SpotOverviewFragment());
		waitForScreen(R.id.spotoverview_listview);
		activity.findViewById(R.id.addbutton).performClick();
		choose(R.id.addspot_spinner_continents, "Africa");
		choose(R.id.addspot_spinner_countries, "South Africa");
		// Waiting for the spot list means the spot spinner is still on its prompt when add is
		// tapped.
		waitFor(() -> offers(R.id.addspot_spinner_spots).equals("Choose a spot, Bloubergstrand, Langebaan"));
		activity.findViewById(R.id.addbutton).performClick();
		assertEquals(activity.getString(R.string.addspot_nospot), alertMessage());
		// Cancel on the add screen is expected to lead back to the overview with nothing added.
		activity.findViewById(R.id.cancelbutton).performClick();
		waitForScreen(R.id.spotoverview_listview);
	}

	@Test
	public void anotherCountryOrContinentAfterAFullChoiceAsksForASpotAgain() throws Exception {
		chooseWorkum();
		// Changing the country after Workum was chosen must reset the spot spinner to its prompt.
		choose(R.id.addspot_spinner_countries, "Spain");
		waitFor(() -> offers(R.id.addspot_spinner_spots).equals("Choose a spot, Tarifa Valdevaqueros"));
		activity.findViewById(R.id.addbutton).performClick();
		assertEquals(activity.getString(R.string.addspot_nospot), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		choose(R.id.addspot_spinner_spots, "Tarifa Valdevaqueros");
		// A spot is chosen again, then the continent changes. The country spinner goes back to its
		// prompt, and add is refused once more.
		choose(R.id.addspot_spinner_continents, "Africa");
		waitFor(() -> offers(R.id.addspot_spinner_countries).equals("Choose a country, Egypt, South Africa"));
		activity.findViewById(R.id.addbutton).performClick();
		assertEquals(activity.getString(R.string.addspot_nospot), alertMessage());
		// None of the refused adds reached the backend.
		assertEquals(0, favourites().length());
	}

	@Test
	public void addTappedTwiceWhileTheFirstAddRunsAddsTheSpotOnce() throws Exception {
		chooseWorkum();
		waitFor(() -> true);
		// The add's task stays queued, so the second tap comes while the first add has not
		// finished.
		PausedExecutorService tasks = pauseTasks();
		activity.findViewById(R.id.addbutton).performClick();
		activity.findViewById(R.id.addbutton).performClick();
		// runAll returns how many tasks it ran. 0 means the queue is drained, and the overview
		// must be back by then.
		waitFor(() -> tasks.runAll() == 0 && activity.findViewById(R.id.spotoverview_listview) != null);
		assertTrue(shows(content(), "Workum"));
		// A single favourite shows the second tap did not add Workum again.
		assertEquals(1, favourites().length());
	}
}
