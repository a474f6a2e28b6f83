/*
 * Builds Lucene queries that match the street part of a standardized address against the street
 * index fields. It covers several strategies: exact and normalized terms, fuzzy terms, prefixes,
 * grams, SZM terms and numeric aliases. Public overloads take the street and country from a
 * StdAddress, sometimes with a GeoCodingContext holding mapped addresses, and delegate to
 * protected variants that take the index field as an AddressSchema. Term lists come from
 * StreetTermBuilder, TermBuilder and PrefixTermBuilder. A list is usually wrapped by
 * QueryUtil.combineQueryTogether with Occur.MUST and added as one SHOULD alternative, so any
 * single group can produce a match. The one piece of shared state set at class load is the
 * ProperNameNormalizer, which may stay null. An empty result is reported differently by different
 * methods: some throw QueryBuildFaildException, some return an empty BooleanQuery and some return
 * null.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.address.common.util.CollectionCustomUtil;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.PrefixTermBuilder;
import com.fenvovel.lucene.core.builder.term.StreetTermBuilder;
import com.fenvovel.lucene.core.builder.term.TermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.QueryUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.query.knowledge.rewrite.ProperNameNormalizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Street Query Builder
 */
public class StreetQueryBuilder extends QueryBuilder
{
    /**
     * Body words that the North America fuzzy query treats as alternatives for each other.
     * List.contains compares whole strings case-sensitively, so the entry "trunk highway" matches
     * only a body that is exactly those two words.
     */
    private static List<String> STREET_TYPE_LIST = Arrays.asList("highway", "route", "street", "road", "trunk highway");
    /**
     * Maximum edit distance passed to every FuzzyQuery built here.
     */
    private static final int FUZZY_LEN = 1;
    /**
     * Number of leading characters that must match exactly in the non-CN fuzzy queries. The CN
     * branch does not pass it.
     */
    private static final int FUZZY_PREFIX_LEN = 1;
    /**
     * Shared by all calls and stays null when construction fails. buildStreetGramExactQuery checks
     * it for null before it uses it or calls containsNameProperItem.
     */
    private static ProperNameNormalizer properNameNormalizer = null;

    /**
     * Runs once at class load, for the region that is current at that moment. Any exception leaves
     * the normalizer null, which disables the proper-name alternative without failing class
     * loading.
     */
    static
    {
        try
        {
            properNameNormalizer = new ProperNameNormalizer(Region.getCurrentRegion());
        }
        catch (Exception e)
        {
            properNameNormalizer = null;
        }
    }

    /**
     * Returns an OR of the language query and the exact query. An exception from either builder
     * propagates, so a failure on one side loses both. For example, if buildExactQuery throws
     * because no exact terms could be built, the caller gets no query even when the language query
     * had clauses.
     */
    public static Query buildTermQuery(GeoCodingContext context, StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();

        Query languageQuery = buildLanguageQuery(context, inputAddress, languageList, query);
        booleanQuery.add(languageQuery, BooleanClause.Occur.SHOULD);

        Query exactQuery = buildExactQuery(context, inputAddress, languageList, query);
        booleanQuery.add(exactQuery, BooleanClause.Occur.SHOULD);


        return booleanQuery;
    }
    /**
     * With no context, the delegated builders add no mapped-address alternatives.
     */
    public static Query buildTermQuery(StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildTermQuery(null, inputAddress, languageList, query);
    }

    /**
     * Searches the STR_INDEXED_STREET field with the address's main street and country.
     */
    public static Query buildFuzzyQuery(StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildFuzzyQuery(streetField, inputAddress.getStreet(), languageList, inputAddress.getCountry(),query);
    }

    /**
     * Builds an OR of fuzzy or exact term queries over the street's multi-language terms. In NA,
     * when the body is one of STREET_TYPE_LIST, exact terms for every listed type are added first,
     * so a body of "road" also matches streets indexed with "highway", "route", "street" or "trunk
     * highway". The method throws when the street itself yields no terms, and the type
     * alternatives from the NA loop are discarded with it.
     */
    protected static Query buildFuzzyQuery(AddressSchema addressSchema, Street street, List<ACLanguage> languageList, ACCountry country,String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();
        // isNotEmpty guards only the body value; the street object itself is dereferenced without
        // a null check.
        if (Region.is(Region.NA) && StringUtils.isNotEmpty(street.getBody()) && STREET_TYPE_LIST.contains(street.getBody()))
        {
            for (String type : STREET_TYPE_LIST)
            {
                // The type is set on a new Street built from the input, so the caller's street
                // keeps its own body for the terms built after the loop.
                Street copyStreet = new Street(street);
                copyStreet.setBody(type);
                List<Term> streetList = StreetTermBuilder.buildMutilLangTerms(addressSchema, copyStreet, languageList, country, query);
                if (CollectionUtils.isNotEmpty(streetList))
                    for (Term term : streetList)
                    {
                        booleanQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
                    }
            }
        }
        // These are the street's own terms, built whether or not the NA expansion ran.
        List<Term> termList = StreetTermBuilder.buildMutilLangTerms(addressSchema, street, languageList, country, query);
        if (termList != null && !termList.isEmpty())
        {
            for (Term term : termList)
            {
                if (Region.is(Region.CN))
                {
                    // The two-argument form passes no prefix length, so in CN no leading character
                    // is pinned and the one edit may fall anywhere.
                    FuzzyQuery fuzzyQuery = new FuzzyQuery(term, FUZZY_LEN);
                    booleanQuery.add(fuzzyQuery, BooleanClause.Occur.SHOULD);
                }
                else
                {
                    // Elsewhere, terms whose text is longer than 3 characters allow one edit
                    // with the first character fixed. Shorter ones must match exactly.
                    if (term.text().length() > 3)
                    {
                        // Example: "maim" matches an indexed "main" (one substitution, first
                        // letter equal), but "nain" does not, because its first letter differs and
                        // that character is fixed.
                        FuzzyQuery fuzzyQuery = new FuzzyQuery(term, FUZZY_LEN, FUZZY_PREFIX_LEN);
                        booleanQuery.add(fuzzyQuery, BooleanClause.Occur.SHOULD);
                    }
                    else
                        booleanQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
                }
            }
            // The query has at least one clause here because termList was non-empty.
            return booleanQuery;
        }
        throw new QueryBuildFaildException();
    }

