/*
 * Supplies fuzzy street and cross-street queries for a street search through
 * AbstractStreetQueryBuilder hooks. It returns null for bodies too short to fuzz: fewer than 3
 * characters when running in region CN, and fewer than 4 elsewhere. The postal code uses a prefix
 * query over the original body, and the builder reports a timeout value of 1000.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.List;

import org.apache.lucene.search.Query;

public class StreetBodyFuzzyQueryBuilder extends AbstractStreetQueryBuilder {

    /**
     * These are the minimum body lengths for a fuzzy query. A 3-character body passes in CN but
     * returns null elsewhere.
     */
    private static final int CN_FUZZY_LEN = 3;
    private static final int DEFAULT_FUZZY_LEN = 4;

    @Override
    protected Query buildStreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> buildForACLangs)
            throws QueryBuildFaildException {
        // The region comes from the global Region.is check, not from the address. getStreet() and
        // its body must be non-null.
        if (Region.is(Region.CN)) {
            if (stdAddress.getStreet().getBody().length() < CN_FUZZY_LEN) {
                return null;
            }
        } else {
            if (stdAddress.getStreet().getBody().length() < DEFAULT_FUZZY_LEN) {
                return null;
            }
        }
        return StreetQueryBuilder.buildFuzzyQuery(stdAddress, buildForACLangs, schemaName);
    }

    @Override
    protected Query buildXstreetQuery(StdAddress stdAddress, String schemaName, List<ACLanguage> buildForACLangs)
            throws QueryBuildFaildException {
        // Same length rule, applied to the cross-street body, which must also be non-null.
        if (Region.is(Region.CN)) {
            if (stdAddress.getXstreet().getBody().length() < CN_FUZZY_LEN) {
                return null;
            }
        } else {
            if (stdAddress.getXstreet().getBody().length() < DEFAULT_FUZZY_LEN) {
                return null;
            }
        }
        return XStreetQueryBuilder.buildFuzzyQuery(stdAddress, buildForACLangs, schemaName);
    }

    @Override
    protected Query buildPostalCodeQuery(StdAddress stdAddress, String schemaName) throws QueryBuildFaildException {
        return PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(stdAddress, schemaName);
    }

    @Override
    public long getTimeOut() {
        // Overrides the base getTimeOut with a fixed 1000.
        return 1000l;
    }
}
