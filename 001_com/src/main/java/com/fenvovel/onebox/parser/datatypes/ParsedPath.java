package com.fenvovel.onebox.parser.datatypes;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One candidate reading of the query: an ordered token list together with its scores, source
 * module and country data.
 */
public class ParsedPath {

    private List<ParsedToken> parsedTokenList = new ArrayList<ParsedToken>();
    private double score;
    private double adminScore;
    private double knowledgePoiScore = 0;
    private double modelScore;
    private boolean isAdminCategoryWithWholeBrand = false;
    private GeoCode adminCenterFromKnowledge;
    private boolean isTopAdminFromKnowledge = false;
    private List<GeoCode> adminCenters = null;
    private List<Partition> partitions = null;
    private List<Parser> parsers = null;
    private String module;
    /**
     * The model name defaults to "" rather than null.
     */
    private String modelName = "";
    private List<ACCountry> countriesFromModel;
    private List<ACCountry> countryFromKnowledge;

    public void setAdminCenter(GeoCode adminCenter) {
        if(adminCenter != null) {
            // Stores a copy of the given GeoCode. A null argument is ignored and leaves the
            // previous center in place.
            this.adminCenterFromKnowledge = new GeoCode(adminCenter);
        }
    }

    public GeoCode getAdminCenter() {
        return this.adminCenterFromKnowledge;
    }

    public void setTopAdminFlag(boolean isTopAdmin) {
        this.isTopAdminFromKnowledge = isTopAdmin;
    }

    public boolean isTopAdmin() {
        return isTopAdminFromKnowledge;
    }

    public void setAdminCategoryWithWholeBrand(boolean isAdminCategoryWithWholeBrand) {
        this.isAdminCategoryWithWholeBrand = isAdminCategoryWithWholeBrand;
    }

    public boolean isAdminCategoryWithWholeBrand() {
        return isAdminCategoryWithWholeBrand;
    }

    public double getAdminScore() {
        return adminScore;
    }

    public void setAdminScore(double adminScore) {
        this.adminScore = adminScore;
    }

    public double getKnowledgePoiScore() {
        return knowledgePoiScore;
    }

    public void setKnowledgePoiScore(double knowledgePoiScore) {
        this.knowledgePoiScore = knowledgePoiScore;
    }

    public List<ACCountry> getCountriesFromModel() {
        return countriesFromModel;
    }

    public void setCountriesFromModel(List<ACCountry> countriesFromModel) {
        this.countriesFromModel = countriesFromModel;
    }

    public ParsedPath(String module) {
        this.module = module;
    }

    public ParsedPath(String module, List<ACCountry> countryFromKnowledge) {
        this.module = module;
        this.countryFromKnowledge = countryFromKnowledge;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public List<ParsedToken> getParsedTokenList() {
        return parsedTokenList;
    }

    public void setParsedTokenList(List<ParsedToken> parsedTokenList) {
        this.parsedTokenList = parsedTokenList;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void addModule(String module) {
        // Joins modules with "_", so "maxent" then "admin" gives "maxent_admin". A null or empty
        // current module is simply replaced.
        if ((this.module != null) && (!this.module.isEmpty())) {
            this.module += "_" + module;
        } else {
            this.module = module;
        }
    }

    public boolean isExactPath() {
        // A path with no tokens counts as exact.
        for (ParsedToken token : parsedTokenList) {
            if (!OneboxTagHelper.isExactTag(token.getTag())) {
                return false;
            }
        }
        return true;
    }

    public List<ACCountry> getCountryFromKnowledge() {
        return countryFromKnowledge;
    }

    public void setCountryFromKnowledge(List<ACCountry> countryFromKnowledge) {
        this.countryFromKnowledge = countryFromKnowledge;
    }

    @Override
    public String toString() {

        // When partitions are set, the output adds modelScore and partitions but leaves out
        // modelName and countriesFromModel.
        if (partitions != null) {
            return "ParsedPath [parsedTokenList=" + parsedTokenList + ", score=" + score + ", modelScore=" + modelScore
                    + ", adminScore=" + adminScore + ", module=" + module + ", countryFromKnowledge=" + countryFromKnowledge
                    + ", partitions=" + partitions
                    + "]";
        } else {
            return "ParsedPath [parsedTokenList=" + parsedTokenList + ", score=" + score + ", adminScore=" + adminScore
                    + ", module=" + module + ", modelName=" + modelName + ", countriesFromModel=" + countriesFromModel
                    + ", countryFromKnowledge=" + countryFromKnowledge
                    + "]";
        }

    }

    /**
     * Only the token list takes part in hashing and equality, matching equals below. Paths with
     * the same tokens but different scores, modules or countries count as equal in sets and maps.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((parsedTokenList == null) ? 0 : parsedTokenList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ParsedPath other = (ParsedPath) obj;
        if (parsedTokenList == null) {
            if (other.parsedTokenList != null) {
                return false;
            }
        } else if (!parsedTokenList.equals(other.parsedTokenList)) {
            return false;
        }
        return true;
    }

    public String getToken(Tag tag)
    {
        for(ParsedToken token: parsedTokenList)
        {
            // Tags are compared by reference. The text of the first matching token is returned, or
            // "" when no token has that tag.
            if(token.getTag() == tag)
            {
                return token.getToken();
            }
        }
        return "";
    }

    public List<GeoCode> getAdminCenters() {
        return adminCenters;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public void setPartitions(List<Partition> partitions) {
        this.partitions = partitions;
    }

    public void setAdminCenters(List<GeoCode> adminCenters) {
        this.adminCenters = adminCenters;
    }

    public List<Parser> getParsers() {
        return parsers;
    }

    public void setParsers(List<Parser> parsers) {
        this.parsers = parsers;
    }

    public double getModelScore() {
        return modelScore;
    }

    public void setModelScore(double modelScore) {
        this.modelScore = modelScore;
    }
}
