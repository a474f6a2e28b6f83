/*
 * Turns geographic records into search-index documents: each method reads one part of a
 * TnGeoObject or admin-center record and appends values to fields of a UnifiedInputDocument, and a
 * subclass's getDoc composes them. Names go into searchable fields and into per-language stored
 * fields. For China, stored fields carry the name with its pinyin transliterations, and searchable
 * fields also get szm codes. addCityState reads back stored fields, so it must run after the city
 * and state fields are written.
 */
package com.fenvovel.onboard.index.address.db;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.street.TransName;
import com.fenvovel.onboard.index.address.utils.Packer;
import com.fenvovel.onboard.index.knowledge.statealias.StateAliasUtil;
import com.fenvovel.onboard.search.address.helper.PYNHelper;
import com.fenvovel.query.knowledge.address.zipcode.PostalcodeNormalizer;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBNameType;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransLangCode;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBTransName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminCenterRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractDocCreator
{
	/**
	 * Decides which languages are searched, how postal codes are normalized and whether the
	 * China-only pinyin steps run.
	 */
	protected ACCountry	country;

	public AbstractDocCreator(ACCountry country) {
		this.country = country;
	}

	/**
	 * The index creator skips a null result and any document lacking a "latlon" field, so a
	 * document is only indexed if addPoint (or equivalent) has run.
	 */
	protected abstract UnifiedInputDocument getDoc(TnGeoObject object) throws Exception;

	protected void addId(TnGeoObject geo, UnifiedInputDocument doc) throws SQLException {
		doc.addField("id", Integer.valueOf(geo.getId()));
	}

	protected void addState(TnGeoObject geo, UnifiedInputDocument doc) {
		List<TnGeoAdminRecord> stateNames = geo.getStateNames();
		// Every state name and each of its aliases go into the one exact field, while the stored
		// field is chosen by the name's own language.
		for (TnGeoAdminRecord state : stateNames) {
			doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT, state.getName().getName());

			Set<String> stateAliasNames = StateAliasUtil.getStateAliasNames(country, state.getName().getName());
			if (CollectionUtils.isNotEmpty(stateAliasNames)) {
				for (String alias : stateAliasNames) {
					doc.addField(AddressSchema.STR_INDEXED_STATE_EXACT, alias);
				}
			}
			// Also add state szm to index
			addSZMIndexForChina(doc, AddressSchema.STR_INDEXED_STATE_EXACT, state.getName());
			// The plain name is stored only when the China pinyin step did not run, so each state
			// name gets exactly one stored value.
			if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName_Store("state", state.getName().getLanguage().getLanguage()), state.getName())) {
				doc.addField(AddressSchema.getFieldName_Store("state", state.getName().getLanguage().getLanguage()), state.getName().getName());
			}
		}
	}

	protected void addCounty(TnGeoAdminCenterRecord center, UnifiedInputDocument doc) throws SQLException {
		List<String> searchedLanguage = LanguageConfigHelper.getSearchedLanguage(country);
		List<TnGeoAdminRecord> countyNames = center.getCountyNames();
		for (TnGeoAdminRecord county : countyNames) {
			String lang = county.getName().getLanguage().getLanguage();
			// Only searched languages get the per-language search and body fields; the exact and
			// stored fields are filled for every county name regardless of language.
			if (searchedLanguage.contains(lang)) {
				doc.addField(AddressSchema.getFieldName("county", lang), county.getName().getName());
				addSZMIndexForChina(doc, AddressSchema.getFieldName("county", lang), county.getName());
				doc.addField(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_COUNTY_BODY, lang), county.getName().getName());
			}
			doc.addField(AddressSchema.STR_INDEXED_COUNTY_EXACT, county.getName().getName());
			if (!addPYNStoreIndexForChina(doc, AddressSchema.getFieldName_Store("county", lang), county.getName())) {
				doc.addField(AddressSchema.getFieldName_Store("county", lang), county.getName().getName());
			}
		}
	}

	/**
	 * A missing key gets a new HashSet, so a repeated value is kept once; a null map is ignored.
	 */
	protected void addValue2Map(String key, String value, Map<String, Set<String>> map) {
		if (map == null) {
			return;
		}
		Set<String> valueSet = map.get(key);
		if (valueSet == null) {
			valueSet = new HashSet<String>();
			map.put(key, valueSet);
		}
		valueSet.add(value);
	}

	protected void addType(UnifiedInputDocument doc, String type) {
		doc.addField("type", type);
	}

	protected void addCountry(UnifiedInputDocument doc) {
		doc.addField("country", country.getIso2Name());
	}

	protected void addCityState(UnifiedInputDocument doc) throws SQLException {
		List<String> searchedLanguage = LanguageConfigHelper.getSearchedLanguage(country);
		if (CollectionUtils.isEmpty(searchedLanguage)) {
			return;
		}
		for (String language : searchedLanguage) {
			// RichName.parse is used because on China the stored values are packed rich names; a
			// language lacking either a city or a state is skipped.
			Object[] city = doc.getValues(AddressSchema.getFieldName_Store("city", language));
			Object[] states = doc.getValues(AddressSchema.getFieldName_Store("state", language));
			if (ArrayUtils.isEmpty(city) || ArrayUtils.isEmpty(states)) {
				continue;
			}
			for (Object c : city) {
				String cityName = StringUtils.remove(RichName.parse((String) c).getName(), " ");
				// One key per city and state pair: the city with spaces removed, then the state,
				// both lowercased after stripping special characters, e.g. "Santa Clara" and "CA"
				// give "santaclaraca"; two cities and two states give four keys.
				for (Object s : states) {
					doc.addField("city_state", StringHelper.removeAllSpacialCharactors(cityName).toLowerCase()
							+ StringHelper.removeAllSpacialCharactors(StringUtils.trimToEmpty(RichName.parse((String) s).getName())).toLowerCase());
				}
			}
		}
	}

	protected void addPostalCode(TnGeoAdminCenterRecord center, UnifiedInputDocument doc) throws SQLException {
		// Returns early only when both sources are null; an empty basic code still lets the rich
		// codes through.
		if(null==center.getPostalCode() && null == center.getRichPostalCodes()) {
			return;
		}
		
		// The TreeSet merges duplicates among raw, normalized and rich codes and emits them in
		// sorted order.
		Set<String> postalcodeSet = new TreeSet<String>();
		//Get the basic postcode
		String postalcode = center.getPostalCode();
		if(!StringUtils.isEmpty(postalcode)){
			postalcodeSet.add(postalcode);
			postalcodeSet.addAll(PostalcodeNormalizer.getListOfNormalizedPostalCodes(country, postalcode));
			// A numeric code with leading zeros also gets its unpadded form, e.g. "01234" adds
			// "1234"; blank results are dropped by the final loop.
			if(StringUtils.isNumeric(postalcode) && StringUtils.startsWith(postalcode,"0")){
				postalcodeSet.add(postalcode.replaceFirst("^0+", ""));
			}
			doc.addField(AddressSchema.STR_STORED_POSTALCODE, postalcode);
		}
		
		//Get the rich postcodes
		@SuppressWarnings("unchecked")
		List<String> richPostalCodes = center.getRichPostalCodes();
		if(null!=richPostalCodes) {
			for(String code: richPostalCodes) {
				if(StringUtils.isEmpty(code))
					continue;
				postalcodeSet.add(code);
				postalcodeSet.addAll(PostalcodeNormalizer.getListOfNormalizedPostalCodes(country, code));
				doc.addField(AddressSchema.STR_STORED_RICH_POSTALCODE, code);
			}
		}

		for(String code: postalcodeSet) {
			if(StringUtils.isNotBlank(code)) {
				doc.addField("postalcode", code);
			}
		}
	}

	protected void addPoint(TnGeoAdminCenterRecord center, UnifiedInputDocument doc) throws SQLException {
		GeoCode geo = center.getPoint();
		if (geo != null) {
			doc.addField("latlon", Packer.pack(geo));
			// The hash is computed once at the maximum length and each prefix from MIN to MAX is
			// indexed, e.g. a hash "abcde" yields "abc", "abcd" and "abcde".
			String geohash = GeohashHelper.getGeohash(geo.getLatitude(), geo.getLongitude(), ADMIN_GEOHASH_MAX_LENGTH);
			for (int i = ADMIN_GEOHASH_MIN_LENGTH; i <= ADMIN_GEOHASH_MAX_LENGTH; ++i) {
				doc.addField("admin_geohash", geohash.substring(0, i));
			}
		}
	}

	/**
	 * Collects the szm of the pinyin transliterations that differ from the name itself.
	 * 
	 * @param nstRecord
	 */
	protected Set<String> getSZM(TGDBAttributeName nstRecord) {
		Set<String> szmSet = new HashSet<String>();
		for (TGDBTransName transName : nstRecord.getTransNames()) {
			if (TGDBTransLangCode.PYN == transName.getLangCode()) {
				if (!transName.getTransName().equals(nstRecord.getName())) {
					szmSet.add(PYNHelper.getSZM(transName.getTransName()));
				}
			}
		}
		return szmSet;
	}

	/**
	 * add szm for some names
	 * 
	 * @param doc
	 * @param fieldName
	 * @param name
	 */
	protected void addSZMIndexForChina(UnifiedInputDocument doc, String fieldName, TGDBAttributeName name) {
		// Adds nothing outside China or for names without transliterations.
		if (country == ACCountry.CHINA && CollectionUtils.isNotEmpty(name.getTransNames())) {
			for (String szm : getSZM(name)) {
				doc.addField(fieldName, szm);
			}
		}
	}

	/**
	 * Stores the name together with its pinyin transliterations; only done for China.
	 * 
	 * @param doc
	 * @param fieldName
	 * @param name
	 * @return true if the field was added
	 */
	protected boolean addPYNStoreIndexForChina(UnifiedInputDocument doc, String fieldName, TGDBAttributeName name) {
		if (country == ACCountry.CHINA && CollectionUtils.isNotEmpty(name.getTransNames())) {
			RichName richName = new RichName();
			richName.setName(name.getName());
			List<TransName> richTransNames = new ArrayList<TransName>();
			richName.setTransNames(richTransNames);
			// Only pinyin transliterations are kept; if there are none, the rich name is still
			// stored with an empty list and true is returned, so the caller skips its plain-name
			// fallback.
			for (TGDBTransName nameNameType : name.getTransNames()) {
				if (TGDBTransLangCode.PYN != nameNameType.getLangCode()) {
					continue;
				}
				TransName transName = new TransName();
				transName.setName(nameNameType.getTransName());
				transName.setTransLanCode(TGDBTransLangCode.PYN.ordinal());
				richTransNames.add(transName);
			}
			doc.addField(fieldName, richName.toStringValue());
			return true;
		}
		return false;
	}
	
	/**
	 * Prefix lengths used by addPoint; MAX is also the hash length requested, so MIN must not
	 * exceed it.
	 */
	public static final int ADMIN_GEOHASH_MAX_LENGTH = 5;
	public static final int ADMIN_GEOHASH_MIN_LENGTH = 3;

	/**
	 * Returns the first state name of type ON, or an empty string when none has that type.
	 */
	protected String getStateOfficalName(TnGeoAdminCenterRecord centerRecord) {
		for (TnGeoAdminRecord stateRecord : centerRecord.getStateNames()) {
			if (TGDBNameType.ON != stateRecord.getName().getType()) {
				continue;
			}
			return stateRecord.getName().getName();
		}
		return "";
	}

	protected String getCityOfficalName(TnGeoAdminCenterRecord centerRecord) {
		for (TnGeoAdminRecord cityRecord : centerRecord.getCityNames()) {
			if (TGDBNameType.ON != cityRecord.getName().getType()) {
				continue;
			}
			return cityRecord.getName().getName();
		}
		return "";
	}
}
