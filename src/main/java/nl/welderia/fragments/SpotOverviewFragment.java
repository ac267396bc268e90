/*
 * Shows a pull-to-refresh list of the user's locally stored spots from a SpotService and lets the
 * adapter's rows delete a spot. On view creation it reads the stored user, registers as listener
 * of both the service and the adapter, and starts a SpotTask; pulls start further loads. Loaded
 * spots come back through onSuccessUserSpots, which refills the spots list in place. A delete
 * click from the adapter runs a SpotDeleteTask, whose success is reported through
 * onSuccessRemoveSpot. Both task types share the single progressDialog field, so their setLoading
 * calls act on the same dialog.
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
import nl.welderia.content.SpotAdapter;
import nl.welderia.content.listeners.SpotAdapterListener;
import nl.welderia.domain.Continent;
import nl.welderia.domain.Country;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;
import nl.welderia.service.SpotService;
import nl.welderia.service.listeners.SpotServiceListener;
import nl.welderia.utils.ErrorCode;

public class SpotOverviewFragment extends Fragment implements SpotServiceListener, SpotAdapterListener {

	/**
	 * Used both for loading and for deleting spots. It stays this new User if reading the provider
	 * throws.
	 */
	User currentUser = new User();
	PullToRefreshListView listView;
	SpotService spotService = new SpotService();

	ProgressDialog progressDialog;
	Button addBtn;

	SpotAdapter spotsAdapter;
	SpotTask spotTask;
	/**
	 * At most one delete runs at a time, because startSpotDeleteTask ignores a click while the
	 * previous delete is unfinished.
	 */
	SpotDeleteTask spotDeleteTask;
	/**
	 * The adapter holds this same list. onSuccessUserSpots clears and refills it rather than
	 * replacing it.
	 */
	List<Spot> spots = new ArrayList<Spot>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.spotoverview, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setup runs on every creation, a state restore included: the restored fragment is a new
		// instance without listeners, adapter or load.
			try {
				Cursor c = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
				currentUser = WelderiaContentProcessor.parseUser(c);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Registered before the first load, so its onSuccessUserSpots or onFailure reaches
			// this fragment.
			spotService.addListener(this);

			addBtn = (Button) getView().findViewById(R.id.addbutton);
			if (addBtn != null) {
				addBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Switches the activity's content to an AddSpotFragment. The cast requires
						// the hosting activity to be a WelderiaBaseActivity.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								WelderiaBaseActivity fca = ((WelderiaBaseActivity) getActivity());
								fca.switchContent(new AddSpotFragment());
							}
						});
					}
				});
			}

			spotsAdapter = new SpotAdapter(getActivity(), spots);
			// Makes the adapter report row delete clicks to onDeleteSpotClick.
			spotsAdapter.addListener(this);

			listView = (PullToRefreshListView) getView().findViewById(R.id.spotoverview_listview);
			listView.setAdapter(spotsAdapter);
			// A pull during a running load starts nothing. That load's onPostExecute stops the
			// pull indicator through onUpdateGui.
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					startSpotTask();
				}
			});
			startSpotTask();
	}

	@Override
	public void onDestroy() {
		// Unregisters and cancels whichever tasks are still running, so they end through
		// onCancelled rather than onPostExecute and the service's callbacks.
		spotService.removeListener(this);
		stopSpotDeleteTask();
		stopSpotTask();

		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	/**
	 * Starts a load only when no task exists or the last one has finished, because an AsyncTask
	 * instance can execute just once.
	 */
	void startSpotTask() {
		if (spotTask == null || spotTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			spotTask = new SpotTask();
			spotTask.execute(currentUser);
		}
	}

	/**
	 * Asks an unfinished load to stop and interrupts its thread, so it ends in onCancelled instead
	 * of onPostExecute.
	 */
	void stopSpotTask() {
		if (spotTask != null && !spotTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			spotTask.cancel(true);
		}
	}

	/**
	 * Example: a click on spot A starts a delete. A click on spot B before A's task finishes is
	 * ignored, so B must be clicked again afterwards.
	 */
	void startSpotDeleteTask(Spot spot) {
		if (spotDeleteTask == null || spotDeleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			spotDeleteTask = new SpotDeleteTask();
			spotDeleteTask.execute(spot);
		}
	}

	void stopSpotDeleteTask() {
		if (spotDeleteTask != null && !spotDeleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			spotDeleteTask.cancel(true);
		}
	}

	/**
	 * One load of local spots. The dialog opens in onPreExecute and closes in onPostExecute or
	 * onCancelled. The list is filled by onSuccessUserSpots, not by this task.
	 */
	private class SpotTask extends AsyncTask<User, Void, Void> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task cancelled at destroy ends here, after the fragment has left its activity.
			if (getActivity() != null) setLoading(false);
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
			// This is currentUser as it was when the task was started.
			User user = params[0];

			// Get local spots
			spotService.getLocalSpots(user);
			return null;
		}

		/**
		 * The dialog field is shared with SpotDeleteTask, so either task acts on the same dialog.
		 * The first call with true shows it, and the next call of either kind dismisses and clears
		 * it.
		 */
		public void setLoading(final boolean loading) {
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

	/**
	 * Removes one spot through the service, using currentUser. This task changes no list, and its
	 * onPostExecute only redraws and closes the dialog.
	 */
	private class SpotDeleteTask extends AsyncTask<Spot, Void, Void> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A task cancelled at destroy ends here, after the fragment has left its activity.
			if (getActivity() != null) setLoading(false);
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
		protected Void doInBackground(Spot... params) {
			// Only the first argument is used; startSpotDeleteTask always passes exactly one spot.
			Spot spot = params[0];

			// Delete local spot
			spotService.removeLocalSpot(currentUser, spot);
			return null;
		}

		public void setLoading(final boolean loading) {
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

	// SpotServiceListener
	@Override
	public void onSuccessAddSpot() {
	}

	@Override
	public void onSuccessSpots(List<Spot> spots) {
	}

	@Override
	public void onSuccessNearbySpots(List<Spot> spots) {
	}

	@Override
	public void onSuccessUserSpots(final List<Spot> spots) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The list is refilled in place and the adapter notified, then onUpdateGui stops
				// the pull indicator.
				if (SpotOverviewFragment.this.spots != null) {
					SpotOverviewFragment.this.spots.clear();
					SpotOverviewFragment.this.spots.addAll(spots);
					spotsAdapter.notifyDataSetChanged();
				}
				onUpdateGui();
			}
		});
	}

	@Override
	public void onSuccessFavoriteSpots(List<Spot> spots) {
	}

	@Override
	public void onSuccessRemoveSpot() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Only tells the adapter to redraw; the spots list is not touched here.
				spotsAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSuccessContinents(List<Continent> continents) {
	}

	@Override
	public void onSuccessCountries(List<Country> countries) {
	}

	@Override
	public void onFailure(final int errorCode) {
		spotTask.setLoading(false);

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
	 * Posts the pull-indicator stop and a redraw to the UI thread. It is called from both tasks'
	 * onPostExecute and from onSuccessUserSpots.
	 */
	private void onUpdateGui() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				listView.onRefreshComplete();
				spotsAdapter.notifyDataSetChanged();
			}
		});
	}

	// SpotAdapterListener
	@Override
	public void onDeleteSpotClick(Spot spot) {
		// A null spot is ignored. Any other spot starts a delete unless one is still running.
		if (spot != null) {
			startSpotDeleteTask(spot);
		}
	}
}
