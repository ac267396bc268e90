/*
 * Builds the check-in screen, where the user picks a favorite spot, kite, board, activity, photo
 * source and sharing options and then submits them as a kite session. When the view is created it
 * deletes the cached board, kite, spot and session rows, reads the current user and gives that
 * user a location. It then starts EquipmentTask, whose service calls report back through the
 * listener callbacks here. Those callbacks refill the shared lists, sort them, refresh the
 * spinners and write the rows back to the content provider. Spinner listeners store each choice in
 * kiteSession, and the add button validates it and runs CheckInTask, which opens
 * StopwatchFragment.
 */
package nl.welderia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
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
import nl.welderia.domain.GearType;
import nl.welderia.domain.Kite;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;
import nl.welderia.domain.comparator.BoardNameComparator;
import nl.welderia.domain.comparator.KiteNameComparator;
import nl.welderia.domain.comparator.SpotNameComparator;
import nl.welderia.location.LocationProvider;
import nl.welderia.service.EquipmentService;
import nl.welderia.service.FacebookService;
import nl.welderia.service.KiteSessionService;
import nl.welderia.service.SpotService;
import nl.welderia.service.listeners.AlertBoxListener;
import nl.welderia.service.listeners.EquipmentServiceListener;
import nl.welderia.service.listeners.KiteSessionServiceListener;
import nl.welderia.service.listeners.SpotServiceListener;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ErrorCodes;
import nl.welderia.utils.ImageUtils;
import nl.welderia.utils.ViewUtils;

public class CheckInFragment extends Fragment implements EquipmentServiceListener, SpotServiceListener, KiteSessionServiceListener, AlertBoxListener {

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture, so
	 * the two values must differ.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int TAKE_PICTURE = 2;
	
	/**
	 * The start methods check these task references so they do not launch a second copy while one
	 * runs, and onDestroy uses them to cancel the tasks. progressDialog is shared by every
	 * setLoading method, and null means no dialog is showing.
	 */
	EquipmentTask equipmentTask;
	CheckInTask checkinTask;
	ProgressDialog progressDialog;
	
	Spinner favoriteSpotsSpinner;
	Spinner boardsSpinner;
	Spinner kitesSpinner;
	Spinner activitySpinner;
	Spinner cameraSpinner;
	Spinner facebookSpinner;
	Spinner welderiaSpinner;

	/**
	 * The first three adapters wrap the lists declared below, so the callbacks change those lists
	 * in place and then call notifyDataSetChanged. Assigning a new list object to a field would
	 * leave its adapter showing the old one.
	 */
	ArrayAdapter<Spot> favoriteSpotsAdapter;
	ArrayAdapter<Board> boardsAdapter;
	ArrayAdapter<Kite> kitesAdapter;
	ArrayAdapter<CharSequence> activityAdapter;
	ArrayAdapter<CharSequence> cameraAdapter;
	ArrayAdapter<CharSequence> facebookAdapter;
	ArrayAdapter<CharSequence> welderiaAdapter;
	
	SpotNameComparator spotNameComparator = new SpotNameComparator();
	KiteNameComparator kiteNameComparator = new KiteNameComparator();
	BoardNameComparator boardNameComparator = new BoardNameComparator();

	/**
	 * The fragment registers itself as a listener on these services in onViewCreated, and their
	 * results arrive through the onSuccess and onFailure callbacks rather than as return values.
	 */
	EquipmentService  equipmentService = new EquipmentService();
	SpotService spotService = new SpotService();
	KiteSessionService kiteSessionService = new KiteSessionService();
	
	ImageView thumbnailView;

	FacebookTask fbTask;
	FacebookService fbService = new FacebookService();
	
	/**
	 * A spinner position is used directly as an index into these lists, so each list must stay in
	 * the same order as its adapter.
	 */
	List<Board> boards = new ArrayList<Board>();
	List<Kite> kites = new ArrayList<Kite>();
	List<Spot> favoriteSpots =  new ArrayList<Spot>();

