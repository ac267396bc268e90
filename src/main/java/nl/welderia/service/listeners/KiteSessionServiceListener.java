/*
 * Callback contract: three success methods each receive one KiteSession, one receives a list of
 * them, and onFailure receives an int code.
 */
package nl.welderia.service.listeners;

import java.util.List;

import nl.welderia.domain.KiteSession;

public interface KiteSessionServiceListener {

	public void onSuccessCheckIn(KiteSession kitesession);
	public void onSuccessPhotoUpload(KiteSession kitesession);
	public void onSuccessCheckOutAndSubmit(KiteSession kitesession);
	
	public void onSuccessKiteSessions(List<KiteSession> sessions);
	
	public void onFailure(int errorcode);
}
