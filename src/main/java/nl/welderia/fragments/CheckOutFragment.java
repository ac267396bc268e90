/*
 * Runs the check-out screen for a kite session: it reads the user, favorite spots, boards, kites
 * and the stored kite session from the content provider, shows them in spinners, and copies each
 * selection straight into the shared kiteSession object. The check-out button validates that
 * session, then CheckOutTask submits it through KiteSessionService on a worker thread, uploading a
 * photo taken or picked here, and then switches to NowOverviewFragment. This fragment is added as
 * a listener of that service, and its callbacks write the session to the provider and purge cached
 * tables. A camera spinner hands off to the camera or an image picker, and onActivityResult keeps
 * the chosen photo Uri. A second task logs in to or out of SocialManager from the facebook
 * spinner.
 */
package nl.welderia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.SocialManager;
import nl.welderia.domain.Board;
import nl.welderia.domain.Brand;
import nl.welderia.domain.BrandType;
import nl.welderia.domain.BrandTypeYear;
import nl.welderia.domain.BrandTypeYearSize;
import nl.welderia.domain.Continent;
import nl.welderia.domain.Country;
import nl.welderia.domain.Kite;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;
import nl.welderia.domain.comparator.BoardNameComparator;
import nl.welderia.domain.comparator.KiteNameComparator;
import nl.welderia.domain.comparator.SpotNameComparator;
import nl.welderia.service.FacebookService;
import nl.welderia.service.KiteSessionService;
import nl.welderia.service.listeners.AlertBoxListener;
import nl.welderia.service.listeners.EquipmentServiceListener;
import nl.welderia.service.listeners.KiteSessionServiceListener;
import nl.welderia.service.listeners.SpotServiceListener;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ErrorCodes;
import nl.welderia.utils.ImageUtils;
import nl.welderia.utils.ViewUtils;

public class CheckOutFragment extends Fragment implements EquipmentServiceListener, SpotServiceListener, KiteSessionServiceListener, AlertBoxListener {
	/**
	 * Request codes handed to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int TAKE_PICTURE = 2;
	
	SpotNameComparator spotNameComparator = new SpotNameComparator(); 
	KiteNameComparator kiteNameComparator = new KiteNameComparator();
	BoardNameComparator boardNameComparator = new BoardNameComparator();
	KiteSessionService kiteSessionService = new KiteSessionService();
	FacebookService fbService = new FacebookService();
	/**
	 * boards and kites are replaced by loadFromRepository, while favoriteSpots is filled in place
	 * with addAll; the adapters wrap whichever list instance exists when onViewCreated builds
	 * them.
	 */
	List<Board> boards = new ArrayList<Board>();
	List<Kite> kites = new ArrayList<Kite>();
	List<Spot> favoriteSpots = new ArrayList<Spot>();
	/**
	 * Even speeds from 0 up to MAX_SPEED, filled in onViewCreated and shared by both wind speed
	 * spinners through one adapter.
	 */
	List<Long> windspeeds = new ArrayList<Long>();
	/**
	 * The session being checked out; the spinner and rating listeners write into it and
	 * CheckOutTask submits it. The listeners and setUserInterface skip their work when it is null.
	 */
	KiteSession kiteSession = new KiteSession();
	User currentUser = new User();

	/**
	 * photoUri holds the photo Uri passed in the arguments; modPhotoUri holds a photo taken or
	 * picked on this screen, and only modPhotoUri is uploaded at checkout.
	 */
	Uri photoUri = null;
	Uri modPhotoUri = null;
	
	RatingBar ratingBar;
	TextView spotText;
	TextView kiteText;
	TextView boardText;
	TextView activityText;
	TextView weatherText;
	TextView windspeedMinText;
	TextView windspeedMaxText;
	EditText remarktEditText;
	Spinner activitySpinner;
	Spinner weatherSpinner;

	Spinner favoriteSpotsSpinner;
	Spinner boardsSpinner;
	Spinner kitesSpinner;
	Spinner windspeedMinSpinner;
	Spinner windspeedMaxSpinner;
	
	Spinner cameraSpinner;
	Spinner facebookSpinner;
	Spinner welderiaSpinner;
	
