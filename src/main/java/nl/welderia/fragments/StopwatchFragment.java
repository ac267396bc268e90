/*
 * Shows a running stopwatch for the user's current kite session and, on a fresh start, sends
 * either a checkin photo upload or a Facebook checkin in the background. When the view is created,
 * the fragment loads the user and the session from the content provider, stamps the session start
 * with the current time, fills the date and spot labels and starts a one-second clock loop on a
 * Handler. Cancel deletes the stored session and related tables and returns to the overview.
 * Checkout stops the clock and the upload and passes the same arguments on to the checkout screen.
 * A photo upload success stores the returned session, posts a Facebook checkin when authorized and
 * shows a toast, while a failure shows an alert.
 */
package nl.welderia.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.SocialManager;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.User;
import nl.welderia.service.FacebookService;
import nl.welderia.service.KiteSessionService;
import nl.welderia.service.listeners.KiteSessionServiceListener;
import nl.welderia.utils.DateUtils;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ImageUtils;
import nl.welderia.utils.ViewUtils;

public class StopwatchFragment extends Fragment implements
		KiteSessionServiceListener {

	/**
	 * Milliseconds between label refreshes, so the duration text changes once per second.
	 */
	private static final int DELAY = 1000;
	// current user
	User currentUser;
	// service references
	FacebookService fbService = new FacebookService();
	/**
	 * The fragment registers itself as a listener of this instance in onViewCreated, and the photo
	 * upload task uploads through this same instance.
	 */
	KiteSessionService kiteSessionService = new KiteSessionService();
	/**
	 * Both task references are kept so start and stop can check their status; a new task is
	 * created only when none exists or the last one has finished.
	 */
	FacebookTask fbTask;
	PhotoUploadTask photoUploadTask;
	ProgressDialog progressDialog;
	// kitesession
	KiteSession kiteSession;
	// selected photo
	Uri photoUri = null;

	// widgets
	TextView dateView;
	TextView durationView;
	TextView spotNameView;
	TextView spotCountryView;
	ImageView stopwatch_sessionactivity;

	// timer tracking
	private long mStartTime = 0;
	/**
	 * Milliseconds since mStartTime, recomputed on each tick; mStartTime stays 0 until the first
	 * start, and startStopwatch uses that to avoid restarting the clock.
	 */
	private long mDuration = 0;
	/**
	 * A Handler built with no arguments binds to the looper of the constructing thread, and the
	 * tick runnable always runs there.
	 */
	private Handler mClockHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null root the layout is inflated without a parent, so it is not attached here;
		// the caller adds it.
		View view = inflater.inflate(R.layout.stopwatch, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Views, listener and stopwatch are set up on every creation of the view, a restored one
		// too. The upload or Facebook task starts only on a fresh start, not again on a restore.
			Bundle bundle = getArguments();

			dateView = (TextView) getView().findViewById(
					R.id.stopwatch_sessiondate);
			durationView = (TextView) getView().findViewById(
					R.id.stopwatch_sessionduration);
			spotNameView = (TextView) getView().findViewById(
					R.id.stopwatch_sessionspotname);
			spotCountryView = (TextView) getView().findViewById(
					R.id.stopwatch_sessionspotcountrycode);

			// add this fragment as listener to kite session events
			kiteSessionService.addListener(this);

			// create a typeface
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/digital-7.ttf");
			dateView.setTypeface(font);
			durationView.setTypeface(font);
			spotNameView.setTypeface(font);
			spotCountryView.setTypeface(font);

			// initialize variables
			try {
				// loadFromRepository must run first, because updateGui and the tasks started below
				// read kiteSession; an exception thrown here skips the remaining steps, so the
				// clock may not start.
				loadFromRepository();
				updateGui();
				startStopwatch();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// disable the checkin tab
			((Button) getActivity().findViewById(R.id.checkinnavbar))
					.setEnabled(false);

			// The cancel button is looked up in the activity's layout, not in this fragment's view
			// like the checkout button below.
			Button cancelBtn = (Button) getActivity().findViewById(
					R.id.cancelbutton);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// purge the db
					purgeKitesession();

					// return to nowoverview
					WelderiaBaseActivity activity = (WelderiaBaseActivity) getActivity();
					activity.switchContent(new NowOverviewFragment());
				}
			});

			// Checkout stops the clock and the photo upload but not the Facebook task, and hands
			// the unchanged argument bundle, including any BITMAP entry, to CheckOutFragment.
			Button checkoutBtn = (Button) getView().findViewById(
					R.id.addbutton);
			checkoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// switch to checkout screen
					try {
						// stop timer
						stopStopwatch();
						// cancel the photo upload task
						stopPhotoUploadTask();

						// fetch the activity
						WelderiaBaseActivity activity = (WelderiaBaseActivity) getActivity();
						// create checkout fragment
						CheckOutFragment checkOutFragment = new CheckOutFragment();
						// pass the arguments
						checkOutFragment.setArguments(bundle);
						// switch content
						activity.switchContent(checkOutFragment);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			stopwatch_sessionactivity = (ImageView) getView().findViewById(
					R.id.stopwatch_sessionactivity);

			// check if bundle contains a picture
			if (savedInstanceState == null) {
			if (bundle != null) {
				if (bundle.containsKey("BITMAP")) {
					// The BITMAP entry holds a URI string, not image data; the upload task reads
					// photoUri, and in this branch the Facebook checkin is posted from
					// onSuccessPhotoUpload instead.
					photoUri = Uri.parse(bundle.getString("BITMAP"));

					// start the photo upload
					startUploadPhotoTask();
				} else {
					// Start off facebook process
					startFacebookTask();
				}
			} else {
				// Start off facebook process
				startFacebookTask();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops the clock loop and cancels any unfinished background task before the fragment goes
		// away.
		stopStopwatch();
		stopFacebookTask();
		stopPhotoUploadTask();

		System.gc();
		Runtime.getRuntime().gc();

		super.onDestroy();
	}

	private void updateGui() {
		if (kiteSession != null) {
			// When no session was loaded, the labels keep their layout text; the date shown is the
			// start time set in loadFromRepository.
			dateView.setText(DateUtils.toString(kiteSession.getStartDate()));
			spotNameView.setText(kiteSession.getSpot().getName());
			spotCountryView.setText(String.format("[%s]", kiteSession.getSpot()
					.getCountryCode()));
		}
	}

	/**
	 * Both lookups are managed queries parsed into domain objects; every exception is caught here,
	 * so a failed lookup leaves the fields null or unchanged instead of failing view creation.
	 */
	private void loadFromRepository() {
		try {
			// current user
			currentUser = WelderiaContentProcessor
					.parseUser(getActivity().managedQuery(
							Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI
									.toString()), null, null, null, null));

			// fetch the kitesession from context
			kiteSession = WelderiaContentProcessor.parseKiteSession(
					getActivity(), getActivity().managedQuery(
							Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI
									.toString()), null, null, null, null));

			// The start date is overwritten with the current time on every view creation, a
			// restored one included; a null session throws here, is caught below, and kiteSession
			// stays null.
			kiteSession.setStartDate(Calendar.getInstance());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes with no selection on five tables: boards, favorite spots, kites, kite session and
	 * nearby spots.
	 */
	private void purgeKitesession() {
		// purge the db
		getActivity().getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI
						.toString()), null, null);
		getActivity().getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI
						.toString()), null, null);
		getActivity().getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI.toString()),
				null, null);
		getActivity().getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI
						.toString()), null, null);
		getActivity().getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_NEARBYSPOTS_URI
						.toString()), null, null);
	}

	private void startStopwatch() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the first call starts the clock; removing callbacks before posting keeps at
				// most one tick pending. The first label update comes after DELAY, so the label
				// shows its layout text for the first second.
				if (mStartTime == 0) {
					// Stop the existing thread that updates the current
					// status
					mClockHandler.removeCallbacks(mUpdateTimeTask);
					// Add the delayed message that updates the current
					// status
					mClockHandler.postDelayed(mUpdateTimeTask, DELAY);
					// Get the time the stopwatch was started
					mStartTime = System.currentTimeMillis();
				}
			}
		});

	}

	private void stopStopwatch() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stop the existing thread that updates the current
				// status
				mClockHandler.removeCallbacks(mUpdateTimeTask);
			}
		});
	}

	/**
	 * Reposts itself after each run, forming a loop that lasts until stopStopwatch removes it from
	 * the handler.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			updateTimeLabel();

			mClockHandler.postDelayed(mUpdateTimeTask, DELAY);
		}
	};

	/**
	 * For example, with mStartTime at 10,000 and a current time of 75,500, mDuration is 65,500 ms,
	 * which is passed to formatStopwatch.
	 */
	private void updateTimeLabel() {
		// Update the stopwatch label

		mDuration = System.currentTimeMillis() - mStartTime;
		durationView.setText(ViewUtils.formatStopwatch(mDuration));
	}

	// ASYNCTASK CLASSES
	class PhotoUploadTask extends AsyncTask<KiteSession, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(KiteSession... params) {
			// Only the first argument is used; startUploadPhotoTask passes the fragment's
			// kiteSession.
			KiteSession session = params[0];

			if (session != null && photoUri != null) {
				// The photo is shrunk with bounds 1280 and 1024, compressed to JPEG at quality 100
				// into memory, and wrapped as a stream for the upload; errors are printed and
				// swallowed, and the task just ends.
				try {
					// fetch the bitmap from photourl
					Bitmap bitmap = ImageUtils.ShrinkBitmap(getActivity(),
							photoUri, 1280, 1024);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					InputStream in = new ByteArrayInputStream(
							bos.toByteArray());

					// upload the checkin photo for the session
					kiteSessionService.uploadCheckinPhoto(session, in);

					// recycle bitmap
					bitmap.recycle();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return null;
		}

		private void setLoading(boolean loading) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	}

	/**
	 * A new instance is needed because an AsyncTask can be executed only once; the status check
	 * stops a second upload while one is pending or running.
	 */
	void startUploadPhotoTask() {
		// start the async photo upload task
		if (photoUploadTask == null
				|| photoUploadTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			photoUploadTask = new PhotoUploadTask();
			photoUploadTask.execute(kiteSession);
		}
	}

	/**
	 * cancel(true) may interrupt the running thread, and onCancelled then runs instead of
	 * onPostExecute.
	 */
	void stopPhotoUploadTask() {
		// cancel the async photo upload task
		if (photoUploadTask != null
				&& !photoUploadTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			photoUploadTask.cancel(true);
		}
	}

	class FacebookTask extends AsyncTask<KiteSession, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(KiteSession... params) {
			KiteSession session = params[0];

			if (session != null) {
				try {
					// The checkin is posted on the background thread with the activity as context;
					// errors are only printed.
					fbService.postCheckIn(getActivity(), session);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		private void setLoading(boolean loading) {
		}
	}

	void startFacebookTask() {
		// start the async facebook task
		if (fbTask == null
				|| fbTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			fbTask = new FacebookTask();
			fbTask.execute(kiteSession);
		}
	}

	void stopFacebookTask() {
		// cancel the async facebook task
		if (fbTask != null
				&& !fbTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			fbTask.cancel(true);
		}
	}

	// SERVICE LISTENER METHODS
	@Override
	public void onSuccessKiteSessions(List<KiteSession> kiteSessions) {
	}

	@Override
	public void onSuccessCheckIn(final KiteSession kiteSession) {
	}

	@Override
	public void onSuccessPhotoUpload(final KiteSession kiteSession) {
		// Replaces the stored session with the returned one by deleting the kite session rows and
		// then inserting the new row.
		try {
			// store the kite session in the database
			getActivity().getContentResolver().delete(
					Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI
							.toString()), null, null);
			getActivity().getContentResolver().insert(
					Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI
							.toString()),
					WelderiaContentProcessor.parseKiteSession(kiteSession));

			// In the photo branch this is the only place the Facebook checkin is sent, and only
			// when the social manager reports authorization.
			if (SocialManager.instance().isAuthorized(getActivity())) {
				// notify facebook
				fbService.postCheckIn(getActivity(), kiteSession);
			}

			// runOnUiThread shows the toast on the UI thread whichever thread delivers this
			// callback.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(getActivity(), getActivity()
							.getResources().getString(
									R.string.stopwatch_photouploaded),
							Toast.LENGTH_SHORT);
					toast.show();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSuccessCheckOutAndSubmit(KiteSession kiteSession) {
	}

	@Override
	public void onFailure(final int errorCode) {
		// ErrorCode.parse turns the numeric code into message text from the resources, shown in an
		// alert titled "Error" on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// alert
				ViewUtils
						.alertbox(
								getActivity(),
								android.R.drawable.ic_dialog_alert,
								"Error",
								ErrorCode
										.parse(getActivity().getResources(),
												errorCode));
			}
		});
	}

}