	/**
	 * kiteSession collects the selections until check-in, and onDestroy replaces it with a new
	 * one. currentUser is replaced by the user parsed from the provider in onViewCreated.
	 */
	KiteSession kiteSession = new KiteSession();
	User currentUser = new User();
	/**
	 * Set to the capture file when the camera is chosen, or to the picked image when the gallery
	 * returns one. When it is non-null, recycleBitmap recycles the thumbnail and CheckInTask
	 * passes the URI on to StopwatchFragment.
	 */
	private Uri outputFileUri;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // With a null parent, the layout params of the root element are not resolved against the
	    // container.
	    View v = inflater.inflate(R.layout.checkin, null);
	    return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// All setup runs on every creation of the view, a restored one too: service listeners,
		// adapters and buttons.
			spotService.addListener(this);
			equipmentService.addListener(this);
			kiteSessionService.addListener(this);
	
			//Adapters for the boards, kites and favorite spots spinners
			boardsAdapter = new ArrayAdapter<Board>(getActivity(), R.layout.welderia_spinner_singleline, boards);
			kitesAdapter = new ArrayAdapter<Kite>(getActivity(), R.layout.welderia_spinner_singleline, kites);
			favoriteSpotsAdapter = new ArrayAdapter<Spot>(getActivity(), R.layout.welderia_spinner_singleline, favoriteSpots);
			boardsAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			kitesAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			favoriteSpotsAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			
	
