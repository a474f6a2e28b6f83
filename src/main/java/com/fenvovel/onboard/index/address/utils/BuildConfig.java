package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.address.common.datatype.ACCountry;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class BuildConfig {

	private ACCountry country;
	private File txdHome;
	private File indexHome;
	private String buildOption;
	
	public ACCountry getCountry() {
		return country;
	}

	public void setCountry(ACCountry country) {
		this.country = country;
	}

	public File getTxdHome() {
		return txdHome;
	}

	public void setTxdHome(File txdHome) {
		this.txdHome = txdHome;
	}
	public File getIndexCountryPath(){
		return new File(indexHome,country.getIso2Name().toLowerCase());
	}
	public File getIndexHome() {
		return indexHome;
	}

	public void setIndexHome(File outputPath) {
		this.indexHome = outputPath;
	}
	public void setBuildOption(String buildOption) {
		this.buildOption = buildOption;
	}

	public boolean isBuildCity(){
		if(StringUtils.isEmpty(buildOption)){
			return true;
		}else{
			return buildOption.contains("city");
		}		
	}

	public boolean isBuildZip(){
		if(StringUtils.isEmpty(buildOption)){
			return true;
		}else{
			return buildOption.contains("zip");
		}		
	}
	public boolean isBuildStreet(){
		if(StringUtils.isEmpty(buildOption)){
			return true;
		}else{
			return buildOption.replace("xstreet", "").contains("street");
		}		
	
	}
	public boolean isBuildDoor(){
		if(StringUtils.isEmpty(buildOption)){
			return true;
		}else{
			return buildOption.contains("door");
		}		
		
	}	
	public boolean isBuildXStreet(){
		if(StringUtils.isEmpty(buildOption)){
			return true;
		}else{
			return buildOption.contains("xstreet");
		}		
	
	}
}
