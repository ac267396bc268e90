/*
 * Callback contract: four methods receive Spot lists, two no-data methods confirm an add or a
 * remove, two deliver Continent and Country lists, and onFailure receives an int code.
 */
package nl.welderia.service.listeners;

import java.util.List;

import nl.welderia.domain.Continent;
import nl.welderia.domain.Country;
import nl.welderia.domain.Spot;

public interface SpotServiceListener {
	
	public void onSuccessFavoriteSpots(List<Spot> spots);
	public void onSuccessNearbySpots(List<Spot> spots);
	public void onSuccessUserSpots(List<Spot> spots);

	public void onSuccessAddSpot();
	public void onSuccessRemoveSpot();
	
	public void onSuccessContinents(List<Continent> continents);
	public void onSuccessCountries(List<Country> countries);
	public void onSuccessSpots(List<Spot> spots); 

	public void onFailure(int errorcode);
}
