/*
 * Lets a user pick a spot through three chained spinners (continent, country, spot) and add it
 * locally, then returns to the spot overview. Each spinner choice stores the current selection,
 * resets the levels below to a placeholder, and starts a SpotTask that calls SpotService in the
 * background. The service reports lists back through the listener methods, which insert the
 * placeholder and refill the adapters on the UI thread. Each list keeps its placeholder at index
 * 0, so a spinner position indexes the list directly and position 0 means no choice. Loading shows
 * one shared progress dialog, and onDestroy unregisters from the service and cancels the tasks.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.listeners.SpotAdapterListener;
import nl.welderia.domain.Board;
import nl.welderia.domain.Continent;
import nl.welderia.domain.Country;
import nl.welderia.domain.Kite;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;
import nl.welderia.service.SpotService;
import nl.welderia.service.listeners.SpotServiceListener;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ViewUtils;

public class AddSpotFragment extends Fragment implements SpotServiceListener, SpotAdapterListener {
	/**
	 * Shared by every SpotTask. This fragment registers as its listener in onViewCreated and
	 * unregisters in onDestroy, and loaded lists reach the fragment only through those callbacks.
	 */
	SpotService spotService = new SpotService();
	
	Spinner continentSpinner;
	Spinner countrySpinner;
	Spinner spotSpinner;
	
	Button addBtn;
	Button cancelBtn;
	
	ArrayAdapter<Continent> continentAdapter;
	ArrayAdapter<Country> countryAdapter;
	ArrayAdapter<Spot> spotAdapter;
	
	/**
	 * Backing data for the three spinners. After a load or reset, each list holds its placeholder
	 * at index 0. The onSuccess callbacks replace these list objects with the service's lists, so
	 * an adapter may be backed by a separate list holding the same entries in the same order.
	 */
	List<Continent> continents = new ArrayList<Continent>();
	List<Country> countries = new ArrayList<Country>();
	List<Spot> spots = new ArrayList<Spot>();
	
	/**
	 * Placeholders with id -1, named from string resources. They are the entries at position 0 and
	 * are never stored as a current selection.
	 */
	Continent dummyContinent;
	Country dummyCountry;
	Spot dummySpot;
	
	/**
	 * The user's current choices, where null means nothing chosen. Each is reset to null when its
	 * level is cleared, and validate requires all three.
	 */
	Continent currentContinent;
	Country currentCountry;
	Spot currentSpot;
	
	/**
	 * One slot per command type. startSpotTask fills them and stopAllSpotTask cancels any that
	 * have not finished.
	 */
	SpotTask continentTask;
	SpotTask countryTask;
    SpotTask spotTask;
    SpotTask addSpotTask;
    
	/**
	 * Replaced in onViewCreated by the user parsed from the content provider. It keeps this empty
	 * User only if that query or parse throws.
	 */
	User currentUser = new User();
	ProgressDialog progressDialog;
	
	@Override 
    public void onSaveInstanceState(Bundle savedState) { 
        super.onSaveInstanceState(savedState); 
    } 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.addspot, null);
		
		return v;
	}
	
	/**
	 * Setup runs on every creation, also when restored from saved state (a new instance).
	 */
	@Override 
    public void onViewCreated (View view, Bundle savedInstanceState) {
			try {
				// Reads the stored user through the app's content provider. Any exception is only
				// printed, leaving the previous currentUser in place.
				Cursor c = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
				currentUser = WelderiaContentProcessor.parseUser(c); 			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Registered before any task starts, so the continent load at the end of setup can
			// report back.
			spotService.addListener(this);
			
			// Buttons are looked up in the activity's view tree, not this fragment's view. If one
			// is absent, its handler is simply not attached.
			addBtn = (Button)getActivity().findViewById(R.id.addbutton);
	        if(addBtn != null) {
		        addBtn.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            	// Adds only when user, continent, country and spot are all set. Otherwise
		            	// an alert with the no-spot message is shown.
		            	if(validate()) {
		            		startSpotTask(SpotCommandType.ADDSPOT);
		            	} else {
		    				ViewUtils.alertbox(getActivity(), android.R.drawable.ic_dialog_alert, "Error", getActivity().getResources().getString(R.string.addspot_nospot));
		            	}
		            }
		        });    
	        }
	        
		    cancelBtn = (Button)getActivity().findViewById(R.id.cancelbutton);
		    if(cancelBtn != null) {
		    	cancelBtn.setOnClickListener(new View.OnClickListener(){
		    		@Override
		    		public void onClick(View v) {
		    			// Leaves without adding anything by replacing this screen with the spot
		    			// overview.
		    			WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();
		    	    	fca.switchContent(new SpotOverviewFragment());
		    		}
		    	});
		    }

		    // The placeholders must exist before the clear methods use them. The spinners and
		    // adapters must be set up before the continent load reports back and fills
		    // continentAdapter.
		    this.initDummyValues();
	    	this.initContinentSpinner();
	    	this.initCountrySpinner();
	    	this.initSpotsSpinner();
		    
	    	this.startSpotTask(SpotCommandType.CONTINENT);		    
	}
	
	/**
	 * Selections are stored only for positions above 0 and are nulled whenever a higher level is
	 * reset. So this is true only for a full chain chosen after the latest change.
	 */
	private boolean validate() {
		return (currentUser != null 
				&& currentContinent != null 
				&& currentCountry != null
				&& currentSpot != null);
	}	
	
	/**
	 * Built once per view. The same instances are reinserted at index 0 after every clear or load.
	 */
	private void initDummyValues() {
		dummyContinent = new Continent();
		dummyContinent.setId("-1");
		dummyContinent.setName(getActivity().getResources().getString(R.string.addspot_continent));
		
		dummyCountry = new Country();
		dummyCountry.setId("-1");
		dummyCountry.setName(getActivity().getResources().getString(R.string.addspot_country));
		
		dummySpot = new Spot();
		dummySpot.setItemId(-1L);
		dummySpot.setName(getActivity().getResources().getString(R.string.addspot_spot));		
	}
	
	private void initContinentSpinner() {
	    continentSpinner = (Spinner)getView().findViewById(R.id.addspot_spinner_continents);
	    
	    continentSpinner.setOnItemSelectedListener(null);
	    continentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {       
	            // Position 0 is the placeholder. Choosing it drops the lower levels instead of
	            // loading them; another continent drops them until its countries are chosen.
	            if(position > 0) {
	            	// Example: if the service returned two continents A and B, the list is
	            	// [placeholder, A, B] and position 2 selects B.
	            	currentContinent = continents.get(position);
	            	clearCountries();
	            	clearSpots();
	            	// This listener runs on the UI thread, so runOnUiThread in the clear methods
	            	// and in startSpotTask does its work at once. The lower lists are reset before
	            	// the COUNTRIES command snapshots the currentContinent set above.
	            	startSpotTask(SpotCommandType.COUNTRIES);  	          
	            } else {
	            	clearCountries();
	            	clearSpots();
	            }
	        }
	 
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });  
	    
		// Backed by continents, which is empty until the first load, so the spinner starts with no
		// entries.
		continentAdapter = new ArrayAdapter<Continent>(getActivity(), 
				R.layout.welderia_spinner_singleline, continents);
		
		continentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		continentSpinner.setAdapter(continentAdapter);
		continentAdapter.notifyDataSetChanged();	    	    	    
	}
	
	private void initCountrySpinner() {
	    countrySpinner = (Spinner)getView().findViewById(R.id.addspot_spinner_countries);	    
	    countrySpinner.setOnItemSelectedListener(null);
	    countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {       	            
	            // Position 0 is the placeholder, so choosing it empties only the spot level below,
	            // as another country does until its spots are loaded.
	            if(position > 0) {
	            	currentCountry = countries.get(position);
	            	clearSpots();
	            	// The SPOTS command uses only the user and currentCountry; the continent is
	            	// carried but not passed to the service.
	            	startSpotTask(SpotCommandType.SPOTS);
	            } else {
	            	clearSpots();	
	            }
	        }
	        
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
	    
		countryAdapter = new ArrayAdapter<Country>(getActivity(), 
				R.layout.welderia_spinner_singleline, countries);
		
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
		countryAdapter.notifyDataSetChanged();	    	    	    
	}
	
	private void initSpotsSpinner() {
	    spotSpinner = (Spinner)getView().findViewById(R.id.addspot_spinner_spots);
	    
	    spotSpinner.setOnItemSelectedListener(null);
	    spotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {       
	            // The spot is recorded only for a real entry; the placeholder clears it.
	            if(position > 0) {
	            	// Only this listener sets currentSpot, which the ADDSPOT command sends to the
	            	// service.
	            	currentSpot = spots.get(position);	
	            } else {
	            	currentSpot = null;
	            }
	        }
	 
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) { }
	    });
	    
		spotAdapter = new ArrayAdapter<Spot>(getActivity(), 
				R.layout.welderia_spinner_singleline, spots);
		
		spotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spotSpinner.setAdapter(spotAdapter);
		spotAdapter.notifyDataSetChanged();	    	    	    
	}
	
	/**
	 * Resets the level to just its placeholder. It nulls the selection and empties both the list
	 * and the adapter, which may be backed by a separate list after a load. Then it binds a fresh
	 * adapter over the list and selects position 0.
	 */
	private void clearContinents() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				currentContinent = null;
				continents.clear();
				continentAdapter.clear();
				continents.add(dummyContinent);						
				
				continentAdapter = new ArrayAdapter<Continent>(getActivity(), 
						R.layout.welderia_spinner_singleline, continents);
				
				continentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				continentSpinner.setAdapter(continentAdapter);	
				continentSpinner.setSelection(0);
				continentAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Same reset as clearContinents for the country level. Afterwards currentCountry is null, so
	 * validate fails until a new country is picked.
	 */
	private void clearCountries() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				currentCountry = null;
				countries.clear();
				countryAdapter.clear();
				countries.add(dummyCountry);						
				
				countryAdapter = new ArrayAdapter<Country>(getActivity(), 
						R.layout.welderia_spinner_singleline, countries);
				
				countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				countrySpinner.setAdapter(countryAdapter);
				countrySpinner.setSelection(0);
				countryAdapter.notifyDataSetChanged();
			}
		});		
	}
	
	/**
	 * Same reset for the spot level. Afterwards currentSpot is null, so the add button shows the
	 * no-spot alert.
	 */
	private void clearSpots() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				currentSpot = null;
				spots.clear();
				spotAdapter.clear();
				spots.add(dummySpot);						
				
				spotAdapter = new ArrayAdapter<Spot>(getActivity(), 
						R.layout.welderia_spinner_singleline, spots);
				
				spotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spotSpinner.setAdapter(spotAdapter);	
				spotSpinner.setSelection(0);
				spotAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Unregisters first, so later service callbacks no longer reach this fragment while it is
		// being torn down, then closes the dialog and cancels the running tasks.
		spotService.removeListener(this);
		stopAllSpotTask();
		
		// Empties the lists and notifies the adapters, then resets each level to its placeholder
		// through the clear methods, which go through the activity's UI thread.
		continents.clear();
		countries.clear();
		spots.clear();
		
		if(continentAdapter != null) continentAdapter.notifyDataSetChanged();
		if(countryAdapter != null) countryAdapter.notifyDataSetChanged();
		if(spotAdapter != null) spotAdapter.notifyDataSetChanged();
		
		clearContinents();
		clearCountries();
		clearSpots();
		
		System.gc();
		Runtime.getRuntime().gc();
				
		super.onDestroy();
	}
	
	/**
	 * Selects the service call a SpotTask makes. It also decides what happens after the task ends:
	 * for the three loads the adapters are refreshed, and for ADDSPOT the screen switches to the
	 * overview.
	 */
	public enum SpotCommandType
	{
		CONTINENT,
		COUNTRIES,
		SPOTS,
		ADDSPOT
	}
	
	/**
	 * Snapshot of the user and the three selections, taken when a task is started, so later
	 * spinner changes do not alter a request already in flight.
	 */
	private class SpotCommand
	{

        private SpotCommandType spotCommandType;
        private User currentUser;
        private Continent continent;
        private Country country;
        private Spot spot;

		public SpotCommandType getSpotCommandType() {
			return spotCommandType;
		}
		
		public void setSpotCommandType(SpotCommandType spotCommandType) {
			this.spotCommandType = spotCommandType;
		}

		public User getCurrentUser() {
			return currentUser;
		}

		public void setCurrentUser(User currentUser) {
			this.currentUser = currentUser;
		}

		public Continent getContinent() {
			return continent;
		}

		public void setContinent(Continent continent) {
			this.continent = continent;
		}

		public Country getCountry() {
			return country;
		}

		public void setCountry(Country country) {
			this.country = country;
		}

		public Spot getSpot() {
			return spot;
		}

		public void setSpot(Spot spot) {
			this.spot = spot;
		}				
	}
	
	/**
	 * Runs one SpotCommand. It calls the matching SpotService method off the UI thread and, on
	 * completion, closes the loading dialog and then either refreshes the spinners or moves to the
	 * overview.
	 */
	private class SpotTask extends AsyncTask<SpotCommand, Void, SpotCommand>
	{
		@Override
	    protected void onCancelled() {
	        super.onCancelled();
	        // A task cancelled at destroy ends here, after the fragment has left its activity.
	        if(getActivity() != null) setLoading(false);
	    }
		
		@Override
		protected SpotCommand doInBackground(SpotCommand... commands) {
			// Only the first command is used; startSpotTask always passes exactly one.
			SpotCommand cmd = commands[0];
			
			// No result of these service calls is used here; loaded data comes back through the
			// listener callbacks. The command is returned so onPostExecute knows which follow-up
			// to run.
			switch(cmd.getSpotCommandType()) {
				case CONTINENT:
					spotService.getContinents(cmd.getCurrentUser());
					break;
				case COUNTRIES:
					spotService.getCountries(cmd.getCurrentUser(), cmd.getContinent());
					break;
				case SPOTS:
					spotService.getSpots(cmd.getCurrentUser(), cmd.getCountry());
					break;
				case ADDSPOT:
					spotService.addLocalSpot(cmd.getCurrentUser(), cmd.getSpot());
					break;
			}
			
			return cmd;
		}
		
	   @Override
	    protected void onPostExecute(final SpotCommand result)
	    {
	        super.onPostExecute(result);
	        
	        // The dialog is closed whether or not the call succeeded; failures are reported
	        // separately through onFailure.
	        setLoading(false);
	        
	        if(result != null) {
				switch(result.getSpotCommandType())
				{
					case ADDSPOT:
						onChangeSpotOverviewState();
						break;
					default:
						onUpdateGui();
						break;
				}
	        }
	    }
	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	        setLoading(true);
	    }
	    
	    /**
	     * Shows the indeterminate loading dialog only when none is showing. A false call
	     * dismisses the open dialog and forgets it.
	     */
	    public void setLoading(final boolean loading)
	    {
	        // Goes through the UI thread because it is also called from stopAllSpotTask and
	        // onCancelled. progressDialog belongs to the fragment, so all four tasks share one
	        // dialog and any false call closes it.
	        getActivity().runOnUiThread(new Runnable(){
	            public void run() {
	                if(loading && progressDialog == null) {
	                    progressDialog=ProgressDialog.show(getActivity(), null, getActivity().getResources().getString(R.string.loading), true);
	                } else if(!loading && progressDialog != null) {
	                    progressDialog.dismiss();
	                    progressDialog=null;
	                }
	            }
	        });
	    }
	}
	
	/**
	 * Uses getActivity() directly, so it needs the fragment to be attached.
	 */
	void startSpotTask(final SpotCommandType cmdtype) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				// The command is built on the UI thread, so it captures the selections as they are
				// at that moment. AsyncTask.execute also has to be called on that thread.
				SpotCommand cmd = new SpotCommand();
				cmd.setSpotCommandType(cmdtype);
				cmd.setCurrentUser(currentUser);
				cmd.setContinent(currentContinent);
				cmd.setCountry(currentCountry);
				cmd.setSpot(currentSpot);
		    	
				// An AsyncTask can execute only once, so a new instance replaces a task that is
				// absent or finished. There is one slot per command type; a request while that
				// slot's task still runs is dropped.
				switch(cmdtype) {
					case CONTINENT:
						if(continentTask == null || continentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
							continentTask = new SpotTask();
							continentTask.execute(cmd);
						}
						break;
					case COUNTRIES:
						if(countryTask == null || countryTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
							countryTask = new SpotTask();
							countryTask.execute(cmd);
						}
						break;
					case SPOTS:					
						if(spotTask == null || spotTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
							spotTask = new SpotTask();
							spotTask.execute(cmd);
						}
						break;
					case ADDSPOT:					
						if(addSpotTask == null || addSpotTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
							addSpotTask = new SpotTask();
							addSpotTask.execute(cmd);
						}
						break;					
				}
			}
		});	
	}
	
	/**
	 * For each task that has not finished, this closes the dialog and cancels with interruption. A
	 * task cancelled this way ends in onCancelled instead of onPostExecute.
	 */
	void stopAllSpotTask() {
		if(continentTask != null && !continentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			continentTask.setLoading(false);
			continentTask.cancel(true);
		}
		if(countryTask != null && !countryTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			countryTask.setLoading(false);
			countryTask.cancel(true);
		}
	    if(spotTask != null && !spotTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	    	spotTask.setLoading(false);
	    	spotTask.cancel(true);
	    }
	    
	    if(addSpotTask != null && !addSpotTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	    	addSpotTask.setLoading(false);
	    	addSpotTask.cancel(true);
	    }
	}
	
	private void stopLoading() {
	}
	
	public void onSuccessEquipment(List<Board> boards, List<Kite> kites) {
	}
	
	public void onSuccessBoards(List<Board> boards) {
	}

	public void onSuccessKites(List<Kite> kites) {
	}
	
	@Override
	public void onFailure(final int errorCode) {
		stopLoading();
		
		// Failures may arrive on a task's worker thread, so the alert is built on the UI thread.
		// ErrorCode.parse turns the code into the message, and the OK button only closes the
		// alert.
		getActivity().runOnUiThread(new Runnable(){    
			@Override
			public void run() {
				new AlertDialog.Builder(getActivity())				
				.setMessage(ErrorCode.parse(getActivity().getResources(), errorCode))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Error")
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { }
				})
				.show();
			}
		});
	}	
	
    /**
     * Refreshes all three adapters, whichever level changed. It is called after each load task and
     * by every onSuccess list callback.
     */
    private void onUpdateGui() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
		    	continentAdapter.notifyDataSetChanged();
		        countryAdapter.notifyDataSetChanged();
		        spotAdapter.notifyDataSetChanged(); 
			}
		});
    }
    
    /**
     * Reached only after an ADDSPOT task finishes. Like the cancel button, it replaces this screen
     * with the spot overview.
     */
    private void onChangeSpotOverviewState() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
		    	WelderiaBaseActivity fca = (WelderiaBaseActivity)getActivity();
		    	fca.switchContent(new SpotOverviewFragment());
			}
		});
    }

	@Override
	public void onSuccessFavoriteSpots(List<Spot> spots) {
		
	}

	@Override
	public void onSuccessUserSpots(List<Spot> userSpots) {
		
	}

	@Override
	public void onSuccessNearbySpots(List<Spot> nearbySpots) {
		
	}

	@Override
	public void onSuccessRemoveSpot() {
		
	}

	@Override
	public void onSuccessContinents(final List<Continent> continents) {
		// Null lists are ignored. Otherwise the service's list becomes the fragment's list and
		// gets the placeholder at index 0. Its entries are then copied into the cleared adapter,
		// so adapter positions and list indexes line up.
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				if(continents != null) {
					AddSpotFragment.this.continents = continents;
				    continentAdapter.clear();
				    // Example: a reply of [A, B] becomes [placeholder, A, B], and spinner position
				    // 1 then picks A. The insert changes the service's list in place.
				    AddSpotFragment.this.continents.add(0, dummyContinent);
			        
			        for(Continent c : AddSpotFragment.this.continents) {
			        	continentAdapter.add(c);
			        }     
			        
			        onUpdateGui();
				}
			}
		});
	}

	@Override
	public void onSuccessCountries(final List<Country> countries) {
		// Same steps as onSuccessContinents for the country level, so position 0 stays the
		// placeholder and countries.get(position) matches the spinner.
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				if(countries != null) {
					AddSpotFragment.this.countries = countries;
					countryAdapter.clear();
					AddSpotFragment.this.countries.add(0, dummyCountry);				
					
					for(Country c : AddSpotFragment.this.countries) {
						countryAdapter.add(c);
					}           				
					
			        onUpdateGui();
				}
			}
		});
	}

	@Override
	public void onSuccessSpots(final List<Spot> spots) {
		// Same steps for the spot level, after which the spot listener's spots.get(position)
		// matches the shown entry.
		getActivity().runOnUiThread(new Runnable() {
			public void run() { 
				if(spots != null) {
					AddSpotFragment.this.spots = spots;
					spotAdapter.clear();
					AddSpotFragment.this.spots.add(0, dummySpot);
					
					for(Spot sp : AddSpotFragment.this.spots) {
						spotAdapter.add(sp);
					} 
					
			        onUpdateGui();
				}
			}
		});		
	}

	@Override
	public void onSuccessAddSpot() {
		
	}

	@Override
	public void onDeleteSpotClick(Spot spot) {
		
	}	
}
