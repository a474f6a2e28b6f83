package com.fenvovel.onboard.search.wordsuggestion.search;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The name searcher, it is the base class of all the name searchers.
 */
public abstract class NameSearcher {
    /**
     * The name type.
     */
    protected Tag tag;

    /**
     * The search request related with current search
     */
    protected NameSearcherRequest searcherRequest;

    /**
     * The identifier of prefix search or exact search.
     */
     protected boolean isPrefixSearch = false;

    /**
     * The flag if the searcher has searched successfully.
     * It must be initialized with false after the searcher has been reset each time.
     */
    protected boolean successful = false;

    /**
     * The factory registry for name searchers.
     */
    protected static final Map<String, Factory> registry;

    static {
        // Must be created before the register() calls below, since each of them puts into it.
        registry = new HashMap<String, Factory>();

        // Runs on the first use of NameSearcher, so every searcher type shown here is registered
        // before getSearcher() can be called.
        DictionarySearcher.register();
        KnowledgeSearcher.register();
        AutoSuggestionSearcher.register();
        PersonalizationSearcher.register();
    }

    /**
     * Constructor
     * @param tag The name type
     */
    public NameSearcher(Tag tag) {
        this.tag = tag;
        this.searcherRequest = null;
    }

    /**
     * Set all the fields to be default value
     */
    protected void reset() {
        // Clears the shared state. Subclasses call this first and then clear their own state.
        searcherRequest = null;
        isPrefixSearch = false;
        successful = false;
    }

    /**
     * Set arguments
     * @param request search request
     * @return success or not
     */
    protected boolean setArguments(NameSearcherRequest request) {
        // A null request leaves the stored request unchanged and reports failure.
        if (null == request) {
            return false;
        }
        this.searcherRequest = request;
        return true;
    }

    /**
     * Set search type to prefix search.
     */
    protected void setPrefixSearch() {
        isPrefixSearch = true;
    }

    /**
     * Set search type to exact search.
     */
    protected void setExactSearch() {
        isPrefixSearch = false;
    }

    /**
     * Prefix searcher, it determines the names which have the prefix word of query words.
     * @param request the search request, the query must be normalized
     * @return true if matched
     */
    abstract public boolean prefixSearch(NameSearcherRequest request);

    /**
     * Exact search
     * @param request the search request, the query must be normalized
     * @return true if matched
     */
    abstract public boolean exactSearch(NameSearcherRequest request);

    /**
     * Check if there is next name candidate.
     * This is prepared for loading matched names one by one.
     * @see NameSearcher#next()
     * @return true if another candidate is available
     */
    abstract public boolean hasNext();

    /**
     * Get the next name candidate
     * @see NameSearcher#hasNext()
     * @return the next candidate
     */
    abstract public NameCandidate next();

    /**
     * Retrieve other fields except name and normalized name of name candidate.
     * The mentioned fields will be load for candidate if matched.
     * If not, only the three fields will be load.
     * @param candidate name candidate
     * @return success or not
     */
    abstract public boolean retrieveName(NameCandidate candidate);

    /**
     * Retrieve all of the name candidates by the given one.
     * The first candidate in the list is always the given candidate.
     * If an alias name is the same with candidate's name, it will be ignored.
     * @param candidate given name candidate
     * @return name candidates list
     */
    abstract public List<NameCandidate> retrieveNames(NameCandidate candidate);

    /**
     * The name searcher factory interface.
     */
    public interface Factory {
        /**
         * Get a name searcher with the specified tag and name source.
         * @param tag       The name tag
         * @param source    The name source
         * @return          a name searcher
         */
        public NameSearcher getInstance(Tag tag, NameSource source);
    }

    /**
     * Generate a registry key for the name type and name source
     * @param tag       The name tag
     * @param source    The name source
     * @return the registry key
     */
    protected static String generateKey(Tag tag, NameSource source) {
        // Both parts are lowercased with Locale.ROOT so the key does not depend on the default
        // locale. For example, a tag whose encode() is "Abc" with source KNOWLEDGE gives
        // "abc+knowledge".
        StringBuilder builder = new StringBuilder();

        builder.append(tag.encode().toLowerCase(Locale.ROOT));
        builder.append("+").append(source.name().toLowerCase(Locale.ROOT));

        return builder.toString();
    }

    /**
     * Get a name searcher with specified name type and name source.
     * @param tag       The name type
     * @param source    The name source
     * @return the name searcher, or null if none is registered
     */
    public static final NameSearcher getSearcher(Tag tag, NameSource source) {
        // A tag and source pair that was never registered yields null.
        Factory factory = registry.get(generateKey(tag, source));

        // The factories registered by KnowledgeSearcher create a new searcher on every call, so
        // callers get no shared instance.
        return null == factory ? null : factory.getInstance(tag, source);
    }

    /**
     * Register a factory with the name type and name source specified.
     * @param tag       The name type
     * @param source    The name source
     * @param factory   The name searcher factory
     */
    public static void registerFactory(Tag tag, NameSource source, Factory factory) {
        // A second registration for the same tag and source replaces the first.
        registry.put(generateKey(tag, source), factory);
    }
}
