/*
 * Holds a continent's string code as id and its display name; toString returns the name, which is
 * null until setName is called.
 */
package nl.welderia.domain;

/**
 * A continent, keyed by its code. The name is the spinner label.
 */
public class Continent {
	private String id;
	private String name;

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
}
