/*
 * Stand-in for the Facebook Android SDK's DialogError: a small working replacement written for
 * this project. The stand-in Facebook client never raises it.
 */
package com.facebook.android;

/**
 * Carries only a message, unlike the SDK's DialogError, which also holds an error code and failing
 * URL.
 */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
