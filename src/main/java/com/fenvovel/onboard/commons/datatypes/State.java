/*
 * Identifies a state by its country and name, with an optional RichState that is carried along but
 * plays no part in identity. Equality and hashing use country and name only. Ordering sorts by the
 * country's name and then by the state name, with nulls first at each step, so States can serve as
 * map keys and be sorted.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;

import java.util.Comparator;

import org.apache.commons.lang.builder.CompareToBuilder;

public class State implements Comparable<State>
{
    private ACCountry country;
    private String name;
    
    /**
     * Package-private and left out of equals, hashCode and compareTo, so two States differing only
     * here are equal.
     */
    RichState richState ;

    /**
     * Converts the code string with ACCountry.valueOf; what happens for a string it does not
     * recognise depends on that method.
     */
    public State(String country, String name)
    {
        super();
        this.country = ACCountry.valueOf(country);
        this.name = name;
        this.richState = null;
    }
    public State(ACCountry country, String name)
    {
        super();
        this.country = country;
        this.name = name;
        this.richState = null;
    }
    public State(String country, String name, RichState richState)
    {
        super();
        this.country = ACCountry.valueOf(country);
        this.name = name;
        this.richState = richState;
    }
    
    public State(ACCountry country, String name, RichState richState)
    {
        super();
        this.country = country;
        this.name = name;
        this.richState = richState;
    }
    
    public RichState getRichState() {
        return richState;
    }
    
    public void setRichState(RichState richState) {
        this.richState = richState;
    }

    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public ACCountry getCountry()
    {
        return country;
    }
    public void setCountry(ACCountry country)
    {
        this.country = country;
    }

    @Override
    public int hashCode()
    {
        // Same 31-multiplier combination of country and name that equals compares, so equal States
        // hash alike; a null part adds 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((country == null) ? 0 : country.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        State other = (State) obj;
        if (country == null)
        {
            if (other.country != null)
            {
                return false;
            }
        }
        else if (!country.equals(other.country))
        {
            return false;
        }
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public int compareTo(State other)
    {
        // CompareToBuilder skips later appends once one differs, so the name only breaks ties
        // between countries; it also puts a null name before any non-null one.
        return new CompareToBuilder().
                append(country, other.country,
                        new Comparator<ACCountry>()
                        {
                            @Override
                            public int compare(ACCountry left, ACCountry right)
                            {
                                // Equal references, both nulls included, compare as equal;
                                // otherwise a null country sorts first, and two countries are
                                // ordered by getName, e.g. names "Alpha" and "Beta" give a
                                // negative result whatever their state names.
                                if(left == right)
                                {
                                    return 0;
                                }
                                else if(left==null)
                                {
                                    return -1;
                                }
                                else if(right==null)
                                {
                                    return 1;
                                }
                                else 
                                {
                                    return new CompareToBuilder().append(left.getName(), right.getName()).
                                            toComparison();
                                }
                                
                            }
                        }
                   ).
                append(name, other.name).
                toComparison();
    }
    
}
