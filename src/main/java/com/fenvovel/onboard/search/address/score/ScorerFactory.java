/*
 * Gives out one scorer instance per scorer type, each created when the class loads and shared by
 * every caller. Several getters return the same object: county, state and neighborhood all get the
 * one ComponentScorer, and city and locality both get the one AdminScorer.
 */
package com.fenvovel.onboard.search.address.score;

public class ScorerFactory {
    private static DoorScorer doorScorer = new DoorScorer();
    private static StreetScorer streetScorer = new StreetScorer();
    private static PrefixScorer prefixScorer = new PrefixScorer();
    private static PostalCodeScorer postalCodeScorer = new PostalCodeScorer();

    /**
     * Also returned by getLocalityScorer, so city and locality scoring use the same instance.
     */
    private static AdminScorer cityScorer = new AdminScorer();
    private static ComponentScorer componentScorer = new ComponentScorer();

    public static DoorScorer getDoorScorer() {
        return doorScorer;
    }

    public static StreetScorer getStreetScorer() {
        return streetScorer;
    }

    public static ComponentScorer getCountyScorer() {
        return componentScorer;
    }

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

    public static ComponentScorer getNeighborhoodScorer() {
        return componentScorer;
    }

}
