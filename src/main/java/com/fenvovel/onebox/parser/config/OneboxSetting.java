package com.fenvovel.onebox.parser.config;

import com.fenvovel.address.common.util.Tuple;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Onebox settings
 */
public interface OneboxSetting {

    /**
     * @return tags keyed by normalized query
     */
    public Map<String, String> getHumanTagMap();

    public List<Tuple<Pattern, String>> getHumanRegexList();

    /**
     * @return default timeout in millisecond
     */
    public Integer getTimeoutInMilliSecond();
}
