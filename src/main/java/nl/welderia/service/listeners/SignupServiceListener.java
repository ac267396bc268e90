/*
 * Callbacks: onSuccess with a User, onSuccessAvailable with no data, onFailure with an int code.
 */
package nl.welderia.service.listeners;

import nl.welderia.domain.User;

public interface SignupServiceListener {

	public void onSuccess(User user);	

	public void onSuccessAvailable();
	
	public void onFailure(int errorcode);
}
