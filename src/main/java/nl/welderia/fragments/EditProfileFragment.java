/*
 * Lets the signed-in user view and edit their profile. onViewCreated reads the stored user from
 * the content provider into currentUser, wires the buttons, date pickers and spinners, registers
 * the fragment with loginService, and then starts a background load. The date pickers and spinners
 * write into currentUser as the user picks. The edit button copies the text fields into
 * currentUser, checks the required fields and the password pair, and then starts a background
 * save. After either task finishes, the form is refilled from currentUser; the tasks share one
 * loading dialog, and onDestroy unregisters the listener and cancels both tasks.
 */
package nl.welderia.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Locale;

import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.domain.Country;
import nl.welderia.domain.Gender;
import nl.welderia.domain.User;
import nl.welderia.service.LoginService;
import nl.welderia.service.listeners.LoginServiceListener;
import nl.welderia.utils.CountryCurrencyUtils;
import nl.welderia.utils.DateUtils;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ViewUtils;

public class EditProfileFragment extends Fragment implements LoginServiceListener {

	/**
	 * Non-null only while a loading dialog is showing; both tasks' setLoading read and reset it.
	 */
	ProgressDialog progressDialog;
	/**
	 * The profile being edited: null if the content-provider read fails, and replaced when
	 * onSuccessGetProfile delivers a loaded user.
	 */
	User currentUser;
	/**
	 * Kept so that a second load or save is not started while one is pending or running, and so
	 * that onDestroy can cancel them.
	 */
	GetProfileTask getProfileTask;
	SaveProfileTask saveProfileTask;
	LoginService loginService = new LoginService();
	
	EditText firstnameView;
	EditText lastnameView;
	EditText emailView;
	Spinner genderSpinner;
	EditText lengthView;
	EditText weightView;
	EditText linkView;
	EditText signatureView;
	EditText cityView;
	Spinner countrySpinner;
	Spinner currencySpinner;
	EditText passwordView;
	EditText confirmView;

	/**
	 * Reassigned on each click of its date button, so only the latest dialog is held.
	 */
	Dialog mBirthdayDialog;
	Dialog mStartSurfingDialog;
	
	Button addBtn;
	Button cancelBtn;
	Button birthdayBtn;
	Button startsurfingBtn;
	
