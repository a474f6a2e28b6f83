package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.lucene.core.schema.AddressSchema;

import java.io.IOException;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 *
 * MultifieldGramQueryHelper - build term queries on admin gram fields
 */
public class MultifieldGramQueryHelper {


    /**
     * build query by city field, with search term and index field name
     * @param searchTerm search term
     * @return query
     * @throws IOException io exception
     */
    public static Query buildCityGramQuery(SearchTerm searchTerm) throws IOException {
        // Uses the same exact field as the city role lookup, so this query matches exactly the
        // documents that lookup counts.
        return new TermQuery(SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", searchTerm.getTerm()));
    }


    /**
     * build query by locality field, with search term and index field name
     * @param searchTerm search term
     * @return query
     * @throws IOException io exception
     */
    public static Query buildLocalityGramQuery(SearchTerm searchTerm) throws IOException {
        // Uses the same field as the locality role lookup.
        return new TermQuery(SearchTermRoleIdentifier.getAdminTerm("locality_gram_exact", searchTerm.getTerm()));
    }

    /**
     * build query by state field, with search term and index field name
     * @param searchTerm search term
     * @return query
     * @throws IOException io exception
     */
    public static Query buildStateGramQuery(SearchTerm searchTerm) throws IOException {
        // Uses the same field as the state role lookup.
        return new TermQuery(SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", searchTerm.getTerm()));
    }


    /**
     * build query by zip code
     * @param zipCode  zipcode
     * @param translatedCountry country
     * @return query
     * @throws IOException io exception
     */
    protected static Query getZipQuery(String zipCode, String translatedCountry)
            throws IOException {
        return new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_POSTALCODE.getField(), zipCode));
    }



}
