/*
 * Works out which address roles one query term may play by probing two Lucene indexes. Postcode,
 * state, county and city come from document frequencies in the admin index's reader. Brand and
 * street tokens come from hit counts in the place index through POISearcher. Door number,
 * direction, street type and country come from helper identifiers. Each result is written onto the
 * ExtendSearchTerm as a flag, and each admin role is checked only when AdminConstrain supports it
 * for the country.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

public class ExtendSearchTermRoleIdentifier {

    /**
     * Place index, used only by the brand and street token counts; the admin index is read through
     * adminSearcher's IndexReader.
     */
    POISearcher placeSearcher;
    IndexSearcher adminSearcher;

    public ExtendSearchTermRoleIdentifier(IndexSearcher adminSearcher, POISearcher placeSearcher) {
        this.placeSearcher = placeSearcher;
        this.adminSearcher = adminSearcher;

    }

    /**
     * Checks run in a fixed order and two of them end the method early. Flags set before a return
     * stay set, and later flags keep their earlier values. Zip is tested before the door exit, so
     * a term can be both zip and door.
     */
    public void identifyRoleByLookup(ExtendSearchTerm esTerm, ExtendAdminCandidateGenerator.TermContext termContext, QueryIdentifierContext queryContext, ACCountry acCountry, QueryIdentifierPolicy policy) throws IOException {
        // identify by looking up in dictionary

        IndexReader reader = adminSearcher.getIndexReader();

        // check ZIP
        if (AdminConstrain.isRoleSupported(Tag.TagType.POSTALCODE, acCountry)) {
            if (ZipCodeIdentifier.isZipCode(esTerm.getTerm(), acCountry)) {
                // Matching the zip pattern is not enough: the admin index must also hold this
                // value in its postalcode field.
                if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("postalcode", esTerm.getTerm())) > 0) {
                    esTerm.setZip(true);
                }
            }
        }

        // check Door
        if (StreetTypeIdentifier.isDoorNumber(acCountry, esTerm.getTerm())){
            // A door number ends the lookup here, skipping the admin, brand, street and fuzzy
            // steps.
            esTerm.isDoor = true;
            return;
        }

        //common preposition, not check by index
        if (PrepositionIdentifier.isCommonPreposition(esTerm.getTerm())){
            // Prepositions leave before any index probe, so they never get state, city, brand or
            // fuzzy flags.
            return;
        }


        // check State
        if (AdminConstrain.isRoleSupported(Tag.TagType.STATE, acCountry)) {
            if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", esTerm.getTerm())) > 0) {
                esTerm.setState(true);
            }
        }

        // check county
        if (AdminConstrain.isRoleSupported(Tag.TagType.COUNTY, acCountry) && esTerm.getGram() <= 3) {
            // County is looked up only for terms whose gram count is at most 3, even when the
            // country supports counties.
            if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("county_gram_exact", esTerm.getTerm())) > 0) {
                esTerm.setCounty(true);
            }
        }

        // check City
        if (AdminConstrain.isRoleSupported(Tag.TagType.CITY, acCountry)) {
            if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", esTerm.getTerm())) > 0) {
                esTerm.setCity(true);
            }
        }


        //check direction
        if (StreetTypeIdentifier.isDirection(acCountry,esTerm.getTerm())){
            esTerm.isDirection=true;
        }

        //check StreetType
        if (StreetTypeIdentifier.isStreetType(acCountry,esTerm.getTerm())){
            esTerm.isStreetType = true;
        }

        //check country
        if(AdminConstrain.isRoleSupported(Tag.TagType.COUNTRY,acCountry)) {
            if (acCountry != null) {
                // With a known country, the flag is set only when the term parses to that same
                // country; normalizedCountry is not set on this path.
                ACCountry acCountry2 = KnowledgeUtil.getInstance().parseACCountry(esTerm.getTerm());
                //same country?
                if (acCountry.equals(acCountry2)) {
                    esTerm.setCountry(true);
                }
            } else {
                // With no country given, any parseable country name is accepted and stored as the
                // normalized country.
                ACCountry country = SearchTermRoleIdentifier.parseCountry(esTerm);
                if (country != null) {
                    esTerm.setCountry(true);
                    esTerm.setNormalizedCountry(country);
                }
            }
        }


        int bramdLabelFreq = getBrandTokenFreq(esTerm.getTerm());
        int streetLabelFreq = getStreetTokenFreq(esTerm.getTerm());

        // identify this term is possible to be brand
        if (bramdLabelFreq > 0 && !esTerm.isStreetType) {
            // Street-type words are never marked as brand or street, even when the counts are
            // above zero.
            esTerm.isBrand = true;
        }

        // identify this term is possible to be street
        if (streetLabelFreq > 0 && !esTerm.isStreetType) {
            esTerm.isStreet = true;
        }


        // a term with high frequency is unlikely to be a typo, so do nothing.
        if (bramdLabelFreq > 100 || streetLabelFreq > 100) {
            // A count above 100 on either field skips the fuzzy step; a count of exactly 100 still
            // reaches it.
            return;
        }

        // this term is possible to be typo, we add fuzzy query for it.
        if (!esTerm.hasAdminRole()
                && !esTerm.isStreetType
                && policy != null
                && policy.isSpellCheck
                && KnowledgeConfig.isSearchTermTryFuzzy()
                && esTerm.getTerm().length() >= 5) {
            // Every condition must hold: no admin role, not a street type, a non-null policy with
            // spell check on, the global switch on, and at least five characters. For example, a
            // seven-letter term with 3 brand hits and no admin role is marked here.
            esTerm.tryFuzzy = true;

        }
    }

    /**
     * Hit count for the term in the place index's NAME_WORDGRAM_EXACT field; it drives the brand
     * flag and the fuzzy cut-off.
     */
    public int getBrandTokenFreq(String term) throws IOException {
        Term t = SearchTermRoleIdentifier.getPlaceTerm("NAME_WORDGRAM_EXACT", term);
        return placeSearcher.hitNum(t);

    }

    /**
     * Same as the brand count, but on the STREET field.
     */
    public int getStreetTokenFreq(String term) throws IOException {
        Term t = SearchTermRoleIdentifier.getPlaceTerm("STREET", term);
        return placeSearcher.hitNum(t);
    }


}
