/*
 * Contract that maps a tagger request to a tagger response; the onboard factory returns
 * OnboardHumanTagger.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.parser.HumanTaggerRequest;
import com.fenvovel.query.knowledge.parser.HumanTaggerResponse;

public interface HumanTagger
{
    HumanTaggerResponse tag(HumanTaggerRequest humanTaggerRequest);
}
