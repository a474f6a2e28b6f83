/*
 * Loads the current region's airport CSV and ambiguous-code list from the classpath during
 * construction, then answers lookups from memory. Each airport is indexed under its FAA, IATA and
 * ICAO codes, all pointing to one shared Airport object. A missing resource just leaves the
 * matching collection empty.
 */
package com.fenvovel.onboard.commons.knowledge.local;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.knowledge.Airports;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class FileAirports implements Airports {
    private Map<String, Airport> airportMap = new HashMap<String, Airport>();

    @Override
    public Airport getAirport(String airportName) {
        // Null or empty names return null without touching the map.
        if (StringUtils.isEmpty(airportName)) {
            return null;
        }
        // The input is uppercased and trimmed, but keys are stored exactly as written in the CSV.
        // So only codes written that way in the file can match.
        return airportMap.get(airportName.toUpperCase().trim());
    }

    private void initAirports() {
        Reader in = null;
        try {
            InputStream inputStream = FileAirports.class.getClassLoader().
                    getResourceAsStream("search/" + Region.getCurrentRegion() + "/important_airports.csv");
            // With no CSV for the region, the map stays empty and every lookup returns null.
            if (inputStream == null) {
                return;
            }

            in = new InputStreamReader(inputStream);
            Iterable<CSVRecord> records = CSVFormat.DEFAULT.
                    withHeader("City", "FAA", "IATA", "ICAO", "Airport").
                    withSkipHeaderRecord(true).
                    parse(in);
            // The state carries over from row to row. A row with an empty FAA column is a section
            // header whose City column names the state for the airports that follow it.
            String state = null;
            for (CSVRecord record : records) {
                Airport airport = new Airport();
                String servedCity = record.get("City");
                String faaCode = record.get("FAA");
                if (StringUtils.isEmpty(faaCode)) {
                    state = servedCity;
                    continue;
                }
                String iataCode = record.get("IATA");
                String icaoCode = record.get("ICAO");
                String airportName = record.get("Airport");
                airport.setName(airportName);
                airport.setState(state);

                airport.getAirportCodes().add(faaCode);
                airport.getAirportCodes().add(iataCode);
                airport.getAirportCodes().add(icaoCode);

                //handle the served cities like NEW BEDFORD/FALL RIVER
                String[] servedCities = servedCity.split("/");
                for (String city : servedCities) {
                    // Non-alphanumeric characters other than spaces are stripped. For example,
                    // "ST. LOUIS" becomes "ST LOUIS".
                    airport.getServedCities().add(city.trim().replaceAll("[^a-zA-Z0-9 ]", ""));
                }

                // A code that repeats in a later row overwrites the earlier entry.
                airportMap.put(faaCode, airport);
                airportMap.put(iataCode, airport);
                airportMap.put(icaoCode, airport);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public FileAirports() {
        initAirports();
        // Field initializers run before the constructor body, so the ambiguous-code set declared
        // below already exists here.
        initAmbiguousAirportCodes();
    }

    private Set<String> ambiguousAirportCodes = new HashSet<String>();

    private void initAmbiguousAirportCodes() {
        InputStream inputStream = FileAirports.class.getClassLoader().
                getResourceAsStream("search/" + Region.getCurrentRegion() + "/knowledge/ambiguous_airport_code.txt");
        if (inputStream == null) {
            return;
        }
        Reader in = new InputStreamReader(inputStream);
        LineIterator lineIterator = new LineIterator(in);
        while (lineIterator.hasNext()) {
            String ambiguousCode = lineIterator.nextLine();
            // Entries are trimmed but not case-converted, while lookups are uppercased.
            ambiguousAirportCodes.add(ambiguousCode.trim());
        }
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isAmbiguousAirportCode(String code) {
        // Null codes are never ambiguous.
        if (code == null) {
            return false;
        }
        return ambiguousAirportCodes.contains(code.trim().toUpperCase());
    }

}
