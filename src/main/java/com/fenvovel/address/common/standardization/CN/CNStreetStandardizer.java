/*
 * Parses Chinese street names into a Street made of prefix direction, root name, suffix direction,
 * suffix road type and house number, after first offering the text to a route-number standardizer.
 * generateStreetPatterns builds the regexes from the knowledge repository's suffix and
 * numeric-word lists and writes them to disk, and initialize reads the same named patterns back,
 * so generated files must exist and initialize must run before standardize. standardize calls
 * standardizeLocalStreetName, which normalizes the text, tries nine patterns in a fixed order and
 * hands the first match's parts to constructStreet, which maps each part to its repository root.
 */
package com.fenvovel.address.common.standardization.CN;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStreetStandardizer;
import com.fenvovel.address.common.util.PatternUtil;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CNStreetStandardizer extends ComponentStreetStandardizer {

	// For route number standardizing.
	public static final String PATTERN_CONFIG_ROUTNUMBER_PATH = "/routenumber";

	/**
	 * These fields are compiled in generateStreetPatterns or loaded in initialize, then shared by
	 * every call. standardizeLocalStreetName tries them in declaration order and uses the first
	 * full match. The group indices read there assume that PATTERN_DIRECTION, each suffix
	 * alternation and each optional separator add exactly one capturing group.
	 */
	public Pattern PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE;
    public Pattern PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE;
    public Pattern PATTERN_STREET_TYPE_STREET_TYPE;
    public Pattern PATTERN_DIRECTION_STREET_TYPE_0;
    public Pattern PATTERN_STREET_TYPE_DIRECTION;
    public Pattern PATTERN_DIRECTION_STREET_TYPE_1;
    public Pattern PATTERN_STREET_TYPE;
    public Pattern PATTERN_DIRECTION_0;
    public Pattern PATTERN_DIRECTION_1;
    /**
     * Lazy and at least one character long, so the name takes as little as it can and the later
     * parts get the rest. A name whose length is below 2 is therefore exactly one character.
     */
    public String PATTERN_STREET_NAME = "(.+?)";
    /**
     * Optional trailing digit run with an optional marker character. It is a capture group of its
     * own, so it counts in the group numbering.
     */
    public String PATTERN_DOOR_NUMBER_MAY = "(\\d+[弄|号]?)?";
    /**
     * Matches 第 directly followed by digits; normalizeNumbers keeps only group 2, the digits.
     */
    private static Pattern PATTERN_DOOR_NUMBER_ORDINARY = Pattern.compile("(第)(\\d+)");
    /**
     * Optional digits between the name or direction and the suffix. When absent the group is null,
     * which the branches check through StringUtils before use.
     */
    public String PATTERN_NUMBER_ROAD_MAY = "(\\d+)?";
    public Pattern PATTERN_NUMERIC_WORD;

	/**
	 * Tried first by standardize; it is generated and initialized under the routenumber
	 * subdirectory of the same roots.
	 */
	protected final CNRouteNumberStandardizer routeNumberStandardizer = new CNRouteNumberStandardizer();
	
	/**
	 * Whole words that isOneTerm keeps as one root instead of splitting them into a name and a
	 * direction. String.matches is used, so a word counts only if it is the entire combined term.
	 */
	private static String excludeDirectionWord="(中山|中国|南门港|东方红|北池子|东大门|西大门|北大门|南大门|东铁桥)";
	@Override
	public void generateStreetPatterns(String outRoot) {
		// With no suffixes the alternation is the empty group, which still counts as one capturing
		// group, so the indices used in standardizeLocalStreetName stay valid and the suffix then
		// matches empty text.
		String streetSuffixString_ ="()";
		if (!CollectionUtils.isEmpty(knowledgeRepository.getStreetSuffixList())) {
			streetSuffixString_ =  createPatternFromAliasContainers(knowledgeRepository.getStreetSuffixList());
        }
		 String streetPrefixString_ ="()";
		 if (CollectionUtils.isNotEmpty(attachedAliases)) {
			 createPatternFromAttchedAliases(attachedAliases);
	     }
		 // Every pattern is anchored at both ends and used with matches(), so the whole normalized
		 // name must fit. In this one the groups are optional direction (1), name (3), direction
		 // (5), suffix (7), suffix (9) and door digits (10).
		 PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = Pattern.compile(
	                "^" + PATTERN_DIRECTION+"?" + "([\\s-,]?)"
	                + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + PATTERN_DIRECTION + "([\\s-,]?)"
	                + streetSuffixString_ + "([\\s-,]?)"
	                + streetSuffixString_ + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + streetSuffixString_+ "([\\s-,]?)"
	                + PATTERN_DIRECTION + "([\\s-,]?)"
	                + streetSuffixString_ + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_STREET_TYPE_STREET_TYPE = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + streetSuffixString_ + "([\\s-,]?)"
	                + streetSuffixString_ + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_DIRECTION_STREET_TYPE_0 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + PATTERN_DIRECTION + "([\\s-,]?)"
	                + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)"
	                + streetSuffixString_ + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_STREET_TYPE_DIRECTION = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + streetSuffixString_ + "([\\s-,]?)"
	                + PATTERN_DIRECTION + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_DIRECTION_STREET_TYPE_1 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]?)"
	                + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)"
	                + streetSuffixString_ + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_STREET_TYPE = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + PATTERN_NUMBER_ROAD_MAY + "([\\s-,]?)"
	                + streetSuffixString_ + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_DIRECTION_0 = Pattern.compile("^" + PATTERN_STREET_NAME + "([\\s-,]?)"
	                + PATTERN_DIRECTION + PATTERN_DOOR_NUMBER_MAY + "$");
	        PATTERN_DIRECTION_1 = Pattern.compile("^" + PATTERN_DIRECTION + "([\\s-,]?)"
	                + PATTERN_STREET_NAME + PATTERN_DOOR_NUMBER_MAY + "$");
	        // replaceNumbers relies on this pattern exposing the matched numeric word as group 1.
	        PATTERN_NUMERIC_WORD = Pattern.compile(createPatternFromAliasContainers(knowledgeRepository.getNumericWordList()));
	        
	        // Each pattern is saved under its field name, and initialize loads by the same names,
	        // so renaming one side breaks loading.
	        PatternUtil.writePattern(PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE,outRoot,"PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
	        PatternUtil.writePattern(PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE,outRoot,"PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
	        PatternUtil.writePattern(PATTERN_STREET_TYPE_STREET_TYPE,outRoot,"PATTERN_STREET_TYPE_STREET_TYPE");
	        PatternUtil.writePattern(PATTERN_DIRECTION_STREET_TYPE_0,outRoot,"PATTERN_DIRECTION_STREET_TYPE_0");
	        PatternUtil.writePattern(PATTERN_STREET_TYPE_DIRECTION,outRoot,"PATTERN_STREET_TYPE_DIRECTION");
	        PatternUtil.writePattern(PATTERN_DIRECTION_STREET_TYPE_1,outRoot,"PATTERN_DIRECTION_STREET_TYPE_1");
	        PatternUtil.writePattern(PATTERN_STREET_TYPE,outRoot,"PATTERN_STREET_TYPE");
	        PatternUtil.writePattern(PATTERN_DIRECTION_0,outRoot,"PATTERN_DIRECTION_0");
	        PatternUtil.writePattern(PATTERN_DIRECTION_1,outRoot,"PATTERN_DIRECTION_1");
	        PatternUtil.writePattern(PATTERN_NUMERIC_WORD,outRoot,"PATTERN_NUMERIC_WORD");
	       
	        routeNumberStandardizer.generateStreetPatterns(outRoot+PATTERN_CONFIG_ROUTNUMBER_PATH);
	
	}

	/**
	 * Synchronized, and returns at once if init is already set. Base initialization runs first,
	 * then the route-number standardizer is pointed at its subdirectory, then each pattern field
	 * is replaced by the pattern saved under its name.
	 */
	@Override
	public synchronized boolean initialize(KnowledgeRepository repository, String patternRoot) {
		if (init) {
            return true;
        }
		
		super.initialize(repository, patternRoot);
		{
			routeNumberStandardizer.initialize(repository, patternRoot + PATTERN_CONFIG_ROUTNUMBER_PATH);
		}

		PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE = PatternUtil.getPattern(patternRoot, "PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE");
		PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE  = PatternUtil.getPattern(patternRoot, "PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE");
		PATTERN_STREET_TYPE_STREET_TYPE  = PatternUtil.getPattern(patternRoot, "PATTERN_STREET_TYPE_STREET_TYPE");
		PATTERN_DIRECTION_STREET_TYPE_0  = PatternUtil.getPattern(patternRoot, "PATTERN_DIRECTION_STREET_TYPE_0");
		PATTERN_STREET_TYPE_DIRECTION = PatternUtil.getPattern(patternRoot, "PATTERN_STREET_TYPE_DIRECTION");
		PATTERN_DIRECTION_STREET_TYPE_1 = PatternUtil.getPattern(patternRoot, "PATTERN_DIRECTION_STREET_TYPE_1");
		PATTERN_STREET_TYPE  = PatternUtil.getPattern(patternRoot, "PATTERN_STREET_TYPE");
		PATTERN_DIRECTION_0  = PatternUtil.getPattern(patternRoot, "PATTERN_DIRECTION_0");
		PATTERN_DIRECTION_1 = PatternUtil.getPattern(patternRoot, "PATTERN_DIRECTION_1");
		PATTERN_NUMERIC_WORD  = PatternUtil.getPattern(patternRoot, "PATTERN_NUMERIC_WORD");
		
		return true;
	}
	/**
	 * Returns null for empty or blank input or when matching throws. Otherwise it returns
	 * constructStreet's result, with the whole normalized name as root when no pattern matches.
	 * prefixRoadType is never set here, so it reaches constructStreet empty.
	 */
	public Street standardizeLocalStreetName(String originalStreetName,String streetName){
		if(StringUtils.isEmpty(streetName) || StringUtils.isBlank(streetName)){
			return null;
		}
		
		String prefixDirection ="";
		String suffixDirection = "";
		String prefixRoadType = "";
		String suffixRoadType = "";
		String houseNumber = "";
		String streetRoot = "";
		Matcher local_matcher = null;
		// Parenthesized text is dropped, punctuation removed and numeric words replaced by their
		// roots, then 第 is stripped before digits. normalizeNumbers runs last, so it also sees the
		// text that replaceNumbers produced.
		streetName=normalizeNumbers(replaceNumbers(StringHelper.removeConditionPunctuation(removeParentheses(streetName))));
		try {
			// The first match wins, so the more specific layouts are tried before the looser ones.
			if ((local_matcher = PATTERN_DIRECTION_STREET_TYPE_STREET_TYPE.matcher(streetName)).matches()) {
				String def_comb_dset_stype = local_matcher.group(3) + local_matcher.group(5);
				// The name and direction merge into one root when the name is one character or the
				// pair is an excluded word; in that case group 1 is not read. Only the else branch
				// keeps it, through trimToEmpty, because the optional group is null when absent.
				if(isOneTerm(local_matcher.group(3),local_matcher.group(5),def_comb_dset_stype)){
            		streetRoot = def_comb_dset_stype;
            	}else{
            		prefixDirection = StringUtils.trimToEmpty(local_matcher.group(1));
            		streetRoot = local_matcher.group(3);
            		suffixDirection = local_matcher.group(5);
            	}
            	String joinStreet= local_matcher.group(7)+local_matcher.group(9);
            	// Both suffix words are looked up together first. If the pair is a known suffix
            	// its root wins, otherwise only the last suffix word becomes the road type.
            	RootAliasContainer suffixRootContainer =knowledgeRepository.getStreetSuffixRoot(joinStreet);
            	if(null !=suffixRootContainer){
            		suffixRoadType = suffixRootContainer.getRoot();
            	}else{
            		suffixRoadType = local_matcher.group(9);
            	}
			}else if (( local_matcher = PATTERN_STREET_TYPE_DIRECTION_STREET_TYPE.matcher(streetName)).matches()) {
		        // A one-character name absorbs the first suffix word into the root; a longer name
		        // leaves group 3 out of the result.
		        if(local_matcher.group(1).length() <2){
		        	streetRoot  = local_matcher.group(1) + local_matcher.group(3);
		        }else{
		        	streetRoot  = local_matcher.group(1);
		        }
		       
		        suffixDirection = local_matcher.group(5);
		        suffixRoadType = local_matcher.group(7);
		    } else if ((local_matcher = PATTERN_STREET_TYPE_STREET_TYPE.matcher(streetName)).matches()) {
		        // With a one-character name the root is the name plus the first suffix and the
		        // road type is the second suffix. Longer names get the same joined-suffix lookup
		        // as the first branch.
		        if(local_matcher.group(1).length() <2){
		        	streetRoot = local_matcher.group(1) + local_matcher.group(3);
		        	suffixRoadType = local_matcher.group(5);
		        }else{
		        	streetRoot = local_matcher.group(1) ;
		        	String joinStreet = local_matcher.group(3)+local_matcher.group(5);
		        	RootAliasContainer suffixRootContainer =knowledgeRepository.getStreetSuffixRoot(joinStreet);
	            	if(null !=suffixRootContainer){
	            		suffixRoadType = suffixRootContainer.getRoot();
	            	}else{
	            		suffixRoadType = local_matcher.group(5);
	            	}
		        }
		    }else if( (local_matcher = PATTERN_DIRECTION_STREET_TYPE_0.matcher(streetName)).matches()) {
		    	// Groups here are name (1), direction (3), optional number (5), suffix (7) and
		    	// door digits (8). The door digits are appended to the root, and the number before
		    	// the suffix becomes the house number.
		    	String def_comb_dset_stype = local_matcher.group(1)+local_matcher.group(3);
		    	if(isOneTerm(local_matcher.group(1),local_matcher.group(3),def_comb_dset_stype)){
            		streetRoot = def_comb_dset_stype;
            	}else{
            		streetRoot = local_matcher.group(1);
                	suffixDirection = local_matcher.group(3);
            	}
            	if(StringUtils.isNotEmpty(local_matcher.group(8))){
            		streetRoot += local_matcher.group(8);
            	}
            	if(StringUtils.isNotEmpty(local_matcher.group(5))){
                	houseNumber =local_matcher.group(5);
                }
            	suffixRoadType = local_matcher.group(7);
		    }else if ((local_matcher = PATTERN_STREET_TYPE_DIRECTION.matcher(streetName)).matches()) {
		        streetRoot = local_matcher.group(1);
		        suffixRoadType = local_matcher.group(3);
		        suffixDirection = local_matcher.group(5);
		    } else if ((local_matcher = PATTERN_DIRECTION_STREET_TYPE_1.matcher(streetName)).matches()) {
		    	String def_comb_dset_stype = local_matcher.group(1)+local_matcher.group(3);
		    	// As in the PATTERN_DIRECTION_1 branch, the name in group 3, not the leading
		    	// direction, is the one whose one-character length decides the merge.
		    	if(isOneTerm(local_matcher.group(3),local_matcher.group(1),def_comb_dset_stype)){
            		streetRoot = def_comb_dset_stype;
            	}else{
            		prefixDirection = local_matcher.group(1);
            		streetRoot = local_matcher.group(3);
            	}
		        
		        // Group 5 is the optional number before the suffix; group 8, the door digits, is
		        // not read in this branch.
		        if (StringUtils.isNotEmpty(local_matcher.group(5))) {
		        	houseNumber = local_matcher.group(5);
		        }
		        suffixRoadType = local_matcher.group(7);
		    } else if ((local_matcher = PATTERN_STREET_TYPE.matcher(streetName)).matches()) {
		        // Groups here are name (1), optional number (3), suffix (5) and door digits (6).
		        if(local_matcher.group(1).length() <2){
		        	if(StringUtils.isEmpty(local_matcher.group(3))){
		        		streetRoot = local_matcher.group(1) ;
		        		suffixRoadType = local_matcher.group(5);
		        		// move leading characters into the root while the remainder is a known street suffix
		        		for(int i=1; i < suffixRoadType.length();i++){
		        			// i starts at 1, so the first hit moves the fewest characters and
		        			// keeps the longest known suffix. For example, suffix text ABC where
		        			// BC is known gives the name plus A as root and BC as road type. With
		        			// no hit, root and road type stay as matched.
		        			String commbStreetSuffix =suffixRoadType.substring(i);
		        			if(null !=knowledgeRepository.getStreetSuffixRoot(commbStreetSuffix)){
		        				streetRoot += suffixRoadType.substring(0, i);
		        				suffixRoadType =commbStreetSuffix;
		        				break;
		        			}
		        		}
		        	}else{
		        		String preStreetRoot = local_matcher.group(1);
		        		suffixRoadType = local_matcher.group(5);
		        		String preNumber =local_matcher.group(3);
		        		// Group 3 is all digits, so this test in effect asks whether the
		        		// one-character name is a digit. Name 5 with number 12 gives root 512.
		        		// Name X with number 123 gives root X1 and house number 23.
		        		if( StringUtils.isNumeric(preStreetRoot) && StringUtils.isNumeric(preNumber)){
		        			streetRoot= preStreetRoot+preNumber;
		        		}else{
		        			streetRoot= preStreetRoot+preNumber.charAt(0);
		                	if(preNumber.length() > 1){
		                		houseNumber =preNumber.substring(1);
		                	}
		        		}
		        	}
		        }else{
		        	 // Longer names take the door digits onto the root, and any number before the
		        	 // suffix becomes the house number.
		        	 streetRoot = local_matcher.group(1);
		        	if(StringUtils.isNotEmpty(local_matcher.group(6))){
		        		streetRoot += local_matcher.group(6);
		        	}
		        	suffixRoadType = local_matcher.group(5);
		        	if(StringUtils.isNotEmpty(local_matcher.group(3))){
		        		houseNumber =local_matcher.group(3);
		        	}
		        }
		    } else if ((local_matcher = PATTERN_DIRECTION_0.matcher(streetName)).matches()) {
		    	// Groups here are name (1), direction (3) and door digits (4), which are not read.
		    	String def_comb_dset_stype = local_matcher.group(1)+local_matcher.group(3);
		    	if(isOneTerm(local_matcher.group(1),local_matcher.group(3),def_comb_dset_stype)){
            		streetRoot = def_comb_dset_stype;
            	}else{
            		streetRoot = local_matcher.group(1);
            		suffixDirection = local_matcher.group(3);
            	}
		    } else if ((local_matcher = PATTERN_DIRECTION_1.matcher(streetName)).matches()) {
		    	String def_comb_dset_stype = local_matcher.group(1)+local_matcher.group(3);
		    	if(isOneTerm(local_matcher.group(3),local_matcher.group(1),def_comb_dset_stype)){
            		streetRoot = def_comb_dset_stype;
            	}else{
            		prefixDirection = local_matcher.group(1);
            		streetRoot = local_matcher.group(3);
            	}
		    }else{
		       // No layout matched, so the normalized name becomes the root and every other part
		       // stays empty.
		       streetRoot = streetName;
		    }
			return constructStreet(originalStreetName,streetRoot,
					prefixDirection,
					prefixRoadType,suffixDirection,
					suffixRoadType,houseNumber);
		} catch (IllegalStateException e) {
			// Errors from group access or substring are printed without a newline and give a null
			// result, just as blank input does.
			System.out.print(e);
			return null;
		} catch (IndexOutOfBoundsException e) {
			System.out.print(e);
			return null;
		}
	}
	/**
	 * Removes 第 before each digit run and copies the text between matches unchanged, so X第12Y
	 * becomes X12Y. Names over 100 characters are returned untouched. The result is empty only for
	 * empty input, and then the input is returned.
	 */
	private String normalizeNumbers(String tCommonizedName){
		if(tCommonizedName.length()> 100){
			return tCommonizedName;
		}
		Matcher ordinaryMather = PATTERN_DOOR_NUMBER_ORDINARY.matcher(tCommonizedName);
		String temp ="";
		int index = 0;
		while(ordinaryMather.find()){
			int start = ordinaryMather.start(1);
			temp += tCommonizedName.substring(index, start);
			temp += ordinaryMather.group(2);
			index=ordinaryMather.end(2);
		}
		temp+= tCommonizedName.substring(index, tCommonizedName.length());

		if(StringUtils.isNotEmpty(temp)){
			return temp;
		}
		 return tCommonizedName;
	}
	
	/**
	 * Each match of group 1 is replaced by its numeric-word root from the repository, or kept as
	 * found when it has no root, and the text between matches is copied. The 100-character limit
	 * and the empty-result rule are the same as in normalizeNumbers.
	 */
	private String replaceNumbers(String tCommonizedName){
		if(tCommonizedName.length()> 100){
			return tCommonizedName;
		}
		Matcher my_matcher = PATTERN_NUMERIC_WORD.matcher(tCommonizedName);
		String temp ="";
		int index = 0;
		while(my_matcher.find()){
			int start = my_matcher.start(1);
			String tmpNumber =my_matcher.group(1);
			RootAliasContainer tmpNumberContainer = knowledgeRepository.getNumericWordRoot(tmpNumber);
			temp += tCommonizedName.substring(index, start);
			temp += (tmpNumberContainer== null?tmpNumber:tmpNumberContainer.getRoot());
			index=my_matcher.end(1);
		}
		if (index < tCommonizedName.length()) {
        }
		temp+= tCommonizedName.substring(index, tCommonizedName.length());

		if(StringUtils.isNotEmpty(temp)){
			return temp;
		}
		 return tCommonizedName;
	}
	
	private String removeParentheses(String originalStreetName) {
		// The .* is greedy, so everything from the first opening bracket to the last closing one
		// goes, whether ASCII or full-width. For example, A(B)C（D）E becomes AE.
		return originalStreetName.replaceAll("[(|（].*[)|）]","");
	}
	/**
	 * The second argument is not read. A single-character first term always merges, so name X with
	 * direction D gives XD as one root. Otherwise the result is true only when the combined term
	 * equals one of excludeDirectionWord's words.
	 */
	private boolean isOneTerm(String preTerm,String dxTerm, String term) {
		if(preTerm.length()==1){
			return true;
		}
		return term.matches(excludeDirectionWord);
	}
	/**
	 * Route-number parsing of the cleaned name comes first, and its result is kept unless its body
	 * is a known direction word. In that case the local parse wins if it has no directions and a
	 * prefix or suffix type that is a strong root. With no route result the local parse is
	 * returned, which may be null.
	 */
	@Override
	public Street standardize(String streetName, boolean commoniz) {
        if (StringUtils.isEmpty(streetName) || StringUtils.isBlank(streetName)) {
            return null;
        }
        String commonizedName = streetName;
        if (commoniz) {
            commonizedName = cleanUp(streetName);
        }

        // Lowercasing uses the locale when one is set and the default locale otherwise. Only the
        // local parse gets this text; the route-number standardizer and the Street's original
        // field get the cleaned text, not lowercased.
        String lowercaseName = commonizedName;
        if (locale == null) {
            lowercaseName = lowercaseName.toLowerCase();
        } else {
            lowercaseName = lowercaseName.toLowerCase(locale);
        }
        
        Street street = routeNumberStandardizer.standardize(commonizedName, commoniz);
        if (street != null) {
        	if(knowledgeRepository.getDirectionRoot(street.getBody()) !=null){
        		Street ss =  standardizeLocalStreetName(commonizedName, lowercaseName);
        		if(ss.getPrefixDirection().isEmpty()
            			&& ss.getSuffixDirection().isEmpty()
            			&& ( knowledgeRepository.getStreetStrongRoot(ss.getSuffixStreetType())!=null
            			||  knowledgeRepository.getStreetStrongRoot(ss.getPrefixStreetType())!=null
            			)
            			){
        			return ss;
        		}
        		
        	}
        	return street;
        }
      
        return standardizeLocalStreetName(commonizedName, lowercaseName);

    }
    /**
     * Each raw part is replaced by its repository root; a part with no known root keeps its text.
     */
    public Street constructStreet(String originalStreetName, String streetRoot,
            String prefixDirection, String prefixRoadType,
            String suffixDirection, String suffixRoadType, String houseNumber) {
        // If the street root is an article word, append the suffix road type or suffix direction to it.
        if (KnowledgeHelper.isAliasContainerListContains(knowledgeRepository.getArticleWordList(), streetRoot)) {
            if (!StringUtils.isEmpty(suffixRoadType) && StringUtils.isEmpty(suffixDirection)) {
                streetRoot = streetRoot + " " + suffixRoadType;
                suffixRoadType = "";
            } else if (!StringUtils.isEmpty(suffixDirection) && StringUtils.isEmpty(suffixRoadType)) {
                streetRoot = streetRoot + " " + suffixDirection;
                suffixDirection = "";
            } else if (!StringUtils.isEmpty(suffixDirection) && !StringUtils.isEmpty(suffixRoadType)) {
                // With both present, the one whose last occurrence in the original comes first is
                // folded in. A part missing from the original gives -1 and so counts as earlier.
                // This can happen because the parts come from the lowercased, normalized text.
                if (originalStreetName.lastIndexOf(suffixRoadType) < originalStreetName.lastIndexOf(suffixDirection)) {
                    streetRoot = streetRoot + " " + suffixRoadType;
                    suffixRoadType = "";
                } else {
                    streetRoot = streetRoot + " " + suffixDirection;
                    suffixDirection = "";
                }
            }
        }

        // These lookups use the values after folding, so a folded part is looked up as an empty
        // string.
        RootAliasContainer pd = knowledgeRepository.getDirectionRoot(prefixDirection);
        RootAliasContainer sd = knowledgeRepository.getDirectionRoot(suffixDirection);
        RootAliasContainer pr = knowledgeRepository.getStreetPrefixRoot(prefixRoadType);
        RootAliasContainer sr = knowledgeRepository.getStreetSuffixRoot(suffixRoadType);
        RootAliasContainer hn = null;
        	hn =knowledgeRepository.getNumericWordRoot(houseNumber);
        String tmpRoot = "";
        // The prefix road type tries street prefixes, then highway prefixes, then common
        // abbreviations. Directions and the suffix road type try their own list and then common
        // abbreviations. The house number tries only numeric words.
        if (pr == null) {
            pr = knowledgeRepository.getHighwayPrefixRoot(prefixRoadType);
        }
        if (null == pd) {
        	pd = knowledgeRepository.getCommonAbbrRoot(prefixDirection);
        }
        if(null == sd){
        	sd =knowledgeRepository.getCommonAbbrRoot(suffixDirection);
        }
		if (null == pr) {
			pr = knowledgeRepository.getCommonAbbrRoot(prefixRoadType);
		}
        if(null == sr){
        	sr =knowledgeRepository.getCommonAbbrRoot(suffixRoadType);
		}
        if (pd != null) {
            tmpRoot = pd.getRoot();
            prefixDirection = tmpRoot;
        }
        if (sd != null) {
            tmpRoot = sd.getRoot();
            suffixDirection = tmpRoot;
        }
        if (pr != null) {
            tmpRoot = pr.getRoot();
            prefixRoadType = tmpRoot;
        }
        if (sr != null) {
            tmpRoot = sr.getRoot();
            suffixRoadType = tmpRoot;
        }
        if(hn != null){
        	tmpRoot=hn.getRoot();
        	houseNumber =tmpRoot;
        }
        return new Street(originalStreetName,streetRoot, prefixDirection, prefixRoadType,
                suffixDirection, suffixRoadType, houseNumber,false);
    }
}
