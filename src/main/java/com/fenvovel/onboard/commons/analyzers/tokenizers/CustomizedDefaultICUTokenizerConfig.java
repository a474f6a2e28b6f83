package com.fenvovel.onboard.commons.analyzers.tokenizers;

import org.apache.lucene.analysis.icu.segmentation.DefaultICUTokenizerConfig;

/**
 * The ICU word segmentation the analyzers use: ICU's default word breaking (dictionary based for
 * Chinese, Japanese and Thai), with tokens of letters and digits typed as the default config
 * types them. Tokens made of punctuation only are not emitted.
 */
public class CustomizedDefaultICUTokenizerConfig extends DefaultICUTokenizerConfig
{
    public CustomizedDefaultICUTokenizerConfig()
    {
        super();
    }
}
