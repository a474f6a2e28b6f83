/*
 * Expands each incoming street token into the original text followed by up to three variants from
 * CreatorStreetHelper. The variants are the text with the start direction removed, the text with
 * the end direction removed and, when PlaceHardFilteringConfig.EXTRACT_STREET is set and the text
 * is not blank, the extracted street. A variant equal to the original, ignoring case, is not
 * queued. The queue is filled per input token and fully drained before the next input token is
 * read, so every emitted token keeps the input token's offsets.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.onboard.commons.utils.chinalib.helper.CreatorStreetHelper;
import com.fenvovel.onboard.search.places.config.PlaceHardFilteringConfig;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Adds variants of a Chinese street token without start/end directions and, optionally, the extracted street.
 */
public class ChineseStreetFilter extends TokenFilter
{

    private LinkedList<String> tokens = new LinkedList<>();
    private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);

    public ChineseStreetFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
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
            String streetText = input.getAttribute(CharTermAttribute.class).toString();
            // The unchanged text is queued first, so it is emitted ahead of its variants even when
            // no helper alters it.
            tokens.add(streetText);
            String startTrimmedText = CreatorStreetHelper.removeStartDirection(streetText);
            // Both trims are applied to the untouched streetText rather than chained, so no
            // variant has both directions removed, and two trims that give the same string are
            // both queued.
            if (!StringUtils.equalsIgnoreCase(streetText, startTrimmedText))
            {
                tokens.add(startTrimmedText);
            }
            String endTrimmedText = CreatorStreetHelper.removeEndDirection(streetText);
            if (!StringUtils.equalsIgnoreCase(streetText, endTrimmedText))
            {
                tokens.add(endTrimmedText);
            }

            // The flag is read on every token, so its current value decides whether extraction
            // runs.
            if (PlaceHardFilteringConfig.EXTRACT_STREET
                && StringUtils.isNotBlank(streetText))
            {
                String extractResult = CreatorStreetHelper.extractStreet(streetText);
                // Compared only with the original text, so an extracted street equal to a trimmed
                // variant is still queued.
                if (!StringUtils.equalsIgnoreCase(extractResult, streetText))
                {
                    tokens.add(extractResult);
                }
            }

        } catch (Exception e)
        {
            // Tokens queued before the exception are still emitted; later variants for this input
            // token are lost.
            e.printStackTrace();
        }

    }
}
