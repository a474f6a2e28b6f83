/*
 * Reads and writes one ACTIONS table over the inherited connection. Each row records one user
 * action on an entity, together with that entity's name, address, coordinates, categories and
 * brand, and a text ACTIONTIME. The name searches and the place lookup group identical entity rows
 * and count them, so the count becomes the entity's score and results come back most frequent
 * first. The recent-brand and recent-category lookups instead return those of the given ids the
 * user acted on, newest action first. The cleanup methods trim rows by time, by row count, by user
 * or all at once; createActionTable must have run before any other call can find the table.
 */
package com.fenvovel.search.user.insight.data.db.dal.impl;

import com.fenvovel.search.user.insight.data.db.dal.ActionDao;
import com.fenvovel.search.user.insight.data.db.dal.BaseDaoJdbcImpl;
import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActionDaoJdbcImpl extends BaseDaoJdbcImpl implements ActionDao
{

    public ActionDaoJdbcImpl(String dbPath) throws Exception
    {
        super(dbPath);
    }
    
    @Override
    public List<EntityRecord> getSearches(String entityName) throws SQLException
    {
        // Every entity column is both selected and grouped, so rows for the same entity collapse
        // into one record and count(*) counts how often it was acted on. Rows that differ in any
        // grouped column, even only in LAT, stay separate records.
        String query = "SELECT "
                + "\tENTITYID as entityId, "
                + "ENTITYNAME as entityName, "
                + "ENTITYTYPE as entityType, "
                + "ADDRESS as entityAddress, "
                + "LAT as entityLat, "
                + "LON as entityLon, "
                + "CITY as entityCity, "
                + "STATE as entityState, "
                + "COUNTRY as entityCountry, "
                + "POSTALCODE as entityPostalCode, "
                + "LOCALITY as entityLocality, "
                + "HOUSENUMBER as entityHouseNumber, "
                + "STREET as entityStreet, "
                + "XSTREET as entityXStreet, "
                + "CATEGORIES as entityCategories, "
                + "count(*) as entityScore "
                + "FROM ACTIONS "
                + "WHERE lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?) "
                + "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON, CITY, STATE, COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET,CATEGORIES "
                + "ORDER BY entityScore DESC";

        PreparedStatement stmt = conn.prepareStatement(query);

        // The two patterns match, ignoring case, a name that starts with the text or has a word
        // starting with it after a space. For "cafe", "Cafe Corner" matches the first pattern,
        // "Old Cafe" matches the second, and "Oldcafe" matches neither. Any % or _ inside
        // entityName still acts as a LIKE wildcard.
        stmt.setString(1, entityName + "%");
        stmt.setString(2, "% " + entityName + "%");

        ResultSet rs = stmt.executeQuery();
        List<EntityRecord> entities = new ArrayList<EntityRecord>();

        // Rows arrive already ordered by score, so the list keeps that order; a name with no match
        // yields an empty list, not null.
        while (rs.next())
        {
            EntityRecord entity = new EntityRecord();

            entity.setEntityId(rs.getString("entityId"));
            entity.setEntityName(rs.getString("entityName"));
            entity.setEntityType(rs.getString("entityType"));
            entity.setEntityAddress(rs.getString("entityAddress"));
            // getDouble returns 0 for a NULL LAT or LON, so missing coordinates read back as 0.0.
            entity.setEntityLat(rs.getDouble("entityLat"));
            entity.setEntityLon(rs.getDouble("entityLon"));
            entity.setEntityCity(rs.getString("entityCity"));
            entity.setEntityState(rs.getString("entityState"));
            entity.setEntityCountry(rs.getString("entityCountry"));
            entity.setEntityPostalCode(rs.getString("entityPostalCode"));
            entity.setEntityLocality(rs.getString("entityLocality"));
            entity.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entity.setEntityStreet(rs.getString("entityStreet"));
            entity.setEntityXStreet(rs.getString("entityXStreet"));
            entity.setCategories(rs.getString("entityCategories"));
            entity.setEntityScore(rs.getInt("entityScore"));

            entities.add(entity);
        }

        // The result set is read completely before it and the statement are closed, so the
        // returned records do not depend on either.
        rs.close();
        stmt.close();

        return entities;
    }

    @Override
    public List<EntityRecord> getSearchesForUser(String userId, String entityName) throws SQLException
    {
        // Same query as getSearches with a USERID filter bound as the first parameter, so the name
        // patterns shift to indexes 2 and 3. The parentheses keep the OR inside the user filter;
        // without them, rows of other users matching the second pattern would be counted.
        String query = "SELECT "
                + "\tENTITYID as entityId, "
                + "ENTITYNAME as entityName, "
                + "ENTITYTYPE as entityType, "
                + "ADDRESS as entityAddress, "
                + "LAT as entityLat, "
                + "LON as entityLon, "
                + "CITY as entityCity, "
                + "STATE as entityState, "
                + "COUNTRY as entityCountry, "
                + "POSTALCODE as entityPostalCode, "
                + "LOCALITY as entityLocality, "
                + "HOUSENUMBER as entityHouseNumber, "
                + "STREET as entityStreet, "
                + "XSTREET as entityXStreet, "
                + "CATEGORIES as entityCategories, "
                + "count(*) as entityScore "
                + "FROM ACTIONS "
                + "WHERE USERID = ? AND (lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?)) "
                + "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON, CITY, STATE, COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET,CATEGORIES "
                + "ORDER BY entityScore DESC";

        PreparedStatement stmt = conn.prepareStatement(query);

        stmt.setString(1, userId);
        stmt.setString(2, entityName + "%");
        stmt.setString(3, "% " + entityName + "%");

        ResultSet rs = stmt.executeQuery();
        List<EntityRecord> entities = new ArrayList<EntityRecord>();

        while (rs.next())
        {
            EntityRecord entity = new EntityRecord();

            entity.setEntityId(rs.getString("entityId"));
            entity.setEntityName(rs.getString("entityName"));
            entity.setEntityType(rs.getString("entityType"));
            entity.setEntityAddress(rs.getString("entityAddress"));
            entity.setEntityLat(rs.getDouble("entityLat"));
            entity.setEntityLon(rs.getDouble("entityLon"));
            entity.setEntityCity(rs.getString("entityCity"));
            entity.setEntityState(rs.getString("entityState"));
            entity.setEntityCountry(rs.getString("entityCountry"));
            entity.setEntityPostalCode(rs.getString("entityPostalCode"));
            entity.setEntityLocality(rs.getString("entityLocality"));
            entity.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entity.setEntityStreet(rs.getString("entityStreet"));
            entity.setEntityXStreet(rs.getString("entityXStreet"));
            entity.setCategories(rs.getString("entityCategories"));
            entity.setEntityScore(rs.getInt("entityScore"));

            entities.add(entity);
        }

        rs.close();
        stmt.close();

        return entities;
    }

    @Override
    public List<EntityRecord> getSearchesForUser(String userId, String entityName, String language) throws SQLException
    {
        // Adds an exact LANGUAGE match after USERID. The setters below must follow the placeholder
        // order: user, language, then the two name patterns.
        String query = "SELECT "
                + "   ENTITYID as entityId, "
                + "ENTITYNAME as entityName, "
                + "ENTITYTYPE as entityType, "
                + "ADDRESS as entityAddress, "
                + "LAT as entityLat, "
                + "LON as entityLon, "
                + "CITY as entityCity, "
                + "STATE as entityState, "
                + "COUNTRY as entityCountry, "
                + "POSTALCODE as entityPostalCode, "
                + "LOCALITY as entityLocality, "
                + "HOUSENUMBER as entityHouseNumber, "
                + "STREET as entityStreet, "
                + "XSTREET as entityXStreet, "
                + "CATEGORIES as entityCategories, "
                + "count(*) as entityScore "
                + "FROM ACTIONS "
                + "WHERE USERID = ? AND LANGUAGE = ? AND (lower(ENTITYNAME) LIKE lower(?) OR lower(ENTITYNAME) LIKE lower(?)) "
                + "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON, CITY, STATE, COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,XSTREET,CATEGORIES "
                + "ORDER BY entityScore DESC";

        PreparedStatement stmt = conn.prepareStatement(query);

        stmt.setString(1, userId);
        stmt.setString(2, language);
        stmt.setString(3, entityName + "%");
        stmt.setString(4, "% " + entityName + "%");

        ResultSet rs = stmt.executeQuery();
        List<EntityRecord> entities = new ArrayList<EntityRecord>();

        while (rs.next())
        {
            EntityRecord entity = new EntityRecord();
            
            entity.setEntityId(rs.getString("entityId"));
            entity.setEntityName(rs.getString("entityName"));
            entity.setEntityType(rs.getString("entityType"));
            entity.setEntityAddress(rs.getString("entityAddress"));
            entity.setEntityLat(rs.getDouble("entityLat"));
            entity.setEntityLon(rs.getDouble("entityLon"));
            entity.setEntityCity(rs.getString("entityCity"));
            entity.setEntityState(rs.getString("entityState"));
            entity.setEntityCountry(rs.getString("entityCountry"));
            entity.setEntityPostalCode(rs.getString("entityPostalCode"));
            entity.setEntityLocality(rs.getString("entityLocality"));
            entity.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entity.setEntityStreet(rs.getString("entityStreet"));
            entity.setEntityXStreet(rs.getString("entityXStreet"));
            entity.setCategories(rs.getString("entityCategories"));
            entity.setEntityScore(rs.getInt("entityScore"));

            entities.add(entity);
        }

        rs.close();
        stmt.close();

        return entities;
    }

    @Override
    public int createActionTable() throws SQLException
    {
        // IF NOT EXISTS lets this run on every startup without touching an existing table or its
        // rows, but it also means a changed column list here is not applied to a table that
        // already exists. ACTIONTIME is text, so time comparisons and ordering in the cleanup and
        // recent queries are string comparisons. They follow time order only for a fixed-width,
        // zero-padded format such as yyyy-MM-dd HH:mm:ss.
        String statementStr = "CREATE TABLE IF NOT EXISTS ACTIONS (" + "USERID VARCHAR(50), "
                + "LANGUAGE VARCHAR(20), " + "ENTITYID VARCHAR(200) NOT NULL, " + "ENTITYNAME VARCHAR(200), "
                + "ENTITYTYPE VARCHAR(50), " + "ADDRESS VARCHAR(200), " + "LAT REAL, "
                + "LON REAL, " + "CITY VARCHAR(20), " + "STATE VARCHAR(20), " + "COUNTRY VARCHAR(20), "
                + "POSTALCODE VARCHAR(10), " + "LOCALITY VARCHAR(20), " + "HOUSENUMBER VARCHAR(10), "
                + "STREET VARCHAR(20), " + "XSTREET VARCHAR(20), " + "CATEGORIES VARCHAR(50), "
                + "ACTIONNAME VARCHAR(50) NOT NULL, " + "ACTIONTIME VARCHAR(50) NOT NULL, " + "BRANDID VARCHAR(50) )";

        PreparedStatement stmt = conn.prepareStatement(statementStr);

        // JDBC reports 0 for statements that return nothing, such as this DDL.
        int cnt = stmt.executeUpdate();

        stmt.close();

        return cnt;
    }

    @Override
    public void cleanActionTable(String actionTime) throws SQLException
    {
        // The comparison is strict, so rows stamped exactly at actionTime survive. A null
        // actionTime makes the comparison unknown for every row, so nothing is deleted.
        String statementStr = "DELETE FROM ACTIONS WHERE ACTIONTIME < ?";

        PreparedStatement stmt = conn.prepareStatement(statementStr);

        stmt.setString(1, actionTime);

        stmt.executeUpdate();

        stmt.close();
    }

    @Override
    public void insertAction(EntityRecord entityRecord) throws SQLException
    {
        // There are 20 placeholders and exactly 20 setter calls. Adding a column means updating
        // the column list, the placeholder count and the indexes together.
        String statementStr = "INSERT INTO ACTIONS (USERID, LANGUAGE, ENTITYID, ENTITYNAME, ENTITYTYPE,"
                + " ADDRESS, LAT, LON, CITY, STATE, COUNTRY, POSTALCODE, LOCALITY, HOUSENUMBER, STREET, XSTREET,"
                + " CATEGORIES, ACTIONNAME, ACTIONTIME, BRANDID) VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        PreparedStatement stmt = conn.prepareStatement(statementStr);

        stmt.setString(1, entityRecord.getUserId());
        stmt.setString(2, entityRecord.getLanguage());
        stmt.setString(3, entityRecord.getEntityId());
        stmt.setString(4, entityRecord.getEntityName());
        stmt.setString(5, entityRecord.getEntityType());
        stmt.setString(6, entityRecord.getEntityAddress());
        stmt.setDouble(7, entityRecord.getEntityLat());
        stmt.setDouble(8, entityRecord.getEntityLon());
        stmt.setString(9, entityRecord.getEntityCity());
        stmt.setString(10, entityRecord.getEntityState());
        stmt.setString(11, entityRecord.getEntityCountry());
        stmt.setString(12, entityRecord.getEntityPostalCode());
        stmt.setString(13, entityRecord.getEntityLocality());
        stmt.setString(14, entityRecord.getEntityHouseNumber());
        stmt.setString(15, entityRecord.getEntityStreet());
        stmt.setString(16, entityRecord.getEntityXStreet());
        stmt.setString(17, entityRecord.getCategories());
        stmt.setString(18, entityRecord.getActionName());
        stmt.setString(19, entityRecord.getActionTime());
        // BRANDID is stored as text, and getSearchesByBrandForRecent matches it against
        // String.valueOf of an Integer. Only brand ids stored in that plain decimal form, such as
        // 42 and not 042, can be found there.
        stmt.setString(20, entityRecord.getEntityBrandId());

        stmt.executeUpdate();

        stmt.close();
    }

    @Override
    public List<EntityRecord> getPlaceEntityRecords(String userId) throws SQLException
    {
        // Unlike the name searches, XSTREET is neither selected nor grouped here, so actions on
        // the same place that differ only in cross street merge into one record, and entityXStreet
        // stays unset on the results. The type is compared to the literal 'place' with =, without
        // the lower() used by the name filters.
        String query = "SELECT "
                + "   ENTITYID as entityId, "
                + "ENTITYNAME as entityName, "
                + "ENTITYTYPE as entityType, "
                + "ADDRESS as entityAddress, "
                + "LAT as entityLat, "
                + "LON as entityLon, "
                + "CITY as entityCity, "
                + "STATE as entityState, "
                + "COUNTRY as entityCountry, "
                + "POSTALCODE as entityPostalCode, "
                + "LOCALITY as entityLocality, "
                + "HOUSENUMBER as entityHouseNumber, "
                + "STREET as entityStreet, "
                + "CATEGORIES as entityCategories, "
                + "count(*) as entityScore "
                + "FROM ACTIONS "
                + "WHERE USERID = ? AND ENTITYTYPE= 'place' "
                + "GROUP BY ENTITYID,ENTITYNAME,ENTITYTYPE,ADDRESS,LAT,LON, CITY, STATE, COUNTRY,POSTALCODE,LOCALITY,HOUSENUMBER,STREET,CATEGORIES "
                + "ORDER BY entityScore DESC";

        PreparedStatement stmt = conn.prepareStatement(query);

        stmt.setString(1, userId);

        ResultSet rs = stmt.executeQuery();
        List<EntityRecord> entities = new ArrayList<EntityRecord>();

        while (rs.next())
        {
            EntityRecord entity = new EntityRecord();
            
            entity.setEntityId(rs.getString("entityId"));
            entity.setEntityName(rs.getString("entityName"));
            entity.setEntityType(rs.getString("entityType"));
            entity.setEntityAddress(rs.getString("entityAddress"));
            entity.setEntityLat(rs.getDouble("entityLat"));
            entity.setEntityLon(rs.getDouble("entityLon"));
            entity.setEntityCity(rs.getString("entityCity"));
            entity.setEntityState(rs.getString("entityState"));
            entity.setEntityCountry(rs.getString("entityCountry"));
            entity.setEntityPostalCode(rs.getString("entityPostalCode"));
            entity.setEntityLocality(rs.getString("entityLocality"));
            entity.setEntityHouseNumber(rs.getString("entityHouseNumber"));
            entity.setEntityStreet(rs.getString("entityStreet"));
            entity.setCategories(rs.getString("entityCategories"));
            entity.setEntityScore(rs.getInt("entityScore"));
            // The group count is copied into both score and frequency, so callers can read either.
            entity.setFrequency(rs.getInt("entityScore"));

            entities.add(entity);
        }

        rs.close();
        stmt.close();

        return entities;
    }

    @Override
    public void cleanActionTable(int recordsLimit) throws SQLException
    {
        // Finds the cut-off time as the oldest ACTIONTIME among the recordsLimit newest rows, then
        // deletes everything strictly older through cleanActionTable(String). Example: 800 rows
        // and a limit of 500 make the 500th newest time the cut-off and delete the 300 older rows,
        // but all rows sharing the cut-off time are kept, so more than 500 can remain. With 500
        // rows or fewer, the cut-off is the oldest row and nothing is deleted.
        String stmtStr = "SELECT min(ACTIONTIME) as oldestTime FROM "
                + "(SELECT ACTIONTIME FROM ACTIONS ORDER BY ACTIONTIME DESC LIMIT " + recordsLimit + ")foo";

        PreparedStatement stmt = conn.prepareStatement(stmtStr);

        ResultSet rs = stmt.executeQuery();

        // An aggregate returns one row even on an empty table; there min is NULL, oldestTime is
        // null and the delete below removes nothing.
        String oldestTime = rs.next() ? rs.getString("oldestTime") : null;
        rs.close();
        
        // The delete runs on its own statement while this one is still open; this statement is
        // closed only afterwards.
        cleanActionTable(oldestTime);
       stmt.close();
    }

    @Override
    public void cleanAllActionTable() throws SQLException
    {
        // Deletes the rows of every user but keeps the table, so later inserts need no
        // createActionTable call.
        String statementStr = "DELETE FROM ACTIONS";

        PreparedStatement stmt = conn.prepareStatement(statementStr);

        stmt.executeUpdate();

        stmt.close();
    }

    @Override
    public void cleanAllActionTable(String userId) throws SQLException
    {
        // Only exact USERID matches are removed; a null userId matches no row.
        String statementStr = "DELETE FROM ACTIONS WHERE USERID = ?";

        PreparedStatement stmt = conn.prepareStatement(statementStr);

        stmt.setString(1, userId);

        stmt.executeUpdate();

        stmt.close();
    }

    @Override
    public boolean closeAndDropDB()
    {
        // Delegates to the base class, which closes the shared connection and deletes the database
        // file, so this object cannot run queries afterwards.
        return super.closeAndDropDB();
    }

    @Override
    public List<EntityRecord> getSearchesByBrandForRecent(String userId, List<Integer> brandIds, int limitNum) throws SQLException {
        // Builds one placeholder per brand id: three ids give ?,?,? once deleteCharAt drops the
        // trailing comma. brandIds must not be empty, since deleteCharAt(-1) then throws
        // StringIndexOutOfBoundsException before any SQL runs; a null list throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<brandIds.size(); i++) {
            sb.append("?,");
        }
        // The inner query keeps one row per brand with the user's latest ACTIONTIME for it. The
        // outer query sorts those rows newest first and keeps limitNum of them, so each brand
        // appears at most once. limitNum is concatenated into the SQL rather than bound.
        String sql = "SELECT BRANDID as entityBrandId, MAXACTIONTIME FROM "+
                     "(SELECT  BRANDID, MAX(ACTIONTIME) MAXACTIONTIME FROM ACTIONS WHERE USERID = ? AND BRANDID IN (" + sb.deleteCharAt(sb.length() -1).toString() + ")"+
                     " GROUP BY BRANDID) ORDER BY MAXACTIONTIME DESC LIMIT "+  limitNum + ";";

        PreparedStatement stmt = conn.prepareStatement(sql);
        List<EntityRecord> entities = new ArrayList<EntityRecord>();
        stmt.setString(1, userId);

        // Parameter 1 is the user, so brand ids bind from index 2 in list order, matching the
        // placeholders built above.
        int index = 2;
        for (Integer brandId: brandIds) {
            stmt.setString(index ++, String.valueOf(brandId));
        }

        ResultSet rs = stmt.executeQuery();

        while (rs.next())
        {
            EntityRecord entity = new EntityRecord();
            // Only the brand id is filled in; MAXACTIONTIME serves just for ordering, and the
            // other fields stay unset.
            entity.setEntityBrandId(rs.getString("entityBrandId"));
            entities.add(entity);
        }

        rs.close();
        stmt.close();
        return entities;
    }

    @Override
    public List<EntityRecord> getSearchesByCategoryForRecent(String userId, List<Integer> categoryIds, int limitNum) throws SQLException {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<categoryIds.size(); i++) {
            sb.append("?,");
        }
        // Same shape as the brand query, grouped on CATEGORIES. The IN list compares the whole
        // CATEGORIES text with each id as a decimal string, so a row matches only when the column
        // holds exactly one id in that form. An empty categoryIds list throws in deleteCharAt just
        // as in the brand version.
        String sql = "SELECT CATEGORIES as entityCategories, MAXACTIONTIME FROM "+
                "(SELECT  CATEGORIES, MAX(ACTIONTIME) MAXACTIONTIME FROM ACTIONS WHERE USERID = ? AND CATEGORIES IN (" + sb.deleteCharAt(sb.length() -1).toString() + ")"+
                " GROUP BY CATEGORIES) ORDER BY MAXACTIONTIME DESC LIMIT "+  limitNum + ";";

        PreparedStatement stmt = conn.prepareStatement(sql);
        List<EntityRecord> entities = new ArrayList<EntityRecord>();
        stmt.setString(1, userId);

        int index = 2;
        for (Integer categoryId: categoryIds) {
            stmt.setString(index ++, String.valueOf(categoryId));
        }

        ResultSet rs = stmt.executeQuery();

        while (rs.next())
        {
            EntityRecord entity = new EntityRecord();
            // Each returned record carries the matched CATEGORIES value, which equals one of the
            // requested ids; records are ordered by the user's most recent action on each.
            entity.setCategories(rs.getString("entityCategories"));
            entities.add(entity);
        }

        rs.close();
        stmt.close();
        return entities;
    }
}
