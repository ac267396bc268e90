/*
 * Runs a sign-up screen in two background steps: signupAction validates the four fields on the UI
 * thread, then a username-availability task calls the service, and onSuccessAvailable starts a
 * second task that calls signup with username, password and email. The activity registers itself
 * as the service's listener in onCreate, and the listener methods onSuccessAvailable, onSuccess
 * and onFailure are where results arrive. A task object is recreated only when none exists or the
 * last one has finished. Each task shows a progress dialog from onPreExecute until onPostExecute
 * or onCancelled.
 */
package nl.welderia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.ProfileManager;
import nl.welderia.domain.User;
import nl.welderia.service.SignupService;
import nl.welderia.service.listeners.SignupServiceListener;
import nl.welderia.utils.ErrorCode;
import nl.welderia.utils.ErrorCodes;
import nl.welderia.utils.ViewUtils;

/**
 * SignupActivity
 * This class is used by the android system to create and manage a signup screen
 */
public class SignupActivity extends Activity implements SignupServiceListener{
		
	// DATA MODEL
	ProgressDialog progressDialog;
	/**
	 * Kept so that a second tap while a task runs does not start another; an AsyncTask instance
	 * can run only once, so later runs get new instances.
	 */
	WelderiaSignupTask signupTask;
	WelderiaCheckUsernameTask checkUsernameTask;
	EditText usernameText;
	EditText passwordText;
	EditText confirmText;
	EditText emailText;
	
	SignupService signupService = new SignupService();
	
	Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	
	public SignupActivity(){
		super();
	}
	
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
                                        
        setContentView(R.layout.signup);
        usernameText = (EditText) findViewById(R.id.signupview_username);
        passwordText = (EditText) findViewById(R.id.signupview_password);
        confirmText = (EditText) findViewById(R.id.signupview_confirm);
        emailText = (EditText) findViewById(R.id.signupview_email);
		
