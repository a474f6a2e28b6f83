/*
 * Hands out one scorer per address component. Each scorer is created once in a static field, so
 * every getter call returns the same instance and any state a scorer keeps is shared by all
 * callers.
 */
package com.fenvovel.onboard.search.address.score;

public class ScorerFactory {
    private static DoorScorer doorScorer = new DoorScorer();

    private static StreetScorer streetScorer = new StreetScorer();

    private static ComponentScorer componentScorer = new ComponentScorer();

    private static AdminScorer cityScorer = new AdminScorer();

    private static PostalCodeScorer postalCodeScorer = new PostalCodeScorer();

    private static PrefixScorer prefixScorer = new PrefixScorer();

    public static DoorScorer getDoorScorer() {
        return doorScorer;
    }

    public static StreetScorer getStreetScorer() {
        return streetScorer;
    }

    /**
     * County and state share this single ComponentScorer instance.
     */
    public static ComponentScorer getCountyScorer() {
        return componentScorer;
    }

    /**
     * Locality and city both return the same AdminScorer held in cityScorer.
     */
    public static AdminScorer getLocalityScorer() {
        return cityScorer;
    }

    public static ComponentScorer getStateScorer() {
        return componentScorer;
    }

    public static PostalCodeScorer getPostalCodeScorer() {
        return postalCodeScorer;
    }

    public static AdminScorer getCityScorer() {
        return cityScorer;
    }

    public static PrefixScorer getPrefixScorer() {
        return prefixScorer;
    }

}
