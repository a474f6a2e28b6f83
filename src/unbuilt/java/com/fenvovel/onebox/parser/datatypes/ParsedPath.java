/*
 * Represents one candidate parse of a query as an ordered list of tagged tokens, along with its
 * scores, a module string, country lists, a knowledge context and a score log. Equality and
 * hashing depend only on the token list, so two paths with the same tokens but different scores
 * compare equal. Helper methods read the token list to build an Address, find a token by tag, list
 * the tags, and decide whether the path is exact or weak. None of these helpers change the path.
 */
package com.fenvovel.onebox.parser.datatypes;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.commands.ranker.OneboxRankerConstant;
import com.fenvovel.onebox.parser.maxent.Parser;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.TaggingStatus;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed path is an array of tokens each having tag which represents address component
 */
public class ParsedPath {

    /**
     * Starts as an empty list and may be replaced, or set to null, through the setter. Only
     * isWeakPath, hashCode and equals guard against a null list; the other readers iterate it
     * directly.
     */
    private List<ParsedToken> parsedTokenList = new ArrayList<ParsedToken>();

    private double score;
    private double adminScore;
    private double modelScore;
    
    /**
     * Both stay null unless set, and toString switches to its partition format whenever partitions
     * is non-null.
     */
    private List<Partition> partitions = null;
    private List<Parser> parsers = null;

    /**
     * Starts empty; addModule joins later names with underscores.
     */
    private String module = "";
    private String modelName = "";
    private List<ACCountry> countriesFromModel;
    private List<ACCountry> countryFromKnowledge;

    /**
     * Both start as fresh instances, so their getters return non-null unless setKnowledgeContext
     * is given null.
     */
    private KnowledgeContext knowledgeContext = new KnowledgeContext();
    private ScoreLog scoreLog = new ScoreLog();
    private TaggingStatus taggingStatus;

    public double getAdminScore() {
        return adminScore;
    }

