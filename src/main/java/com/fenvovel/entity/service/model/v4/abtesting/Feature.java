package com.fenvovel.entity.service.model.v4.abtesting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Feature defines the a/b testing feature. It contains a list of feature criterias. Feature value will be returned matching criterias.
 */
public class Feature
{
    private String                   name;
    /**
     * Gson reads this list from the JSON key "feature_criterias"; renaming the Java field does not
     * change the wire name.
     */
    @SerializedName(value="feature_criterias")
    private List<FeatureCriteria>    featureCriterias;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<FeatureCriteria> getFeatureCriterias()
    {
        return featureCriterias;
    }

    public void setFeatureCriterias(List<FeatureCriteria> featureCriterias)
    {
        this.featureCriterias = featureCriterias;
    }

}
