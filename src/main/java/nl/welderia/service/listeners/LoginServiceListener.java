/*
 * Callback contract whose success methods receive a User or a version string, and whose failure
 * receives an int code.
 */
package nl.welderia.service.listeners;

import nl.welderia.domain.User;

public interface LoginServiceListener {

	public void onSuccess(User user);
	public void onSuccessGetProfile(User user);
	public void onSuccessSaveProfile(User user);
	
	public void onSuccessAppVersion(String appversion);

	public void onFailure(int errorcode);
}
