/*
 * Holds one board owned by the user as plain fields filled through setters. Identity rests on the
 * id alone, so lists and sets treat two Board objects with the same id as one board, whatever
 * their other fields hold.
 */
package nl.welderia.domain;

/**
 * A board of the user. Boards are equal when their ids are equal; the name is the spinner label.
 */
public class Board {
	private String id;
	private String name;
	private String brand;
	private String type;
	private String size;
	private String imageUrl;

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Board))
			return false;
		Board other = (Board) o;
		// Two boards whose ids are both null count as equal.
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// Matches equals: a null id hashes to 0, and equal ids give equal hashes.
		return id == null ? 0 : id.hashCode();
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

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
