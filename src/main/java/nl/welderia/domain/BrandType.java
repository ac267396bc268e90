/*
 * Holds a brand model's numeric id, display name and its Brand, so the chain from BrandType
 * through Brand to GearType can be walked; toString returns the name.
 */
package nl.welderia.domain;

/**
 * A model (type) of a brand. The name is the spinner label.
 */
public class BrandType {
	private int id;
	private String name;
	private Brand brand;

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

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}
}
