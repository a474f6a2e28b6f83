package com.fenvovel.search.knowledge.admin.tag.tagger.internal;

import com.fenvovel.search.knowledge.admin.tag.AdminTag;
import com.fenvovel.search.knowledge.admin.tag.AdminTagType;
import com.fenvovel.search.knowledge.admin.tag.AdminToken;
import com.fenvovel.search.knowledge.admin.tag.TagPosition;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract Internal Tagger. These classes are kind of the utility classes
 * which contribute to the final tagging. These cannot be directly instantiated.
 *
 */
public abstract class AbstractInternalTagger {

    protected List<AdminTag> adminTagList;
    protected List<AdminToken> tokenList;
    protected int ngram;
    protected TagPosition position;
    protected AdminTagType tagType;
    protected Set<String> aliasSet;

    /*
     * Constructor which populates AdminTag and token list which are used to
     * insert the identified tags & token text. position tells us where in the
     * token list the tagging is attempted. tagType is the type/category of the
     * result. racList is the total super-set which will we use to implement
     * tagging.
     */
    public AbstractInternalTagger(List<AdminTag> adminTagList,
	    List<AdminToken> tokenList, int ngram, TagPosition position,
	    AdminTagType tagType, List<RootAliasContainer> racList) {

	// Both lists are held by reference and changed in place. Each tagged token is added to
	// adminTagList, and all modes except ALL also remove it from tokenList.
	this.adminTagList = adminTagList;
	this.tokenList = tokenList;
	this.ngram = ngram;
	this.position = position;
	this.tagType = tagType;
	// The alias set is built once, here. A null racList gives an empty set, so no alias-based mode
	// can match.
	this.aliasSet = populateSet(racList);
    }

    /*
     * Performs tag based on the processing logic as defined in child classes
     */
    public void tag() {
	// Only one branch runs because position holds a single value; a null position tags nothing.
	if (TagPosition.START == position) {
	    tagPrefix();
	}
	if (TagPosition.END == position) {
	    tagSuffix();
	}
	if (TagPosition.ANY == position) {
	    tagAny();
	}
	if (TagPosition.ALL == position) {
	    tagAll();
	}
    }

    /*
     * Self Descriptive : Tag all the elements in the given group to specified
     * AdminTag Type
     */
    private void tagAll() {
	// Ignores the alias set and ngram. Tokens are tagged but stay in tokenList.
	for (AdminToken token : tokenList) {
	    adminTagList.add(new AdminTag(token, tagType));
	}
    }

    /*
     * Self Descriptive : Try to perform N-gram prefix. For Example:
     * "new hampshire chicago" -> if there is an entry for the tag type
     * state in the aliasList with exact spelling "new hampshire" then this gets
     * tagged. If it doesn't match then a shorter prefix is tried.
     */
    public void tagPrefix() {
	// Any ngram above 3 is capped at 3. The longest window is tried first and the first hit stops
	// the search; an ngram below 1 tags nothing. For "new hampshire chicago" with alias "new
	// hampshire", the 3-gram fails, the 2-gram matches, and "chicago" is left.
	if (ngram >= 3) {
	    if (tagPrefix(3) == false) {
		if (tagPrefix(2) == false) {
		    tagPrefix(1);
		}
	    }
	}
	if (ngram == 2) {
	    if (tagPrefix(2) == false) {
		tagPrefix(1);
	    }
	}
	if (ngram == 1) {
	    tagPrefix(1);
	}
    }

    /*
     * Self Descriptive : Try to perform N-gram suffix. For Example:
     * "New York CA" -> if there is an entry for the tag type state in the
     * aliasList with exact spelling "ca" then this gets tagged.
     */
    public void tagSuffix() {
	if (ngram >= 3) {
	    if (tagSuffix(3) == false) {
		if (tagSuffix(2) == false) {
		    tagSuffix(1);
		}
	    }
	}

	if (ngram == 2) {
	    if (tagSuffix(2) == false) {
		tagSuffix(1);
	    }
	}
	if (ngram == 1) {
	    tagSuffix(1);
	}
    }

