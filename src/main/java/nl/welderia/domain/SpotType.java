package nl.welderia.domain;

public enum SpotType {
	NORMAL, UNSELECTED;
}
