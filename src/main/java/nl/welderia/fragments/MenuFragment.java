/*
 * Side menu of the app: a list whose clicks pick, by position, the fragment the hosting activity
 * shows next. On activity creation it loads the stored user from the users content URI into the
 * ProfileManager singleton and builds the menu adapter from the menuitems string array with that
 * user. One entry starts a logout task that deletes the stored user rows, logs out of the social
 * service, then opens the login screen and finishes the current activity. As login service
 * listener, only profile results do something, updating the current user in place.
 */
package nl.welderia.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import nl.welderia.WelderiaBaseActivity;
import nl.welderia.LoginActivity;
import nl.welderia.R;
import nl.welderia.content.WelderiaContentProcessor;
import nl.welderia.content.WelderiaContentProvider;
import nl.welderia.content.MenuAdapter;
import nl.welderia.content.ProfileManager;
import nl.welderia.content.SocialManager;
import nl.welderia.domain.User;
import nl.welderia.service.LoginService;
import nl.welderia.service.listeners.LoginServiceListener;

public class MenuFragment extends ListFragment implements LoginServiceListener {
	LoginService loginService = new LoginService();
   
	/**
	 * After onActivityCreated this is the same object ProfileManager holds; it stays null when
	 * loading the stored user fails.
	 */
	User currentUser;
	GetProfileTask getProfileTask;
	LogoutTask logoutTask;

    MenuAdapter menuAdapter;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mainmenu, null);
	}		
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        loginService.addListener(this);
        
        try {				        	
        	// Any exception while querying or parsing leaves ProfileManager unchanged and
        	// currentUser null.
        	Cursor cursor = getActivity().managedQuery(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null, null, null);       	
        	ProfileManager.instance().setCurrentUser(WelderiaContentProcessor.parseUser(cursor));
        	currentUser = ProfileManager.instance().getCurrentUser();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        String[] menuItems = getResources().getStringArray(R.array.menuitems);       
        // The user is read again from ProfileManager, so the adapter gets whatever the singleton
        // holds even when the parse above failed.
        menuAdapter = new MenuAdapter(getActivity().getApplicationContext(),ProfileManager.instance().getCurrentUser(), Arrays.asList(menuItems));
        
        setListAdapter(menuAdapter);        
        menuAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Fragment newContent = null;
		// Positions follow the order of the menuitems array; position 6 and any unlisted one fall
		// to default and change nothing, and position 9 logs out instead of switching.
		switch (position) {
			case 0:
				newContent = new EditProfileFragment();
				break;
			case 1:
				//Now
				newContent = new NowOverviewFragment();
				break;
			case 2:
				//Checkin
				newContent = new CheckInFragment();
				break;
			case 3:
				//Gear
				newContent = new GearOverviewFragment();
				break;
			case 4: 
				//Spots
				newContent = new SpotOverviewFragment();
				break;
			case 5: 
				//Sessions
				newContent = new SessionOverviewFragment();
				break;
			case 7:
				newContent = new SettingsFragment();			
				break;
			case 8:
				//open About
				newContent = new AboutFragment();				
				break;
			case 9:
				startLogoutTask();
				break;
			default:
				break;
			}					
		
		if (newContent != null)
			switchFragment(newContent);
	}
	
	private void switchFragment(Fragment fragment) {
		// A click arriving after the fragment has left its activity does nothing.
		if (getActivity() != null) {
			WelderiaBaseActivity activity = (WelderiaBaseActivity)getActivity();
			activity.switchContent(fragment);
		}
	}
	
	private void startLogoutTask() {
		// A click while a logout is still running is ignored.
		if(logoutTask == null || logoutTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			logoutTask = new LogoutTask();
			logoutTask.execute(currentUser);
		}
	}
	
	private void stopLogoutTask() {
		if(logoutTask != null && !logoutTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			logoutTask.cancel(true);
		}
	}
	
	private class LogoutTask extends AsyncTask<User, Void, Void> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// finish removes the menu's activity, so going back from the login screen does not
			// return to it.
			Intent i = new Intent(getActivity(), LoginActivity.class);
			MenuFragment.this.startActivity(i);
			MenuFragment.this.getActivity().finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(User... params) {
			// A null selection deletes every row at the users URI, so no stored user remains for
			// the next start.
			getActivity().getContentResolver().delete(Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI.toString()), null, null);
	    	
	    	//logout from social
			SocialManager.instance().logout(getActivity());
			return null;
		}
	}
	
	
	/* ON SUCCESS & ON FAILURE */
	@Override
	public void onSuccess(User user) {
		
	}

	@Override
	public void onSuccessGetProfile(User user) {
		// Updates the shared user object in place, so ProfileManager and the menu adapter see the
		// new profile too.
		currentUser.updateProfile(user);
	}

	@Override
	public void onSuccessSaveProfile(User user) {
	}

	@Override
	public void onFailure(int errorCode) {
	}
	///ON SUCCESS & ON FAILURE END
	@Override
	public void onDestroyView() {
		// A logout that ends after the fragment has left its activity has no screen to leave.
		stopLogoutTask();
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroyView();
	}

	@Override
	public void onSuccessAppVersion(String version) {
		if(version != null && !version.equals("")) {
			 if(!version.equals("0")) {
			}
		}
	}
	
	/**
	 * Calls getProfile, then reads the avatar URL from currentUser and decodes the downloaded
	 * image into a Bitmap; returns null on a malformed URL or an I/O error.
	 */
	private class GetProfileTask extends AsyncTask<User, Void, Bitmap> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread with the decoded bitmap, which may be null.
			onUpdateGui(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(User... params) {
			loginService.getProfile(params[0]);
			//Fetch user image
			try {
				URL url = new URL(currentUser.getAvatar());
				return BitmapFactory.decodeStream(url.openConnection().getInputStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private void onUpdateGui(final Bitmap bmp) {
			getActivity().runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					if(currentUser.getAvatar() != null && !currentUser.getAvatar().equals("")) {
					}
				}
			});			
		}
	}
}
