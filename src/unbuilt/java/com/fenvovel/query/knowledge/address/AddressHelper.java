/*
 * Reads two comma-separated country lists from a properties resource once, when the class loads,
 * and parses each entry into a country value. Entries that fail to parse are reported on standard
 * output and dropped. The two static checks then test a country against the abbreviation list.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AddressHelper {
	private static List<ACCountry> ABBR_COUNTRIES = new ArrayList<ACCountry>();
	
	private static List<ACCountry> FULL_COUNTRIES = new ArrayList<ACCountry>();
	
	// Loads the comma-separated country lists from abbreviation_countries.properties
	static {
		Properties properties = new Properties();
		try (InputStream in = KnowledgeUtil.getInstance().loadMiscResource(
							"OTHERS_ROOT",
							"abbreviation_countries.properties")) {
			properties.load(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		String abbrCountries = properties.getProperty("abbr-countries");
		String[] arrs = StringUtils.split(abbrCountries, ",");
		if (ArrayUtils.isNotEmpty(arrs)){
			for (String contryStr:arrs){
				ACCountry acCountry = ACCountry.parse(contryStr);
				if (acCountry==null){
					System.out.println("Please make sure if we support this country : "+contryStr);
				}else{
					ABBR_COUNTRIES.add(acCountry);
				}
			}
		}
		
		String fullCounteies = properties.getProperty("full-countries");
		String[] fullArrs = StringUtils.split(fullCounteies, ",");
		if (ArrayUtils.isNotEmpty(fullArrs)){
			for (String contryStr:fullArrs){
				ACCountry acCountry = ACCountry.parse(contryStr);
				if (acCountry==null){
					System.out.println("Please make sure if we support this country : "+contryStr);
				}else{
					FULL_COUNTRIES.add(acCountry);
				}
			}
		}
	}
	
	
	/**
	 * Returns true only for a non-null country present in the abbreviation list.
	 */
	public static boolean isDisplayStateCode(ACCountry country){
		if (country==null){
			return false;
		}
		return ABBR_COUNTRIES.contains(country);
	}
	
	
	/**
	 * Consults the same abbreviation list as isDisplayStateCode, so both checks always give the
	 * same answer.
	 */
	public static boolean isDisplayCountyCode( ACCountry country) {
		if (country==null){
			return false;
		}
		return ABBR_COUNTRIES.contains(country);
	}
}
