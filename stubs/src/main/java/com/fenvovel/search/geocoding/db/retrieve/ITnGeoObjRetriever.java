// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.retrieve;

import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoObject;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;

import java.sql.ResultSet;

/** Turns the current row of a result set into a record. */
public interface ITnGeoObjRetriever {
    TnGeoObject retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException;
}
