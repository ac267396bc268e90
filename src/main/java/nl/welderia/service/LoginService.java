/*
 * Wraps the account-related server calls (login, fetching and saving a user profile, and reading
 * an app version string) and reports every outcome to registered listeners instead of returning a
 * value. Each request method builds a form parameter map, posts it through RestClient, reads the
 * JSON "success" flag, and then calls either a success callback or onFailure with an int code.
 * These codes are either ErrorCodes ordinals or the server's own "ErrorCode" value. Listeners are
 * shared by all methods and are called synchronously on the caller's thread, in registration
 * order. getProfile and editProfile read and change the User object they are given.
 */
package nl.welderia.service;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.welderia.domain.Gender;
import nl.welderia.domain.User;
import nl.welderia.net.RestClient;
import nl.welderia.service.listeners.LoginServiceListener;
import nl.welderia.utils.DateUtils;
import nl.welderia.utils.ErrorCodes;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {

	/**
	 * Registered callbacks, notified in insertion order; an ArrayList, so the same listener added
	 * twice is called twice and remove drops only its first occurrence.
	 */
	List<LoginServiceListener> listeners;

	public LoginService(){
		listeners = new ArrayList<LoginServiceListener>();
	}
	
	// Add a service listener
	public void addListener(LoginServiceListener listener){
		// Null listeners are ignored here, so the notification loops never meet a null entry.
		if(listener != null)
			listeners.add(listener);
	}

	// Remove a service listener
	public void removeListener(LoginServiceListener listener){
		if(listener != null)
			listeners.remove(listener);
	}
	
	/**
	 * Sends the credentials and reports the result. A reply with success "true" gives onSuccess
	 * with a User holding the name and the server's UserId. Any other flag value gives the
	 * server's ErrorCode, and a null reply, an exception or a timeout gives an ErrorCodes ordinal.
	 */
	public void login(String username, String password) {
		Map<String, String> params = new HashMap<String, String>();

		try {
			// Login with user name and password.
			params.put("username", username);
			params.put("password", password);

			JSONObject result = RestClient.formPost("https://kiteapp.example/api/kitesession/login/", params);

			if (result != null) {
				// parseBoolean yields true only for the text "true" (any case), so "1" or "yes"
				// takes the failure branch; a missing "success" key throws JSONException and is
				// reported as JSON_PARSE_ERROR.
				boolean status = Boolean.parseBoolean(result.getString("success"));

				if (status == true) {

					// Call each listener for the success event
					for (LoginServiceListener listener:listeners) {
						// A fresh User is built inside the loop, so each listener gets its own
						// instance. With no listeners, the "Data" array is never read and nothing
						// is reported.
						User user = new User();
						user.setUserName(username);
						user.setUserId(result.getJSONArray("Data").getJSONObject(0).getString("UserId"));
						
						listener.onSuccess(user);
					}

					// Return
					return;
				} else {
					
					// Call each listener for the fail event
					for (LoginServiceListener listener:listeners) {
						// The server's own code is passed through unchanged on the same int
						// channel as the ErrorCodes ordinals used below, so listeners cannot tell
						// the two sources apart by type.
						listener.onFailure(result.getJSONArray("Data").getJSONObject(0).getInt("ErrorCode"));
					}

					return;
				}
			} else {
				
				// Call each listener for the fail event
				for (LoginServiceListener listener:listeners) {
					// Codes are enum ordinals, so reordering the ErrorCodes constants changes the
					// numbers that listeners receive.
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
				
				return;
			}
		} catch(ConnectTimeoutException e){
			// Both timeout types are subclasses of IOException, so these catches must stay ahead
			// of the IOException catch or they become unreachable and the code will not compile.
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		}  catch(SocketTimeoutException e){
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			// Raised when "success", "Data", its first element, or the UserId or ErrorCode field
			// is missing or of the wrong type.
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			// This catch also traps exceptions thrown by a listener's own onSuccess, after which
			// every listener, including ones already told of success, receives SERVER_ERROR.
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		}

	}
	
	/**
	 * Fills the given User in place from the first element of the server's "Data" array, using its
	 * userId, which must be set beforehand. The same object is then handed to onSuccessGetProfile.
	 */
	public void getProfile(User user) {
		Map<String, String> params = new HashMap<String, String>();

		try {

			// Get profile based on user id.
			params.put("userid", user.getUserId());

			JSONObject result = RestClient
					.formPost("http://kiteapp.example/api/user/", params);

			if (result != null) {
				boolean status = Boolean.parseBoolean(result
						.getString("success"));

				if (status == true) {
					// Read the user information from the JSON dictionary
					JSONArray data = result.getJSONArray("Data");
					if (data != null) {
						JSONObject obj = data.getJSONObject(0);
						if (obj != null) {
							// Only keys present in the reply overwrite fields; absent keys leave
							// whatever the User already held.
							if (obj.has("avatorpicname"))
								user.setAvatarPicName(obj
										.getString("avatorpicname"));
							if (obj.has("avatorpictype"))
								user.setAvatarPicType(obj
										.getString("avatorpictype"));
							// Numeric fields arrive as strings; empty text and the literal "null"
							// are skipped, and a value that fails to parse is silently dropped,
							// keeping the previous width.
							if (obj.has("avatorpicwidth")
									&& !obj.getString("avatorpicwidth")
											.equals("")
									&& !obj.getString("avatorpicwidth")
											.equals("null")) {
								try {
									user.setAvatarPicWidth(Integer.parseInt(obj
											.getString("avatorpicwidth")));
								} catch (Exception e) {
								}
							}
							if (obj.has("avatorpicheight")
									&& !obj.getString("avatorpicheight")
											.equals("")
									&& !obj.getString("avatorpicheight")
											.equals("null")) {
								try {
									user.setAvatorPicHeight(Integer
											.parseInt(obj
													.getString("avatorpicheight")));
								} catch (Exception e) {
								}
							}
							// A date that DateUtils cannot parse is swallowed, leaving the earlier
							// birthday in place.
							if (obj.has("birthday")) {
								try {
									user.setBirthday(DateUtils.fromString(obj
											.getString("birthday")));
								} catch (Exception e) {
								}
							}
							if (obj.has("city"))
								user.setCity(obj.getString("city"));
							if (obj.has("countrycode"))
								user.setCountryCode(obj.getString("countrycode"));
							if (obj.has("countrycurrencycode"))
								user.setCountryCurrencyCode(obj
										.getString("countrycurrencycode"));
							if (obj.has("email"))
								user.setEmail(obj.getString("email"));
							if (obj.has("firstname"))
								user.setFirstName(obj.getString("firstname"));
							if (obj.has("lastname"))
								user.setLastName(obj.getString("lastname"));
							if (obj.has("genderid")) {
								try {
									int genderid = obj.getInt("genderid");
									// genderid is 1-based: 1 maps to the first Gender constant, 2
									// to the second. A value of 0, an out-of-range id or a
									// non-integer lands in the catch and sets MALE.
									user.setGender(Gender.values()[genderid - 1]);
								} catch (Exception e) {
									// Default
									user.setGender(Gender.MALE);
								}
							}
							if (obj.has("length")
									&& !obj.getString("length").equals("")
									&& !obj.getString("length").equals("null")) {
								try {
									user.setLength(Double.parseDouble(obj
											.getString("length")));
								} catch (Exception e) {
								}
							}
							if (obj.has("link"))
								user.setLink(obj.getString("link"));
							if (obj.has("signature"))
								user.setSignature(obj.getString("signature"));
							if (obj.has("startsurfingdate")) {
								try {
									user.setStartSurfingDate(DateUtils
											.fromString(obj
													.getString("startsurfingdate")));
								} catch (Exception e) {
								}
							}
							if (obj.has("timezonestring"))
								user.setTimezoneString(obj
										.getString("timezonestring"));
							if (obj.has("weight")
									&& !obj.getString("weight").equals("")
									&& !obj.getString("weight").equals("null")) {
								try {
									user.setWeight(Double.parseDouble(obj
											.getString("weight")));
								} catch (Exception e) {
								}
							}
						}
					}

					// Call each listener for the success event
					for (LoginServiceListener listener:listeners) {
						// Listeners receive the very object passed in, now modified, not a copy.
						listener.onSuccessGetProfile(user);
					}

					// Return
					return;
				} else {
					// Call each listener for the fail event
					for (LoginServiceListener listener:listeners) {
						listener.onFailure(result.getJSONArray("Data").getJSONObject(0).getInt("ErrorCode"));
					}

					return;
				}
			} else {

				// Call each listener for the fail event
				for (LoginServiceListener listener:listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}

				return;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		}

	}

	/**
	 * Posts every editable field of the User and, on success, hands the same object to
	 * onSuccessSaveProfile. A null gender throws NullPointerException, which the final catch
	 * reports as SERVER_ERROR.
	 */
	public void editProfile(User user) {
		Map<String, String> params = new HashMap<String, String>();

		try {
			params.put("userid", user.getUserId());
			params.put("username", user.getUserName());

			// A null or empty password is left out of the request entirely rather than sent as
			// blank.
			if (user.getPassword() != null && user.getPassword().length() > 0)
				params.put("password", user.getPassword());

			params.put("email", user.getEmail());

			params.put("countrycode", user.getCountryCode());
			params.put("countrycurrencycode", user.getCountryCurrencyCode());
			params.put("firstname", user.getFirstName());
			params.put("lastname", user.getLastName());
			// Inverse of the getProfile mapping: the first Gender constant has ordinal 0 and is
			// sent as "1".
			params.put("genderid", String.format("%s", user.getGender()
					.ordinal() + 1));
			// Locale.US forces a dot decimal separator whatever the device locale is, for example
			// 80.0 is sent as "80.0" and not "80,0".
			params.put("length", String.format(Locale.US, "%.1f", user.getLength()));
			params.put("weight", String.format(Locale.US, "%.1f", user.getWeight()));
			// Several keys differ from the ones getProfile reads ("birthdate" against "birthday",
			// "startedsurfingdate" against "startsurfingdate", "website" against "link"), so
			// renaming one side does not carry over to the other.
			params.put("birthdate", DateUtils.toString(user.getBirthday()));
			params.put("startedsurfingdate",
					DateUtils.toString(user.getStartSurfingDate()));
			params.put("website", user.getLink());
			params.put("city", user.getCity());
			params.put("signature", user.getSignature());

			JSONObject result = RestClient.formPost(
					"https://kiteapp.example/api/user/edit/", params);

			if (result != null) {
				boolean status = Boolean.parseBoolean(result
						.getString("success"));

				if (status == true) {
					// Call each listener for the success event
					for (LoginServiceListener listener:listeners) {
						listener.onSuccessSaveProfile(user);
					}

					// Return
					return;
				} else {
					// Call each listener for the fail event
					for (LoginServiceListener listener:listeners) {
						listener.onFailure(result.getJSONArray("Data").getJSONObject(0).getInt("ErrorCode"));
					}

					return;
				}
			} else {

				// Call each listener for the fail event
				for (LoginServiceListener listener:listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}

				return;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		}  catch(SocketTimeoutException e){
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		}

	}
	
	

	/**
	 * Fetches a plain-text version string with a GET request and passes it to onSuccessAppVersion.
	 * A null or empty reply returns without calling any listener.
	 */
	public void getAppVersion() {
		String data = null;
		try {
			data = RestClient.getData("http://203.0.113.10/switch_app/");
			// Remove whitespace if the response ends with a line break
			if (data != null && data.endsWith("\n")) {
			   		// Runs only when the text ends in a newline and then strips every whitespace
			   		// character, internal ones included; "2.1\n" becomes "2.1", while "2 .1"
			   		// without a trailing newline is kept as is.
			   		data = data.replaceAll("\\s","");
			}
 			if(data == null || data.equalsIgnoreCase("")) return;
			
			// Call each listener for the success event
			for (LoginServiceListener listener:listeners) {
				listener.onSuccessAppVersion(data);
			}
		} catch (IOException e) {
			// Call each listener for the fail event
			for (LoginServiceListener listener:listeners) {
				// Only IOException is caught here, so timeouts also map to SERVER_ERROR. Runtime
				// exceptions propagate to the caller, unlike in the other methods.
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
			
			e.printStackTrace();
		}
	}
}
