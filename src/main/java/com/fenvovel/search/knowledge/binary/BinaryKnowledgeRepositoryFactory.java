/*
 * Builds knowledge repositories for a country set and language and keeps them in a bounded
 * concurrent cache keyed by both. getKnowledgeRepository normalizes the language and returns a
 * cached repository when one exists. Otherwise it picks a reader for the configured knowledge
 * version, reads the containers, initializes the repository and caches it. The releaseResource
 * methods prune that cache, calling releaseResource on each repository they remove one by one.
 */
package com.fenvovel.search.knowledge.binary;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.V1.BinaryKnowledgeRepositoryReaderV1;
import com.fenvovel.search.knowledge.V1_5.BinaryKnowledgeRepositoryReaderV1_5;
import com.fenvovel.search.knowledge.datatype.KnowledgeVersion;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

public class BinaryKnowledgeRepositoryFactory
{
    /**
     * Bounded by weighted capacity 100; with the builder's default weight of one per entry this
     * holds up to 100 repositories, evicting the least recently used ones beyond that.
     */
    private static Map<CountryLangKey,KnowledgeRepository> cacheMap = new ConcurrentLinkedHashMap.Builder<CountryLangKey, KnowledgeRepository>()
                                                                                                  .maximumWeightedCapacity(100)
                                                                                                  .build();

    public static KnowledgeRepository getKnowledgeRepository(TreeSet<String> countryList, String language)
    {
        if ( language != null )
        {
            // Trimming and upper-casing make " ger" and "GER" share one cache key and one base
            // name.
            language = language.trim().toUpperCase(Locale.ROOT);
        }

        // The key copies the sorted TreeSet into a list, so the same countries added in any order
        // hit the same entry.
        BinaryKnowledgeRepository repo = (BinaryKnowledgeRepository) getChache(countryList,language);
        if ( repo != null )
        {
            return repo;
        }

        try
        {
            KnowledgeVersion version = KnowledgeUtil.getInstance().getKnowledgeVersion();

            AbstractBinaryKnowledgeRepositoryReader reader = null;
            switch ( version )
            {
                case V1:
                    reader = new BinaryKnowledgeRepositoryReaderV1();                    
                    break;
                case V1_5:
                    reader = new BinaryKnowledgeRepositoryReaderV1_5();
                    break;
                case V2:
                    reader = new BinaryKnowledgeRepositoryReader();                            
                    break;
                default:
                    // Leaves reader null, so the else branch below returns an empty repository.
                    System.out.println("[FATAL] Cannot determine knowledge version.");                    
            }
            
                        
            if(reader != null)
            {
            	STimer.push("init knowledge repository");
            	
                // Reading and indexing are timed separately. The repository is cached only after
                // initialize has built its lookups, so other callers never get an unindexed one.
                repo = new BinaryKnowledgeRepository(reader.readKnowledge(countryList,language));
                STimer.pop();
                
                STimer.push("repo.init");
                repo.initialize();
            
                setChache(repo,countryList,language);
                STimer.pop();
            }
            else
            {
                // Built with a null list, never initialized and not cached, so each call with an
                // unknown version ends here again.
                repo = new BinaryKnowledgeRepository(null);
            }                

        }
        catch ( IOException e )
        {
            // On an IOException repo is still null, so the method returns null and nothing is
            // cached.
            e.printStackTrace();
        }

        return repo;
    }
    
    private static KnowledgeRepository getChache(TreeSet<String> countryList, String language)
    {
        CountryLangKey key = getKey(countryList,language);
        return cacheMap.get(key);
    }
    
    private static void setChache(KnowledgeRepository repo, TreeSet<String> countryList, String language)
    {
        cacheMap.put(getKey(countryList,language), repo);        
    }
    
    private static CountryLangKey getKey(TreeSet<String> countryList, String language)
    {
        return new CountryLangKey(new ArrayList<String>(countryList), language);
    }

    /**
     * A non-empty collection prunes by country; null or empty clears the whole cache.
     */
    public static void releaseResource(Collection<ACCountry> countries)
    {
        if(CollectionUtils.isNotEmpty(countries))
        {
            releaseResourceByCountry(countries);
        }
        else
        {
            cacheMap.clear();
        }
    }
    
