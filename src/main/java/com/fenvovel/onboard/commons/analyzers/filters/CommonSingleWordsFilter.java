/*
 * Splits each incoming token into runs of ASCII digits, runs of ASCII letters and single other
 * characters, emitting each piece as its own token. incrementToken reads an input token, records
 * its offsets, fills the queue through setSingleWords and then emits the queue one piece per call.
 * completedTokenBuffer collects the pieces already emitted, so each piece starts at the source
 * start offset plus the length emitted so far. reset clears the queue and the buffer so a reused
 * filter starts clean.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Common Single Words Filter. Splits a token into digit runs, letter runs and single other characters. <br/>
 * Example: <br/>
 * "6号线"
 * -> ["6", "号", "线"] <br/>
 * "good"
 * ->["good"]
 */
public class CommonSingleWordsFilter extends TokenFilter
{

    private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
    private OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private LinkedList<String> tokens = new LinkedList<>();

    /**
     * Start offset of the current source token; every piece's offsets are measured from it.
     */
    private int tokStart;
    private int tokEnd;
    /**
     * Text of the pieces already emitted for the current source token; its length is the offset of
     * the next piece within that token.
     */
    private StringBuffer completedTokenBuffer = new StringBuffer();

    private static final Pattern NUMBER_PATTERN = Pattern.compile("^(\\d+)(.*)$");
    private static final Pattern CHAR_PATTERN = Pattern.compile("^([a-zA-Z]+)(.*)$");

    public CommonSingleWordsFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
        tokens.clear();
        this.completedTokenBuffer = new StringBuffer();
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (!tokens.isEmpty())
        {
            String token = tokens.removeFirst();
            termAttr.setEmpty().append(token);
            // Offsets assume each piece directly follows the previous one. For "ab12" at tokStart
            // 4, "ab" gets 4 to 6, then "12" gets 6 to 8.
            offsetAtt.setOffset(this.tokStart + this.completedTokenBuffer.length(),
                                this.tokStart + this.completedTokenBuffer.length() + token.length());
            this.completedTokenBuffer.append(token);
            return true;
        }
        if (!input.incrementToken())
        {
            return false;
        }

        // input.incrementToken has just written the new source token's offsets into the shared
        // attribute, so they are read here before any piece overwrites them.
        this.completedTokenBuffer = new StringBuffer();
        this.tokStart = offsetAtt.startOffset();
        this.tokEnd = offsetAtt.endOffset();
        setSingleWords();
        return incrementToken();
    }

    private void setSingleWords()
    {
        try
        {
            String text = input.getAttribute(CharTermAttribute.class).toString();
            // Each pass removes a non-empty prefix, so the loop ends. An empty input token queues
            // nothing, and the next input token is read instead.
            while (StringUtils.isNotEmpty(text))
            {
                String str = String.valueOf(text.charAt(0));
                Matcher m;
                // matches() must consume the whole text, and "." does not cross a line terminator,
                // so a run followed later by a newline fails both patterns and is split into
                // single characters.
                if ((m = NUMBER_PATTERN.matcher(text)).matches())
                {
                    tokens.add(m.group(1));
                    text = m.group(2);
                }
                else if ((m = CHAR_PATTERN.matcher(text)).matches())
                {
                    tokens.add(m.group(1));
                    text = m.group(2);
                }
                else
                {
                    // Any other character is taken one UTF-16 char at a time, so "号线" gives "号"
                    // then "线".
                    tokens.add(str);
                    text = text.substring(1);
                }
            }
        } catch (Exception e)
        {
            // Pieces queued before the exception are still emitted.
            e.printStackTrace();
        }
    }

}
