/*
 * Stand-in for the Facebook Android SDK's FacebookError: a small working replacement written for
 * this project. The stand-in Facebook client never raises it.
 */
package com.facebook.android;

/**
 * Message only; the SDK's class also carries an error type and code.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
