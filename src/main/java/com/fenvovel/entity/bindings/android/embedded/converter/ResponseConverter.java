/*
 * Converts raw search-backend results (onebox, place search, geocoding, reverse geocoding,
 * autosuggest, word suggestion and discover responses) into the v4 entity-service response models.
 * Each public from* method unwraps a ResponseWrapper and returns null, or a ResponseStatusUtil
 * fallback, when the wrapper or its payload is null. Otherwise it sends each POI through getPlace
 * and convertPoi, and each geocoded address through getAddress and convertAddress. The
 * EntityRequest switches on optional output such as formatted address lines, hidden address
 * elements, rich names and match scores. All methods are static; the only shared state is the
 * read-only WHAT_TYPE_SET. The customer-category methods post-process entities that are already
 * built and mutate them in place.
 */
package com.fenvovel.entity.bindings.android.embedded.converter;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.entity.bindings.android.embedded.facet.PlaceFacetConverter;
import com.fenvovel.entity.bindings.android.embedded.util.LocaleUtil;
import com.fenvovel.entity.bindings.android.embedded.util.ResponseStatusUtil;
import com.fenvovel.entity.bindings.android.embedded.util.rgc.RGCEntityIdCodec;
import com.fenvovel.entity.category.Customer;
import com.fenvovel.entity.category.Region;
import com.fenvovel.entity.category.mapping.CategoryMapping;
import com.fenvovel.entity.category.mapping.CategoryMappingFactory;
import com.fenvovel.entity.commons.pagination.PaginationContextHelper;
import com.fenvovel.entity.service.commons.EntityServiceConsts;
import com.fenvovel.entity.service.commons.v4.datatypes.PageType;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.entity.service.model.common.Category;
import com.fenvovel.entity.service.model.common.DoorNumberRange;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.NameValue;
import com.fenvovel.entity.service.model.common.PhoneNumber;
import com.fenvovel.entity.service.model.common.Street;
import com.fenvovel.entity.service.model.common.policy.ApiConfiguration;
import com.fenvovel.entity.service.model.v4.AdditionalAttributeType;
import com.fenvovel.entity.service.model.v4.AddressType;
import com.fenvovel.entity.service.model.v4.AdminType;
import com.fenvovel.entity.service.model.v4.AltName;
import com.fenvovel.entity.service.model.v4.CategoryGroup;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntityAddress;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityGroup;
import com.fenvovel.entity.service.model.v4.EntityPlace;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityResponseWithResults;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;
import com.fenvovel.entity.service.model.v4.Facet;
import com.fenvovel.entity.service.model.v4.Metadata;
import com.fenvovel.entity.service.model.v4.MetadataItemDescriptor;
import com.fenvovel.entity.service.model.v4.PaginationContext;
import com.fenvovel.entity.service.model.v4.PlaceSource;
import com.fenvovel.entity.service.model.v4.QueryResolution;
import com.fenvovel.entity.service.model.v4.QueryTag;
import com.fenvovel.entity.service.model.v4.RichAddress;
import com.fenvovel.entity.service.model.v4.RichField;
import com.fenvovel.entity.service.model.v4.RichName;
import com.fenvovel.entity.service.model.v4.Suggestion;
import com.fenvovel.entity.service.model.v4.WordSuggestion;
import com.fenvovel.onboard.commons.datatypes.EncodedPhone;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.datatype.DoorRange;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.geocoder.GeocoderResponse;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.OneboxResult;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.places.PlaceDiscoverResponse;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordMatchType;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResult;
import com.fenvovel.query.knowledge.address.DisplayFilter;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ResponseConverter {


    private static final String WHAT_WHERE_EQUALS = "=";
    /**
     * Joins the names of all "what" tags of one candidate into a single space-separated what
     * string.
     */
    private static final String WHAT_DELIMITER = " ";
    /**
     * Separates the "Type=Name" pairs in a where string, for example "City=X;State=Y".
     */
    private static final String WHAT_WHERE_DELIMITER=";";


    /**
     * Tag types routed to the what part of a QueryTag; every other tag type, such as CITY, becomes
     * a where pair instead.
     */
    static private Set<String> WHAT_TYPE_SET = new HashSet<>(Arrays.asList("BRAND"));

    /**
     * Each onebox result becomes a place when it carries a POI, otherwise an address when it
     * carries one; POI wins when both are present, and results with neither are dropped. hasMore
     * is copied from the backend response so paging still works when some results are dropped.
     */
    public static EntitySearchResponse fromOneboxResponse(EntityRequest entityRequest, ServiceRequest serviceRequest, ResponseWrapper<OneboxResponse> respWrapper) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Entity> resutls = new ArrayList<Entity>();
            Entity entity;
            OneboxResponse oneboxResponse = respWrapper.getResponse();
            if (oneboxResponse.getOneboxResults() != null) {
                for (OneboxResult result : oneboxResponse.getOneboxResults()) {
                    // Reset on every pass so that a result with neither POI nor address cannot
                    // re-add the entity built in the previous iteration.
                    entity = null;
                    if (result.getPoi() != null) {
                        entity = getPlace(result.getPoi(), entityRequest, serviceRequest);
                    } else if (result.getAddress() != null) {
                        entity = getAddress(entityRequest, serviceRequest, result.getAddress());
                    }
                    if (entity != null) {
                        resutls.add(entity);
                    }
                }
            }
            EntitySearchResponse response = new EntitySearchResponse();
            response.setResults(resutls);
            response.setHasMore(oneboxResponse.hasMore());
            return response;
        } else {
            return null;
        }
    }

    /**
     * The search location is always set, even when no tag candidate converts; queryTags stays
     * unset rather than empty when every candidate is rejected by getQueryTag.
     */
    public static QueryResolution fromOneboxTagCandidate(ResponseWrapper<OneboxResponse> respWrapper) {
        if (null == respWrapper || null == respWrapper.getResponse()) {
            return null;
        }

        OneboxResponse oneboxResponse = respWrapper.getResponse();
        QueryResolution queryResolution = new QueryResolution();
        // set location
        GeoPoint searchLocation = new GeoPoint(oneboxResponse.getSearchLat(), oneboxResponse.getSearchLon());
        queryResolution.setSearchLocation(searchLocation);

        // set tag candidate
        if (oneboxResponse.getTagCandidatesInUse() != null) {
            // Reads the same list through the wrapper again; it is the list already null-checked
            // via oneboxResponse above.
            List<TagCandidate> tagCandidatesInUse = respWrapper.getResponse().getTagCandidatesInUse();
            List<QueryTag> queryTags = new ArrayList<>();

            QueryTag queryTag;
            for (TagCandidate tagCandidate : tagCandidatesInUse) {
                queryTag = getQueryTag(tagCandidate);
                if (queryTag != null) {
                    queryTags.add(queryTag);
                }
            }
            if (!queryTags.isEmpty()) {
                queryResolution.setQueryTags(queryTags);
            }
        }

        return queryResolution;
    }

    /**
     * Pairs tag i with name i. For example, tags [BRAND, CITY] with names [Acme, Springfield] give
     * what "Acme" and where "City=Springfield". Mismatched or null lists return null, so the
     * caller drops the candidate. Two empty lists yield a QueryTag with neither field set, which
     * the caller still keeps.
     */
    private static QueryTag getQueryTag(TagCandidate tagCandidate) {

        List<String> listTag = tagCandidate.getTag();
        List<String> listName = tagCandidate.getName();

        if (null == listTag || null == listName || listTag.size() != listName.size()) {
            return null;
        }

        QueryTag queryTag = new QueryTag();

        List<String> listWhat = new ArrayList<>();
        List<String> listWhere = new ArrayList<>();

        for (int i = 0; i < listTag.size(); i++) {
            if (WHAT_TYPE_SET.contains(listTag.get(i))) {
                listWhat.add(listName.get(i));
            } else {


                // The tag type is re-cased by getNormalizedTypeString, so CITY becomes City, and
                // is joined to the name with an equals sign.
                listWhere.add(getNormalizedTypeString(listTag.get(i)) + "=" + listName.get(i));
            }
        }

        // what and where are only set when they have content, leaving the field null rather than
        // an empty string.
        if (!listWhat.isEmpty()) {
            queryTag.setWhat(StringUtils.join(listWhat, WHAT_DELIMITER));
        }

        if (!listWhere.isEmpty()) {
            queryTag.setWhere(StringUtils.join(listWhere, WHAT_WHERE_DELIMITER));
        }
        return queryTag;
    }

    /**
     * convert the type string like CITY to City
     */
    private static String getNormalizedTypeString(String type) {
        // Null or empty input is returned unchanged. A one-letter type works because substring(1)
        // is then empty, so "c" gives "C".
        if (null == type || type.isEmpty()) {
            return type;
        }
        return type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase();
    }

    /**
     * Converts every geocoded address in order. A null serviceRequest is passed, so address lines
     * built here get no language or location context.
     */
    private static List<Entity> getAddresses(EntityRequest entityRequest, GeoCodingResponse geocoderResponse) {
        List<Entity> entities = new ArrayList<Entity>();
        if (geocoderResponse != null && geocoderResponse.getAddresses() != null) {
            for (GeoCodedAddress geoAddress : geocoderResponse.getAddresses()) {
                entities.add(getAddress(entityRequest, null, geoAddress));
            }
        }
        return entities;
    }

    /**
     * Never returns null. The id must be read after convertAddress, because the fallback id is
     * built from the coordinates that convertAddress fills in.
     */
    private static Entity getAddress(EntityRequest entityRequest, ServiceRequest serviceRequest, GeoCodedAddress geoAddress) {
        Entity entity = new Entity();
        entity.setType(EntityType.address);
        entity.setId(geoAddress.getEntityId());
        EntityAddress address = convertAddress(entityRequest, serviceRequest, geoAddress);
        entity.setAddress(address);
        // A null, empty or whitespace-only backend id is replaced by the RGC prefix plus the
        // encoded display coordinates, so address entities always end up with some id.
        if (entity.getId() == null || entity.getId().trim().length() == 0) {
            GeoPoint point = address.getGeoCoordinates();
            entity.setId(EntityServiceConsts.RGC_ENTITY_PREFIX + RGCEntityIdCodec.encode(point));
        }
        return entity;
    }

    /**
     * Most fields are copied only when the geocoded address has a StdAddress; door ranges and, if
     * requested, scores are applied even without one. entityRequest must be non-null because its
     * additional-attribute flags are read unconditionally.
     */
    private static EntityAddress convertAddress(EntityRequest entityRequest, ServiceRequest serviceRequest, GeoCodedAddress geoAddress) {
        EntityAddress address = new EntityAddress();
        StdAddress stdAddr = geoAddress.getAddress();
        if (stdAddr != null) {
            address.setCity(getNormalizedName(stdAddr.getCity()));
            address.setCountry(getCountryCode(stdAddr.getCountry()));
            address.setCounty(getNormalizedName(stdAddr.getCounty()));
            address.setCrossStreet(convertStreet(stdAddr.getXstreet()));
            // The display location becomes the main geo coordinate and the backend location is
            // appended as a navigation coordinate; either may be missing, which ensureCoordinates
            // then fills from the other.
            GeoPoint displayLocation = convertLocation(geoAddress.getDisplayLocation());
            if (displayLocation != null) {
                address.setGeoCoordinates(displayLocation);
            }
            GeoPoint navLocation = convertLocation(geoAddress.getLocation());
            if (navLocation != null) {
                address.addNavCoordinate(navLocation);
            }
            ensureCoordinates(address);
            // The house number takes the original (not normalized) door name, like every field
            // read through getNormalizedName.
            address.setHouseNumber(getNormalizedName(stdAddr.getDoor()));
            address.setLocality(getNormalizedName(stdAddr.getLocality()));
            address.setPostalCode(getNormalizedName(stdAddr.getPostalcode()));
            address.setState(getNormalizedName(stdAddr.getState()));
            address.setStreet(convertStreet(stdAddr.getStreet()));
            address.setSubLocality(getNormalizedName(stdAddr.getSubLocality()));
            // The backend display string is kept as the formatted address whether or not
            // structured address lines are produced next.
            address.setFormattedAddress(geoAddress.getDisplayString());


            // Adds structured address lines only when the request asked for them; see
            // setAddressLines.
            setAddressLines(entityRequest, serviceRequest, geoAddress, address);

            AddressType addressType = getAddressType(geoAddress);
            address.setAddressType(addressType);
            AdminType adminType = getAdmin(geoAddress);
            address.setAdminType(adminType);
            address.setDataSource(geoAddress.getSource());
            address.setAddressId(stdAddr.getId());
            address.setCrossAddressId(stdAddr.getXstreetId());
            // Translations are attached only when at least one exists, so the field stays unset
            // instead of holding an empty list.
            List<NameValue> translateNames = getTranslateNames(stdAddr);
            if (!translateNames.isEmpty()) {
                address.setTranslateNames(translateNames);
            }
            // Rich names are built only on request, and are set only when the backend supplied a
            // rich address.
            if (entityRequest.isAdditionalAttributeRequired(AdditionalAttributeType.richAddress)) {
                RichAddress richAddress = getRichAddress(geoAddress);
                if (richAddress != null) {
                    address.setRichAddress(richAddress);
                }
            }

        }
        if (geoAddress.getDoorRanges() != null) {
            address.setDoorNumberRanges(getDoorNumberRanges(geoAddress.getDoorRanges()));
        }

        // Scores are independent of the StdAddress check, so an address without one can still
        // carry a scores list.
        if (entityRequest.isAdditionalAttributeRequired(AdditionalAttributeType.addressScore)) {
            setScore(address, geoAddress.getScore());
        }

        return address;
    }

    /**
     * Does nothing unless the request specifies an address line. serviceRequest is optional;
     * without it the formatter gets null language and location contexts. The request's hidden
     * elements become a DisplayFilter so those parts are left out of the lines.
     */
    private static void setAddressLines(EntityRequest entityRequest, ServiceRequest serviceRequest, GeoCodedAddress geoAddress, EntityAddress address) {
        AddressLine addressLine = entityRequest.getAddressLine();
        if (addressLine == null) {
            return;
        }
        LanguageContext langaugeContext = null;
        LocationContext locationContext = null;
        if (serviceRequest != null) {
            langaugeContext = serviceRequest.getLanguageContext();
            locationContext = serviceRequest.getLocationContext();
        }
        Locale locale = LocaleUtil.getLocale(entityRequest.getLocale());
        DisplayFilter filter = buildFilter(entityRequest.getAddressHiddenElement());
        List<String> displayString = DisplayFormatter.getDisplayString(geoAddress, locale, filter, null, addressLine, locationContext, langaugeContext);
        address.setAddressLines(displayString);
    }

    /**
     * The scores list is created even when score is null, so a request for scores always yields at
     * least an empty list. A total of 0.85 is stored as "total-score" = "0.85"; each per-attribute
     * entry is named by its enum constant lower-cased, so CITY becomes "city", in the map's
     * iteration order. Entries with a null key or value are skipped.
     */
    private static void setScore(EntityAddress address, Score score) {
        if (address.getScores() == null) {
            address.setScores(new ArrayList<NameValue>());
        }
        if (score != null) {
            addScore(address, "total-score", String.valueOf(score.getFloatScore()));
            if (score.getScoreMap() != null) {
                for (Map.Entry<AddressAttribute, Score> scoreEntry : score.getScoreMap().entrySet()) {
                    if (scoreEntry.getValue() != null && scoreEntry.getKey() != null) {
                        addScore(address, scoreEntry.getKey().name().toLowerCase(), String.valueOf(scoreEntry.getValue().getFloatScore()));
                    }
                }
            }
        }
    }

    /**
     * Requires the scores list to exist already, which setScore guarantees before calling.
     */
    private static void addScore(EntityAddress address, String key, String value) {
        NameValue nameValue = new NameValue();
        nameValue.setName(key);
        nameValue.setValue(value);
        address.getScores().add(nameValue);
    }

    /**
     * Two-way fill: a missing geo coordinate takes the first navigation coordinate, and an empty
     * navigation list receives the geo coordinate. After the first step the second can only act
     * when navigation was empty from the start. When both are missing nothing changes.
     */
    private static void ensureCoordinates(EntityAddress address) {
        if (address.getGeoCoordinates() == null && CollectionUtils.isNotEmpty(address.getNavCoordinates())) {
            address.setGeoCoordinates(address.getNavCoordinates().get(0));
        }
        if (address.getGeoCoordinates() != null && CollectionUtils.isEmpty(address.getNavCoordinates())) {
            address.addNavCoordinate(address.getGeoCoordinates());
        }
    }

    /**
     * Returns null when the backend has no rich address. Only city, state, county, locality and
     * sub-locality are carried over.
     */
    private static RichAddress getRichAddress(GeoCodedAddress geoAddress) {
        RichAddress entityRichAddress = null;
        if (geoAddress.getRichAddress() != null) {
            entityRichAddress = new RichAddress();
            entityRichAddress.setCity(getRichField(geoAddress.getRichAddress().getCity()));
            entityRichAddress.setState(getRichField(geoAddress.getRichAddress().getState()));
            entityRichAddress.setCounty(getRichField(geoAddress.getRichAddress().getCounty()));
            entityRichAddress.setLocality(getRichField(geoAddress.getRichAddress().getLocality()));
            entityRichAddress.setSubLocality(getRichField(geoAddress.getRichAddress().getSubLocality()));
        }
        return entityRichAddress;
    }


    /**
     * Converts one backend rich field. An absent official or alternative name list is left unset
     * rather than turned into an empty list, so consumers can tell missing names from none.
     */
    private static RichField getRichField(com.fenvovel.onboard.search.address.datatype.rich.RichField richField) {
        RichField entityRichField = null;
        if (richField != null) {
            entityRichField = new RichField();
            if (richField.getOfficialNames() != null) {
                List<RichName> officalNames = new ArrayList<>();
                RichName officalName;
                for (com.fenvovel.onboard.index.address.street.RichName richName : richField.getOfficialNames()) {
                    officalName = getRichName(richName);
                    officalNames.add(officalName);
                }
                entityRichField.setOfficialNames(officalNames);
            }
            if (richField.getAlternativeNames() != null) {
                List<RichName> altNames = new ArrayList<>();
                RichName altName;
                for (com.fenvovel.onboard.index.address.street.RichName richName : richField.getAlternativeNames()) {
                    altName = getRichName(richName);
                    altNames.add(altName);
                }
                entityRichField.setAlternativeNames(altNames);
            }
        }
        return entityRichField;
    }


    private static RichName getRichName(com.fenvovel.onboard.index.address.street.RichName richName) {
        RichName entityRichName = new RichName();
        // StringUtils.upperCase passes null through, so a missing language stays null; "en"
        // becomes "EN".
        entityRichName.setLanguage(StringUtils.upperCase(richName.getLanguage()));
        entityRichName.setName(richName.getName());
        return entityRichName;
    }

    /**
     * Expects a non-null list, which convertAddress checks. Each backend range maps one-to-one
     * onto prefix, start and end.
     */
    private static List<DoorNumberRange> getDoorNumberRanges(List<DoorRange> doorRanges) {
        List<DoorNumberRange> doorNumberRanges = new ArrayList<>();
        for (DoorRange doorRange : doorRanges) {
            doorNumberRanges.add(new DoorNumberRange(doorRange.getPrefix(), doorRange.getStart(), doorRange.getEnd()));
        }
        return doorNumberRanges;
    }

    /**
     * City, top city and salvage city all collapse to the single city type. Any unlisted backend
     * type, or none at all, gives null, so the field is simply absent.
     */
    static AddressType getAddressType(GeoCodedAddress geoAddress) {
        AddressType type = null;
        if (geoAddress.getAddressType() != null) {
            switch (geoAddress.getAddressType()) {
                case CITY:
                case TOP_CITY:
                case SALVAGE_CITY:
                    type = AddressType.city;
                    break;
                case STREET:
                    type = AddressType.street;
                    break;
                case CROSS_STREET:
                    type = AddressType.cross_street;
                    break;
                case STATE:
                    type = AddressType.state;
                    break;
                case COUNTY:
                    type = AddressType.county;
                    break;
                case LOCALITY:
                    type = AddressType.locality;
                    break;
                case ZIP:
                    type = AddressType.zipcode;
                    break;
                default:
                    type = null;
                    break;
            }
        }
        return type;
    }

    /**
     * Fixed key order: city, state, county, locality, sub_locality, street, xstreet. Each
     * translation becomes its own entry under the field's key, so a city with translations [A, B]
     * yields two entries named "city". Fields without translations contribute nothing, and the
     * result may be empty but is never null.
     */
    static List<NameValue> getTranslateNames(StdAddress stdAddress) {
        List<NameValue> additionalData = new ArrayList<>();
        addTranslateName(additionalData, "city", stdAddress.getCity());
        addTranslateName(additionalData, "state", stdAddress.getState());
        addTranslateName(additionalData, "county", stdAddress.getCounty());
        addTranslateName(additionalData, "locality", stdAddress.getLocality());
        addTranslateName(additionalData, "sub_locality", stdAddress.getSubLocality());
        addTranslateName(additionalData, "street", stdAddress.getStreet());
        addTranslateName(additionalData, "xstreet", stdAddress.getXstreet());
        return additionalData;
    }

    /**
     * Appends nothing when the name is null or has no translations, so callers can pass any
     * address part directly.
     */
    static void addTranslateName(List<NameValue> additionalData, String name, NormalizeName normalizedName) {
        if (isTranslateNameAvailable(normalizedName)) {
            List<NameValue> translateNames = createTranslateName(name, normalizedName.getTranslateName());
            if (!translateNames.isEmpty()) {
                additionalData.addAll(translateNames);
            }
        }
    }

    static boolean isTranslateNameAvailable(NormalizeName normalizedName) {
        return normalizedName != null && CollectionUtils.isNotEmpty(normalizedName.getTranslateName());
    }

    /**
     * Produces one NameValue per list element, all sharing the same name; an empty list gives an
     * empty result.
     */
    static List<NameValue> createTranslateName(String name, List<String> list) {
        List<NameValue> translateNames = new ArrayList<>();
        for (String value : list) {
            NameValue nv = new NameValue();
            nv.setName(name);
            nv.setValue(value);
            translateNames.add(nv);
        }
        return translateNames;
    }

    /**
     * A null mask gives null. Capital city and municipality map to their own types, and every
     * other mask value is reported as normal.
     */
    static AdminType getAdmin(GeoCodedAddress geoAddress) {
        AdminType type = null;
        if (geoAddress.getMaskValue() != null) {
            switch (geoAddress.getMaskValue()) {
                case CAPITAL_CITY:
                    type = AdminType.capitial;
                    break;
                case MUNICIPALITY:
                    type = AdminType.municipality;
                    break;
                default:
                    type = AdminType.normal;
                    break;
            }
        }
        return type;
    }

    /**
     * Reports the country by its ISO3 name; a missing country stays null.
     */
    private static String getCountryCode(ACCountry c) {
        if (c == null) {
            return null;
        }
        return c.getIso3Name();
    }

    /**
     * Returns the original name, not a normalized form, despite what the method name suggests;
     * null stays null.
     */
    private static String getNormalizedName(NormalizeName admin) {
        if (admin == null) {
            return null;
        }
        return admin.getOriginalName();
    }

    private static Street convertStreet(com.fenvovel.address.common.datatype.address.Street street) {
        if (street == null) {
            return null;
        }
        Street v4Street = new Street();
        v4Street.setBody(street.getBody());
        v4Street.setFormattedName(street.getOriginalName());
        // Prefers the prefix street type and falls back to the suffix type only when the prefix is
        // null, empty or whitespace.
        v4Street.setType(StringUtils.isBlank(street.getPrefixStreetType()) ? street.getSuffixStreetType() : street.getPrefixStreetType());
        return v4Street;
    }

    /**
     * Copies latitude and longitude into a new v4 point; a missing geocode gives null so callers
     * can skip it.
     */
    private static GeoPoint convertLocation(GeoCode geoCode) {
        if (geoCode == null) {
            return null;
        }
        GeoPoint v4Point = new GeoPoint();
        v4Point.setLatitude(geoCode.getLatitude());
        v4Point.setLongitude(geoCode.getLongitude());
        return v4Point;

    }

    /**
     * Expects a non-null response. Every POI is converted in order; getPlace never returns null,
     * so no filtering is needed.
     */
    public static List<Entity> getPlaces(PlaceSearchResponse placeSearchResponse, EntityRequest request, ServiceRequest serviceRequest) {
        Entity entity;
        List<Entity> entities = new ArrayList<Entity>();
        if (placeSearchResponse.getPois() != null) {
            for (POI poi : placeSearchResponse.getPois()) {
                entity = getPlace(poi, request, serviceRequest);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * request may be null, in which case locale, address line and hidden elements stay null and no
     * address lines are produced. The facet steps run in order: the basic facet first, then
     * setFacet copies gas price, parking and open hours into it, then the available facets.
     * Running setFacet first would let the basic facet replace the copied values.
     */
    public static Entity getPlace(POI poi, EntityRequest request, ServiceRequest serviceRequest) {
        Entity entity = new Entity();
        entity.setId(getEntityPlaceId(poi.getId()));
        entity.setType(EntityType.place);
        Locale locale = null;
        AddressLine addressLine = null;
        List<AddressType> addressHiddenElement = null;
        if (request != null) {
            locale = LocaleUtil.getLocale(request.getLocale());
            addressLine = request.getAddressLine();
            addressHiddenElement = request.getAddressHiddenElement();
        }
        EntityPlace place = convertPoi(poi, locale, serviceRequest, addressLine, addressHiddenElement);
        entity.setPlace(place);

        Facet basicFacet = PlaceFacetConverter.createBasicFacet(entity, poi);
        if (basicFacet != null) {
            entity.setFacet(basicFacet);
        }
        setFacet(entity, poi);
        PlaceFacetConverter.createAvailableFacets(entity, poi);

        return entity;
    }

    /**
     * Adds the "P-" place prefix only when it is missing, compared case-insensitively: "123"
     * becomes "P-123", while "p-123" is returned unchanged.
     */
    public static String getEntityPlaceId(String poiId) {
        if (!StringUtils.startsWithIgnoreCase(poiId, "P-")) {
            return "P-" + poiId;
        } else {
            return poiId;
        }
    }

    /**
     * Builds minimal place entities holding only id, type and name; every id gets the same name.
     * poiIds must be non-null.
     */
    public static List<Entity> getLightweightPlaces(String[] poiIds, String poiName) {
        List<Entity> entities = new ArrayList<Entity>();
        Entity entity;
        for (String poiId : poiIds) {
            entity = new Entity();
            entity.setId(getEntityPlaceId(poiId));
            entity.setType(EntityType.place);
            EntityPlace place = new EntityPlace();
            place.setName(poiName);
            entity.setPlace(place);

            entities.add(entity);
        }
        return entities;
    }

    /**
     * Creates an empty facet when getPlace produced none, then overwrites only gas price, parking
     * and open hours from the POI facet; other facet fields are untouched.
     */
    private static void setFacet(Entity entity, POI poi) {
        Facet poiFacet = poi.getFacet();
        if (poiFacet != null) {
            if (entity.getFacet() == null) {
                entity.setFacet(new Facet());
            }
            entity.getFacet().setGasPrice(poiFacet.getGasPrice());
            entity.getFacet().setParking(poiFacet.getParking());
            entity.getFacet().setOpenHours(poiFacet.getOpenHours());
        }
    }

    /**
     * Detail counterpart of getPlaces: each POI goes through getPlaceDetail, so the request must
     * be non-null.
     */
    public static List<Entity> getPlaceDetails(PlaceSearchResponse placeSearchResponse, EntityDetailRequest request, ServiceRequest serviceRequest) {
        Entity entity;
        List<Entity> entities = new ArrayList<Entity>();
        if (placeSearchResponse.getPois() != null) {
            for (POI poi : placeSearchResponse.getPois()) {
                entity = getPlaceDetail(poi, request, serviceRequest);
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * Builds the normal place first, then asks for a detail-level facet. That facet replaces the
     * one from getPlace only when it is non-null; otherwise the basic facet stays.
     */
    public static Entity getPlaceDetail(POI poi, EntityDetailRequest request, ServiceRequest serviceRequest) {
        Entity entity = getPlace(poi, request, serviceRequest);

        // The request must be non-null here, unlike in getPlace, because its locale and detail
        // level are read directly.
        String localeStr = request.getLocale();
        Locale locale = LocaleUtil.getLocale(localeStr);

        Facet facet = PlaceFacetConverter.createFacet(entity, poi, request.getDetailLevel(), locale, request.isIncludeChildEntities());
        if (facet != null) {
            entity.setFacet(facet);
        }

        return entity;
    }

    /**
     * Maps the flat POI fields onto one EntityPlace holding a single address. Optional parts
     * (contacts, brands, sources, pvId, alternative name) are set only when they have content, so
     * absent data stays unset rather than empty. locale, serviceRequest, addressLine and
     * hiddenElements may all be null.
     */
    public static EntityPlace convertPoi(POI poi, Locale locale, ServiceRequest serviceRequest, AddressLine addressLine, List<AddressType> hiddenElements) {
        EntityPlace place = new EntityPlace();
        place.setName(poi.getName());


        List<Category> categories = poi.getCategories();
        if (CollectionUtils.isNotEmpty(categories)) {
            for (Category category : categories) {
                place.addCategory(category);
            }
        }

        EntityAddress address = new EntityAddress();
        address.setCity(poi.getCity());
        address.setCountry(poi.getCountry());
        // set geocode and navcode
        address.setGeoCoordinates(new GeoPoint(poi.getLat(), poi.getLon()));
        address.addNavCoordinate(new GeoPoint(poi.getNavLat(), poi.getNavLon()));
        ensureCoordinates(address);

        address.setHouseNumber(poi.getDoorNum());
        address.setPostalCode(poi.getPostalcode());
        address.setState(poi.getState());
        // The POI street is a single string, so it becomes both the formatted name and the body,
        // with no street type split off.
        Street street = new Street();
        street.setFormattedName(poi.getStreet());
        street.setBody(poi.getStreet());
        address.setStreet(street);
        // Locality comes from the POI's built-up area field.
        address.setLocality(poi.getBuildUp());
        address.setNavHouseNumber(poi.getNavDoorNum());
        // A navigation street is added only when the POI has a non-empty one, so the field is
        // absent otherwise.
        if (StringUtils.isNotEmpty(poi.getNavStreet())) {
            Street navStreet = new Street();
            navStreet.setFormattedName(poi.getNavStreet());
            navStreet.setBody(poi.getNavStreet());
            address.setNavStreet(navStreet);
        }

        LanguageContext langaugeContext = null;
        LocationContext locationContext = null;
        if (serviceRequest != null) {
            langaugeContext = serviceRequest.getLanguageContext();
            locationContext = serviceRequest.getLocationContext();
        }
        // The POI display address is always kept as the formatted address; structured lines are
        // added only when an address line is requested, and they use the POI overload of the
        // formatter.
        address.setFormattedAddress(poi.getDisplayAddress());
        if (addressLine != null) {
            address.setAddressLines(DisplayFormatter.getDisplayString(poi, locale, buildFilter(hiddenElements), addressLine, locationContext, langaugeContext));
        }

        place.addAddress(address);

        // Emails, websites and phones are flattened into NameValue lists under a fixed name; blank
        // values are dropped, and a list is set only when something remains.
        List<NameValue> emails = getNameValueList("Email", poi.getEmail());
        if (CollectionUtils.isNotEmpty(emails)) {
            place.setEmail(emails);
        }

        List<NameValue> websites = getNameValueList("Website", poi.getWebsite());
        if (CollectionUtils.isNotEmpty(websites)) {
            place.setWebsite(websites);
        }

        List<NameValue> phones = getNameValueList("Phone", poi.getPhone());
        if (CollectionUtils.isNotEmpty(phones)) {
            place.setPhone(phones);
        }

        // Structured phone numbers come from the encoded phones and are set alongside the plain
        // phone strings, not instead of them.
        List<PhoneNumber> phoneNumbers = getPhoneNumbers(poi);
        if (CollectionUtils.isNotEmpty(phoneNumbers)) {
            place.setPhoneNumbers(phoneNumbers);
        }

        // Each chain id becomes a brand id, in the same order.
        if (poi.getChainIds() != null && !poi.getChainIds().isEmpty()) {
            List<String> brandIds = new ArrayList<String>();
            for (String chainId : poi.getChainIds()) {
                brandIds.add(String.valueOf(chainId));
            }
            place.setBrandIds(brandIds);
        }

        // The brand icons are copied into a new list.
        if (poi.getBrandIcons() != null) {
            place.setBrandIconIds(new ArrayList<String>(
                    poi.getBrandIcons()));
        }

        List<PlaceSource> placeSources = getPlaceSources(poi);
        if (!placeSources.isEmpty()) {
            place.setPlaceSources(placeSources);
        }

        if (StringUtils.isNotEmpty(poi.getPvID())) {
            place.setPvId(poi.getPvID());
        }


        // A non-empty matched name, the name the query hit, becomes the place's only alternative
        // name.
        if (StringUtils.isNotEmpty(poi.getMatchedName())) {
            AltName altName = new AltName();
            altName.setName(poi.getMatchedName());
            List<AltName> altNames = new ArrayList<AltName>();
            altNames.add(altName);
            place.setAltNames(altNames);

        }


        return place;
    }

    /**
     * Maps each hidden address type to the matching exclusion: country, state, city, county,
     * street, locality, zipcode and door. Any other type is ignored, and duplicates just repeat
     * the same exclusion. A null or empty list yields a filter with no exclusions.
     */
    private static DisplayFilter buildFilter(List<AddressType> hiddenElements) {
        DisplayFilter filter = DisplayFilter.builder();
        if (hiddenElements != null) {
            for (AddressType hiddenElement : hiddenElements) {
                if (hiddenElement.equals(AddressType.country)) {
                    filter.excludeCountry();
                }
                if (hiddenElement.equals(AddressType.state)) {
                    filter.excludeState();
                }
                if (hiddenElement.equals(AddressType.city)) {
                    filter.excludeCity();
                }
                if (hiddenElement.equals(AddressType.county)) {
                    filter.excludeCounty();
                }
                if (hiddenElement.equals(AddressType.street)) {
                    filter.excludeStreet();
                }
                if (hiddenElement.equals(AddressType.locality)) {
                    filter.excludeLocality();
                }
                if (hiddenElement.equals(AddressType.zipcode)) {
                    filter.excludePostalCode();
                }
                if (hiddenElement.equals(AddressType.door)) {
                    filter.excludeDoor();
                }
            }
        }
        return filter;

    }

    /**
     * A null array gives an empty list. Example: name "Phone" with values ["123", "", null] yields
     * one entry, Phone = "123", because blank values produce no entry.
     */
    static List<NameValue> getNameValueList(String name, String[] values) {
        List<NameValue> result = new ArrayList<NameValue>();

        if (values != null) {
            for (String value : values) {
                List<NameValue> list = getNameValueList(name, value);

                if (list != null && !list.isEmpty()) {
                    result.addAll(list);
                }
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty list, when name or value is empty. The list from Arrays.asList is
     * fixed-size, so callers copy it with addAll instead of adding to it.
     */
    static List<NameValue> getNameValueList(String name, String value) {
        List<NameValue> list = null;

        if (StringUtils.isNotEmpty(name)
                && StringUtils.isNotEmpty(value)) {
            NameValue nv = new NameValue();
            nv.setName(name);
            nv.setValue(value);
            list = Arrays.asList(nv);
        }

        return list;
    }

    /**
     * Unlike the other helpers this returns null, not an empty list, when the POI has no encoded
     * phones. The local number falls back to the raw data only when it is null: local null with
     * raw "5551234" gives "5551234", but an empty local number is kept.
     */
    static List<PhoneNumber> getPhoneNumbers(POI poi) {
        List<PhoneNumber> phoneNumbers = null;
        List<EncodedPhone> encodePhoneNumbers = poi.getEncodedPhone();
        if (CollectionUtils.isNotEmpty(encodePhoneNumbers)) {
            phoneNumbers = new ArrayList<>();
            for (EncodedPhone encodePhone : encodePhoneNumbers) {
                PhoneNumber phoneNumber = new PhoneNumber();
                phoneNumber.setAreaCode(encodePhone.getAreaCode());
                phoneNumber.setPrefix(encodePhone.getPrefix());
                phoneNumber.setCountryCode(encodePhone.getCountryCode());
                String localNumber = StringUtils.defaultString(encodePhone.getLocalNumber(), encodePhone.getRawData());
                phoneNumber.setLocalNumber(localNumber);
                phoneNumbers.add(phoneNumber);
            }
        }
        return phoneNumbers;
    }

    /**
     * Converts a place source only when the POI has vendor ids, so the list holds at most one
     * source and is never null.
     */
    static List<PlaceSource> getPlaceSources(POI poi) {
        List<PlaceSource> list = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(poi.getVendorId())) {
            final PlaceSource placeSource = PlaceSourceConverter.convertPlaceSource(poi);
            if (placeSource != null) {
                list.add(placeSource);
            }
        }
        return list;
    }

    /**
     * Wraps getPlaces for a place search and copies the hasMore and forceDataLocally flags;
     * returns null when wrapper or payload is missing.
     */
    public static EntitySearchResponse fromCoseResponse(ResponseWrapper<PlaceSearchResponse> respWrapper, EntityRequest request, ServiceRequest serviceRequest) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            EntitySearchResponse response = new EntitySearchResponse();

            PlaceSearchResponse coseResponse = respWrapper.getResponse();
            List<Entity> entities = getPlaces(coseResponse, request, serviceRequest);
            response.setResults(entities);
            response.setHasMore(coseResponse.hasMore());
            response.setForceDataLocally(coseResponse.isForceDataLocally());

            return response;
        } else {
            return null;
        }
    }

    /**
     * convert to customer category, only support for fremont
     *
     * @param response   response
     * @param apiConfig api config
     */
    public static void convert2CustomerCategory(EntityResponseWithResults response,
                                            ApiConfiguration apiConfig) {
        // Nothing is done for an empty or null result list. For each place, every category id is
        // looked up in the mapping and the category list is replaced by new categories holding
        // only the mapped ids. A category mapping to several ids expands to several entries, and
        // one mapping to null is dropped. Example: [A, B] where A maps to [x, y] and B to null
        // becomes [x, y]. Non-place entities are skipped.
        List<Entity> entities = response.getResults();
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Categories are rewritten only for Customer.FREMONT with a known region; for any other
        // customer the entities are left untouched. An IOException can only come from loading the
        // mapping, before any entity is changed, and is rethrown unchecked.
        Customer customer = RequestConverter.getCustomer(apiConfig);
        Region region = RequestConverter.getRegion();
        if (Customer.FREMONT == customer && region != null) {
            try {
                CategoryMapping categoryMapping = CategoryMappingFactory.getCategoryMapping(customer,
                        region);
                if (categoryMapping != null) {
                    for (Entity entity : entities) {
                        // only handle place
                        if (entity.getPlace() == null) {
                            continue;
                        }
                        List<Category> categories = entity.getPlace().getCategory();
                        List<Category> customerCategories = new ArrayList<Category>();
                        if (categories != null) {
                            for (Category category : categories) {
                                List<String> customerIds = categoryMapping.fromTnCategory
                                        (category.getId());
                                if (customerIds != null) {
                                    for (String customerId : customerIds) {
                                        Category cat = new Category();
                                        cat.setId(customerId);
                                        customerCategories.add(cat);
                                    }
                                }
                            }
                        }
                        // The place's own list is cleared and refilled rather than replaced, so
                        // the mapped categories land in the same list object that the place holds.
                        entity.getPlace().getCategory().clear();
                        entity.getPlace().getCategory().addAll(customerCategories);
                    }

                }


            } catch (IOException e) {
                e.printStackTrace();
                throw new UncheckedIOException(e);
            }

        }
    }

    /**
     * convert category for group entity, only support for fremont
     *
     * @param entities   entities
     * @param apiConfig api config
     */
    public static void convertCategoryForGroup(List<EntityGroup> entities,
                                               ApiConfiguration apiConfig) {
        // Group counterpart of convert2CustomerCategory, with different rules: a category whose
        // mapping is null is kept unchanged, an empty mapping removes it, one id renames it, and
        // several ids rename it to the first and append one new group for each remaining id.
        // Example: C1 with entity ids [e1, e2] mapping to [x, y, z] becomes x, plus groups y and z
        // each holding [e1, e2].
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Customer customer = RequestConverter.getCustomer(apiConfig);
        Region region = RequestConverter.getRegion();
        if (Customer.FREMONT == customer && region != null) {
            try {
                CategoryMapping categoryMapping = CategoryMappingFactory.getCategoryMapping(customer,
                        region);
                if (categoryMapping != null) {

                    for (EntityGroup entity : entities) {

                        // Groups without category groups are skipped before any mapping lookup.
                        if (entity.getCategoryGroups() == null || entity.getCategoryGroups().size() == 0) {
                            continue;
                        }
                        List<CategoryGroup> categories = entity.getCategoryGroups();
                        if (categories != null) {
                            if (categories.size() > 0) {

                                List<CategoryGroup> additionalCategories = new ArrayList<>();
                                // iterate on entity's categories
                                Iterator<CategoryGroup> iter = categories.iterator();
                                while (iter.hasNext()) {
                                    // get customer specific ids
                                    CategoryGroup category = iter.next();
                                    List<String> customerIds = categoryMapping.fromTnCategory
                                            (category.getCategoryId());
                                    if (customerIds != null) {
                                        if (customerIds.size() <= 0) {
                                            // there is no matching cateogy, remove category
                                            iter.remove();
                                        } else if (customerIds.size() == 1) {
                                            // there is only one matching category, set the category
                                            // id to the only one
                                            category.setCategoryId(customerIds.get(0));
                                        } else {
                                            // there are more than 1 matching categories, set the
                                            // category id to the first one
                                            // add the rest as additional categories
                                            category.setCategoryId(customerIds.get(0));
                                            // Starts at index 1 because index 0 has already
                                            // replaced the existing category's id.
                                            for (int i = 1; i < customerIds.size(); i++) {
                                                // each additional category has the same entity id
                                                // list
                                                List<String> clone = new ArrayList<>(category.getEntityIds()
                                                        .size());
                                                // Each extra group gets its own copy of the entity
                                                // ids, so a later change to one group's list cannot
                                                // affect the others.
                                                for (String entityId : category.getEntityIds()) {
                                                    clone.add(entityId);
                                                }
                                                CategoryGroup cat = new CategoryGroup(customerIds.get(i), clone);
                                                additionalCategories.add(cat);
                                            }

                                        }
                                    }

                                }
                                // Extra groups are collected and appended only after the iteration
                                // ends, because adding to the list while iterating over it would
                                // break the iterator.
                                if (additionalCategories.size() > 0) {
                                    entity.getCategoryGroups().addAll(additionalCategories);
                                }
                            }


                        }
                    }


                }


            } catch (IOException e) {
                e.printStackTrace();
                throw new UncheckedIOException(e);
            }

        }
    }



    /**
     * Copies the detail entities into a new list; returns null when wrapper or payload is missing.
     */
    public static List<Entity> fromPlaceDetailResponse(EntityDetailRequest request, ServiceRequest serviceRequest, ResponseWrapper<PlaceSearchResponse> respWrapper) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Entity> resp = new ArrayList<Entity>();
            PlaceSearchResponse coseResponse = respWrapper.getResponse();
            List<Entity> entities = getPlaceDetails(coseResponse, request, serviceRequest);
            resp.addAll(entities);
            return resp;
        } else {
            return null;
        }
    }

    /**
     * Same conversion as search results; the request's flags still control address lines, rich
     * address and scores.
     */
    public static List<Entity> fromAddressDetailResponse(EntityRequest entityRequesst, ResponseWrapper<GeoCodingResponse> respWrapper) {
        return fromAddressResponse(entityRequesst, respWrapper);
    }

    /**
     * Null when wrapper or payload is missing; otherwise a new list with one entity per geocoded
     * address, converted without a service request.
     */
    private static List<Entity> fromAddressResponse(EntityRequest entityRequesst, ResponseWrapper<GeoCodingResponse> respWrapper) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Entity> resp = new ArrayList<Entity>();
            GeoCodingResponse geocoderResponse = respWrapper.getResponse();
            resp.addAll(getAddresses(entityRequesst, geocoderResponse));
            return resp;
        } else {
            return null;
        }
    }

    /**
     * Unwraps the nested geocoding response. A missing inner response gives an empty list, not
     * null; only a missing wrapper or outer payload gives null.
     */
    public static List<Entity> fromGeoAddressResponse(EntityRequest entityRequesst, ResponseWrapper<GeocoderResponse> respWrapper) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Entity> resp = new ArrayList<Entity>();
            GeocoderResponse geocoderResponse = respWrapper.getResponse();
            if (geocoderResponse != null) {
                GeoCodingResponse actualResponse = geocoderResponse.getGeocoderResponse();
                if (actualResponse != null) {
                    resp.addAll(getAddresses(entityRequesst, geocoderResponse.getGeocoderResponse()));
                }
            }
            return resp;
        } else {
            return null;
        }
    }

    /**
     * Yields at most one address entity and no service request is used. An RGC address without a
     * backend id gets the coordinate-based id from getAddress.
     */
    public static List<Entity> fromRgcResponse(EntityRequest entityRequesst, ResponseWrapper<RGCResponse> respWrapper) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Entity> resp = new ArrayList<Entity>();
            RGCResponse rgcResponse = respWrapper.getResponse();
            if (rgcResponse != null) {
                GeoCodedAddress actualResponse = rgcResponse.getAddress();
                if (actualResponse != null) {
                    resp.add(getAddress(entityRequesst, null, actualResponse));
                }
            }
            return resp;
        } else {
            return null;
        }
    }

    /**
     * Returns one suggestion per backend suggestion, or null when wrapper or payload is missing.
     */
    public static List<Suggestion> fromSuggestionsResponse(EntityRequest entityRequest, ResponseWrapper<? extends SuggestionResponse> respWrapper, SuggestionRequest suggestionRequest) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Suggestion> resp = new ArrayList<Suggestion>();
            SuggestionResponse suggResponse = respWrapper.getResponse();
            resp.addAll(getSuggesstions(entityRequest, suggestionRequest, suggResponse));
            return resp;
        } else {
            return null;
        }
    }

    /**
     * The suggestion request is passed on as the service request, so it supplies the language and
     * location context for any embedded entities.
     */
    private static List<Suggestion> getSuggesstions(EntityRequest entityRequest, SuggestionRequest suggestionRequest, SuggestionResponse suggResponse) {
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        if (suggResponse.getSuggestion() != null) {
            for (com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion sugg : suggResponse.getSuggestion()) {
                suggestions.add(getSuggestion(entityRequest, suggestionRequest, sugg));
            }
        }
        return suggestions;
    }

    /**
     * Type, id, label and tag query are always copied. A full place or address entity is embedded
     * only in the CN region for the FREMONT customer. Because the region test runs first, the
     * request's API configuration is read only when the region matches. Query suggestions never
     * get an embedded entity.
     */
    private static Suggestion getSuggestion(EntityRequest entityRequest, ServiceRequest serviceRequest, com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion sugg) {
        Suggestion v4Suggestion = new Suggestion();
        v4Suggestion.setType(convertSuggestionType(sugg.getType()));
        v4Suggestion.setId(sugg.getId());
        v4Suggestion.setLabel(sugg.getLabel());
        v4Suggestion.setQuery(sugg.getTagQuery());
        if (com.fenvovel.address.common.datatype.Region.is(com.fenvovel.address.common.datatype.Region.CN) && Customer.FREMONT.getId().equals(entityRequest.getApiConfiguration().getCustomer())) {
            if (sugg.getType() == com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType.PLACE) {
                v4Suggestion.setEntity(getPlace(sugg.getPlace(), entityRequest, serviceRequest));
            } else if (sugg.getType() == com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType.ADDRESS) {
                v4Suggestion.setEntity(getAddress(entityRequest, serviceRequest, sugg.getAddress()));
            }
        }
        return v4Suggestion;
    }

    /**
     * Place and address suggestions both report "entity" and query suggestions report "query"; any
     * other type gives null.
     */
    private static String convertSuggestionType(com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType suggestionType) {
        if (suggestionType == com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType.PLACE || suggestionType == com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType.ADDRESS) {
            return "entity";
        } else if (suggestionType == com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion.SuggestionType.QUERY) {
            return "query";
        }
        return null;
    }

    /**
     * Encodes the previous and next page contexts separately. Either may be null alone; a context
     * object is returned only when at least one exists, otherwise null.
     */
    public static PaginationContext getPaginationContext(EntitySearchRequest request, EntitySearchResponse response) {
        PaginationContext pageContext = null;
        String prevPageContext = PaginationContextHelper.encodeContext(request, response, PageType.PrevPage);
        String nextPageContext = PaginationContextHelper.encodeContext(request, response, PageType.NextPage);
        if (prevPageContext != null || nextPageContext != null) {
            pageContext = new PaginationContext();
            pageContext.setPrevPageContext(prevPageContext);
            pageContext.setNextPageContext(nextPageContext);
        }
        return pageContext;
    }

    /**
     * Unlike most converters here, a missing response yields ResponseStatusUtil's null-search
     * response instead of null. Every address becomes an entity, and hasMore is copied from the
     * geocoding response.
     */
    public static EntitySearchResponse fromGeoCodingResponse(EntityRequest entityRequest, ServiceRequest serviceRequest, ResponseWrapper<GeoCodingResponse> respWrapper) {
        if (respWrapper != null && respWrapper.getResponse() != null) {
            List<Entity> resutls = new ArrayList<Entity>();
            Entity entity = null;
            GeoCodingResponse geocodingResponse = respWrapper.getResponse();
            if (geocodingResponse.getAddresses() != null) {
                for (GeoCodedAddress address : geocodingResponse.getAddresses()) {
                    entity = getAddress(entityRequest, serviceRequest, address);
                    if (entity != null) {
                        resutls.add(entity);
                    }
                }
            }
            EntitySearchResponse response = new EntitySearchResponse();
            response.setResults(resutls);
            response.setHasMore(geocodingResponse.isHasMore());
            return response;
        } else {
            return ResponseStatusUtil.handelNullSearchResponse();
        }
    }

    /**
     * The results list is attached before it is filled, so it ends up holding every converted
     * word. When the backend results are null the field stays unset. A missing response yields
     * ResponseStatusUtil's word-suggestion fallback.
     */
    public static EntityWordSuggestionResponse fromWordSuggestionResponse(ResponseWrapper<WordSuggestionResponse> responseWrapper) {
        if (responseWrapper != null && responseWrapper.getResponse() != null) {
            EntityWordSuggestionResponse response = new EntityWordSuggestionResponse();
            List<WordSuggestionResult> results = responseWrapper.getResponse().getResults();
            if (results != null) {
                ArrayList<WordSuggestion> wordSuggestions = new ArrayList<WordSuggestion>();
                response.setResults(wordSuggestions);
                for (WordSuggestionResult result : results) {
                    WordSuggestion suggestion = new WordSuggestion();
                    suggestion.setType(getWordSuggestionType(result.getMatchType()));
                    // The tag query is encoded into wtag only when the backend supplied tag
                    // queries.
                    if (result.getTagQueries() != null) {
                        suggestion.setWtag(result.getTagQueries().encode());
                    }
                    suggestion.setWord(result.getWord());
                    suggestion.setWprefix(result.getWordPrefix());
                    wordSuggestions.add(suggestion);
                }
            }

            return response;
        } else {
            return ResponseStatusUtil.handelNullWordSuggestionResponse();
        }

    }

    /**
     * Prefix matches map to Prefix and next-word matches to Next; null and any other match type
     * give null.
     */
    private static WordSuggestion.Type getWordSuggestionType(WordMatchType matchType) {
        if (matchType == null) {
            return null;
        }
        if (matchType == WordMatchType.PREFIX) {
            return WordSuggestion.Type.Prefix;
        } else if (matchType == WordMatchType.NEXT_WORD) {
            return WordSuggestion.Type.Next;
        }
        return null;
    }

    /**
     * Passes the backend brand list through unchanged and adds one metadata item counting it; null
     * when wrapper or payload is missing.
     */
    public static EntityDiscoverBrandResponse fromDiscoverBrandResponse(ResponseWrapper<PlaceDiscoverResponse> responseWrapper) {
        if (responseWrapper != null && responseWrapper.getResponse() != null) {
            EntityDiscoverBrandResponse response = new EntityDiscoverBrandResponse();
            response.setBrands(responseWrapper.getResponse().getEntityBrandList());
            Metadata metadata = getMetadata(response);
            response.setMetadata(metadata);
            return response;
        } else {
            return null;
        }
    }

    /**
     * Adds a single "brand" item; its count is set only when a brand list exists, so an empty list
     * gives 0 and a null list leaves the count unset.
     */
    private static Metadata getMetadata(EntityDiscoverBrandResponse response) {
        Metadata metadata = new Metadata();
        MetadataItemDescriptor item = new MetadataItemDescriptor();
        if (response.getBrands() != null) {
            item.setCount(response.getBrands().size());
        }

        item.setType("brand");
        metadata.addItem(item);
        return metadata;
    }

    /**
     * Category counterpart of the brand discovery converter: passes the category list through and
     * adds count metadata.
     */
    public static EntityDiscoverCategoryResponse fromDiscoverCategoryResponse(ResponseWrapper<PlaceDiscoverResponse> responseWrapper) {
        if (responseWrapper != null && responseWrapper.getResponse() != null) {
            EntityDiscoverCategoryResponse response = new EntityDiscoverCategoryResponse();
            response.setCategories(responseWrapper.getResponse().getEntityCategoryList());
            Metadata metadata = getMetadata(response);
            response.setMetadata(metadata);
            return response;
        } else {
            return null;
        }
    }

    /**
     * Adds a single "category" item; its count is set only when a category list exists, so a null
     * list leaves the count unset.
     */
    private static Metadata getMetadata(EntityDiscoverCategoryResponse response) {
        Metadata metadata = new Metadata();
        MetadataItemDescriptor item = new MetadataItemDescriptor();
        if (response.getCategories() != null) {
            item.setCount(response.getCategories().size());
        }

        item.setType("category");
        metadata.addItem(item);
        return metadata;
    }
}
