/*
 * Shows the login screen, checks the typed credentials and runs LoginService.login on a background
 * AsyncTask while a progress dialog is shown. The activity registers itself as the service's
 * listener, and the LoginServiceListener callbacks handle the outcomes: on success the user is
 * stored through the content provider and the main activity is opened, and on failure an alert is
 * shown on the UI thread. On creation a second task asks the service for the app version, and
 * onSuccessAppVersion may then offer an update. Each resume deletes every row from the cached
 * content tables, stored users included.
 */
package nl.welderia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.domain.User;
import nl.welderia.service.LoginService;
import nl.welderia.service.listeners.LoginServiceListener;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ErrorCodes;
import nl.welderia.utils.ViewUtils;

/**
 * Login activity, shows a login screen where a user can type his credentials
 * and opens a session on Welderia Backend.
 */
public class LoginActivity extends Activity implements LoginServiceListener {

	/**
	 * Created by LoginTask.setLoading(true) and dismissed on the UI thread when the task finishes
	 * or is cancelled.
	 */
	ProgressDialog progressDialog;

	/**
	 * Kept so a login or version check is not started while one is unfinished; a finished
	 * AsyncTask cannot run again, so a new instance replaces it.
	 */
	LoginTask loginTask;
	AppVersionTask appVersionTask;

	/**
	 * One service per activity; both background tasks call into it from worker threads.
	 */
	LoginService loginService = new LoginService();

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.login);
		// Registered before checkAppVersion starts its task, so the listener is in place before
		// getAppVersion runs.
		loginService.addListener(this);

		checkAppVersion();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back shows the quit dialog instead of closing the screen; returning true stops the
			// default back handling.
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

	@Override
	protected void onResume() {
		// Runs on every resume, including the return from SignupActivity, so no stored user or
		// cached session rows stay behind while the login screen is showing.
		purgeKitesession();
		super.onResume();
	}

	private void checkAppVersion() {
		if (appVersionTask == null
				|| appVersionTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			appVersionTask = new AppVersionTask();
			appVersionTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Drawables are unbound from the root view before the activity is torn down.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView));
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	/**
	 * A null selection deletes all rows; the users table is cleared here as well as the five
	 * session-related tables.
	 */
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
		getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()),
				null, null);
	}

	/**
	 * Called on LoginButton entered by user.
	 */
	public void loginAction(View view) {
		EditText usernameView = (EditText) findViewById(R.id.loginview_edit_login);
		EditText passwordView = (EditText) findViewById(R.id.loginview_edit_password);

		executeLogin(usernameView.getText().toString(), passwordView.getText()
				.toString());
	}

	public void signupAction(View v) {
		Intent i = new Intent(this, SignupActivity.class);
		startActivity(i);
	}

	/**
	 * Pass the credentials to the Login Service to communicate and retrieve the
	 * user session.
	 * 
	 * @param username
	 *            - username of the user
	 * @param password
	 *            - password of the user
	 */
	private void executeLogin(final String username, final String password) {
		// Rejected before any task starts: for username "bob" and password "" the BAD_CREDENTIALS
		// alert is shown and nothing is sent.
		if (username == null || password == null || username.equals("")
				|| password.equals("")) {
			ViewUtils.alertbox(this, android.R.drawable.ic_dialog_alert,
					"Error", ErrorCode.parse(getResources(),
							ErrorCodes.BAD_CREDENTIALS.ordinal()));
			return;
		}
		// A second tap while the login is still running is ignored.
		if (loginTask == null
				|| loginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loginTask = new LoginTask();
			// The credentials travel as one String[] vararg; doInBackground reads params[0] as
			// {username, password}.
			loginTask.execute(new String[][] { new String[] { username,
					password } });
		}
	}

	/**
	 * Cancel the current login task.
	 */
	private void cancelLogin() {
		if (loginTask != null
				&& !loginTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			// cancel(true) may interrupt the worker; the task's onCancelled then hides the
			// progress dialog.
			loginTask.cancel(true);
		}
	}

	/**
	 * The user is stored first so the splash screen finds it on the next start. finish keeps back
	 * from returning here. If the insert throws, the error is printed and shown, and the login
	 * screen stays open.
	 */
	@Override
	public void onSuccess(User user) {
		try {
			// Store the user in the device
			this.getContentResolver().insert(
					Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI
							.toString()),
					WelderiaContentProcessor.parseUser(user));
			// Launch the Welderia Base Activity
			Intent i = new Intent(this, WelderiaBaseActivity.class);
			startActivity(i);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			// Reuses onFailure, which posts the alert to the UI thread, so the error is shown
			// whichever thread called onSuccess.
			onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
		}

	}

	@Override
	public void onFailure(final int errorCode) {
		// The alert is posted to the UI thread so it can be shown whichever thread reports the
		// failure.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ViewUtils.alertbox(LoginActivity.this,
						android.R.drawable.ic_dialog_alert, "Error", ErrorCode
								.parse(getResources(), errorCode));
			}
		});

	}

	// ------------------------------------------------- //

	private class LoginTask extends AsyncTask<String[], Void, Void> {

		/**
		 * Both cancellation and normal completion hide the dialog, so it closes on either end of
		 * the task.
		 */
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

		@Override
		protected Void doInBackground(final String[]... params) {
			// Exceptions from login are printed only; the task reports nothing itself, and
			// outcomes come through the listener callbacks.
			if (params != null) {
				String[] credentials = params[0];
				try {
					// Start login service
					loginService.login(credentials[0], credentials[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Posts to the UI thread: true creates an indeterminate dialog and stores it in
		 * progressDialog, false dismisses the stored one.
		 */
		private void setLoading(final boolean loading) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (loading) {
						progressDialog = ProgressDialog.show(
								LoginActivity.this,
								null,
								getResources().getString(
										R.string.loginloading), true);
					} else {
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Profile callbacks need no handling on the login screen.
	 */
	@Override
	public void onSuccessGetProfile(User user) {
	}
	
	@Override
	public void onSuccessSaveProfile(User user) {
	}
	
	@Override
	public void onSuccessAppVersion(String version) {
		// Null, "" and "0" mean no update; any other value, such as "2", shows the update dialog.
		if (version != null && !version.equals("") && !version.equals("0")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Show update dialog
					ViewUtils
							.showUpdateBox(
									LoginActivity.this,
									getResources().getString(
											R.string.app_update_title),
									getResources().getString(
											R.string.app_update_msg));
				}
			});

		}

	}

	/**
	 * Same shape as LoginTask, but its setLoading posts an empty runnable, so no dialog appears
	 * during the version check.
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
			// execute() with no arguments passes an empty array, not null, so this check passes
			// and getAppVersion runs.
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
