/*
 * Keeps two lists of Country entries, countries and currencies, parsed from string-array resources
 * and shared through one eagerly created instance. Both lists stay empty until initialize runs,
 * and the getters return the live lists. The position lookups return the index of the first entry
 * whose id equals the code ignoring case, or -1.
 */
package nl.welderia.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.domain.Country;

public class CountryCurrencyUtils {
	private static CountryCurrencyUtils instance = new CountryCurrencyUtils();
	private List<Country> countries = new ArrayList<Country>();
	private List<Country> currencies = new ArrayList<Country>();
	
	private CountryCurrencyUtils() { }
	
	public static CountryCurrencyUtils instance() {
		return instance;
	}
	
	/**
	 * Each entry must have the form "id:name". initialize refills the lists, so calling it
	 * again does not duplicate the entries.
	 */
	public void initialize(Context context, int countriesarray, int currenciesarray) {
		String[] countries = context.getResources().getStringArray(countriesarray);
		String[] currencies = context.getResources().getStringArray(currenciesarray);
		this.countries.clear();
		this.currencies.clear();
				
		for(String country : countries) {
			// An entry "NL:Netherlands" gives id NL and name Netherlands. Nothing is caught in
			// this loop, so an entry without a colon throws and stops initialize partway.
			String[] split = country.split(":");
			Country c = new Country();
			c.setId(split[0]);
			c.setName(split[1]);
			this.countries.add(c);
		}
				
		for(String country : currencies) {
			// A malformed currency entry is only logged and skipped, so every later currency moves
			// up one position.
			try {
				String[] split = country.split(":");
				Country c = new Country();
				c.setId(split[0]);
				c.setName(split[1]);
				this.currencies.add(c);
			} catch(Exception e) {
				Log.e("", country);
			}
		}
	}
	
	public List<Country> getCurrencies() { return currencies; }
	public List<Country> getCountries() { return countries; }

	/**
	 * A null or empty code gives -1 without scanning; with countries [NL, BE], "be" gives 1.
	 */
	public int getCountryPosition(String countrycode) {
		if(countrycode == null || countrycode.equals("")) return -1;
		int idx = 0;
		for(Country c : countries) {
			if(!c.getId().toLowerCase().equals(countrycode.toLowerCase())) { idx++; 
			} else {
				return idx;
			}
		}
		return -1;
	}
	public int getCurrencyPosition(String countrycode) {
		if(countrycode == null || countrycode.equals("")) return -1;
		int idx = 0;
		for(Country c : currencies) {
			if(!c.getId().toLowerCase().equals(countrycode.toLowerCase())) { idx++; 
			} else {
				return idx;
			}
		}
		return -1;		
	}
}
