/*
 * Decides whether a parsed path or a tag candidate conflicts with the request's intent, answering
 * PathFilter's needRemove hook for paths. Both needRemove entry points reduce their input to three
 * flags (brand, street and door present) and share one static rule set keyed on the intent.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class IntentFilter extends PathFilter {

	@Override
	protected boolean needRemove(ParsedPath path, ParserRequest request) {
		Intent intent = request.getIntent();
		List<ParsedToken> tokenList = path.getParsedTokenList();
		// A path with no tokens is never removed.
		if (CollectionUtils.isEmpty(tokenList)) {
			return false;
		}
		return needRemove(intent,hasBrandTag(tokenList), hasStreetTag(tokenList),hasDoorTag(tokenList));
	}
	
	/**
	 * Place intents remove results without a brand, and address intents remove results with one.
	 * Intersection intents keep only results with a street and neither a brand nor a door. Any
	 * other intent, including null, removes nothing.
	 */
	private static boolean needRemove(Intent intent, boolean hasBrand,boolean hasStreet,boolean hasDoor) {
		if (isPOI(intent)) {
			return !hasBrand;
		}

		if (isAddress(intent)) {
			return hasBrand;
		}

		if (isXStreet(intent)) {
			
			if (!hasStreet) {
				return true;
			}
			
			if(hasBrand){
				return true;
			}
			
			if(hasDoor){
				return true;
			}
		}

		return false;
	}

	/**
	 * Applies the same rules to a tag candidate, reading its brand, street and door tags by their
	 * enum names.
	 */
	public static boolean needRemove(TagCandidate tagCandidate, Intent intent) {
		return needRemove(intent,tagCandidate.hasTag(TagCandidate.PLACES.BRAND.name()), tagCandidate.hasTag(TagCandidate.GEOCODER.STREET.name()), tagCandidate.hasTag(TagCandidate.GEOCODER.DOOR.name()));
	}

	private static boolean isPOI(Intent intent) {
		return Intent.PLACE.equals(intent) || Intent.ONEBOX_PLACE.equals(intent);
	}

	private static boolean isXStreet(Intent intent) {
		return Intent.INTERSECTION.equals(intent);
	}

	private static boolean isAddress(Intent intent) {
		return Intent.ADDRESS.equals(intent) || Intent.ONEBOX_ADDRESS.equals(intent);
	}

	private boolean hasBrandTag(List<ParsedToken> tokenList) {
		return hasTag(tokenList, Tag.BRAND);
	}

	private boolean hasStreetTag(List<ParsedToken> tokenList) {
		return hasTag(tokenList, Tag.STREET);
	}

	private boolean hasDoorTag(List<ParsedToken> tokenList) {
		return hasTag(tokenList, Tag.DOOR);
	}

	private boolean hasTag(List<ParsedToken> tokenList, Tag tag) {
		if (CollectionUtils.isNotEmpty(tokenList)) {
			for (ParsedToken parsedToken : tokenList) {
				if (tag.equals(parsedToken.getTag())) {
					return true;
				}
			}
		}
		return false;
	}

}
