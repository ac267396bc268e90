package nl.welderia.domain;

/**
 * Outdoor gear type enum.
 */
public enum GearType {
    
    /**
     * BrandTypeYearSize.toString picks its size format from this value.
     */
    KITES, BOARDS;
}
