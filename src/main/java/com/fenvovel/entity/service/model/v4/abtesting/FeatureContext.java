/*
 * Holds the feature values resolved for one caller, keyed by feature name, along with the
 * MatchedFeature behind each name. It also records, in a per-thread set, every matched feature
 * whose value is read through the logging path. Callers set both maps and then read values with
 * getFeatureValue or getAndLogFeatureValue. The logging read adds the name's MatchedFeature, if
 * there is one, to the static set that getUsedFeatures returns and resetUsedFeatures replaces.
 */
package com.fenvovel.entity.service.model.v4.abtesting;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FeatureContext
{
    private Map<String, String>              featureNameValueMap;
    /**
     * Static, so every FeatureContext on a thread shares one set. A thread started later inherits
     * the same set object, because InheritableThreadLocal hands a child the parent's reference by
     * default.
     */
    private static InheritableThreadLocal<Set<MatchedFeature>> usedFeatures = new InheritableThreadLocal<Set<MatchedFeature>>();

    //feature name to matched feature map, for logging
    private Map<String, MatchedFeature>      applicableFeatures;

    public FeatureContext()
    {
        if (usedFeatures.get() == null) {
            usedFeatures.set(new HashSet<MatchedFeature>());
        }
    }


    public Map<String, String> getFeatureNameValueMap()
    {
        return featureNameValueMap;
    }

    public void setFeatureNameValueMap(Map<String, String> featureNameValueMap)
    {
        this.featureNameValueMap = featureNameValueMap;
    }

    public Map<String, MatchedFeature> getApplicableFeatures()
    {
        return applicableFeatures;
    }

    public void setApplicableFeatures(Map<String, MatchedFeature> applicableFeatures)
    {
        this.applicableFeatures = applicableFeatures;
    }

    public String getFeatureValue(String name)
    {
        if (this.featureNameValueMap != null) {
            return featureNameValueMap.get(name);
        }

        return null;
    }

    public String getAndLogFeatureValue(String name)
    {
        String value = getFeatureValue(name);
        logUsedFeature(name);
        return value;
    }

    public void logUsedFeature(String name)
    {
        if (this.applicableFeatures != null) {
            MatchedFeature feature = applicableFeatures.get(name);
            addUsedFeature(feature);
        }
    }

    public static Set<MatchedFeature> getUsedFeatures()
    {
        return usedFeatures.get();
    }

    /**
     * Installs a new empty set instead of clearing the old one, so threads that inherited the
     * previous set keep it.
     */
    public static void resetUsedFeatures()
    {
        usedFeatures.remove();
        usedFeatures.set(new HashSet<MatchedFeature>());
    }

    private void addUsedFeature(MatchedFeature feature)
    {
        if (feature != null) {
            // Needed when this context is used on a thread other than the one that built it, since
            // the constructor installed a set only there.
            if (usedFeatures.get() == null) {
                usedFeatures.set(new HashSet<MatchedFeature>());
            }

            usedFeatures.get().add(feature);
        }
    }
}
