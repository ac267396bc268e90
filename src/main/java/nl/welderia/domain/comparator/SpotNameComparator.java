/*
 * Sorts spots by name in ascending, case-sensitive String order; names must be non-null.
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.Spot;

public class SpotNameComparator implements Comparator<Spot> {

	// Compare on name.
	@Override
	public int compare(Spot lhs, Spot rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
