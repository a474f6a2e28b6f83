/*
 * Gives fixed place phrases their address roles directly instead of leaving them to normal
 * tagging. A static initializer fills per-country maps from lowercase phrase to a template
 * SearchTerm that carries the intended roles and normalized values. It also fills small word sets
 * for top cities, top states, invalid short states and French follow-on cities.
 * isTaggingByException looks up the term's text in the maps the country allows, copies the roles
 * of the first matching template onto the term and returns true. France is handled by rules
 * instead of a map, and map lookups are exact against lowercase keys.
 */
package com.fenvovel.query.knowledge.address.exception;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TaggingException {
    /**
     * These maps are filled in the static initializer and not changed afterwards; every key in a
     * phrase group points to one shared template instance.
     */
    private static Map<String, SearchTerm> TAGGING_EXCEPTION_MX;

    private static Map<String, SearchTerm> TAGGING_EXCEPTION_DE;

    private static Map<String, SearchTerm> TAGGING_EXCEPTION_GB;

    private static Map<String, SearchTerm> TAGGING_EXCEPTION_CA;

    private static Map<String, SearchTerm> TAGGING_EXCEPTION_US;


    /**
     * Cities that, when they follow a short number, mark that number as an arrondissement; entries
     * are lowercase because the next token is lowercased before the lookup.
     */
    private static Set<String> frenchFollowingLocalityCitySet = new HashSet<>(Arrays.asList("paris"));
    private static Set<String> topCitySet = new HashSet<>();
    private static Set<String> invalidShortStateSet = new HashSet<>();
    /**
     * The whole term must match: "15e" and "3e arrondissement" match, while "15E" and "15eme" do
     * not.
     */
    private static Pattern frenchLocalityPattern = Pattern.compile("(\\d{1,2}e)|(\\d{1,2}e (arr[^\\s]*))");
    private static Set<String> topStateSet = new HashSet<>();

    static {
        topCitySet.addAll(Arrays.asList("washington", "ciudad de méxico", "mexico city", "méxico city", "andorra"));

        topStateSet.addAll(Arrays.asList("df"));

        invalidShortStateSet.addAll(Arrays.asList("north", "new", "west", "south"));

        TAGGING_EXCEPTION_MX = new HashMap<>();
        TAGGING_EXCEPTION_DE = new HashMap<>();
        TAGGING_EXCEPTION_GB = new HashMap<>();
        TAGGING_EXCEPTION_CA = new HashMap<>();
        TAGGING_EXCEPTION_US = new HashMap<>();

        // Each district spelling, each Mexico City name and each "<mexico name> <district name>"
        // pair become keys for the same state term, giving 6 + 8 + 48 = 62 entries before the two
        // removals.
        String[] distriFedArr = new String[]{"d f", "df", "d.f.", "federal district", "distrito federal", "dif"};
        String[] mexicoArr = new String[]{"mexico city", "méxico", "mexico", "méxico city", "ciudad de méxico", "ciudad de mexico", "cd de mexico", "cd de méxico"};
        List<String> dfList = new ArrayList<>();
        for (String item : distriFedArr)
            dfList.add(item);
        for (String item : mexicoArr)
            dfList.add(item);
        for (String mexico : mexicoArr) {
            for (String df : distriFedArr) {
                dfList.add(mexico + " " + df);
            }
        }

        // "mexico" and "méxico" get their own roles below

        dfList.remove("mexico");
        // List.remove(Object) deletes only the first occurrence, and joined phrases such as
        // "mexico df" are different strings, so 60 keys remain for stateDF.
        dfList.remove("méxico");
        // state 'df' for Mexico
        SearchTerm stateDF = new SearchTerm("df", 0, 1);
        stateDF.setState(true);
        stateDF.addNormalizedState("df");

        // Example: "cd de mexico d.f." maps to stateDF, which is normalized to state "df".
        for (String df : dfList)
            TAGGING_EXCEPTION_MX.put(df, stateDF);

        // mexico/méxico
        SearchTerm stateMexico = new SearchTerm("mexico", 0, 1);
        // The bare name is ambiguous, so one template carries a state role with three normalized
        // values, plus locality and country roles.
        stateMexico.setState(true);
        stateMexico.addNormalizedState("emex");
        stateMexico.addNormalizedState("edomex");
        stateMexico.addNormalizedState("df");
        stateMexico.setLocality(true);
        stateMexico.setCountry(true);
        stateMexico.setNormalizedCountry(ACCountry.MEXICO);

        String[] mx_tmp = new String[]{"mexico", "méxico"};
        for (String mx : mx_tmp)
            TAGGING_EXCEPTION_MX.put(mx, stateMexico);

        // In each entry here the third constructor argument equals the phrase's word count: seven
        // here, three for "state of mexico".
        SearchTerm pyas = new SearchTerm("pyas de rosarito secc jard del sol", 0, 7);
        pyas.setLocality(true);

        String[] pyas_tmp = new String[]{"pyas de rosarito secc jard del sol"};
        for (String mx : pyas_tmp)
            TAGGING_EXCEPTION_MX.put(mx, pyas);

        SearchTerm st_mexico = new SearchTerm("state of mexico", 0, 3);
        st_mexico.setState(true);
        st_mexico.addNormalizedState("mexico");

        String[] st_mx_tmp = new String[]{"state of mexico"};
        for (String mx : st_mx_tmp)
            TAGGING_EXCEPTION_MX.put(mx, st_mexico);


        // The umlaut and plain spellings both map to one term tagged as city and locality.
        String[] muelheim = {"mülheim","mulheim"};
        SearchTerm muelheimST = new SearchTerm("mülheim", 0, 1);
        muelheimST.setCity(true);
        muelheimST.setLocality(true);
        for(String item:muelheim){
            TAGGING_EXCEPTION_DE.put(item,muelheimST);
        }

        // GB
        String[] yorKSH = {"yorkshire"};
        // The bare county name is not resolved to one county; it gets three normalized county
        // names.
        SearchTerm yorkshireST = new SearchTerm("yorkshire", 0, 1);
        yorkshireST.setCounty(true);
        yorkshireST.addNormalizedCounty("north yorkshire");
        yorkshireST.addNormalizedCounty("south yorkshire");
        yorkshireST.addNormalizedCounty("west yorkshire");

        for (String ysksh : yorKSH)
            TAGGING_EXCEPTION_GB.put(ysksh, yorkshireST);

        // Short codes resolve to a term whose text is the full island name, tagged as county and
        // city with matching normalized values.
        String[] gg = {"gg", "ggy"};
        SearchTerm ggST = new SearchTerm("guernsey", 0, 1);
        ggST.setCounty(true);
        ggST.setCity(true);
        ggST.addNormalizedCounty("guernsey");
        ggST.addNormalizedCity("guernsey");

        for (String ggTemp : gg)
            TAGGING_EXCEPTION_GB.put(ggTemp, ggST);

        // Same shape as the guernsey entry, for the jersey codes.
        String[] je = {"je", "jey"};
        SearchTerm jeST = new SearchTerm("jersey", 0, 1);
        jeST.setCounty(true);
        jeST.setCity(true);
        jeST.addNormalizedCounty("jersey");
        jeST.addNormalizedCity("jersey");

        for (String item : je)
            TAGGING_EXCEPTION_GB.put(item, jeST);


        // CA
        String[] tmp_CA = new String[]{"yukon territory yt"};
        // The full phrase, trailing code included, is one three-word state term normalized to
        // "yt".
        SearchTerm CA_ST = new SearchTerm("yukon territory yt", 0, 3);
        CA_ST.setState(true);
        CA_ST.addNormalizedState("yt");

        for (String ca : tmp_CA)
            TAGGING_EXCEPTION_CA.put(ca, CA_ST);

        // US

        String[] wash = {"washington dc"};
        // The template sets only the unknown role for this phrase.
        SearchTerm washST = new SearchTerm("washington dc", 0, 2);
        washST.setUnknown(true);

        for (String item : wash)
            TAGGING_EXCEPTION_US.put(item, washST);


        // The two-word form becomes a state normalized to "usvi"; it is found for US and Virgin
        // Islands queries and when no country is known.
        String[] usvi = {"us vi"};
        SearchTerm usviST = new SearchTerm("us vi", 0, 2);
        usviST.setState(true);
        usviST.addNormalizedState("usvi");

        for (String item : usvi)
            TAGGING_EXCEPTION_US.put(item, usviST);

    }

    /**
     * The input is lowercased before the membership test, so word must not be null.
     */
    public static boolean isInValidState(String word) {
        return invalidShortStateSet.contains(word.toLowerCase());
    }

    /**
     * Example: "Mexico City" is lowercased and found, so it returns true.
     */
    public static boolean isTopCity(String word) {
        return topCitySet.contains(word.toLowerCase());
    }

    /**
     * Only "df" is listed, so "DF" returns true and any other word returns false.
     */
    public static boolean isTopState(String word) {
        return topStateSet.contains(word.toLowerCase());
    }

    /**
     * Tables are checked in a fixed order and the first hit wins. With a null country, a phrase
     * goes to Mexico first, then Canada, US and GB, and France is skipped. On false the term is
     * left unchanged.
     */
    public static boolean isTaggingByException(SearchTerm term, ACCountry country,
            ExtendAdminCandidateGenerator.TermContext context) {
        SearchTerm taggingST = null;
        if (country == null || ACCountry.MEXICO.equals(country)) {
            taggingST = TAGGING_EXCEPTION_MX.get(term.getTerm());
            if (taggingST != null) {
                term.copyRole(taggingST);
                return true;
            }
        }
        if (ACCountry.FRANCE == country) {
            // The country name is matched ignoring case, unlike the map lookups, and sets only the
            // country role.
            if(term.getTerm().equalsIgnoreCase("france")){
                term.setCountry(true);
                return true;
            }
            // An arrondissement becomes a locality marked as knowledge-ensured; for example, "15e"
            // with country FRANCE.
            if (isFrenchArrondissement(term, context)) {
                term.setLocality(true);
                term.setKnowledgeEnsured(true);
                return true;
            }
        }

        if (country == null || ACCountry.CANADA.equals(country)) {
            taggingST = TAGGING_EXCEPTION_CA.get(term.getTerm());
            if (taggingST != null) {
                term.copyRole(taggingST);
                return true;
            }
        }
        // Virgin Islands queries share the US table, which holds the "us vi" entry.
        if (country == null || ACCountry.US.equals(country) || ACCountry.VIRGINISLANDS.equals(country)) {
            taggingST = TAGGING_EXCEPTION_US.get(term.getTerm());
            if (taggingST != null) {
                term.copyRole(taggingST);
                return true;
            }
        }

        if (country == null || ACCountry.GB.equals(country)) {
            taggingST = TAGGING_EXCEPTION_GB.get(term.getTerm());
            if (taggingST != null) {
                term.copyRole(taggingST);
                return true;
            }
        }
        return false;
    }

    /**
     * A term passes by either of two tests: a context rule for a one- or two-digit number followed
     * by a listed city, or a full match of the arrondissement pattern. The pattern test still runs
     * when context is null.
     */
    public static boolean isFrenchArrondissement(SearchTerm st, ExtendAdminCandidateGenerator.TermContext context) {
        if (context != null) {
            Token next = null;
            // st.getPosition() serves as an index into context.tokens; the bound check leaves next
            // null for the last token instead of reading past the list.
            if (st.getPosition() + 1 < context.tokens.size()) {
                next = context.tokens.get(st.getPosition() + 1);
            }
            // Example: "15" followed by "Paris", with context.fromEnd set, returns true; "123"
            // fails the length test and falls through to the pattern.
            if (st.getTerm().length() <= 2 && StringUtils.isNumeric(st.getTerm()) && context.fromEnd
                    && next != null && next.term != null && frenchFollowingLocalityCitySet.contains(next.term.toLowerCase())) {
                return true;
            }
        }
        if (frenchLocalityPattern.matcher(st.getTerm()).matches())
            return true;
        return false;
    }
}