    /**
     * Country and language pruning run independently; the whole cache is cleared only when both
     * collections are null or empty.
     */
    public static void releaseResource(Collection<ACCountry> countries, Collection<String> languages)
    {
        if(CollectionUtils.isNotEmpty(countries))
        {
            releaseResourceByCountry(countries);
        }
        if(CollectionUtils.isNotEmpty(languages))
        {
            releaseResourceByLanguage(languages);
        }
        if(CollectionUtils.isEmpty(countries) && CollectionUtils.isEmpty(languages))
        {
        	cacheMap.clear();
        }
    }
    /**
     * The given countries are the ones kept: an entry survives when its key lists at least one of
     * them, and every other country-keyed entry is removed and released. Entries keyed by language
     * alone are always kept. E.g. keys [DEU], [DEU, FRA], [ITA] with countries {DEU} leave the
     * first two.
     */
    private static void releaseResourceByCountry(Collection<ACCountry> countries)
    {
        if(CollectionUtils.isNotEmpty(countries))
        {
            Iterator<Entry<CountryLangKey, KnowledgeRepository>> ite = cacheMap.entrySet().iterator();
            while(ite.hasNext())
            {
                Entry<CountryLangKey, KnowledgeRepository> entry = ite.next();
                KnowledgeRepository repo = entry.getValue();
                CountryLangKey key = entry.getKey();
                if(key.countryList.isEmpty())
                {
                    //don't release resource for this case
                    continue;
                }
                boolean toRelease = false;
                for(ACCountry country : countries)
                {
                    // The ISO3 name is upper-cased, but the key's codes are compared as stored, so
                    // only keys built from upper-case codes can match.
                    if(key.countryList.contains(country.getIso3Name().toUpperCase(Locale.ROOT)))
                    {
                        toRelease = true;
                    }
                }
                if(!toRelease)
                {
                    ite.remove();
                    repo.releaseResource();
                    repo = null;
                }
            }
        }
    }
         
    /**
     * Mirrors releaseResourceByCountry for language-only entries: an entry with an empty country
     * list survives only when its language is in the given collection. Country-keyed entries are
     * left alone.
     */
    private static void releaseResourceByLanguage(Collection<String> languages)
    {
        if(CollectionUtils.isNotEmpty(languages))
        {
            Iterator<Entry<CountryLangKey, KnowledgeRepository>> ite = cacheMap.entrySet().iterator();
            while(ite.hasNext())
            {
                Entry<CountryLangKey, KnowledgeRepository> entry = ite.next();
                KnowledgeRepository repo = entry.getValue();
                CountryLangKey key = entry.getKey();
                if(!key.countryList.isEmpty())
                {
                    //don't release resource for this case
                    continue;
                }
                // Key languages are upper-case after getKnowledgeRepository, so the collection
                // must use upper case to keep them.
                if(!languages.contains(key.language))
                {
                    ite.remove();
                    repo.releaseResource();
                    repo = null;
                }
            }
        }

    }
    /**
     * Cache key whose equality and hash cover both the country list, in order, and the language,
     * with null treated as a value of its own.
     */
    private static class CountryLangKey
    {
        private List<String> countryList = new ArrayList<String>();
        private String language;
        private CountryLangKey(List<String> countryList, String language)
        {
            super();
            if(countryList != null)
            {
                this.countryList = countryList;
            }
            this.language = language;
        }
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((countryList == null) ? 0 : countryList.hashCode());
            result = prime * result + ((language == null) ? 0 : language.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            
            CountryLangKey other = (CountryLangKey) obj;
            if (countryList == null)
            {
                if (other.countryList != null)
                {
                    return false;
                }
            }
            else if (!countryList.equals(other.countryList))
            {
                return false;
            }
            if (language == null)
            {
                if (other.language != null)
                {
                    return false;
                }
            }
            else if (!language.equals(other.language))
            {
                return false;
            }
            return true;
        }
    }
}
