/*
 * Shows a pull-to-refresh list of kite sessions now on the water, loaded from a KiteSessionService
 * using the user's last GPS position. On view creation it reads the stored user from the content
 * provider, starts location tracking, registers itself as the service's listener and starts a
 * SessionTask. Each pull on the list starts another SessionTask. The task only sends the request
 * in the background. Results come back through onSuccessKiteSessions, which copies them into the
 * sessions list the adapter holds, and errors come through onFailure, which shows an alert. The
 * task's setLoading calls share the progressDialog field and post their changes to the UI thread.
 */
package nl.welderia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.NowOnTheWaterAdapter;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.User;
import nl.welderia.location.LocationProvider;
import nl.welderia.service.KiteSessionService;
import nl.welderia.service.listeners.KiteSessionServiceListener;
import nl.welderia.service.listeners.LoginServiceListener;
import nl.welderia.utils.ErrorCode;

public class NowOverviewFragment extends Fragment implements KiteSessionServiceListener, LoginServiceListener {

	/**
	 * Replaced in onViewCreated by the user parsed from the provider, and kept as this new User if
	 * that read throws. onSuccessGetProfile merges profile data into whichever object is held
	 * here.
	 */
	User currentUser = new User();
	PullToRefreshListView listView;
	KiteSessionService sessionService = new KiteSessionService();

	ProgressDialog progressDialog;
	Button addBtn;

	NowOnTheWaterAdapter sessionAdapter;
	SessionTask sessionTask;
	/**
	 * The one list the adapter is built on. Callbacks clear and refill it in place rather than
	 * replacing it, so the adapter keeps reading the same object.
	 */
	List<KiteSession> sessions = new ArrayList<KiteSession>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.nowonthewateroverview, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setup runs on every creation of the view, a restored one too: the listener, button,
		// adapter and first load.
			try {
				// managedQuery ties the cursor to the activity's lifecycle. The content URI is
				// turned into a string and parsed back into a Uri.
				Cursor c = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
				currentUser = WelderiaContentProcessor.parseUser(c);
				// The location manager must be set on the shared LocationProvider before
				// initialize is called. The background task later reads the last position from the
				// same provider.
				LocationProvider.getInstance().setLocationManager((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
				LocationProvider.getInstance().initialize();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Registered before the first load starts, so the callbacks of that load reach this
			// fragment.
			sessionService.addListener(this);

			addBtn = (Button) getView().findViewById(R.id.addbutton);
			if (addBtn != null) {
				addBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Switches the activity's content to a CheckInFragment. The cast requires
						// the hosting activity to be a WelderiaBaseActivity.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								WelderiaBaseActivity fca = ((WelderiaBaseActivity) getActivity());
								fca.switchContent(new CheckInFragment());
							}
						});
					}
				});
			}

			sessionAdapter = new NowOnTheWaterAdapter(getActivity(), sessions);
			listView = (PullToRefreshListView) getView().findViewById(R.id.now_listview);
			listView.setAdapter(sessionAdapter);
			// A pull while a load is still running starts nothing new. The running task's
			// onPostExecute still stops the pull indicator through onUpdateGui.
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					startSessionTask();
				}
			});

			startSessionTask();
	}

	@Override
	public void onDestroy() {
		// A cancelled load ends after the fragment has left its activity, so its dialog closes
		// here and the service no longer calls back.
		stopSessionTask();
		sessionService.removeListener(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	/**
	 * Starts a load only if none has run yet or the last one has finished. A pending or running
	 * task is left alone, because an AsyncTask instance can execute just once.
	 */
	void startSessionTask() {
		if (sessionTask == null || sessionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			sessionTask = new SessionTask();
			sessionTask.execute(currentUser);
		}
	}

	/**
	 * Asks an unfinished task to stop and interrupts its background thread. onCancelled then runs
	 * instead of onPostExecute.
	 */
	void stopSessionTask() {
		if (sessionTask != null && !sessionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			sessionTask.cancel(true);
		}
	}

	/**
	 * One load: onPreExecute shows the loading dialog, doInBackground asks the service for
	 * sessions, and onPostExecute or onCancelled clears the dialog. The list itself is filled by
	 * the service callback, not by this task.
	 */
	private class SessionTask extends AsyncTask<User, Void, Void> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is redrawn and the pull indicator stopped even when the service delivered
			// no sessions.
			onUpdateGui();
			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(User... params) {
			User user = params[0];
			// The last known fix, without waiting for one; GPS off or no fix yet gives 0,0.
			Location location = LocationProvider.getInstance().isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationProvider.getInstance().getCurrentLocation() : null;
			user.setLocation(location != null ? location : new Location(""));
			// Get sessions now on the water from server
			sessionService.getKiteSessionsNowOnTheWater(user);
			return null;
		}

		/**
		 * Posts the change to the UI thread, since it is also called from the service callback
		 * onFailure. A dialog is shown only when none exists. Any call with false, or with true
		 * while a dialog is showing, dismisses and clears it. For example, two calls of
		 * setLoading(true) in a row first show the dialog and then dismiss it.
		 */
		public void setLoading(final boolean loading) {
			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (loading && progressDialog == null) {
						progressDialog = ProgressDialog
								.show(getActivity(), null, getActivity().getResources().getString(R.string.loading), true);
					} else if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	}

	// KiteSessionServiceListener
	@Override
	public void onSuccessCheckIn(KiteSession kiteSession) {
	}

	@Override
	public void onSuccessCheckOutAndSubmit(KiteSession kiteSession) {
	}

	@Override
	public void onSuccessPhotoUpload(KiteSession kiteSession) {
	}

	@Override
	public void onSuccessKiteSessions(final List<KiteSession> sessions) {
		// The copy is made on the UI thread, where the list view reads the same list.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				NowOverviewFragment.this.sessions.clear();
				NowOverviewFragment.this.sessions.addAll(sessions);
				onUpdateGui();
			}
		});
	}

	@Override
	public void onSuccess(User user) {
	}

	@Override
	public void onSuccessGetProfile(User user) {
		// Merges the profile into the held user rather than replacing it, so a task already
		// started keeps working on the same object.
		currentUser.updateProfile(user);
	}

	@Override
	public void onSuccessSaveProfile(User user) {
	}

	@Override
	public void onFailure(final int errorCode) {
		sessionTask.setLoading(false);

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// ErrorCode.parse turns the numeric code into a message from the app's resources.
				// The OK button only closes the alert.
				new AlertDialog.Builder(getActivity())
						.setMessage(ErrorCode.parse(getActivity().getResources(), errorCode))
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error").setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		});
	}

	@Override
	public void onSuccessAppVersion(String version) {
		if (version != null && !version.equals("")) {
			if (!version.equals("0")) {
			}
		}
	}

	/**
	 * Can be called from any thread. It stops the pull-to-refresh indicator and redraws the list
	 * on the UI thread, and does nothing once the fragment has left its activity.
	 */
	private void onUpdateGui() {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				listView.onRefreshComplete();
				sessionAdapter.notifyDataSetChanged();
			}
		});
	}
}
