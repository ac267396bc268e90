/*
 * Orders spots ascending through the compareTo of getItemId's result; item ids must be non-null.
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.Spot;

public class SpotIdComparator implements Comparator<Spot> {

	// Compare on spot id.
	@Override
	public int compare(Spot lhs, Spot rhs) {
		return lhs.getItemId().compareTo(rhs.getItemId());
	}
}
