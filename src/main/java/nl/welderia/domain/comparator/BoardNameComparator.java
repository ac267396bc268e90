/*
 * Sorts boards by name in ascending, case-sensitive String order; names must be non-null.
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.Board;

public class BoardNameComparator implements Comparator<Board> {

	@Override
	public int compare(Board lhs, Board rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
