package com.fenvovel.onboard.index.address.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.index.address.datatype.LangName;
import com.fenvovel.onboard.index.address.splitter.Splitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * An admin area record (AD) of a txd file:
 * {@code AD;id;country;level;name:LANG|name:LANG...}, where the country is an ISO code, the level
 * the vendor key of the admin level (A0, A1, A8, PA, PB, PC...) and the first name the primary
 * one.
 */
public class ADRecord
{
    public String id;

    public ACCountry country;

    public String level;

    public List<LangName> names = new ArrayList<>();

    public ADRecord(String line)
    {
        String[] fields = Splitter.getTXDSplitter().split(line);
        if (fields.length < 5 || !"AD".equals(fields[0]))
        {
            throw new IllegalArgumentException("Not an AD record: " + line);
        }
        id = fields[1];
        country = ACCountry.parseBasicCountry(fields[2]);
        level = fields[3];
        for (String name : StringUtils.split(fields[4], '|'))
        {
            names.add(new LangName(name));
        }
    }

    /**
     * The first name, or null when the record has none.
     */
    public LangName getPrimaryName()
    {
        return names.isEmpty() ? null : names.get(0);
    }
}
