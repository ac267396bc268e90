/*
 * Keeps the logged-in User in one instance created when the class loads; callers go through
 * instance() to read or replace it.
 */
package nl.welderia.content;

import nl.welderia.domain.User;

/**
 * Singleton that holds the current user in memory. The users table does the persisting.
 */
public class ProfileManager {

	// Singleton instance
	private static ProfileManager instance = new ProfileManager();
	// Written from more than one thread. Null until a user is set.
	private volatile User currentUser;

	private ProfileManager() {
	}

	public static ProfileManager instance() {
		return instance;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * Stores the given object itself, not a copy; null clears the user.
	 */
	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
}