	@Override
	public void onDestroy() {
		// Late service callbacks and tasks would reach a fragment that has left its activity.
		loginService.removeListener(this);
		stopGetProfileTask();
		stopSaveProfileTask();
		// Both calls only ask for a collection; the runtime may ignore them.
		System.gc();
	    Runtime.getRuntime().gc();
		super.onDestroy();
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null root, the layout's root element gets no parent layout params from the
		// container.
		View v = inflater.inflate(R.layout.editprofile, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setup runs on every creation: a fragment restored from saved state is a new instance,
		// so its views are bound, its listeners set and the profile loaded again.
		
			try {
				// The activity manages this cursor, so it is not closed here. A failed query or
				// parse is only printed and leaves currentUser null, which validate later rejects.
				Cursor c = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);
				currentUser = WelderiaContentProcessor.parseUser(c);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Paired with removeListener in onDestroy; loginService results reach this fragment
			// through the listener methods below.
			loginService.addListener(this);
			
	        final DatePickerDialog.OnDateSetListener birthdayDateSetListener =
	                new DatePickerDialog.OnDateSetListener() {
	                    public void onDateSet(DatePicker view, int year, 
	                                          int monthOfYear, int dayOfMonth) {
	                    	
	                    	Calendar cal = Calendar.getInstance();
	                    	// DatePicker months are 0-based like Calendar's, so March arrives as 2
	                    	// and is stored as Calendar.MARCH; the time of day stays that of the
	                    	// moment of picking.
	                    	cal.set(year, monthOfYear, dayOfMonth);
	                    	if(null != cal) {
	                    		
	                    		currentUser.setBirthday(cal);
	                    		// onDateSet runs on the UI thread, where Activity.runOnUiThread
	                    		// runs the action at once.
	                    		getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
		                    		birthdayBtn.setText(DateUtils.toString(cal));
									}
								});

	                    	}
	                    }
	                };

	                

	        final DatePickerDialog.OnDateSetListener startSurfingDateSetListener =
	                new DatePickerDialog.OnDateSetListener() {
	                    public void onDateSet(DatePicker view, int year, 
	                                          int monthOfYear, int dayOfMonth) {
	                    	
	                    	Calendar cal = Calendar.getInstance();
	                    	cal.set(year, monthOfYear, dayOfMonth);
	                    	if(null != cal) {
	                    		currentUser.setStartSurfingDate(cal);

	                    		getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
		                    		startsurfingBtn.setText(DateUtils.toString(cal));
									}
								});
	                    	}
	                    }
	                };
	                
	                // A view missing from the layout yields null, and then its listener is simply
	                // not set.
	                addBtn = ((Button) getView().findViewById(R.id.editbtn));
	                if(addBtn != null)
	                	addBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								try {
								// A failure here, such as a field missing from the layout, is only
								// printed, and the save continues below.
								InputMethodManager imm = (InputMethodManager) 
										getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(firstnameView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(lastnameView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(lengthView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(weightView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(linkView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(signatureView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(cityView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
								imm.hideSoftInputFromWindow(confirmView.getWindowToken(), 0);
								
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
								
								// The typed email goes into currentUser first, so an email field
								// cleared on screen fails here.
								if( null != currentUser )
									currentUser.setEmail(emailView.getText().toString());
								// validate also needs a userId and userName, which this form does
								// not edit, so they must already be in the stored or loaded
								// profile.
								if( !validate() ) {
									
									ViewUtils.alertbox(getActivity(),
											android.R.drawable.ic_dialog_alert, "Error",
											getActivity().getResources().getString(R.string.editprofile_error_required));
									return;
								}
								
								if( !validatePasswords() ) {
									ViewUtils.alertbox(getActivity(),
											android.R.drawable.ic_dialog_alert, "Error",
												getActivity().getResources().getString(R.string.editprofile_error_password));
									return;
								}
								
								// An empty password field leaves currentUser's password as it was,
								// matching validatePasswords, which passes that case.
								if(passwordView.getText().toString() != null && passwordView.getText().toString().length() > 0) {
									currentUser.setPassword(passwordView.getText().toString());
								}
								currentUser.setCity(cityView.getText().toString());
								currentUser.setFirstName(firstnameView.getText().toString());
								currentUser.setLastName(lastnameView.getText().toString());
								// Length and weight take a dot or a comma as decimal point; a field
								// without a digit (empty) is not set, 0 as in a new profile.
								currentUser.setLength(decimal(lengthView));
								currentUser.setLink(linkView.getText().toString());
								currentUser.setSignature(signatureView.getText().toString());
								currentUser.setWeight(decimal(weightView));
								
								// If a save is still pending or running, this call does nothing
								// and the click is dropped.
								startSaveProfileTask();
							}
						});
	                
	                cancelBtn = ((Button) getView().findViewById(R.id.cancelbutton));
	                if(cancelBtn != null)
	                	cancelBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
							}							
						});
	                
	                birthdayBtn = ((Button) getView().findViewById(R.id.editprofile_birthday));
	                if(birthdayBtn != null)
	                	birthdayBtn.setOnClickListener(new OnClickListener() {
	                		
	                		@Override
	                		public void onClick(View v) {

	                			// The picker opens on the stored date, or on today when none is
	                			// set.
	                			Calendar birthday = null;
	                			if(null != currentUser.getBirthday()) {
	                				birthday = currentUser.getBirthday();
	                			}
	                			else{
	                			 birthday = Calendar.getInstance();
	                			}
	                			// Calendar.MONTH is 0-based, as DatePickerDialog expects, and
	                			// Calendar.DATE is the day of the month.
	                			mBirthdayDialog = new DatePickerDialog(getActivity(),
	                					birthdayDateSetListener,
	                					birthday.get(Calendar.YEAR), 
	                					birthday.get(Calendar.MONTH), 
	                					birthday.get(Calendar.DATE));

	                			mBirthdayDialog.show();
	                		}
	                	});
	                
	                startsurfingBtn = ((Button) getView().findViewById(R.id.editprofile_startsurfingdate));
	                if(startsurfingBtn != null)
	                	startsurfingBtn.setOnClickListener(new OnClickListener() {
	                		
	                		@Override
	                		public void onClick(View v) {
	                			
	                			Calendar startSurfingDate = null;
	                			if(null != currentUser.getStartSurfingDate()) {
	                				startSurfingDate = currentUser.getStartSurfingDate();
	                			}
	                			else{
	                				startSurfingDate = Calendar.getInstance();
	                			}
	                			mStartSurfingDialog = new DatePickerDialog(getActivity(),
	                					startSurfingDateSetListener,
	                					startSurfingDate.get(Calendar.YEAR), 
	                					startSurfingDate.get(Calendar.MONTH), 
	                					startSurfingDate.get(Calendar.DATE));

	                			mStartSurfingDialog.show();
	                		}
	                	});
	                
			// Bound after the click listeners are set up, which is enough because the listeners
			// only read these fields when clicked.
			firstnameView = ((EditText) getView().findViewById(R.id.editprofile_firstname));
			lastnameView = ((EditText) getView().findViewById(R.id.editprofile_lastname));
			emailView = ((EditText) this.getView().findViewById(R.id.editprofile_email));
			genderSpinner = ((Spinner) this.getView().findViewById(R.id.editprofile_gender));
			lengthView = ((EditText) this.getView().findViewById(R.id.editprofile_length));
			weightView = ((EditText) this.getView().findViewById(R.id.editprofile_weight));
			linkView = ((EditText) this.getView().findViewById(R.id.editprofile_link));
			signatureView = ((EditText) this.getView().findViewById(R.id.editprofile_signature));
			cityView = ((EditText) this.getView().findViewById(R.id.editprofile_city));
			passwordView = ((EditText) this.getView().findViewById(R.id.editprofile_password));
			confirmView = ((EditText) this.getView().findViewById(R.id.editprofile_confirm));
			
		    // The adapter is built from Gender.values(), so a spinner position equals the enum
		    // ordinal; both the listener and onUpdateGui rely on this.
		    ArrayAdapter<Gender> genderAdapter = new ArrayAdapter<Gender>(getActivity(), R.layout.welderia_spinner_singleline, Gender.values());
		    genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    genderSpinner.setAdapter(genderAdapter);
		    genderAdapter.notifyDataSetChanged();
		    genderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
					// The position indexes the same values array the adapter was built from.
					currentUser.setGender(Gender.values()[position]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		    });
		    
			countrySpinner = ((Spinner) this.getView().findViewById(R.id.editprofile_country));
			// Must run before getCountries and getCurrencies, which both adapters and their
			// listeners read.
			CountryCurrencyUtils.instance().initialize(getActivity(), R.array.countries_codes, R.array.currencies);
		    ArrayAdapter<Country> countryAdapter = new ArrayAdapter<Country>(getActivity(), R.layout.welderia_spinner_singleline, CountryCurrencyUtils.instance().getCountries());
		    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        countrySpinner.setAdapter(countryAdapter);
		    countryAdapter.notifyDataSetChanged();
		    countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
					// The adapter and this lookup read the same list, so a position maps to the
					// country shown.
					Country c = CountryCurrencyUtils.instance().getCountries().get(position);
					currentUser.setCountryCode(c.getId());
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		    });
			
			// The currency list is held as Country items; their getId is stored as the currency
			// code.
			currencySpinner = ((Spinner) this.getView().findViewById(R.id.editprofile_currency));
		    ArrayAdapter<Country> currencyAdapter = new ArrayAdapter<Country>(getActivity(), R.layout.welderia_spinner_singleline, CountryCurrencyUtils.instance().getCurrencies());
		    currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        currencySpinner.setAdapter(currencyAdapter);
		    currencyAdapter.notifyDataSetChanged();
		    currencySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
					Country c = CountryCurrencyUtils.instance().getCurrencies().get(position);
					currentUser.setCountryCurrencyCode(c.getId());
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
		    });
			
			// Passes currentUser as read from the provider, which may be null if that read failed.
			startGetProfileTask();
	}
	
	/**
	 * True only if currentUser exists with a userId and a non-empty email, country code and user
	 * name. For example, an email of "" fails. The email was just copied from its field by the
	 * edit button.
	 */
	protected boolean validate() {
		
		if (null == currentUser)
			return false;
		
		// check basic requirements
		if(null == currentUser.getUserId()
		|| null == currentUser.getEmail() || currentUser.getEmail().equals("")
		|| null == currentUser.getCountryCode() || currentUser.getCountryCode().equals("")
		|| null == currentUser.getUserName() || currentUser.getUserName().equals("") )
			return false;
		
		return true;
	}
	
	/**
	 * An empty password field means no change and passes. Otherwise the password must equal the
	 * confirm field exactly, so "abc"/"abd" fails while "" with "x" in the confirm field passes.
	 */
	protected boolean validatePasswords() {
		
		if(passwordView.getText().toString() != null && passwordView.getText().toString().length() > 0) {
			return passwordView.getText().toString().equals(confirmView.getText().toString());
		}
		return true;
	}
	
	/**
	 * Starts loading the profile in the background
	 */
	private void startGetProfileTask() {
		// An AsyncTask instance can execute only once, so a finished task is replaced by a new
		// one; while a task is pending or running, the call is a no-op.
		if (getProfileTask == null || getProfileTask.getStatus().equals(Status.FINISHED)) {
			getProfileTask = new GetProfileTask();
			getProfileTask.execute(currentUser);
		}
	}
	
	/**
	 * Stops loading the profile in the background
	 */
	private void stopGetProfileTask() {
		// cancel(true) may interrupt the worker thread, and onCancelled then runs instead of
		// onPostExecute.
		if (getProfileTask != null && !getProfileTask.getStatus().equals(Status.FINISHED))
			getProfileTask.cancel(true);
	}

	/** A field's number, with a dot or a comma as decimal point; 0 for a field without a digit. */
	private static double decimal(EditText field) {
		// "72,5" gives 72.5 and "" gives 0. Text that holds a digit but is still not a number,
		// such as "7kg", makes parseDouble throw NumberFormatException out of the click handler.
		String text = field.getText().toString();
		return text.matches(".*\\d.*") ? Double.parseDouble(text.replace(',', '.')) : 0;
	}

	/**
	 * Starts saving the profile in the background
	 */
	private void startSaveProfileTask() {
		// Same one-at-a-time rule as startGetProfileTask, applied to saves.
		if (saveProfileTask == null || saveProfileTask.getStatus().equals(Status.FINISHED)) {
			saveProfileTask = new SaveProfileTask();
			saveProfileTask.execute(currentUser);
		}
	}
	
	/**
	 * Stops saving the profile in the background
	 */
	private void stopSaveProfileTask() {
		if (saveProfileTask != null && !saveProfileTask.getStatus().equals(Status.FINISHED))
			saveProfileTask.cancel(true);
	}

	@Override
	public void onSuccess(User user) {

	}

	@Override
	public void onFailure(final int errorCode) {		
		// Posting to the UI thread lets the alert show from whatever thread the service reports
		// on. ErrorCode.parse turns the code into message text.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				ViewUtils.alertbox(getActivity(),
									android.R.drawable.ic_dialog_alert, "Error",
									ErrorCode.parse(getActivity().getResources(),errorCode));
			}
		});
	}

	@Override
	public void onSuccessGetProfile(User user) {
		// From here on, the listeners and onUpdateGui work on this new object instead of the one
		// read from the provider.
		this.currentUser = user;
	}

	/**
	 * Fills every field from currentUser on the UI thread, after a load or save finishes.
	 */
	private void onUpdateGui() {
		
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				firstnameView.setText(currentUser.getFirstName());
				lastnameView.setText(currentUser.getLastName());
				emailView.setText(currentUser.getEmail());
				// fixed locale so the value parses back with Double.parseDouble
				lengthView.setText(String.format(Locale.US, "%.1f", currentUser.getLength()));
				weightView.setText(String.format(Locale.US, "%.1f", currentUser.getWeight()));
				linkView.setText(currentUser.getLink());
				signatureView.setText(currentUser.getSignature());
				cityView.setText(currentUser.getCity());
				birthdayBtn.setText(DateUtils.toString(currentUser.getBirthday()));
				startsurfingBtn.setText(DateUtils.toString(currentUser.getStartSurfingDate()));
				// The ordinal indexes the adapter built from Gender.values().
				genderSpinner.setSelection(currentUser.getGender().ordinal());
				int cidx = CountryCurrencyUtils.instance().getCountryPosition(currentUser.getCountryCode());
				// A position of -1 means the code was not found, and the spinner keeps its current
				// selection.
				if(cidx > -1)
					countrySpinner.setSelection(cidx);
				int ccidx = CountryCurrencyUtils.instance().getCurrencyPosition(currentUser.getCountryCurrencyCode());
				if(ccidx > -1)
					currencySpinner.setSelection(ccidx);
			}
		});
	}
	
	@Override
	public void onSuccessSaveProfile(User user) {

	}

	@Override
	public void onSuccessAppVersion(String version) {

	}
	
	/**
	 * onPreExecute shows the dialog, and doInBackground calls getProfile on a worker thread.
	 * onPostExecute then refills the form and hides the dialog. The loaded user arrives through
	 * the listener, not as a result of the task.
	 */
	private class GetProfileTask extends AsyncTask<User, Void, Void> {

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
			// params[0] is the currentUser passed to execute, and may be null.
			loginService.getProfile(params[0]);
			return null;
		}

		/**
		 * Shows the dialog only if none is showing, and otherwise dismisses and clears it. Since
		 * the field is shared with SaveProfileTask, whichever task turns loading off first closes
		 * the dialog for both.
		 */
		public void setLoading(final boolean loading) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (loading && progressDialog == null) {
						progressDialog = ProgressDialog.show(getActivity(),null,getActivity().getResources().getString(R.string.loading),true);
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Same lifecycle as GetProfileTask, but it sends currentUser through editProfile; the form is
	 * then refilled from currentUser.
	 */
	private class SaveProfileTask extends
			AsyncTask<User, Void, Void> {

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
			loginService.editProfile(params[0]);
			return null;
		}

		/**
		 * Same shared-dialog rule as GetProfileTask.setLoading: true shows a dialog only when none
		 * is up, and false dismisses it and resets the field.
		 */
		public void setLoading(final boolean loading) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (loading && progressDialog == null) {
						progressDialog = ProgressDialog.show(getActivity(),null,getActivity().getResources().getString(R.string.loading),true);
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			});
		}
	}
}
