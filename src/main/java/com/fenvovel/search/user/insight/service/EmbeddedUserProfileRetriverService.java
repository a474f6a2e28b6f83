/*
 * Builds a user's personalization profile from the entity records that the user insight service
 * returns for a user ID. retriveUserProfile fetches the records once and runs each one through the
 * to*Preference converters. It flattens their output into four lists and wraps them in a
 * PersonalRecord inside a PersonalizationInfo. The converters share getCategories for splitting
 * the comma-separated category text and getFreq for the count. They also share getTimeBucket,
 * which parses the action time through one static date format guarded by a lock. The only instance
 * state is the insight service fixed at construction, so calls need no particular order.
 */
package com.fenvovel.search.user.insight.service;

import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.personalization.data.HomeWorkRecord;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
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

public class EmbeddedUserProfileRetriverService implements UserProfileRetriverService {
    /**
     * Separator inside EntityRecord.getCategories(), so "10,20" yields the tokens "10" and "20".
     */
    private static final String CATEGORY_DELIMITER = ",";

    /**
     * The service given to the constructor; the no-argument constructor takes ServiceFactory's.
     */
    private final UserInsightService insightService;

    /**
     * One parser is shared by every instance and thread, and SimpleDateFormat keeps mutable parse
     * state, which is why getTimeBucket locks on it. The pattern uses 24-hour HH, so a time of
     * "14:05:00" reads as hour 14.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Event id written by getEventId for a "direction" action name.
     */
    private static final int ACTION_ID_703 = 703;

    /**
     * Event id written by getEventId for a "mapview" action name.
     */
    private static final int ACTION_ID_702 = 702;

    public EmbeddedUserProfileRetriverService() {
        this(ServiceFactory.getUserInsightService());
    }

    /**
     * Stores the given service as is; a null one is only reported on standard error, not rejected.
     */
    public EmbeddedUserProfileRetriverService(UserInsightService insightService) {
        this.insightService = insightService;
        if (null == insightService) {
            // logger
            System.err.println("User Insight service is null");
        }
    }

    @Override
    public PersonalizationInfo retriveUserProfile(String userId) {
        // Stays null, rather than becoming an empty profile, when the lookup throws SQLException
        // or yields no records. The exception is printed and swallowed, so callers see only the
        // null.
        PersonalizationInfo personalizationInfo = null;
        List<CategoryPreference> categories = new ArrayList<>();
        List<PoiPreference> pois = new ArrayList<>();
        List<BrandPreference> brandPreferences = new ArrayList<>();
        List<HomeWorkRecord> homeWorkRecords = new ArrayList<>();
        long startTime = System.currentTimeMillis();

        List<EntityRecord> entitiesByUserId = null;
        try {
            entitiesByUserId = insightService.getUserProfile(userId);
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        }

        // isNotEmpty covers both a null list, left by a failed lookup, and an empty one.
        if (CollectionUtils.isNotEmpty(entitiesByUserId)) {
            // For each record this adds one brand and one category preference per category token,
            // one PoiPreference, and whatever toHomeWorkRecord returns; null results are dropped.
            // For example, categories "10,20" add two category preferences, two brand preferences
            // and one POI preference.
            for (EntityRecord entityRecord : entitiesByUserId) {
                addNotNullItemToList(categories, toCategoryPreference(entityRecord));
                addNotNullItemToList(brandPreferences, toBrandPreference(entityRecord));
                addNotNullItemToList(pois, toPoiPreference(entityRecord));
                addNotNullItemToList(homeWorkRecords, toHomeWorkRecord(entityRecord));
            }

            // create result;
            personalizationInfo = new PersonalizationInfo();

            PersonalRecord personalRecord = new PersonalRecord();
            personalRecord.setBrandRecords(brandPreferences);
            personalRecord.setCategoryRecords(categories);
            personalRecord.setPoiRecords(pois);
            personalRecord.setHomeworkRecords(homeWorkRecords);

            personalizationInfo.setPersonalRecord(personalRecord);
        }
        // log
        long endTime = System.currentTimeMillis();
        // Logs the elapsed wall-clock time and whether a profile was built, on both the found and
        // not-found paths.
        System.out.println(" get user profile :  user id : " + userId + ", cost : "
                + (endTime-startTime) + " ms , user profile is valid : " + (personalizationInfo != null));

        return personalizationInfo;
    }

    /**
     * Fans one record out to one BrandPreference per category token, all sharing the record's
     * name, frequency and brand id. A blank category string gives an empty list.
     */
    private List<BrandPreference> toBrandPreference(EntityRecord entityRecord) {
        List<BrandPreference> brandPreferences = new ArrayList<>();
        String[] categoryArray = this.getCategories(entityRecord.getCategories());
        if (null != categoryArray) {
            for (String category : categoryArray) {
                BrandPreference brandPreference = new BrandPreference();
                brandPreference.setBrandCat(category);
                brandPreference.setBrandName(entityRecord.getEntityName());
                brandPreference.setFreq(getFreq(entityRecord));
                brandPreference.setBrandId(entityRecord.getEntityBrandId());
                brandPreferences.add(brandPreference);
            }
        }

        return brandPreferences;
    }

