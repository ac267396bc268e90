/*
 * Holds one size variant's measurements as plain text and links it to a BrandTypeYear, whose brand
 * gear type picks how toString labels the size. None of the values, including the wind range and
 * aspect ratio, are parsed or checked.
 */
package nl.welderia.domain;

public class BrandTypeYearSize {
	private int id;
    private String sizeInM;
    private BrandTypeYear brandtypeyear;
    
    private String windSpeedMin;
    private String windSpeedMax;
    private String aspectRatio;
    
    private String widthInCm;
    private String heightInCm;
    private String weightInKg;
    
	@Override
	public String toString() {
		// Kites show sizeInM as metres and boards show height by width in centimetres; any other
		// gear type falls through to the empty string. For example, height "145" and width "42"
		// give "145 cm. x 42 cm.".
		if (brandtypeyear != null) {
			if (brandtypeyear.getBrandtype().getBrand().getType() == GearType.KITES) {
				return String.format("%s m.", sizeInM);
			}		
			else if (brandtypeyear.getBrandtype().getBrand().getType() == GearType.BOARDS) {
				// Only the literal text "null" is swapped for question marks, so heightInCm and
				// widthInCm must themselves be non-null because equals is called on them.
				return String.format("%s cm. x %s cm.", (heightInCm.equals("null") ? "???" : heightInCm),
				                                              (widthInCm.equals("null") ? "??" : widthInCm));
			}		
		}
		else if (id == -1) {
			// Reached only without a BrandTypeYear and with id -1, which returns the bare size
			// text; any other id ends in the empty string.
			return sizeInM;
		}
		return "";
	}
	
	public String getSizeInM() {
		return sizeInM;
	}
	
	public void setSizeInM(String size) {
		this.sizeInM = size;
	}

	public String getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(String aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public String getWindSpeedMin() {
		return windSpeedMin;
	}

	public void setWindSpeedMin(String windSpeedMin) {
		this.windSpeedMin = windSpeedMin;
	}

	public String getWindSpeedMax() {
		return windSpeedMax;
	}

	public void setWindSpeedMax(String windSpeedMax) {
		this.windSpeedMax = windSpeedMax;
	}

	public String getWidthInCm() {
		return widthInCm;
	}

	public void setWidthInCm(String widthInCm) {
		this.widthInCm = widthInCm;
	}

	public String getHeightInCm() {
		return heightInCm;
	}

	public void setHeightInCm(String heightInCm) {
		this.heightInCm = heightInCm;
	}

	public String getWeightInKg() {
		return weightInKg;
	}

	public void setWeightInKg(String weightInKg) {
		this.weightInKg = weightInKg;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public BrandTypeYear getBrandtypeyear() {
		return brandtypeyear;
	}

	public void setBrandtypeyear(BrandTypeYear brandtypeyear) {
		this.brandtypeyear = brandtypeyear;
	}
}
