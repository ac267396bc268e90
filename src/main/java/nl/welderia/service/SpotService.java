/*
 * Fetches spot data over REST as JSON and passes the results to registered listeners instead of
 * returning them. Each public request method checks its arguments and makes one blocking call
 * through RestClient. It then reads the response's "success" flag. On success it builds domain
 * objects from the "Data" array, sorts them and passes them to a matching onSuccess callback.
 * Every other outcome (a server-reported error, a null response or any exception) ends in
 * onFailure with an int code, so listeners must be added before a request is made; no state is
 * kept between requests.
 */
package nl.welderia.service;

import android.location.Location;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.welderia.domain.Continent;
import nl.welderia.domain.Country;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;
import nl.welderia.domain.comparator.ContinentComparator;
import nl.welderia.domain.comparator.CountryComparator;
import nl.welderia.domain.comparator.SpotNameComparator;
import nl.welderia.net.RestClient;
import nl.welderia.service.listeners.SpotServiceListener;
import nl.welderia.utils.ErrorCodes;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs on the calling thread, and every listener has been called before the method
 * returns.
 */
public class SpotService {
	/**
	 * Shared by all request methods and iterated in insertion order; the same listener may appear
	 * twice, in which case it receives each callback twice.
	 */
	List<SpotServiceListener> listeners = new ArrayList<SpotServiceListener>();
	
	/**
	 * Null is ignored so the notify loops never call a method on null.
	 */
	public void addListener(SpotServiceListener listener) { if (listener != null) listeners.add(listener); }
	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeListener(SpotServiceListener listener) { if (listener != null) listeners.remove(listener); }
	
