/*
 * Wraps one shared Facebook client for the app. It signs the user in, keeps the access token and
 * its expiry in the private WELDERIA preferences, posts check-in and check-out stories to the
 * user's feed, and signs out again. The sharedPreferences field is filled only by login,
 * isAuthorized or the setter, and logout and purgeSharedPreferences do nothing until one of these
 * has run. Once login starts the authorize dialog, the hosting activity must pass its activity
 * result to onActivityResult here so the client can finish authorizing.
 */
package nl.welderia.content;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import nl.welderia.R;
import nl.welderia.domain.KiteSession;

public class SocialManager {

	// Singleton instance
	private static SocialManager instance = new SocialManager();
	private SharedPreferences sharedPreferences;	// Holds persistent storage of the Facebook access token
	Facebook facebook;

	private SocialManager() {
		facebook	= new Facebook("FACEBOOK_APP_ID");
	}


	public static SocialManager instance() {
		return instance;
	}


	public void login(Activity activity) {

		/*******************************
		 * Restore persistent session information if any
		 *******************************/
		sharedPreferences = activity.getSharedPreferences("WELDERIA", 0); // Private mode
		// A missing token or a zero expiry leaves the client's current values untouched instead of
		// overwriting them.
		String access_token = sharedPreferences.getString("fb_access_token", null);
		long expires = sharedPreferences.getLong("fb_access_expires", 0);
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		/*******************************
		 * Log in to Facebook
		 *******************************/
		if (!facebook.isSessionValid()) {
			String[] fb_perms = activity.getResources().getStringArray(R.array.fb_permissions);	 // Gets permission list from resources
			facebook.authorize(activity, fb_perms, new Facebook.DialogListener() {

				@Override
				public void onCancel() {
				}

				@Override
				public void onComplete(Bundle values) {
					// Persist the access token and its expiry
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("fb_access_token", facebook.getAccessToken());
					editor.putLong("fb_access_expires", facebook.getAccessExpires());
					editor.commit();
				}

				@Override
				public void onError(DialogError error) {
					Log.e("WELDERIA", error.getMessage());
				}

				@Override
				public void onFacebookError(FacebookError error) {
					Log.e("WELDERIA", error.getMessage());
				}
			});
		}

	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the activity result so the client can complete the authorize call started in
		// login.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void logout(Activity activity) {

		// Nothing runs, including the Facebook logout, unless the preferences were loaded by
		// login, isAuthorized or the setter.
		if (activity != null && sharedPreferences != null) {
			// Clear shared preferences regarding session
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("fb_access_token");
			editor.remove("fb_access_expires");
			editor.commit();
			// A second commit then also drops the stored post id.
			purgeSharedPreferences();

			try {
				// Failures here are only printed, so the stored token is already gone even when
				// this call throws.
				facebook.logout(activity.getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public boolean isAuthorized(Activity activity) {
		sharedPreferences = activity.getSharedPreferences("WELDERIA", 0); // Private mode
		String access_token = sharedPreferences.getString("fb_access_token", null);
		long expires = sharedPreferences.getLong("fb_access_expires", 0);
		// Only the stored values count: an empty or missing token, or a zero expiry, means not
		// authorized, and the expiry is not compared with the current time. The call also replaces
		// the preferences field.
		return (access_token != null && !access_token.equals("")	&& expires != 0);
	}

	public void checkinKiteSession(Activity activity, KiteSession kitesession) {
		if (kitesession != null) {

			Bundle parameters = new Bundle();
			// Together these five fields make one feed story: text, app name, link, description
			// and picture, each taken from the session or from resources.
			parameters.putString("message", kitesession.getCheckInMessage(activity));
			parameters.putString("name", activity.getResources().getString(R.string.facebookname));
			parameters.putString("link", kitesession.getKiteSessionLink());
			parameters.putString("description", kitesession.getCheckInOverview(activity));
			parameters.putString("picture", kitesession.getCheckinLink());

			try {
				// Failures are printed and not thrown, so callers cannot tell a failed post from a
				// sent one.
				facebook.request("me/feed", parameters, "POST");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void checkoutKiteSession(Activity activity, KiteSession kitesession) {
		if (kitesession != null) {
			// Post the session on a user's facebook wall
			if (kitesession != null) {

				Bundle parameters = new Bundle();
				parameters.putString("message", kitesession.getCheckOutMessage(activity));
				parameters.putString("name", activity.getResources().getString(R.string.facebookname));
				parameters.putString("link", kitesession.getKiteSessionLink());
				parameters.putString("description", kitesession.getCheckOutOverview(activity));
				parameters.putString("picture", kitesession.getCheckoutLink());

				try {
					facebook.request("me/feed", parameters, "POST");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Purge SharedPreferences
			purgeSharedPreferences();
		}
	}


	private void purgeSharedPreferences() {
		// Only the post id key is removed. The token and expiry stay, so the user remains signed
		// in after a check-out.
		if (sharedPreferences != null) {
			// Remove the stored Facebook post id of a kite session
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(WelderiaDatabaseConstants.KEY_KITESESSION_FACEBOOKPOSTID);
			editor.commit();
		}
	}


	/*****************
	 * Getters and setters
	 ******************/
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}


	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
}
