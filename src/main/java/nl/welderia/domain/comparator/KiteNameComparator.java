/*
 * Sorts kites by name, ascending and case-sensitive; each name must be non-null.
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.Kite;

public class KiteNameComparator implements Comparator<Kite> {

	@Override
	public int compare(Kite lhs, Kite rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
