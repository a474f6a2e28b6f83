/*
 * Tags names that have no language with the official language of the row's country and state. For
 * each row, retrieve first parses the L1 and L2 admin columns into a scratch record to find the
 * state name. It then lets the parent build the record, and finally adds language-tagged copies of
 * the record's untagged official names. The row's state is held in an instance field that
 * retrieveAdminRecord and getLanguageEnhancedNames both read, so one instance must handle rows one
 * after another.
 */
package com.fenvovel.onboard.index.address.retriever;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.search.geocoding.db.datatype.TnGeoCountry;
import com.fenvovel.search.geocoding.db.datatype.tgdb.PGHStore;
import com.fenvovel.search.geocoding.db.datatype.tgdb.TGDBAttributeName;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressRecord;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminLevel;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminRecord;
import com.fenvovel.search.geocoding.db.exception.RecordParsingException;
import com.fenvovel.search.geocoding.db.exception.StumblingException;
import com.fenvovel.search.geocoding.db.retrieve.TnGeoXStreetRetriever;
import com.fenvovel.search.geocoding.db.utils.TnGeoDBDataFormatUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TnGeoLanguageEnhancementAddressRetriever extends TnGeoXStreetRetriever
{

    private static final Logger logger = Logger.getLogger(TnGeoLanguageEnhancementAddressRetriever.class);

    /**
     * Country used for official-language lookups. Only the two-argument constructor sets it.
     */
    private ACCountry           country;

    private TnGeoCountry        tnGeoCountry;

    /**
     * State name of the row being processed. retrieveCountryState resets and refills it at the
     * start of every retrieve.
     */
    private String              state;

    public TnGeoLanguageEnhancementAddressRetriever(TnGeoAddressTableMode tableMode)
    {
        super(tableMode);
    }

    public TnGeoLanguageEnhancementAddressRetriever(TnGeoAddressTableMode tableMode, TnGeoCountry country)
    {
        super(tableMode);
        this.tnGeoCountry = country;
        // The ISO2 name is turned into the ACCountry that OfficialLanguageHelper expects, so a
        // null country argument fails here.
        this.country = ACCountry.parseBasicCountry(country.getIso2Name());
    }

    @Override
    public TnGeoAddressRecord retrieve(ResultSet resultSet) throws RecordParsingException, StumblingException
    {
        // Must run first, so that the state read by the language lookups later in this call
        // belongs to this row and not the previous one.
        retrieveCountryState(resultSet);
        TnGeoAddressRecord result = super.retrieve(resultSet);
        result.setOfficialNames(getLanguageEnhancedNames(result.getOfficialNames()));
        return result;
    }

    private void retrieveCountryState(ResultSet resultSet)
    {
        state = null;
        // Scratch record used only to derive state names from the L1 and L2 columns, then dropped.
        TnGeoAddressRecord record = new TnGeoAddressRecord();
        record.setAdminL1(retrieveAdminRecord(TnGeoAdminLevel.L1, resultSet));
        record.setAdminL2(retrieveAdminRecord(TnGeoAdminLevel.L2, resultSet));
        if (CollectionUtils.isNotEmpty(record.getStateNames()))
        {
            // State is cleared for each row and only set when the row has state names; the L1/L2
            // lookups above see no state.
            state = record.getStateNames().get(0).getName().getName();
        }
    }

    private List<TGDBAttributeName> getLanguageEnhancedNames(List<TGDBAttributeName> names)
    {
        // Example, when the lookup yields a language: untagged A and tagged B give [A tagged with
        // that language, A, B]. The original always follows its copy, and with no language found
        // the list comes back with the same names.
        List<TGDBAttributeName> enhancedNames = new ArrayList<>();
        for (TGDBAttributeName name : names)
        {
            if (name.getLanguage() == null || StringUtils.isBlank(name.getLanguage().getLanguage()))
            {
                ACLanguage officialLanguage = OfficialLanguageHelper.getOfficialLanguage(country, state);
                if (officialLanguage != null)
                {
                    enhancedNames.add(new TGDBAttributeName(name.getName(), officialLanguage.getLanguage(), name.getType()));
                }
            }
            enhancedNames.add(name);
        }
        return enhancedNames;
    }

    protected List<TnGeoAdminRecord> retrieveAdminRecord(final TnGeoAdminLevel level, final ResultSet resultSet)
    {
        List<TnGeoAdminRecord> localRecords = new ArrayList<>();
        try
        {
            // The column read is named by the level's display level in lower case. Its text is
            // parsed into a PGHStore and converted to admin records.
            final String fieldName = level.getDisplayLevel().toLowerCase();
            final PGHStore store = new PGHStore(resultSet.getString(fieldName));
            localRecords = TnGeoDBDataFormatUtils.toAdminRecords(level, store);
        } catch (SQLException e)
        {
            logger.error(e.getMessage(), e);
            return localRecords;
        }
        for (TnGeoAdminRecord record : localRecords)
        {
            TGDBAttributeName name = record.getName();
            if (name.getLanguage() == null || StringUtils.isBlank(name.getLanguage().getLanguage()))
            {
                // without official language
                ACLanguage officialLanguage = OfficialLanguageHelper.getOfficialLanguage(country, state);
                if (officialLanguage != null)
                {
                    // The name is replaced in place, not duplicated as getLanguageEnhancedNames
                    // does.
                    record.setName(new TGDBAttributeName(name.getName(), officialLanguage.getLanguage(), name.getType()));
                }
            }
        }
        return localRecords;
    }
}
