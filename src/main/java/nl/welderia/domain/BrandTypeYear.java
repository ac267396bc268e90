/*
 * Holds one year of a BrandType with a numeric id and a title. The brandtype link leads back up
 * through Brand to GearType, and toString returns the title, which is null until setTitle is
 * called.
 */
package nl.welderia.domain;

/**
 * One year (edition) of a brand type. The title is the spinner label.
 */
public class BrandTypeYear {
	private int id;
	private String title;
	private BrandType brandtype;

	@Override
	public String toString() {
		return title;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public BrandType getBrandtype() {
		return brandtype;
	}

	public void setBrandtype(BrandType brandtype) {
		this.brandtype = brandtype;
	}
}
