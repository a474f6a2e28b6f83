/*
 * Loads airports for the current region from a bundled CSV into a map keyed by their FAA, IATA and
 * ICAO codes, and loads a separate set of codes flagged as ambiguous. Both loads run in the
 * constructor, and a missing resource leaves the matching collection empty without error. Lookups
 * normalize the query before consulting either collection.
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class FileAirports implements Airports
{

    /**
     * Three keys per airport all point to the same Airport object, and keys are stored exactly as
     * written in the file.
     */
    private Map<String, Airport> airportMap = new HashMap<>();

    @Override
    public Airport getAirport(String iataCode)
    {
        // Null and empty codes return null before any map access.
        if (StringUtils.isEmpty(iataCode))
            return null;

        return airportMap.get(iataCode.toUpperCase(Locale.ROOT).trim());
    }
    
    private void initAirports()
    {
        Reader reader = null;
        try
        {
            InputStream is = FileAirports.class.getClassLoader()
                    .getResourceAsStream("search/" + Region.getCurrentRegion() + "/important_airports.csv");

            if (is == null)
            {
                return;
            }
            reader = new InputStreamReader(is);

            // The header given here names the columns, and the file's own first line is skipped as
            // that header.
            Iterable<CSVRecord> records = CSVFormat.DEFAULT.withHeader("City", "FAA", "IATA", "ICAO", "Airport")
                    .withSkipHeaderRecord(true).parse(reader);
            // Carries the last seen state heading onto every airport row below it until the next
            // heading appears.
            String state = null;
            for (CSVRecord record : records)
            {
                Airport airport = new Airport();
                String city = record.get("City");
                String faa = record.get("FAA");
                // rows without an FAA code are state headings
                if (StringUtils.isEmpty(faa))
                {
                    state = city;
                    continue;
                }
                String iata = record.get("IATA");
                String icao = record.get("ICAO");
                airport.setName(record.get("Airport"));
                airport.setState(state);
                airport.getAirportCodes().add(faa);
                airport.getAirportCodes().add(iata);
                airport.getAirportCodes().add(icao);
                // A city cell such as "St. Paul / Minneapolis" yields two served cities, "St Paul"
                // and "Minneapolis", with every character other than letters, digits and spaces
                // removed.
                for (String _city : city.split("/"))
                {
                    airport.getServedCities().add(_city.trim().replaceAll("[^a-zA-Z0-9 ]", ""));
                }
                // A code already present from an earlier row is overwritten by the later airport.
                airportMap.put(faa, airport);
                airportMap.put(iata, airport);
                airportMap.put(icao, airport);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public FileAirports()
    {
        initAirports();
        initAmbiguousAirportCodes();
    }

    /**
     * Field initializers run before the constructor body, so this set exists when
     * initAmbiguousAirportCodes fills it despite being declared below the constructor.
     */
    private Set<String> ambiguousAirportCodes = new HashSet<>();
    
    private void initAmbiguousAirportCodes()
    {
        InputStream is = FileAirports.class.getClassLoader()
                .getResourceAsStream("search/" + Region.getCurrentRegion() + "/knowledge/ambiguous_airport_code.txt");
        if (is == null)
        {
            return;
        }
        Reader reader = new InputStreamReader(is);
        LineIterator lineItr = new LineIterator(reader);
        while (lineItr.hasNext())
        {
            String code = lineItr.nextLine();
            // Lines are trimmed but not upper-cased, while queries are upper-cased, so only
            // upper-case entries in the file can match.
            ambiguousAirportCodes.add(code.trim());
        }
        try
        {
            if (reader != null)
            {
                reader.close();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAmbiguousAirportCode(String term)
    {
        // A null term is never ambiguous.
        if (term == null)
        {
            return false;
        } else
        {
            return ambiguousAirportCodes.contains(term.trim().toUpperCase(Locale.ROOT));
        }
    }
}
