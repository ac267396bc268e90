/*
 * Looks up the message for an error code in the errorCodes string array; 0, negative codes and
 * codes past its end all get entry 0.
 */
package nl.welderia.utils;

import android.content.res.Resources;

import nl.welderia.R;

public class ErrorCode {
	public static String parse(Resources res, int errorcode) {
		 String[] errorcodes = res.getStringArray(R.array.errorCodes);
		 return (errorcode > 0 && errorcode < errorcodes.length ? errorcodes[errorcode] : errorcodes[0]);
	}
}
