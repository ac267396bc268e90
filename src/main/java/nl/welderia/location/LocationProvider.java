/*
 * Wraps the one LocationManager the app shares. setLocationManager supplies the manager,
 * initialize registers a do-nothing listener for GPS updates on its own HandlerThread so the GPS
 * stays on, and getCurrentLocation reads whatever fix the system stored last. setLocationManager
 * must be called before initialize and before getCurrentLocation.
 */
package nl.welderia.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

/**
 * Singleton around the device's LocationManager. GPS updates are requested on a background
 * thread, so new fixes keep coming in even while the UI thread is waiting for one.
 */
public class LocationProvider {

	// Singleton instance
	private static LocationProvider instance = new LocationProvider();

	private LocationManager locationManager;
	// The manager the listener is registered with, or null.
	private LocationManager registeredManager;
	private HandlerThread listenerThread;

	// Only keeps the GPS running; every fix it brings becomes the provider's last known location.
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private LocationProvider() {
	}

	public static LocationProvider getInstance() {
		return instance;
	}

	public void setLocationManager(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	/**
	 * Starts GPS updates on the listener thread. Calling it again with the same manager does
	 * nothing; with another manager the updates move to that one.
	 */
	public synchronized void initialize() {
		// Also true when both are null, so calling initialize before any manager is set returns
		// without starting anything.
		if (locationManager == registeredManager)
			return;

		// The thread is created once and reused when the manager changes; this class never quits
		// it.
		if (listenerThread == null) {
			listenerThread = new HandlerThread("LocationProvider");
			listenerThread.start();
		}
		// Deregisters from the old manager first, so the listener is never registered with two
		// managers at once.
		if (registeredManager != null) {
			registeredManager.removeUpdates(listener);
			registeredManager = null;
		}
		// Asks for a fix at most every 1000 ms with no minimum distance; the callbacks run on the
		// listener thread's looper, not on the caller's.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener,
				listenerThread.getLooper());
		registeredManager = locationManager;
	}

	/**
	 * False when no manager has been set.
	 */
	public boolean isProviderEnabled(String provider) {
		return locationManager != null && locationManager.isProviderEnabled(provider);
	}

	/**
	 * Returns the last known GPS fix without waiting, or null when there is none yet.
	 */
	public Location getCurrentLocation() {
		// Throws NullPointerException if setLocationManager has not been called.
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
