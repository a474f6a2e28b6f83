/*
 * Calls SpellCheckerSingleton.getInstance and ignores the result; it follows InitChainSearcher and
 * precedes InitStateTypeIdentifier.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.singleton.SpellCheckerSingleton;

class InitSpellChecker extends InitTask {
    @Override
    protected void runTask() throws SearchFlowException {
        // to init spellchecker
        SpellCheckerSingleton.getInstance();
    }
}
