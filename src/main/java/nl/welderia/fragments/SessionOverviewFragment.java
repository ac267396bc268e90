/*
 * Shows a pull-to-refresh list of the user's kite sessions fetched from a KiteSessionService. On
 * view creation it reads the stored user from the content provider, registers as the service's
 * listener, binds the adapter to the sessions list and starts a SessionTask. Each pull on the list
 * starts another task. The task only triggers the request. Sessions arrive through
 * onSuccessKiteSessions, which refills the list in place on the UI thread, and errors arrive
 * through onFailure, which shows an alert. onDestroy cancels any running task and unregisters the
 * listener.
 */
package nl.welderia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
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
import nl.welderia.content.SessionAdapter;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.User;
import nl.welderia.service.KiteSessionService;
import nl.welderia.service.listeners.KiteSessionServiceListener;
import nl.welderia.utils.ErrorCode;

public class SessionOverviewFragment extends Fragment implements KiteSessionServiceListener {

	/**
	 * Replaced by the user parsed from the provider. It stays this fresh User if that read throws,
	 * and the task is then started with it.
	 */
	User currentUser = new User();
	PullToRefreshListView listView;
	KiteSessionService kitesessionService = new KiteSessionService();

	ProgressDialog progressDialog;
	Button addBtn;

	SessionAdapter sessionAdapter;
	SessionTask sessionTask;
	/**
	 * Shared with the adapter as a single object. Results are copied into it, never swapped for a
	 * new list.
	 */
	List<KiteSession> sessions = new ArrayList<KiteSession>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sessionoverview, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setup runs on every creation of the view, a restored one too.
			try {
				// managedQuery ties the cursor to the activity's lifecycle. The content URI is
				// turned into a string and parsed back into a Uri.
				Cursor c = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
				currentUser = WelderiaContentProcessor.parseUser(c);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Registered before the first load starts, so the result of that load reaches
			// onSuccessKiteSessions here.
			kitesessionService.addListener(this);

			addBtn = (Button) getView().findViewById(R.id.addbutton);
			if (addBtn != null) {
				addBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								WelderiaBaseActivity activity = ((WelderiaBaseActivity) getActivity());
							}
						});
					}
				});
			}

			sessionAdapter = new SessionAdapter(getActivity(), sessions);
			listView = (PullToRefreshListView) getView().findViewById(R.id.sessionoverview_listview);
			listView.setAdapter(sessionAdapter);
			// A pull during a running load starts nothing. That load's onPostExecute ends the pull
			// indicator through onUpdateGui.
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					startSessionTask();
				}
			});

			startSessionTask();
	}

	/**
	 * Starts a load only when no task exists or the last one has finished, because an AsyncTask
	 * instance can execute just once.
	 */
	void startSessionTask() {
		if (sessionTask == null || sessionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			sessionTask = new SessionTask();
			sessionTask.execute(currentUser);
		}
	}

	/**
	 * Asks an unfinished task to stop and interrupts its background thread. The task then ends
	 * through onCancelled, which closes its dialog.
	 */
	void stopSessionTask() {
		if (sessionTask != null && !sessionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			sessionTask.cancel(true);
		}
	}

	/**
	 * One load: onPreExecute shows the loading dialog, doInBackground makes the service call, and
	 * onPostExecute or onCancelled clears the dialog. The list is filled by the service callback,
	 * not by this task.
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
			// Get sessions from server
			kitesessionService.getKiteSessions(user);
			return null;
		}

		/**
		 * Returns without effect once the fragment has left its activity. Otherwise it posts the
		 * change to the UI thread. A dialog is shown only when none exists. Any other call
		 * dismisses and clears the current dialog, including a call with true while one is
		 * showing.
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

	@Override
	public void onDestroy() {
		// A cancelled load ends after the fragment has left its activity, so its dialog closes
		// here and the service no longer calls back.
		stopSessionTask();
		kitesessionService.removeListener(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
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
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The list is refilled in place and the adapter told at once. onUpdateGui then
				// stops the pull indicator and posts one more redraw.
				if (SessionOverviewFragment.this.sessions != null) {
					SessionOverviewFragment.this.sessions.clear();
					SessionOverviewFragment.this.sessions.addAll(sessions);
					sessionAdapter.notifyDataSetChanged();
				}
				onUpdateGui();
			}
		});
	}

	@Override
	public void onFailure(final int errorCode) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// ErrorCode.parse maps the numeric code to a message from the app's resources. The
				// OK button only closes the alert.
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

	/**
	 * Returns without effect once the fragment has left its activity. Otherwise it posts the
	 * pull-indicator stop and a redraw to the UI thread, so it can be called from any thread.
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
