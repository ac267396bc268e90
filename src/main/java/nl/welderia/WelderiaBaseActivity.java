package nl.welderia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.ProfileManager;
import nl.welderia.content.SocialManager;
import nl.welderia.domain.User;
import nl.welderia.fragments.CheckInFragment;
import nl.welderia.fragments.CheckOutFragment;
import nl.welderia.fragments.MenuFragment;
import nl.welderia.fragments.NowOverviewFragment;
import nl.welderia.fragments.StopwatchFragment;
import nl.welderia.location.LocationProvider;
import nl.welderia.service.LoginService;
import nl.welderia.service.listeners.LoginServiceListener;
import nl.welderia.utils.ViewUtils;

/**
 * Main controller of the application; this activity is responsible of handling
 * all the activities available from the Welderia Application. The activity uses
 * the same layout for all fragments and just switches the fragments by
 * replacing the data from the view on the fly.
 * 
 */
public class WelderiaBaseActivity extends SlidingFragmentActivity implements
		LoginServiceListener {

	/**
	 * The fragment currently in the content frame. It is saved and restored under the key
	 * "mContent", and both places must use the same key.
	 */
	private Fragment mContent;

	ProgressDialog progressDialog;

	GetLocationTask getLocationTask;
	AppVersionTask appVersionTask;

	User currentUser;

	LoginService loginService = new LoginService();

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	/**
	 * An AsyncTask instance can execute only once, so a new one is created. A check already in
	 * progress is not duplicated.
	 */
	private void checkAppVersion() {
		if (appVersionTask == null
				|| appVersionTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			appVersionTask = new AppVersionTask();
			appVersionTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// On recreation, restore the fragment that was showing. A fresh start, or a missing saved
		// fragment, falls back to the overview.
		if (icicle != null) {
			mContent = getSupportFragmentManager().getFragment(icicle,
					"mContent");
		}

		if (mContent == null) {
			mContent = new NowOverviewFragment();
		}

		// set the Above View. A restored fragment is already in it: replacing it by itself would
		// remove it and add it back outside its container, leaving the screen empty.
		setContentView(R.layout.content_frame);
		if (!mContent.isAdded())
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, mContent).commit();

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new MenuFragment()).commit();

		// customize the SlidingMenu
		getSlidingMenu().setTouchModeAbove(1);
		getSlidingMenu().setBehindOffset(80);

		// If the query or parsing throws, ProfileManager and currentUser are left unset. onCreate
		// still goes on to the version check.
		try {
			// Find the current user
			Cursor c = managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI
					.toString()), null, null, null, null);
			// Store the result in the Profile Manager
			ProfileManager.instance().setCurrentUser(
					WelderiaContentProcessor.parseUser(c));
			// Init all other attributes with the current user
			currentUser = ProfileManager.instance().getCurrentUser();

		} catch (Exception e) {
			e.printStackTrace();
		}

		loginService.addListener(this);
		checkAppVersion();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The fragment reference must be put into the bundle before the superclass saves the
		// state.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Posted to the UI thread, so it can be called from any thread. If the new fragment has the
	 * same class as the current one, it is discarded and the menu only closes.
	 */
	public void switchContent(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mContent.getClass() != fragment.getClass()) {
					mContent = fragment;
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame, fragment).commit();
					getSlidingMenu().showAbove();
				} else {
					getSlidingMenu().showAbove();
				}

			}
		});
	}

	public void slideMenuAction(View v) {
		getSlidingMenu().toggle(true);
	}

	/**
	 * Back never finishes this activity directly. It is always consumed and shows the quit dialog
	 * instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ViewUtils.quitbox(
					this,
					getResources().getString(R.string.quit_title),
					getResources().getString(R.string.quit_message));
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	/**
	 * Ignored while a check-in, check-out or stopwatch screen is showing, so a running session is
	 * not replaced.
	 */
	public void checkinActionNavbar(View v) {
		if (mContent instanceof CheckInFragment
				|| mContent instanceof CheckOutFragment
				|| mContent instanceof StopwatchFragment) {
			return;
		} else {
			switchContent(new CheckInFragment());
		}
	}

	/**
	 * Runs at most one location task at a time, for the user held by ProfileManager.
	 */
	private void startGetLocationTask() {
		if (getLocationTask == null
				|| getLocationTask.getStatus()
						.equals(AsyncTask.Status.FINISHED)) {
			getLocationTask = new GetLocationTask();
			getLocationTask.execute(ProfileManager.instance().getCurrentUser());
		}
	}

	/**
	 * cancel(true) interrupts the worker thread. onCancelled then hides the progress dialog.
	 */
	private void stopGetLocationTask() {
		if (getLocationTask != null
				&& !getLocationTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			getLocationTask.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SocialManager.instance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the same five cached tables as the splash screen. The users table is kept.
	 */
	public void purgeDatabase() {
		// Clear all locally cached content tables
		getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI.toString()),
				null, null);
		getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI
						.toString()), null, null);
		getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI.toString()),
				null, null);
		getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI
						.toString()), null, null);
		getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_NEARBYSPOTS_URI
						.toString()), null, null);
	}

	// ------------------------------------------------- //

	private class GetLocationTask extends AsyncTask<User, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		/**
		 * Keeps asking the provider until the user has a location. Any exception ends the loop and
		 * is only printed.
		 */
		@Override
		protected Void doInBackground(User... arg0) {
			try {
				while (arg0[0].getLocation() == null) {
					arg0[0].setLocation(LocationProvider.getInstance()
							.getCurrentLocation());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Dialog changes must happen on the UI thread. A dialog is created only when none exists
		 * yet.
		 */
		private void setLoading(final boolean loading) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (loading && progressDialog == null) {
						progressDialog = ProgressDialog.show(
								WelderiaBaseActivity.this,
								null,
								getResources().getString(
										R.string.gettting_location), true);
					} else {
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	@Override
	public void onSuccess(User user) {
	}

	@Override
	public void onFailure(int errorCode) {
	}

	@Override
	public void onSuccessGetProfile(User user) {
	}
	
	@Override
	public void onSuccessSaveProfile(User user) {
	}
	
	/**
	 * Null, an empty string or "0" mean no update. Any other value shows the update dialog on the
	 * UI thread.
	 */
	@Override
	public void onSuccessAppVersion(String version) {
		if(version != null && !version.equals("") && !version.equals("0")) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Show update dialog
					ViewUtils
					.showUpdateBox(
							WelderiaBaseActivity.this,
							getResources().getString(R.string.app_update_title),
							getResources().getString(R.string.app_update_msg));
				}
			});
			
		}
		
	}

	/**
	 * Shows no progress indicator, so setLoading does nothing. Exceptions from the version request
	 * are only printed.
	 */
	private class AppVersionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(false);
		}

		@Override
		protected Void doInBackground(final Void... params) {
			if (params != null) {
				try {
					// Ask the login service for the app version
					loginService.getAppVersion();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		private void setLoading(final boolean loading) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
	}
	
	
}
