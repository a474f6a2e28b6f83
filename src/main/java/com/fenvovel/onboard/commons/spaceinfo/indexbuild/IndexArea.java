/*
 * Holds one index area: its path, covered countries, packer version, delta space name, layer and
 * properties, with the path alone deciding equality, hashing and ordering. enrich rebases the path
 * onto a packed base path and then enriches each country in turn.
 */
package com.fenvovel.onboard.commons.spaceinfo.indexbuild;

import com.fenvovel.onboard.index.utils.json.NotExpose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

public class IndexArea implements Comparable<IndexArea>
{
    /**
     * Starts as an empty list, but setIndexCountryList may store null, which is why
     * addIndexCountry recreates the list when it finds null.
     */
    private List<IndexCountry> indexCountryList = new ArrayList<>();
    private String indexPath;
    private String packerVersion;
    private String trueDeltaSpaceName;

    private IndexLayer layer;

    @NotExpose
    private IndexProperties indexProperties;

    public String getPackerVersion()
    {
        return packerVersion;
    }

    public void setPackerVersion(String packerVersion)
    {
        this.packerVersion = packerVersion;
    }

    public List<IndexCountry> getIndexCountryList()
    {
        return indexCountryList;
    }

    public void setIndexCountryList(List<IndexCountry> indexCountryList)
    {
        this.indexCountryList = indexCountryList;
    }

    public void addIndexCountry(IndexCountry indexCountry)
    {
        if (indexCountryList == null)
        {
            indexCountryList = new ArrayList<>();
        }
        indexCountryList.add(indexCountry);
    }

    public String getIndexPath()
    {
        return indexPath;
    }

    public void setIndexPath(String indexPath)
    {
        this.indexPath = indexPath;
    }

    /**
     * Two areas with the same path are equal even when their countries or layers differ, so a
     * HashSet of areas keeps only the first one added per path.
     */
    public boolean equals(Object another)
    {
        if (this == another)
        {
            return true;
        }

        if (!(another instanceof IndexArea))
        {
            return false;
        }

        IndexArea anotherIndexArea = (IndexArea) another;

        return indexPath != null ? indexPath.equals(anotherIndexArea.indexPath) : anotherIndexArea.indexPath == null;
    }

    public int hashCode()
    {
        return indexPath != null ? indexPath.hashCode() : 0;
    }

    /**
     * ObjectUtils.compare puts a null path before any non-null path; a null argument sorts before
     * this area because 1 is returned.
     */
    public int compareTo(IndexArea another)
    {
        if (another != null)
        {
            return ObjectUtils.compare(indexPath, another.indexPath);
        }
        return 1;
    }

    /**
     * indexPath must be set, or startsWith throws NullPointerException. A separator is added only
     * for a relative path: with separator "/" and base "/pack", both "idx" and "/idx" become
     * "/pack/idx". Each call prefixes again, so a second call gives "/pack/pack/idx".
     */
    public void enrich(String packedBasePath)
    {
        if (!indexPath.startsWith(File.separator))
        {
            packedBasePath = packedBasePath + File.separator;
        }
        indexPath = packedBasePath + indexPath;

        // The path is already rebased by this point, so a null or empty country list skips only
        // the country step.
        if (CollectionUtils.isEmpty(indexCountryList))
        {
            return;
        }

        for (IndexCountry indexCountry : indexCountryList)
        {
            indexCountry.enrich();
        }
    }

    public String getTrueDeltaSpaceName()
    {
        return trueDeltaSpaceName;
    }

    public void setTrueDeltaSpaceName(String trueDeltaSpaceName)
    {
        this.trueDeltaSpaceName = trueDeltaSpaceName;
    }

    public IndexProperties getIndexProperties()
    {
        return indexProperties;
    }

    public void setIndexProperties(IndexProperties indexProperties)
    {
        this.indexProperties = indexProperties;
    }

    public IndexLayer getLayer()
    {
        return layer;
    }

    public void setLayer(IndexLayer layer)
    {
        this.layer = layer;
    }

}
