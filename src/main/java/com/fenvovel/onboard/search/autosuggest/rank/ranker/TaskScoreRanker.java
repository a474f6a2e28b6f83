/*
 * Scores a suggestion by looking up its task name, trimmed of surrounding whitespace, in the
 * task-score map taken from the ranking config at construction; the provider passed to rank must
 * be a TaskScoreDataProvider.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker;

import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.TaskScoreDataProvider;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TaskScoreRanker
    implements Ranker
{

    private Map<String, Double> taskScoreMap;

    public TaskScoreRanker( RankingConfig config )
    {
        this.taskScoreMap = config.getTaskScoreMap();
    }

    @Override
    public double rank( DataProvider dataProvider )
    {
        TaskScoreDataProvider provider = (TaskScoreDataProvider) dataProvider;
        double res = 1.0; // if not found this task, give default 1
        String taskName = StringUtils.trim( provider.getTaskName() );
        // Names absent from the map keep the neutral score of 1.0, while names present return
        // their configured value unchanged.
        if ( taskScoreMap.containsKey( taskName ) )
        {
            res = taskScoreMap.get( taskName ).doubleValue();
        }
        return res;
    }

}