    /**
     * Default index field for most public overloads in this class, including the language, exact,
     * fuzzy, prefix, SZM, gram and numeric-alias builders.
     */
    private static AddressSchema streetField = AddressSchema.STR_INDEXED_STREET;
    /**
     * Read only by the public buildStreetGramExactQuery overload. The proper-name terms name
     * AddressSchema.STR_INDEXED_STREET_GRAM_EXACT directly rather than reading this field.
     */
    private static AddressSchema streetGramField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT;

    /**
     * Targets the gram-exact street field with the address's main street and country.
     */
    public static Query buildStreetGramExactQuery(StdAddress inputAddress, String query) throws QueryBuildFaildException
    {
        return buildStreetGramExactQuery(streetGramField, inputAddress.getStreet(), inputAddress.getCountry(), query);
    }

    /**
     * Returns an empty query for a null street, and null when no gram-exact term was built.
     * Otherwise the result holds the gram terms as one MUST group. A second alternative, made from
     * proper-name variants, is added when a normalizer exists and the street's original name has a
     * "." or a token the normalizer knows.
     */
    protected static Query buildStreetGramExactQuery(AddressSchema addressSchema,Street street, ACCountry country, String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();
        // A null street gives an empty query, while a street with no gram terms gives null below,
        // so callers see both forms.
        if (street == null)
        {
            return booleanQuery;
        }

        List<Query> queries = new ArrayList<Query>();
        List<Term> termList = StreetTermBuilder.buildStreetGramExactTerm(addressSchema, street, country, query);
        for (Term term : termList)
        {
            TermQuery termQuery= new TermQuery(term);
            queries.add(termQuery);
        }

        // All gram terms must match together. This group is the first SHOULD alternative.
        if(!CollectionUtils.isEmpty(queries))
        {
            booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries), BooleanClause.Occur.SHOULD);
        }



        // booleanQuery is never null at this point, so only an empty clause list leads to the null
        // return, before any proper-name work is done.
        if (booleanQuery == null || booleanQuery.clauses().isEmpty())
            return null;

        // The "." test runs first, so a name such as "st. james" never reaches
        // containsNameProperItem.
        if (null != properNameNormalizer)
            if (street.getOriginalName().contains(".") || containsNameProperItem(street.getOriginalName()))
            {
                // Any exception in this block is swallowed. The proper-name alternative is added
                // to the result only as the block's last step, so a failure part way through
                // leaves just the gram-exact group.
                try
                {
                    // Lowercased with Locale.ROOT so the contains checks below do not depend on
                    // the default locale.
                    String orignialLowerCaseName = street.getOriginalName().toLowerCase(Locale.ROOT);
                    BooleanQuery properExactQuery = new BooleanQuery();
                    //tokens
                    String body = StdCacheManager.getRegionCache(country, country.getLanguages().get(0)).getRealStreetBody(street);

                    // Falls back to the plain body when the region cache, looked up with the
                    // country's first language, returns no real body.
                    if (StringUtils.isEmpty(body))
                        body = street.getBody();

                    // Each space-separated body token becomes one MUST group of its name variants,
                    // so every token must be matched by one of its variants.
                    String[] tokens = body.split(" ");

                    //build country specific analyzer query
                    Analyzer analyzer = UnifiedAnalyzerHelper.getIndexAnalyzer(query);
                    // Set when the current token expanded to forward names and its dot was not
                    // followed by a space. The next body token then gets no group of its own.
                    boolean skipForward = false;
                    for (String token : tokens)
                    {
                        //set skip
                        if (skipForward)
                        {
                            skipForward = false;
                            continue;
                        }
                        Set<String> nameSet = new HashSet();
                        // Only tokens that look abbreviated, meaning they contain a dot or are a
                        // single character, are tried for forward names.
                        if (token.contains(".") || token.length() == 1)
                        {
                            if (orignialLowerCaseName.contains(token + "."))
                            {
                                nameSet = properNameNormalizer.getForwardNames(token);
                                if (CollectionUtils.isNotEmpty(nameSet))
                                {
                                    // Example: for token "j" and original name "j.smith road",
                                    // "j." is present but "j. " is not, so when forward names
                                    // exist the token after "j" is skipped. For "j. smith road"
                                    // that token is kept.
                                    if (!orignialLowerCaseName.contains(token + ". "))
                                    {
                                        skipForward = true;
                                    }
                                }
                            }
                        }
                        //add current to set
                        nameSet.addAll(properNameNormalizer.getBackwardNames(token));
                        // The token itself is always added, so each group offers at least the
                        // token's own spelling as a candidate before analysis.
                        nameSet.add(token);

                        //create should search on item or sub term

                        BooleanQuery tmpOnNameItemQuery = new BooleanQuery();

                        // Each variant goes through the query's index analyzer, and only its first
                        // analyzed token is used. A variant that analyzes into several words
                        // therefore contributes only its first token.
                        for (String item : (Set<String>) nameSet)
                        {
                            List<String> parsedTokens = TokenUtility.getTokens(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(),
                                    item, analyzer);
                            if (CollectionUtils.isNotEmpty(parsedTokens))
                            {
                                String fieldValue = parsedTokens.get(0);
                                Term tmpTerm = new Term(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), fieldValue);
                                tmpOnNameItemQuery.add(new TermQuery(tmpTerm), BooleanClause.Occur.SHOULD);
                            }
                        }
                        //add to must

                        properExactQuery.add(tmpOnNameItemQuery,BooleanClause.Occur.MUST);
                    }

                    //add query to SHOULD

                    booleanQuery.add(properExactQuery,BooleanClause.Occur.SHOULD);
                }
                catch (Exception e){

                }
            }

        return booleanQuery;
    }

    /**
     * Uses STR_INDEXED_STREET (streetField), not the gram-exact field, with the address's main
     * street, the language list and the country.
     */
    public static Query buildStreetGramQuery(StdAddress inputAddress, List<ACLanguage> languageList, String query) throws QueryBuildFaildException
    {
        return buildStreetGramQuery(streetField, inputAddress.getStreet(), languageList, inputAddress.getCountry(),query);
    }

    /**
     * ORs the original-name gram terms of the main street and requires a share of them to match.
     * It declares no checked exception.
     */
    public static Query buildStreetOriginalGramQuery(StdAddress inputAddress, String query)
    {
        List<Term> level1Terms = StreetTermBuilder.buildStreetOriginalGramExactTerm(inputAddress.getStreet(), query);
        BooleanQuery level1Query = new BooleanQuery();
        for (Term term : level1Terms)
        {
            level1Query.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }

        // For more than two terms, n - (n-1)/2 with integer division equals floor(n/2) + 1, a
        // strict majority: 3 → 2, 4 → 3, 5 → 3, 7 → 4. With one or two terms every term must
        // match, and with none the query is empty.
        int numberOfClauses = level1Terms.size();
        if (numberOfClauses > 2)
        {
            level1Query.setMinimumNumberShouldMatch(numberOfClauses - (numberOfClauses - 1) / 2);
        }
        else
        {
            level1Query.setMinimumNumberShouldMatch(numberOfClauses);
        }

        return level1Query;
    }

    /**
     * For each language, builds one MUST group from that language's gram terms and adds it as a
     * SHOULD alternative. A term that the country's knowledge repository knows as a numeric word
     * root is replaced in the group by an OR of its aliases, so the group accepts any alias
     * spelling in that position. Returns an empty query for a null street, and null when no
     * language produced a group.
     */
    protected static Query buildStreetGramQuery(AddressSchema addressSchema,Street street, List<ACLanguage> languageList,ACCountry country,String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();

        if (street == null)
        {
            return booleanQuery;
        }

        for (ACLanguage acLanguage : languageList)
        {
            List<Query> queries =new ArrayList<Query>();
            List<Term> termList = StreetTermBuilder.buildStreetGramLanguageTerm(addressSchema, street, acLanguage, country, query);
            for (Term term : termList)
            {
                TermQuery termQuery = new TermQuery(term);


                // The repository is looked up by the country's ISO3 name for every term. When
                // there is none, the term is used unchanged.
                KnowledgeRepository repository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
                if (null != repository)
                {
                    RootAliasContainer rootAliasContainer = repository.getNumericWordRoot(term.text());
                    if (null != rootAliasContainer && repository.getNumericWordRoot(term.text()) != null)
                    {
                        BooleanQuery aliasQuery = new BooleanQuery();
                        // Aliases with a null or empty name are skipped. The original term is not
                        // added to this OR unless it is itself one of the aliases.
                        for (Alias alias :rootAliasContainer.getAliasList())
                        {
                            if(alias==null||StringUtils.isEmpty(alias.getAliasName()))
                                continue;
                            aliasQuery.add(new TermQuery(new Term(term.field(),alias.getAliasName())), BooleanClause.Occur.SHOULD);
                        }

                        queries.add(aliasQuery);
                        // The continue keeps the plain term out of the group once its aliases have
                        // replaced it.
                        continue;
                    }
                }
                queries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(queries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, queries), BooleanClause.Occur.SHOULD);
            }
        }

        // booleanQuery is never null here, so the null return happens only when no language added
        // a group.
        if (booleanQuery == null || booleanQuery.clauses().isEmpty())
            return null;

        return booleanQuery;
    }

    public static Query buildPrefixTermQuery(StdAddress inputAddress, List<ACLanguage> languageList, String query) throws QueryBuildFaildException
    {
        return buildPrefixTermQuery(streetField, inputAddress.getStreet(), languageList,query);
    }

    /**
     * ORs one PrefixQuery per term, so an indexed term that starts with any built term matches.
     * Throws when the builder returns null or no terms.
     */
    protected static Query buildPrefixTermQuery(AddressSchema addressSchema,Street street, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();
        List<Term> termList = PrefixTermBuilder.buildMultiLangTerms(addressSchema, street, languageList,query);
        if (termList != null && !termList.isEmpty())
        {
            for (Term term : termList)
                booleanQuery.add(new PrefixQuery(term), BooleanClause.Occur.SHOULD);
            return booleanQuery;
        }
        throw new QueryBuildFaildException();
    }

    public static Query buildSzmPrefixTermQuery(StdAddress inputAddress, String query) throws QueryBuildFaildException
    {
        return buildSzmPrefixTermQuery(streetField, inputAddress.getStreet(), query);
    }

    /**
     * Uses the single SZM term as a prefix. A null term throws.
     */
    protected static Query buildSzmPrefixTermQuery(AddressSchema addressSchema,Street street,String query) throws QueryBuildFaildException
    {
        Term term = StreetTermBuilder.buildSZMTerm(addressSchema, street, query);
        if (term == null)
            throw new QueryBuildFaildException();
        return new PrefixQuery(term);
    }

    public static Query buildSzmExactTermQuery(StdAddress inputAddress,String query) throws QueryBuildFaildException
    {
        return buildSzmExactTermQuery(streetField, inputAddress.getStreet(), query);
    }

    /**
     * Uses the same SZM term as buildSzmPrefixTermQuery, but it must equal a whole indexed term.
     */
    protected static Query buildSzmExactTermQuery(AddressSchema addressSchema,Street street,String query) throws QueryBuildFaildException
    {
        Term term = StreetTermBuilder.buildSZMTerm(addressSchema,street,query);
        if(term==null)
            throw new QueryBuildFaildException();
        return new TermQuery(term);
    }

    /**
     * Context-aware entry point on STR_INDEXED_STREET, so mapped addresses in the context add
     * their own groups.
     */
    public static Query buildLanguageQuery(GeoCodingContext context, StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildLanguageQuery(context,streetField,inputAddress.getStreet(),languageList,inputAddress.getCountry(),query);
    }

    /**
     * Same as the context-aware overload, with no mapped-address groups.
     */
    public static Query buildLanguageQuery(StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildLanguageQuery(null,streetField,inputAddress.getStreet(),languageList,inputAddress.getCountry(),query);
    }

    /**
     * Takes the street and country directly instead of reading them from an address.
     */
    public static Query buildLanguageQuery(Street street, ACCountry acCountry, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildLanguageQuery(null, streetField, street, languageList,acCountry,query);
    }

    /**
     * For each language, adds every non-empty term list as its own MUST group under SHOULD, in
     * this order: normalized, original body, obverse body, reversed body, the whole original name
     * as one term, minimized body, each mapped address's normalized terms, original-name terms and
     * body terms. A match on any one group is enough. Nothing here throws for lack of terms: a
     * null street gives an empty query, and so does a street whose builders all return empty
     * lists.
     */
    protected static Query buildLanguageQuery(GeoCodingContext context,AddressSchema addressSchema,Street street, List<ACLanguage> languageList,ACCountry country,String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();

        if (street == null)
        {
            return booleanQuery;
        }

        // Every group below is rebuilt for each language, using that language's field and terms.
        for (ACLanguage acLanguage : languageList)
        {
            List<Query> normalizedQueries = new ArrayList<Query>();
            List<Term> exactLanguageTerms = StreetTermBuilder.buildNormalizedExactLanguageTerms(addressSchema,street,acLanguage,country,query);
            for(Term term : exactLanguageTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                normalizedQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(normalizedQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, normalizedQueries), BooleanClause.Occur.SHOULD);
            }

            List<Query> originalBodyQueries = new ArrayList<Query>();
            List<Term> origLanguageTerms = StreetTermBuilder.buildOrigBodyExactLanguageTerms(addressSchema,street,acLanguage,country,query);
            for(Term term : origLanguageTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                originalBodyQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(originalBodyQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, originalBodyQueries), BooleanClause.Occur.SHOULD);
            }

            List<Query> obverseBodyQueries = new ArrayList<Query>();
            List<Term> obverseLanguageTerms = StreetTermBuilder.buildObverseBodyExactLanguageTerms(addressSchema,street,acLanguage,country,query);
            for(Term term : obverseLanguageTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                obverseBodyQueries.add(termQuery);
            }
            if(CollectionUtils.isNotEmpty(obverseBodyQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, obverseBodyQueries), BooleanClause.Occur.SHOULD);
            }


            List<Query> reversedBodyQueries = new ArrayList<Query>();
            List<Term> reversedLanguageTerms = StreetTermBuilder.buildReversedBodyExactLanguageTerms(addressSchema,street,acLanguage,country,query);
            for(Term term : reversedLanguageTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                reversedBodyQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(reversedBodyQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, reversedBodyQueries), BooleanClause.Occur.SHOULD);
            }

            // Example: the original name "Main Street" splits into two words, so the whole name is
            // also tried as a single term. "Broadway" splits into one word and gets no such term.
            String[] separateArray =StringUtils.split(street.getOriginalName());
            if(separateArray.length>1)
            {
                // The field name comes from the schema and the language code. The value is
                // StringHelper.getRawStringBody of the original name, used unanalyzed.
                TermQuery tmpOriginalNameQuery = new TermQuery(new Term(AddressSchema.getFieldName(addressSchema,acLanguage.getLanguage()), StringHelper.getRawStringBody(street.getOriginalName())));
                booleanQuery.add(tmpOriginalNameQuery, BooleanClause.Occur.SHOULD);
            }

            List<Query> minimizeBodyQueries = new ArrayList<Query>();
            List<Term> minimizeLanguageTerms = StreetTermBuilder.buildMinimizeBodyExactLanguageTerms(addressSchema,street,acLanguage,country,query);
            for(Term term : minimizeLanguageTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                minimizeBodyQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(minimizeBodyQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, minimizeBodyQueries), BooleanClause.Occur.SHOULD);
            }

            // Every mapped address is searched under the current outer language, not the language
            // it is keyed by. With two languages and two mapped addresses, up to four mapped
            // groups are added.
            if(context!=null && context.getMappedAddress()!=null && context.getMappedAddress().size()>0)
            {
                for(Map.Entry<ACLanguage,StdAddress> entry : context.getMappedAddress().entrySet())
                {
                    List<Query> mappedBodyQueries = new ArrayList<Query>();
                    List<Term> mappedTerms = null ;
                    // For the cross-street schema the mapped address's cross street supplies the
                    // terms; for any other schema its main street does.
                    if(addressSchema==AddressSchema.STR_INDEXED_XSTREET)
                    {
                        mappedTerms=StreetTermBuilder.buildNormalizedExactLanguageTerms(addressSchema,entry.getValue().getXstreet(),acLanguage,country,query);

                    }else
                    {
                        mappedTerms=StreetTermBuilder.buildNormalizedExactLanguageTerms(addressSchema,entry.getValue().getStreet(),acLanguage,country,query);
                    }
                    for(Term term : mappedTerms)
                    {
                        TermQuery termQuery= new TermQuery(term);
                        mappedBodyQueries.add(termQuery);
                    }

                    if(!CollectionUtils.isEmpty(mappedBodyQueries))
                    {
                        booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, mappedBodyQueries), BooleanClause.Occur.SHOULD);
                    }
                }
            }


            // Original-name and body groups come last, after the mapped alternatives, and are
            // added for every language.
            List<Query> nameQueries = new ArrayList<Query>();
            List<Term> nameTerms = StreetTermBuilder.buildOriNameLanguageTerms(addressSchema,street,acLanguage,query);
            for(Term term : nameTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                nameQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(nameQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, nameQueries), BooleanClause.Occur.SHOULD);
            }

            List<Query> bodyQueries = new ArrayList<Query>();
            List<Term> bodyTerms = StreetTermBuilder.buildBodyLanguageTerms(addressSchema,street,acLanguage,query);
            for(Term term : bodyTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                bodyQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(bodyQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, bodyQueries), BooleanClause.Occur.SHOULD);
            }
        }

        return booleanQuery;
    }


    /**
     * Schema-taking variant without a context, so no mapped-address groups are added.
     */
    protected static Query buildLanguageQuery(AddressSchema addressSchema,Street street, List<ACLanguage> languageList, ACCountry country,String query) throws QueryBuildFaildException
    {
        return buildLanguageQuery(null, addressSchema, street, languageList,country,query);
    }

    /**
     * Searches with the street types folded into the body. A copy of the street gets body = prefix
     * + " " + body + " " + suffix, trimmed, and its type fields are cleared. Example: prefix "",
     * body "Main" and suffix "Street" give the body "Main Street". Unlike buildLanguageQuery, it
     * throws when no group was built, although a null street still returns an empty query.
     */
    public static Query buildLanguageQueryWithoutRealbody(GeoCodingContext context, StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        Street originalStreet=inputAddress.getStreet();
        if (originalStreet == null)
        {
            return new BooleanQuery();
        }
        Street streetWithoutRealBody=new Street(originalStreet);
        // trim only removes the outer spaces left by an empty prefix or suffix.
        streetWithoutRealBody.setBody((originalStreet.getPrefixStreetType()+" "+originalStreet.getBody()+" "+originalStreet.getSuffixStreetType()).trim());
        streetWithoutRealBody.setPrefixStreetType("");
        streetWithoutRealBody.setSuffixStreetType("");
        BooleanQuery booleanQuery = new BooleanQuery();

        if (streetWithoutRealBody == null)
        {
            return booleanQuery;
        }

        for (ACLanguage acLanguage : languageList)
        {
            List<Query> nameQueries = new ArrayList<Query>();
            // Original-name and body terms are built from the merged copy, not from the input
            // street.
            List<Term> nameTerms = StreetTermBuilder.buildOriNameLanguageTerms(streetField,streetWithoutRealBody,acLanguage,query);
            for(Term term : nameTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                nameQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(nameQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, nameQueries), BooleanClause.Occur.SHOULD);
            }

            List<Query> bodyQueries = new ArrayList<Query>();
            List<Term> bodyTerms = StreetTermBuilder.buildBodyLanguageTerms(streetField,streetWithoutRealBody,acLanguage,query);
            for(Term term : bodyTerms)
            {
                TermQuery termQuery= new TermQuery(term);
                bodyQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(bodyQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, bodyQueries), BooleanClause.Occur.SHOULD);
            }


            // Only the mapped address keyed by the current language is used, and only for its body
            // terms. Its street is used as stored, without the type merging.
            if(context!=null && context.getMappedAddress()!=null && context.getMappedAddress().size()>0 && context.getMappedAddress().get(acLanguage)!=null)
            {
                List<Query> mappedBodyQueries = new ArrayList<Query>();
                List<Term> mappedBodyTerms = StreetTermBuilder.buildBodyLanguageTerms(streetField,context.getMappedAddress().get(acLanguage).getStreet(),acLanguage,query);
                for(Term term : mappedBodyTerms)
                {
                    TermQuery termQuery= new TermQuery(term);
                    mappedBodyQueries.add(termQuery);
                }
                if(!CollectionUtils.isEmpty(mappedBodyQueries))
                {
                    booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, mappedBodyQueries), BooleanClause.Occur.SHOULD);
                }
            }
        }

        // An empty result throws here, where buildLanguageQuery would return the empty query.
        if (booleanQuery == null || booleanQuery.clauses().isEmpty())
            throw new QueryBuildFaildException();

        return booleanQuery;
    }

    public static Query buildLanguageQueryWithoutRealbody(StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildLanguageQueryWithoutRealbody(null,inputAddress,languageList,query);
    }


    /**
     * When the address carries more than one street, ORs the exact query of each one, and any
     * street that throws aborts the whole query. With zero or one entries in the list, only
     * getStreet() is used.
     */
    public static Query buildExactQuery(GeoCodingContext context, StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        if (inputAddress.getStreetList().size() > 1)
        {
            BooleanQuery booleanQuery = new BooleanQuery();
            for (Street street : inputAddress.getStreetList())
                booleanQuery.add(buildExactQuery(context, streetField, street, languageList,query), BooleanClause.Occur.SHOULD);
            return booleanQuery;
        }
        else
        {
            return buildExactQuery(context, streetField, inputAddress.getStreet(), languageList,query);
        }
    }

    /**
     * Same street-list handling as the context-aware overload, with no mapped-address groups.
     */
    public static Query buildExactQuery(StdAddress inputAddress, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        if (inputAddress.getStreetList().size() > 1)
        {
            BooleanQuery booleanQuery = new BooleanQuery();
            for (Street street : inputAddress.getStreetList())
                booleanQuery.add(buildExactQuery(null, streetField, street, languageList,query), BooleanClause.Occur.SHOULD);
            return booleanQuery;
        }
        else
        {
            return buildExactQuery(null, streetField, inputAddress.getStreet(), languageList,query);
        }
    }

    /**
     * Single-street entry point on STR_INDEXED_STREET with no context.
     */
    public static Query buildExactQuery(Street street, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        return buildExactQuery(null, streetField, street, languageList,query);
    }

    /**
     * ORs exact-match groups for one street. In Chinese-habit regions with English requested,
     * three English alternatives come first, and when English is the only language the method
     * stops there. Otherwise the schema's exact terms are required and their absence throws.
     * Region-specific groups follow. Any required list that comes back empty throws and discards
     * everything built so far: original terms outside CN, traditional terms in TW, or a mapped
     * address's exact terms.
     */
    protected static Query buildExactQuery(GeoCodingContext context,AddressSchema addressSchema,Street street, List<ACLanguage> languageList,String query) throws QueryBuildFaildException
    {
        BooleanQuery booleanQuery = new BooleanQuery();

        if (street == null)
        {
            return booleanQuery;
        }

        // The English groups use STR_INDEXED_STREET_EXACT whatever addressSchema was passed.
        if (languageList != null && languageList.contains(ACLanguage.ENGLISH) && KnowledgeHelper.isChineseHabitRegion())
        {
            //0 ideagram exact with English
            List<Term> termList = TermBuilder.buildOriginalExactLanguageTerms(AddressSchema.STR_INDEXED_STREET_EXACT, street, ACLanguage.ENGLISH, query);
            // Missing English original terms throw, even when other languages in the list could
            // still have produced terms.
            if (termList == null || termList.isEmpty())
                throw new QueryBuildFaildException();
            List<Query> englishQueries = new ArrayList<Query>();
            for (Term term : termList){
                TermQuery termQuery= new TermQuery(term);
                englishQueries.add(termQuery);
            }
            booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, englishQueries), BooleanClause.Occur.SHOULD);

            //1 english exact
            Term englishTerm = new Term(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_EXACT, "eng"), street.generateFullName());
            // The generated full name is added as one term in the "eng" exact field, without
            // splitting into words.
            booleanQuery.add(new TermQuery(englishTerm), BooleanClause.Occur.SHOULD);

            //2 full(num %) english exact
            List<Term> fullTermList = TermBuilder.buildOriginalExactTerms(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STREET_EXACT, "eng"), street.generateFullNameWithOriginalBody(true), query);
            // The full name built with the original body must also yield terms, or the whole query
            // fails.
            if (fullTermList == null || fullTermList.isEmpty())
                throw new QueryBuildFaildException();
            List<Query> fullNameQueries = new ArrayList<Query>();
            for (Term term : fullTermList){
                TermQuery termQuery= new TermQuery(term);
                fullNameQueries.add(termQuery);
            }
            booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, fullNameQueries), BooleanClause.Occur.SHOULD);

            // An English-only request returns here, so the generic exact terms below are built
            // only when other languages are listed too.
            if (languageList.size() == 1)
                return booleanQuery;
        }

        // These terms use the addressSchema argument. An empty or null list leads to the throw at
        // the end of the method.
        List<Term> termList = TermBuilder.buildExactTerms(addressSchema, street,query);

        if (termList != null && !termList.isEmpty())
        {
            List<Query> exactQueries = new ArrayList<Query>();
            for (Term term : termList){
                TermQuery termQuery= new TermQuery(term);
                exactQueries.add(termQuery);
            }
            if(!CollectionUtils.isEmpty(exactQueries))
            {
                booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, exactQueries), BooleanClause.Occur.SHOULD);
            }
            // Reversed and mapped exact groups are added per language only in EU when
            // QueryIdentifierHelper.isFord() holds.
            if (Region.is(Region.EU) && QueryIdentifierHelper.isFord() && null != languageList)
            {
                for (ACLanguage language : languageList)
                {
                    List<Term> reverseTermList = TermBuilder.buildReversedExactTerms(addressSchema, street,query,language);
                    if (termList != null && !reverseTermList.isEmpty())
                    {
                        List<Query> reverseQueries = new ArrayList<Query>();
                        for (Term term : reverseTermList){
                            TermQuery termQuery= new TermQuery(term);
                            reverseQueries.add(termQuery);
                        }
                        if(!CollectionUtils.isEmpty(reverseQueries))
                        {
                            booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, reverseQueries), BooleanClause.Occur.SHOULD);
                        }
                    }
                }

                for (ACLanguage language : languageList )
                {
                    List<Term> mappedTermList = TermBuilder.buildMappedExactTerms(addressSchema, street,query,language);
                    if (termList != null && !mappedTermList.isEmpty())
                    {
                        List<Query> mappedQueries = new ArrayList<Query>();
                        for (Term term : mappedTermList){
                            TermQuery termQuery= new TermQuery(term);
                            mappedQueries.add(termQuery);
                        }
                        if(!CollectionUtils.isEmpty(mappedQueries))
                        {
                            booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, mappedQueries), BooleanClause.Occur.SHOULD);
                        }
                    }
                }
            }


            // Outside CN, original exact terms are mandatory: an empty list throws.
            if(!Region.is(Region.CN))
            {
                List<Term> originalTermList = TermBuilder.buildOriginalExactTerms(addressSchema, street, query);
                if (originalTermList == null || originalTermList.isEmpty())
                    throw new QueryBuildFaildException();
                List<Query> originalQueries = new ArrayList<Query>();
                for (Term term : originalTermList){
                    TermQuery termQuery= new TermQuery(term);
                    originalQueries.add(termQuery);
                }
                if(!CollectionUtils.isEmpty(originalQueries))
                {
                    booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, originalQueries), BooleanClause.Occur.SHOULD);
                }
            }

            // In TW, traditional original exact terms are mandatory as well.
            if (Region.is(Region.TW))
            {
                List<Term> originalTermList = TermBuilder.buildTraditionalOriginalExactTerms(addressSchema, street, query);
                if (originalTermList == null || originalTermList.isEmpty())
                    throw new QueryBuildFaildException();
                List<Query> originalQueries = new ArrayList<Query>();

                for (Term term : originalTermList){
                    TermQuery termQuery= new TermQuery(term);
                    originalQueries.add(termQuery);
                }
                if(!CollectionUtils.isEmpty(originalQueries))
                {
                    booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, originalQueries), BooleanClause.Occur.SHOULD);
                }
            }

            // Every mapped address must yield exact terms for its street. A single empty list
            // throws for the whole query.
            if(context!=null && context.getMappedAddress()!=null && context.getMappedAddress().size()>0)
            {
                for(Map.Entry<ACLanguage, StdAddress> entry : context.getMappedAddress().entrySet())
                {
                    List<Term> mappedTerms = TermBuilder.buildExactTerms(addressSchema, entry.getValue().getStreet(),query);
                    if (mappedTerms != null && !mappedTerms.isEmpty())
                    {
                        List<Query> mappedBodyQueries = new ArrayList<Query>();
                        for(Term term : mappedTerms)
                        {
                            TermQuery termQuery= new TermQuery(term);
                            mappedBodyQueries.add(termQuery);
                        }
                        if(!CollectionUtils.isEmpty(mappedBodyQueries))
                        {
                            booleanQuery.add(QueryUtil.combineQueryTogether(BooleanClause.Occur.MUST, mappedBodyQueries), BooleanClause.Occur.SHOULD);
                        }
                    }
                    else
                        throw new QueryBuildFaildException();
                }
            }

            return booleanQuery;
        }
        // Reached only when the schema's generic exact terms are null or empty.
        throw new QueryBuildFaildException();
    }
    
    //for country which include number in body alias
    public static Query buildNumericAliasQuery(StdAddress inputAddress, List<ACLanguage> languages, ACCountry country, String query)
    {
        // Uses only the first language in the list and splits the body on spaces. Each word is
        // replaced by the alias names of its numeric root when the country's repository has one,
        // and is otherwise kept as is. The Cartesian product of these choices gives every
        // combination; each is joined with no separator and also tried with "'s" appended. Each
        // candidate is analyzed into tokens that must all match in the language's street field,
        // and the candidates are ORed.
        BooleanQuery booleanQuery = new BooleanQuery();
        
        //strategy: cut body into words; and get query for each word's possible semantic meanings; use all aliases to build queries.
        //@attention, it can cover all numeric name aliases; but can include potential potential tokens queries
        String streetBody = inputAddress.getStreet().getBody();
        ACLanguage language = languages.get(0);
        String[] words = StringUtils.split(streetBody, " ");

        List<List<String>> wordMatches = new ArrayList<List<String>>();
        KnowledgeRepository knowledgeRepository = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        for (String token : words)
        {
            // The lookup is by the raw word, so case and punctuation in the body affect whether a
            // root is found.
            RootAliasContainer rootAliasContainer = knowledgeRepository.getNumericWordRoot(token);
            if (null != rootAliasContainer)
            {
                List<Alias> aliasList = rootAliasContainer.getAliasList();
                
                // A set removes duplicate alias names. Its iteration order only affects the order
                // of the resulting clauses.
                Set<String> potentialTokenSet = new HashSet<String>();
                
                for (Alias alias : aliasList)
                {
                    potentialTokenSet.add(alias.getAliasName());
                }
                
                wordMatches.add(new ArrayList<String>(potentialTokenSet));
            }
            else
            {
                // A word with no numeric root becomes a one-choice position, so it appears
                // unchanged in every combination.
                List<String> tmpWordList = new ArrayList<String>();
                tmpWordList.add(token);               
                wordMatches.add(tmpWordList);
            }
        }
        
        //step 2: produce all potential name alias list
        List<List<String>> allMatchList = CollectionCustomUtil.getCartesianList((ArrayList)wordMatches);
        
        // A set, so equal candidate names produce only one clause.
        Set<String> potentialNameList = new HashSet<String>();
        
        //each name is also tried with an 's postfix
        List<String> postfixList = Arrays.asList("'s");
        // Example: if "1st" had the aliases "1st" and "first" and "avenue" had none, the
        // combinations join to names such as "1stavenue" and "firstavenue", and the loop below
        // adds "1stavenue's" and "firstavenue's".
        List<String> potentialNameListStep1 = allMatchList.stream().map(eachList -> StringUtils.join(eachList, 
                                                                                                     "")).collect(Collectors.toList());
        potentialNameList.addAll(potentialNameListStep1);
        for (String rear : postfixList)
        {
            for (String front : potentialNameListStep1)
            {
                potentialNameList.add(front + rear);
            }
        }
        
        //strep 3: produce query list
        for (String potentialName : potentialNameList)
        {
            try
            {
                // Tokens come from analyzing the candidate for the language-specific
                // STR_INDEXED_STREET field under this query. A candidate that analyzes to nothing
                // adds no clause.
                List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(query, AddressSchema.getFieldName(streetField, language.getLanguage()), potentialName);
                if (CollectionUtils.isNotEmpty(tokens))
                {
                    BooleanQuery tmpBooleanQuery = new BooleanQuery();
                    for (String token : tokens)
                    {
                        // All tokens of one candidate must match together, in the same field they
                        // were analyzed for.
                        Term magicTerm = new Term(AddressSchema.getFieldName(streetField, language.getLanguage()), token);
                        tmpBooleanQuery.add(new TermQuery(magicTerm), BooleanClause.Occur.MUST);
                    }

                    booleanQuery.add(tmpBooleanQuery, BooleanClause.Occur.SHOULD);
                }
            }
            catch(Exception e)
            {
                // Any analysis exception returns null for the whole query, dropping the clauses
                // already built for other candidates.
                return null;
            }
        }
        
        return booleanQuery;        
    }

    /**
     * Returns true as soon as one lowercase, space-separated token of the name has at least one
     * name in the normalizer. It needs a non-null normalizer, which its only caller checks first.
     */
    private static boolean containsNameProperItem(String name){
        boolean result = false;
        String[] tokens = name.toLowerCase(Locale.ROOT).split(" ");
        for (String token : tokens)
        {
            if (CollectionUtils.isNotEmpty(properNameNormalizer.getNames(token)))
            {
                result = true;
                break;
            }

        }
        return result;
    }
}
