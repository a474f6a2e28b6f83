/*
 * Looks up high-frequency prefix terms for short queries and stores a street map and a brand map
 * in the context's SuggestionPredictQuery. Each lookup analyzes the lowercased query with the
 * target field's analyzer, uses the first token as the key into HighFreqTermDict, and records the
 * returned terms under the field name.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.querypredict;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.querypredictor.geodict.HighFreqTermDict;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * For the poi index, the field name is built per language as NAME_WORDGRAM_ plus the language,
 * falling back to NAME_WORDGRAM_EXACT when no tokens are extracted.
 * For the street index, the exact-matching street gram field is used.
 */

public class HighFreqTermPredictor {
	private static int MAX_PREDICT_LENGTH = 4;

	public static void predictQuery(SuggestionRequest request, SuggestionContext context) {
		// Only queries of at most four characters that are not all digits and spaces are
		// predicted, one shorter than the geo dictionary limit of five.
		if ((StringUtils.isNumericSpace(request.getQuery()))
				|| (request.getQuery().length() > MAX_PREDICT_LENGTH)) {
			return;
		}
		// Street runs first, so an IOException from it also skips the brand lookup and leaves both
		// maps unchanged.
		try {
			context.getSuggestionPredictQuery()
					.setHighFreqStreetPredictQueryMap(predictHighFreqStreet(request, context));
			context.getSuggestionPredictQuery()
					.setHighFreqBrandPredictQueryMap(predictHighFreqPlace(request, context));
		} catch (IOException e) {
			// do nothing
		}
	}

	public static Map<String, List<String>> predictHighFreqPlace(SuggestionRequest request, SuggestionContext context)
			throws IOException {
		String userQuery = request.getQuery().toLowerCase(Locale.ROOT);
		Collection<String> languages = (context.getLanguages());
		Map<String, List<String>> highFreqBrandPredictQuery = new HashMap<String, List<String>>();
		// Each language from the context gets its own field name and map entry; a language whose
		// tokens or terms come up empty adds no entry, so the returned map can be empty but is
		// never null.
		for (String language : languages) {
			String poiFieldName = "NAME_WORDGRAM_" + language.toUpperCase(Locale.ROOT);

			List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(
					SchemaPlaceQueryBuilder.getInstance().getPoiSchema(), poiFieldName, userQuery);
			if (CollectionUtils.isEmpty(tokens)) {
				tokens = UnifiedAnalyzerHelper.extractQueryTokens(SchemaPlaceQueryBuilder.getInstance().getPoiSchema(),
						"NAME_WORDGRAM_EXACT", userQuery);
			}
			if (CollectionUtils.isEmpty(tokens)) {
				continue;
			}
			// Only the first token is used as the lookup key; further tokens from the analyzer are
			// ignored.
			String jumpKey = tokens.iterator().next();
			SortedMap<String, String> preferredTerm = HighFreqTermDict.getPOIPreferredPrefixTerm(jumpKey, poiFieldName);
			if (preferredTerm == null || preferredTerm.keySet().isEmpty()) {
				continue;
			}
			// Copies the keys into a list in the sorted map's key order; the map's values are not
			// used.
			highFreqBrandPredictQuery.put(poiFieldName, new ArrayList(preferredTerm.keySet()));

		}
		return highFreqBrandPredictQuery;
	}

	public static Map<String, List<String>> predictHighFreqStreet(SuggestionRequest request, SuggestionContext context)
			throws IOException {
		String userQuery = request.getQuery().toLowerCase(Locale.ROOT);
		// The areas, derived from the admin area and the user's position, scope the street term
		// lookup.
		List<IndexArea> indexAreas = SuggestionQueryHelper.getStreetIndexAreas(context.getAdminArea(), request.getUserLat(),
				request.getUserLon());
		String streetField = AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField();

		List<String> tokens = UnifiedAnalyzerHelper.extractQueryTokens(AddressSchema.getStreetSchemaName(), streetField,
				userQuery);
		// No tokens yields null here while no terms yields an empty map, so the street map stored
		// in the context can be null.
		if (CollectionUtils.isEmpty(tokens)) {
			return null;
		}
		String jumpKey = tokens.iterator().next();
		SortedMap<String, String> preferredTerm = HighFreqTermDict.getStreetPreferredPrefixTerm(indexAreas, jumpKey,
				streetField);
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		if (preferredTerm == null || preferredTerm.keySet().isEmpty()) {
			return result;
		}
		result.put(streetField, new ArrayList(preferredTerm.keySet()));
		return result;
	}


}
