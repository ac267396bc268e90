/*
 * Holds a brand's numeric id, display name and the GearType it belongs to; toString returns the
 * name, so it is null until setName is called.
 */
package nl.welderia.domain;

/**
 * A gear brand for one gear type. The name is the spinner label.
 */
public class Brand {
	private int id;
	private String name;
	private GearType type;

	@Override
	public String toString() {
		return name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GearType getType() {
		return type;
	}

	public void setType(GearType type) {
		this.type = type;
	}
}
