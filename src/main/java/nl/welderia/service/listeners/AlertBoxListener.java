/*
 * Callback interface with one no-argument method, onOkResult, and nothing else.
 */
package nl.welderia.service.listeners;

public interface AlertBoxListener {
	public void onOkResult();
}