    public void setAdminScore(double adminScore) {
        this.adminScore = adminScore;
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

    /**
     * An underscore is added only when a module is already present. Starting from "",
     * addModule("admin") gives "admin", and then addModule("xstreet") gives "admin_xstreet".
     */
    public void addModule(String module) {
        if (this.module != null && !this.module.isEmpty()) {
            this.module += "_" + module;
        } else {
            this.module = module;
        }
    }

    /**
     * The path is exact match path if all the parsed tokens are exact match tokens
     *
     * @return True if path is exact match path
     */
    public boolean isExactPath() {
        // An empty token list returns true, since no token fails the check.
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
        // The two formats differ: with partitions set it prints modelScore and partitions, and
        // otherwise it prints modelName and countriesFromModel.
        if (partitions != null) {
            return "ParsedPath [parsedTokenList=" + parsedTokenList + ", score=" + score + ", modelScore=" + modelScore +
                    ", adminScore=" + adminScore + ", module=" + module + ", countryFromKnowledge=" + countryFromKnowledge + ", partitions=" + partitions + "]";
        } else {
            return "ParsedPath [parsedTokenList=" + parsedTokenList + ", score=" + score + ", adminScore=" + adminScore +
                    ", module=" + module + ", modelName=" + modelName + ", countriesFromModel=" + countriesFromModel
                    + ", countryFromKnowledge=" + countryFromKnowledge + "]";
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the token list is hashed, matching equals, and list hashing goes through each
        // ParsedToken's case-insensitive hashCode.
        result = prime * result + ((parsedTokenList == null) ? 0 : parsedTokenList.hashCode());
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
    
    /**
     * This method will get the token text of the first ParsedToken which has the passed tag.
     * @param tag Tag that need to be fetched
     * @return the token text if tag available otherwise an empty string.
     */
    public String getToken(Tag tag) {
    	// Returns the first match in list order, comparing tags by identity. A missing tag gives
    	// an empty string rather than null.
    	for(ParsedToken t : parsedTokenList) {
    		if(t.getTag() == tag) {
    			return t.getToken();
    		}
    	}
    	return "";
    }
    
    public List<Partition> getPartitions() {
		return partitions;
	}

	public void setPartitions(List<Partition> partitions) {
		this.partitions = partitions;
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

	public void setKnowledgeContext(KnowledgeContext knowledgeContext) {
		this.knowledgeContext = knowledgeContext;
	}

	public KnowledgeContext getKnowledgeContext() {
		return knowledgeContext;
	}
	public ScoreLog getScoreLog() {
		return scoreLog;
	}
	/**
	 * Replaces this path's log with a new one built from the given log, so entries added here
	 * later do not reach the other path's list. A null argument yields an empty log.
	 */
	public void copyScoreLog(ScoreLog otherScoreLog){
		this.scoreLog = new ScoreLog(otherScoreLog);
	}

    /**
     * Get Address from parsed path.
     * @return Address that has components of path.
     */
    public Address getAddressFromPath() {
        Address addr = new Address();

        // Each token prefers its normalized text and falls back to the raw token, and tokens with
        // other tags are skipped. When two tokens share a tag, the later one is passed to the same
        // setter after the earlier one.
        for (ParsedToken token : parsedTokenList) {
            if (Tag.COUNTRY.equals(token.getTag())) {
                addr.setCountry(token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken());
            } else if (Tag.STATE.equals(token.getTag())) {
                addr.setState(token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken());
            } else if (Tag.COUNTY.equals(token.getTag())) {
                addr.setCounty(token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken());
            } else if (Tag.CITY.equals(token.getTag())) {
                addr.setCity(token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken());
            } else if (Tag.LOCALITY.equals(token.getTag())) {
                addr.setLocality(token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken());
            } else if (Tag.ZIP.equals(token.getTag())) {
                addr.setPostalcode(token.getNormalizedToken() == null ? token.getToken() : token.getNormalizedToken());
            }
        }
        return addr;
    }
    public TaggingStatus getTaggingStatus() {
        return taggingStatus;
    }
    public void setTaggingStatus(TaggingStatus taggingStatus) {
        this.taggingStatus = taggingStatus;
    }

    /**
     * Returns true only for paths of two or more tokens. It is true either when the knowledge
     * check finds the BRAND token text (empty if there is none) weak, or when the first CATEGORY
     * or TOP_BRAND brand token that the config calls weak has an exact-admin neighbour. For
     * example, with tokens [BRAND, CITY], a configured weak brand and a false knowledge check, the
     * result is true if Tag.isExactAdmin(CITY) holds. With [COUNTRY, BRAND], the country neighbour
     * is skipped and there is no next token, so the result stays false.
     */
    public boolean isWeakPath(ACLanguage language, ACCountry country){

        boolean isWeekPath = false;

        if(null != parsedTokenList && parsedTokenList.size() > 1) {

            isWeekPath = OneboxRankerConstant.isWeekCategoryFromKnowledge(this.getToken(Tag.BRAND), language, country);

            if (!isWeekPath) {

                for (int i = 0; i < parsedTokenList.size(); i++) {
                    ParsedToken tag = parsedTokenList.get(i);

                    if ((TokenType.CATEGORY.equals(tag.getSubTagType()) || TokenType.TOP_BRAND.equals(tag.getSubTagType())) && Tag.BRAND.equals(tag.getTag())) {
                        if(OneboxConfig.isTokenWeakCategoryOrChain(tag.getId(), tag.getSubTagType())){

                            // only the first weak category/chain decides, based on its non-country neighbours
                            boolean isPrevExactAdmin = false;
                            boolean isNextExactAdmin = false;

                            if( i> 0 && !Tag.COUNTRY.equals(parsedTokenList.get(i-1).getTag())) {
                                isPrevExactAdmin = Tag.isExactAdmin(parsedTokenList.get(i-1).getTag());
                            }

                            if(i < parsedTokenList.size() - 1 && !Tag.COUNTRY.equals(parsedTokenList.get(i+1).getTag())) {
                                isNextExactAdmin = Tag.isExactAdmin(parsedTokenList.get(i+1).getTag());
                            }

                            if(isPrevExactAdmin || isNextExactAdmin){
                                isWeekPath = true;
                            }

                            // The loop ends here even when neither neighbour qualified, so a later
                            // weak token cannot turn the result true, even one that sits next to
                            // an exact admin.
                            break;
                        }
                    }
                }
            }
        }
        return isWeekPath;
    }

    public List<Tag> getAllTagsInEachParsedToken(){

        List<Tag> allTagsInPath = new ArrayList<>();
        for(ParsedToken e : parsedTokenList){
            // Null entries are skipped, but a token whose tag is null still adds a null element.
            // The result can therefore be shorter than the token list, but never longer.
            if(null != e)
                allTagsInPath.add(e.getTag());
        }
        return allTagsInPath;
    }
}