        // Registers this activity before any task can call the service, so the service's callbacks
        // reach it.
        signupService.addListener(this);
    }
	
	@Override
	protected void onDestroy() {
		// Releases drawables under the root view before the activity is torn down; the two gc
		// calls only request a collection.
		ViewUtils.unbindDrawables(findViewById(R.id.RootView));
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
		
	/*
	 * This listener is called when the button signup is clicked.
	 * All fields are checked now
	 * when everything is ok the availability of the username is checked
	 */
	public void signupAction (View v){
		if (validate()){
			// check username
			startCheckUsernameTask();	
		}				
	}
	
	public void cancelAction(View v){
		finish();
	}
	
	/*
	 * Validates the username, the passwords and the email address
	 */
	public boolean validate(){
		// && stops at the first failing check, so at most one alert is shown per tap and later
		// fields go unchecked; e.g. a bad username hides a wrong password.
		return validateUsername() && validatePasswords() && validateEmail();
	}
	
	public boolean validateUsername(){
		boolean valid = false;
		/*
		 * check if username is empty
		 * check if username has at least 3 characters
		 * Only characters, numbers, underscore and dash are allowed
		 */
		if (usernameText.getText().toString() == null || usernameText.getText().toString().equals("")){
			ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 14));
		} else {
			// Length above 2 means at least three characters: "ab" gets error 22, while "abc" goes
			// on to the character check.
			if (usernameText.getText().length() > 2) {
				if (usernameText.getText().toString().matches("^[a-zA-Z0-9-_]*$")){
					valid = true;
				} else {
					ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 21));					
				}
			} else {
				ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 22));
			}
		}
		
		return valid;
	}
	
	public boolean validateEmail (){
		boolean valid = false;
		// Empty and malformed addresses both report error 17.
		if (emailText.getText().toString()==null || emailText.getText().toString().equals("")){
			ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 17));
		}
		else{
			Matcher m = emailPattern.matcher(emailText.getText().toString());
			
			if (m.find()){
				valid = true;
			} else {
				ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 17));			
			}
		}
		
		return valid;
	}
	
	public boolean validatePasswords(){
		boolean valid = false;
		if (passwordText.getText().toString() ==  null || passwordText.getText().toString().equals("")){
			ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 15));
		} else {
			// Six characters is the minimum: "abc12" gets error 23.
			if (passwordText.getText().length() < 6){
				ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 23));
			} else {
				// An empty confirmation reuses error 15, the empty-password code; a mismatch below
				// gets 16.
				if ( confirmText.getText().toString() ==  null  || confirmText.getText().toString().equals("")){
					ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 15));
				}
				else
				{
					if ( !passwordText.getText().toString().equals(confirmText.getText().toString()) ){
						ViewUtils.alertbox(SignupActivity.this, android.R.drawable.ic_dialog_alert, "Error", ErrorCode.parse(getResources(), 16));
					} else {
						valid = true;
					}
				}
			}
		}
		return valid;
	}
	
	public void startSignupTask(){
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();
		String email = emailText.getText().toString();
		
		
		// A tap while the previous signup is pending or running is ignored rather than queued.
		if (signupTask == null || signupTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			signupTask = new WelderiaSignupTask();
			// The triple is wrapped in an outer array because the task's parameter type is
			// String[]; doInBackground reads it as params[0] in the order username, password,
			// email.
			signupTask.execute(new String[][]{new String[] { username, password, email}});
		}
	}
	
	public void cancelSignupTask(){
		if (signupTask != null && !signupTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			// cancel(true) may interrupt the background call; onCancelled then closes the dialog
			// in place of onPostExecute.
			signupTask.cancel(true);
		}
	}
	
	/**
	 * Stores the user locally before making it current and opening the main screen. finish() keeps
	 * signup out of the back stack. On an exception the trace is printed, the error is shown and
	 * this screen stays open.
	 */
	public void onSuccess(User user){
		// sign in the user
		try {		
			getContentResolver().insert(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), WelderiaContentProcessor.parseUser(user));
			ProfileManager.instance().setCurrentUser(user);	

			//goto base activity
		    Intent intent = new Intent(this, WelderiaBaseActivity.class);
		    startActivity(intent);
		    finish();
		    
		} catch (Exception e) {
			e.printStackTrace();
			// UNKNOWN_ERROR's ordinal serves as the numeric code that onFailure resolves through
			// ErrorCode.parse.
			onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
		}
	}
	
	public void startCheckUsernameTask(){
		String username = usernameText.getText().toString();
		if (checkUsernameTask == null || checkUsernameTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			checkUsernameTask = new WelderiaCheckUsernameTask();
			checkUsernameTask.execute(new String[]{ username});
		}
	}
	
	public void cancelCheckUsernameTask(){
		if (checkUsernameTask != null && !checkUsernameTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			checkUsernameTask.cancel(true);
		}
	}
	
	//when received username is available
	public void onSuccessAvailable(){
		// Signup starts only after the availability check reports success, using the field values
		// read at that moment.
		startSignupTask();
	}
	

	public void onFailure(final int errorCode){
		// Posts the alert to the UI thread, so this callback may be invoked from a background
		// thread.
		runOnUiThread(new Runnable(){
			public void run() {
				ViewUtils.alertbox(SignupActivity.this, 
						android.R.drawable.ic_dialog_alert, 
						"Error", 
						ErrorCode.parse(getResources(), errorCode));
			}
		});
	}	
	
	
	private class WelderiaCheckUsernameTask extends AsyncTask<String, Void, Void>{

		/**
		 * Set on the UI thread in setLoading(true) and dismissed in setLoading(false); each task
		 * instance has its own dialog.
		 */
		ProgressDialog dialog;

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
		protected Void doInBackground(String... params) {
			if (params!=null){				
				try {
					// The answer arrives through the listener callbacks, not a return value; an
					// exception here is only printed, and the dialog still closes with no alert.
					signupService.isUsernameAvailable(params[0]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}			
			return null;
		}
		
		/**
		 * Always creates a dialog of its own, so dismissing it leaves alone the signup task's dialog,
		 * which a signup started from this task's work shows before this task completes.
		 */
		private void setLoading(final boolean loading){
			runOnUiThread(new Runnable() {
				public void run() {
					if (loading){
						dialog = ProgressDialog.show(SignupActivity.this, null, getResources().getString(R.string.signuploading), true);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
		
	}
	
	private class WelderiaSignupTask extends AsyncTask<String[], Void, Void>{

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
		protected Void doInBackground(String[]... params) {
			if (params!=null){
				String[] data = params[0];				
				try {
					// Indexes follow the order packed in startSignupTask; an exception is only
					// printed, so the user sees the dialog close without a message.
					signupService.signup(data[0], data[1], data[2]);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}			
			return null;
		}
		
		private void setLoading(final boolean loading){
			runOnUiThread(new Runnable() {
				public void run() {
					if (loading){
						// Reuses the dialog of an earlier signup, which is dismissed by then,
						// and shows it again.
						if (progressDialog == null){
							progressDialog = ProgressDialog.show(SignupActivity.this, null, getResources().getString(R.string.signuploading), true);
						}
						
						if (progressDialog != null){
							progressDialog.show();
						}
					} else {
						// progressDialog is set by setLoading(true) in onPreExecute, which runs
						// before either onPostExecute or onCancelled.
						progressDialog.dismiss();
					}
				}
			});
		}
		
	}
}
