/*
 * Carries the user's login data and profile as plain fields set through setters. updateProfile
 * lets one shared User take over the profile of a freshly loaded one in place, while the login
 * fields and the location keep their values. Numbers start at 0 and gender at MALE until they are
 * set, so an unfilled profile still has a value in every primitive field.
 */
package nl.welderia.domain;

import android.location.Location;

import java.util.Calendar;

/**
 * The kitesurfer using the app: login, profile fields and the transient current location.
 */
public class User {
	private String userId;
	private String userName;
	private String password;
	private String email;
	private String firstName;
	private String lastName;
	private String city;
	private String link;
	private String signature;
	private String countryCode;
	/**
	 * Stored apart from countryCode, so the currency can differ from the one of the user's
	 * country.
	 */
	private String countryCurrencyCode;
	private String timezoneString;

	/**
	 * avatar has no setter; updateProfile is the only place in this class that writes it.
	 */
	private String avatar;
	private String avatarPicName;
	private String avatarPicType;
	private int avatarPicWidth;
	private int avatarPicHeight;

	private Calendar birthday;
	private Calendar startSurfingDate;
	/**
	 * Defaults to MALE, so getGender is not null for a new User; setGender or updateProfile can
	 * still store null.
	 */
	private Gender gender = Gender.MALE;
	/**
	 * Length and weight stay 0.0 when never set.
	 */
	private double length;
	private double weight;

	// Not persisted. Null means no location is known yet.
	private Location location;

	/**
	 * Copies the profile fields of the given user into this one, so references to this user stay
	 * valid. Id, user name, password and location are left as they are.
	 */
	public void updateProfile(User user) {
		// A null argument throws NullPointerException here, before any field of this user has
		// changed.
		this.email = user.email;
		this.firstName = user.firstName;
		this.lastName = user.lastName;
		this.city = user.city;
		this.link = user.link;
		this.signature = user.signature;
		this.countryCode = user.countryCode;
		this.countryCurrencyCode = user.countryCurrencyCode;
		this.timezoneString = user.timezoneString;
		this.avatar = user.avatar;
		this.avatarPicName = user.avatarPicName;
		this.avatarPicType = user.avatarPicType;
		this.avatarPicWidth = user.avatarPicWidth;
		this.avatarPicHeight = user.avatarPicHeight;
		// The Calendar objects are shared by reference, not cloned, so a later change to the
		// source user's birthday or start date also changes this user's.
		this.birthday = user.birthday;
		this.startSurfingDate = user.startSurfingDate;
		// Gender is copied as it is, so a null gender in the source replaces the MALE default.
		this.gender = user.gender;
		this.length = user.length;
		this.weight = user.weight;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCurrencyCode() {
		return countryCurrencyCode;
	}

	public void setCountryCurrencyCode(String countryCurrencyCode) {
		this.countryCurrencyCode = countryCurrencyCode;
	}

	public void setTimezoneString(String timezoneString) {
		this.timezoneString = timezoneString;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getAvatarPicName() {
		return avatarPicName;
	}

	public void setAvatarPicName(String avatarPicName) {
		this.avatarPicName = avatarPicName;
	}

	public void setAvatarPicType(String avatarPicType) {
		this.avatarPicType = avatarPicType;
	}

	public void setAvatarPicWidth(int avatarPicWidth) {
		this.avatarPicWidth = avatarPicWidth;
	}

	public void setAvatorPicHeight(int avatarPicHeight) {
		this.avatarPicHeight = avatarPicHeight;
	}

	public Calendar getBirthday() {
		return birthday;
	}

	public void setBirthday(Calendar birthday) {
		this.birthday = birthday;
	}

	public Calendar getStartSurfingDate() {
		return startSurfingDate;
	}

	public void setStartSurfingDate(Calendar startSurfingDate) {
		this.startSurfingDate = startSurfingDate;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * updateProfile leaves this value alone, so reloading the profile keeps the last location.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}
}
