/*
 * Supplies only the task name string used to score by task type.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

public interface TaskScoreDataProvider {
    String getTaskName();
}
