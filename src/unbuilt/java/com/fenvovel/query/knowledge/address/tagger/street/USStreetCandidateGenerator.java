/*
 * Lists every way to tag the words of a street query as street prefix, street suffix, direction or
 * street name, using a depth-first recursion over the word array. At each position it tries spans
 * of four, three, two and one words and branches on each tag type the span could take. A span is
 * accepted as a prefix, suffix or direction only when it equals an alias in the matching list from
 * the superclass, while a street name is always accepted. When a path reaches the end of the
 * query, its tags are post-processed and added to candidateList unless an equal candidate is
 * already there.
 */
package com.fenvovel.query.knowledge.address.tagger.street;

import com.fenvovel.query.knowledge.address.tagger.KnowledgeTag;
import com.fenvovel.query.knowledge.address.tagger.KnowledgeTagResult;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class USStreetCandidateGenerator extends AbstractStreetCandidateGenerator {

    // ----------------------------------- CONSTRUCTORS -----------------------------------

    public USStreetCandidateGenerator(KnowledgeRepository repo) {
        super(repo);

        // Tag-sequence signatures, longest first, written with the same letters that
        // USStreetTagger switches on (D direction, P prefix type, N name, S suffix type).
        streetPatternRank = Arrays.asList(new String[] { "DPND", "DNSD", "DNDS",
                "DPN", "PND", "NSD", "DNS", "PNS", "DND", "NDS", "PN", "ND", "NS", "DN", "N" });
    }

    // ----------------------------------- PUBLIC METHODS -----------------------------------
    @Override
    protected void tag(String query) {
        // Break the apostrophe
        query = query.replaceAll("'", "' ");
        // After the apostrophe split, the lowercased text is cut on runs of whitespace, commas and
        // hyphens; for example "O'Neil St-N" becomes ["o'", "neil", "st", "n"].
        String queryArr[] = query.toLowerCase().split("[\\s\\,\\-]+");
        generateCandidates(queryArr, 0, null);
    }

    // ----------------------------------- PRIVATE METHODS -----------------------------------

    private void generateCandidates(String[] queryArr, int i, KnowledgeTagResult candidate) {
        // Position 0 is the root call, where the caller passes null, so an empty result is created
        // here.
        if (i == 0)
        {
            List<KnowledgeTag> tagList = new ArrayList<KnowledgeTag>();
            candidate = new KnowledgeTagResult(tagList);
        }

        // Base case: every word has been tagged on this path.
        if (i == queryArr.length)
        {
            // keepOneStreet runs before the merge so that suffixes demoted to names can join
            // neighbouring names; for example [N main, S st, S rd] becomes [N main, N st, S rd]
            // and then [N "main st", S rd].
            KnowledgeTagResult mergedCandidate = mergeConsequent(keepOneStreet(candidate));
            // Different paths can yield the same merged result, and such a result is kept only
            // once.
            if (!candidateList.contains(mergedCandidate))
                candidateList.add(mergedCandidate);
            return;
        }

        // additional counts the extra words, so 3 means a four-word span; wider spans are explored
        // first, and this order decides the order of candidateList.
        attemptTaggingNGram(candidate, queryArr, i, 3);
        attemptTaggingNGram(candidate, queryArr, i, 2);
        attemptTaggingNGram(candidate, queryArr, i, 1);
        attemptTaggingNGram(candidate, queryArr, i, 0);
    }

    private void attemptTaggingNGram(KnowledgeTagResult candidate, String[] queryArr, int i, int additional) {

        // if the additions to i go over the array limit then return.
        if ((i + additional) >= queryArr.length) return;

        // creating a token from the queryArr.
        StringBuilder builder = new StringBuilder();
        for (int j = i; j <= (i + additional); j++) {
            builder.append(queryArr[j] + " ");
        }
        String token = builder.toString().trim();

        // tagging the token as street suffix or prefix, direction and street name
        boolean hasStreetName = hasTag(candidate, TokenType.STREET_NAME);
        // Once a street name is on this path, the span may be a suffix; before that, it may only
        // be a prefix.
        if (hasStreetName) {
            attemptTagging(token, streetSuffix, TokenType.STREET_SUFFIX, candidate, queryArr, (i + additional));
        } else {
            attemptTagging(token, streetPrefix, TokenType.STREET_PREFIX, candidate, queryArr, (i + additional));
        }
        attemptTagging(token, direction, TokenType.DIRECTION, candidate, queryArr, (i + additional));
        // Every span also branches as a street name, so at least one path from every position
        // reaches the end, and the number of paths grows quickly with query length.
        attemptTagging(token, null, TokenType.STREET_NAME, candidate, queryArr, (i + additional));

    }

    private boolean attemptTagging(String token, List<RootAliasContainer> racList, TokenType tag,
            KnowledgeTagResult candidate, String[] queryArr, int i) {
        // Each branch adds its tag to a new KnowledgeTagResult built from the candidate, not to
        // the candidate itself.
        KnowledgeTagResult newCandidate = new KnowledgeTagResult(candidate);
        if (TokenType.STREET_NAME.equals(tag))
        {
            newCandidate.getResult().add(new KnowledgeTag(token, tag));
            // The index passed in is already i + additional, so recursion resumes at the word
            // after the span.
            generateCandidates(queryArr, i + 1, newCandidate); // i + 1
            return true;
        }
        // racList is null when the token type doesn't have a root list.
        if (racList == null) return false;
        boolean result = false;
        // A match is case-insensitive against every alias of every container; the token itself is
        // returned on a match, and null otherwise.
        String root = getRootName(token, racList);
        if (root != null)
        {
            newCandidate.getResult().add(new KnowledgeTag(token, tag));
            generateCandidates(queryArr, i + 1, newCandidate); // i + 1
            result = true;
        }
        return result;
    }

    private String getRootName(String candidate, List<RootAliasContainer> racList) {
        Iterator<RootAliasContainer> racItr = racList.iterator();
        RootAliasContainer rac = null;
        while (racItr.hasNext())
        {
            rac = racItr.next();
            List<Alias> aliasList = rac.getAliasList();
            Iterator<Alias> aliasItr = aliasList.iterator();
            Alias alias = null;
            while (aliasItr.hasNext())
            {
                alias = aliasItr.next();
                if (candidate.equalsIgnoreCase(alias.getAliasName()))
                {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Joins runs of adjacent tags of the same type into one tag with space-separated tokens, e.g.
     * [D n, N oak, N park] gives [D n, N "oak park"]; because previous is always the last list
     * entry, runs of three or more chain together.
     */
    private KnowledgeTagResult mergeConsequent(KnowledgeTagResult candidate) {
        if (candidate == null || candidate.getResult() == null) return candidate;

        LinkedList<KnowledgeTag> newList = new LinkedList<KnowledgeTag>();
        KnowledgeTag previousKnowledgeTag = null;
        Iterator<KnowledgeTag> itr = candidate.getResult().iterator();

        while (itr.hasNext()) {
            KnowledgeTag knowledgeTag = itr.next();
            if (previousKnowledgeTag == null) {
                newList.add(knowledgeTag);
            } else {
                if (knowledgeTag.getTokenType() == previousKnowledgeTag.getTokenType()) {
                    newList.remove(previousKnowledgeTag);
                    newList.add(new KnowledgeTag(previousKnowledgeTag.getToken() + " " + knowledgeTag.getToken(),
                            knowledgeTag.getTokenType()));
                } else {
                    newList.add(knowledgeTag);
                }
            }
            previousKnowledgeTag = newList.getLast();
        }

        return new KnowledgeTagResult(newList);
    }

    /**
     * Returns true if any tag on the path has the given type; a null candidate or result list
     * counts as having none.
     */
    private boolean hasTag(KnowledgeTagResult candidate, TokenType tag) {
        if (candidate == null || candidate.getResult() == null) return false;

        Iterator<KnowledgeTag> itr = candidate.getResult().iterator();
        while (itr.hasNext()) {
            if (itr.next().getTokenType() == tag) return true;
        }

        return false;
    }

    /**
     * Walks from the end; after the last STREET_SUFFIX is found, every earlier suffix is retagged
     * as STREET_NAME. The tag objects are changed in place and the same candidate is returned.
     */
    private KnowledgeTagResult keepOneStreet(KnowledgeTagResult candidate) {
        ListIterator<KnowledgeTag> itr = candidate.getResult().listIterator(candidate.getResult().size());
        boolean isStreetSuffixPresent = false;

        while (itr.hasPrevious()) {
            KnowledgeTag tag = itr.previous();

            if (isStreetSuffixPresent) {
                if (tag.getTokenType() == TokenType.STREET_SUFFIX) {
                    tag.setTokenType(TokenType.STREET_NAME);
                }
            } else {
                if (tag.getTokenType() == TokenType.STREET_SUFFIX) isStreetSuffixPresent = true;
            }
        }
        return candidate;
    }

}
