/*
 * Base filter that replaces each incoming token with the set of alias strings a subclass returns
 * from getAdminAlias. The set's strings are emitted one per call before the next input token is
 * read. The South Korea knowledge repository is fetched once when the class is initialised and
 * shared by every instance through getKnowledgeRepository. A null or empty set, or an exception
 * during lookup, emits nothing for that token, so the following input token is read instead.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public abstract class KoreanAdminAliasFilter extends TokenFilter {


    private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
    private LinkedList<String> tokens = new LinkedList<>();
    /**
     * Static, so the repository lookup runs once per class load and every filter instance and
     * thread shares the same repository.
     */
    private static KnowledgeRepository krKnowledge = KnowledgeRepositoryFactory.getKnowledgeRepository(ACCountry.SOUTH_KOREA.getIso3Name());
    /**
     * Subclasses use ADMIN_CONNECTOR and CHAR_SPACE to retry a lookup with spaces turned into
     * hyphens.
     */
    protected static final char ADMIN_CONNECTOR = '-';
    protected static final char CHAR_SPACE = ' ';


    public KoreanAdminAliasFilter(TokenStream input) {
        super(input);
    }

    @Override
    public final boolean incrementToken()throws IOException
    {

        if (!tokens.isEmpty())
        {
            String token = tokens.removeFirst();
            CharTermAttribute attr = termAttr;
            attr.setEmpty().append(token);
            return true;
        }
        if (!input.incrementToken())
        {
            return false;
        }

        getTokensAndText();
        return incrementToken();
    }

    private void getTokensAndText()
    {
        try
        {
            String text = input.getAttribute(CharTermAttribute.class).toString();
            Set<String> result = getAdminAlias(text);
            if (CollectionUtils.isNotEmpty( result ))
            {
                // The strings are queued in the set's iteration order; only the term text differs
                // between them, and other attributes keep the input token's values.
                tokens.addAll( result );
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Get admin alias
     *
     * @param text
     * @return
     */
    protected abstract Set<String> getAdminAlias(String text);

    /**
     * get KnowledgeRepository
     *
     * @return
     */
    protected KnowledgeRepository getKnowledgeRepository() {
        return krKnowledge;
    }

}
