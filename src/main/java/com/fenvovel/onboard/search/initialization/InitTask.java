/*
 * Base class for startup tasks and the registry of them: a static block builds one fixed list of
 * task instances when the class loads, and AsyncInitRunnable runs them in list order. Each
 * subclass puts its work in runTask; run wraps that call in an STimer section named after the
 * subclass.
 */
package com.fenvovel.onboard.search.initialization;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.util.ArrayList;
import java.util.List;

public abstract class InitTask {
    /**
     * getTaskList hands every caller this same mutable list, not a copy.
     */
    protected static List<InitTask> taskList;
    static {
        taskList = new ArrayList<InitTask>();

        // First entry; several later tasks read getNearbyCountries from the init object.
        taskList.add(new GetNearbyCountries());
        /**
         * sequence sensitive
         */
        taskList.add(new InitSupporttedCountries());
        taskList.add(new InitStandardizer());
        taskList.add(new InitKnowledgeRepository());
        taskList.add(new InitPoiSearcher());
        taskList.add(new InitChainSearcher());
        taskList.add(new InitSpellChecker());
        taskList.add(new InitStateTypeIdentifier());
        taskList.add(new InitMiscComponents());

        taskList.add(new InitAdminConfig());
        taskList.add(new InitAnalyzer());
        taskList.add(new InitDisplayFormatter());
        taskList.add(new InitDoorNumberPattern());
        taskList.add(new InitSettingFactory());
        taskList.add(new InitPersonalizationService());
        taskList.add(new InitUserInsightService());
        taskList.add(new InitQueryRewriter());

        taskList.add(new WarmupWordSuggestion());

        taskList.add(new WarmupRGC());

        taskList.add(new WarmupStandardizer());
        taskList.add(new WarmupAdminTagger());
        taskList.add(new WarmupAnalyzer());

        taskList.add(new WarmupCategoryTree());
        taskList.add(new WarmupKnowledgeTagging());
        taskList.add(new WarmupModelParser());
        taskList.add(new WarmupRichPoi());
        taskList.add(new WarmupMiscComponents());

        // Last entry, so the flag is set here only if every earlier task succeeded;
        // AsyncInitRunnable sets it again in its finally block.
        taskList.add(new SetInitializedFlag());
    }

    public InitTask() {
        super();
    }

    public static List<InitTask> getTaskList() {
        return taskList;
    }

    public void run() throws SearchFlowException {
        STimer.push(this.getClass().getSimpleName());
        try {
            runTask();
        } finally {
            // Popping in finally keeps the STimer stack balanced when runTask throws, so the outer
            // section in AsyncInitRunnable still pops its own entry.
            STimer.pop();
        }
    }

    protected abstract void runTask() throws SearchFlowException;

}
