/*
 * Holds process-wide configuration strings with defaults, and each ConfigItem can take its value
 * from a Properties object and then from "-D" style arguments. The singleton's getters convert the
 * current string on every call, so a non-numeric value makes the integer getters throw
 * NumberFormatException.
 */
package com.fenvovel.address.common.util;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ConfigUtils {
    static class ConfigItem {
        public String name;
        public String value;

        public ConfigItem(String name, String defaultValue) {
            this.name = name;
            this.value = defaultValue;
        }

        /**
         * A missing or empty property keeps the current value, which is the default unless changed
         * earlier.
         */
        public void parse(Properties main, List<String> args) {
            String fromProperty = main.getProperty(name);
            if (StringUtils.isNotEmpty(fromProperty)) {
                value = fromProperty;
            }

            // a "-D<name>=<value>" argument overrides the property
            String var = "-D" + name;
            // Name and arguments are both lowercased, so matching ignores case but the value comes
            // back lowercased. For "-DtimeOut=750", var is "-dtimeout" (9 chars) and substring(10)
            // yields "750"; only the first matching argument is used.
            var = var.toLowerCase();

            for (String str : args){
                str = str.toLowerCase();
                if (str.startsWith(var)){
                    value = str.substring(var.length() + 1);
                    break;
                }
            }
 
        }
    }

    private static ConfigItem indexURL = new ConfigItem("indexURL","");
    private static ConfigItem serverType = new ConfigItem("serverType", "node");
    private static ConfigItem threadPoolSize = new ConfigItem("threadPoolSize", "8");
    private static ConfigItem remoteMode = new ConfigItem("remoteDictionaryMode", "true");
    private static ConfigItem timeOut = new ConfigItem("timeOut", "500");

    private static ConfigItem doorOffset = new ConfigItem("doorOffset", "20");
    private static ConfigItem searchRadius = new ConfigItem("searchRadius", "80");
    private static ConfigItem importantCity = new ConfigItem("importantCity", "3000");
    
    /**
     * Created eagerly when the class loads; the items it reads are static, so the instance carries
     * no state of its own.
     */
    private static ConfigUtils instance = new ConfigUtils();

    public static ConfigUtils getInstance() {
        return instance;
    }

    private ConfigUtils() {
    }

    public String getIndexURL() {
        return indexURL.value;
    }

    public int getThreadPoolSize() {
        return Integer.valueOf(threadPoolSize.value).intValue();
    }

    /**
     * Only the exact string "true" counts. A "-D" argument of "TRUE" is lowercased and becomes
     * true, but a property value "TRUE" does not.
     */
    public boolean getRemoteMode() {
        return remoteMode.value.equals("true");
    }

    public int getTimeOut() {
        return Integer.valueOf(timeOut.value).intValue();
    }

    public String getServerType() {
        return serverType.value;
    }
    
    public int getDoorOffset(){
        return Integer.valueOf(doorOffset.value).intValue();
    }
    
    public int getSearchRadiusKM(){
        return Integer.valueOf(searchRadius.value).intValue();
    }
    
    public int getImportantCityThreshold(){
        return Integer.valueOf(importantCity.value).intValue();
    }

}
