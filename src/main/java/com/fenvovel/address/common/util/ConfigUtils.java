/*
 * Holds a fixed set of named settings with string defaults and exposes them through typed getters
 * on an eagerly created singleton. Each ConfigItem keeps its name and current value; parse can
 * replace that value from a Properties object and then from command-line style arguments. The
 * numeric getters convert the stored string on every call.
 */
package com.fenvovel.address.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ConfigUtils {
    private static ConfigItem indexURL = new ConfigItem("indexURL", "");
    private static ConfigItem serverType = new ConfigItem("serverType", "node");
    private static ConfigItem threadPoolSize = new ConfigItem("threadPoolSize", "8");
    private static ConfigItem remoteMode = new ConfigItem("remoteDictionaryMode", "true");
    private static ConfigItem timeOut = new ConfigItem("timeOut", "500");
    private static ConfigItem doorOffset = new ConfigItem("doorOffset", "20");
    private static ConfigItem searchRadius = new ConfigItem("searchRadius", "80");
    private static ConfigItem importantCity = new ConfigItem("importantCity", "3000");
    private static ConfigUtils instance;

    static {
        instance = new ConfigUtils();
    }

    public static ConfigUtils getInstance() {
        return instance;
    }

    private ConfigUtils() {
    }

    public String getIndexURL() {
        return indexURL.value;
    }

    public int getThreadPoolSize() {
        // Integer.valueOf runs on each call, so a non-numeric value throws NumberFormatException
        // here rather than when the value was set.
        return Integer.valueOf(threadPoolSize.value);
    }

    public boolean getRemoteMode() {
        // Only exactly "true" yields true. Because parse lowercases argument values,
        // "-DremoteDictionaryMode=TRUE" is still stored as "true".
        return remoteMode.value.equals("true");
    }

    public int getTimeOut() {
        return Integer.valueOf(timeOut.value);
    }

    public String getServerType() {
        return serverType.value;
    }

    public int getDoorOffset() {
        return Integer.valueOf(doorOffset.value);
    }

    public int getSearchRadiusKM() {
        return Integer.valueOf(searchRadius.value);
    }

    public int getImportantCityThreshold() {
        return Integer.valueOf(importantCity.value);
    }

    static class ConfigItem {
        public String name;
        public String value;

        public ConfigItem(String name, String value) {
            this.name = name;
            this.value = value;
        }

        // A property value is overridden by a matching "-D<name>=<value>" argument
        public void parse(Properties properties, List<String> args) {
            // A blank or absent property keeps the current value. Arguments are checked
            // afterwards, so a matching argument overrides the property.
            String propValue = properties.getProperty(this.name);
            if (StringUtils.isNotEmpty(propValue)) {
                this.value = propValue;
            }

            // Matching ignores case, and the whole argument is lowercased before the value is cut
            // out, so the value comes out lowercased too. For example, for timeOut the argument
            // "-DtimeOut=800" becomes "-dtimeout=800", and the text after the prefix plus one
            // character ("=") is "800". The first matching argument wins.
            String prefix = ("-D" + this.name).toLowerCase(Locale.ROOT);
            Iterator<String> iterator = args.iterator();

            while(iterator.hasNext()) {
                String arg = iterator.next();
                arg = arg.toLowerCase(Locale.ROOT);
                if (arg.startsWith(prefix)) {
                    this.value = arg.substring(prefix.length() + 1);
                    break;
                }
            }

        }
    }
}
