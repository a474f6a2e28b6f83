/*
 * Maps a word to one canonical root form taken from per-country knowledge repositories, and
 * returns that root as the word's synonym. getSynonyms tries four categories in a fixed order:
 * common abbreviations, company types, legal types, then address forms. Each category helper walks
 * the configured countries in iteration order. For each country it asks that country's repository
 * for an exact, then a prefix, then a suffix root match, and stops at the first container found.
 * The first category whose root is non-empty and differs from the word, ignoring case, supplies
 * the single result.
 */
package com.fenvovel.onboard.commons.knowledge.local;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.knowledge.Synonyms;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class KnowledgeSynonyms implements Synonyms {
    /**
     * The caller's collection is kept by reference, not copied, so later changes to it change
     * which repositories are consulted and in which order.
     */
    private Collection<ACCountry> countries;

    public KnowledgeSynonyms(Collection<ACCountry> countries) {
        this.countries = countries;
    }

    @Override
    public Collection<String> getSynonyms(String word) {
        // This guard protects every helper below, since they iterate countries without a check of
        // their own; a null collection is treated like an empty one.
        if (CollectionUtils.isEmpty(countries)) {
            return Collections.emptySet();
        }
        // A root equal to the word, ignoring case, adds nothing, so the search falls through to
        // the next category. For example, if 'St' has root 'Street' the answer is ['Street'], but
        // 'street' with root 'Street' moves on to company types. Within one category only the
        // first container found counts, so a self-matching exact root ends that category even if a
        // prefix or suffix entry would give another root.
        String abbRoot = getPoiCommonAbbrRoot(word);
        if (StringUtils.isNotEmpty(abbRoot) && !abbRoot.equalsIgnoreCase(word)) {
            // Arrays.asList gives a fixed-size one-element list, and the no-match paths return the
            // immutable empty set, so callers must not add to the result.
            return Arrays.asList(abbRoot);
        }
        String companyTypeRoot = getPoiCompanyTypeRoot(word);
        if (StringUtils.isNotEmpty(companyTypeRoot) && !companyTypeRoot.equalsIgnoreCase(word)) {
            return Arrays.asList(companyTypeRoot);
        }
        String legalTypeRoot = getPoiLegalTypeRoot(word);
        if (StringUtils.isNotEmpty(legalTypeRoot) && !legalTypeRoot.equalsIgnoreCase(word)) {
            return Arrays.asList(legalTypeRoot);
        }
        String formRoot = getPoiAddressFormRoot(word);
        if (StringUtils.isNotEmpty(formRoot) && !formRoot.equalsIgnoreCase(word)) {
            return Arrays.asList(formRoot);
        }
        return Collections.emptySet();
    }

    /**
     * Turns a container's alias list into its alias names, in the same order. A null container
     * yields the immutable empty set.
     */
    private Collection<String> container2String(RootAliasContainer container) {
        if (container != null) {
            List<String> ret = new ArrayList<String>();
            List<Alias> alias = container.getAliasList();
            for (Alias a : alias) {
                ret.add(a.getAliasName());
            }
            return ret;
        }
        return Collections.emptySet();
    }

    /**
     * These collection helpers search countries in the same order as the root helpers, trying
     * exact, prefix, then suffix for each country. They return all alias names of the first
     * container found rather than its root, or the empty set when no lookup matches.
     */
    private Collection<String> getPoiCommonAbbrs(String word) {
        for (ACCountry country : countries) {
            // The repository is fetched from the factory by the country's ISO3 name on every
            // query, once for each lookup kind.
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCommonAbbrRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCommonAbbrPrefixRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormSuffixRoot(word);
            if (container != null) {
                return container2String(container);
            }
        }
        return Collections.emptySet();
    }

    private Collection<String> getPoiCompanyType(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCompanyTypeRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCompanyTypePrefixRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCompanyTypeSuffixRoot(word);
            if (container != null) {
                return container2String(container);
            }
        }
        return Collections.emptySet();
    }

    private Collection<String> getPoiLegalType(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiLegalTypeRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiLegalTypePrefixRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiLegalTypeSuffixRoot(word);
            if (container != null) {
                return container2String(container);
            }
        }
        return Collections.emptySet();
    }

    private Collection<String> getPoiAddressForm(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormPrefixRoot(word);
            if (container != null) {
                return container2String(container);
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormSuffixRoot(word);
            if (container != null) {
                return container2String(container);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Returns the root of the first container found. For each country it tries exact, prefix, then
     * suffix matches before moving on, so an earlier country's suffix match beats a later
     * country's exact match.
     */
    private String getPoiCommonAbbrRoot(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCommonAbbrRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCommonAbbrPrefixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCommonAbbrSuffixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
        }
        // The empty string fails the isNotEmpty test in getSynonyms, so an unmatched category is
        // skipped.
        return "";
    }

    /**
     * Same country-by-country exact, prefix, suffix search as getPoiCommonAbbrRoot, against the
     * company-type lookups.
     */
    private String getPoiCompanyTypeRoot(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCompanyTypeRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCompanyTypePrefixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiCompanyTypeSuffixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
        }
        return "";
    }

    /**
     * Same search order, against the legal-type lookups, with "" meaning no country matched.
     */
    private String getPoiLegalTypeRoot(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiLegalTypeRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiLegalTypePrefixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiLegalTypeSuffixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
        }
        return "";
    }

    /**
     * Same search order, against the address-form lookups; this is the last category getSynonyms
     * consults.
     */
    private String getPoiAddressFormRoot(String word) {
        for (ACCountry country : countries) {
            RootAliasContainer container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormPrefixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
            container = KnowledgeRepositoryFactory
                    .getKnowledgeRepository(country.getIso3Name())
                    .getPoiAddressFormSuffixRoot(word);
            if (container != null) {
                return container.getRoot();
            }
        }
        return "";
    }
}
