/*
 * Holds one multibox autosuggest request. validateRequest splits the semicolon-separated query
 * into admin, street, cross street, door and place fields plus the focused tag. setMultiboxType
 * then picks a request kind from the intent, the focused tag and which fields are non-empty, after
 * which locale and location context get defaults. Some getters write a cleaned value back into
 * their field, and setMultiboxType can swap street and xstreet, so field values depend on call
 * order. Equality and hashing use the text fields, tag, intent, kind, locale and the user position
 * reduced to a geohash.
 */
package com.fenvovel.onboard.search.autosuggest.multibox.datatypes;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LocationContextUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;
import com.fenvovel.search.commons.types.Program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MultiboxSuggestionRequest extends SuggestionRequest {

	/**
	 * The user position is compared at this geohash precision, so two coordinates that fall in the
	 * same 8-character cell count as the same location for equals and hashCode.
	 */
	private static int GEOHASH_LENGTH_FOR_EQUALITY_DETERMINATION = 8;

	public enum MultiboxTypeEnum {
		MULTIBOX_CITY, NOADMIN_PREFIXSTREET, NOADMIN_PREFIXXSTREET, NOADMIN_EXACTSTREET_EXACTXSTREET, PREFIXADMIN_EXACTSTREET, ADMINPRESENT_STREETPREFIX, ADMINPRESENT_PREFIXXSTREET, ADMINPRESENT_PREFIXSTREET_EXACTXSTREET, PREFIXADMIN_EXACTSTREET_EXACTXSTREET, NOADMIN_PREFIXSTREET_EXACTXSTREET, MULTIBOX_STREET, MULTIBOX_DOOR, MULTIBOX_PLACE
	};

	/**
	 * Filled with the exact names of every Tag constant. parseTheRequest checks keys against it
	 * case-sensitively, so a lower-case key such as "admin" is rejected even though the later
	 * dispatch ignores case.
	 */
	private static Set<String> multiboxTags = new HashSet<String>();

	static {
		for (Tag t : Tag.values()) {
			multiboxTags.add(t.name());
		}
	}

	private List<NameCandidate> wordCandidateList = new ArrayList<NameCandidate>();

	private String admin = "";
	private String street = "";
	private String xstreet = "";
	private String door = "";
	private String place = "";
	private Set<String> alternateQueryStrings = new LinkedHashSet<String>();

	private MultiboxTypeEnum multiboxEnumType;
	private Tag ftag;
	private Intent intent;
	private Program program = null;
	private boolean validateOnly = false;

	public MultiboxSuggestionRequest() {
		super();
	}

	/**
	 * Mixes in the same text fields, enums and locale that equals compares, plus the geohash of
	 * the user position. wordCandidateList, alternateQueryStrings, program, validateOnly and query
	 * do not take part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String geohash = CommonGeoHashUtils.getGeoHash(this.userLat, this.userLon,
				GEOHASH_LENGTH_FOR_EQUALITY_DETERMINATION);

		result = prime * result + ((admin == null) ? 0 : admin.hashCode());
		result = prime * result + ((door == null) ? 0 : door.hashCode());
		result = prime * result + ((ftag == null) ? 0 : ftag.hashCode());
		result = prime * result + ((intent == null) ? 0 : intent.hashCode());
		result = prime * result + ((multiboxEnumType == null) ? 0 : multiboxEnumType.hashCode());
		result = prime * result + ((place == null) ? 0 : place.hashCode());
		result = prime * result + ((street == null) ? 0 : street.hashCode());
		result = prime * result + ((xstreet == null) ? 0 : xstreet.hashCode());
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());

		result = prime * result + ((geohash == null) ? 0 : geohash.hashCode());

		return result;
	}

	/**
	 * Enum fields are compared by identity. The user position counts as equal when both
	 * 8-character geohashes match, ignoring case.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MultiboxSuggestionRequest other = (MultiboxSuggestionRequest) obj;
		if (admin == null) {
			if (other.admin != null)
				return false;
		} else if (!admin.equals(other.admin))
			return false;
		if (door == null) {
			if (other.door != null)
				return false;
		} else if (!door.equals(other.door))
			return false;
		if (ftag != other.ftag)
			return false;
		if (intent != other.intent)
			return false;
		if (multiboxEnumType != other.multiboxEnumType)
			return false;
		if (locale == null ? other.locale != null : !locale.equals(other.locale))
			return false;
		if (place == null) {
			if (other.place != null)
				return false;
		} else if (!place.equals(other.place))
			return false;
		if (street == null) {
			if (other.street != null)
				return false;
		} else if (!street.equals(other.street))
			return false;
		if (xstreet == null) {
			if (other.xstreet != null)
				return false;
		} else if (!xstreet.equals(other.xstreet))
			return false;

		if (!StringUtils.equalsIgnoreCase(
				CommonGeoHashUtils.getGeoHash(this.userLat, this.userLon, GEOHASH_LENGTH_FOR_EQUALITY_DETERMINATION),
				CommonGeoHashUtils.getGeoHash(other.userLat, other.userLon, GEOHASH_LENGTH_FOR_EQUALITY_DETERMINATION)))
			return false;

		return true;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	/**
	 * Requires ftag and intent, throwing InvalidRequestException if either is null. A field counts
	 * as present when it is non-empty, so a single space counts. Any combination not listed leaves
	 * the kind null, and validateRequest then rejects the request.
	 */
	public void setMultiboxType() throws InvalidRequestException {
		boolean adminExists = StringUtils.isNotEmpty(admin);
		boolean streetExists = StringUtils.isNotEmpty(street);
		boolean xstreetExists = StringUtils.isNotEmpty(xstreet);
		boolean doorExists = StringUtils.isNotEmpty(door);
		boolean placeExists = StringUtils.isNotEmpty(place);

		if (null == ftag)
			throw new InvalidRequestException("FTAG is a required field");

		if (null == intent)
			throw new InvalidRequestException("INTENT is a required field");

		// When the user is typing the street and a cross street is also present, street and
		// xstreet are swapped and the kind is the PREFIXXSTREET one. For example, street "Main",
		// xstreet "Oak", no admin and ftag STREET give NOADMIN_PREFIXXSTREET with street "Oak" and
		// xstreet "Main". Calling this method twice swaps them back.
		if (Intent.INTERSECTION == intent) {
			if ((ftag == Tag.STREET) && !streetExists)
				throw new InvalidRequestException("STREET info missing! Cannot proceed");

			if (!adminExists && streetExists && !xstreetExists && ftag == Tag.STREET)
				multiboxEnumType = MultiboxTypeEnum.NOADMIN_PREFIXSTREET;
			else if (!adminExists && streetExists && xstreetExists && ftag == Tag.STREET) {
				multiboxEnumType = MultiboxTypeEnum.NOADMIN_PREFIXXSTREET;
				String temp = street;
				street = xstreet;
				xstreet = temp;
			} else if (!adminExists && streetExists && xstreetExists && ftag == Tag.XSTREET)
				multiboxEnumType = MultiboxTypeEnum.NOADMIN_PREFIXXSTREET;
			else if (!adminExists && streetExists && xstreetExists && ftag == Tag.ADMIN)
				multiboxEnumType = MultiboxTypeEnum.NOADMIN_EXACTSTREET_EXACTXSTREET;

			else if (adminExists && streetExists && !xstreetExists && ftag == Tag.ADMIN)
				multiboxEnumType = MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET;
			else if (adminExists && streetExists && !xstreetExists && ftag == Tag.STREET)
				multiboxEnumType = MultiboxTypeEnum.ADMINPRESENT_STREETPREFIX;
			else if (adminExists && streetExists && xstreetExists && ftag == Tag.XSTREET)
				multiboxEnumType = MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET;
			else if (adminExists && streetExists && xstreetExists && ftag == Tag.STREET) {
				multiboxEnumType = MultiboxTypeEnum.ADMINPRESENT_PREFIXXSTREET;
				String temp = street;
				street = xstreet;
				xstreet = temp;
			} else if (adminExists && streetExists && xstreetExists && ftag == Tag.ADMIN)
				multiboxEnumType = MultiboxTypeEnum.PREFIXADMIN_EXACTSTREET_EXACTXSTREET;
			else
				multiboxEnumType = null;
		} else if (Intent.STREET == intent) {
			// Without a door, a street is needed and the focus must be STREET or ADMIN, and ADMIN
			// also needs an admin. With a door, most focus and field mixes give MULTIBOX_DOOR.
			// Exceptions include ftag STREET with no street, and ftag ADMIN with no admin; both
			// give null.
			if (adminExists && streetExists && !doorExists && ftag == Tag.STREET)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_STREET;
			else if (!adminExists && streetExists && !doorExists && ftag == Tag.STREET)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_STREET;
			else if (adminExists && streetExists && !doorExists && ftag == Tag.ADMIN)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_STREET;

			else if (adminExists && streetExists && doorExists && ftag == Tag.DOOR)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (adminExists && !streetExists && doorExists && ftag == Tag.DOOR)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (adminExists && streetExists && doorExists && ftag == Tag.STREET)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (!adminExists && !streetExists && doorExists && ftag == Tag.DOOR)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (!adminExists && streetExists && doorExists && ftag == Tag.STREET)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (adminExists && streetExists && doorExists && ftag == Tag.ADMIN)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (adminExists && !streetExists && doorExists && ftag == Tag.ADMIN)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else if (!adminExists && streetExists && doorExists && ftag == Tag.DOOR)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_DOOR;
			else
				multiboxEnumType = null;
		} else if (Intent.PLACE == intent) {
			// Any non-empty place gives MULTIBOX_PLACE whether or not an admin is present. With no
			// place the field keeps its earlier value, which is null on a new request.
			if (!adminExists && placeExists)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_PLACE;
			else if (adminExists && placeExists)
				multiboxEnumType = MultiboxTypeEnum.MULTIBOX_PLACE;
		} else
			multiboxEnumType = null;
	}

	public MultiboxTypeEnum getMultiboxEnumType() {
		return multiboxEnumType;
	}

	public String getAdmin() {
		// Commas become spaces and the result is stored back, so "Austin,TX" becomes "Austin TX"
		// and later equals and hashCode see the comma-free form.
		admin = admin.replace(',', ' ');
		return (admin);
	}

	/**
	 * Checks the raw field, before any comma replacement.
	 */
	public boolean hasAdmin() {
		return (!StringUtils.isEmpty(admin));
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getStreet() {
		// the street being typed keeps its surrounding spaces
		if (Tag.STREET != getFtag()) {
			// The trimmed value is stored back into the field. A null ftag also trims, because it
			// is not Tag.STREET.
			street = StringUtils.trim(street);
		}
		return (street);

	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getXStreet() {
		return xstreet;
	}

	public void setXStreet(String xstreet) {
		this.xstreet = xstreet;
	}

	public String getDoor() {
		return (door);
	}

	public void setDoor(String door) {
		this.door = door;
	}

	public Tag getFtag() {
		return ftag;
	}

	public void setFtag(String strTag) throws InvalidRequestException {
		// Upper-casing with Locale.ROOT lets "street" map to STREET under any default locale. A
		// null argument throws NullPointerException here.
		String upperCaseTag = strTag.toUpperCase(Locale.ROOT);
		Tag tag = null;
		try {
			tag = Tag.valueOf(upperCaseTag);
		} catch (IllegalArgumentException ex) {
			throw new InvalidRequestException(upperCaseTag + " is not an expected value for FTAG");
		}

		ftag = tag;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public Program getProgram() {
		return program;
	}

	public void setProgram(Program program) {
		this.program = program;
	}

	public Set<String> getAlternateQueryStrings() {
		return alternateQueryStrings;
	}

	public void setAlternateQueryString(Set<String> queryStrings) {
		this.alternateQueryStrings = queryStrings;
	}

	@Override
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Expects a query such as "ADMIN=Austin;STREET=Ma;FTAG=street". A repeated key overwrites its
	 * earlier value.
	 */
	private void parseTheRequest() throws SearchFlowException {
		if (StringUtils.isEmpty(query))
			throw new InvalidRequestException("Query is null/empty! Cannot proceed!");

		// StringUtils.split drops empty tokens, so ";;" between segments is skipped. For the same
		// reason "ADMIN=" yields only ["ADMIN"] and fails as a missing value, while a segment of
		// just "=" yields an empty array.
		String[] str = StringUtils.split(query, ';');

		for (String key : str) {
			String[] tags = StringUtils.split(key, '=');

			if (tags.length == 0)
				throw new InvalidRequestException("Tag missing in segment " + key);

			if (!multiboxTags.contains(tags[0]))
				throw new InvalidRequestException("Unidentified tag " + tags[0]);

			if (tags.length < 2)
				throw new InvalidRequestException("Required value missing for tag:" + tags[0]);

			// A second '=' inside a value, as in "STREET=a=b", produces three parts and is
			// rejected.
			if (tags.length > 2)
				throw new InvalidRequestException(
						"Multiple values for tag " + tags[0] + " Cannot proceed!");

			// Collapses every whitespace run to one space, so "Main   St" becomes "Main St".
			// Leading and trailing spaces survive as a single space.
			tags[1] = tags[1].replaceAll("\\s+", " ");

			if (StringUtils.equalsIgnoreCase(tags[0], Tag.ADMIN.name())) {
				setAdmin(tags[1]);
			} else if (StringUtils.equalsIgnoreCase(tags[0], Tag.STREET.name()))
				setStreet(tags[1]);
			else if (StringUtils.equalsIgnoreCase(tags[0], Tag.DOOR.name()))
				setDoor(tags[1]);
			else if (StringUtils.equalsIgnoreCase(tags[0], Tag.FTAG.name()))
				setFtag(tags[1]);
			else if (StringUtils.equalsIgnoreCase(tags[0], Tag.XSTREET.name()))
				setXStreet(tags[1]);
			else if (StringUtils.equalsIgnoreCase(tags[0], Tag.BRAND.name()))
				setPlace(tags[1]);

			else
				throw new InvalidRequestException("Unidentified tag " + tags[0]);
		}
	}

	/**
	 * Order matters: parsing sets ftag and the fields that setMultiboxType reads.
	 */
	public void validateRequest() throws SearchFlowException {
		parseTheRequest();
		setMultiboxType();

		if (multiboxEnumType == null)
			throw new InvalidRequestException("Combination is not valid " + query);

		if (!Arrays.asList(Intent.values()).contains(this.intent))
			throw new InvalidRequestException("Intent is not set! Cannot proceed!");

		// Defaults to en_US. The same locale string is then used to build the location context
		// from the user coordinates.
		if (locale == null)
			locale = new Locale("en", "US");

		if (locationContext == null) {
			locationContext = LocationContextUtil.createLocationContext(new GeoPoint(userLat, userLon),
					locale.toString());
		}
	}

	public void setValidateOnly(boolean validateOnly) {
		this.validateOnly = validateOnly;
	}

	public boolean isValidateOnly() {
		return validateOnly;
	}

	public void setWordCandidateList(List<NameCandidate> wordCandidateList) {
		this.wordCandidateList = wordCandidateList;
	}

	public List<NameCandidate> getWordCandidateList() {
		return wordCandidateList;
	}

}
