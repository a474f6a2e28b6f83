/*
 * Answers yes/no and normalization questions about address words (directions, street prefixes and
 * suffixes, prepositions) by querying one knowledge repository per configured country, optionally
 * tied to a language. Every public query first calls init, which lazily builds the repository list
 * under double-checked locking. It then lowercases and trims the word with Locale.ROOT and asks
 * each repository in country order, stopping at the first hit. Null or empty words return before
 * any lookup. Suffixes flagged as attached are also used to split a run-together word into its
 * body and street type.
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
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StreetTypeAndDirections {
    /**
     * Assigned only inside init's synchronized block and declared volatile so the unlocked
     * fast-path check sees a fully built list; it stays null until the first query.
     */
    private volatile List<KnowledgeRepository> repositories = null;

    private List<ACCountry> countries = null;
    private ACLanguage lang;

    /**
     * A null or empty country list is rejected with IllegalArgumentException; lang stays null, so
     * init uses the country-only lookup.
     */
    public StreetTypeAndDirections(List<ACCountry> countries) {

        if (countries == null || countries.isEmpty()) {
            throw new IllegalArgumentException();
        } else {
            this.countries = countries;
        }
    }

    public StreetTypeAndDirections(List<ACCountry> countries, ACLanguage lang) {

        if (countries == null || countries.isEmpty()) {
            throw new IllegalArgumentException();
        } else {
            this.countries = countries;
            this.lang = lang;
        }
    }

    public void init() {

        // Fast path without locking: once the list holds one repository per country, later calls
        // return at once.
        if (repositories != null && repositories.size() == countries.size())
            return;

        synchronized (this) {

            // Rechecked under the lock so two threads that both passed the first check do not both
            // load.
            if (repositories != null && repositories.size() == countries.size()) {
                return;
            }

            // Built in a local list and published with one assignment, so readers never iterate a
            // half-filled list.
            List<KnowledgeRepository> loaded = new ArrayList<KnowledgeRepository>();
            for (ACCountry country : countries) {
                KnowledgeRepository knowledgeRepository = null;
                if (lang != null)
                    knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name(), lang.getLanguage());
                else
                    knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());

                // Countries for which the factory returns null are skipped, so the list can be
                // shorter than the country list.
                if (knowledgeRepository != null) {
                    loaded.add(knowledgeRepository);
                }
            }
            repositories = loaded;
        }
    }

    public boolean containsDirection(String word) {

        this.init();

        if (StringUtils.isEmpty(word))
            return false;

        // Lookups use lowercase keys; Locale.ROOT keeps lowercasing independent of the default
        // locale, and trim drops surrounding whitespace, so " North " is looked up as "north".
        String orginWord = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {

            RootAliasContainer rootAliasContainer = repository.getDirectionRoot(orginWord);
            if (rootAliasContainer != null)
                return true;
        }

        return false;
    }

    public boolean containsStrongStreetType(String word) {

        this.init();

        if (StringUtils.isEmpty(word))
            return false;

        String orginWord = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {

            if (repository.getStreetStrongRoot(orginWord) != null)
                return true;

        }
        return false;
    }


    public boolean containsStreetPrefix(String word) {

        this.init();

        if (StringUtils.isEmpty(word))
            return false;

        String orginWord = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {

            if (repository.getStreetPrefixRoot(orginWord) != null) {
                return true;
            }
        }

        return false;
    }

    public String normalizeStreetType(String word) {
        this.init();

        if (StringUtils.isEmpty(word)) {
            return null;
        }

        String orginWord = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {
            // Within each repository a prefix match wins over a suffix match, and repositories are
            // tried in country order, so the first country that knows the word decides the
            // returned root; null means none knows it.
            RootAliasContainer rootAliasContainer = repository.getStreetPrefixRoot(orginWord);
            if (rootAliasContainer != null) {
                return rootAliasContainer.getRoot();
            }

            rootAliasContainer = repository.getStreetSuffixRoot(orginWord);
            if (rootAliasContainer != null) {
                return rootAliasContainer.getRoot();
            }
        }

        return null;
    }

    public boolean containsStreetSuffix(String word) {

        this.init();

        if (StringUtils.isEmpty(word))
            return false;

        String orginWord = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {
            if (repository.getStreetSuffixRoot(orginWord) != null) {
                return true;
            }
        }

        return false;

    }

    /**
     * Checks whether any trailing part of the word is an attached street suffix.
     */
    @Deprecated
    public boolean containsConcatenatedStreetType(String word) {
        // try to check the suffix string is a street suffix word.

        this.init();

        if (StringUtils.isEmpty(word))
            return false;

        String orginWord = word.toLowerCase(Locale.ROOT).trim();

        // Tries suffixes from the shortest (last character) up to the whole word at i = 0 and
        // returns on the first one a repository marks as attached; an unattached suffix entry does
        // not count.
        for (int i = orginWord.length() - 1; i >= 0; i--) {
            String suffix = orginWord.substring(i);

            for (KnowledgeRepository repository : repositories) {
                RootAliasContainer container = repository.getStreetSuffixRoot(suffix);

                if (container != null && container.isAttached()) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Checks whether the whole word is an attached street suffix.
     */
    public boolean isConcatenated(String word) {

        this.init();

        if (StringUtils.isEmpty(word))
            return false;

        // Only the whole word is looked up, not its trailing parts as in
        // containsConcatenatedStreetType.
        String postWord = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {
            RootAliasContainer container = repository.getStreetSuffixRoot(postWord);

            if (container != null && container.isAttached()) {
                return true;
            }
        }

        return false;
    }


    public String getConcatenatedStreetBody(String word) {

        this.init();

        if (StringUtils.isEmpty(word))
            return null;

        String postWord = word.toLowerCase(Locale.ROOT).trim();
        // A one-character word cannot split into a non-empty body plus suffix.
        if (postWord.length() <= 1)
            return null;

        // Starting at i = 1 tries the longest suffix first and keeps the body at least one
        // character long; if "str" were the only attached suffix found, "hauptstr" would reach i =
        // 5 and return "haupt". Null means no trailing part is an attached suffix.
        for (int i = 1; i < postWord.length(); i++) {
            String suffix = postWord.substring(i);

            for (KnowledgeRepository repository : repositories) {
                RootAliasContainer container = repository.getStreetSuffixRoot(suffix);

                if (container != null && container.isAttached()) {
                    return postWord.substring(0, i);
                }

            }
        }
        return null;

    }

    public Collection<String> getStreetTypeSynonyms(String word) {

        this.init();

        // Empty input yields null, while a word no repository knows yields an empty set, so
        // callers must handle both.
        if (StringUtils.isEmpty(word)) {
            return null;
        }

        String origin = word.toLowerCase(Locale.ROOT).trim();

        // The set merges alias names from prefix and suffix entries across all repositories,
        // dropping duplicates; no order is kept.
        Set<String> set = new HashSet<String>();

        for (KnowledgeRepository repository : repositories) {

            RootAliasContainer prefixContainer = repository.getStreetPrefixRoot(origin);
            if (prefixContainer != null && prefixContainer.getAliasList() != null && !prefixContainer.getAliasList().isEmpty()) {
                for (Alias alias : prefixContainer.getAliasList()) {
                    set.add(alias.getAliasName());
                }
            }

            RootAliasContainer suffixContainer = repository.getStreetSuffixRoot(origin);
            if (suffixContainer != null && suffixContainer.getAliasList() != null && !suffixContainer.getAliasList().isEmpty()) {
                for (Alias alias : suffixContainer.getAliasList()) {
                    set.add(alias.getAliasName());
                }
            }

        }

        return set;
    }


    public boolean containsPreposition(String word) {

        this.init();

        if (StringUtils.isEmpty(word)) {
            return false;
        }

        word = word.toLowerCase(Locale.ROOT).trim();

        for (KnowledgeRepository repository : repositories) {

            if (repository.getPrepositionRoot(word) != null) {
                return true;
            }
        }

        return false;
    }

}
