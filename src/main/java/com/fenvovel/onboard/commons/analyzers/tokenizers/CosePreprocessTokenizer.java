package com.fenvovel.onboard.commons.analyzers.tokenizers;

import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessor;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Reads the whole input, preprocesses it as place names are preprocessed ({@link CosePreprocessor}:
 * the ampersand becomes the ampersand word of the given languages, punctuation becomes space, the
 * text is lower-cased and number words become numbers) and emits the words of the result. The
 * offsets are those of the words in the preprocessed text, kept within the input's length.
 */
public final class CosePreprocessTokenizer extends Tokenizer
{
    private static final CosePreprocessor PREPROCESSOR = new CosePreprocessor();

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final Set<Language> languages;

    private String text = null;
    private int inputLength = 0;
    private int position = 0;

    public CosePreprocessTokenizer(Reader input, Set<Language> languages)
    {
        super(input);
        this.languages = languages;
    }

    @Override
    public boolean incrementToken() throws IOException
    {
        clearAttributes();
        if (text == null)
        {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int read;
            while ((read = input.read(buffer)) != -1)
            {
                sb.append(buffer, 0, read);
            }
            inputLength = sb.length();
            String processed = PREPROCESSOR.preprocess(sb.toString(), languages);
            text = processed == null ? "" : processed;
            position = 0;
        }

        int length = text.length();
        while (position < length && Character.isWhitespace(text.charAt(position)))
        {
            position++;
        }
        if (position >= length)
        {
            return false;
        }
        int start = position;
        while (position < length && !Character.isWhitespace(text.charAt(position)))
        {
            position++;
        }
        termAtt.setEmpty().append(text, start, position);
        offsetAtt.setOffset(correctOffset(Math.min(start, inputLength)), correctOffset(Math.min(position, inputLength)));
        return true;
    }

    @Override
    public void end() throws IOException
    {
        super.end();
        int finalOffset = correctOffset(inputLength);
        offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
        text = null;
        inputLength = 0;
        position = 0;
    }
}
