/*
 * Sets role flags on one extended search term by counting matching documents in two Lucene indexes
 * and applying rule helpers. Admin gram fields in the admin index decide the postal code, state,
 * county, city and locality roles. Rule helpers decide door, direction, street type and country,
 * and the place index decides the brand and street roles. Each admin lookup is gated by
 * AdminConstrain.isRoleSupported for the detected country. Flags are only ever set here, never
 * cleared, so one term can end up with several roles.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;

/**
 *
 * ExtendSearchTermRoleIdentifier identify the role
 */
public class ExtendSearchTermRoleIdentifier {

    /**
     * Index Searcher
     */
    IndexSearcher placeSearcher;

    /**
     * Index Searcher
     */
    IndexSearcher adminSearcher;

    /**
     * construct ExtendSearchTermRoleIdentifier with
     * @param adminSearcher  Index Searcher
     * @param placeSearcher Index Searcher
     */
    public ExtendSearchTermRoleIdentifier(IndexSearcher adminSearcher, IndexSearcher placeSearcher) {
        this.placeSearcher = placeSearcher;
        this.adminSearcher = adminSearcher;
    }


    /**
     * identify the role with term lookup
     * @param term the search term
     * @param termContext term context
     * @param queryContext query context
     * @param detectedCountry detected country
     * @param policy query identifier policy
     * @throws IOException e
     */
    public void identifyRoleByLookup(ExtendSearchTerm term, ExtendAdminCandidateGenerator.TermContext termContext, QueryIdentifierContext queryContext,
            ACCountry detectedCountry, QueryIdentifierPolicy policy)
            throws IOException {
        // Every admin role lookup below reads document frequencies from this reader.
        IndexReader reader = this.adminSearcher.getIndexReader();
        // try to determinate ambiguous roles
        List<String> languageCodes = null;
        // Without a detected country, languageCodes stays null and the local-language city lookup
        // is skipped.
        if (detectedCountry != null) {
            languageCodes = LanguageConfigHelper.getSearchedLanguage(detectedCountry); // get locallang for country
        }
        if (AdminConstrain.isRoleSupported(TagType.POSTALCODE, detectedCountry)) {
            // A zip role needs both a match with the country's zip pattern and at least one
            // document with the term in the postalcode field.
            if (ZipCodeIdentifier.isZipCode(term.getTerm(), detectedCountry)) {
                if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("postalcode", term.getTerm())) > 0) { // check zipcode index for the term
                    term.setZip(true);
                }
            }

        }
        // A door number ends identification early: a zip role may already be set, but no admin,
        // brand or street lookup runs. A preposition, checked without a country, also returns
        // early.
        if (StreetTypeIdentifier.isDoorNumber(detectedCountry, term.getTerm())) {
            term.isDoor = true;
            return;
        } else if (PrepositionIdentifier.isPreposition(null, term.getTerm())) {
            return;
        } else {
            if (AdminConstrain.isRoleSupported(TagType.STATE, detectedCountry)) {
                if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", term.getTerm())) > 0) {
                    term.setState(true);
                }
            }
            if (AdminConstrain.isRoleSupported(TagType.COUNTY, detectedCountry)) {
                //only check county for terms of at most 3 grams
                if (term.getGram() <= 3) {
                    if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("county_gram_exact", term.getTerm())) > 0) {
                        term.setCounty(true);
                    }
                }
            }
            if (AdminConstrain.isRoleSupported(TagType.CITY, detectedCountry)) {
                if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", term.getTerm())) > 0) {
                    term.setCity(true);
                }
                // local language city field
                if (languageCodes != null) {
                    // Only the first searched language is used, through a field named "city_" plus
                    // that language's code in lowercase.
                    if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("city_" + languageCodes.get(0).toLowerCase(), term.getTerm())) > 0) {
                        term.setCity(true);
                    }
                }
            }
            if (AdminConstrain.isRoleSupported(TagType.LOCALITY, detectedCountry)) {
                if (reader.docFreq(SearchTermRoleIdentifier.getAdminTerm("locality_gram_exact", term.getTerm())) > 0) {
                    term.setLocality(true);
                }
            }
            // direction type
            if (StreetTypeIdentifier.isDirection(detectedCountry, term.getTerm())) {
                term.isDirection = true;
            }
            if (StreetTypeIdentifier.isStreetType(detectedCountry, term.getTerm())) {
                term.isStreetType = true;
            }
            // identifying country
            if (AdminConstrain.isRoleSupported(TagType.COUNTRY, detectedCountry)) {
                // With a detected country, the term is a country only when it parses to that same
                // country; without one, any country that parses sets the role and records the
                // normalized country.
                if (detectedCountry != null) {
                    if (detectedCountry.equals(ACCountry.parse(term.getTerm()))) {
                        term.setCountry(true);
                    }
                } else {
                    ACCountry country = SearchTermRoleIdentifier.parseCountry(term);
                    if (country != null) {
                        term.setCountry(true);
                        term.setNormalizedCountry(country);
                    }
                }
            }
        }
        // look up brand and street roles in the place index
        final int BRAND_BATCH = 100;
        // Brand and street frequencies are looked up in the place index whether or not the term
        // already has admin roles.
        int placeNameFreq = this.getBrandTokenFreq(term.getTerm());
        int roadNameFreq = this.getStreetTokenFreq(term.getTerm());

        // Street-type words never get the brand or street role, even when the place index contains
        // them.
        if(placeNameFreq > 0 && !term.isStreetType) {
        	term.isBrand = true;
        }
        if(roadNameFreq > 0 && !term.isStreetType) {
        	term.isStreet = true;
        }
        //skip frequent brand or street tokens
        if(placeNameFreq > BRAND_BATCH || roadNameFreq > BRAND_BATCH	) {
			return;
		}
        //If the term has no admin role, try fuzzy matching
        if(!term.hasAdminRole() && !term.isStreetType && policy!=null && policy.isSpellCheck && !Region.is(Region.CN)){
        	if(term.getTerm().length()>=6)
        		term.tryFuzzy = true;
        }
    }

	/**
	 * Returns the number of place documents whose NAME_WORDGRAM_EXACT field contains exactly this
	 * term.
	 */
	public int getBrandTokenFreq(String term) throws IOException {
		Term placeFreqQuery = SearchTermRoleIdentifier.getPlaceTerm("NAME_WORDGRAM_EXACT", term);
        int brandTokenFreq = placeSearcher.getIndexReader().docFreq(placeFreqQuery);
        return brandTokenFreq;
	}

	/**
	 * Returns the number of place documents whose STREET field contains exactly this term.
	 */
	public int getStreetTokenFreq(String term) throws IOException {
		Term roadFreqQueryTerm = SearchTermRoleIdentifier.getPlaceTerm("STREET", term);
        int roadNameFreq = placeSearcher.getIndexReader().docFreq(roadFreqQueryTerm);
        return roadNameFreq;
	}

}
