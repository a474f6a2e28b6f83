/*
 * Wraps a recent-search store behind an on/off switch. initialize either enables it with a
 * database path or leaves it disabled, and every other method checks isEnabled before touching
 * RecentSearchService or the DAO. Calls made while disabled return an empty or no-op result with
 * status SUCCESS. The response-returning methods build a RecentSearchResponse whose status code is
 * the string SUCCESS or FAIL; exceptions are printed and turned into FAIL instead of propagating.
 * An SQLException in insertAction or any getRecentSearches variant also triggers
 * UserProfileInitUtil.reInitializeDatabase, while getUserProfile lets SQLException reach its
 * caller.
 */
package com.fenvovel.search.user.insight;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.search.user.insight.data.db.dal.DaoFactory;
import com.fenvovel.search.user.insight.data.db.dal.UserProfileInitUtil;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;
import com.fenvovel.search.user.insight.model.RecentSearchResponse;
import com.fenvovel.search.user.insight.model.common.ResponseStatus;
import com.fenvovel.search.user.insight.recent.RecentSearchService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class UserInsightService {
    /**
     * Created only by initialize with a non-empty path, and stays null until then.
     */
    private RecentSearchService recentSearchService;

    /**
     * Defaults to false, so every call before initialize returns an empty result with SUCCESS and
     * never reaches the service or the DAO.
     */
    private boolean isEnabled = false;
    private String dbPath;

    public void initialize (String dbPath){
        // A null or empty path disables the service and returns early, leaving any dbPath and
        // recentSearchService from an earlier call in place.
        if (StringUtils.isEmpty(dbPath)){
            this.isEnabled = false;
            return;
        }

        this.dbPath = dbPath;
        // The database is prepared before the service object is created and before the flag is
        // raised; if this call throws, the exception leaves initialize and isEnabled keeps its
        // previous value.
        UserProfileInitUtil.initializeDatabaseIfNot(this.dbPath);
        this.recentSearchService = new RecentSearchService();
        this.isEnabled = true;
    }

    /**
     * Records one action. The status object is attached before the try, so the response always
     * carries a status, and it is SUCCESS even when the service is disabled and nothing is stored.
     */
    public RecentSearchResponse insertAction(EntityRecord entityRecord) {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        response.setStatus(respStatus);
        try {
            //add the action if user profile is working
            if (this.isEnabled){
                this.recentSearchService.insertAction(entityRecord);
            }
            respStatus.setCode("SUCCESS");
        } catch (SQLException e) {
            e.printStackTrace();
            respStatus.setCode("FAIL");

            //re-initialize database in case database connection is closed due to some error
            UserProfileInitUtil.reInitializeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            respStatus.setCode("FAIL");
        }

        return response;

    }

    /**
     * Clears stored actions for all users through deleteAllActions. Here any Throwable, an
     * SQLException included, only yields FAIL; unlike the insert and read paths, no database
     * re-initialization follows.
     */
    public RecentSearchResponse deleteRecentSearchHistory() {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        response.setStatus(respStatus);
        try {
            //delete user actions if user profile is working
            if (this.isEnabled){
                this.recentSearchService.deleteAllActions();
            }
            respStatus.setCode("SUCCESS");
        } catch (Throwable e) {
            respStatus.setCode("FAIL");
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same as the no-argument form but limited to one userId; a failure again gives FAIL without
     * re-initializing the database.
     */
    public RecentSearchResponse deleteRecentSearchHistory(String userId) {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        response.setStatus(respStatus);
        try {
            //delete user actions if user profile is working
            if (this.isEnabled){
                this.recentSearchService.deleteAllActions(userId);
            }
            respStatus.setCode("SUCCESS");
        } catch (Throwable e) {
            respStatus.setCode("FAIL");
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the stored recent searches for userId, or an empty list when disabled. The status is
     * not attached before the try, so each branch, success and both catches, attaches it itself.
     */
    public RecentSearchResponse getRecentSearches(String userId) {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        try {
            List recentSearches = null;
            //if user profile is working, get the recent search data from database.
            if (this.isEnabled) {
                recentSearches = this.recentSearchService.getRecentSearches(userId);
            } else {
                recentSearches = new ArrayList<>();
            }

            response.setResults(recentSearches);
            respStatus.setCode("SUCCESS");
            response.setStatus(respStatus);
        } catch (SQLException e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();

            //re-initialize database in case database connection is closed due to some error
            UserProfileInitUtil.reInitializeDatabase();
        } catch (Exception e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();
        }
        return response;

    }

    /**
     * Returns the DAO's place entity records for userId, or an empty list when disabled. Unlike
     * the response-returning methods, an SQLException reaches the caller and no re-initialization
     * is attempted here.
     */
    public List<EntityRecord> getUserProfile(String userId) throws SQLException {
        List<EntityRecord> userProfileRecord = new ArrayList<>();
        if (isEnabled) {
            userProfileRecord = DaoFactory.getInstance().getActionDao().getPlaceEntityRecords(userId);
        }

        return userProfileRecord;
    }

    /**
     * Same flow as the single-argument lookup, with website passed through to RecentSearchService.
     */
    public RecentSearchResponse getRecentSearches(String userId, String website) {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        try {
            List recentSearches = null;
            //if user profile is working, get the recent search data from database.
            if (this.isEnabled) {
                recentSearches = this.recentSearchService.getRecentSearches(userId, website);
            } else {
                recentSearches = new ArrayList<>();
            }

            response.setResults(recentSearches);
            respStatus.setCode("SUCCESS");
            response.setStatus(respStatus);
        } catch (SQLException e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();

            //re-initialize database in case database connection is closed due to some error
            UserProfileInitUtil.reInitializeDatabase();

        } catch (Exception e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only the language code of locale is used, so Locale.TAIWAN and Locale.CHINESE both pass
     * "zh". While enabled, a null locale throws NullPointerException, which the generic catch
     * reports as FAIL.
     */
    public RecentSearchResponse getRecentSearches(String userId, String keyword, Locale locale) {
        RecentSearchResponse result = new RecentSearchResponse();
        ResponseStatus status = new ResponseStatus();

        try {
            List recentSearches;
            if (isEnabled) {
                recentSearches = recentSearchService.getRecentSearches(userId, keyword, locale.getLanguage());
            } else {
                recentSearches = new ArrayList<>();
            }
            result.setResults(recentSearches);
            status.setCode("SUCCESS");
            result.setStatus(status);
        } catch (SQLException e) {
            status.setCode("FAIL");
            result.setStatus(status);
            e.printStackTrace();
            //trigger re-init database
            UserProfileInitUtil.reInitializeDatabase();
        } catch (Exception e) {
            status.setCode("FAIL");
            result.setStatus(status);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves the language from the request locale and, when that is empty, from the first
     * primary language of the language context, then looks up by user id, query and language.
     */
    public RecentSearchResponse getRecentSearches(SuggestionRequest suggestionRequest) {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        try {
            List recentSearches = null;
            //if user profile is working, get the recent search data from database.
            if (this.isEnabled) {
                //double check the language;
                String language = StringUtils.isNotEmpty(suggestionRequest.getLocale().getLanguage()) ? suggestionRequest.getLocale().getLanguage() :
                        suggestionRequest.getLanguageContext().getPrimaryLanguages().get(0);
                //check the query
                String query = suggestionRequest.getQuery();
                // For the Taiwan region with English, the query goes through
                // StringUtil.stringFilter and then loses every run of whitespace, so a filtered
                // "main st" is looked up as "mainst"; any other region and language pair keeps the
                // raw query.
                if (Region.is(Region.TW) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
                    query = StringUtil.stringFilter(suggestionRequest.getQuery()).replaceAll("\\s+", "");
                }

                // If the language fell back to an empty primary language list, get(0) has already
                // thrown IndexOutOfBoundsException, which the generic catch reports as FAIL.
                recentSearches = this.recentSearchService.getRecentSearches(suggestionRequest.getUserId(), query, language);
            } else {
                recentSearches = new ArrayList<>();
            }

            response.setResults(recentSearches);
            respStatus.setCode("SUCCESS");
            response.setStatus(respStatus);
        } catch (SQLException e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();

            //re-initialize database in case database connection is closed due to some error
            UserProfileInitUtil.reInitializeDatabase();
        } catch (Exception e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Variant for queries that name an administrative area. The area parts come from
     * suggestionContext, and the query is the context's text after the admin part was removed, not
     * the raw request query.
     */
    public RecentSearchResponse getAdminRecentSearches(SuggestionRequest suggestionRequest, SuggestionContext suggestionContext) {
        RecentSearchResponse response = new RecentSearchResponse();
        ResponseStatus respStatus = new ResponseStatus();
        try {
            List recentSearches = null;
            //if user profile is working, get the recent search data from database.
            if (this.isEnabled) {
                // These defaults mean a context without an admin area still passes empty strings,
                // not null, for the four area parts.
                String country = "";
                String city = "";
                String buildUp = "";
                String state = "";
                if(suggestionContext.getAdminArea() != null){
                    country = suggestionContext.getAdminArea().getCountry();
                    city = suggestionContext.getAdminArea().getCity();
                    buildUp = suggestionContext.getAdminArea().getBuildUp();
                    state = suggestionContext.getAdminArea().getState();
                }
                String language = StringUtils.isNotEmpty(suggestionRequest.getLocale().getLanguage()) ? suggestionRequest.getLocale().getLanguage() :
                        suggestionRequest.getLanguageContext().getPrimaryLanguages().get(0);

                String query = suggestionContext.getQueryAfterRemoveAdmin();
                // Same Taiwan and English normalization as the SuggestionRequest lookup, applied
                // here to the admin-stripped query.
                if (Region.is(Region.TW) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
                    query = StringUtil.stringFilter(suggestionContext.getQueryAfterRemoveAdmin()).replaceAll("\\s+", "");
                }

                // The area arguments go in the order country, state, city, buildUp, which differs
                // from the order the locals are filled in; keep this order in step with
                // RecentSearchService's parameter list.
                recentSearches = this.recentSearchService.getAdminRecentSearches(suggestionRequest.getUserId(), query, country, state, city, buildUp,language);
            } else {
                recentSearches = new ArrayList<>();
            }

            response.setResults(recentSearches);
            respStatus.setCode("SUCCESS");
            response.setStatus(respStatus);
        } catch (SQLException e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();

            //re-initialize database in case database connection is closed due to some error
            UserProfileInitUtil.reInitializeDatabase();
        } catch (Exception e) {
            respStatus.setCode("FAIL");
            response.setStatus(respStatus);
            e.printStackTrace();
        }
        return response;
    }

    public boolean getIsEnabled(){
        return this.isEnabled;
    }

    /**
     * Only flips the flag. It neither prepares the database nor creates recentSearchService, so
     * enabling here assumes initialize has already run with a non-empty path.
     */
    public void setIsEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
    }

    /**
     * Null until initialize receives a non-empty path.
     */
    public String getDbPath(){
        return this.dbPath;
    }
}
