/*
 * Runs the two sign-up server calls, a username availability check and account registration, and
 * reports results through registered listeners rather than return values. Both methods post a form
 * map via RestClient, test the JSON "success" flag with Boolean.parseBoolean, and then call a
 * success callback or onFailure with an int code. Listeners are called synchronously in
 * registration order, and null listeners are never stored.
 */
package nl.welderia.service;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.welderia.domain.User;
import nl.welderia.net.RestClient;
import nl.welderia.service.listeners.SignupServiceListener;
import nl.welderia.utils.ErrorCodes;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupService {

	/**
	 * Callbacks shared by both requests; duplicates are allowed and each copy is notified.
	 */
	List<SignupServiceListener> listeners;
	
	public SignupService(){
		listeners = new ArrayList<SignupServiceListener>();
	}
	
	// Add a service listener
	public void addListener(SignupServiceListener listener){
		if(listener != null)
			listeners.add(listener);
	}

	// Remove a service listener
	public void removeListener(SignupServiceListener listener){
		if(listener != null)
			listeners.remove(listener);
	}

	/**
	 * Posts the username and calls onSuccessAvailable when success is "true"; every other flag
	 * value, including a typo such as "True " with a trailing space, gives the fixed failure code
	 * below.
	 */
	public void isUsernameAvailable(String username) {
		Map<String, String> params = new HashMap<String, String>();

		try {
			// Checks if a username is available using a POST request. The result
			// will contain a JSON dictionary
			params.put("username", username);

			JSONObject result = RestClient.formPost("http://kiteapp.example/api/user/checkusername/", params);

			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));

				if (status == true) {

					// Call each listener for the success event
					for (SignupServiceListener listener:listeners) {
						listener.onSuccessAvailable();
					}

					// Return
					return;
				} else {
					// Call each listener for the fail event
					for (SignupServiceListener listener:listeners) {
						// The reply's "Data" payload is not read here, so every unsuccessful check
						// yields this same code whatever the server's reason.
						listener.onFailure(18); // User already exists error code
					}

					return;
				}
			} else {
				// Call each listener for the fail event
				for (SignupServiceListener listener:listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
				
				return;
			}
		} catch(ConnectTimeoutException e){
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		}  catch(SocketTimeoutException e){
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		}
	}

	/**
	 * Registers an account and, on success, gives each listener a new User holding the submitted
	 * username and the UserId from the first "Data" element. A failed registration passes the
	 * server's ErrorCode through.
	 */
	public void signup(String username, String password, String email) {
		Map<String, String> params = new HashMap<String, String>();

		try {
			// Sign up using a POST request
			params.put("username", username);
			params.put("password", password);
			params.put("email", email);

			JSONObject result = RestClient.formPost("https://kiteapp.example/api/user/register/", params);

			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));

				if (status == true) {

					// Call each listener for the success event
					for (SignupServiceListener listener:listeners) {
						// Built per listener, so listeners never share one User instance; a
						// missing UserId throws before the first onSuccess and becomes
						// JSON_PARSE_ERROR.
						User user = new User();
						user.setUserName(username);
						user.setUserId(result.getJSONArray("Data").getJSONObject(0).getString("UserId"));
						
						listener.onSuccess(user);
					}

					// Return
					return;
				} else {
					// Call each listener for the fail event
					for (SignupServiceListener listener:listeners) {
						listener.onFailure(result.getJSONArray("Data").getJSONObject(0).getInt("ErrorCode"));
					}

					return;
				}
			} else {

				// Call each listener for the fail event
				for (SignupServiceListener listener:listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
				
				return;
			}
		} catch(ConnectTimeoutException e){
			// Both timeout exceptions extend IOException, so they must be caught before the
			// IOException catch to get their own codes.
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		}  catch(SocketTimeoutException e){
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			// This also catches exceptions thrown by a listener during notification, which then
			// makes every listener receive SERVER_ERROR.
			e.printStackTrace();

			// Call each listener for the fail event
			for (SignupServiceListener listener:listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		}
	}
}
