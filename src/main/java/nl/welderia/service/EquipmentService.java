/*
 * Fetches a user's gear and a gear catalogue from a remote JSON API and reports every outcome to
 * registered listeners rather than returning it. Each public operation builds a request path,
 * calls RestClient.getJSONObject, checks the "success" string, maps the "Data" array into domain
 * objects and then notifies every listener in registration order. A refusal by the server forwards
 * the ErrorCode found in the first Data entry, while a null reply, timeout, I/O error or JSON
 * error sends the ordinal of an ErrorCodes constant. Catalogue calls chain brands, types, years
 * and sizes: each takes an object from the previous step and reads its parents to build the path.
 */
package nl.welderia.service;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import nl.welderia.domain.Board;
import nl.welderia.domain.Brand;
import nl.welderia.domain.BrandType;
import nl.welderia.domain.BrandTypeYear;
import nl.welderia.domain.BrandTypeYearSize;
import nl.welderia.domain.GearType;
import nl.welderia.domain.Kite;
import nl.welderia.domain.User;
import nl.welderia.net.RestClient;
import nl.welderia.service.listeners.EquipmentServiceListener;
import nl.welderia.utils.ErrorCodes;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentService {
	
	/**
	 * Listeners are called synchronously, in the order added, on whichever thread runs the request
	 * method. Duplicates are kept, so a listener added twice is notified twice. Adding or removing
	 * a listener from inside a callback changes this ArrayList during a for-each and raises
	 * ConcurrentModificationException.
	 */
	List<EquipmentServiceListener> listeners = new ArrayList<EquipmentServiceListener> ();
	
	public void addListener(EquipmentServiceListener listener) {
		// Null is ignored so the notify loops never meet a null element.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(EquipmentServiceListener listener) {
		// remove drops only the first matching entry, so a listener that was registered twice
		// stays registered once.
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Requires a non-null user, whose id goes into the query string. Boards and kites are
	 * delivered together through one onSuccessEquipment call.
	 */
	public void getEquipment(User user) {
		try {
			// A null reply from RestClient skips all parsing and is reported below as
			// SERVER_ERROR, the same code an IOException produces.
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/user/equipment//?userid=" + user.getUserId());			
			if (result != null) {
				// Boolean.parseBoolean yields true only for "true" in any letter case, so "1",
				// "yes" or "true " all take the failure branch. A missing "success" key throws
				// JSONException and is reported as JSON_PARSE_ERROR.
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {
					List<Board> boards = new ArrayList<Board>();
					List<Kite> kites = new ArrayList<Kite>();
					// Without a "Data" key both lists stay empty and listeners still receive
					// onSuccessEquipment, so an empty result and a missing payload look the same
					// to them.
					if (result.has("Data")) {
						
						JSONArray data = result.getJSONArray("Data");
						
						// Both boards and kites are read from the first Data element. An empty
						// Data array throws JSONException here, and the call then reports
						// JSON_PARSE_ERROR.
						JSONObject boardsObj = data.getJSONObject(0);
						// A missing "Boards" key leaves the board list empty. A board lacking any
						// of the six string fields aborts the whole call with JSON_PARSE_ERROR and
						// discards the boards already parsed.
						if (boardsObj.has("Boards")) {
							JSONArray boardsArray = boardsObj.getJSONArray("Boards");
							for (int i = 0;i < boardsArray.length();i++) {
								JSONObject boardObj = boardsArray.getJSONObject(i);
								if (boardObj != null) {
									Board board = new Board();						
									board.setId(boardObj.getString("Id"));
									board.setName(boardObj.getString("Name"));
									board.setBrand(boardObj.getString("Brand"));
									board.setType(boardObj.getString("Type"));
									board.setSize(boardObj.getString("Size"));
									board.setImageUrl(boardObj.getString("ImageUrl"));								
									boards.add(board);
								}
							}
						}						
						
						// kitesObj is the same first Data element as boardsObj, so testing
						// boardsObj for "Kites" checks this same object.
						JSONObject kitesObj = data.getJSONObject(0);
						if (boardsObj.has("Kites")) {
							JSONArray kitesArray = kitesObj.getJSONArray("Kites");
							for (int i = 0;i < kitesArray.length();i++) {
								JSONObject kiteObj = kitesArray.getJSONObject(i);
								if (kiteObj != null) {
									Kite kite = new Kite();						
									kite.setId(kiteObj.getString("Id"));
									kite.setName(kiteObj.getString("Name"));
									kite.setBrand(kiteObj.getString("Brand"));
									kite.setType(kiteObj.getString("Type"));
									kite.setSize(kiteObj.getString("Size"));
									kite.setImageUrl(kiteObj.getString("ImageUrl"));								
									kites.add(kite);
								}
							}
						}						
					}
					// Listeners are notified only after both lists are complete, so none of them
					// sees a partial result.
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessEquipment(boards, kites);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						// This path expects the server to put a numeric "ErrorCode" string in the
						// first Data entry. A missing key or Data array becomes JSON_PARSE_ERROR
						// through the catch below. A non-numeric value raises
						// NumberFormatException, which none of these catches handle, so it reaches
						// the caller. The code is parsed inside the loop, so with no listeners it
						// is never read.
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					// ErrorCodes values are sent by ordinal, so reordering the enum constants
					// changes the integers listeners receive. These integers arrive through the
					// same int parameter as codes supplied by the server.
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SOCKET_TIMEOUT_ERROR.ordinal());
			}			
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Fetches only kites, taken from the second element of the Data array, and delivers them
	 * through onSuccessKites.
	 */
	public void getKites(User user) {
		try {
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/kitesession/equipment/?userid=" + user.getUserId());			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {					
					List<Kite> kites = new ArrayList<Kite>();
					if (result.has("Data")) {						
						// Requires Data to hold at least two elements, with "Kites" in the second
						// one. A shorter array or a missing key throws JSONException and reports
						// JSON_PARSE_ERROR. getEquipment, by contrast, reads both lists from
						// element 0.
						JSONArray kitesArray = result.getJSONArray("Data").getJSONObject(1).getJSONArray("Kites");
						for (int i = 0;i < kitesArray.length();i++) {
							JSONObject kiteObj = kitesArray.getJSONObject(i);
							if (kiteObj != null) {
								Kite kite = new Kite();						
								kite.setId(kiteObj.getString("Id"));
								kite.setName(kiteObj.getString("Name"));
								kite.setBrand(kiteObj.getString("Brand"));
								kite.setType(kiteObj.getString("Type"));
								kite.setSize(kiteObj.getString("Size"));
								kite.setImageUrl(kiteObj.getString("ImageUrl"));								
								kites.add(kite);
							}
						}												
					}
					// When Data is absent, listeners receive an empty list rather than a failure.
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessKites(kites);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Sends the same request as getKites, but reads the "Boards" array of the first Data element
	 * and delivers it through onSuccessBoards.
	 */
	public void getBoards(User user) {
		try {
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/kitesession/equipment/?userid=" + user.getUserId());			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {
					List<Board> boards = new ArrayList<Board>();
					if (result.has("Data")) {						
						// A missing "Boards" key is not tolerated here, unlike in getEquipment: it
						// throws JSONException, so listeners get JSON_PARSE_ERROR instead of an
						// empty list.
						JSONArray boardsArray = result.getJSONArray("Data").getJSONObject(0).getJSONArray("Boards");
						for (int i = 0;i < boardsArray.length();i++) {
							JSONObject boardObj = boardsArray.getJSONObject(i);
							if (boardObj != null) {
								Board board = new Board();						
								board.setId(boardObj.getString("Id"));
								board.setName(boardObj.getString("Name"));
								board.setBrand(boardObj.getString("Brand"));
								board.setType(boardObj.getString("Type"));
								board.setSize(boardObj.getString("Size"));
								board.setImageUrl(boardObj.getString("ImageUrl"));								
								boards.add(board);
							}
						}												
					}					
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessBoards(boards);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}	

	/**
	 * Links one concrete size of a catalogue item to the user. The item id is taken from the
	 * size's parent BrandTypeYear, so the size should come from getBrandTypeYearSizes, which sets
	 * that parent.
	 */
	public void addEquipment(User user, BrandTypeYearSize brandtypeyearsize) {
		try {
			int itemid = brandtypeyearsize.getBrandtypeyear().getId();
			int sizeid = brandtypeyearsize.getId();
			
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/gear/" + itemid + "/size/" + sizeid + "/add2user/?userid="  + user.getUserId());			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {					
					// On success nothing beyond "success" is read from the response, so listeners
					// get no details of the added item.
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessAddGearToUser();
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}	
	
	/**
	 * Both public overloads pass on only the item's id, so kites and boards are retired through
	 * one shared request.
	 */
	public void retireEquipment(User user, Kite kite) {
		retireEquipment(user, kite.getId());
	}
	
	public void retireEquipment(User user, Board board) {
		retireEquipment(user, board.getId());
	}
	
	private void retireEquipment(User user, String equipmentId) {
		try {
			
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/user/equipment/retire/?userid="  + user.getUserId() + "&useritemid=" + equipmentId);			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {					
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessRetireEquipment();
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}	
	
	public void getBrands(GearType geartype) {
		try {
			// Turns the gear type into a number for the path: KITES gives 1 and BOARDS gives 2. A
			// type that matches neither case keeps 0, and the request is still sent with it. A
			// null geartype throws NullPointerException at the switch, and no catch here handles
			// it.
			int brand = 0;
			switch(geartype) {
				case KITES:
					brand = 1;
					break;
				case BOARDS:
					brand = 2;
					break;
			}
			
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/gear/" + brand + "/brand/");			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {
					List<Brand> brands = new ArrayList<Brand>();
					if (result.has("Data")) {						
						JSONArray data = result.getJSONArray("Data");
						for (int i = 0;i < data.length();i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj != null) {
								Brand brandobj = new Brand();						
								// Ids are read with getInt here, unlike the string parsing used
								// for years and sizes.
								brandobj.setId(obj.getInt("Id"));
								brandobj.setName(obj.getString("Name"));
								// Storing geartype is what lets getBrandTypes, getBrandTypeYears
								// and getBrandTypeYearSizes pick 1 or 2 later without being told
								// the type again.
								brandobj.setType(geartype);																				
								brands.add(brandobj);
							}
						}												
					}					
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessBrands(geartype, brands);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Expects a Brand produced by getBrands, since both its type and its id go into the path.
	 */
	public void getBrandTypes(Brand brand) {
		try {
			int brandt = 0;
			switch(brand.getType()) {
				case KITES:
					brandt = 1;
					break;
				case BOARDS:
					brandt = 2;
					break;
			}
			
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/gear/" + brandt + "/brand/" + brand.getId() + "/brandtype/");			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {
					List<BrandType> brandtypes = new ArrayList<BrandType>();
					if (result.has("Data")) {						
						JSONArray data = result.getJSONArray("Data");
						for (int i = 0;i < data.length();i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj != null) {
								BrandType brandobj = new BrandType();						
								// This endpoint's id key is spelled "ID". An entry that has only
								// "Id" throws JSONException, and the call reports
								// JSON_PARSE_ERROR.
								brandobj.setId(obj.getInt("ID"));
								brandobj.setName(obj.getString("Name"));
								// Each type keeps a reference to its brand, so the next step can
								// walk back up to the gear type and the brand id.
								brandobj.setBrand(brand);
								brandtypes.add(brandobj);
							}
						}												
					}					
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessBrandTypes(brandtypes);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}
	
	/**
	 * Walks from brandtype to its brand to get both the type number and the brand id, so the
	 * BrandType must carry the Brand that getBrandTypes sets.
	 */
	public void getBrandTypeYears(BrandType brandtype) {
		try {
			int brandt = 0;
			switch(brandtype.getBrand().getType()) {
				case KITES:
					brandt = 1;
					break;
				case BOARDS:
					brandt = 2;
					break;
			}
			
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/gear/" + brandt + "/brand/" + brandtype.getBrand().getId() + "/brandtype/" + brandtype.getId() + "/item/");			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {
					List<BrandTypeYear> brandtypeyears = new ArrayList<BrandTypeYear>();
					if (result.has("Data")) {						
						JSONArray data = result.getJSONArray("Data");
						for (int i = 0;i < data.length();i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj != null) {
								BrandTypeYear brandobj = new BrandTypeYear();						
								// Id is read as a string and parsed, so "12" becomes 12. A
								// non-numeric string raises NumberFormatException, which is not
								// among the caught exceptions.
								brandobj.setId(Integer.parseInt(obj.getString("Id")));
								brandobj.setTitle(obj.getString("Title"));
								brandobj.setBrandtype(brandtype);
								brandtypeyears.add(brandobj);
							}
						}												
					}					
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessBrandTypeYears(brandtypeyears);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}	
	
	/**
	 * Needs the whole chain from year to type to brand. The path carries the gear number, brand
	 * id, type id and year id in that order; for example, a KITES brand 3, type 5 and year 9 give
	 * the segments 1, 3, 5 and 9.
	 */
	public void getBrandTypeYearSizes(BrandTypeYear brandtypeyear) {
		try {
			
			int brandt = 0;
			switch(brandtypeyear.getBrandtype().getBrand().getType()) {
				case KITES:
					brandt = 1;
					break;
				case BOARDS:
					brandt = 2;
					break;
			}
			
			JSONObject result = RestClient.getJSONObject("http://gearshop.example/api/gear/" + brandt + "/brand/" + brandtypeyear.getBrandtype().getBrand().getId() + "/brandtype/" + brandtypeyear.getBrandtype().getId() + "/item/" + brandtypeyear.getId() + "/size/");			
			if (result != null) {
				boolean status = Boolean.parseBoolean(result.getString("success"));				
				if (status) {
					List<BrandTypeYearSize> brandtypeyearsizes = new ArrayList<BrandTypeYearSize>();
					if (result.has("Data")) {						
						JSONArray data = result.getJSONArray("Data");
						for (int i = 0;i < data.length();i++) {
							JSONObject obj = data.getJSONObject(i);
							if (obj != null) {
								BrandTypeYearSize brandobj = new BrandTypeYearSize();
								// This link back to the year is what addEquipment later reads to
								// obtain the item id.
								brandobj.setBrandtypeyear(brandtypeyear);
								brandobj.setId(Integer.parseInt(obj.getString("Id")));
								
								// Which measurements are read depends on the gear type. Kites need
								// SizeInM, AspectRatio, WindSpeedMin and WindSpeedMax, and boards
								// need WidthInCm, HeightInCm and WeightInKg. A missing key for the
								// current type aborts the call with JSON_PARSE_ERROR. A type that
								// matches neither case keeps only its id and parent.
								switch(brandtypeyear.getBrandtype().getBrand().getType()) {
									case KITES:
										brandobj.setSizeInM(obj.getString("SizeInM"));
										brandobj.setAspectRatio(obj.getString("AspectRatio"));
										brandobj.setWindSpeedMin(obj.getString("WindSpeedMin"));
										brandobj.setWindSpeedMax(obj.getString("WindSpeedMax"));
										break;
									case BOARDS:
										brandobj.setWidthInCm(obj.getString("WidthInCm"));
										brandobj.setHeightInCm(obj.getString("HeightInCm"));
										brandobj.setWeightInKg(obj.getString("WeightInKg"));
										break;
								}
								
								brandtypeyearsizes.add(brandobj);
							}
						}												
					}					
					// Sizes are delivered without the gear type; listeners can reach it through
					// each size's parent chain.
					for (EquipmentServiceListener listener: listeners) {
						listener.onSuccessBrandTypeYearSizes(brandtypeyearsizes);
					}
				} else {
					for (EquipmentServiceListener listener: listeners) {					
						listener.onFailure(Integer.parseInt(result.getJSONArray("Data").getJSONObject(0).getString("ErrorCode")));
					}
				}				
			} else {				
				for (EquipmentServiceListener listener: listeners) {					
					listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_TIMEOUT_ERROR.ordinal());
			}
		} catch (IOException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.SERVER_ERROR.ordinal());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			for (EquipmentServiceListener listener: listeners) {					
				listener.onFailure(ErrorCodes.JSON_PARSE_ERROR.ordinal());
			}
		}
	}

}
