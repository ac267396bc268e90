/*
 * Sorts continents by name in ascending, case-sensitive String order; names must be non-null.
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.Continent;

public class ContinentComparator implements Comparator<Continent> {

	@Override
	public int compare(Continent lhs, Continent rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
