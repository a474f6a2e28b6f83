/*
 * Converts the entity records that the user-insight service returns for one user into a
 * PersonalizationInfo with category, brand, POI and home/work lists. retriveUserProfile fetches
 * the records and passes each one through the converters. The converters share getCategories,
 * getFreq and getTimeBucket, and their results are gathered through the two addNotNullItemToList
 * overloads. A failed lookup or an empty result gives null, not an empty profile. Elapsed time is
 * reported through STimer whether or not records were found.
 */
package com.fenvovel.search.user.insight.service;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.personalization.data.HomeWorkRecord;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.PoiPreference;
import com.fenvovel.search.personalization.data.preference.TimeBucket;
import com.fenvovel.search.user.insight.UserInsightService;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Builds a PersonalizationInfo from the entity records that UserInsightService returns for a user.
 */
public class EmbeddedUserProfileRetriverService implements UserProfileRetriverService {
    private static final String  CATEGORY_DELIMITER = ",";
    
    /**
     * SimpleDateFormat keeps parsing state in the instance, so this shared static copy is used
     * only inside a synchronized block on itself.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returned as a string by getEventId for the "direction" action name; 702 below is the
     * "mapview" counterpart.
     */
    private static final int    ACTION_ID_703 = 703;
    
    private static final int    ACTION_ID_702 = 702;
    
    private UserInsightService userInsightService;
    
    /**
     * The service is not checked here, so a null service fails with a NullPointerException on the
     * first retriveUserProfile call.
     */
    public EmbeddedUserProfileRetriverService(UserInsightService userInsightService) {
        this.userInsightService = userInsightService;
    }
    
    @Override
    public PersonalizationInfo retriveUserProfile(String userId) {
        // Stays null unless records were found, so callers get null both when the lookup throws
        // and when the user has no records.
        PersonalizationInfo personalizationInfo = null;
        List<CategoryPreference> categoryPreferences = new ArrayList<CategoryPreference>();
        List<PoiPreference> poiPreferences = new ArrayList<PoiPreference>();
        List<BrandPreference> brandPreferences = new ArrayList<BrandPreference>();
        List<HomeWorkRecord> homeWorkRecords = new ArrayList<HomeWorkRecord>();
        
        List<EntityRecord> entityRecords = null;
        
        long start = System.currentTimeMillis();
        // A SQLException is only printed, which leaves entityRecords null and makes the method
        // return null.
        try {
            entityRecords = userInsightService.getUserProfile(userId);
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }
        
        // isNotEmpty is false for a null list as well as an empty one, which covers the
        // failed-lookup case.
        if (CollectionUtils.isNotEmpty(entityRecords)) {
            // Each record adds one POI preference even when its categories are blank. Category and
            // brand lists get one entry per category token. No home/work entries are ever added,
            // because toHomeWorkRecord returns null.
            for (EntityRecord record : entityRecords) {
                addNotNullItemToList(categoryPreferences, toCategoryPreference(record));
                addNotNullItemToList(brandPreferences, toBrandPreference(record));
                addNotNullItemToList(poiPreferences, toPoiPreference(record));
                addNotNullItemToList(homeWorkRecords, toHomeWorkRecord(record));
            }
            
            // A new profile is built on every call, and nothing is cached between calls.
            personalizationInfo = new PersonalizationInfo();
            PersonalRecord personalRecord = new PersonalRecord();

            personalRecord.setBrandRecords(brandPreferences);
            personalRecord.setCategoryRecords(categoryPreferences);
            personalRecord.setPoiRecords(poiPreferences);
            personalRecord.setHomeworkRecords(homeWorkRecords);

            personalizationInfo.setPersonalRecord(personalRecord);
        }
        // The start time was taken before the lookup, so the reported time covers the database
        // call plus the conversion.
        STimer.verbose("getEmbeddedUserProfile", (System.currentTimeMillis()-start));
        return personalizationInfo;
    }
    
    /**
     * With categories "12,34" this makes two brand preferences that share name, brand id and
     * frequency and differ only in brandCat.
     */
    private List<BrandPreference> toBrandPreference(EntityRecord entityRecord) {
        // Blank categories give an empty list rather than null, so the list overload of
        // addNotNullItemToList just adds nothing.
        List<BrandPreference> list = new ArrayList<BrandPreference>();
        String[] categories = getCategories(entityRecord.getCategories());
        if (null != categories) {
            for (String category : categories) {
                BrandPreference brandPreference = new BrandPreference();
                brandPreference.setBrandCat(category);
                brandPreference.setBrandName(entityRecord.getEntityName());
                brandPreference.setFreq(getFreq(entityRecord));
                brandPreference.setBrandId(entityRecord.getEntityBrandId());
                list.add(brandPreference);
            }
        }
        return list;
    }