			//Notify the adapters
			boardsAdapter.notifyDataSetChanged();
			kitesAdapter.notifyDataSetChanged();
			favoriteSpotsAdapter.notifyDataSetChanged();
			
			
			//Set adapter and listener for the spots spinner
			favoriteSpotsSpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_favspot);
			favoriteSpotsSpinner.setAdapter(favoriteSpotsAdapter);
			favoriteSpotsSpinner.setOnItemSelectedListener(favoriteSpotsListener);
			
			//Set adapter and listener for the kites spinner
			kitesSpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_kites);
			kitesSpinner.setAdapter(kitesAdapter);
			kitesSpinner.setOnItemSelectedListener(kitesListener);
			
			//Set adapter and listener for the boards spinner
			boardsSpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_boards);
			boardsSpinner.setAdapter(boardsAdapter);
			boardsSpinner.setOnItemSelectedListener(boardsListener);
			
			//Set adapter and listener for the activity spinner
			activitySpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_activity);
			// Positions in this array map to activity ids by activityListener, so position 0
			// becomes id 1.
			activityAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.activitiyid, R.layout.welderia_spinner_singleline);
			activityAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			activitySpinner.setAdapter(activityAdapter);
			activitySpinner.setOnItemSelectedListener(activityListener);
			activityAdapter.notifyDataSetChanged();
			
			//Imageview for the thumbnail
			thumbnailView = (ImageView)getView().findViewById(R.id.checkinview_thumbnail);
			
			//Set adapter and listener for the camera spinner
			cameraSpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_camera);
			cameraAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.camera_options, R.layout.welderia_spinner_singleline);
			cameraAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			cameraSpinner.setAdapter(cameraAdapter);
			cameraAdapter.notifyDataSetChanged();
			cameraSpinner.setOnItemSelectedListener(cameraListener);
			
			//Set adapter and listener for the facebook spinner
			facebookSpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_facebook);	
			// The Facebook and gallery spinners use the same share_options array, and both
			// listeners read position 1 as activate and position 2 as disable.
			facebookAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.share_options, R.layout.welderia_spinner_singleline);
			facebookAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			facebookSpinner.setAdapter(facebookAdapter);
			facebookAdapter.notifyDataSetChanged();
			facebookSpinner.setOnItemSelectedListener(facebookListener);
			
			//Set adapter and listener for the welderia spinner
			welderiaSpinner = (Spinner) getView().findViewById(R.id.checkinview_spinner_welderia);	
			welderiaAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.share_options, R.layout.welderia_spinner_singleline);
			welderiaAdapter.setDropDownViewResource(R.layout.welderia_spinner_dropdown);
			welderiaSpinner.setAdapter(welderiaAdapter);
			welderiaAdapter.notifyDataSetChanged();
			welderiaSpinner.setOnItemSelectedListener(welderiaListener);
			
			//Check Facebook authorization
			if(SocialManager.instance().isAuthorized(getActivity())){
				//Activate facebook accordingly
				facebookSpinner.setSelection(1);
			}
			
			try{
				try{
					// The purge has its own catch, so a failed delete does not stop the user
					// lookup and the equipment task.
					purgeKitesession();
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				//Get current user
				Cursor c = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
				currentUser = WelderiaContentProcessor.parseUser(c);
	
				//Try to get location
				try{
					// An exception anywhere in the location setup falls through to the 0,0
					// location in the catch below.
					LocationManager locMan = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					LocationProvider.getInstance().setLocationManager(locMan);
					LocationProvider.getInstance().initialize();
					
					if (LocationProvider.getInstance().isProviderEnabled(LocationManager.GPS_PROVIDER)
							&& LocationProvider.getInstance().getCurrentLocation() != null) {
						setLoading(true);
						
						// Takes the provider's fix; GPS without a fix yet takes the fallback below,
						// as no GPS does, so the UI thread never waits for one. Together with the
						// two fallbacks, currentUser always has a location before the equipment
						// task starts.
						while (currentUser.getLocation()==null){
							currentUser.setLocation(LocationProvider.getInstance().getCurrentLocation());
						}
						
						setLoading(false);
					}
					else {
						//No GPS, No fun!
						Location l = new Location("");
						l.setLatitude(0);
						l.setLongitude(0);
						currentUser.setLocation(l);
					}
				}
				catch(Exception ex){
					//No GPS, No fun!
					Location l = new Location("");
					l.setLatitude(0);
					l.setLongitude(0);
					currentUser.setLocation(l);
				}
				
				//Execute synchronization operation
				startEquipmentTask();
				
			}
			catch(Exception ex){
				// If reading the user fails, the equipment task is skipped, but the buttons below
				// are still wired.
				ex.printStackTrace();
			}
	
			((Button) this.getActivity().findViewById(R.id.checkinnavbar)).setEnabled(false);
			
			Button cancelBtn = (Button)getActivity().findViewById(R.id.cancelbutton);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();
					fca.switchContent(new NowOverviewFragment());
				}
			});
			
			Button checkinBtn = (Button)getActivity().findViewById(R.id.addbutton);
			checkinBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						// Only the spot is required, so the session can be submitted with no kite
						// or board chosen.
						if(validate()){
							// The user is attached at submit time, so the session carries the
							// located currentUser.
							kiteSession.setUser(currentUser);
							startCheckInTask();
						}
						else{
							ViewUtils.alertbox(getActivity(),
									android.R.drawable.ic_dialog_alert, "Error",
									ErrorCode.parse(getActivity().getResources(), ErrorCodes.NO_SPOT_SELECTED.ordinal()));
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
	}
	
	/**
	 * Calls to true show a dialog only when none is open, and any call to false dismisses the
	 * dialog and clears the field. For example, true, true, false shows one dialog and then closes
	 * it. When the fragment is detached, the call returns without doing anything.
	 */
	private void setLoading(final boolean loading){
		if(getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(loading && progressDialog == null){
					progressDialog = ProgressDialog.show(
							getActivity(),
							null,
							getActivity().getResources().getString(R.string.loading),
							true);
				}
				else{
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;					
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Clearing a list also empties the adapter backed by it, and the adapter's clear then
		// notifies its spinner.
		boards.clear();
		boardsAdapter.clear();
		kites.clear();
		kitesAdapter.clear();
		favoriteSpots.clear();
		favoriteSpotsAdapter.clear();
		kiteSession = new KiteSession();
		recycleBitmap();
		stopFacebookTask();
		stopEquipmentTask();
		stopCheckInTask();
		// The cancelled tasks end after the fragment has left its activity, so their dialog
		// closes here.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		
		//Request garbage collection manually
		System.gc();
		Runtime.getRuntime().gc();
		
		super.onDestroy();
	}
	
	/**
	 * Recycling frees the bitmap's pixel memory, so this runs only in onDestroy, after which the
	 * view no longer draws it. Guarded by outputFileUri, which is set whenever a photo was taken
	 * or picked.
	 */
	void recycleBitmap(){
		
		//Clear the bitmap, then recycle
		if(outputFileUri!=null) {
			Drawable drawable = thumbnailView.getDrawable();
			if(drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
				Bitmap bitmap = bitmapDrawable.getBitmap();
				bitmap.recycle();
			}
		}
	}

	/**
	 * The stop call cancels a task that is still running, but a new task starts only when none
	 * exists or the old one has reached FINISHED.
	 */
	void startCheckInTask(){
		stopCheckInTask();
		if(checkinTask == null || checkinTask.getStatus().equals(CheckInTask.Status.FINISHED)){
			checkinTask = new CheckInTask();
			checkinTask.execute(kiteSession);
		}
	}
	
	void stopCheckInTask(){
		if(checkinTask!=null && !checkinTask.getStatus().equals(CheckInTask.Status.FINISHED)){
			checkinTask.cancel(true);
		}		
	}
	
	/**
	 * There is no stop call here, so a call made while a task runs is ignored.
	 */
	void startEquipmentTask(){
		if(equipmentTask == null || equipmentTask.getStatus().equals(EquipmentTask.Status.FINISHED)){
			equipmentTask = new EquipmentTask();
			equipmentTask.execute(currentUser);
		}
	}
	
	void stopEquipmentTask(){
		if(equipmentTask!=null && !equipmentTask.getStatus().equals(EquipmentTask.Status.FINISHED)){
			equipmentTask.cancel(true);
		}		
	}
	
	/**
	 * A login value of true logs in through SocialManager, and false logs out.
	 */
	void startFacebookTask(boolean login){
		if(fbTask == null || fbTask.getStatus().equals(FacebookTask.Status.FINISHED)){
			fbTask = new FacebookTask();
			fbTask.execute(login);
		}		
	}
	
	void stopFacebookTask(){
		if(fbTask!=null && !fbTask.getStatus().equals(FacebookTask.Status.FINISHED)){
			fbTask.cancel(true);
		}		
	}

	/**
	 * Each delete has a null selection and so removes every row of its table. This keeps the rows
	 * that the callbacks save later from being added to stale ones.
	 */
	private void purgeKitesession(){
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()), null, null);
		getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_NEARBYSPOTS_URI.toString()), null, null);
	}

	/**
	 * Returns false only when no spot has been set. A session with a spot and no kite still
	 * passes.
	 */
	private boolean validate(){
		boolean validated = true;
		
		//Check Spot
		if(kiteSession.getSpot()==null){
			validated = false;
		}
		
		return validated;
	}
	
	@Override
	public void onOkResult() {
		
	}

	/**
	 * Stores the session that the service returned in the local provider, and ignores a null
	 * session.
	 */
	@Override
	public void onSuccessCheckIn(KiteSession kiteSession) {
		if(kiteSession!=null){
			try{
				getActivity().getContentResolver().insert(Uri.parse(WelderiaContentProvider.CONTENT_KITESESSION_URI.toString()), WelderiaContentProcessor.parseKiteSession(kiteSession));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

		}	
	}



	@Override
	public void onSuccessCheckOutAndSubmit(KiteSession kiteSession) {
		
	}



	@Override
	public void onSuccessPhotoUpload(KiteSession kiteSession) {
		
	}



	@Override
	public void onSuccessKiteSessions(List<KiteSession> kiteSessions) {
		//Do nothing..
		
	}



	/**
	 * Runs on the thread that called the service, the EquipmentTask worker, so the list changes
	 * are posted to the UI thread. After the sort, selecting position 0 lets favoriteSpotsListener
	 * set the session's spot to the first spot by name.
	 */
	@Override
	public void onSuccessFavoriteSpots(final List<Spot> spots) {
		//Update the UI thread
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// A null list leaves the current spots in place and shows no alert.
				if(spots!=null){
					favoriteSpots.clear();
					favoriteSpots.addAll(spots);
					Collections.sort(favoriteSpots, spotNameComparator);
					favoriteSpotsAdapter.notifyDataSetChanged();
					favoriteSpotsSpinner.setSelection(0);
					saveFavoriteSpots(spots);
					// The alert shows only when the service returned no spots and GPS is also off.
					if(spots.size()==0 && !LocationProvider.getInstance().isProviderEnabled(LocationManager.GPS_PROVIDER)){
						ViewUtils.alertbox(getActivity(),
								android.R.drawable.ic_dialog_alert, "Spots",
								getResources().getString(R.string.no_spotsorgps));
					}
				}	
			}
		});		
	}



	@Override
	public void onSuccessUserSpots(List<Spot> spots) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessNearbySpots(List<Spot> spots) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessContinents(List<Continent> continents) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessCountries(List<Country> countries) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessSpots(List<Spot> spots) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessAddSpot() {
		//Do nothing..
		
	}



	@Override
	public void onSuccessRemoveSpot() {
		//Do nothing..
		
	}



	/**
	 * The parameters hide the fields of the same names, which is why the fields are reached
	 * through CheckInFragment.this. Each list is sorted by name, and its first entry is selected
	 * so that the session gets a default.
	 */
	@Override
	public void onSuccessEquipment(final List<Board> boards, final List<Kite> kites) {
		//Update boards and kites on the UI thread
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(boards!=null && CheckInFragment.this.boards!=null){
					CheckInFragment.this.boards.clear();
					CheckInFragment.this.boards.addAll(boards);
					Collections.sort(CheckInFragment.this.boards, boardNameComparator);
					CheckInFragment.this.boardsAdapter.notifyDataSetChanged();
					boardsSpinner.setSelection(0);
				}
				if(kites!=null && CheckInFragment.this.kites!=null){
					CheckInFragment.this.kites.clear();
					CheckInFragment.this.kites.addAll(kites);
					Collections.sort(CheckInFragment.this.kites, kiteNameComparator);
					CheckInFragment.this.kitesAdapter.notifyDataSetChanged();
					kitesSpinner.setSelection(0);
				}
				// The rows are saved even if the matching field was null, as long as the service
				// returned a list.
				if(boards!=null)saveBoards(boards);
				if(kites!=null)saveKites(kites);
			}
		});		
	}



	@Override
	public void onSuccessBrands(GearType geartype, List<Brand> brands) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessBrandTypes(List<BrandType> brandtypes) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessBrandTypeYears(List<BrandTypeYear> brandtypeyears) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessBrandTypeYearSizes(
			List<BrandTypeYearSize> brandtypeyearsizes) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessAddGearToUser() {
		//Do nothing..
		
	}



	@Override
	public void onSuccessBoards(List<Board> boards) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessKites(List<Kite> kites) {
		//Do nothing..
		
	}



	@Override
	public void onSuccessRetireEquipment() {
		//Do nothing..
		
	}



	/**
	 * Any service error shows a dialog whose OK button leaves this screen for NowOverviewFragment.
	 */
	@Override
	public void onFailure(final int errorCode) {
        getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        new AlertDialog.Builder(getActivity())
		                .setMessage(ErrorCode.parse(getActivity().getResources(), errorCode))
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .setTitle("Error")
		                .setCancelable(true)
		                .setPositiveButton(android.R.string.ok,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton){
		        						WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();
		        						fca.switchContent(new NowOverviewFragment());
		                            }
		                        }
		                )
		                .show();
			}
		});		
	}

	/**
	 * Position 0 does nothing, so the first selection a spinner reports when it is laid out starts
	 * no Facebook task.
	 */
	private OnItemSelectedListener facebookListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			switch (pos) {
			case 0:
				// Do nothing
				break;
			case 1:
				// Activate Facebook
				startFacebookTask(true);
				break;
			case 2:
				// Disable Facebook
				startFacebookTask(false);
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	
	/**
	 * Position 0 leaves the session's gallery-sharing flag as it was.
	 */
	private OnItemSelectedListener welderiaListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			switch (pos) {
			case 0:
				// Do nothing
				break;
			case 1:
				// Activate Welderia Gallery
				kiteSession.setShareWelderiaGallery(true);
				break;
			case 2:
				// Disable Welderia Gallery
				kiteSession.setShareWelderiaGallery(false);
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	
	/**
	 * Position 1 launches the camera with a fixed output file. Position 2 opens a chooser for any
	 * image type. Both results come back in onActivityResult.
	 */
	private OnItemSelectedListener cameraListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			switch (pos) {
			case 0:
				// Do nothing
				break;
			case 1:
				// Activate Camera
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			    // The file name is fixed, so each capture replaces the previous file.
			    File file = new File(Environment.getExternalStorageDirectory(), "kitesession_checkin.jpg");
			    // This is set before the camera starts so that onActivityResult can read the file
			    // when the camera returns no data.
			    outputFileUri = Uri.fromFile(file);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			    startActivityForResult(intent, TAKE_PICTURE);
				break;
			case 2:
				// Open Gallery
				Intent gallery = new Intent();
		        gallery.setType("image/*");
		        gallery.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(Intent.createChooser(gallery,
		                "Select Picture"), SELECT_PICTURE);
				break;
			default:
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	
	private OnItemSelectedListener favoriteSpotsListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The position indexes favoriteSpots, which matches the adapter's order because the
			// adapter wraps that same list.
			Spot spot = favoriteSpots.get(pos);
			kiteSession.setSpot(spot);			
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}
    };
    
    private OnItemSelectedListener kitesListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			Kite kite = kites.get(pos);
			kiteSession.setKite(kite);			
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}
    };
    
    private OnItemSelectedListener boardsListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			Board board= boards.get(pos);
			kiteSession.setBoard(board);			
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}
    };
    
    private OnItemSelectedListener activityListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Adds 1 to the position, so the first option (position 0) is stored as activity id 1.
			kiteSession.setActivityid(pos+1L);//Activity ids start at 1
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}
    };
	

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or chooser, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {			
                Uri selectedImageUri = data.getData();
                outputFileUri = selectedImageUri;
				Bitmap image;
				try {
					// Scales the image down to fit within 128 by 128 before showing it. Decode
					// errors are printed, and no thumbnail is shown.
					image = ImageUtils.ShrinkBitmap(getActivity(), outputFileUri, 128, 128);
					showThumbnail(image);			
				} catch (Exception e) {
					e.printStackTrace();
				}
				
            } else if (requestCode == TAKE_PICTURE) {
            	
            	// When the camera returns data with a "data" bitmap, that small bitmap is shown as
            	// it is. The scale type and visibility that showThumbnail sets are left unchanged.
            	if (data != null) {
            	    // Thumbnail returned in the intent data
            	    if (data.hasExtra("data")) {
            	        Bitmap thumbnail = (Bitmap)data.getParcelableExtra("data");
            	        if(thumbnail!=null){
            	        	thumbnailView.setImageBitmap(thumbnail);
            	        }
            	    }
                } else {
                    // Image captured and saved to fileUri specified in the Intent
                    if(outputFileUri != null) {
                    	 Log.d("WELDERIA", outputFileUri.toString());
                    	
        				Bitmap image;
        				try {
        					image = ImageUtils.ShrinkBitmap(getActivity(), outputFileUri, 128, 128);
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
     * Posts to the UI thread because it sets the view. FIT_XY stretches the bitmap to fill the
     * view, and the view is made visible in case it was hidden.
     */
    void showThumbnail(final Bitmap image){
    	
        getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
				thumbnailView.setImageBitmap(image);
				thumbnailView.setVisibility(View.VISIBLE);				
			}
		});
    }
	
	/**
	 * Shows the shared dialog, sends the session in the background, then replaces this screen with
	 * StopwatchFragment.
	 */
	class CheckInTask extends AsyncTask<KiteSession, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setLoading(false);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setLoading(false);
			
			//Create Fragment with input data
			Bundle b = new Bundle();
			
			// The "BITMAP" key carries the photo URI as a string and is left out when no photo was
			// chosen.
			if(outputFileUri!=null){
				b.putString("BITMAP", outputFileUri.toString());
			}
			
			// The activity is cast to WelderiaBaseActivity, so this screen must be hosted by that
			// class.
			WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();
			
			StopwatchFragment s = new StopwatchFragment();
			s.setArguments(b);

			fca.switchContent(s);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoading(true);
		}

		@Override
		protected Void doInBackground(KiteSession... params) {
			
			// Exceptions from checkin are only printed, so the task still ends normally and
			// onPostExecute runs.
			KiteSession ks = params[0];
			try{
				kiteSessionService.checkin(ks);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}
		

		/**
		 * Uses the same show-once and dismiss-and-clear logic as the fragment's setLoading, on the
		 * same shared progressDialog field.
		 */
		private void setLoading(final boolean loading){
			if(getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(loading && progressDialog == null){
						progressDialog = ProgressDialog.show(
								getActivity(),
								null,
								getActivity().getResources().getString(R.string.loading),
								true);
					}
					else{
						if(progressDialog!=null){
							progressDialog.dismiss();
						}
						progressDialog = null;					
					}
				}
			});
		}
	}

	private void saveBoards(List<Board> boards){
		for (Board board : boards) {
			try{
				getActivity().getContentResolver().insert(WelderiaContentProvider.CONTENT_BOARDS_URI, WelderiaContentProcessor.parseBoard(board));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}			
		}
	}
	
	private void saveKites(List<Kite> kites){
		for (Kite kite : kites) {
			try{
				getActivity().getContentResolver().insert(WelderiaContentProvider.CONTENT_KITES_URI, WelderiaContentProcessor.parseKite(kite));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}			
		}
	}

	private void saveFavoriteSpots(List<Spot> spots){
		for (Spot spot : spots) {
			try{
				getActivity().getContentResolver().insert(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI, WelderiaContentProcessor.parseSpot(spot));
			}
			catch(Exception ex){
				ex.printStackTrace();
			}			
		}
	}
	
	/**
	 * Loads the user's boards, kites and favorite spots in the background. The results reach this
	 * fragment through its listener callbacks and not through this task.
	 */
	private class EquipmentTask extends AsyncTask<User, Void, Void> {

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
		protected Void doInBackground(User... params) {
			
			User user = params[0];
			equipmentService.getEquipment(user);
			spotService.getFavoriteSpots(user);
			// This posts a dismiss from the worker thread. When onPostExecute dismisses again, it
			// finds the field already null and only clears it.
			setLoading(false);
			return null;
		}
		

		private void setLoading(final boolean loading){
			if(getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(loading && progressDialog == null){
						progressDialog = ProgressDialog.show(
								getActivity(),
								null,
								getActivity().getResources().getString(R.string.loading),
								true);
					}
					else{
						if(progressDialog!=null){
							progressDialog.dismiss();
						}
						progressDialog = null;					
					}
				}
			});
		}
	}
	
	/**
	 * Logs in or out through SocialManager off the UI thread, and shows no progress dialog.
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
			Boolean login = params[0];
			
			if(login){
				SocialManager.instance().login(getActivity());
			}
			else{
				SocialManager.instance().logout(getActivity());
			}
			
			return null;
		}
		

		/**
		 * Left empty, so the calls in onPreExecute, onPostExecute and onCancelled have no effect.
		 */
		public void setLoading(final boolean loading){
		}
	}
}
