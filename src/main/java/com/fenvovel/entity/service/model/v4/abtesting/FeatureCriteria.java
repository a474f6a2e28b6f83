/*
 * Pairs one feature value with the conditions under which it applies: a domain, a location, a user
 * config and an app, each of which stays null when absent from the input. When Gson reads the
 * JSON, the user config comes from the key "user" and the other fields come, by default, from keys
 * equal to their names.
 */
package com.fenvovel.entity.service.model.v4.abtesting;

import com.google.gson.annotations.SerializedName;

/**
 * Each criteria defines who-gets-the-corresponding-feature-value.
 */
public class FeatureCriteria
{
    private String       featureValue;
    private Domain domain;
    private Location location;
    @SerializedName(value="user")
    private UserConfig   userConfig;
    private App          app;

    public String getFeatureValue()
    {
        return featureValue;
    }

    public void setFeatureValue(String featureValue)
    {
        this.featureValue = featureValue;
    }

    public Domain getDomain()
    {
        return domain;
    }

    public void setDomain(Domain domain)
    {
        this.domain = domain;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public UserConfig getUserConfig()
    {
        return userConfig;
    }

    public void setUserConfig(UserConfig userConfig)
    {
        this.userConfig = userConfig;
    }

    public App getApp()
    {
        return app;
    }

    public void setApp(App app)
    {
        this.app = app;
    }
}
