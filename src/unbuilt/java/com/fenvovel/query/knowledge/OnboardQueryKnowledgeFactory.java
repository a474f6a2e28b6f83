/*
 * Supplies the onboard implementations of each query-knowledge component for
 * QueryKnowledgeFactory. Every getter constructs a new instance on each call, so callers never
 * share component objects through this factory. The only state is the constructor flag, which
 * picks the whole-query identifier.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.OnboardAddressLookup;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;
import com.fenvovel.query.knowledge.address.OnboardChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.OnboardTnGeoAreaFetcher;
import com.fenvovel.query.knowledge.address.TnGeoAreaFetcher;
import com.fenvovel.query.knowledge.place.OnboardPlaceQueryIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.ContextualWholeQueryIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.OnboardWholeQueryIdentifier;

/**
 * Onboard Query Knowledge Factory, support multi-language/mono-language.
 *
 */
public class OnboardQueryKnowledgeFactory extends QueryKnowledgeFactory {
	
	/**
	 * Fixed at construction; the no-argument constructor leaves it false.
	 */
	private boolean byLang = false;
	
	public OnboardQueryKnowledgeFactory() {
		this(false);
	}
	
	public OnboardQueryKnowledgeFactory(boolean b) {
		byLang = b;
	}
	
	@Override
	public AddressLookup getAddresLookup() {
		return new OnboardAddressLookup();
	}

	@Override
	public AddressQueryIdentifer getAddresQueryIdentifer() {
		return new OnboardAdminTagger();
	}

	@Override
	public PlaceQueryIdentifier getPlaceQueryIdentifier() {
		return new OnboardPlaceQueryIdentifier();
	}

	@Override
	public WholeQueryIdentifier getWholeQueryIdentifer() {
		// When byLang is true, a ContextualWholeQueryIdentifier is returned; otherwise an
		// OnboardWholeQueryIdentifier. Both are constructed with true.
		return byLang ? new ContextualWholeQueryIdentifier(true) : new OnboardWholeQueryIdentifier(true);
	}

	@Override
	public TnGeoAreaFetcher getTnGeoAreaFetcher() {
		return new OnboardTnGeoAreaFetcher();
	}

	@Override
	public ChineseStreetSZMIdentifier getChineseStreetSZMIdentifier() {
		return new OnboardChineseStreetSZMIdentifier();
	}
}
