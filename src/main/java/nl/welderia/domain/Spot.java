/*
 * Holds one kitesurf spot with its name, country code, Android Location and Country. Identity
 * rests on itemId alone, so a spot that is read again with new details still matches the one
 * already in a list or set.
 */
package nl.welderia.domain;

import android.location.Location;

/**
 * A kitesurf spot. Spots are equal when their item ids are equal; the name is the spinner label.
 */
public class Spot {
	private Long itemId;
	private String name;
	private String countryCode;
	private Location location;
	private Country country;

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Spot))
			return false;
		Spot other = (Spot) o;
		// The Long values are compared with equals because == would compare the boxed objects by
		// identity; two null ids count as equal.
		return itemId == null ? other.itemId == null : itemId.equals(other.itemId);
	}

	@Override
	public int hashCode() {
		return itemId == null ? 0 : itemId.hashCode();
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setCountry(Country country) {
		this.country = country;
	}
}
