package nl.welderia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.domain.User;
import nl.welderia.utils.ViewUtils;

/**
 * The application loading screen, this is the most top
 * activity from the Welderia Application, retrieves the
 * current user from the device (if logged in) and stores
 * it for later use.
 */
public class WelderiaActivity extends Activity {

	/**
	 * Set in onCreate, before onStart starts the delay task. Null means no stored user, so the
	 * task opens the login screen.
	 */
	private User currentUser;
	/**
	 * Cleared in onStop so a splash screen that is left during the delay does not start the next
	 * screen.
	 */
	private boolean running;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		// Set the activity name
		this.setTitle(getString(R.string.app_name));
		loadFromRepository();
	}

	@Override
	public void onStart() {
		super.onStart();
		running = true;

		// Waits 3000 ms off the main thread. It then opens the base activity when a stored user
		// was loaded, and the login screen otherwise.
		AsyncTask<Object, Integer, Void> task = new AsyncTask<Object, Integer, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				try {
					// Keep the splash screen visible for a moment
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (running && !isFinishing()) {
					if (currentUser != null) {
						startActivity(new Intent(WelderiaActivity.this,
								WelderiaBaseActivity.class));
					} else {
						startActivity(new Intent(WelderiaActivity.this,
								LoginActivity.class));
					}
					finish();
				}

				finish();
				return null;
			}
		};
		task.execute(new Object());
	}

	/**
	 * Any failure while querying or parsing is swallowed. currentUser stays null, which routes to
	 * the login screen.
	 */
	private void loadFromRepository() {
		// If no stored user is found, the current user stays unset
		try {
			setCurrentUser(WelderiaContentProcessor.parseUser(managedQuery(Uri
					.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()),
					null, null, null, null)));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. It leaves the users table alone, so a stored login survives the
		// purge.
		purgeKitesession();
	}

	private void purgeKitesession() {
		// Purge the pending kite session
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

	@Override
	public void onStop() {
		super.onStop();
		running = false;
	}

	@Override
	protected void onDestroy() {
		ViewUtils.unbindDrawables(findViewById(R.id.RootView));
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public User getCurrentUser() {
		return currentUser;
	}
}