	ArrayAdapter<CharSequence> cameraAdapter;
	ArrayAdapter<CharSequence> welderiaAdapter;
	ArrayAdapter<CharSequence> facebookAdapter;
	ArrayAdapter<Spot> favoriteSpotsAdapter;
	ArrayAdapter<CharSequence> activityAdapter;
	ArrayAdapter<CharSequence> weatherAdapter;
	ArrayAdapter<Board> boardsAdapter;
	ArrayAdapter<Kite> kitesAdapter;
	ArrayAdapter<Long> windspeedAdapter;
	ProgressDialog progressDialog;
	ImageView thumbnailView;
	
	/**
	 * Exclusive upper bound for the wind speed list, so the largest entry is 46.
	 */
	private static final int MAX_SPEED = 48;
	
	/**
	 * An AsyncTask instance can execute only once, so the start methods create a new instance for
	 * each run.
	 */
	CheckOutTask checkoutTask;
	FacebookTask fbTask;
	
	/**
	 * The layout is inflated without a parent; the returned view is what getView() returns in
	 * onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.checkout, null);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// All views, adapters and listeners are wired on every creation of the view, a restored
		// one too.
			kiteSessionService.addListener(this);
			
			// Must run before the adapters are created: it reassigns boards and kites, and an
			// adapter built earlier would keep showing the old empty lists.
			loadFromRepository();

			// infotexts
			spotText = (TextView) getView().findViewById(R.id.checkoutview_spot_text);
			kiteText = (TextView) getView().findViewById(R.id.checkoutview_kite_text);
			boardText = (TextView) getView().findViewById(R.id.checkoutview_board_text);
			activityText = (TextView) getView().findViewById(R.id.checkoutview_activity_text);
			weatherText = (TextView) getView().findViewById(R.id.checkoutview_weather_text);
			windspeedMaxText = (TextView) getView().findViewById(R.id.checkoutview_windspeedmax_text);
			windspeedMinText = (TextView) getView().findViewById(R.id.checkoutview_windspeedmin_text);
			remarktEditText = (EditText) getView().findViewById(R.id.checkoutview_edittext_remark);
			
			//setup adapters
			boardsAdapter = new ArrayAdapter<Board>(getActivity(), R.layout.welderia_spinner_singleline, boards);
			// Each adapter wraps the field list itself, so a listener's get(pos) on that list
			// yields the item the spinner shows at that position.
			kitesAdapter = new ArrayAdapter<Kite>(getActivity(), R.layout.welderia_spinner_singleline, kites);
			favoriteSpotsAdapter = new ArrayAdapter<Spot>(getActivity(), R.layout.welderia_spinner_singleline, favoriteSpots);

			boardsAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			kitesAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			favoriteSpotsAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);

			boardsAdapter.notifyDataSetChanged();
			kitesAdapter.notifyDataSetChanged();
			favoriteSpotsAdapter.notifyDataSetChanged();
			
			// spinners
			favoriteSpotsSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_favspot);
			favoriteSpotsSpinner.setAdapter(favoriteSpotsAdapter);
			favoriteSpotsSpinner.setOnItemSelectedListener(favoriteSpotsListener);
			
			kitesSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_kites);
			kitesSpinner.setAdapter(kitesAdapter);
			kitesSpinner.setOnItemSelectedListener(kitesListener);

			boardsSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_boards);
			boardsSpinner.setAdapter(boardsAdapter);
			boardsSpinner.setOnItemSelectedListener(boardsListener);

			activitySpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_activity);
			// The activity spinner's positions are zero-based while activityid is stored as
			// position plus one; setUserInterface reverses that.
			activityAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.activitiyid, R.layout.welderia_spinner_singleline);
			activityAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			activitySpinner.setAdapter(activityAdapter);
			activitySpinner.setOnItemSelectedListener(activityListener);
			activityAdapter.notifyDataSetChanged();
			
			weatherSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_weather);
			weatherAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.weatherid, R.layout.welderia_spinner_singleline);
			weatherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			weatherSpinner.setAdapter(weatherAdapter);
			weatherSpinner.setOnItemSelectedListener(weatherListener);
			weatherAdapter.notifyDataSetChanged();
			
			// Adds 0, 2, 4 and so on up to 46, giving 24 entries; position 5 therefore means a
			// speed of 10.
			for(long i = 0; i < MAX_SPEED; i++) {
				if( i % 2 == 0)
					windspeeds.add(i);			
			}
						
			windspeedAdapter = new ArrayAdapter<Long>(getActivity(), R.layout.welderia_spinner_singleline, windspeeds);
			windspeedAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			
			windspeedMinSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_windspeedmin);
			// Both wind speed spinners share one adapter and list, so the same position means the
			// same speed in either.
			windspeedMinSpinner.setAdapter(windspeedAdapter);
			windspeedMinSpinner.setOnItemSelectedListener(windspeedMinListener);
			windspeedAdapter.notifyDataSetChanged();
			
			windspeedMaxSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_windspeedmax);
			windspeedMaxSpinner.setAdapter(windspeedAdapter);
			windspeedMaxSpinner.setOnItemSelectedListener(windspeedMaxListener);
			windspeedAdapter.notifyDataSetChanged();

			thumbnailView = (ImageView)getView().findViewById(R.id.checkoutview_thumbnail);
			
			facebookSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_facebook);
			facebookAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.share_options, R.layout.welderia_spinner_singleline);
			facebookAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			facebookSpinner.setAdapter(facebookAdapter);
			facebookAdapter.notifyDataSetChanged();
			// When the user is already authorized, position 1 is selected just below;
			// facebookListener maps that position to a login task.
			facebookSpinner.setOnItemSelectedListener(facebookListener);
			
			welderiaSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_welderia);
			welderiaAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.share_options, R.layout.welderia_spinner_singleline);
			welderiaAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			welderiaSpinner.setAdapter(welderiaAdapter);
			welderiaAdapter.notifyDataSetChanged();
			welderiaSpinner.setOnItemSelectedListener(welderiaListener);
			
			ratingBar = (RatingBar) getView().findViewById(R.id.checkoutview_ratingbar_rating);
			// With five stars and a step of 1.0 the bar yields only whole values from 0 to 5,
			// which the rating code casts to long without loss.
			ratingBar.setNumStars(5);
			ratingBar.setStepSize(1.0f);
			ratingBar.setOnRatingBarChangeListener(ratingListener);
			
			cameraSpinner = (Spinner) getView().findViewById(R.id.checkoutview_spinner_camera);
			cameraAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.checkout_camera_options, R.layout.welderia_spinner_singleline);
			cameraAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			cameraSpinner.setAdapter(cameraAdapter);
			cameraAdapter.notifyDataSetChanged();
			cameraSpinner.setOnItemSelectedListener(cameraListener);
			
			if(SocialManager.instance().isAuthorized(getActivity()))
				facebookSpinner.setSelection(1);
			
			// disable checkin navbar button
			Button checkinBtn = (Button)getActivity().findViewById(R.id.checkinnavbar);
			// The check-in button is looked up in the activity's view tree, not in this fragment's
			// view.
			checkinBtn.setEnabled(false);

			Button cancelBtn = (Button)getView().findViewById(R.id.cancelbutton);
			cancelBtn.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {				
					// Leaving by this button writes nothing to the provider; the edits held in
					// kiteSession go with the fragment.
					WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();							
					fca.switchContent(new NowOverviewFragment());
				}
			});
			
			Button checkoutBtn = (Button)getView().findViewById(R.id.addbutton);
			checkoutBtn.setOnClickListener(new View.OnClickListener() {								
				@Override
				public void onClick(View v) {
					// Hiding the keyboard is best effort; a failure is printed and the checkout
					// still proceeds.
					try {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(remarktEditText.getWindowToken(), 0);
					} catch(Exception exx) {
						try {
							exx.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
							return;
						}
					}
					
					try {
						// validate() only requires a spot; with none chosen the user gets the
						// no-spot alert and nothing is submitted.
						if(validate()) {
							// The user loaded from the provider is attached before
							// kiteSession.validate(), so that check runs on the session with its
							// user set.
							kiteSession.setUser(currentUser);
									
							if(kiteSession.validate()) {
								// The rating is read from the bar again because ratingListener
								// fires only on a change, so an untouched bar would otherwise
								// never reach the session.
								kiteSession.setRatingid((long)ratingBar.getRating());
								kiteSession.setRemark(remarktEditText.getText().toString());
								
								// Submission runs off the UI thread; the task shows the progress
								// dialog and moves to the overview when it ends.
								startCheckOutTask();
							} else {
								// alert
								ViewUtils.alertbox(getActivity(), android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getActivity().getResources(), 19));
							}	
						} else {
							// alert
							ViewUtils.alertbox(getActivity(), android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getActivity().getResources(), ErrorCodes.NO_SPOT_SELECTED.ordinal()));
						}										
					} catch(Exception ex) {
						// Any exception in this handler, one from a null kiteSession included, is
						// only printed and no alert is shown.
						ex.printStackTrace();	
					}			
				}
			});

			setUserInterface(getArguments());
	}
	
	
	@Override
	public void onDestroy() {		
		// A cancelled task gets onCancelled instead of onPostExecute, so a stopped CheckOutTask no
		// longer switches to the overview after the fragment is gone.
		stopFacebookTask();
		
		stopCheckOutTask();
		// The cancelled task ends after the fragment has left its activity, so its dialog closes
		// here.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
				
		// The thumbnail's bitmap is recycled only here, once the view will not draw it again.
		recycleBitmap();
		
		System.gc(); 
		Runtime.getRuntime().gc();
		
		super.onDestroy();
	}
	
	/**
	 * Reads five tables through managedQuery, which ties each cursor to the activity's lifecycle.
	 * All reads share one try, so a failure leaves the later fields at their earlier values, such
	 * as empty lists and a fresh KiteSession.
	 */
	private void loadFromRepository() {		
		try {											
			currentUser = WelderiaContentProcessor.parseUser(
				getActivity().managedQuery(
					Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), 
					null, 
					null, 
					null, 
					null
				)
			);			
		
			// Spots are appended to the existing list, so the field and the adapter built later
			// refer to one instance.
			favoriteSpots.addAll(
				WelderiaContentProcessor.parseSpotList(
					getActivity().managedQuery(
						Uri.parse(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI.toString()), 
						null, 
						null, 
						null, 
						null
					)
				)
			);
			
			// Only the spots are sorted by name; boards and kites keep the order the provider
			// returns.
			Collections.sort(favoriteSpots, spotNameComparator);

			// Assigning a new list here instead of adding to the old one is why the adapters must
			// be built after this call.
			boards = WelderiaContentProcessor.parseBoardList (
				getActivity().managedQuery(
					Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI.toString()), 
					null, 
					null,
					null, 
					null
				)
			);					
		
