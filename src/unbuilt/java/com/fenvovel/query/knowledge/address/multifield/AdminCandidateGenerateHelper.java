/*
 * Turns admin-index search hits into scored address tags for a multi-field query. The static block
 * picks a tokenizer chain by region and sorts the punctuation table that punc searches.
 * getCityStatus reads the matched Lucene documents and folds them into one CityStatus per country.
 * That status records top-city, near-zip, distance-to-user, capital and salvage evidence along
 * with admin centers. generateTags then scores each SearchTerm from that status, and the isTagging
 * and isOnly helpers judge the resulting tag lists. setNormalizedState fills the state name that
 * generateTags later attaches to state tags, so it must run on a status before that status is
 * tagged.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.filters.QueryUnderstandingPuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CustomizedDefaultICUTokenizerConfig;
import com.fenvovel.onboard.commons.analyzers.tokenizers.PuncTokenizer;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.ExtendInfo;
import com.fenvovel.onboard.commons.utils.UnPacker;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.TaggingStatus;
import com.fenvovel.query.knowledge.address.exception.TaggingException;
import com.fenvovel.query.knowledge.address.state.StateAbbreviation;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationEntity;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationUtil;
import com.fenvovel.query.knowledge.address.zipcode.ZipCode;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.knowledge.datatype.Name;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;
import org.apache.lucene.analysis.icu.segmentation.ICUTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

public class AdminCandidateGenerateHelper {

	/**
	 * Assigned once in the static block from the current region. getTokens(text, country) always
	 * uses this analyzer, whatever country is passed.
	 */
	public static Analyzer analyzer = null;
	
	/**
	 * Plain ICU segmentation with the customized config and no filters, so tokens keep their case,
	 * normalization form and punctuation.
	 */
	public static final Analyzer simpleTokenizer = new Analyzer() {
		@Override
		protected TokenStreamComponents createComponents(String withFieldName, final Reader indexText) {
			final ICUTokenizer source = new ICUTokenizer(indexText, new CustomizedDefaultICUTokenizerConfig());
			return new TokenStreamComponents(source, source);
		}
	};
	
	/**
	 * binarySearch in punc needs this array sorted, and the literal is not in char order ('~'
	 * comes before '!'). The static block sorts it at class load. Characters such as '.', '&', '@'
	 * and the apostrophe are not in the set, so handlePunc keeps them.
	 */
	private static final char[] punctuationsArr = { '"', '~', '`', '!', '#', '$', '%', '^', '*', '(', ')',
		'-', '_', '+', '=', '[', '{', ']', '}', '\\', '|', ';', ':', ',', '<', '>',
		'/', '?' };
	
	static {
		// CN and TW split text with ICUTokenizer and strip punctuation with PuncRemoverFilter.
		// Every other region splits with PuncTokenizer and uses
		// QueryUnderstandingPuncRemoverFilter. Both chains pass tokens through
		// ICUNormalizer2Filter, whose default form is NFKC with case folding.
		if (Region.CN == Region.getCurrentRegion() || Region.TW == Region.getCurrentRegion()) {
			analyzer = new Analyzer() {
				@Override
				protected TokenStreamComponents createComponents(String field,
						Reader reader) {
					final ICUTokenizer source = new ICUTokenizer(reader, new CustomizedDefaultICUTokenizerConfig());
					ICUNormalizer2Filter filter = new ICUNormalizer2Filter(source);
					PuncRemoverFilter puncRemoverFilter = new PuncRemoverFilter(filter);
					// The tokenizer is passed as the source so Lucene can reset it with a new
					// Reader when the analyzer reuses these components. The last filter is the
					// sink that callers read tokens from.
					return new TokenStreamComponents(source, puncRemoverFilter);
				}
			};
		} else {
			analyzer = new Analyzer() {
				@Override
				protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
					final Tokenizer tokenizer = new PuncTokenizer(Version.LUCENE_45, reader);
					ICUNormalizer2Filter filter = new ICUNormalizer2Filter(tokenizer);
					QueryUnderstandingPuncRemoverFilter puncRemoverFilter = new QueryUnderstandingPuncRemoverFilter(filter);
					return new TokenStreamComponents(tokenizer, puncRemoverFilter);
				}
			};
		}
		
		// Without this sort, punc's binary search could miss characters that are in the table.
		Arrays.sort(punctuationsArr);
	}
	
	/**
	 * 1609 meters per mile. Near city is under 16,090 m, the far-away cutoff is 160,900 m, and
	 * near zip is under 48,270 m.
	 */
	private static final double NEARBYCITY_THRESHOLD_METER = 10 * 1609.0;
	private static final double FARAWAYCITY_THRESHOLD_METER = 100 * 1609.0;
	private static final double NEARBYZIP_THRESHOLD_METER = 30 * 1609.0;
	
	/**
	 * Replaces every character found in punctuationsArr with a space.
	 */
	public static String handlePunc(String str) {
		// Writes exactly one character per input character, so the result has the same length as
		// str. For example, "a-b" becomes "a b", and token offsets taken from the result still
		// point into the original string. A null str throws NullPointerException.
		StringBuffer sb = new StringBuffer();
		for (int i = 0, len = str.length(); i < len; i++) {
			if (punc(str.charAt(i))){
				sb.append(" ");
			} else {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}
	
	public static final boolean punc(char c) {
		// A non-negative binarySearch result means c is in the sorted table.
		return Arrays.binarySearch(punctuationsArr, c) >= 0;
	}
	
	/**
	 * An IOException is swallowed and null is returned, so callers must handle a null list. The
	 * "fake" field name does not matter to the analyzers built here.
	 */
	public static List<Token> getTokens(String text, ACCountry country){
		try {
			return getTokens("fake", text, analyzer);
		} catch (IOException e) {

		}
		return null;
	}
	
	public static List<Token> getTokens(String fieldName, String text, Analyzer analyzer) throws IOException {
		// The stream is closed after reading so the analyzer can hand out its reused per-thread
		// components on the next call.
		TokenStream stream = analyzer.tokenStream(fieldName, new StringReader(text));
		List<Token> list = getTokens(stream);
		stream.close();
		return list;
	}
	
	private static List<Token> getTokens(TokenStream stream) throws IOException {
		List<Token> list = new ArrayList<Token>();
		// The attributes are fetched once and updated in place by each incrementToken call. That
		// is why each token's text and offsets are copied into a new Token inside the loop.
		// Offsets refer to the original text, and the term is trimmed.
		CharTermAttribute termAtt = stream.getAttribute(CharTermAttribute.class);
		OffsetAttribute ofsAtt = stream.getAttribute(OffsetAttribute.class);

		stream.reset();
		while (stream.incrementToken()) {
			list.add(new Token(termAtt.toString().trim(), ofsAtt
					.startOffset(), ofsAtt.endOffset()));
		}
		return list;
	}
	
	/**
	 * True as soon as any zip center lies within 48,270 m of the city position. An empty center
	 * list gives false.
	 */
	private static boolean nearZipCode(ZipCode zip, GeoCode cityPosition){
		for (GeoCode zipCodeCount : zip.getZipCodeCenterList()) {
			if(cityPosition.distanceTo(zipCodeCount) < NEARBYZIP_THRESHOLD_METER){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Per-country evidence merged from all matching admin documents. generateTags reads its flags
	 * and scores to decide tag types and scores.
	 */
	public static class CityStatus{
		boolean isTopCity;
		/**
		 * -1 means no matched center lay within 160,900 m of the user. 1 means one lay within
		 * 16,090 m. Values in between come from 1 - d/160900, so a center 80,450 m away gives 0.5,
		 * and the largest value seen is kept.
		 */
		double nearUser = -1.0;
		boolean isNearZipCode;

		boolean isInZipCode;
		boolean isCapital;
		
		String normalizedState;
		String implicitCountry;
		
		/**
		 * Starts at 1. Each salvage-typed document subtracts 1 and each other typed document adds
		 * 10, so isSalvageType holds only when every typed document was salvage. One salvage
		 * document gives 0 (salvage), while one salvage plus one normal gives 10.
		 */
		int adminSalvageVote = 1;
		String addressType;
		
		/**
		 * Filled in document order. generateTags and getAdminCenterGeoCodes use only the first
		 * entry of each list.
		 */
		List<GeoCode> topAdminCenterList = new ArrayList<GeoCode>();
		List<GeoCode> nearyByAdminCenterList = new ArrayList<GeoCode>();
		
		public boolean isGoodCity(){
			// nearUser is either -1 or positive, so the middle test means some center lay within
			// 160,900 m of the user.
			return isNearZipCode || nearUser>0 || isTopCity;
		}

		public boolean isTopCity() {
			return isTopCity;
		}

		public void setTopCity(boolean isTopCity) {
			this.isTopCity = isTopCity;
		}

		public double getNearUser() {
			return nearUser;
		}

		public void setNearUser(double nearUser) {
			this.nearUser = nearUser;
		}

		public boolean isNearZipCode() {
			return isNearZipCode;
		}

		public void setNearZipCode(boolean isNearZipCode) {
			this.isNearZipCode = isNearZipCode;
		}

		public String getNormalizedState() {
			return normalizedState;
		}

		public void setNormalizedState(String normalizedState) {
			this.normalizedState = normalizedState;
		}

		public List<GeoCode> getTopAdminCenterList() {
			return topAdminCenterList;
		}

		public void setTopAdminCenterList(List<GeoCode> topAdminCenterList) {
			this.topAdminCenterList = topAdminCenterList;
		}

		public List<GeoCode> getNearyByAdminCenterList() {
			return nearyByAdminCenterList;
		}

		public void setNearyByAdminCenterList(List<GeoCode> nearyByAdminCenterList) {
			this.nearyByAdminCenterList = nearyByAdminCenterList;
		}

		public String getImplicitCountry() {
			return implicitCountry;
		}

		public void setImplicitCountry(String implicitCountry) {
			this.implicitCountry = implicitCountry;
		}

		public boolean isSalvageType(){
			return adminSalvageVote<=0;
		}

		public boolean isCapital() {
			return isCapital;
		}

		public void setCapital(boolean isCapital) {
			this.isCapital = isCapital;
		}

		public String getAddressType() {
			return addressType;
		}

		public void setAddressType(String addressType) {
			this.addressType = addressType;
		}
		
	}
	
	/**
	 * Builds one CityStatus per country string. The zip branch may return early, and the other
	 * branch uses only documents that carry a stored lat/lon.
	 */
	public static List<CityStatus> getCityStatus(IndexSearcher searcher, List<Integer> docList, GeoCode userGeoCode, ZipCode zip) throws IOException{
		List<CityStatus> list = new ArrayList<CityStatus>();
		Map<String, CityStatus> countryMap =new HashMap<String,AdminCandidateGenerateHelper.CityStatus>();
		// Zip branch. Proximity here is measured against the zip code, not the user, so nearUser
		// and the salvage vote stay at their defaults.
		if(zip!=null){
			for (Integer docid : docList) {
				Document doc = searcher.getIndexReader().document(docid);
				BytesRef binaryValue = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON
						.getField());
				List<String> cityNameList = getCityName(doc);
				String country= doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
				// Statuses are keyed by the document's country value. HashMap accepts a null key,
				// so documents without a country share one status whose implicit country is null.
				CityStatus status = countryMap.get(country);
				if(status==null){
					status = new CityStatus();
					countryMap.put(country, status);
					status.setImplicitCountry(country);
				}
				String type = doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
				// Salvage city and salvage locality types are folded into plain city and locality.
				// Any other non-null type is stored as given.
				if(type!=null && (type.equalsIgnoreCase(AddressSchema.STR_TYPE_CITY.getField()) || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_CITY.getField()))){
					status.setAddressType(AddressSchema.STR_TYPE_CITY.getField());
				}else if(type!=null && (type.equalsIgnoreCase(AddressSchema.STR_TYPE_LOCALITY.getField()) || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField()))){
					status.setAddressType(AddressSchema.STR_TYPE_LOCALITY.getField());
				}else if(type!=null){
					status.setAddressType(type);
				}
				// Assigned rather than OR-ed, so the last document of each country decides the
				// capital flag.
				status.isCapital = isCapital(doc);
				if(binaryValue!=null){
					boolean isTopCity = isTopCity(doc);
					GeoCode adminCenter = UnPacker.unpack_geocode(doc);
					boolean startPrefixOK = false;
					// Names are compared case-insensitively. A city-name match or a center within
					// 48,270 m of a zip center counts as near the zip.
					if(cityNameList!=null && hasCommonValue(zip.getCityNameList(), cityNameList)){
						startPrefixOK = true;
					}else if(nearZipCode(zip, adminCenter)){
						startPrefixOK = true;
					}
					// In this branch a document marks its country as a top city only when it is
					// also near the zip. The admin-center lists are still split by isTopCity
					// either way.
					if(startPrefixOK){
						status.isNearZipCode = true;
						if(isTopCity){
							status.isTopCity = true;
						}
					}
					if(isTopCity){
						status.getTopAdminCenterList().add(adminCenter);
					}else{
						status.getNearyByAdminCenterList().add(adminCenter);
					}
				}
				
				boolean startPrefixOK = status.isNearZipCode;
				if(!startPrefixOK){
					String doczip = getZipCode(doc);
					if(doczip!=null && doczip.length()>0 && zip.getZipTerm()!=null && zip.getZipTerm().length()>0){
						char zipStart = zip.getZipTerm().charAt(0);
						char docStart = doczip.charAt(0);
						if(docStart==zipStart || Math.abs(docStart-zipStart)==('a'-'A')){
							startPrefixOK = true;
						}
					}else{
						startPrefixOK = true;
					}
				}
				// The first country found to be both a top city and near the zip wins outright,
				// and every other country's status is dropped. The order of docList therefore
				// matters.
				if(status.isTopCity && status.isNearZipCode){
					return Arrays.asList(status);
				}
			}
			// HashMap gives no order guarantee, so the order of statuses in the list is
			// unspecified.
			list.addAll(countryMap.values());
			return list;
		}
			
		// No-zip branch. Documents without a stored lat/lon are skipped entirely and do not create
		// a country entry.
		for (Integer docid : docList) {
			Document doc = searcher.getIndexReader().document(docid);
			
			BytesRef binaryValue = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON
					.getField());
			if (binaryValue != null) {
				GeoCode adminCenter = UnPacker.unpack_geocode(doc);
				String country= doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
				CityStatus status = countryMap.get(country);
				if(status==null){
					status = new CityStatus();
					countryMap.put(country, status);
					status.setImplicitCountry(country);
				}
				
				if(isTopCity(doc)){
					status.getTopAdminCenterList().add(adminCenter);
				}else{
					status.getNearyByAdminCenterList().add(adminCenter);
				}
				
				String type = doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
				if(type!=null){
					if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_CITY.getField()) || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_CITY.getField())){
						status.setAddressType(AddressSchema.STR_TYPE_CITY.getField());
					}else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_LOCALITY.getField()) || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField())){
						status.setAddressType(AddressSchema.STR_TYPE_LOCALITY.getField());
					}else{
						status.setAddressType(type);
					}
					// Votes only change when the type is non-null, so untyped documents leave
					// adminSalvageVote at its starting 1.
					if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_CITY.getField()) || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField())){
						status.adminSalvageVote--;
					}else{
						status.adminSalvageVote+=10;
					}
					
				}
				// For example, a center 5,000 m away sets nearUser to 1. One 120,675 m away gives
				// max(0.25, current). Anything 160,900 m or farther leaves nearUser unchanged.
				double distance = adminCenter.distanceTo(userGeoCode);
				if (distance < NEARBYCITY_THRESHOLD_METER) {
					status.nearUser = 1;
				} else if (distance < FARAWAYCITY_THRESHOLD_METER) {
					status.nearUser = Math.max(1 - (distance / FARAWAYCITY_THRESHOLD_METER), status.nearUser);
				}
				
				// Unlike the zip branch, a top-city document marks its country as top without any
				// proximity test.
				if(isTopCity(doc)){
					status.isTopCity = true;
				}
			}
		}
		
		list.addAll(countryMap.values());
		
		return list;
	}

	/**
	 * Returns up to two centers per country: the first top-city center, then the first other
	 * center, both in docList order. A country whose documents all lack lat/lon maps to an empty
	 * list.
	 */
	public static Map<String, List<GeoCode>> getAdminCenterGeoCodes(IndexSearcher searcher, List<Integer> docList) throws IOException {
		Map<String, List<GeoCode>> map = new HashMap<String, List<GeoCode>>();
		Map<String, List<GeoCode>> topMap = new HashMap<String, List<GeoCode>>();
		Map<String, List<GeoCode>> nearbyMap = new HashMap<String, List<GeoCode>>();
		
		for (Integer docid : docList) {
			Document doc = searcher.getIndexReader().document(docid);
			
			String country = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
			if(map.get(country)==null){
				map.put(country, new ArrayList<GeoCode>());
				topMap.put(country, new ArrayList<GeoCode>());
				nearbyMap.put(country, new ArrayList<GeoCode>());
			}
			
			BytesRef binaryValue = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());
			if (binaryValue != null) {
				GeoCode adminCenter = UnPacker.unpack_geocode(doc);
				if(isTopCity(doc)){
					topMap.get(country).add(adminCenter);
				}else{
					nearbyMap.get(country).add(adminCenter);
				}
			}
		}
		
		if(map!=null && map.size()>0){
			Set<String> keySet = map.keySet();
			for (String country : keySet) {
				if(CollectionUtils.isNotEmpty(topMap.get(country))){
					map.get(country).add(topMap.get(country).get(0));
				}
				if(CollectionUtils.isNotEmpty(nearbyMap.get(country))){
					map.get(country).add(nearbyMap.get(country).get(0));
				}
			}
		}
		return map;
	}
	
	public static boolean isCapital(Document doc) {
		if(doc==null){
			return false;
		}
		// The stored extended info is an integer of flags tested with ExtendInfo.isTag. A
		// non-numeric value becomes 0 through NumberUtils.toInt.
		String typeStr = doc.get(AddressSchema.STR_STORED_EXT_INFO.getField());
		if(StringUtils.isEmpty(typeStr)){
			return false;
		}
		int typeInt = NumberUtils.toInt(typeStr);
		return ExtendInfo.isTag(typeInt, ExtendInfo.Tag.CAPITAL_COUNTRY);
	}
	
	private static boolean hasCommonValue(List<String> cityNameList1, List<String> cityNameList2) {
		// Pairwise, case-insensitive comparison. An empty list on either side gives false.
		for (String name1 : cityNameList1) {
			for (String name2 : cityNameList2) {
				if (name1.equalsIgnoreCase(name2)) {
					return true;
				}
			}
		}
		return false;
	}

	public static TaggingCandidate generateTags(String query,
			List<SearchTerm> terms, CityStatus cityStatus, boolean isStartPrefixOK, ACCountry countryZipPair, QueryIdentifierContext intentContext) {
		List<Tag> list = new ArrayList<Tag>();
		Tag tag;
		boolean hasCountryTag = false;
		boolean hasMultiRole = false;
		int roleCount = 0;
		// Counts terms that have a role other than country. Two or more such terms set
		// hasMultiRole, which gives terms with no proximity evidence a small positive score.
		for (SearchTerm searchTerm : terms) {
			if (searchTerm.hasRole() && !searchTerm.isCountry()) {
				roleCount++;
			}
		}
		if (roleCount>1) {
			hasMultiRole = true ;
		}
		boolean isInCurrentCountry = false;
		// intentContext is only dereferenced when a country/zip pair is present.
		if (countryZipPair!=null && intentContext.isCurrentCountry(countryZipPair)){
			isInCurrentCountry = true;
		}
		for (SearchTerm searchTerm : terms) {
			double score;
			// Locality branches are checked in priority order: capital, top city, start prefix and
			// near zip, then proximity. Anything left gets 0 and is marked far away.
			if(searchTerm.isLocality()){
				tag = null;
				if(cityStatus.isCapital){
					score = 0.4 ;
					tag = generateTag(query, searchTerm, TagType.LOCALITY, score);
				}
				else if (cityStatus.isTopCity){
					score = 0.4 ;
					tag = generateTag(query, searchTerm, TagType.LOCALITY, score);
				}else if(isStartPrefixOK){
					score = 0.4 ;
					tag = generateTag(query, searchTerm, TagType.LOCALITY, score);
				}else if (cityStatus.isNearZipCode){
					score = 0.3 ;
					tag = generateTag(query, searchTerm, TagType.LOCALITY, score);
				}else if (cityStatus.nearUser > 0 || hasMultiRole){
					// nearUser is -1 when no center was close. With hasMultiRole alone the score
					// is therefore 0.2 - 0.1 = 0.1, while nearUser 0.5 gives 0.25.
					score = 0.2 + 0.1 * cityStatus.nearUser ;
					tag = generateTag(query, searchTerm, TagType.LOCALITY, score);
				}else{
					tag = generateTag(query, searchTerm, TagType.LOCALITY, 0.0);
					tag.setFarAway(true);
				}
				
				if (cityStatus.isTopCity){
					tag.setTop(true) ;
				}
				
				list.add(tag);
			}
			else if(searchTerm.isCity()){
				tag = null;
				// A capital is tagged TOPCITY even without the top-city flag.
				if(cityStatus.isCapital){
					score = 0.4 ;
					tag = generateTag(query, searchTerm, TagType.TOPCITY, score);
				}else if (isStartPrefixOK){
					score = 0.4 ;
					tag = generateTag(query, searchTerm, TagType.CITY, score);
				}else if (cityStatus.isTopCity && cityStatus.isNearZipCode){
					score = 0.4 ;
					tag = generateTag(query, searchTerm, TagType.TOPCITY, score);
				}else if (cityStatus.isTopCity){
					// With nearUser -1 the score is max(0.2, 0.2) = 0.2, and with nearUser 0.5 it
					// is 0.35. A top city thus never scores below 0.2 here.
					score = Math.max(0.2, 0.3 + 0.1 * cityStatus.nearUser) ;
					tag = generateTag(query, searchTerm, TagType.TOPCITY, score);
				} else if (cityStatus.isNearZipCode){
					score = 0.3 ;
					tag = generateTag(query, searchTerm, TagType.CITY, score);
				}else if (cityStatus.nearUser > 0 || hasMultiRole){
					score = 0.2 + 0.1 * cityStatus.nearUser ;
					tag = generateTag(query, searchTerm, TagType.CITY, score);
				}else {
					if (isInCurrentCountry) {
						score = 0.1 ;
						tag = generateTag(query, searchTerm, TagType.CITY, score);
					} else{
						score = 0.0 ;
						tag = generateTag(query, searchTerm, TagType.CITY, score);
					}
					tag.setFarAway(true);
				}
				
				// Salvage cities keep at most 0.03, and only when several roles are present and
				// the score was positive. Otherwise their score is zeroed.
				if (cityStatus.isSalvageType()){
					tag.setSalvage(true);
					if (hasMultiRole && tag.getScore() > 0){
						tag.setScore(Math.min(tag.getScore(), 0.03));
					}else{
						tag.setScore(0);
					}
						
				}
				
				if (cityStatus.isTopCity){
					tag.setTop(true);
				}else if (countryZipPair !=null && AdminConstrain.isCountyPreferredCountry(countryZipPair)){
					tag.setScore(Math.max(tag.getScore() - 0.1, 0.0));
				}
				
				list.add(tag);
			} else if (searchTerm.isState()) {
				// Base score is 0, or 0.1 with several roles. A top state replaces the score with
				// 0.30 rather than adding to it. The current country adds 0.05, so several roles
				// plus the current country give 0.15.
				score = 0.0;
				if (hasMultiRole ){
					score = 0.1;
				}
				if (cityStatus.getNormalizedState() != null && TaggingException.isTopState(cityStatus.getNormalizedState())) {
					score = 0.30;
					// The normalized state from setNormalizedState becomes the tag's normalized
					// name and may be null.
					tag = generateTag(query, searchTerm, TagType.STATE, score, cityStatus.getNormalizedState());
				} else if (isInCurrentCountry ) {
					score += 0.05;
					tag = generateTag(query, searchTerm, TagType.STATE, score, cityStatus.getNormalizedState());
				} else {
					score += 0.0;
					tag = generateTag(query, searchTerm, TagType.STATE, score, cityStatus.getNormalizedState());
				}
				list.add(tag);
			} else if (searchTerm.isZip()) {
				if (isStartPrefixOK ) {
					score = 0.4;
					tag = generateTag(query, searchTerm, TagType.POSTALCODE, score);
				} else if (cityStatus.isNearZipCode ) {
					score = 0.3;
					tag = generateTag(query, searchTerm, TagType.POSTALCODE, score);
				} else {
					score = 0.2;
					tag = generateTag(query, searchTerm, TagType.POSTALCODE, score);
				}
				// A zip tag that is not flagged as within the zip loses 0.1. For example, 0.4
				// drops to about 0.3.
				if (cityStatus.isInZipCode ){
					tag.setInZip(true) ;
				}else{
					tag.setScore(tag.getScore()- 0.1);
				}
				list.add(tag);
			} else if (searchTerm.isCountry()) {
				score = 0.0;
				tag = generateTag(query, searchTerm, TagType.COUNTRY, score);
				list.add(tag);
				// An explicit country term suppresses the implicit country tag added after the
				// loop.
				hasCountryTag = true;
			} else if (searchTerm.isCounty()) {
				tag = null;
				// The 0.4 county score needs the status's address type to be county, plus either
				// the capital or top-city flag. Every other county term falls through to the
				// defaults below.
				if (cityStatus.getAddressType() != null) {
					if (cityStatus.getAddressType().equals(AddressSchema.STR_TYPE_COUNTY.getField())) {
						if (cityStatus.isCapital){
							score = 0.4 ;
							tag = generateTag(query, searchTerm, TagType.COUNTY, score);
							tag.setTop(true);
						}else if (cityStatus.isTopCity) {
							score = 0.4 ;
							tag = generateTag(query, searchTerm, TagType.COUNTY, score);
							tag.setTop(true);
						}
					}
				}
				if(tag==null){
					// Defaults are 0.3 in the current country when it prefers counties, 0.1 in
					// other current countries, and 0.05 elsewhere.
					if (isInCurrentCountry) {
						if (countryZipPair!=null && AdminConstrain.isCountyPreferredCountry(countryZipPair)){
							score = 0.3 ;
						}else{
							score = 0.1 ;
						}
						tag = generateTag(query, searchTerm, TagType.COUNTY, score);
					} else{
						score = 0.05 ;
						tag = generateTag(query, searchTerm, TagType.COUNTY, score);
					}
				}
				list.add(tag);
			}
		}
		// When the query names no country, an implicit tag is added from the pair's ISO3 name.
		// Without a pair, the country of the matched documents is used instead.
		if (countryZipPair!=null && !hasCountryTag) {
			list.add(generateTag(countryZipPair.getIso3Name(), TagType.IMPLICIT_COUNTRY, 0.0));
		}
		if (countryZipPair == null && cityStatus.getImplicitCountry()!=null) {
			list.add(generateTag(ACCountry.parse(cityStatus.getImplicitCountry()).getIso3Name(), TagType.IMPLICIT_COUNTRY, 0.0));
		}
		
		// Terms with no role branch above add no tag to the list, though every term is still
		// passed to the candidate.
		TaggingCandidate taggingCandidate = new TaggingCandidate(list, terms);
		
		TaggingStatus taggingStatus = new TaggingStatus();
		List<GeoCode> adminCenters = new ArrayList<GeoCode>();
		// The candidate is marked top when any top-city center exists. At most two admin centers
		// are attached: the first top center, then the first other center.
		if(CollectionUtils.isNotEmpty(cityStatus.getTopAdminCenterList())){
			adminCenters.add(cityStatus.getTopAdminCenterList().get(0));
			taggingStatus.setTop(true);
		}
		if(CollectionUtils.isNotEmpty(cityStatus.getNearyByAdminCenterList())){
			adminCenters.add(cityStatus.getNearyByAdminCenterList().get(0));
		}
		taggingStatus.setAdminCenters(adminCenters);
		
		taggingCandidate.setTaggingStatus(taggingStatus);
		
		return taggingCandidate;
	}
	
	public static Tag generateTag(String originalQuery, SearchTerm searchTerm, TagType type, double score){
		return generateTag(originalQuery, searchTerm, type, score, null);
	}

	/**
	 * When the term has non-negative offsets, the tag text is cut from the original query, keeping
	 * its case and punctuation. StringUtils.substring clamps offsets that fall outside the string.
	 */
	public static Tag generateTag(String originalQuery, SearchTerm searchTerm, TagType type, double score, String tagString){
		String temp;
		if (searchTerm.getStart() >= 0 && searchTerm.getEnd() >= 0) {
			temp = StringUtils.substring(originalQuery, searchTerm.getStart(),
					searchTerm.getEnd());
		} else {
			temp = searchTerm.getTerm();
		}
		Tag tag = new Tag(type, temp, score);
		tag.setNormalizedName(tagString);
		return tag;
	}
	
	public static Tag generateUnknownTag(String originalQuery, SearchTerm searchTerm){
		return generateTag(originalQuery, searchTerm, TagType.UNKNOWN, 0.0);
	}
	
	/**
	 * The string is used as the tag name as-is, which is how implicit ISO3 country tags are built.
	 */
	public static Tag generateTag(String originalQuery, TagType type, double score){
		return new Tag(type, originalQuery, score);
	}
	
	/**
	 * @param document
	 * @return the admin center, or null if the doc has no stored lat/lon
	 */
	public static GeoCode getAdminCenter(Document document) {
		/**
		 * 1. lat/lon
		 */
		BytesRef binaryValue = document.getBinaryValue(AddressSchema.STR_STORED_LATLON
				.getField());
		if (binaryValue != null) {
			return UnPacker.unpack_geocode(document);
		}
		return null;
	}
	
	/**
	 * Collects every field whose name starts with "city". Each value is cut before its first ':'
	 * and lower-cased, and the result is an empty list, never null, when no such field exists.
	 */
	public static List<String> getCityName(Document doc){
		List<String> cityNameList = new ArrayList<String>();
		for (IndexableField field : doc.getFields()) {
			if (field.name().startsWith("city")) {
				String term = field.stringValue();
				int lastIndexOf = term.indexOf(':');
				if (lastIndexOf != -1) {
					term = term.substring(0, lastIndexOf);
				}
				cityNameList.add(term.toLowerCase());
			}
		}
		return cityNameList;
	}
	
	/**
	 * Reads the stored postal code field and returns null when the document has none.
	 */
	public static String getZipCode(Document doc){
		return doc.get("postalcode_store");
	}
	
	/**
	 * True when any hit in docs is a top city by the document test below.
	 */
	public static boolean isTopCity(IndexSearcher searcher, TopDocs docs) throws IOException{
		for (ScoreDoc scoreDoc : docs.scoreDocs) {
			Document doc = searcher.getIndexReader().document(scoreDoc.doc);
			
			if(isTopCity(doc)){
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Tests in order: the stored top flag equal to "Y" in any case, then a city name on the
	 * TaggingException top list. Next come two hard-coded capital names checked only for their own
	 * territory. Chinese-habit regions stop there. Elsewhere a priority above 100000 also counts,
	 * so "150000" is top and "100000" is not. A non-numeric priority throws NumberFormatException.
	 */
	public static boolean isTopCity(Document doc){
		String isTopCity = doc.get(AddressSchema.STR_STORED_TOP.getField());
		if(isTopCity!=null && "Y".equalsIgnoreCase(isTopCity)){
			return true;
		}
		
		List<String> cityNameList = getCityName(doc);
		if(cityNameList!=null){
			for (String cityName : cityNameList) {
				if(TaggingException.isTopCity(cityName)){
					return true;
				}
			}
			
			String country= Doc2GeocodedAddressHelper.getCountry(doc);
			if(country!=null){
				ACCountry parse = ACCountry.parse(country);
				if(ACCountry.PUERTORICO==parse){
					if(cityNameList.contains("san juan")){
						return true;
					}
				} else if(ACCountry.VIRGINISLANDS==parse){
					if(cityNameList.contains("charlotte amalie")){
						return true;
					}
				}
			}
		}
		
		if(KnowledgeHelper.isChineseHabitRegion()){
			return false;
		}
		
		String priority = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
		if(priority!=null){
			float priorityF = Float.parseFloat(priority);
			if(priorityF>100000.0f){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * An empty list gives true.
	 */
	public static boolean noUnknown(List<Tag> tags){
		for (Tag tag : tags) {
			if(tag.getType().equals(TagType.UNKNOWN)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Applies only when exactly one tag is neither unknown nor country. Any salvage tag in the
	 * list then makes it true.
	 */
	public static boolean isOnlySalvage(List<Tag> tags){
		if(adminRoleCount(tags)==1){
			for (Tag tag : tags) {
				if(tag.isSalvage()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same single-role rule as isOnlySalvage, but tests the far-away flag.
	 */
	public static boolean isOnlyFaraway(List<Tag> tags){
		if(adminRoleCount(tags)==1){
			for (Tag tag : tags) {
				if(tag.isFarAway()){
					return true;
				}
			}
		}
		return false;
	}
	
	public static int adminRoleCount(List<Tag> tags){
		int c=0;
		for (Tag tag : tags) {
			if(!tag.isUnknown() && !tag.isCountryTag()){
				c++;
			}
		}
		return c;
	}
	
	public static boolean noUnknownSearchTerm(List<SearchTerm> terms){
		for (SearchTerm searchTerm : terms) {
			if(searchTerm.isUnknown()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Joins consecutive tags of the same role with spaces, treating unknown, brand and street as
	 * one role. Each merged tag copies the group's first tag. Every closed brand or street group
	 * becomes UNKNOWN, but the final group keeps its type. For example, [STREET main, UNKNOWN st,
	 * CITY boston] gives [UNKNOWN "main st", CITY "boston"]. tags must not be empty, since get(0)
	 * throws on an empty list.
	 */
	public static List<Tag> mergeRole(List<Tag> tags){
		List<Tag> roles = new ArrayList<Tag>();
		Tag prevTag = tags.get(0);
		String text = prevTag.getName();
		for(int i=0;i+1<tags.size();i++){
			Tag nextTag = tags.get(i+1);
			if(sameRole(prevTag, nextTag)){
				text+=" "+nextTag.getName();
			}else{
				Tag roleTag = new Tag(prevTag);
				if(prevTag.getType().equals(TagType.BRAND) || prevTag.getType().equals(TagType.STREET)){
					roleTag.setType(TagType.UNKNOWN);
				}
				roleTag.setName(text);
				roles.add(roleTag);
				
				prevTag = nextTag;
				text = prevTag.getName();
			}
		}
		Tag roleTag = new Tag(prevTag);
		roleTag.setName(text);
		roles.add(roleTag);
		return roles;
	}
	
	private static boolean sameRole(Tag tag1, Tag tag2){
		if(isUnknown(tag1) && isUnknown(tag2)){
			return true;
		}
		if(tag1.getType()==tag2.getType()){
			return true;
		}
		return false;
	}
	
	private static boolean isUnknown(Tag tag){
		return Tag.TagType.UNKNOWN==tag.getType()
				|| Tag.TagType.BRAND==tag.getType()
				|| Tag.TagType.STREET==tag.getType();
	}
	
	/**
	 * Accepts a tagging when any of three tests holds. The first is an unsalvaged top city as the
	 * only role with every unknown passing isGoodUnknown, or three or more roles. The second is a
	 * city plus a locality, state, county or qualifying zip with pattern cost below 1. The third
	 * is all unknowns good plus a locality, state or county plus a qualifying zip.
	 */
	public static boolean isTaggingGoodEnough(TaggingCandidate taggings){
		boolean hasTopCity=false;
		boolean hasState=false;
		boolean hasCity=false;
		boolean hasZip=false;
		int roleCnt = 0;
		// Stays true only when every UNKNOWN tag passes TaggingContextualHelper.isGoodUnknown. A
		// tagging with no unknowns keeps it true.
		boolean pureUnknown=true;
		boolean hasGoodPos = false;
		boolean shortZipCode = false;
		for (Tag tag : taggings.getTagList()) {
			if(Tag.TagType.UNKNOWN==tag.getType()){
				if(!TaggingContextualHelper.isGoodUnknown(tag.getName())){
					pureUnknown=false;
				}
				continue;
			}
			if(!tag.isCountryTag()){
				roleCnt++;
			}
			if(tag.isInTypeList(Tag.TagType.LOCALITY,Tag.TagType.STATE,Tag.TagType.COUNTY)){
				hasGoodPos = true;
			}
			if(Tag.TagType.TOPCITY==tag.getType()){
				if(!tag.isSalvage()){
					hasTopCity=true;
				}
				hasCity=true;
			}else if(Tag.TagType.CITY==tag.getType()){
				hasCity=true;
			}else if(Tag.TagType.STATE==tag.getType()){
				hasState=true;
			}else if(Tag.TagType.POSTALCODE==tag.getType()){
				// A zip qualifies only if it is flagged as within the zip and passes the
				// shortZipCode or StringHelper.containCharactor check.
				if(tag.isInZip() && (shortZipCode || StringHelper.containCharactor(tag.getName()))){
					hasZip=true;
				}
			}
		}
		if((hasTopCity && roleCnt==1 && pureUnknown) || roleCnt>=3){
			return true;
		}
		if (hasCity && (hasGoodPos || hasZip) && taggings.getPatternCost() < 1 ){
			return true;
		}
		if(pureUnknown && hasGoodPos && hasZip){
			return true;
		}
		return false;
	}
	
	/**
	 * True when any tag in any candidate is TOPCITY or flagged top.
	 */
	public static boolean isTaggingNearByCountryGoodEnough(List<TaggingCandidate> list){
		for(TaggingCandidate tc : list){
			for (Tag tag : tc.getTagList()) {
				if(Tag.TagType.TOPCITY==tag.getType() || tag.isTop()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True if there is more than one candidate and each holds a single city or locality term.
	 * @param searchTermCandidateList
	 */
	public static boolean isOnlyCityOrLocality(List<SearchTermCandidate> searchTermCandidateList){
		// A candidate with more than one term, or a single term that is neither city nor locality,
		// makes the counts differ, so the result is false.
		if(CollectionUtils.isEmpty(searchTermCandidateList) || searchTermCandidateList.size()<=1){
			return false;
		}
		int count=0;
		for (SearchTermCandidate searchTermCandidate : searchTermCandidateList) {
			List<SearchTerm> searchTermList = searchTermCandidate.searchTermList;
			if(searchTermList.size()==1){
				if(searchTermList.get(0).isCity || searchTermList.get(0).isLocality){
					count++;
				}
			}
		}
		return searchTermCandidateList.size()==count;
	}
	
	/**
	 * {term:ny, role:city_state, confidence: 0.6},
			{term:new york, role:state, confidence: 0.6}
	 * @param status
	 * @param term
	 * @param ids
	 * @param country
	 * @param code
	 * @throws IOException
	 */
	public static void setNormalizedState(CityStatus status, String term, List<Integer> ids, ACCountry country, String code) throws IOException {
		// Reads the first id from the admin searcher, so ids must not be empty.
		Document doc = SearcherFactory.getAdminSearcher().getIndexSearcher().doc(ids.get(0));
		//China: we can get language map from store, so directly return it
		if (country == ACCountry.CHINA && StringUtils.isNotEmpty(code)){
			handleCNShortName(status, doc, code);
		}else if (StateAbbreviation.getInstance().getStateAbbreviationEntityByState()
				.containsKey(StateAbbreviation.getStateUniqueKey(term))) {
			List<StateAbbreviationEntity> list = StateAbbreviation.getInstance()
					.getStateAbbreviationEntityByState().get(StateAbbreviation.getStateUniqueKey(term));
			if (CollectionUtils.isNotEmpty(list) && list.size() == 1) {
				status.setNormalizedState(list.get(0).getStateName());
			} else {
				status.setNormalizedState(getShortStateName(doc, null));
			}
			return;
		} else {
			// The country falls back to the document's own country. The first official
			// abbreviation name is used, lower-cased, unless it is the one excluded value.
			if (null == country) {
				country = ACCountry.parse(Doc2GeocodedAddressHelper.getCountry(doc));
			}
			List<Name> abbreviationCodeNames = country == null ? null : StateAbbreviationUtil.getOfficalStateAbbreviationNames(
					country, StringUtils.lowerCase(term));
			if (CollectionUtils.isNotEmpty(abbreviationCodeNames)
					&& !abbreviationCodeNames.get(0).getName().toLowerCase().equalsIgnoreCase("emex")) {
				status.setNormalizedState(abbreviationCodeNames.get(0).getName().toLowerCase());
				return;
			}
			String shortName=getShortStateName(doc,null);
			// When the document has no state names at all, normalizedState keeps its previous
			// value.
			if (null!=shortName)
			status.setNormalizedState(shortName.toLowerCase());
			return;
		}
	}
	/**
	 * @param doc
	 *            document
	 * @param language
	 *            if null, get language list using Language Strategy.
	 * @return the abbreviated state name if present, otherwise the shortest
	 *         state name, or null if none is found.
	 */
	public static String getShortStateName(Document doc, String language) {
		// The languages are either the given one or the searched languages of the document's
		// country.
		ACCountry acCountry = ACCountry.parse(Doc2GeocodedAddressHelper.getCountry(doc));
		List<String> languages = new ArrayList<String>();

		if (null != language) {
			languages.add(language);
		} else {
			languages.addAll(LanguageConfigHelper.getSearchedLanguage(acCountry));
		}
		String ans = null;
		List<String> temp = new ArrayList<String>();
		for (String lang : languages) {
			String fieldStr = AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE, lang);
			String[] stateNames = doc.getValues(fieldStr);
			if (null != stateNames) {
				for (String name : stateNames) {
					RichName richName = RichName.parse(name);
					temp.add(richName.getName());
					// An ABBR-tagged name returns at once. Otherwise the shortest collected name
					// wins, and ties keep the first found. For example, "california" and "calif"
					// with no ABBR tag give "calif".
					if (richName.isTag(AddressNameAttribute.Tag.ABBR)) {
						return richName.getName();
					}
				}
			}
		}
		for (String tempName : temp) {
			if (ans == null || tempName.length() < ans.length()) {
				ans = tempName;
			}
		}
		return ans;
	}

	/**
	 * Sets the shortest state name of the given region, falling back to the
	 * first official state name.
	 * 
	 * @param status
	 * @param doc
	 * @param region
	 */
	private static void handleCNShortName(CityStatus status, Document doc, String region) {

		// The region code selects which names of the document's state are searched. The result is
		// lower-cased, and the status is left unchanged when the state has no names at all.
		RichState las_richState = Doc2RichAddressHelper.getState(doc, null);
		List<RichName> las_stateNames = las_richState.getNames(region);
		if (CollectionUtils.isNotEmpty(las_stateNames)) {
			String tts_name = getShortestName(las_stateNames);
			status.setNormalizedState(StringUtils.lowerCase(tts_name));
		} else if (CollectionUtils.isNotEmpty(las_richState.getOfficialNames())) {
			status.setNormalizedState(StringUtils.lowerCase(las_richState.getOfficialNames().get(0).getName()));
		}
	}
	
	
	
	private static String getShortestName(List<RichName> names) {
		// Strict comparison keeps the earliest of equally short names. names must not be empty.
		String ans = names.get(0).getName();
		for (int i = 1; i < names.size(); ++i) {
			if (ans.length() > names.get(i).getName().length())
				ans = names.get(i).getName();
		}
		return ans;
	}
	/**
	 * Maps a TagType to the matching SearchTerm flag. POSTALCODE also accepts a zip pattern match,
	 * and any other type, such as TOPCITY, gives false.
	 */
	public static boolean hasType(SearchTerm st, Tag.TagType type) {
		if(type == Tag.TagType.LOCALITY && st.isLocality()) {
			return true;
			
		}  else if(type == Tag.TagType.POSTALCODE && (st.isZip() || st.isZipPatternMatch())) {
			return true;
			
		} else if(type == Tag.TagType.CITY && st.isCity()) {
			return true;
			
		} else if(type == Tag.TagType.COUNTY && st.isCounty()) {
			return true;
		} else if(type == Tag.TagType.STATE && st.isState()) {
			return true;
			
		} else if(type == Tag.TagType.COUNTRY && st.isCountry()) {
			return true;
		}
		
		return false;
	}
}
