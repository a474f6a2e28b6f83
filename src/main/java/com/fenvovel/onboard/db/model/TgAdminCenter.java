/*
 * Gson-mapped admin center: an id read from admin_center_id, a point, type, mask value,
 * population, names with their translations, and a geohash set. calclateNameLanguageCount()
 * reports how many distinct languages those names cover.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TgAdminCenter extends TgHierarchialModel
{
    @SerializedName("admin_center_id")private long id;
    private GeoPoint point;
    private TgAdminType type;
    private TgMaskValue maskValue;
    private long population;

    /**
     * Starts empty, so calclateNameLanguageCount() returns 0 until names are set;
     * setNameList(null) gives the same 0.
     */
    private List<TgName> nameList = new ArrayList<>();

    private Set<String> geohashSet;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public GeoPoint getPoint()
    {
        return point;
    }

    public void setPoint(GeoPoint point)
    {
        this.point = point;
    }

    public TgAdminType getType()
    {
        return type;
    }

    public void setType(TgAdminType type)
    {
        this.type = type;
    }

    public TgMaskValue getMaskValue()
    {
        return maskValue;
    }

    public void setMaskValue(TgMaskValue maskValue)
    {
        this.maskValue = maskValue;
    }

    public long getPopulation()
    {
        return population;
    }

    public void setPopulation(long population)
    {
        this.population = population;
    }

    public List<TgName> getNameList()
    {
        return nameList;
    }

    public void setNameList(List<TgName> nameList)
    {
        this.nameList = nameList;
    }

    public Set<String> getGeohashSet()
    {
        return geohashSet;
    }

    public void setGeohashSet(Set<String> geohashSet)
    {
        this.geohashSet = geohashSet;
    }

    /**
     * Counts distinct language codes across every name and every translated name. The comparison
     * is exact, so "ENG" and "eng" count as two. Example: a name in ENG with translations in FRE
     * and ENG, plus a second name in FRE, gives {ENG, FRE}, so 2.
     */
    public int calclateNameLanguageCount()
    {
        Set<String> language = new HashSet<>();
        if (CollectionUtils.isEmpty(nameList))
        {
            return 0;
        }

        for (TgName name : nameList)
        {
            if (StringUtils.isNotBlank(name.getLanguage()))
            {
                language.add(name.getLanguage());
            }

            // A name without translations has already had its own language counted above before
            // this skip.
            if (CollectionUtils.isEmpty(name.getTransNameList()))
            {
                continue;
            }

            for (TgTranslatedName translatedName : name.getTransNameList())
            {
                if (StringUtils.isNotEmpty(translatedName.getLanguage()))
                {
                    language.add(translatedName.getLanguage());
                }
            }
        }
        return language.size();
    }
}
