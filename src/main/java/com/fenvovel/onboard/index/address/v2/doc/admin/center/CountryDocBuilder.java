/*
 * Builds the single search document for a country: its id is the lowercased ISO2 code, while the
 * country field keeps the code as returned. The admin geohash coverage comes from the record's own
 * geohash set cut to 4-character prefixes, or from the geohashes cached for the country when that
 * set is empty. The coverage is stored as one space-separated string.
 */
package com.fenvovel.onboard.index.address.v2.doc.admin.center;

import static com.fenvovel.lucene.core.schema.AddressSchema.*;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.db.model.TgAdminCenter;
import com.fenvovel.onboard.index.address.db.admin.InformationCacher;
import com.fenvovel.onboard.index.address.v2.IndexingContext;
import com.fenvovel.onboard.index.address.v2.doc.HierarchicalDocBuilder;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.unifiedsearch.index.UnifiedInputDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CountryDocBuilder extends HierarchicalDocBuilder<TgAdminCenter>
{
    private static final Logger logger = Logger.getLogger(CountryDocBuilder.class);

    private static final AddressSchema type = STR_TYPE_COUNTRY;

    @Override
    public List<UnifiedInputDocument> build(TgAdminCenter country, IndexingContext context)
    {
        // country must be non-null, because this builder has no null check.
        ACCountry acCountry = country.getAcCountry();

        UnifiedInputDocument doc = new UnifiedInputDocument();

        doc.addField(STR_INDEXED_ID.getField(), acCountry.getIso2Name().toLowerCase(Locale.ROOT));

        doc.addField(STR_INDEXED_TYPE.getField(), type.getField());

        Set<String> geohash4Set;
        if (CollectionUtils.isNotEmpty(country.getGeohashSet()))
        {
            geohash4Set = getGeohash4(country.getGeohashSet());
        } else
        {
            geohash4Set = InformationCacher.getAllGeohash(acCountry);
        }
        // No geohash field is added when neither source yields any values.
        if (CollectionUtils.isNotEmpty(geohash4Set))
        {
            doc.addField(STR_INDEXED_ADMIN_GEOHASH.getField(), StringUtils.join(geohash4Set, " "));
        }

        doc.addField(STR_INDEXED_COUNTRY.getField(), acCountry.getIso2Name());

        return Collections.singletonList(doc);
    }

    public static Set<String> getGeohash4(Collection<String> geohashSet)
    {
        // The set removes duplicates, so longer geohashes that share a prefix collapse to one
        // entry; null input gives an empty set.
        Set<String> result = new HashSet<>();

        if (geohashSet == null)
        {
            return result;
        }

        for (String value : geohashSet)
        {
            // Values shorter than 4 characters are dropped, so a 4-character geohash is kept as is;
            // "9q8yy" becomes "9q8y".
            if (value.length() >= 4)
            {
                result.add(value.substring(0, 4));
            }
        }

        return result;
    }

    @Override
    protected AdminLevel getAdminLevel()
    {
        return AdminLevel.COUNTRY;
    }
}
