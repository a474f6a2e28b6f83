/*
 * Supplies an onboard implementation of every component that QueryKnowledgeFactory declares. Each
 * getter builds a new instance on every call, so this factory caches nothing and callers share
 * nothing through it. The only state is the byLang flag, which is fixed at construction and
 * changes only which whole-query identifier is returned.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.OnboardAddressLookup;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;
import com.fenvovel.query.knowledge.address.OnboardChineseStreetSZMIdentifier;
import com.fenvovel.query.knowledge.address.OnboardTnGeoAreaFetcher;
import com.fenvovel.query.knowledge.address.TnGeoAreaFetcher;
import com.fenvovel.query.knowledge.parser.OnboardHumanTagger;
import com.fenvovel.query.knowledge.place.OnboardPlaceQueryIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.ContextualWholeQueryIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.OnboardWholeQueryIdentifier;

public class OnboardQueryKnowledgeFactory extends QueryKnowledgeFactory
{
    /**
     * by language or by country, by language is the default.
     */
    private boolean byLang = true;

    public OnboardQueryKnowledgeFactory()
    {
        // Defaults to by-language rules, the same as passing true.
        this(true);
    }

    /**
     *
     * @param byLang true by language means all query rules are against language, by country means all query rules are against country
     */
    public OnboardQueryKnowledgeFactory(boolean byLang)
    {
        this.byLang = byLang;
    }

    @Override
    public AddressLookup getAddresLookup()
    {
        return new OnboardAddressLookup();
    }

    @Override
    public AddressQueryIdentifer getAddresQueryIdentifer()
    {
        return new OnboardAdminTagger();
    }

    @Override
    public PlaceQueryIdentifier getPlaceQueryIdentifier()
    {
        return new OnboardPlaceQueryIdentifier();
    }

    @Override
    public HumanTagger getHumanTagger()
    {
        return new OnboardHumanTagger();
    }

    @Override
    public WholeQueryIdentifier getWholeQueryIdentifer()
    {
        // When byLang is true this returns ContextualWholeQueryIdentifier, otherwise
        // OnboardWholeQueryIdentifier. Both are constructed with the argument true, whose meaning
        // is defined by those classes.
        return this.byLang ? new ContextualWholeQueryIdentifier(true) : new OnboardWholeQueryIdentifier(true);
    }

    @Override
    public TnGeoAreaFetcher getTnGeoAreaFetcher()
    {
        return new OnboardTnGeoAreaFetcher();
    }
    
    @Override
    public ChineseStreetSZMIdentifier getChineseStreetSZMIdentifier()
    {
        return new OnboardChineseStreetSZMIdentifier();
    }
}
