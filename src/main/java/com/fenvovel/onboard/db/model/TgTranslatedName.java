package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;

/**
 * A translated (transliterated) form of a name, for example pinyin. The language holds the
 * transliteration code, such as "PYN".
 */
public class TgTranslatedName {

	@SerializedName("tran_name")
	private String name;

	@SerializedName("lang")
	private String language;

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
}
