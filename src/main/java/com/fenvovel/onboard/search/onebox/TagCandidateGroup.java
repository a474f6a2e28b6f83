/*
 * Groups tag candidates that share one tag type and picks among them by administrative area. The
 * constructor seeds the group with its own type. Each later addCandidate turns that candidate's
 * LOCALITY, CITY, COUNTY, STATE and ZIP names into an Address in multiAdmins, so the seed never
 * gets an entry there. compareTag succeeds when any member matches, and pickCandidate returns the
 * first member, in insertion order, whose admin tags all agree with a given address.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.datatypes.Address;

import java.util.ArrayList;
import java.util.List;

public class TagCandidateGroup extends TagCandidate
{

    private List<TagCandidate> candidates = new ArrayList<TagCandidate>();
    private List<Address> multiAdmins = new ArrayList<Address>();

    public TagCandidateGroup(TagCandidate tagType)
    {
        super(tagType);
        // The list is empty before this call, so its size becomes 1 and loadAdmin is skipped for
        // the seed.
        addCandidate(tagType);
    }

    @Override
    public boolean compareTag(TagCandidate tagCandidate)
    {
        for (TagCandidate candidate : candidates)
        {
            if (candidate.compareTag(tagCandidate))
            {
                return true;
            }
        }
        return false;
    }

    public TagCandidate pickCandidate(Address address)
    {
        for(TagCandidate candidate : candidates)
        {
            if(matchAdmin(candidate, address))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Reads tags and names as parallel lists by index. Tag kinds compare ignoring case, but a name
     * must equal the address field exactly, and tags outside the five admin kinds are skipped.
     * Example: tags [CITY, STATE] with names [Springfield, IL] match city Springfield and state
     * IL, but not state il.
     */
    private boolean matchAdmin(TagCandidate candidate, Address address)
    {
        if(candidate.isAdminEmpty())
        {
            return false;
        }    	
        List<String> tags = candidate.getTag();
        List<String> names = candidate.getName();
        for(int index=0; index<tags.size(); index++){
        	String tag = tags.get(index);
        	String name = names.get(index);
        	if(tag.equalsIgnoreCase(GEOCODER.LOCALITY.name()) && !name.equals(address.getLocality()))
        	{
        		return false;
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.CITY.name()) && !name.equals(address.getCity()))
        	{
        		return false;
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.COUNTY.name()) && !name.equals(address.getCounty()))
        	{
        		return false;
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.STATE.name()) && !name.equals(address.getState()))
        	{
        		return false;
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.ZIP.name()) && !name.equals(address.getPostalcode()))
        	{
        		return false;
        	}
        }
        return true;
    }

    public List<TagCandidate> getCandidates()
    {
        return candidates;
    }

    public void setCandidates(List<TagCandidate> candidates)
    {
        // Replaces the member list without rebuilding multiAdmins.
        this.candidates = candidates;
    }

    public List<Address> getMultiAdmins()
    {
        return multiAdmins;
    }

    public void setMultiAdmins(List<Address> multiAdmins)
    {
        this.multiAdmins = multiAdmins;
    }

    public void addCandidate(TagCandidate candidate)
    {
    	candidates.add(candidate);
    	if(candidates.size()>1)
    		loadAdmin(candidate);
    }

    private void loadAdmin(TagCandidate candidate)
    {
        List<String> tags = candidate.getTag();
        List<String> names = candidate.getName();
        // A candidate with empty admin data adds nothing, so multiAdmins can have fewer entries
        // than there are candidates after the seed. If a kind repeats in the tags, the later name
        // wins.
        if(candidate.isAdminEmpty()){
        	return;
        }
        Address address = new Address();
        for(int index=0; index<tags.size(); index++){
        	String tag = tags.get(index);
        	if(tag.equalsIgnoreCase(GEOCODER.LOCALITY.name()))
        	{
        		address.setLocality(names.get(index));
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.CITY.name()))
        	{
        		address.setCity(names.get(index));
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.COUNTY.name()))
        	{
        		address.setCounty(names.get(index));
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.STATE.name()))
        	{
        		address.setState(names.get(index));
        	}
        	if(tag.equalsIgnoreCase(GEOCODER.ZIP.name()))
        	{
        		address.setPostalcode(names.get(index));
        	}
        }
        multiAdmins.add(address);
    }
}