			kites = WelderiaContentProcessor.parseKiteList (
				getActivity().managedQuery(
					Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI.toString()), 
					null, 
					null, 
					null, 
					null
				)
			);

			// The stored session read here supplies the board, kite, activity and spot that
			// setUserInterface preselects.
			kiteSession = WelderiaContentProcessor.parseKiteSession(getActivity(),
				getActivity().managedQuery(
					Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()), 
					null, 
					null, 
					null, 
					null
				)
			);													
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the loaded session into the spinners and shows the photo whose Uri string arrives in
	 * the arguments under BITMAP.
	 */
	private void setUserInterface(Bundle bundle) {
		favoriteSpotsAdapter.notifyDataSetChanged();
		boardsAdapter.notifyDataSetChanged();
		kitesAdapter.notifyDataSetChanged();

		if(kiteSession != null) {
			// indexOf relies on the equals of the domain classes to find the stored board and kite
			// among the loaded lists.
			int boardPosition = boards.indexOf(kiteSession.getBoard());
			boardsSpinner.setSelection(boardPosition);
			
			int kitePosition = kites.indexOf(kiteSession.getKite());
			kitesSpinner.setSelection(kitePosition);

			// Reverses activityListener's mapping: an activityid of 3 selects position 2.
			activitySpinner.setSelection(kiteSession.getActivityid().intValue() - 1);			
			
			// Unlike board and kite, the spot is selected only when found, so a spot missing from
			// the favorites keeps the spinner's default.
			int spotIndex = favoriteSpots.indexOf(kiteSession.getSpot());
			if(spotIndex >= 0)
				favoriteSpotsSpinner.setSelection(spotIndex);			 
		}
		
		// The argument holds a Uri string, not bitmap data; it becomes photoUri, which
		// CheckOutTask compares with modPhotoUri.
		if(bundle != null && bundle.containsKey("BITMAP")) {
			try {
				photoUri = Uri.parse(bundle.getString("BITMAP"));
				// A 128 by 128 bound suffices for the thumbnail; a decoding failure is printed and
				// leaves the thumbnail as it was.
				Bitmap bm = ImageUtils.ShrinkBitmap(getActivity(), photoUri, 128, 128);
				thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbnailView.setImageBitmap(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Frees the pixels of the thumbnail when it holds a BitmapDrawable; any other drawable, or
	 * none, is left alone. The view must not draw that bitmap afterwards.
	 */
	void recycleBitmap() {		
		Drawable drawable = thumbnailView.getDrawable();
		if(drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);
			Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.recycle();
		}		
		
		System.gc(); 
		Runtime.getRuntime().gc();	
	}
	
	/**
	 * Starts a CheckOutTask for the current kiteSession after stopping an unfinished one.
	 */
	void startCheckOutTask() {		
		stopCheckOutTask();
		
		// cancel does not set a task's status to FINISHED until it ends, so when a task was still
		// running this check fails and no new task starts in this call.
		if(checkoutTask == null ||
				checkoutTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			checkoutTask = new CheckOutTask();
			checkoutTask.execute(kiteSession);
		}
	}
	
	/**
	 * Cancels only a task that has not finished; a null or finished task is left as is.
	 */
	void stopCheckOutTask() {			
		if(checkoutTask != null &&
				checkoutTask.getStatus().equals(AsyncTask.Status.FINISHED) == false) {			
			checkoutTask.cancel(true);
		}
	}
	
	/**
	 * Deletes every row of five cached tables, since a null selection matches all rows.
	 */
	private void purgeKitesession() {
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_NEARBYSPOTS_URI.toString()), null, null);
	}	
	
	/**
	 * Submits the session on a worker thread between a progress dialog opened in onPreExecute and
	 * closed in onPostExecute or onCancelled.
	 */
	class CheckOutTask extends AsyncTask<KiteSession, Void, Void> {
		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
			// doInBackground catches every exception, so the screen moves to the overview after a
			// failed submission too.
			gotoNowOverview();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}
		
		@Override
		protected Void doInBackground(KiteSession... params) {
			// The session passed in is the kiteSession field itself, so ks and kiteSession are one
			// object.
			KiteSession ks = params[0];			
			
			try {						
				// This fragment was added as a listener of this service in onViewCreated.
				kiteSessionService.checkoutAndSubmit(ks);				
					
				// A photo is uploaded when one was taken or picked at checkout, with or without a
				// check-in photo. Without an upload, the checkout is posted to Facebook here when
				// authorized. After an upload, onSuccessPhotoUpload does that posting.
				if(modPhotoUri != null && photoUri != modPhotoUri) {
					// The upload copy is sampled down towards 1280 by 1024 by ShrinkBitmap, far
					// larger than the 128 by 128 thumbnail.
					Bitmap bm = ShrinkBitmap(modPhotoUri, 1280, 1024);
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();					
					// JPEG at quality 100 keeps the most detail; the whole encoding sits in memory
					// before it is wrapped as a stream for the upload.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);					
					
					InputStream iss = new ByteArrayInputStream(stream.toByteArray());							
					kiteSessionService.uploadCheckinPhoto(kiteSession, iss);
					
					// The decoded bitmap is needed only for encoding, so it is recycled once its
					// bytes are handed over.
					bm.recycle();
				} else if(SocialManager.instance().isAuthorized(getActivity())) {
					fbService.postCheckout(getActivity(), kiteSession);
				}				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// The Void result carries nothing, so onPostExecute cannot tell success from failure.
			return null;
		}
		
		/**
		 * Opens the dialog for true when none is showing and closes any open dialog otherwise, so
		 * a true call while one is open closes it too. It returns early once the fragment has no
		 * activity.
		 */
		public void setLoading(boolean loading) {
			if(getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(loading && progressDialog == null) {
						progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getResources().getString(R.string.loading), true);
					} else if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	}
	
    /**
     * Position 1 launches the camera and position 2 an image picker; any other position starts
     * nothing. A spinner reports only a change, so picking the option already selected does not
     * fire again.
     */
    private AdapterView.OnItemSelectedListener cameraListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	switch(pos) {
	        	case 1:
	        		// Take Picture
	        		Intent camintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// A fixed file name on external storage, so each new shot overwrites the
					// previous one.
					File photo = new File(Environment.getExternalStorageDirectory(),  "kitesession_checkin.jpg");
					// The Uri is stored before launching because a camera writing to EXTRA_OUTPUT
					// may return no intent, and onActivityResult then reads the photo from this
					// file.
					modPhotoUri = Uri.fromFile(photo);
					camintent.putExtra(MediaStore.EXTRA_OUTPUT, modPhotoUri);
	        		startActivityForResult(camintent, TAKE_PICTURE);
	        		break;
	        	case 2:
        			// Select picture
	        		Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);				
					// The picked Uri arrives in onActivityResult under SELECT_PICTURE.
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	        		break;        	
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    /**
     * Position 1 starts a login task and position 2 a logout task; while a facebook task is
     * unfinished, startFacebookTask drops the request.
     */
    private AdapterView.OnItemSelectedListener facebookListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {        	
        	switch(pos) {        	
        		case 1:
        			startFacebookTask(true);
        			break;
        		case 2:
        			startFacebookTask(false);
        			break;
        		default:
        			break;
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    /**
     * Positions 1 and 2 set the session's gallery sharing flag to true and false; position 0
     * leaves it as it is.
     */
    private AdapterView.OnItemSelectedListener welderiaListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	switch(pos) {        	
        		case 1:
        			if(kiteSession != null) {
        				kiteSession.setShareWelderiaGallery(true);
        			}
        			break;
        		case 2:
        			if(kiteSession != null) {
        				kiteSession.setShareWelderiaGallery(false);
        			}
        			break;
        		default:
        			break;
        	}        	
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    private AdapterView.OnItemSelectedListener favoriteSpotsListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	// The spinner's own text is cleared because the chosen name is shown in spotText
        	// instead; the listeners below repeat this pattern.
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        		
        	if(kiteSession != null) {
        		// pos indexes favoriteSpots directly because the adapter wraps that same list.
        		Spot spot = favoriteSpots.get(pos);
                kiteSession.setSpot(spot);
                spotText.setText(spot.getName());
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    private AdapterView.OnItemSelectedListener kitesListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        		
        	if(kiteSession != null) {
        		// kites is the list the adapter wraps, so pos maps to the kite shown.
        		Kite kite = kites.get(pos);
                kiteSession.setKite(kite);
                kiteText.setText(kite.getName());                
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    private AdapterView.OnItemSelectedListener boardsListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        	
        	if(kiteSession != null) {
        		// boards is the list the adapter wraps, so pos maps to the board shown.
        		Board board = boards.get(pos);
                kiteSession.setBoard(board);
                boardText.setText(board.getName());
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
        
    private AdapterView.OnItemSelectedListener activityListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        	
        	if(kiteSession != null) {
        		// Activity ids are one-based: position 0 is stored as 1.
        		kiteSession.setActivityid((long)(pos+1));                
        		activityText.setText(activityAdapter.getItem(pos));
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    private AdapterView.OnItemSelectedListener weatherListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        	
        	if(kiteSession != null) {
        		// Same one-based mapping as the activity: position 2 stores weatherid 3.
        		kiteSession.setWeatherid((long)(pos+1));                
        		weatherText.setText(weatherAdapter.getItem(pos));
        	}
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    private AdapterView.OnItemSelectedListener windspeedMaxListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        	
        	if(kiteSession != null) {
        		// The stored value is the speed itself, not the position; position 3 stores 6.
        		kiteSession.setWindspeedmax(windspeeds.get(pos));
        		windspeedMaxText.setText(windspeeds.get(pos).toString());
        	}
    	}
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    /**
     * Mirrors windspeedMaxListener for the lower bound, reading the same shared list.
     */
    private AdapterView.OnItemSelectedListener windspeedMinListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	if(view != null) {
        		((TextView)view).setText(null);
        	}
        	
        	if(kiteSession != null) {
        		kiteSession.setWindspeedmin(windspeeds.get(pos));
        		windspeedMinText.setText(windspeeds.get(pos).toString());
        	}
    	}
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
    
    
    /**
     * Casting the float truncates, but with a step of 1.0 the rating is already whole.
     */
    private RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {        	        	
        	if(kiteSession != null) {
        		kiteSession.setRatingid((long)rating);
        	}
        }		
    };
    
	/**
	 * Only the spot is required at this stage; further checks are left to kiteSession.validate().
	 */
	private boolean validate() {
		return (kiteSession.getSpot() != null);
	}

	/**
	 * Runs on the UI thread; both tasks are stopped before the switch so neither acts on the
	 * screen being replaced.
	 */
	public void gotoNowOverview() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopCheckOutTask();
				stopFacebookTask();

				WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();							
				fca.switchContent(new NowOverviewFragment());
			}
		});
	}
	
	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, reads only the size; the second
	 * decodes with a sample size that divides each side. For a 3264 by 2448 image and a 1280 by
	 * 1024 bound the ratios are ceil(2.55) = 3 and ceil(2.39) = 3, so inSampleSize is 3. A missing
	 * file is printed and gives null; other exceptions propagate.
	 */
	Bitmap ShrinkBitmap(Uri uri, int width, int height) throws Exception {		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		
		try {
			// The stream is reopened for the second pass because the first decode consumed it.
			InputStream in = getActivity().getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, bmpFactoryOptions);
			in.close();

			int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
			int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);

			// The larger ratio wins, so the side that overshoots most decides the shrink; an image
			// already within bounds keeps sample size 1.
			if (heightRatio > 1 || widthRatio > 1) {
				if (heightRatio > widthRatio) {
					bmpFactoryOptions.inSampleSize = heightRatio;
				} else {
					bmpFactoryOptions.inSampleSize = widthRatio; 
				}
			} else
				bmpFactoryOptions.inSampleSize = 1;

			bmpFactoryOptions.inJustDecodeBounds = false;
			in = getActivity().getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in,null,bmpFactoryOptions);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception ex) {
			throw ex;
		}
		
		return bitmap;
	}
	
	/**
	 * Only successful results are handled; after a cancelled shot modPhotoUri still holds the file
	 * Uri set before the camera was launched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				// The picked content Uri becomes the photo uploaded at checkout.
				modPhotoUri = data.getData();

				try {
					Bitmap image = ImageUtils.ShrinkBitmap(getActivity(), modPhotoUri, 128, 128);
					showThumbnail(image);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == TAKE_PICTURE) {
				if(data != null) {
					// A camera may return a small preview bitmap in the data extra; it is shown as
					// is, while modPhotoUri still points at the file used for upload.
					if (data.hasExtra("data")) {
						Bitmap thumbnail = (Bitmap) data.getParcelableExtra("data");
						if(thumbnail != null) {
							thumbnailView.setImageBitmap(thumbnail);
						}
					}	
				} else {
					// With no result intent the photo is read from the file named through
					// EXTRA_OUTPUT.
					if(modPhotoUri != null) {
						Log.d("WELDERIA", modPhotoUri.toString());
						
						try {							
							Bitmap image = ImageUtils.ShrinkBitmap(getActivity(), modPhotoUri, 128, 128);
							showThumbnail(image);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Applies the thumbnail on the UI thread and makes the view visible, so it can be called from
	 * any thread.
	 */
	void showThumbnail(final Bitmap image) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbnailView.setImageBitmap(image);
				thumbnailView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onOkResult() {
		
	}
	
	/**
	 * Stores the returned session in the provider, then purges the cached tables in the finally
	 * block whether or not the insert threw.
	 */
	@Override
	public void onSuccessCheckIn(KiteSession session) {
		if(session != null) {
			try {
				try {
					getActivity().getContentResolver().insert(
						Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()),
						WelderiaContentProcessor.parseKiteSession(session)
					);
				} finally {
					purgeKitesession();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onSuccessCheckOutAndSubmit(KiteSession session) {				
		try {
			if(session != null) {											
				// Updates the row addressed by the session's id appended after a slash to the
				// session Uri; the finally block purges the cached tables even for a null session.
				getActivity().getContentResolver().update(Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString() + "/" + session.getKitesessionid()),
						WelderiaContentProcessor.parseKiteSession(session),
						null, 
						null
				);				
				
			} else {
				Log.e("KITESESSIONS", "KiteSession is NULL");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			purgeKitesession();
		}
	}
	
	/**
	 * Replaces the stored session with the uploaded one: the table is emptied first so it ends up
	 * holding just this row.
	 */
	@Override
	public void onSuccessPhotoUpload(KiteSession session) {		
		try {
			// clean table
			getActivity().getContentResolver().delete(
				Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()),
				null,
				null
			);			

			// insert updated session
			getActivity().getContentResolver().insert(
				Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()),
				WelderiaContentProcessor.parseKiteSession(session)
			);			
			
			if(SocialManager.instance().isAuthorized(getActivity()))
				fbService.postCheckout(getActivity(), session);			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * The callbacks of the equipment and spot listeners do nothing on this screen.
	 */
	@Override public void onSuccessEquipment(List<nl.welderia.domain.Board> boards, List<nl.welderia.domain.Kite> kites) {}	
	@Override public void onSuccessKiteSessions(List<KiteSession> list) { }	
	@Override public void onSuccessFavoriteSpots(List<Spot> list) {}
	@Override public void onSuccessUserSpots(List<Spot> list) { }
	@Override public void onSuccessNearbySpots(List<Spot> list) {}
	@Override public void onSuccessContinents(List<Continent> list) { }
	@Override public void onSuccessCountries(List<Country> list) { }
	@Override public void onSuccessSpots(List<Spot> list) { }
	@Override public void onSuccessAddSpot() { }
	@Override public void onSuccessRemoveSpot() { }
	@Override public void onSuccessBrands( nl.welderia.domain.GearType arg0, List<Brand> arg1) {}	
	@Override public void onSuccessBrandTypes(List<BrandType> arg0) {}
	@Override public void onSuccessBrandTypeYears(List<BrandTypeYear> arg0) {}
	@Override public void onSuccessBrandTypeYearSizes(List<BrandTypeYearSize> arg0) {}
	@Override public void onSuccessAddGearToUser() { }
	@Override public void onSuccessBoards( List<nl.welderia.domain.Board> arg0 ) { }	
	@Override public void onSuccessKites( List<Kite> arg0 ) { }
	@Override public void onSuccessRetireEquipment() {}
		
	/**
	 * Shows the error on the UI thread with a message resolved from the code; the OK button only
	 * closes the dialog.
	 */
	@Override 
	public void onFailure(final int errorCode) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
				alertDlg.setMessage(ErrorCode.parse(getActivity().getResources(), errorCode));				
				alertDlg.setIcon(android.R.drawable.ic_dialog_alert);
				alertDlg.setTitle("Error");
				alertDlg.setCancelable(true);

				alertDlg.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}
				);
								
				alertDlg.show();
			}
		});
	}
			
	/**
	 * At most one facebook task runs: a request made while one is unfinished is ignored.
	 */
	void startFacebookTask(boolean login) {		
		if(fbTask == null ||
				fbTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			fbTask = new FacebookTask();
			fbTask.execute(login);
		}
	}
	
	/**
	 * Cancels only a facebook task that has not finished; a null or finished task is left as is.
	 */
	void stopFacebookTask() {
		if(fbTask != null &&
				fbTask.getStatus().equals(AsyncTask.Status.FINISHED) == false) {			
			fbTask.cancel(true);
		}
	}
	
	/**
	 * Logs in or out on a worker thread; its setLoading is empty, so unlike CheckOutTask it shows
	 * no progress dialog.
	 */
	private class FacebookTask extends AsyncTask<Boolean, Void, Void> {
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
		protected Void doInBackground(Boolean... params) {
			// login comes from startFacebookTask's primitive boolean, so it is never null when
			// unboxed below.
			Boolean login = params[0];

			if(login)
				SocialManager.instance().login(getActivity());
			else
				SocialManager.instance().logout(getActivity());
			
			return null;
		}
		
		public void setLoading(boolean loading) {
		}
	}
}
