package com.fenvovel.onboard.search.onebox.command.infochecker;

import com.fenvovel.onboard.search.onebox.TagCandidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides common methods to handle tag candidates.
 */
public class CandidatesHelper
{
    /**
     * Merge the same candidates from different countries: candidates that are equal apart from their country tag
     * are kept once, with the country removed.
     * 
     * @param tagCandidates
     * @return The merged candidates with the same order of original
     */
    public static List<TagCandidate> mergeSameCandidatesFromDifferentCountries(List<TagCandidate> tagCandidates)
    {
        Map<String, Candidate> allCandidates = new HashMap<>();
        int idx = 0;
        for (TagCandidate candidate : tagCandidates)
        {
            String key = getKey(candidate);

            // The first candidate with a given key is kept along with its position. Each later
            // duplicate is dropped and instead strips the country from the kept one. Example: [A
            // in country X, B, A in country Y] becomes [A without country, B].
            if (!allCandidates.containsKey(key))
                allCandidates.put(key, new Candidate(key, idx, candidate));
            else
                removeCountry(allCandidates.get(key));

            // idx counts every input, including dropped duplicates, so the stored indices can have
            // gaps. Only their order matters.
            idx++;
        }

        // HashMap values come back in no fixed order, which is why convertCandidates sorts by idx.
        return convertCandidates(allCandidates.values());

    }

    private static List<TagCandidate> convertCandidates(Collection<Candidate> candidates)
    {
        Candidate[] cands = candidates.toArray(new Candidate[candidates.size()]);

        // Order by the original order (index) of all candidates
        Arrays.sort(cands, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate first, Candidate second)
            {
                // This subtraction cannot overflow, because both values are non-negative list
                // positions.
                return first.idx - second.idx;
            }

        });

        List<TagCandidate> list = new ArrayList<>();
        for (Candidate candidate : cands)
        {
            list.add(candidate.tagCandidate);
        }
        return list;
    }

    /**
     * Changes the kept candidate's name and tag lists in place, so both lists must be modifiable.
     * A third copy removes the next country tag if there is one, and otherwise changes nothing.
     */
    private static void removeCountry(Candidate candidate)
    {
        TagCandidate tagCandidate = candidate.tagCandidate;

        List<String> names = tagCandidate.getName();
        List<String> tags = tagCandidate.getTag();

        int countryIndex = -1;
        // Only the first country tag inside the candidate is removed.
        for (int i = 0; i < names.size(); i++)
        {
            String tag = tags.get(i);
            if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.COUNTRY.name()))
            {
                countryIndex = i;
                break;
            }
        }
        if (countryIndex >= 0)
        {
            // remove the same indexed country location
            names.remove(countryIndex);
            tags.remove(countryIndex);
        }

    }

    private static String getKey(TagCandidate candidate)
    {

        String key = "";
        List<String> name = candidate.getName();
        List<String> tag = candidate.getTag();
        for (int i = 0; i < name.size(); i++)
        {
            String tagEle = tag.get(i);
            // Ignore country tag
            if (tagEle.equalsIgnoreCase(TagCandidate.GEOCODER.COUNTRY.name()))
                continue;

            String nameEle = name.get(i);
            // Name/tag pairs are joined with no separator between pairs. Example: names [n1, n2]
            // with tags [t1, COUNTRY] give "n1_t1".
            key += nameEle + "_" + tagEle;
        }

        return key;
    }

    // The container to hold unique candidates
    static class Candidate
    {
        // The unique key for this candidate;
        String       key;
        // The original index of this candidate
        int          idx;
        // The first candidate with this unique key
        TagCandidate tagCandidate;

        public Candidate(String key, int idx, TagCandidate tagCandidate)
        {
            super();
            this.key = key;
            this.idx = idx;
            this.tagCandidate = tagCandidate;
        }
    }
}
