/*
 * Enum with exactly two constants, MALE and FEMALE, and no behaviour.
 */
package nl.welderia.domain;

public enum Gender {
	MALE, FEMALE;
}
