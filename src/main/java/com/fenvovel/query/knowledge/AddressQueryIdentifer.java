/*
 * Contract that turns an address identify request into a response; the onboard factory supplies
 * OnboardAdminTagger for it.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.address.AddressIdentifyRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;

public interface AddressQueryIdentifer
{
    AddressIdentifyResponse identify(AddressIdentifyRequest addressIndentifyRequest);
}
