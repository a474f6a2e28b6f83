/*
 * Initializes DisplayFormatter with the nearby-country list from the service init object. The
 * three checked exceptions that DisplayFormatter.init declares, XML parsing, parser setup and I/O,
 * are each wrapped in SearchFlowException so the method keeps InitTask's signature.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.address.DisplayFormatter;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class InitDisplayFormatter extends InitTask {

    @Override
    protected void runTask() throws SearchFlowException {
        try {
            // initialize the display formatter with all nearby countries
            DisplayFormatter.init(ServiceFactory.getServiceInitObject().getNearbyCountries());
        } catch (SAXException e) {
            // Each wrap uses an empty message, so the wrapped cause carries the detail.
            throw new SearchFlowException(e, "");
        } catch (IOException e) {
            throw new SearchFlowException(e, "");
        } catch (ParserConfigurationException e) {
            throw new SearchFlowException(e, "");
        }
    }
}
