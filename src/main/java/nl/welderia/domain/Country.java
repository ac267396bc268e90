/*
 * Holds a string code as id, a display name and an optional Continent; toString returns the name,
 * so lists of Country show names and CountryComparator sorts them by it.
 */
package nl.welderia.domain;

/**
 * A country (or a currency, keyed by its code). The name is the spinner label.
 */
public class Country {
	private String id;
	private String name;
	private Continent continent;

	@Override
	public String toString() {
		return name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Continent getContinent() {
		return continent;
	}

	public void setContinent(Continent continent) {
		this.continent = continent;
	}
}