    /**
     * Builds exactly one preference even when categories are blank; in that case poiCat keeps the
     * raw string and poiCats is null.
     */
    private PoiPreference toPoiPreference(EntityRecord entityRecord) {
        PoiPreference poiPreference = new PoiPreference();
        poiPreference.setPoiName(entityRecord.getEntityName());
        poiPreference.setPoiCat(entityRecord.getCategories());
        poiPreference.setPoiCats(getCategories(entityRecord.getCategories()));
        poiPreference.setPoiId(getPoiId(entityRecord.getEntityId()));
        poiPreference.setType(getType(entityRecord));
        poiPreference.setLastTimeStamp(entityRecord.getActionTime());
        poiPreference.setActions(getActions(entityRecord));
        return poiPreference;
    }

    /**
     * Strips one leading "P-" in any letter case: "p-123" becomes "123", "P-P-1" becomes "P-1",
     * and ids without the prefix pass through unchanged.
     */
    private String getPoiId(String entityId) {
        String poiId = entityId;
        if (StringUtils.startsWithIgnoreCase(poiId, "P-")) {
            poiId = StringUtils.removeStartIgnoreCase(poiId, "P-");
        }
        return poiId;
    }

    private List<CategoryPreference> toCategoryPreference(EntityRecord entityRecord) {
        String[] categories = getCategories(entityRecord.getCategories());
        List<CategoryPreference> categoryPreferences = new ArrayList<>();

        if (null != categories) {
            for (String category : categories) {
                CategoryPreference categoryPreference = new CategoryPreference();
                // NumberUtils.toInt gives 0 for anything non-numeric, so both "abc" and the empty
                // token from "10,,20" become category 0.
                categoryPreference.setCategoryId(NumberUtils.toInt(category));
                categoryPreference.setFreq(getFreq(entityRecord));
                // The time is reparsed for each category token, so every token of one record gets
                // the same bucket.
                categoryPreference.setTimeBucket(getTimeBucket(entityRecord.getActionTime()));
                categoryPreferences.add(categoryPreference);
            }
        }

        return categoryPreferences;
    }

    private int getFreq(EntityRecord entityRecord) {
        return entityRecord.getFrequency();
    }

    /**
     * Parses the action time and maps its hour to a TimeBucket; text that fails to parse is
     * printed and yields null.
     */
    private TimeBucket getTimeBucket(String actionTime) {
        TimeBucket timeBucket = null;

        try {
            Date date;
            synchronized (dateFormat) {
                // Locking keeps concurrent calls from corrupting the shared parser's internal
                // calendar.
                date = dateFormat.parse(actionTime);
            }
            // getHours reads the hour in the JVM's default time zone, the same zone the parser
            // used, so "08:30:00" maps to hour 8.
            timeBucket = TimeBucket.getTimeBucket(date.getHours());
        } catch (ParseException e) {
            System.err.println(e.getMessage());
        }

        return timeBucket;
    }

    private HomeWorkRecord toHomeWorkRecord(EntityRecord entityRecord) {
        return null;
    }

    private static String[] getCategories(String categoryString) {
        String[] categories = null;
        if (StringUtils.isNotBlank(categoryString)) {
            // Keeps empty tokens: "10,,20" gives three tokens with an empty middle one, and "10,"
            // gives "10" and "". Blank or null input returns null, which callers treat as no
            // categories.
            categories = StringUtils.splitPreserveAllTokens(categoryString, CATEGORY_DELIMITER);
        }
        return categories;
    }

    /**
     * Every POI preference is typed SEARCH; the record is not consulted.
     */
    private PoiPreference.Type getType( EntityRecord entityRecord) {
        return PoiPreference.Type.SEARCH;
    }

    /**
     * Protected so subclasses can change the actions. This version returns one action built from
     * the record's action name, frequency and time.
     */
    protected PoiPreference.Action[] getActions(EntityRecord entityRecord) {
        PoiPreference.Action action = new PoiPreference.Action();
        action.setEventid(this.getEventId(entityRecord.getActionName()));
        action.setFreq(getFreq(entityRecord));
        action.setTimeBucket(getTimeBucket(entityRecord.getActionTime()));
        return new PoiPreference.Action[] {
                action
        };
    }

    /**
     * Matches case-insensitively: "Direction" gives "703", "MAPVIEW" gives "702", and any other or
     * null name gives the empty string.
     */
    private String getEventId(String actionName) {
        String eventId = "";
        if (StringUtils.equalsIgnoreCase("direction", actionName )){
            eventId = String.valueOf(ACTION_ID_703);
        } else if (StringUtils.equalsIgnoreCase("mapview", actionName)) {
            eventId = String.valueOf(ACTION_ID_702);
        }
        return eventId;
    }

    /**
     * Adds one converted item and skips null; Java picks this overload when the converter returns
     * a single element such as a PoiPreference.
     */
    public <T> void addNotNullItemToList(List<T> target, T source){
        if(null != source) {
            target.add(source);
        }
    }

    /**
     * Overload resolution picks this version when the converter returns a list, so its elements
     * are flattened into the target rather than nested.
     */
    public <T> void addNotNullItemToList(List<T> target, List<T> source){
        if(null != source) {
            target.addAll(source);
        }
    }
}
