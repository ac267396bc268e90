/*
 * Forwards kite session check-in and check-out posts, together with the calling Activity, to the
 * shared SocialManager instance, and keeps no state of its own.
 */
package nl.welderia.service;

import android.app.Activity;

import nl.welderia.content.SocialManager;
import nl.welderia.domain.KiteSession;

public class FacebookService {
	
	public void postCheckIn(Activity activity, KiteSession kitesession) {		
		SocialManager.instance().checkinKiteSession(activity, kitesession);
	}
	
	public void postCheckout(Activity activity, KiteSession kitesession) {		
		SocialManager.instance().checkoutKiteSession(activity, kitesession);
	}
}