    private PoiPreference toPoiPreference(EntityRecord entityRecord) {
        PoiPreference preference = new PoiPreference();
        preference.setPoiName(entityRecord.getEntityName());
        // The POI keeps the raw category string here and the split array below, and that array is
        // null when the string is blank.
        preference.setPoiCat(entityRecord.getCategories());
        preference.setPoiCats(getCategories(entityRecord.getCategories()));
        // An entity id of "P-123" or "p-123" gives "123", and ids without that prefix pass through
        // unchanged.
        preference.setPoiId(getPoiId(entityRecord.getEntityId()));
        preference.setType(getType(entityRecord));
        preference.setLastTimeStamp(entityRecord.getActionTime());
        preference.setActions(getActions(entityRecord));
        return preference;
    }

    private String getPoiId(String poiId) {
        // The StringUtils prefix checks return false for a null id, so null is returned as is.
        if (StringUtils.startsWithIgnoreCase(poiId, "P-")) {
            return StringUtils.removeStartIgnoreCase(poiId, "P-");
        }
        return poiId;
    }

    private List<CategoryPreference> toCategoryPreference(EntityRecord entityRecord) {
        String[] categories = getCategories(entityRecord.getCategories());
        List<CategoryPreference> list = new ArrayList<CategoryPreference>();
        if (null != categories) {
            for (String category : categories) {
                CategoryPreference categoryPreference = new CategoryPreference();
                // Tokens are not trimmed, and NumberUtils.toInt falls back to 0. So "12, 34" gives
                // ids 12 and 0, and an empty token also gives 0.
                categoryPreference.setCategoryId(NumberUtils.toInt(category));
                categoryPreference.setFreq(getFreq(entityRecord));
                // The same action time is parsed once per category token, so every category of a
                // record shares one bucket.
                categoryPreference.setTimeBucket(getTimeBucket(entityRecord.getActionTime()));
                list.add(categoryPreference);
            }
        }
        return list;
    }

    private int getFreq(EntityRecord entityRecord) {
        // Every category, brand copy and action built from one record carries this same frequency.
        return entityRecord.getFrequency();
    }

    private TimeBucket getTimeBucket(String actionTime) {
        try {
            Date date;
            // Parsing happens inside the lock because concurrent calls on one SimpleDateFormat can
            // corrupt each other's results; a time of 13:05 yields hour 13.
            synchronized (dateFormat) {
                date = dateFormat.parse(actionTime);
            }
            // The hour, 0 to 23 in the default time zone, picks the bucket. A parse failure is
            // printed and gives a null bucket.
            return TimeBucket.getTimeBucket(date.getHours());
        } catch (ParseException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

    // Home/work records are not derived from entity records.
    private HomeWorkRecord toHomeWorkRecord(EntityRecord entityRecord) {
        return null;
    }
    
    /**
     * Returns null for a null or blank string, which is why callers check for null. Unlike
     * String.split it keeps empty tokens, so "12,34," gives "12", "34" and "".
     */
    private static String[] getCategories(String some_str){
        String[] result = null;
        if (StringUtils.isNotBlank(some_str)) {
            result = StringUtils.splitPreserveAllTokens(some_str, CATEGORY_DELIMITER);
        }
        return result;
    }

    private EntityPreference.Type getType(EntityRecord entityRecord) {
        // Every POI is typed SEARCH, whatever the record holds.
        return EntityPreference.Type.SEARCH;
    }

    /**
     * Protected, so a subclass can supply other actions; this version always returns exactly one
     * action.
     */
    protected EntityPreference.Action[] getActions(EntityRecord entityRecord) {
        EntityPreference.Action action = new EntityPreference.Action();
        // An action name other than direction or mapview gives an empty event id, and the action
        // is still added.
        action.setEventid(getEventId(entityRecord.getActionName()));
        action.setFreq(getFreq(entityRecord));
        action.setTimeBucket(getTimeBucket(entityRecord.getActionTime()));
        return new EntityPreference.Action[] { action };
    }

    /**
     * Matches ignoring case: "Direction" gives "703", "MAPVIEW" gives "702". Any other name,
     * including null, gives "".
     */
    private String getEventId(String actionName) {
        // equalsIgnoreCase accepts a null name and returns false for it, so a null name falls
        // through to the empty result.
        if (StringUtils.equalsIgnoreCase("direction", actionName)) {
            return String.valueOf(ACTION_ID_703);
        }
        if (StringUtils.equalsIgnoreCase("mapview", actionName)) {
            return String.valueOf(ACTION_ID_702);
        }
        return "";
    }
    
    /**
     * Chosen when the converter returns one object, as toPoiPreference and toHomeWorkRecord do; a
     * null result is skipped.
     */
    public <T> void addNotNullItemToList(List<T> list, T object) {
        if (null != object) {
            list.add(object);
        }
    }
    
    /**
     * Chosen for the list-returning category and brand converters, while the single-item overload
     * above takes the POI preference.
     */
    public <T> void addNotNullItemToList(List<T> list, List<T> items) {
        if (null != items) {
            // A null list is skipped, and an empty list adds nothing.
            list.addAll(items);
        }
    }
}