    /*
     * Self Descriptive : Try to perform N-gram processing at any position.
     * tries with the longest and then goes for shorter.
     */
    public void tagAny() {
	if (ngram >= 3) {
	    if (tagAny(3) == false) {
		if (tagAny(2) == false) {
		    tagAny(1);
		}
	    }
	}
	if (ngram == 2) {
	    if (tagAny(2) == false) {
		tagAny(1);
	    }
	}
	if (ngram == 1) {
	    tagAny(1);
	}
    }

    /*
     * Performs the actual tagging at any position.
     */
    private boolean tagAny(int ngram) {
	String query = "";
	boolean tagged = false;
	// The bound is re-read on each pass, so it shrinks as matches are removed. Four tokens with
	// ngram 2 give windows at 0, 1 and 2, and every matching window is tagged, not only the first.
	for (int i = 0; i < tokenList.size() - ngram + 1; i++) {
	    query = "";
	    // Tokens are joined with single spaces to line up with the normalized alias form.
	    for (int j = i; j < i + ngram; j++) {
		query += tokenList.get(j).getToken() + " ";
	    }
	    query = query.trim();
	    if (aliasSet.contains(query)) {
		// Removing at i shifts the rest of the match into i, so get(i) walks through the matched
		// tokens in order.
		for (int j = i; j < i + ngram; j++) {
		    adminTagList.add(new AdminTag(tokenList.get(i), tagType));
		    tokenList.remove(i);
		}
		tagged = true;
		i--;
	    }
	}
	return tagged;
    }

    /*
     * Performs the actual tagging in prefix position
     */
    private boolean tagPrefix(int ngram) {
	// A list shorter than the window cannot match; returning early also keeps get() in range.
	if (tokenList.size() < ngram) {
	    return false;
	}
	String query = "";
	boolean tagged = false;
	for (int i = 0; i < ngram; i++) {
	    query += tokenList.get(i).getToken() + " ";
	}
	query = query.trim();
	if (aliasSet.contains(query)) {

	    // Always index 0, because each removal shifts the next prefix token to the front.
	    for (int i = 0; i < ngram; i++) {
		adminTagList.add(new AdminTag(tokenList.get(0), tagType));
		tokenList.remove(0);
	    }
	    tagged = true;
	}
	return tagged;
    }

    /*
     * Performs the actual tagging in suffix position
     */
    private boolean tagSuffix(int ngram) {
	if (tokenList.size() < ngram) {
	    return false;
	}
	String query = "";
	boolean tagged = false;
	// The window covers the last ngram tokens, e.g. size 5 and ngram 2 give indices 3 and 4.
	for (int i = tokenList.size() - ngram; i < tokenList.size(); i++) {
	    query += tokenList.get(i).getToken() + " ";
	}
	query = query.trim();
	if (aliasSet.contains(query)) {

	    // Index of the first suffix token; following ones shift into it on removal
	    int start = tokenList.size() - ngram;
	    for (int i = 0; i < ngram; i++) {
		adminTagList.add(new AdminTag(tokenList.get(start), tagType));
		tokenList.remove(start);
	    }
	    tagged = true;
	}
	return tagged;
    }

    /*
     * Organizes all the options that are available for implementation of the
     * tagger. THis is converted to set for faster processing.
     */
    private Set<String> populateSet(List<RootAliasContainer> racList) {
	Set<String> returnSet = new HashSet<>();

	if (racList != null) {
	    for (RootAliasContainer rac : racList) {
		List<Alias> aliasList = rac.getAliasList();
		for (Alias alias : aliasList) {
		    // Only alias names are normalized; query text is built from tokens as given, so a
		    // match needs tokens already in that form.
		    returnSet.add(normalize(alias.getAliasName()));
		}
	    }
	}
	return returnSet;
    }

    /*
     * Self Descriptive : Normalization of names to lower case, removing all the
     * periods and replacing whitespace runs with a single space.
     */
    public static String normalize(String string) {
	// Example: "St.  Johns" becomes "st johns". A null name throws.
	return string.toLowerCase().replaceAll("\\s+", " ")
		.replaceAll("[\\.]", "");
    }

}
