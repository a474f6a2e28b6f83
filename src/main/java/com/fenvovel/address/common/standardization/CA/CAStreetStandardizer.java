/*
 * Standardizes Canadian street names through one USStreetStandardizer whose locale is switched
 * before each call: input with any non-ASCII character is handled as Canadian French, everything
 * else as Canadian English. If the first pass gives a street that is not a route, has a body of
 * several words, and has a street type on only one side, the body is standardized again to find a
 * type on the other side. In that way a name with both a leading and a trailing type keeps both.
 * Pattern generation and initialization pass straight through to the delegate.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStreetStandardizer;
import com.fenvovel.address.common.standardization.US.USStreetStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.Locale;

public class CAStreetStandardizer extends ComponentStreetStandardizer {
    
    /**
     * The locale is mutable state on this single delegate, so every standardize call resets it
     * before use.
     */
    private USStreetStandardizer usStandardizer = new USStreetStandardizer();
    
    @Override
    public void generateStreetPatterns(String saveDir) {
        usStandardizer.generateStreetPatterns(saveDir);
    }
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository, String knowledgeDir) {
        // Repeat calls return true at once; if the delegate fails, init stays false so a later
        // call tries again.
        if (init) {
            return true;
        }
        if (!usStandardizer.initialize(knowledgeRepository, knowledgeDir)) {
            return false;
        }
        init = true;
        return true;
    }
    
    @Override
    public Street standardize(String nameString, boolean needCleanUp) {
        // An accented letter or any other non-ASCII character selects Canadian French, and that
        // locale also applies to the second pass below.
        if (!StringHelper.isPureAscii(nameString)) {
            usStandardizer.resetLocale(Locale.CANADA_FRENCH);
        } else {
            usStandardizer.resetLocale(Locale.CANADA);
        }
        Street street = usStandardizer.standardize(nameString, needCleanUp);
        if (street == null)
            return null;
        // A body of one word cannot hold both a body and a type, so only bodies containing a space
        // are looked at again.
        if (!street.isRouteNumber() && street.getBody().indexOf(" ") >= 0) {
            if (!street.getPrefixStreetType().isEmpty()) {
                // The body is already cleaned by the first pass, so cleanup is off. For example,
                // if pass one gives prefix type rue and body saint laurent boulevard, and pass two
                // finds suffix type boulevard, the result keeps rue, the body saint laurent and
                // suffix boulevard.
                Street streetBody = usStandardizer.standardize(street.getBody(), false);
                if (!streetBody.getSuffixStreetType().isEmpty()) {
                    return usStandardizer.constructStreet(street.getOriginalName(), streetBody.getBody(),
                            street.getPrefixDirection(), street.getPrefixStreetType(), street.getSuffixDirection(),
                            streetBody.getSuffixStreetType());
                }
            } else if (!street.getSuffixStreetType().isEmpty()) {
                Street streetBody = usStandardizer.standardize(street.getBody(), false);
                if (!streetBody.getPrefixStreetType().isEmpty()) {
                    return usStandardizer.constructStreet(street.getOriginalName(), streetBody.getBody(),
                            street.getPrefixDirection(), streetBody.getPrefixStreetType(), street.getSuffixDirection(),
                            street.getSuffixStreetType());
                }
                
            }
        }
        return street;
    }

}
