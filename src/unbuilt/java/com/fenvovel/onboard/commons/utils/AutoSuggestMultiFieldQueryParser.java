/*
 * Changes how the classic multi-field query parser builds prefix queries for auto-suggest. The
 * prefix text is first analyzed for the target field, and its tokens are rejoined with spaces.
 * Results shorter than a limit become exact term queries and longer ones prefix queries. The limit
 * comes from the current region's policy for the search mode given at construction.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.autosuggest.policies.PolicyFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public class AutoSuggestMultiFieldQueryParser extends MultiFieldQueryParser {
  private SearchMode mode;

  public AutoSuggestMultiFieldQueryParser(Version matchVersion, String[] fields, Analyzer analyzer,
      SearchMode mode) {
    super(matchVersion, fields, analyzer);
    this.mode = mode;
  }

  @Override
  protected Query getPrefixQuery(String field, String termStr) throws ParseException {
    // A null field means the parser is expanding over all its fields; the superclass then calls
    // back here once for each field.
    if (field == null) {
      return super.getPrefixQuery(field, termStr);
    }

    String newTermStr = null;
    List<String> tokens = null;
    try {
      TokenStream stream = this.getAnalyzer().tokenStream(field, termStr);
      if (stream != null) {
        tokens = TokenUtility.getTokens(stream);
      }
    } catch (IOException e) {
      // If analysis fails, the raw text is used unchanged as the prefix.
      return super.getPrefixQuery(field, termStr);
    }

    if (tokens != null) {
      newTermStr = StringUtils.join(tokens, ' ');
      // Below the policy limit, the analyzed text is matched exactly. With a
      // limit of 3, "ab" gives a TermQuery.
      if (StringUtils.length(newTermStr) < PolicyFactory.getPolicy(Region.getCurrentRegion())
                                                        .getLastTokenSkipCharLimit(mode)) {
        return new TermQuery(new Term(field, newTermStr));
      }
      return super.getPrefixQuery(field, newTermStr);
    }
    // Reached when the analyzer returned no stream, so the unanalyzed text becomes the prefix.
    return super.getPrefixQuery(field, termStr);
  }
}
