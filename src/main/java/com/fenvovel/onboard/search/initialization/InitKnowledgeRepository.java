/*
 * Loads knowledge data in two timed steps: one name lookup on the country knowledge repository,
 * then a repository request for each nearby country by its ISO3 name, discarding every result.
 * Does nothing when the service has no init object.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.ServiceFactoryInitializationObject;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;

import java.util.List;

class InitKnowledgeRepository extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        ServiceFactoryInitializationObject serviceObject = ServiceFactory.getServiceInitObject();
        if (null == serviceObject) {
            return;
        }

        STimer.push("init country display knowledge");
        // The returned name is discarded; only the call itself matters here.
        CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository().getCountryName("USA", "ENG");
        STimer.pop();

        STimer.push("init knowledgeRepository");
        List<ACCountry> countries = serviceObject.getNearbyCountries();
        // One request per list entry, so a country listed twice is requested twice.
        for (ACCountry country : countries) {
            KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        }
        STimer.pop();
    }

}
