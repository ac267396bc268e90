/*
 * Sorts countries by name; compareTo compares UTF-16 code units, so "Zambia" sorts before "aland".
 */
package nl.welderia.domain.comparator;

import java.util.Comparator;

import nl.welderia.domain.Country;

/**
 * Orders countries by name using case-sensitive String.compareTo. Names must be non-null.
 */
public class CountryComparator implements Comparator<Country> {

	@Override
	public int compare(Country lhs, Country rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
