/*
 * Stand-in for the Facebook Android SDK's Facebook client: a small working replacement written
 * for this project. It never touches the network: authorize signs in at once with a made-up
 * token, request only logs what would be posted, and logout clears the session.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	private static final String TAG = "Facebook";
	/** Lifetime of a token handed out by authorize: 60 days. */
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private final String mAppId;
	private volatile String mAccessToken;
	private volatile long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/** Expiry in milliseconds since the epoch; 0 means the token never expires. */
	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Signs in at once, without a dialog, and calls listener.onComplete on the calling thread
	 * (which may be a worker thread).
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// activity and permissions are ignored; the SDK uses them to open a sign-in dialog or
		// single sign-on activity.
		long now = System.currentTimeMillis();
		mAccessToken = "standin-" + mAppId + "-" + now;
		mAccessExpires = now + SESSION_LENGTH;
		Log.d(TAG, "authorize: signed in at once");
		// The SDK's Bundle carries access_token and expires_in, but this one is empty, so read the
		// token through getAccessToken.
		listener.onComplete(new Bundle());
	}

	/** authorize finishes at once, so there is no result to handle. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		// Only clears the token and expiry and returns a fixed "true", whereas the SDK's logout
		// also clears web-view cookies and asks the server to end the session.
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	/** Logs the graph path, method and parameters, and returns an empty JSON object. */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(httpMethod).append(' ').append(graphPath);
		if (params != null) {
			for (String key : params.keySet()) {
				sb.append("\n  ").append(key).append('=').append(params.get(key));
			}
		}
		Log.i(TAG, sb.toString());
		return "{}";
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
