/*
 * Records per-user actions on entities in one ACTIONS table over JDBC, using the connection conn
 * inherited from BaseDaoJdbcImpl. insertAction writes one row per action and fills SEARCH_ENTITY
 * with a filtered copy of the name, which the search methods match against together with
 * ENTITYNAME. The read methods fold rows into EntityRecord lists, ranked by how many rows share an
 * entity or by the latest ACTIONTIME. The clean methods prune rows by time, row count, user or
 * data quarter, and createActionTable must have run before any of them can find the table.
 */
package com.fenvovel.search.user.insight.data.db.dal.impl;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.StringUtil;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.user.insight.data.db.dal.ActionDao;
import com.fenvovel.search.user.insight.data.db.dal.BaseDaoJdbcImpl;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ActionDaoJdbcImpl extends BaseDaoJdbcImpl implements ActionDao
{
    /**
     * Passes dbSource unchanged to BaseDaoJdbcImpl; anything that constructor throws reaches the
     * caller.
     */
    public ActionDaoJdbcImpl(final String dbSource) throws Exception
    {
        super(dbSource);
    }

    /**
     * Returns all users' actions whose SEARCH_ENTITY or ENTITYNAME matches the query at the start
     * of the text or at the start of any space-separated word. Both sides go through lower(), so
     * case is ignored. Rows are grouped on every selected entity column, so entityScore counts the
     * action rows for that exact combination, and the list comes back most frequent first.
     * Example: query "caf" matches "Cafe Rio" through the prefix pattern and "Blue Cafe" through
     * "% caf%"; three logged rows for one entity give entityScore 3.
     */
    @Override
    public List<EntityRecord> getSearches(final String query) throws SQLException {
        // Every non-aggregated column in the SELECT list also appears in GROUP BY, as SQL
        // requires, so a column added to one list must be added to the other. Two rows with the
        // same ENTITYID that differ in any grouped column, such as ADDRESS, come back as separate
        // records.
        PreparedStatement statement = conn.prepareStatement("SELECT \tENTITYID as entityId, " +
                "ENTITYNAME as entityName, ENTITYTYPE as entityType, ADDRESS as entityAddress, LAT as entityLat, LON as entityLon, CITY as entityCity, " +
                "COUNTY as entityCounty, STATE as entityState, COUNTRY as entityCountry, POSTALCODE as entityPostalCode, LOCALITY as entityLocality, " +
                "HOUSENUMBER as entityHouseNumber, STREET as entityStreet, XSTREET as entityXStreet, CATEGORIES as entityCategories, ADDRESSTYPE as addressType, count(*) as entityScore " +
                "FROM ACTIONS " +
                "WHERE lower(SEARCH_ENTITY) LIKE lower(?) OR lower(SEARCH_ENTITY) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?) " +
                "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON,CITY,COUNTY,STATE,COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET," +
                "CATEGORIES,ADDRESSTYPE " +
                "ORDER BY entityScore DESC");
        try {
        // Parameters 1 and 3 get the prefix pattern and 2 and 4 the word-start pattern; a null
        // query is concatenated into the literal text "null%".
        statement.setString(1, query + "%");
        statement.setString(2, "% " + query + "%");
        statement.setString(3, query + "%");
        statement.setString(4, "% " + query + "%");
        ResultSet rs = statement.executeQuery();
        List<EntityRecord> entityRecords = new ArrayList<>();
        // Each result row becomes a new EntityRecord; with no matches the loop is skipped and an
        // empty list, never null, is returned.
        while(rs.next()) {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setEntityId(rs.getString("entityId"));
            entityRecord.setEntityName(rs.getString("entityName"));
            entityRecord.setEntityType(rs.getString("entityType"));
            entityRecord.setEntityAddress(rs.getString("entityAddress"));
            // A LAT or LON stored as SQL NULL reads back as 0.0, because getDouble returns 0 for
            // NULL.
            entityRecord.setEntityLat(rs.getDouble("entityLat"));
            entityRecord.setEntityLon(rs.getDouble("entityLon"));
            entityRecord.setEntityCity(rs.getString("entityCity"));
            entityRecord.setEntityCounty(rs.getString("entityCounty"));
            entityRecord.setEntityState(rs.getString("entityState"));
            entityRecord.setEntityCountry(rs.getString("entityCountry"));
            entityRecord.setEntityPostalCode(rs.getString("entityPostalCode"));
            entityRecord.setEntityLocality(rs.getString("entityLocality"));
            entityRecord.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entityRecord.setEntityStreet(rs.getString("entityStreet"));
            entityRecord.setEntityXStreet(rs.getString("entityXStreet"));
            entityRecord.setCategories(rs.getString("entityCategories"));
            entityRecord.setAddressType(rs.getString("addressType"));
            entityRecord.setEntityScore(rs.getInt("entityScore"));
            entityRecords.add(entityRecord);
        }
        rs.close();
        return  entityRecords;
        } finally {
            statement.close();
        }
    }

    /**
     * Same matching, grouping and frequency ordering as getSearches, narrowed to rows whose USERID
     * equals userId; every pattern placeholder shifts up by one because parameter 1 is the user.
     */
    @Override
    public List<EntityRecord> getSearchesForUser(final String userId, final String query) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("SELECT \tENTITYID as entityId, " +
                "ENTITYNAME as entityName, ENTITYTYPE as entityType, ADDRESS as entityAddress, LAT as entityLat, LON as entityLon, CITY as entityCity, " +
                "COUNTY as entityCounty, STATE as entityState, COUNTRY as entityCountry, POSTALCODE as entityPostalCode, LOCALITY as entityLocality, " +
                "HOUSENUMBER as entityHouseNumber, STREET as entityStreet, XSTREET as entityXStreet, CATEGORIES as entityCategories, " +
                "ADDRESSTYPE as addressType, count(*) as entityScore " +
                "FROM ACTIONS " +
                "WHERE USERID = ? AND (lower(SEARCH_ENTITY) LIKE lower(?) OR lower(SEARCH_ENTITY) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?)) " +
                "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON,CITY,COUNTY,STATE,COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET," +
                "CATEGORIES,ADDRESSTYPE " +
                "ORDER BY entityScore DESC");
        try {
        statement.setString(1, userId);
        statement.setString(2, query + "%");
        statement.setString(3, "% " + query + "%");
        statement.setString(4, query + "%");
        statement.setString(5, "% " + query + "%");
        ResultSet rs = statement.executeQuery();
        List<EntityRecord> entityRecords = new ArrayList<>();
        while(rs.next()) {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setEntityId(rs.getString("entityId"));
            entityRecord.setEntityName(rs.getString("entityName"));
            entityRecord.setEntityType(rs.getString("entityType"));
            entityRecord.setEntityAddress(rs.getString("entityAddress"));
            entityRecord.setEntityLat(rs.getDouble("entityLat"));
            entityRecord.setEntityLon(rs.getDouble("entityLon"));
            entityRecord.setEntityCity(rs.getString("entityCity"));
            entityRecord.setEntityCounty(rs.getString("entityCounty"));
            entityRecord.setEntityState(rs.getString("entityState"));
            entityRecord.setEntityCountry(rs.getString("entityCountry"));
            entityRecord.setEntityPostalCode(rs.getString("entityPostalCode"));
            entityRecord.setEntityLocality(rs.getString("entityLocality"));
            entityRecord.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entityRecord.setEntityStreet(rs.getString("entityStreet"));
            entityRecord.setEntityXStreet(rs.getString("entityXStreet"));
            entityRecord.setCategories(rs.getString("entityCategories"));
            entityRecord.setAddressType(rs.getString("addressType"));
            entityRecord.setEntityScore(rs.getInt("entityScore"));
            entityRecords.add(entityRecord);
        }
        rs.close();
        return  entityRecords;
        } finally {
            statement.close();
        }
    }

    /**
     * A null or empty language falls back to the two-argument overload, which neither filters on
     * LANGUAGE nor orders by time, so callers get frequency order in that case. Otherwise rows
     * must match both USERID and LANGUAGE, and groups are ordered by their latest ACTIONTIME, most
     * recent first, while entityScore still carries the row count. ACTIONTIME is a VARCHAR column,
     * so this ordering is a string ordering that follows time only when stored timestamps sort
     * lexically.
     */
    @Override
    public List<EntityRecord> getSearchesForUser(final String userId, final String query, final String language) throws SQLException {
        if(language == null || language.isEmpty()) {
            return  getSearchesForUser(userId, query);
        }
        PreparedStatement statement = conn.prepareStatement(
                "SELECT    ENTITYID as entityId, " +
                "ENTITYNAME as entityName, ENTITYTYPE as entityType, ADDRESS as entityAddress, LAT as entityLat, LON as entityLon, CITY as entityCity, " +
                "COUNTY as entityCounty, STATE as entityState, COUNTRY as entityCountry, POSTALCODE as entityPostalCode, LOCALITY as entityLocality, " +
                "HOUSENUMBER as entityHouseNumber, STREET as entityStreet, XSTREET as entityXStreet, CATEGORIES as entityCategories, " +
                "ADDRESSTYPE as addressType, count(*) as entityScore, MAX(actiontime) as actiontime " +
                "FROM ACTIONS " +
                "WHERE USERID = ? AND LANGUAGE = ? AND (lower(SEARCH_ENTITY) LIKE lower(?) OR lower(SEARCH_ENTITY) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?)) " +
                "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON,CITY,COUNTY,STATE,COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET," +
                "CATEGORIES,ADDRESSTYPE " +
                "ORDER BY actiontime DESC");
        try {

        statement.setString(1, userId);
        statement.setString(2, language);

        // Parameters 3 and 5 are prefix patterns for every language; only parameters 4 and 6
        // depend on the branch below, and all six must be bound before executeQuery.
        statement.setString(3, query + "%");
        statement.setString(5, query + "%");
        // Chinese text has no word separators, so match the query anywhere in the name
        if(language.equalsIgnoreCase("zh")) {
            // equalsIgnoreCase lets "ZH" or "Zh" take this anywhere-match path too, while a code
            // such as "zh-TW" does not equal "zh" and gets the word-start patterns.
            statement.setString(4, "%" + query + "%");
            statement.setString(6, "%" + query + "%");
        } else {
            statement.setString(4, "% " + query + "%");
            statement.setString(6, "% " + query + "%");
        }
        ResultSet rs = statement.executeQuery();
        List<EntityRecord> entityRecords = new ArrayList<>();
        while(rs.next()) {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setEntityId(rs.getString("entityId"));
            entityRecord.setEntityName(rs.getString("entityName"));
            entityRecord.setEntityType(rs.getString("entityType"));
            entityRecord.setEntityAddress(rs.getString("entityAddress"));
            entityRecord.setEntityLat(rs.getDouble("entityLat"));
            entityRecord.setEntityLon(rs.getDouble("entityLon"));
            entityRecord.setEntityCity(rs.getString("entityCity"));
            entityRecord.setEntityCounty(rs.getString("entityCounty"));
            entityRecord.setEntityState(rs.getString("entityState"));
            entityRecord.setEntityCountry(rs.getString("entityCountry"));
            entityRecord.setEntityPostalCode(rs.getString("entityPostalCode"));
            entityRecord.setEntityLocality(rs.getString("entityLocality"));
            entityRecord.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entityRecord.setEntityStreet(rs.getString("entityStreet"));
            entityRecord.setEntityXStreet(rs.getString("entityXStreet"));
            entityRecord.setCategories(rs.getString("entityCategories"));
            entityRecord.setAddressType(rs.getString("addressType"));
            entityRecord.setEntityScore(rs.getInt("entityScore"));
            entityRecords.add(entityRecord);
        }
        rs.close();
        return  entityRecords;
        } finally {
            statement.close();
        }
    }

    /**
     * Filters on USERID and LANGUAGE with the prefix and word-start name patterns, with no Chinese
     * special case. It then requires COUNTRY, STATE, CITY and LOCALITY each to contain the given
     * value, ignoring case. Groups are ordered by latest ACTIONTIME, most recent first.
     * ADDRESSTYPE is neither selected nor grouped, so rows differing only in address type merge
     * into one group and the returned records leave addressType unset.
     */
    @Override
    public List<EntityRecord> getAdminSearchesForUser(final String userId, final String query, final String country,
                                                      final String state, final String city, final String locality,
                                                      final String language) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(
                "SELECT    ENTITYID as entityId, " +
                        "ENTITYNAME as entityName, ENTITYTYPE as entityType, ADDRESS as entityAddress, LAT as entityLat, LON as entityLon, CITY as entityCity, " +
                        "COUNTY as entityCounty, STATE as entityState, COUNTRY as entityCountry, POSTALCODE as entityPostalCode, LOCALITY as entityLocality, " +
                        "HOUSENUMBER as entityHouseNumber, STREET as entityStreet, XSTREET as entityXStreet, CATEGORIES as entityCategories, " +
                        "count(*) as entityScore, MAX(actiontime) as actiontime " +
                        "FROM ACTIONS " +
                        "WHERE USERID = ? AND LANGUAGE = ? " +
                        "AND (lower(SEARCH_ENTITY) LIKE lower(?) OR lower(SEARCH_ENTITY) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?)) " +
                        "AND (lower(COUNTRY) LIKE lower(?) AND lower(STATE) LIKE lower(?) AND lower(CITY) LIKE lower(?) AND lower(LOCALITY) LIKE lower(?)) " +
                        "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON,CITY,COUNTY,STATE,COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET," +
                        "CATEGORIES " +
                        "ORDER BY actiontime DESC");
        try {

        statement.setString(1, userId);
        statement.setString(2, language);
        statement.setString(3, query + "%");
        statement.setString(4, "% " + query + "%");

        statement.setString(5, query + "%");
        statement.setString(6, "% " + query + "%");

        // Location filters are wrapped as %value%, so "york" matches a CITY of "New York". A row
        // whose location column is NULL never satisfies LIKE and is left out, and a null argument
        // becomes the pattern "%null%".
        statement.setString(7, "%" + country + "%");
        statement.setString(8, "%" + state + "%");
        statement.setString(9, "%" + city + "%");
        statement.setString(10, "%" + locality + "%");

        ResultSet rs = statement.executeQuery();
        List<EntityRecord> entityRecords = new ArrayList<>();
        while(rs.next()) {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setEntityId(rs.getString("entityId"));
            entityRecord.setEntityName(rs.getString("entityName"));
            entityRecord.setEntityType(rs.getString("entityType"));
            entityRecord.setEntityAddress(rs.getString("entityAddress"));
            entityRecord.setEntityLat(rs.getDouble("entityLat"));
            entityRecord.setEntityLon(rs.getDouble("entityLon"));
            entityRecord.setEntityCity(rs.getString("entityCity"));
            entityRecord.setEntityCounty(rs.getString("entityCounty"));
            entityRecord.setEntityState(rs.getString("entityState"));
            entityRecord.setEntityCountry(rs.getString("entityCountry"));
            entityRecord.setEntityPostalCode(rs.getString("entityPostalCode"));
            entityRecord.setEntityLocality(rs.getString("entityLocality"));
            entityRecord.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entityRecord.setEntityStreet(rs.getString("entityStreet"));
            entityRecord.setEntityXStreet(rs.getString("entityXStreet"));
            entityRecord.setCategories(rs.getString("entityCategories"));
            // entityScore still holds the per-group row count here, even though the list is
            // ordered by time rather than by this value.
            entityRecord.setEntityScore(rs.getInt("entityScore"));
            entityRecords.add(entityRecord);
        }
        rs.close();
        return  entityRecords;
        } finally {
            statement.close();
        }
    }

    /**
     * Creates ACTIONS only when absent, so repeated calls keep existing rows. ENTITYID, ACTIONNAME
     * and ACTIONTIME are NOT NULL, so insertAction raises SQLException for a record missing any of
     * them. The return value is what executeUpdate reports, which JDBC defines as 0 for a
     * statement that returns nothing, such as DDL.
     */
    @Override
    public int createActionTable() throws SQLException {
        PreparedStatement statement = conn.prepareStatement("CREATE TABLE IF NOT EXISTS ACTIONS (USERID VARCHAR(255), " +
                "LANGUAGE VARCHAR(20), ENTITYID VARCHAR(1024) NOT NULL, ENTITYNAME VARCHAR(1024), ENTITYTYPE VARCHAR(50), ADDRESS VARCHAR(1024), LAT REAL, LON REAL, " +
                "CITY VARCHAR(1024), COUNTY VARCHAR(1024), STATE VARCHAR(255), COUNTRY VARCHAR(255), POSTALCODE VARCHAR(255), LOCALITY VARCHAR(1024), " +
                "HOUSENUMBER VARCHAR(255), STREET VARCHAR(1024), XSTREET VARCHAR(1024), CATEGORIES VARCHAR(1024), ACTIONNAME VARCHAR(255) NOT NULL, ACTIONTIME VARCHAR(255) NOT NULL, " +
                "BRANDID VARCHAR(1024), SEARCH_ENTITY VARCHAR(1024), ADDRESSTYPE VARCHAR(50), DATAQUARTER VARCHAR(255))");

        try {
        return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /**
     * Deletes every row whose ACTIONTIME compares below time as a string; rows equal to time stay.
     * cleanActionTable(int) uses this to remove rows older than its computed cutoff.
     */
    @Override
    public void cleanActionTable(final String time) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("DELETE FROM ACTIONS WHERE ACTIONTIME < ?");
        try {
        statement.setString(1, time);
        statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /**
     * Binds the 24 placeholders in the column order of the INSERT list, so an added column needs
     * both a placeholder and a binding at the matching position. The record is changed in place:
     * under Region.TW its location fields and name are replaced with converted values, and the
     * caller sees them after the call.
     */
    @Override
    public void insertAction(final EntityRecord entityRecord) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("INSERT INTO ACTIONS " +
                "(USERID, LANGUAGE, ENTITYID, ENTITYNAME, ENTITYTYPE, ADDRESS, LAT, LON, " +
                "CITY, COUNTY, STATE, COUNTRY, POSTALCODE, LOCALITY, HOUSENUMBER, STREET, " +
                "XSTREET, CATEGORIES, ACTIONNAME, ACTIONTIME, BRANDID, SEARCH_ENTITY, ADDRESSTYPE,DATAQUARTER) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );
        try {
        statement.setString(1, entityRecord.getUserId());
        statement.setString(2, entityRecord.getLanguage());
        statement.setString(3, entityRecord.getEntityId());
        statement.setString(4, entityRecord.getEntityName());
        statement.setString(5, entityRecord.getEntityType());
        statement.setString(6, entityRecord.getEntityAddress());
        statement.setDouble(7, entityRecord.getEntityLat());
        statement.setDouble(8, entityRecord.getEntityLon());
        // The five location fields are converted and written back to the record before they are
        // bound, so ACTIONS stores the converted text. Postal code, house number and the two
        // street fields pass through unchanged.
        if(Region.is(Region.TW)) {
            String city = LanguageConverter.convertToTraditionalChinese(entityRecord.getEntityCity());
            String couty = LanguageConverter.convertToTraditionalChinese(entityRecord.getEntityCounty());
            String locality = LanguageConverter.convertToTraditionalChinese(entityRecord.getEntityLocality());
            String state = LanguageConverter.convertToTraditionalChinese(entityRecord.getEntityState());
            String country = LanguageConverter.convertToTraditionalChinese(entityRecord.getEntityCountry());
            entityRecord.setEntityCity(city);
            entityRecord.setEntityCounty(couty);
            entityRecord.setEntityLocality(locality);
            entityRecord.setEntityState(state);
            entityRecord.setEntityCountry(country);
        }
        statement.setString(9, entityRecord.getEntityCity());
        statement.setString(10, entityRecord.getEntityCounty());
        statement.setString(11, entityRecord.getEntityState());
        statement.setString(12, entityRecord.getEntityCountry());
        statement.setString(13, entityRecord.getEntityPostalCode());
        statement.setString(14, entityRecord.getEntityLocality());
        statement.setString(15, entityRecord.getEntityHouseNumber());
        statement.setString(16, entityRecord.getEntityStreet());
        statement.setString(17, entityRecord.getEntityXStreet());
        statement.setString(18, entityRecord.getCategories());
        statement.setString(19, entityRecord.getActionName());
        statement.setString(20, entityRecord.getActionTime());
        statement.setString(21, entityRecord.getEntityBrandId());
        if(Region.is(Region.TW)) {
            // Under the TW region the name is converted and stripped of spaces only after
            // parameter 4 is bound, so ENTITYNAME keeps the name as given while SEARCH_ENTITY gets
            // the converted, space-free, filtered form. Moving this block above the binding of parameter 4 would
            // change what ENTITYNAME stores. The caller's record also ends up holding the
            // converted name.
            entityRecord.setEntityName(StringUtil.removeSpace(LanguageConverter.convertToTraditionalChinese(entityRecord.getEntityName())));
        }
        // Outside TW, SEARCH_ENTITY is the filtered original name. This column, alongside
        // ENTITYNAME, is what the LIKE patterns in the search methods are tested against.
        statement.setString(22, StringUtil.stringFilter(entityRecord.getEntityName()));
        statement.setString(23,entityRecord.getAddressType());
        // StringUtils.upperCase returns null for null, so a missing data quarter is stored as
        // NULL. Uppercasing here pairs with the uppercasing in cleanActionTableByDataQuarter, so
        // "q3" and "Q3" compare equal.
        statement.setString(24, StringUtils.upperCase(entityRecord.getDataQuarter()));
        statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /**
     * Lists the user's actions whose ENTITYTYPE is exactly 'place', grouped per entity and ordered
     * most frequent first, with the count copied into both entityScore and frequency. XSTREET and
     * ADDRESSTYPE are not selected, so those fields are left unset here, and rows differing only
     * in them are merged.
     */
    @Override
    public List<EntityRecord> getPlaceEntityRecords(final String userId) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("SELECT    ENTITYID as entityId, " +
                "ENTITYNAME as entityName, ENTITYTYPE as entityType, ADDRESS as entityAddress, LAT as entityLat, LON as entityLon, CITY as entityCity, " +
                "COUNTY as entityCounty, STATE as entityState, COUNTRY as entityCountry, POSTALCODE as entityPostalCode, LOCALITY as entityLocality, " +
                "HOUSENUMBER as entityHouseNumber, STREET as entityStreet, CATEGORIES as entityCategories, " +
                "count(*) as entityScore " +
                "FROM ACTIONS " +
                "WHERE USERID = ? AND ENTITYTYPE= 'place' " +
                "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON,CITY,COUNTY,STATE,COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,CATEGORIES " +
                "ORDER BY entityScore DESC");
        try {
        statement.setString(1, userId);
        ResultSet rs = statement.executeQuery();
        List<EntityRecord> entityRecords = new ArrayList<>();
        while(rs.next())
        {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setEntityId(rs.getString("entityId"));
            entityRecord.setEntityName(rs.getString("entityName"));
            entityRecord.setEntityType(rs.getString("entityType"));
            entityRecord.setEntityAddress(rs.getString("entityAddress"));
            entityRecord.setEntityLat(rs.getDouble("entityLat"));
            entityRecord.setEntityLon(rs.getDouble("entityLon"));
            entityRecord.setEntityCity(rs.getString("entityCity"));
            entityRecord.setEntityCounty(rs.getString("entityCounty"));
            entityRecord.setEntityState(rs.getString("entityState"));
            entityRecord.setEntityCountry(rs.getString("entityCountry"));
            entityRecord.setEntityPostalCode(rs.getString("entityPostalCode"));
            entityRecord.setEntityLocality(rs.getString("entityLocality"));
            entityRecord.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entityRecord.setEntityStreet(rs.getString("entityStreet"));
            entityRecord.setCategories(rs.getString("entityCategories"));
            entityRecord.setEntityScore(rs.getInt("entityScore"));
            entityRecord.setFrequency(rs.getInt("entityScore"));
            entityRecords.add(entityRecord);
        }
        rs.close();
        return entityRecords;
        } finally {
            statement.close();
        }
    }

    /**
     * Keeps about the newest max rows. The subquery takes the max largest ACTIONTIME strings,
     * their minimum becomes the cutoff, and the String overload deletes the rows strictly below
     * it. Example: times t1<t2<t3<t4 with max 2 give cutoff t3, so t1 and t2 are deleted. Every
     * row tied with the cutoff survives, so more than max rows can remain.
     */
    @Override
    public void cleanActionTable(final int max) throws SQLException {
        // Deletes everything older than the newest "max" actions
        String sql = "SELECT min(ACTIONTIME) as oldestTime FROM (SELECT ACTIONTIME FROM ACTIONS " +
                "ORDER BY ACTIONTIME DESC LIMIT " + max + ")foo";
        PreparedStatement statement = conn.prepareStatement(sql);
        try {
        // An aggregate without GROUP BY yields one row, so rs.next() is true even on an empty
        // table or with max 0; min is then NULL and getString passes null on to cleanActionTable.
        ResultSet rs = statement.executeQuery();
        if(rs.next()) {
            String oldestTime = rs.getString("oldestTime");
            cleanActionTable(oldestTime);
        }
        } finally {
            statement.close();
        }
    }

    /**
     * Removes every row but keeps the table, so inserts can resume without another
     * createActionTable call.
     */
    @Override
    public void cleanAllActionTable() throws SQLException {
        PreparedStatement statement = conn.prepareStatement("DELETE FROM ACTIONS");
        try {
        statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /**
     * Removes only the rows whose USERID equals userId and leaves other users' actions untouched.
     */
    @Override
    public void cleanAllActionTable(final String userId) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("DELETE FROM ACTIONS WHERE USERID = ?");
        try {
        statement.setString(1, userId);
        statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    /**
     * Only forwards to BaseDaoJdbcImpl.closeAndDropDB and returns its result.
     */
    @Override
    public boolean closeAndDropDB() {
        return super.closeAndDropDB();
    }

    /**
     * Returns the user's most recently used brands among brandIds, one record per brand carrying
     * only entityBrandId. They are ordered by each brand's latest ACTIONTIME and cut to max
     * entries. An empty list returns before any SQL is built, because deleteCharAt on the empty
     * builder would throw; a null list throws NullPointerException at isEmpty.
     */
    @Override
    public List<EntityRecord> getSearchesByBrandForRecent(final String userId, final List<Integer> brandIds, final int max) throws SQLException {
        if(brandIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Appends one "?," per id, and the trailing comma is dropped when the SQL is assembled:
        // three ids give "?,?,?".
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < brandIds.size(); i++) {
            builder.append("?,");
        }

        String sql = "SELECT BRANDID as entityBrandId, MAXACTIONTIME FROM (SELECT  BRANDID, MAX(ACTIONTIME) MAXACTIONTIME FROM ACTIONS " +
                "WHERE USERID = ? AND BRANDID IN (" + builder.deleteCharAt(builder.length()-1).toString() + ") " +
                "GROUP BY BRANDID) ORDER BY MAXACTIONTIME DESC LIMIT " + max + ";";
        PreparedStatement statement =  conn.prepareStatement(sql);
        try {
        List<EntityRecord> entityRecords = new ArrayList<>();
        statement.setString(1, userId);
        // Parameter 1 is userId, so brand ids start at position 2. Each is bound as a string
        // because BRANDID is a VARCHAR column: [7, 12] binds "7" at 2 and "12" at 3.
        int pos = 2;
        for (Integer brandId : brandIds) {
            statement.setString(pos++,String.valueOf(brandId));
        }

        ResultSet rs = statement.executeQuery();
        while(rs.next())
        {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setEntityBrandId(rs.getString("entityBrandId"));
            entityRecords.add(entityRecord);
        }
        rs.close();
        return entityRecords;
        } finally {
            statement.close();
        }
    }


    /**
     * Returns the CATEGORIES text of each of the user's 'place' actions that has categories,
     * newest ACTIONTIME first. There is one record per action row, with no grouping, so the same
     * categories string can appear many times.
     */
    @Override
    public List<EntityRecord> getSearchesByCategoryForRecent(String userId, List<Integer> categories, int max) throws SQLException {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < categories.size(); i++) {
            builder.append("?,");
        }
        String sql = " SELECT CATEGORIES as entityCategories FROM ACTIONS " +
                "WHERE USERID = ? AND ENTITYTYPE='place' AND CATEGORIES IS NOT NULL ORDER BY ACTIONTIME DESC";


        PreparedStatement statement =  conn.prepareStatement(sql);
        try {
        List<EntityRecord> entityRecords = new ArrayList<>();
        statement.setString(1, userId);

        ResultSet rs = statement.executeQuery();
        while(rs.next())
        {
            EntityRecord entityRecord = new EntityRecord();
            entityRecord.setCategories(rs.getString("entityCategories"));
            entityRecords.add(entityRecord);
        }
        rs.close();

        return entityRecords;
        } finally {
            statement.close();
        }
    }

    /**
     * Deletes every row whose DATAQUARTER differs from the uppercased dataQuarter, so only that
     * quarter's rows survive. Rows with a NULL DATAQUARTER are kept, because "<>" against NULL is
     * never true.
     */
    @Override
    public void cleanActionTableByDataQuarter(String dataQuarter) throws SQLException {
        PreparedStatement statement = conn.prepareStatement("DELETE FROM ACTIONS WHERE DATAQUARTER <> ?");
        try {
        statement.setString(1, StringUtils.upperCase(dataQuarter));
        statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
}