	/**
	 * Loads all continents. The user is only null-checked, not sent; a null user throws to the
	 * caller rather than reaching onFailure.
	 */
	public void getContinents(User user) {
		if (user == null)
			throw new NullPointerException("User is NULL");
			
		try {
			// A null result is reported below as SERVER_ERROR rather than thrown.
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/kitespot/continent/");
			
			if (result != null) {			
				// Boolean.parseBoolean yields true only for the text "true" in any letter case;
				// "false", "1" or any other value goes to the error branch, while a missing key
				// throws JSONException and reports JSON_PARSE_ERROR.
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				if (status == true) {
					List<Continent> cs = new ArrayList<Continent>();
					
					// A success response without "Data" still counts as success and delivers an
					// empty list.
					if (result.has("Data")) {
						JSONArray data = result.getJSONArray("Data");
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj != null) {
								Continent c = new Continent();
								c.setId(obj.getString("Code"));
								c.setName(obj.getString("Name"));
								cs.add(c);
							}
						} 
					}
					
					// Sorting happens once here, and the same list instance is passed to every
					// listener, so a listener that changes it affects the listeners called after
					// it.
					Collections.sort(cs, new ContinentComparator());
					
					for (SpotServiceListener listener : listeners) {
						listener.onSuccessContinents(cs);
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						// The server's own code is read from the first element of "Data" and
						// passed on as-is; for example "Data":[{"ErrorCode":"7"}] reports 7. A
						// missing field throws JSONException (JSON_PARSE_ERROR), and non-numeric
						// text throws NumberFormatException (UNKNOWN_ERROR through the last
						// catch). The lookup runs inside the loop, so with no listeners nothing is
						// parsed and nothing throws.
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
				
			} else {
				for (SpotServiceListener listener : listeners) {
					// Local failures send the ordinal of an ErrorCodes constant, so they share one
					// int channel with server codes, and reordering the enum changes the numbers
					// listeners see.
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			// ConnectTimeoutException and SocketTimeoutException are both IOException subtypes, so
			// their catches must come before the IOException one to map to their own codes; the
			// final catch turns any other runtime error, such as a NumberFormatException, into
			// UNKNOWN_ERROR.
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Loads the countries of one continent, using the continent's id in the request path; a null
	 * continent throws to the caller before any request is made.
	 */
	public void getCountries(User user, Continent continent) {
		if (user == null)
			throw new NullPointerException("User is NULL");
		
		if (continent == null)
			throw new NullPointerException("Continent is NULL");

		try {			
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/kitespot/continent/" + continent.getId() + "/");
			
			if (result != null) {				
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				if (status == true) {
					List<Country> cs = new ArrayList<Country>();
					
					if (result.has("Data")) {
						JSONArray data = result.getJSONArray("Data");
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj != null) {
								Country c = new Country();
								c.setId(obj.getString("Code"));
								c.setName(obj.getString("Name"));
								// Each country keeps a reference to the continent passed in, which
								// getSpots later reads to build its path.
								c.setContinent(continent);
								cs.add(c);
							}
						} 
					}
					
					Collections.sort(cs, new CountryComparator());
					
					for (SpotServiceListener listener : listeners) {
						listener.onSuccessCountries(cs);
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
			} else {
				for (SpotServiceListener listener : listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Loads the spots of one country. Only the country itself is null-checked; if its continent is
	 * null, the NullPointerException is thrown inside the try and reported as UNKNOWN_ERROR
	 * instead of reaching the caller.
	 */
	public void getSpots(User user, Country country) {
		if (user == null)
			throw new NullPointerException("User is NULL");
		
		if (country == null)
			throw new NullPointerException("Country is NULL");
		
		try {			
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/kitespot/continent/" + country.getContinent().getId() + "/" + country.getId() + "/");
			
			if (result != null) {				
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				if (status == true) {
					List<Spot> cs = new ArrayList<Spot>();
					
					if (result.has("Data")) {
						JSONArray data = result.getJSONArray("Data");
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject spotObj = data.getJSONObject(i);
							if (spotObj != null) {
								Spot spot = new Spot();
								
								// "ItemId" and "Name" have no fallback: if either is missing or
								// malformed in one entry, JSONException aborts the whole request
								// and no spots are delivered.
								spot.setItemId(spotObj.getLong("ItemId"));
								spot.setName(spotObj.getString("Name"));
								// The country code is taken from the argument rather than read
								// from each response entry.
								spot.setCountryCode(country.getId());
								
								Location spotlocation = new Location("");
								
								try {
									// A missing or non-numeric "Lat" falls back to 0 instead of
									// failing the whole list; for example an entry with
									// "Lat":"n/a" and "Lng":4.5 yields latitude 0, longitude 4.5.
									spotlocation.setLatitude(spotObj.getDouble("Lat"));
								} catch (Exception e) {
									spotlocation.setLatitude(0);
								}
								
								try {
									spotlocation.setLongitude(spotObj.getDouble("Lng"));
								} catch (Exception e) {
									spotlocation.setLongitude(0);
								}
								
								spot.setLocation(spotlocation);
								
								// Only this method links each spot to a Country object; the user
								// and favorite lists set just the country code.
								spot.setCountry(country);
								
								cs.add(spot);
							}
						} 
					}
					
					// An empty result is still sorted and delivered through onSuccessSpots, so
					// listeners see an empty list rather than a failure.
					Collections.sort(cs, new SpotNameComparator());
					
					for (SpotServiceListener listener : listeners) {
						listener.onSuccessSpots(cs);
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
			} else {
				for (SpotServiceListener listener : listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}	
	}
	
	/**
	 * Loads the user's own spots, selected by the user id in the query string.
	 */
	public void getLocalSpots(User user) {
		if (user == null)
			throw new NullPointerException("User is NULL");

		try {
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/user/kitespots/?userid=" + user.getUserId());
			
			if (result != null) {				
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				if (status == true) {
					List<Spot> spots = new ArrayList<Spot>();
					
					if (result.has("Data")) {
						JSONArray data = result.getJSONArray("Data");
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject spotObj = data.getJSONObject(i);
							if (spotObj != null) {
								Spot spot = new Spot();
								
								spot.setItemId(spotObj.getLong("ItemId"));
								spot.setName(spotObj.getString("Name"));
								// Here the country code is read from each entry, so one entry
								// without "CountryCode" fails the whole request with
								// JSON_PARSE_ERROR.
								spot.setCountryCode(spotObj.getString("CountryCode"));
								
								Location spotlocation = new Location("");
								
								try {
									spotlocation.setLatitude(spotObj.getDouble("Lat"));
								} catch (Exception e) {
									spotlocation.setLatitude(0);
								}
								
								try {
									spotlocation.setLongitude(spotObj.getDouble("Lng"));
								} catch (Exception e) {
									spotlocation.setLongitude(0);
								}
								
								spot.setLocation(spotlocation);
								
								spots.add(spot);
							}
						} 
					}
					
					// Results go to onSuccessUserSpots, a separate callback from the per-country
					// list, so a listener can tell the two apart.
					Collections.sort(spots, new SpotNameComparator());
					
					for (SpotServiceListener listener : listeners) {
						listener.onSuccessUserSpots(spots);
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
			} else {
				for (SpotServiceListener listener : listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Loads spots for a user near their current position; both the user and the user's location
	 * must be non-null, and either check throws to the caller before any request is made.
	 */
	public void getFavoriteSpots(User user) {
		if (user == null)
			throw new NullPointerException("User is NULL");

		if (user.getLocation() == null)
			throw new NullPointerException("Location is NULL");

		try {
			// Coordinates are appended through double-to-string conversion, so 52.1 and 4.3 become
			// lat=52.1&lng=4.3, while a value as small as 0.00001 prints as 1.0E-5.
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/kitesession/spots/?userid=" + user.getUserId() + "&lat=" + user.getLocation().getLatitude() + "&lng=" + user.getLocation().getLongitude());
			
			if (result != null) {				
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				if (status == true) {
					List<Spot> spots = new ArrayList<Spot>();
					
					if (result.has("Data")) {
						JSONArray data = result.getJSONArray("Data");
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject spotObj = data.getJSONObject(i);
							if (spotObj != null) {
								Spot spot = new Spot();
								
								spot.setItemId(spotObj.getLong("ItemId"));
								spot.setName(spotObj.getString("Name"));
								// As in getLocalSpots, a missing "CountryCode" in any entry fails
								// the whole request.
								spot.setCountryCode(spotObj.getString("CountryCode"));
								
								Location spotlocation = new Location("");
								
								try {
									spotlocation.setLatitude(spotObj.getDouble("Lat"));
								} catch (Exception e) {
									spotlocation.setLatitude(0);
								}
								
								try {
									spotlocation.setLongitude(spotObj.getDouble("Lng"));
								} catch (Exception e) {
									spotlocation.setLongitude(0);
								}
								
								spot.setLocation(spotlocation);
								
								spots.add(spot);
							}
						} 
					}
					
					Collections.sort(spots, new SpotNameComparator());
					
					for (SpotServiceListener listener : listeners) {
						// Favorites have their own callback, onSuccessFavoriteSpots, even though
						// the spots are built exactly as in getLocalSpots.
						listener.onSuccessFavoriteSpots(spots);
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
			} else {
				for (SpotServiceListener listener : listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}	
	}
	
	/**
	 * Asks the server to add an existing spot to the user's list, keyed by the spot's item id and
	 * the user id; only the success flag is read.
	 */
	public void addLocalSpot(User user, Spot spot) {
		if (user == null)
			throw new NullPointerException("User is NULL");
		
		if (spot == null)
			throw new NullPointerException("Spot is NULL");

		try {			
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/kitespot/" + spot.getItemId() + "/createlocal/?userid=" + user.getUserId());
			
			if (result != null) {				
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				// Nothing is parsed from "Data" on success, so the updated list is only available
				// by calling getLocalSpots again.
				if (status == true) {					
					for (SpotServiceListener listener : listeners) {
						listener.onSuccessAddSpot();
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
			} else {
				for (SpotServiceListener listener : listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}	
	}
	
	/**
	 * Mirrors addLocalSpot with the remove path and reports through onSuccessRemoveSpot; null
	 * arguments throw to the caller, and every other failure follows the same catch chain.
	 */
	public void removeLocalSpot(User user, Spot spot) {
		if (user == null)
			throw new NullPointerException("User is NULL");
		
		if (spot == null)
			throw new NullPointerException("Spot is NULL");

		try {			
			JSONObject result = RestClient.getJSONObject("http://kitespots.example/api/kitespot/" + spot.getItemId() + "/removelocal/?userid=" + user.getUserId());
			
			if (result != null) {				
				boolean status = Boolean.parseBoolean(result.getString("success"));
	
				if (status == true) {					
					for (SpotServiceListener listener : listeners) {
						// The callback carries no data, so listeners cannot tell from it which
						// spot was removed.
						listener.onSuccessRemoveSpot();
					}
				} else {
					for (SpotServiceListener listener : listeners) {
						listener.onFailure(Integer.parseInt((result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode"))));
					}
				}
			} else {
				for (SpotServiceListener listener : listeners) {
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			for (SpotServiceListener listener : listeners) {
				listener.onFailure(ErrorCodes.UNKNOWN_ERROR.ordinal());
			}
		}	
	}
}
