/*
 * Callback receiving the spot whose delete control was clicked.
 */
package nl.welderia.content.listeners;

import nl.welderia.domain.Spot;

public interface SpotAdapterListener {
	public void onDeleteSpotClick(Spot spot);
}
