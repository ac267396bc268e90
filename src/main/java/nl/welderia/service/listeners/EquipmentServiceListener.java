/*
 * Callback contract with one success method per kind of result, each receiving the loaded lists or
 * no data, plus onFailure, which receives a bare int code rather than an exception.
 * onSuccessBrands also receives the GearType, so one implementer can tell brand lists for
 * different gear types apart. A concrete implementer must provide every method.
 */
package nl.welderia.service.listeners;

import java.util.List;

import nl.welderia.domain.Board;
import nl.welderia.domain.Brand;
import nl.welderia.domain.BrandType;
import nl.welderia.domain.BrandTypeYear;
import nl.welderia.domain.BrandTypeYearSize;
import nl.welderia.domain.GearType;
import nl.welderia.domain.Kite;

public interface EquipmentServiceListener {

	public void onSuccessAddGearToUser();

	public void onSuccessRetireEquipment();
	public void onSuccessEquipment(List<Board> boards, List<Kite> kites);
	
	public void onSuccessKites(List<Kite> kites);
	public void onSuccessBoards(List<Board> boards);
	
	public void onSuccessBrands(GearType gearType, List<Brand> brands);
	public void onSuccessBrandTypes(List<BrandType> brandtypes);
	public void onSuccessBrandTypeYears(List<BrandTypeYear> brandtypeyears);
	public void onSuccessBrandTypeYearSizes(List<BrandTypeYearSize> brandtypeyearsizes);

	public void onFailure(int errorcode);
}
