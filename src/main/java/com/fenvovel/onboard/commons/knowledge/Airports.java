package com.fenvovel.onboard.commons.knowledge;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The important airports of the region, looked up by airport code.
 */
public interface Airports
{
    /**
     * @return the airport with that FAA, IATA or ICAO code, or null
     */
    Airport getAirport(String airportCode);

    /**
     * @return whether the code is also a common word, so that a query term equal to it need not
     *         mean the airport
     */
    boolean isAmbiguousAirportCode(String term);

    /**
     * An airport: its name, the state it lies in, its codes and the cities it serves.
     */
    class Airport
    {
        private String name;
        private String state;
        private Set<String> airportCodes = new LinkedHashSet<String>();
        private Set<String> servedCities = new LinkedHashSet<String>();

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getState()
        {
            return state;
        }

        public void setState(String state)
        {
            this.state = state;
        }

        public Set<String> getAirportCodes()
        {
            return airportCodes;
        }

        public Set<String> getServedCities()
        {
            return servedCities;
        }

        @Override
        public String toString()
        {
            return "Airport [name=" + name + ", state=" + state + ", airportCodes=" + airportCodes
                    + ", servedCities=" + servedCities + "]";
        }
    }
}
