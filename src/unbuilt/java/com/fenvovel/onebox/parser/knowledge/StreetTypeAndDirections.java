/*
 * Answers lookup questions about address words, such as whether a text is a direction, street
 * prefix, street suffix or preposition, by querying one knowledge repository per configured
 * country. Every query first calls init, which loads the repositories lazily and publishes them
 * once, then lowercases and trims the text and checks the repositories in the order of the country
 * list. Most checks stop at the first repository that knows the text; getStreetTypeSynonyms
 * instead gathers results from all of them.
 */
package com.fenvovel.onebox.parser.knowledge;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StreetTypeAndDirections {
    /**
     * Volatile so the lock-free check in init sees a fully built list published by another thread;
     * it holds only the repositories the factory returned.
     */
    private volatile List<KnowledgeRepository> repositories = null;
    private List<ACCountry> countries = null;
    private ACLanguage lang;

    /**
     * A null or empty country list throws IllegalArgumentException; the list is kept by reference,
     * not copied.
     */
    public StreetTypeAndDirections(List<ACCountry> countries) {
        if (countries == null || countries.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.countries = countries;
    }

    public StreetTypeAndDirections(List<ACCountry> countries, ACLanguage lang) {
        if (countries == null || countries.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.countries = countries;
        this.lang = lang;

    }


    /**
     * Loads the knowledge repositories of the configured countries.
     */
    public void init() {
        // Lock-free fast path once loading has produced one repository per country. If the factory
        // returns null for some country, the stored list stays shorter than countries, so this
        // check and the one under the lock keep failing and each call loads again.
        if (repositories != null && repositories.size() == countries.size()) {
            return;
        }

        // Rechecked under the lock so that threads which all saw an unloaded state do not each
        // reload once one of them has finished.
        synchronized (this) {
            if (repositories != null && repositories.size() == countries.size()) {
                return;
            }

            // Filled in a local list and assigned once below, so readers of the volatile field
            // never see a partly filled list.
            List<KnowledgeRepository> loaded = new ArrayList<KnowledgeRepository>();
            for (ACCountry country : countries) {
                // Repositories are looked up by the country's ISO3 name.
                KnowledgeRepository repository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
                if (repository != null) {
                    loaded.add(repository);
                }
            }
            repositories = loaded;
        }
    }

    public boolean containsDirection(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        // toLowerCase uses the default locale; this lowered, trimmed form is what every repository
        // lookup receives.
        text = text.toLowerCase().trim();

        //Search direction in all of the repositories.
        for (KnowledgeRepository repository : repositories) {
            if (repository.getDirectionRoot(text) != null) {
                return true;
            }
        }

        return false;
    }

    public boolean containsStrongStreetType(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        text = text.toLowerCase().trim();

        for (KnowledgeRepository repository : repositories) {
            if (repository.getStreetStrongRoot(text) != null) {
                return true;
            }
        }

        return false;
    }

    public boolean containsStreetPrefix(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        text = text.toLowerCase().trim();

        for (KnowledgeRepository repository : repositories) {
            if (repository.getStreetPrefixRoot(text) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Within each repository the prefix lookup is tried before the suffix lookup, and repositories
     * are tried in country order, so the first hit decides which root comes back. Null means empty
     * text or no match.
     */
    public String normalizeStreetType(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return null;
        }

        text = text.toLowerCase().trim();

        for (KnowledgeRepository repository : repositories) {
            RootAliasContainer root = repository.getStreetPrefixRoot(text);
            if ( root != null ) {
                return root.getRoot();
            }

            root = repository.getStreetSuffixRoot(text);
            if ( root != null ) {
                return root.getRoot();
            }
        }

        return null;
    }

    public boolean containsStreetSuffix(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        text = text.toLowerCase().trim();

        for (KnowledgeRepository repository : repositories) {
            if (repository.getStreetSuffixRoot(text) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check text ends with a street type which is attached to the street name.
     *
     * @param text
     * @return
     */
    @Deprecated
    public boolean containsConcatenatedStreetType(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        text = text.toLowerCase().trim();

        // Tries every ending of the text from the shortest up to the whole text: for "abcd" it
        // asks for "d", "cd", "bcd", then "abcd", and returns true at the first ending any
        // repository marks as attached.
        for (int i = text.length() - 1; i >= 0; i--) {
            String sub = text.substring(i);
            for (KnowledgeRepository repository : repositories) {
                RootAliasContainer container = repository.getStreetSuffixRoot(sub);
                if (container != null && container.isAttached()) {
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Check text itself is a street suffix which is attached to street names.
     *
     * @param text
     * @return
     */
    public boolean isConcatenated(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }

        text = text.toLowerCase().trim();

        // Only the whole text is looked up, unlike containsConcatenatedStreetType, which also
        // tries every ending.
        for (KnowledgeRepository repository : repositories) {
            RootAliasContainer container = repository.getStreetSuffixRoot(text);
            if (container != null && container.isAttached()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return the part of text before the longest attached street suffix at its end, or null if there is none.
     *
     * @param text
     * @return
     */
    public String getConcatenatedStreetBody(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return null;
        }

        text = text.toLowerCase().trim();

        // Text of one character cannot split into a non-empty body and a non-empty suffix.
        if ( text.length() <=1 ) {
            return null;
        }

        // Starting at 1 keeps the body non-empty and never tests the whole text; moving rightward
        // means the first hit is the longest ending. For "abcd" it tries "bcd", "cd", then "d",
        // and if "cd" is the first attached suffix it returns "ab", in lowercase.
        for (int i = 1; i < text.length(); i++) {
            String sub = text.substring(i);
            for (KnowledgeRepository repository : repositories) {
                RootAliasContainer container = repository.getStreetSuffixRoot(sub);
                if (container != null && container.isAttached()) {
                    return text.substring(0, i);
                }
            }
        }

        return null;
    }

    /**
     * Search street prefix and suffix and return all their street type synonyms.
     *
     * @param text
     * @return
     */
    public Collection<String> getStreetTypeSynonyms(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return null;
        }

        text = text.toLowerCase().trim();

        // Empty text gives null, but text with no match gives an empty set. Alias names from both
        // the prefix and suffix entries of every repository are gathered, with duplicates dropped
        // and no defined order.
        Set<String> streetTypes = new HashSet<String>();
        for (KnowledgeRepository repository : repositories) {
            RootAliasContainer rootAliasContainer = repository.getStreetPrefixRoot(text);
            if (rootAliasContainer != null && rootAliasContainer.getAliasList()!=null && !rootAliasContainer.getAliasList().isEmpty() ) {
                for (Alias alias : rootAliasContainer.getAliasList()) {
                    streetTypes.add(alias.getAliasName());
                }
            }
            rootAliasContainer = repository.getStreetSuffixRoot(text);
            if (rootAliasContainer != null  && rootAliasContainer.getAliasList()!=null && !rootAliasContainer.getAliasList().isEmpty()) {
                for (Alias alias : rootAliasContainer.getAliasList()) {
                    streetTypes.add(alias.getAliasName());
                }
            }
        }
        return streetTypes;

    }

    public boolean containsPreposition(String text) {
        init();
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        text = text.toLowerCase().trim();

        // Returns true as soon as any repository has a preposition root for the text.
        for (KnowledgeRepository repository : repositories) {
            if (repository.getPrepositionRoot(text) != null) {
                return true;
            }
        }
        return false;
    }
}
