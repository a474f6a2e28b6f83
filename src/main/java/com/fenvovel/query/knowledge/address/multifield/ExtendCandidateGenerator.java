/*
 * Turns free-text address input into tokens, tags each token with address roles, and checks those
 * tags against an admin index and a place index. The role tags come from
 * ExtendSearchTermRoleIdentifier, which sets role flags on ExtendSearchTerm objects in place. The
 * verify methods then run Lucene queries over the tagged terms and return fresh terms that carry
 * only the roles the top document confirmed. The spell-check methods attach corrections to
 * fuzzy-flagged terms, or take candidate term lists from the contextual checkers and keep those
 * whose role pattern puts unknown words before admin words. The searchers, region and spell
 * checkers are set once in the constructor and shared by every call.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.State;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.address.state.StateTypeIdentifier;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.common.CustomizedEditDistance;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;
import com.fenvovel.query.knowledge.spellchecker.AdminContextualFuzzySpellChecker;
import com.fenvovel.query.knowledge.spellchecker.AdminContextualSpellChecker;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchedTermTopScoreDocCollector;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class ExtendCandidateGenerator {

    /**
     * Admin document type values for city and salvage city, used as a MUST filter so fuzzy
     * spell-check hits can only come from city-type admin documents.
     */
    private static List<String> cityTypeList = Arrays.asList(AddressSchema.STR_TYPE_CITY.getField(),
            AddressSchema.STR_TYPE_SALVAGE_CITY.getField());

    /**
     * Threshold for CustomizedEditDistance scores; the code treats a larger score as a closer
     * match and accepts a correction only when the score is strictly above 0.85.
     */
    private static float FUZZY_DISTANCE = 0.85f;
    private ExtendSearchTermRoleIdentifier roleIdentifier;
    private IndexSearcher adminSearcher;
    private POISearcher placeSearcher;
    private Region region;

    ExtendAdminCandidateGenerator adminCandidateGenerator;
    AdminContextualSpellChecker adminContextualSpellChecker;
    AdminContextualFuzzySpellChecker adminContextualFuzzySpellChecker;

    /**
     * The same adminSearcher is handed to the admin candidate generator and the role identifier,
     * so all admin lookups read one index; the region is fixed at construction time.
     */
    public ExtendCandidateGenerator(IndexSearcher adminSearcher, POISearcher placeSearcher) {
        region = Region.getCurrentRegion();
        adminCandidateGenerator = new ExtendAdminCandidateGenerator(adminSearcher, region);
        roleIdentifier = new ExtendSearchTermRoleIdentifier(adminSearcher, placeSearcher);
        this.adminSearcher = adminSearcher;
        this.placeSearcher = placeSearcher;
        adminContextualSpellChecker = new AdminContextualSpellChecker();
        adminContextualFuzzySpellChecker = new AdminContextualFuzzySpellChecker();
    }

    /**
     * The context is built only to find nearby countries; the first one in the collection's
     * iteration order steers tokenization, and null is passed when there are none.
     */
    public List<Token> getTokens(String text, GeoCode geoCode) {
        QueryIdentifierContext context = new QueryIdentifierContext(geoCode, null);
        context.setNearbyCountryList(QueryIdentifierHelper.getNearbyCountry(geoCode));

        ACCountry nearbyCountry = null;
        if (CollectionUtils.isNotEmpty(context.getNearbyCountries())) {
            nearbyCountry = context.getNearbyCountries().iterator().next();
        }

        return AdminCandidateGenerateHelper.getTokens(text, nearbyCountry);
    }

    /**
     * Uses the caller's context and country as given; tokenization itself always gets a null
     * country here. Each token becomes one term whose position and gram are both its token index
     * i, and identifyRoleByLookup sets its role flags in place before it is added.
     */
    public List<ExtendSearchTerm> identifySearchTermRole(String text, GeoCode geoCode, ACCountry country, QueryIdentifierContext context, QueryIdentifierPolicy policy) throws IOException {
        List<Token> tokens = AdminCandidateGenerateHelper.getTokens(text, null);
        List<ExtendSearchTerm> ret = new ArrayList<>();

        for (int i = 0; i < tokens.size(); i++) {
            ExtendSearchTerm term = new ExtendSearchTerm(tokens.get(i).term, i, i, tokens.get(i).start, tokens.get(i).end);
            // Keeps the raw characters between the token's start and end offsets;
            // verifyTagsByExactPlace later puts this text back on brand and street terms.
            term.setOriginalTerm(StringUtils.substring(text, tokens.get(i).start, tokens.get(i).end));

            roleIdentifier.identifyRoleByLookup(term, null, context, country, policy);

            ret.add(term);
        }

        return ret;
    }

    /**
     * Same as the overload above, except the context and country are derived from geoCode: the
     * first nearby country is used, or null when none is found.
     */
    public List<ExtendSearchTerm> identifySearchTermRole(String text, GeoCode geoCode, QueryIdentifierPolicy policy) throws IOException {
        QueryIdentifierContext context = new QueryIdentifierContext(geoCode, null);
        context.setNearbyCountryList(QueryIdentifierHelper.getNearbyCountry(geoCode));

        List<Token> tokens = AdminCandidateGenerateHelper.getTokens(text, null);
        List<ExtendSearchTerm> ret = new ArrayList<>();

        ACCountry country = null;
        if (CollectionUtils.isNotEmpty(context.getNearbyCountries())) {
            country = context.getNearbyCountries().iterator().next();
        }

        for (int i = 0; i < tokens.size(); i++) {
            ExtendSearchTerm term = new ExtendSearchTerm(tokens.get(i).term, i, i, tokens.get(i).start, tokens.get(i).end);
            term.setOriginalTerm(StringUtils.substring(text, tokens.get(i).start, tokens.get(i).end));

            roleIdentifier.identifyRoleByLookup(term, null, context, country, policy);

            ret.add(term);
        }

        return ret;
    }

    /**
     * Returns false for an empty list; stops at the first term flagged for fuzzy matching.
     */
    public boolean hasTryFuzzy(List<ExtendSearchTerm> roleTerms) {
        for (ExtendSearchTerm roleTerm : roleTerms) {
            if (roleTerm.tryFuzzy)
                return true;
        }
        return false;
    }

    /**
     * True once any term has a spelling correction attached, which
     * verifySpellCheckTagsByFuzzyQuery sets.
     */
    public boolean hasSpellCheck(List<ExtendSearchTerm> roleTerms) {
        for (ExtendSearchTerm roleTerm : roleTerms) {
            if (roleTerm.spellCheckTerm != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one query in which each role flag on each term adds an optional clause, so a term
     * tagged as both city and state contributes two clauses. A prefix term adds a required prefix
     * clause on city_gram_exact, so every hit must contain a city gram starting with that text.
     * Returns null when nothing matches; otherwise it returns new terms holding only the roles the
     * top document confirmed.
     */
    public List<ExtendSearchTerm> verifyTagsByAdmin(String originTerm, List<ExtendSearchTerm> roleTerms, GeoCode geoCode, ACCountry country) throws IOException {
        TopDocs tops = null;

        BooleanQuery bq = new BooleanQuery();

        for (ExtendSearchTerm roleTerm : roleTerms) {

            if (roleTerm.isLocality()) {
                bq.add(MultifieldGramQueryHelper.buildLocalityGramQuery(roleTerm), Occur.SHOULD);
            }

            if (roleTerm.isCity()) {
                bq.add(MultifieldGramQueryHelper.buildCityGramQuery(roleTerm), Occur.SHOULD);
            }

            if (roleTerm.isCounty()) {
                bq.add(new TermQuery(SearchTermRoleIdentifier.getAdminTerm(AddressSchema.STR_INDEXED_COUNTY_EXACT.getField(), roleTerm.getTerm())), Occur.SHOULD);
            }

            if (roleTerm.isState()) {
                bq.add(MultifieldGramQueryHelper.buildStateGramQuery(roleTerm), Occur.SHOULD);
            }

            if (roleTerm.isZip()) {
                bq.add(MultifieldGramQueryHelper.getZipQuery(roleTerm.getTerm(), roleTerm.getZipBody()), Occur.SHOULD);
            }

            if (roleTerm.isPrefix) {
                bq.add(new PrefixQuery(new Term("city_gram_exact", roleTerm.getTerm())), Occur.MUST);
            }
        }

        System.out.println(bq);
        // The first pass finds the top 10 document ids; the second pass below re-runs the same
        // query only over those ids to record which terms matched in each.
        tops = adminSearcher.search(bq, 10);

        if (tops.totalHits > 0) {
            List<Integer> matchedDocIds = new ArrayList<>();
            for (ScoreDoc doc : tops.scoreDocs) {
                matchedDocIds.add(doc.doc);
            }
            // The collector is keyed by document id as a decimal string, which is why the lookup
            // below uses Integer.toString.
            MatchedTermTopScoreDocCollector collector = new MatchedTermTopScoreDocCollector(10, true, matchedDocIds);

            adminSearcher.search(bq, collector);

            // only the top document is used
            for (ScoreDoc sd : tops.scoreDocs) {
                Document doc = adminSearcher.getIndexReader().document(sd.doc);

                System.out.println(doc);

                LinkedHashSet<String> terms = collector.getDocToWhatTermMatched().get(Integer.toString(sd.doc));

                System.out.println("Matched for doc:" + sd.doc + ":" + terms);

                // matched entries have the form "role:term"
                Map<String, List<String>> termRoleInAdmin = new HashMap<>();
                // Splits each entry at its first colon, for example "city:springfield" gives role
                // "city" and term "springfield"; a term that matched several fields collects
                // several roles.
                if (terms != null) {
                    for (String term : terms) {
                        int s = term.indexOf(":");
                        String role = term.substring(0, s);
                        String theTerm = term.substring(s + 1);
                        List<String> roles = termRoleInAdmin.get(theTerm);
                        if (roles == null) {
                            roles = new ArrayList<>();
                            termRoleInAdmin.put(theTerm, roles);
                        }

                        roles.add(role);
                    }
                }

                // The copies keep only term text, position, gram and offsets, so every input role
                // flag is dropped and only roles the document confirmed are set again. A term is
                // looked up by exact string equality with the matched text.
                ArrayList<ExtendSearchTerm> ret = new ArrayList<>();
                for (ExtendSearchTerm sPlace : roleTerms) {
                    List<String> roles = termRoleInAdmin.get(sPlace.term);
                    ExtendSearchTerm n = new ExtendSearchTerm(sPlace.term, sPlace.position, sPlace.gram, sPlace.start, sPlace.end);
                    ret.add(n);
                    if (roles != null) {
                        for (String role : roles) {
                            setRole(n, role);
                        }
                    }
                }
                return ret;
            }
        }

        return null;
    }

    /**
     * Role names are matched by prefix, so a field such as "city_gram_exact" counts as city; names
     * with any other prefix set nothing.
     */
    private void setRole(SearchTerm s, String role) {
        if (role.startsWith("city")) {
            s.setCity(true);
        } else if (role.startsWith("state")) {
            s.setState(true);
        } else if (role.startsWith("county")) {
            s.setCounty(true);
        } else if (role.startsWith("locality")) {
            s.setLocality(true);
        } else if (role.startsWith("postalcode")) {
            s.setZip(true);
        }
    }

    /**
     * Lower-cases first because place field names such as "STREET" or "BUILD_UP" arrive in upper
     * case. A "name" field marks a brand and "build_up" marks a locality; the first matching
     * prefix wins.
     */
    private void setPlaceRole(ExtendSearchTerm s, String role) {
        role = role.toLowerCase(Locale.ROOT);
        if (role.startsWith("name")) {
            s.isBrand = true;
        } else if (role.startsWith("street")) {
            s.isStreet = true;
        } else if (role.startsWith("city")) {
            s.isCity = true;
        } else if (role.startsWith("state")) {
            s.isState = true;
        } else if (role.startsWith("county")) {
            s.isCounty = true;
        } else if (role.startsWith("build_up")) {
            s.isLocality = true;
        } else if (role.startsWith("postalcode")) {
            s.isZip = true;
        }
    }

    /**
     * Collapses runs of neighbouring terms that share an admin role into one term, joining the
     * text with a space, adding the next term's gram and taking its end offset. For example city
     * "new", city "york", zip "10001" become "new york" and "10001". It works on copies, so the
     * caller's terms are left unchanged. It expects at least one term, because get(0) fails on an
     * empty list.
     */
    private List<SearchTerm> mergeAdminRole(List<ExtendSearchTerm> roleTerms) {
        List<SearchTerm> ret = new ArrayList<>();

        ExtendSearchTerm curTerm = new ExtendSearchTerm(roleTerms.get(0));
        for (int i = 0; i + 1 < roleTerms.size(); i++) {
            ExtendSearchTerm nextTerm = new ExtendSearchTerm(roleTerms.get(i + 1));

            if (sameAdminRole(curTerm, nextTerm)) {
                curTerm.term = curTerm.term + " " + nextTerm.term;
                curTerm.gram += nextTerm.gram;
                curTerm.end = nextTerm.end;
            } else {
                ret.add(curTerm);
                curTerm = nextTerm;
            }
        }

        ret.add(curTerm);

        return ret;
    }

    /**
     * Two role-less terms count as the same, so runs of unknown words merge too. A term with a
     * role never merges with one without. Two role-bearing terms merge when they share city,
     * state, county, zip or locality.
     */
    private boolean sameAdminRole(ExtendSearchTerm term1, ExtendSearchTerm term2) {
        if (!term1.hasRole() && !term2.hasRole())
            return true;
        if (!term1.hasRole() && term2.hasRole() || term1.hasRole() && !term2.hasRole())
            return false;

        if (term1.isCity && term2.isCity || term1.isState && term2.isState || term1.isCounty && term2.isCounty
                || term1.isZip && term2.isZip || term1.isLocality && term2.isLocality) {
            return true;
        }
        return false;
    }

    /**
     * Requires every tagged term to match exact fields of a single place document near geoCode, in
     * the caller's country. Returns null when the last term is a street type, when no term gives a
     * usable location clause, when nothing matches, or when the matched document's country is
     * missing or different.
     */
    public ExtendSearchTermCandidate verifyTagsByExactPlace(String originTerm, List<ExtendSearchTerm> roleTerms, GeoCode geoCode, ACCountry country) throws IOException {
        List<Query> localityQueries = new ArrayList<>();
        List<Query> streetOrBrandQueries = new ArrayList<>();
        List<Query> termQueries = new ArrayList<>();
        List<Query> doorQueries = new ArrayList<>();

        // Walks to the last element; a query ending in a street-type word is not verified here.
        if (CollectionUtils.isNotEmpty(roleTerms)) {
            ExtendSearchTerm lastTerm = null;
            for (ExtendSearchTerm s : roleTerms) {
                lastTerm = s;
            }
            if (lastTerm.isStreetType)
                return null;
        }

        for (ExtendSearchTerm term : roleTerms) {
            BooleanQuery bqLocation = new BooleanQuery();
            BooleanQuery bqStreetOrBrand = new BooleanQuery();

            Query q;
            // A street-type tag matches STREET with boost 2, while a full street tag (below) uses
            // boost 4, so a word tagged as a street weighs more than one that is only a street
            // type.
            if (term.isStreetType) {
                q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "STREET");
                q.setBoost(2);
                bqStreetOrBrand.add(q, Occur.SHOULD);
            }
            if (term.isCity()) {
                bqLocation.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "CITY"), Occur.SHOULD);
            }
            if (term.isState()) {
                // Expands a state term to the English alias names of each state it normalizes to,
                // each as an optional STATE match, and also keeps the raw term. That way an
                // abbreviation or a full name in the place document can still match.
                List<State> states = StateTypeIdentifier.getNormalizeStates(term.getTerm());
                if (CollectionUtils.isNotEmpty(states)) {
                    List<String> strs = new ArrayList<>();
                    for (State s : states) {
                        List<StateRootAliasContainer> all = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository().getStateAliasContainer(s.getCountry().getIso3Name(), "ENG", s.getName());
                        if (all != null) {
                            for (StateRootAliasContainer sc : all) {
                                if (StringUtils.isNotEmpty(sc.getAliasName()))
                                    strs.add(sc.getAliasName());
                            }
                        }
                    }
                    for (String str : strs) {
                        bqLocation.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(str, "STATE"), Occur.SHOULD);
                    }
                }
                bqLocation.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "STATE"), Occur.SHOULD);
            }
            if (term.isCounty()) {
                bqLocation.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "COUNTY"), Occur.SHOULD);
            }

            if (term.isLocality()) {
                bqLocation.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "BUILD_UP"), Occur.SHOULD);
            }

            if (term.isZip()) {
                bqLocation.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "POSTALCODE"), Occur.SHOULD);
            }

            if (term.isStreet) {
                q = POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "STREET");
                q.setBoost(4);
                bqStreetOrBrand.add(q, Occur.SHOULD);
            }

            if (term.isBrand) {
                bqStreetOrBrand.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "NAME_WORDGRAM_EXACT"), Occur.SHOULD);
            }

            BooleanQuery bq = new BooleanQuery();
            // A location clause counts toward localityQueries only for terms that are neither
            // direction nor street type; without one such term the method returns null below.
            if (bqLocation.clauses().size() > 0) {
                bq.add(bqLocation, Occur.SHOULD);
                if (!term.isDirection && !term.isStreetType)
                    localityQueries.add(bqLocation);
            }

            if (bqStreetOrBrand.clauses().size() > 0) {
                bq.add(bqStreetOrBrand, Occur.SHOULD);
                streetOrBrandQueries.add(bqStreetOrBrand);
            }
            // Terms with no role add no clause, so untagged words do not restrict the final
            // search.
            if (bq.clauses().size() > 0) {
                termQueries.add(bq);
            }

            if (term.isDoor) {
                doorQueries.add(POISearcher.getSchemaPlaceQueryBuilder().getExactMatchQuery(term.getTerm(), "DOOR"));
            }
        }

        if (localityQueries.size() == 0)
            return null;

        // Each term's combined query is required, while door numbers and the proximity clause
        // around geoCode are optional and only affect ranking.
        BooleanQuery bq = new BooleanQuery();

        for (Query q : termQueries) {
            bq.add(q, Occur.MUST);
        }

        for (Query q : doorQueries) {
            bq.add(q, Occur.SHOULD);
        }
        bq.add(SuggestionQueryHelper.buildNearbyPoiGeoQuery(geoCode, 3), Occur.SHOULD);

        // Only the single best document is requested and inspected.
        Set<String> matchedDocIds = placeSearcher.retrieveDocIds(bq, 1);

        if (!matchedDocIds.isEmpty()) {
            MatchedTermTopScoreDocCollector collector = new MatchedTermTopScoreDocCollector(1, true, matchedDocIds);

            Map<String, Document> docs = placeSearcher.retrieveDocs(bq, collector);

            // Returns on the first entry, so one document alone decides the result; a country
            // mismatch rejects verification instead of trying another document.
            for (Map.Entry<String, Document> e : docs.entrySet()) {
                Document doc = e.getValue();
                String countryCode = doc.get("COUNTRY");
                if (countryCode == null)
                    return null;
                if (KnowledgeUtil.getInstance().parseACCountry(countryCode) != country) {
                    return null;
                }

                LinkedHashSet<String> terms = collector.getDocToWhatTermMatched().get(e.getKey());
                Map<String, List<String>> termRoleInAdmin = new HashMap<>();
                // Same "role:term" parsing as in verifyTagsByAdmin, but the roles here are place
                // field names handled by setPlaceRole.
                for (String term : terms) {
                    int s = term.indexOf(":");
                    String role = term.substring(0, s);
                    String theTerm = term.substring(s + 1);
                    List<String> roles = termRoleInAdmin.get(theTerm);
                    if (roles == null) {
                        roles = new ArrayList<>();
                        termRoleInAdmin.put(theTerm, roles);
                    }

                    roles.add(role);
                }

                ArrayList<ExtendSearchTerm> ret = new ArrayList<>();
                for (ExtendSearchTerm sPlace : roleTerms) {
                    List<String> roles = termRoleInAdmin.get(sPlace.term);
                    ExtendSearchTerm n = new ExtendSearchTerm(sPlace.getTerm(), sPlace.position, sPlace.gram, sPlace.start, sPlace.end);
                    ret.add(n);
                    if (roles != null) {
                        for (String role : roles) {
                            setPlaceRole(n, role);
                        }
                    }

                    // Brand and street terms get their raw input text back, because the index
                    // match was made on the token form.
                    if (n.isBrand || n.isStreet) {
                        n.setTerm(sPlace.getOriginalTerm());
                    }
                }

                ExtendSearchTermCandidate extendSearchTermCandidate = new ExtendSearchTermCandidate(ret);
                // The verified country list holds just the matched document's country.
                extendSearchTermCandidate.verifiedCountryList = Arrays.asList(KnowledgeUtil.getInstance().parseACCountry(countryCode));
                return extendSearchTermCandidate;
            }
        }

        return null;
    }

    /**
     * Looks for admin city names close to fuzzy-flagged terms and records the best one on the term
     * as spellCheckTerm with its similarity; nothing is returned. City and state terms add
     * optional exact clauses, all fuzzy clauses form one required group, and results are limited
     * to city-type documents. With no fuzzy term the required group is an empty BooleanQuery,
     * which matches no document, so no term changes.
     */
    public void verifySpellCheckTagsByFuzzyQuery(List<ExtendSearchTerm> roleTerms, GeoCode geoCode) throws IOException {
        TopDocs tops = null;

        BooleanQuery bq = new BooleanQuery();

        List<String> expect = new ArrayList<>();

        Map<String, ExtendSearchTerm> fuzzyTerms = new HashMap<>();
        BooleanQuery bqFuzzy = new BooleanQuery();
        for (ExtendSearchTerm roleTerm : roleTerms) {

            if (roleTerm.isCity()) {
                Term term = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", roleTerm.getTerm());
                // Exact term strings are remembered so that later matches equal to them are
                // skipped as hits rather than taken as corrections.
                expect.add(Term.toString(term.bytes()));
                bq.add(new TermQuery(term), Occur.SHOULD);
            }
            if (roleTerm.isState()) {
                Term term = SearchTermRoleIdentifier.getAdminTerm("state_gram_exact", roleTerm.getTerm());
                expect.add(Term.toString(term.bytes()));
                bq.add(new TermQuery(term), Occur.SHOULD);
            }

            if (roleTerm.tryFuzzy) {

                // Terms of 7 or more characters also get a 2-edit query beside the 1-edit one, for
                // example "springfeld" (10 characters) gets both while "bostn" (5) gets only the
                // 1-edit query. Both queries use prefix length 1 and at most 10 expansions, and
                // the last FuzzyQuery argument takes the truncates value.
                int maxEdits = 1;
                boolean truncates = true;

                if (roleTerm.getTerm().length() >= 7) {
                    maxEdits = 2;
                    truncates = false;
                }
                Term term = SearchTermRoleIdentifier.getAdminTerm("city_gram_exact", roleTerm.getTerm());

                FuzzyQuery fq1 = new FuzzyQuery(term, 1, 1, 10, truncates);

                if (maxEdits > 1) {
                    FuzzyQuery fq2 = new FuzzyQuery(term, maxEdits, 1, 10, truncates);
                    bqFuzzy.add(fq2, Occur.SHOULD);
                }
                // The map key is the admin term text from getAdminTerm, and it is also what edit
                // distances are measured against.
                fuzzyTerms.put(Term.toString(term.bytes()), roleTerm);

                bqFuzzy.add(fq1, Occur.SHOULD);

            }
        }

        bq.add(bqFuzzy, Occur.MUST);
        bq.add(TaggingVerifyHelper.getAdminTypeQuery(cityTypeList), Occur.MUST);

        tops = adminSearcher.search(bq, 1);

        if (tops.totalHits > 0) {
            List<Integer> matchedDocIds = new ArrayList<>();
            for (ScoreDoc doc : tops.scoreDocs) {
                matchedDocIds.add(doc.doc);
            }

            MatchedTermTopScoreDocCollector collector = new MatchedTermTopScoreDocCollector(1, true, matchedDocIds);

            adminSearcher.search(bq, collector);

            for (ScoreDoc sd : tops.scoreDocs) {

                LinkedHashSet<String> terms = collector.getDocToWhatTermMatched().get(Integer.toString(sd.doc));

                for (String term : terms) {
                    // Drops the "field:" prefix to get the matched term text.
                    String t = term.substring(term.indexOf(":") + 1);

                    if (expect.contains(t))
                        continue;

                    // If the first token of the matched text equals a fuzzy input term, ignoring
                    // case, the match is the input itself and not a correction.
                    List<Token> tokens = AdminCandidateGenerateHelper.getTokens(t, null);
                    boolean hasMatch = false;
                    for (String s : fuzzyTerms.keySet()) {
                        if (s.equalsIgnoreCase(tokens.get(0).term)) {
                            hasMatch = true;
                            break;
                        }
                    }
                    if (hasMatch)
                        continue;

                    // With one fuzzy term the match is compared to it directly, for example a
                    // score of 0.9 sets the correction while 0.8 leaves it unset. A later matched
                    // term can overwrite an earlier correction on the same fuzzy term.
                    if (fuzzyTerms.size() == 1) {
                        CustomizedEditDistance ed = new CustomizedEditDistance();
                        float distance = ed.getDistance(fuzzyTerms.keySet().iterator().next(), t);
                        if (distance > FUZZY_DISTANCE) {
                            Map.Entry<String, ExtendSearchTerm> e = fuzzyTerms.entrySet().iterator().next();
                            e.getValue().spellCheckTerm = t;
                            e.getValue().similarity = distance;
                        }
                    } else {
                        // pick the fuzzy term closest to the matched term
                        float max = 0f;
                        // Strict comparison keeps the first best key in HashMap iteration order
                        // when scores tie; maxStr stays null only when no score beats 0, and then
                        // the threshold check below fails.
                        String maxStr = null;
                        for (String s : fuzzyTerms.keySet()) {
                            float distance = new CustomizedEditDistance().getDistance(s, t);
                            if (distance > max) {
                                max = distance;
                                maxStr = s;
                            }
                        }
                        if (max > FUZZY_DISTANCE) {
                            fuzzyTerms.get(maxStr).spellCheckTerm = t;
                            fuzzyTerms.get(maxStr).similarity = max;
                        }
                    }
                }
            }
        }
    }

    /**
     * Candidates from the exact contextual checker go through the pattern filter; an empty list is
     * returned when the checker yields none.
     */
    public Collection<ExtendSearchTermCandidate> generateContextualSpellCheckCandidate(
            List<ExtendSearchTerm> extendSearchTerms, GeoCode geoCode, ACCountry nearbyCountry) throws IOException {
        Collection<ExtendSearchTermCandidate> extendSearchTermCandidates = adminContextualSpellChecker.contextualSpellCheck(extendSearchTerms, geoCode, nearbyCountry);

        if (CollectionUtils.isNotEmpty(extendSearchTermCandidates)) {
            return validateContextualSpellCheckCandidate(extendSearchTermCandidates, nearbyCountry);
        }

        return Collections.emptyList();
    }

    /**
     * Same flow as generateContextualSpellCheckCandidate, but with the fuzzy contextual checker.
     */
    public Collection<ExtendSearchTermCandidate> generateContextualFuzzySpellCheckCandidate(
            List<ExtendSearchTerm> extendSearchTerms, GeoCode geoCode, ACCountry nearbyCountry) throws IOException {
        Collection<ExtendSearchTermCandidate> extendSearchTermCandidates = adminContextualFuzzySpellChecker.contextualSpellCheck(extendSearchTerms, geoCode, nearbyCountry);

        if (CollectionUtils.isNotEmpty(extendSearchTermCandidates)) {
            return validateContextualSpellCheckCandidate(extendSearchTermCandidates, nearbyCountry);
        }

        return Collections.emptyList();
    }

    /**
     * The pattern is checked on a merged copy of each candidate's terms, but the unmerged
     * candidate is the one kept; input order is preserved.
     */
    public Collection<ExtendSearchTermCandidate> validateContextualSpellCheckCandidate(Collection<ExtendSearchTermCandidate> queryCandidates, ACCountry country) {
        Collection<ExtendSearchTermCandidate> refinedCandidates = new LinkedList<>();
        for (ExtendSearchTermCandidate candidate : queryCandidates) {
            List<SearchTerm> mergedQueryCandidate =
                    mergeAdminRole(candidate.getSearchTermList());
            if(isAdminUnknownValidPattern(mergedQueryCandidate, true))
                refinedCandidates.add(candidate);
        }

        return refinedCandidates;
    }

    /**
     * With mustAdminAtLast, scans from the end: the last term must have a role, and any
     * role-bearing term that appears before an unknown term fails. For example [unknown, unknown,
     * admin] passes, while [admin, unknown, admin] and [admin, unknown] fail. When mustAdminAtLast
     * is false, or the list is empty, the result is true.
     */
    public boolean isAdminUnknownValidPattern(List<SearchTerm> field, boolean mustAdminAtLast) {
        int lastAdminIndex = -1;
        int unknownIndex = -1;

        if (mustAdminAtLast) {
            for (int i = field.size() - 1; i >= 0; i--) {
                SearchTerm e = field.get(i);
                // An unknown term seen before any admin term, counting from the end, means the
                // sequence does not end in an admin term.
                if (!e.hasRole()) {

                    if (lastAdminIndex == -1) {
                        return false;
                    }

                    unknownIndex = i;
                } else {
                    lastAdminIndex = i;
                    if (unknownIndex != -1)
                        return false;
                }
            }
        }

        return true;
    }
}
