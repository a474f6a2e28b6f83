package com.fenvovel.onboard.index.knowledge;

/**
 * A popular entity, such as a street name, with the country it is popular in and its popularity.
 */
public class PopularityEntity
{
    private final String key;

    private final String country;

    private final double popularity;

    public PopularityEntity(String key, String country, double popularity)
    {
        this.key = key;
        this.country = country;
        this.popularity = popularity;
    }

    public String getKey()
    {
        return key;
    }

    public String getCountry()
    {
        return country;
    }

    public double getPopularity()
    {
        return popularity;
    }

    @Override
    public String toString()
    {
        return key + "\t" + country + "\t" + popularity;
    }
}
