/*
 * Lists error kinds by name only; the constants carry no codes, messages or fields.
 */
package nl.welderia.utils;

public enum ErrorCodes {
	UNKNOWN_ERROR,
	SERVER_ERROR,
	SERVER_TIMEOUT_ERROR,
	JSON_PARSE_ERROR,
	AUTHENTICATION_FAILURE,
	NO_FAVORITE_SPOT_ERROR,
	NO_NEARBY_SPOT_ERROR,
	NO_BOARDS_ERROR,
	NO_KITES_ERROR,
	CHECKIN_ERROR,
	CHECKOUT_ERROR,
	SOCKET_TIMEOUT_ERROR,
	BAD_CREDENTIALS,
	NO_SPOT_SELECTED
}
