/*
 * Holds one street name as Gson reads it: the full name, language, body, prefix and suffix type
 * and direction, name type and form, and translated names. The annotations map JSON keys to
 * fields, and the main method shows a JSON array being turned into a list of these objects.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description :The street name information
 */
public class TgName {

	/**
	 * Read from the short_nameid key; a JSON object without that key leaves the id at 0.
	 */
	@SerializedName("short_nameid")
	private long id; 
	
	private String name; 
	
	@SerializedName("lang")
	private String language; 
	
	/**
	 * In the sample data in main, name holds the whole string, while body leaves out the
	 * street-type word held in suffix_type.
	 */
	private String body; 
	
	@SerializedName("prefix_type")
	private String prefixType; 
	
	@SerializedName("suffix_type")
	private String suffixType; 
			
	@SerializedName("prefix_dir")
	private String prefixDirection; 
	
	@SerializedName("suffix_dir")
	private String suffixDirection; 
	
	/**
	 * Gson matches enum values by constant name, so "ON" becomes TgNameType.ON; the descriptions
	 * held in TgNameType play no part.
	 */
	@SerializedName("name_type")
	private TgNameType nameType; 
	
	/**
	 * No annotation, so the key is form; Gson accepts constant names such as "UNKNOWN" but not the
	 * one-letter codes, which only TgNameForm.getTgNameForm understands.
	 */
	private TgNameForm form; 
	
	@SerializedName("tran_name_gather")
	private List<TgTranslatedName> transNameList = new ArrayList<TgTranslatedName>(); 

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getPrefixType() {
		return prefixType;
	}

	public void setPrefixType(String prefixType) {
		this.prefixType = prefixType;
	}

	public String getSuffixType() {
		return suffixType;
	}

	public void setSuffixType(String suffixType) {
		this.suffixType = suffixType;
	}

	public String getPrefixDirection() {
		return prefixDirection;
	}

	public void setPrefixDirection(String prefixDirection) {
		this.prefixDirection = prefixDirection;
	}

	public String getSuffixDirection() {
		return suffixDirection;
	}

	public void setSuffixDirection(String suffixDirection) {
		this.suffixDirection = suffixDirection;
	}

	public TgNameType getNameType() {
		return nameType;
	}

	public void setNameType(TgNameType nameType) {
		this.nameType = nameType;
	}

	public TgNameForm getForm() {
		return form;
	}

	public void setForm(TgNameForm form) {
		this.form = form;
	}

	/**
	 * A null or empty stored list yields a new empty ArrayList, so callers never get null. Items
	 * added to that returned list are not kept by this object; additions only stick once the
	 * stored list already has elements.
	 */
	public List<TgTranslatedName> getTransNameList() {
		if(CollectionUtils.isEmpty(transNameList)) {
			return new ArrayList<>();
		}
		return transNameList;
	}

	public void setTransNameList(List<TgTranslatedName> transNameList) {
		this.transNameList = transNameList;
	}
	
	public static void main(String[] args) {
		String jsonData = "[{\"streetnameid\" : 2951553545285775345, \"name\" : \"Avenida Jose Kiko Custodio\", \"lang\" : \"SPA\", \"body\" : \"Jose Kiko Custodio\", \"prefix_type\" : null, \"suffix_type\" : \"Avenida\", \"prefix_dir\" : null, \"suffix_dir\" : null, \"name_type\" : \"ON\", \"form\" : \"UNKNOWN\", \"tran_name_gather\" : null}, {\"streetnameid\" : 5074738325185188446, \"name\" : \"PR-21\", \"lang\" : \"SPA\", \"body\" : \"PR-21\", \"prefix_type\" : null, \"suffix_type\" : null, \"prefix_dir\" : null, \"suffix_dir\" : null, \"name_type\" : \"RN\", \"form\" : \"UNKNOWN\", \"tran_name_gather\" : null}]";
		Gson g = new GsonBuilder().create();
		// The anonymous TypeToken subclass keeps the generic type List<TgName>, so Gson builds
		// TgName elements instead of generic maps.
		List<TgName> t = g.fromJson(jsonData, new TypeToken<List<TgName>>(){}.getType());
		System.out.println(t.get(0));
	}
	
}
