/*
 * Front end for recent-search history: most public calls wrap RecentSearchService in a
 * RecentSearchResponse whose status code is SUCCESS or FAIL instead of throwing. initialize must
 * run first with a non-null path; it prepares the database and creates the service, and only then
 * turns isEnabled on. While disabled, inserts do nothing and lookups return empty lists, and both
 * report SUCCESS. An SQLException during an insert or lookup reports FAIL and asks
 * UserProfileInitUtil to re-initialize the database; other exceptions only report FAIL.
 */
package com.fenvovel.search.user.insight;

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

public class UserInsightService {
    private String dbpath = "";
    private boolean isEnabled = false;
    private RecentSearchService recentSearchService;

    public UserInsightService() {
    }

    /**
     * A null path leaves the service disabled and keeps any earlier service object. Otherwise
     * isEnabled is set last, so if database setup throws, the flag keeps its previous value.
     */
    public void initialize(String dbpath) {
        if (dbpath == null)
            this.isEnabled = false;
        else {
            this.dbpath = dbpath;
            UserProfileInitUtil.initializeDatabaseIfNot(dbpath);
            this.recentSearchService = new RecentSearchService();
            this.isEnabled = true;
        }
    }

    public RecentSearchResponse insertAction(EntityRecord entityRecord) {
        RecentSearchResponse result = new RecentSearchResponse();

        // Status is attached before the try, so every returned response carries a code.
        ResponseStatus status = new ResponseStatus();
        result.setStatus(status);

        try {
            // When disabled, nothing is stored but SUCCESS is still reported.
            if (isEnabled)
                recentSearchService.insertAction(entityRecord);
            status.setCode("SUCCESS");
        } catch (SQLException e) {
            e.printStackTrace();
            status.setCode("FAIL");
            UserProfileInitUtil.reInitializeDatabase();//trigger re-init database
        } catch (Exception e) {
            e.printStackTrace();
            status.setCode("FAIL");
        }
        return result;
    }

    public RecentSearchResponse deleteRecentSearchHistory() {
        RecentSearchResponse result = new RecentSearchResponse();

        ResponseStatus status = new ResponseStatus();
        result.setStatus(status);

        // There is no isEnabled check here, so before initialize the null service makes the call
        // throw and FAIL is returned. Throwable is caught, and database re-initialization is never
        // triggered.
        try {
            recentSearchService.deleteAllActions();
            status.setCode("SUCCESS");
        } catch (Throwable e) {
            status.setCode("FAIL");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same handling as the no-argument version, passing userId through to RecentSearchService.
     */
    public RecentSearchResponse deleteRecentSearchHistory(String userId) {
        RecentSearchResponse result = new RecentSearchResponse();

        ResponseStatus status = new ResponseStatus();
        result.setStatus(status);

        try {
            recentSearchService.deleteAllActions(userId);
            status.setCode("SUCCESS");
        } catch (Throwable e) {
            status.setCode("FAIL");
            e.printStackTrace();
        }

        return result;
    }

    public RecentSearchResponse getRecentSearches(String userId) {
        RecentSearchResponse result = new RecentSearchResponse();
        ResponseStatus status = new ResponseStatus();

        try {
            List<EntityRecord> entityRecords;
            if (isEnabled) {
                entityRecords = recentSearchService.getRecentSearches(userId);
            } else {
                entityRecords = new ArrayList<EntityRecord>();
            }
            // Results are set only on success; after a failure the response keeps whatever results
            // a new RecentSearchResponse starts with.
            result.setResults(entityRecords);
            status.setCode("SUCCESS");
            // Status is set in each branch rather than up front, so SUCCESS appears only after the
            // results are in place.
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
     * Bypasses isEnabled and the response wrapper: reads place entity records straight from the
     * action DAO and lets SQLException reach the caller.
     */
    public List<EntityRecord> getUserProfile(String userId) throws SQLException {
        return DaoFactory.getInstance().getActionDao().getPlaceEntityRecords(userId);
    }


    public RecentSearchResponse getRecentSearches(String userId,String keyword) {
        RecentSearchResponse result = new RecentSearchResponse();
        ResponseStatus status = new ResponseStatus();

        try {
            List<EntityRecord> entityRecords;
            if (isEnabled) {
                entityRecords = recentSearchService.getRecentSearches(userId,keyword);
            } else {
                entityRecords = new ArrayList<EntityRecord>();
            }
            result.setResults(entityRecords);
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

    public RecentSearchResponse getRecentSearches(String userId, String keyword, Locale locale) {
        RecentSearchResponse result = new RecentSearchResponse();
        ResponseStatus status = new ResponseStatus();

        try {
            List<EntityRecord> entityRecords;
            if (isEnabled) {
                // Only the language part of the locale is passed, e.g. Locale.CANADA_FRENCH gives
                // "fr"; a null locale throws here and is reported as FAIL by the Exception branch.
                entityRecords = recentSearchService.getRecentSearches(userId, keyword, locale.getLanguage());
            } else {
                entityRecords = new ArrayList<EntityRecord>();
            }
            result.setResults(entityRecords);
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


    public boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * Setting true without a prior successful initialize leaves the service unset, so later
     * inserts and lookups fail into their Exception branches and report FAIL.
     */
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
