/*
 * Orders kite sessions latest first by swapping the operands of Calendar.compareTo; start dates
 * must be non-null.
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.KiteSession;

public class KiteSessionStartDateComparator implements Comparator<KiteSession> {

	@Override
	public int compare(KiteSession lhs, KiteSession rhs) {
		// Compare in descending order.
		return rhs.getStartDate().compareTo(lhs.getStartDate());
	}
}
