/*
 * Contract for identifying a whole query. The onboard factory picks one of two implementations
 * according to its byLang flag.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;

public interface WholeQueryIdentifier
{
    WholeQueryIdentifyResponse identify(WholeQueryIdentifyRequest request);
}
