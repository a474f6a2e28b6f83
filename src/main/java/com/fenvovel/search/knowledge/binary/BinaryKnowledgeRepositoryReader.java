/*
 * Loads serialized root/alias containers for language and country bases and merges them, in sorted
 * order, into the caller's list. Each base is read once through the configured
 * KnowledgeDataReader, sorted with duplicates folded together, and stored unfiltered in the static
 * base caches. Exclusion rules for the current country set and language are applied only while
 * merging. Merging avoids changing containers that came from those caches, copying a container
 * before it adds or strips aliases.
 */
package com.fenvovel.search.knowledge.binary;

import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.InternTable;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class BinaryKnowledgeRepositoryReader extends AbstractBinaryKnowledgeRepositoryReader
{
	/**
	 * Static, so every reader instance shares it; each decoded alias is passed through intern and
	 * the returned instance is the one kept.
	 */
	private static InternTable<Alias> aliasInternTable = new InternTable<Alias>(256, 8192);
	
	/**
	 * Chosen by KnowledgeUtil when the reader is created; it supplies the raw stream for each base
	 * name.
	 */
	KnowledgeDataReader knowledgeDataReader = KnowledgeUtil.getInstance().getKnowkedgeDataReader();
	
    /**
     * Decodes a base stream laid out as an int count, then per container a UTF root, a type index
     * byte, three booleans, UTF tokens up to a "|" marker and an int alias count. Each alias then
     * has a UTF name, a double confidence, a boolean and again tokens up to "|". A null stream
     * gives an empty list.
     */
    public List<RootAliasContainer> loadContainerList(InputStream inputStreamIn) throws Exception
    {
        List<RootAliasContainer> result = new ArrayList<RootAliasContainer>();

        if(inputStreamIn ==null)
        {
            return result;
        }
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStreamIn);
        
        int listSize = objectInputStream.readInt();
        
        for ( int k = 0; k < listSize; k++ )
        {
            String root = objectInputStream.readUTF();
            byte typeLength = objectInputStream.readByte();
            KnowledgeType type = null;
            // An out-of-range type index leaves type null; the record is still read to its end so
            // the stream stays aligned, then dropped below.
            if(  typeLength <KnowledgeType.getKnowledgeTypeArr().length)
            {
                type = KnowledgeType.getKnowledgeTypeArr()[typeLength];
            }
            boolean rootIsValid = objectInputStream.readBoolean();
            boolean typingOk = objectInputStream.readBoolean();
            boolean addressAlias = objectInputStream.readBoolean();
            
            readUntilPipe(objectInputStream);

            int aliasSize = objectInputStream.readInt();
            List<Alias> aliasList = new ArrayList<Alias>(aliasSize);
            for ( int i = 0; i < aliasSize; i++ )
            {
                String aliasName = objectInputStream.readUTF();
                double confidence = objectInputStream.readDouble();
                boolean autoAlias = objectInputStream.readBoolean();
                
                readUntilPipe(objectInputStream);
                
                // An alias written as "empty", in any case and with surrounding blanks, is stored
                // as a single space.
                if("empty".equalsIgnoreCase(StringUtils.trim(aliasName)))
                {
                    aliasName = " ";
                }
                aliasList.add(aliasInternTable.intern(new Alias(aliasName, confidence, autoAlias)));
            }

            if ( type != null )
            {
                result.add(new RootAliasContainer(root,aliasList,type,rootIsValid,typingOk,addressAlias));
            }
        }

        objectInputStream.close();
        return  compactContainerList(result);        
    }
    
    
    
	protected List<RootAliasContainer> compactContainerList(List<RootAliasContainer> result)
	{
		Collections.sort(result);
        return compactSortedRootAliasContainList(result);
	}
   
	/**
	 * Requires a sorted list so that equal containers sit next to each other; each run is folded
	 * into its first member. E.g. [A1, A2, B] with A1 equal to A2 becomes [A1, B], with A1 gaining
	 * the aliases of A2 it lacked.
	 */
	protected static List<RootAliasContainer> compactSortedRootAliasContainList(List<RootAliasContainer> list)
	{
		if(list.isEmpty())
		{
			return list;
		}
		else
		{
			List<RootAliasContainer> newList = new ArrayList<RootAliasContainer>(list.size());
			
			RootAliasContainer current = list.get(0);
			
			for(int i = 1; i < list.size(); i++)
			{
				RootAliasContainer next = list.get(i);
				
				if(current.equals(next))
				{					
					compact(current, next);					
				}
				else
				{					
					newList.add(current);
					current = next;					
				}					
			}
			
			newList.add(current);
						
			return newList;
		}				
				
	}
	
	private static void compact(RootAliasContainer current, RootAliasContainer newOne)
	{
		List<Alias> aliasList = current.getAliasList();
		
		// Aliases of newOne are appended only when not already present, so repeated entries add
		// nothing twice.
		for(Alias newAlias: newOne.getAliasList())
		{
			if(!aliasList.contains(newAlias))
			{
				aliasList.add(newAlias);
			}
		}
	}

	
    
    
    /**
     * Skips UTF tokens until one equals "|", so fields a record carries beyond those read here are
     * ignored. Reaching the end of the stream first throws.
     */
    private static void readUntilPipe(ObjectInputStream objectInputStream) throws IOException
    {
        if(objectInputStream == null)
        {
            return;
        }
        String token = "";
        while(!"|".equals(token))
        {
            token = objectInputStream.readUTF();
        }   
    }

    @Override
    public void addToContainer(List<RootAliasContainer> list, String baseName, boolean isPrimaryEntry)
    {
        // Any failure while loading is printed and swallowed, leaving list as it was, so one
        // unreadable base doesn't stop readKnowledge from loading the rest.
        try
        {
            List<RootAliasContainer> containerList = null;

            // Primary entries are language bases; the others are country or country-language
            // bases.
            if ( isPrimaryEntry )
            {
            	containerList = loadLanguageAliasContainerList(baseName);                
            }
            else
            {
            	containerList = loadCountryAliasContainerList(baseName);                
            }
            
            mergeSortedContainerList(list, containerList);
        }
        catch ( Exception e )
        {
            System.out.println("Error reading knowledge for:" + baseName);
            e.printStackTrace();
        }
    }

    protected List<RootAliasContainer> loadCountryAliasContainerList(String baseName) throws Exception
    {
        // Keyed by base name alone and shared across threads and readers. A missing stream caches
        // an empty list, so that base is not retried.
        if(countryBaseCache.containsKey(baseName)){
            return countryBaseCache.get(baseName);
        }
        InputStream  countryInputStream = knowledgeDataReader.readCountryData(baseName);
        List<RootAliasContainer> countryContainerList = null;
        if(countryInputStream==null){
        	countryContainerList = new ArrayList<RootAliasContainer>();         
        }
        else
        {
        	countryContainerList = loadContainerList(countryInputStream);          
        }
        
        countryBaseCache.put(baseName, countryContainerList);
        return countryContainerList;
    }
    
    protected  List<RootAliasContainer> loadLanguageAliasContainerList(String baseName) throws Exception
    {
        //look up in cache for alias container list
        if(languageBaseCache.containsKey(baseName))
        {
            return languageBaseCache.get(baseName);
        }

        // Same caching as for country bases, including an empty list when the stream is null, as
        // for "OTH" with the zip reader.
        InputStream languageInputStream = knowledgeDataReader.readLanguageData(baseName);
        List<RootAliasContainer> languageContainerList = null;
        if( languageInputStream == null)
        {
            languageContainerList = new ArrayList<RootAliasContainer>();
        }
        else
        {
            languageContainerList = loadContainerList(languageInputStream);
        }
        languageBaseCache.put(baseName, languageContainerList);
        return languageContainerList;
    }
    
    private boolean isRootExclude(RootAliasContainer container)
    {
        String root = container.getRoot();
        KnowledgeType type = container.getType();
        if(root !=null && type!=null && isExcludeAlias(root,type))
        {
            return true;
        }
        return false;
    }

    private boolean containsExcludedAlias(RootAliasContainer container)
    {
        KnowledgeType type = container.getType();
        String root = container.getRoot();
        List<Alias> aliasList = container.getAliasList();
        if(root !=null && aliasList!=null && type!=null)
        {
            for(Alias alias: aliasList)
            {
                if(isExcludeAlias(alias.getAliasName(),type))
                {
                    return true;
                }
            }
        }
        return false;
    }
    private void removeExcludedAlias(RootAliasContainer container)
    {
        KnowledgeType type = container.getType();
        List<Alias> aliasList = container.getAliasList();
        if(aliasList!=null)
        {
            Iterator<Alias> ite = aliasList.iterator();
            while(ite.hasNext())
            {
                Alias alias = ite.next();
                if(isExcludeAlias(alias.getAliasName(), type))
                {
                    ite.remove();
                }
            }
        }
    }
    /**
     * The result depends on the countrySet and language fields set by readKnowledge, with the type
     * name lower-cased.
     */
    private boolean isExcludeAlias(String alias, KnowledgeType type)
    {
        return KnowledgeUtil.getInstance().isExcludeAlias(countrySet, language, type.toString().toLowerCase(Locale.ROOT), alias);
    }
    
    /**
     * Merges two lists sorted by compareTo. Containers only in one are kept as they are,
     * containers only in other go through addContainer, and equal pairs are merged. E.g. one [A,
     * C] and other [B, C'] give [A, B, merged C]. The result replaces one's contents, so the
     * caller keeps the same list object.
     */
    protected void mergeSortedContainerList(List<RootAliasContainer> one, List<RootAliasContainer> other)
    {    	
    	if(other.isEmpty())
    	{
    		return;
    	}
    	
    	List<RootAliasContainer> newOne = new ArrayList<RootAliasContainer>();
    	
    	int indexOne = 0;
    	int indexOther = 0;
    	while(indexOne<one.size() && indexOther<other.size())
    	{
    		RootAliasContainer one_container = one.get(indexOne);
    		RootAliasContainer other_container = other.get(indexOther);

    		int comp = one_container.compareTo(other_container);
    		
    		if(comp<0)
    		{
    			newOne.add(one_container);
    			indexOne++;
    		}
    		else if(comp>0)
    		{
    			addContainer(newOne, other_container);
    			indexOther++;
    		}
    		else if(comp==0)
    		{
    			newOne.add(createMergedContainer(one.get(indexOne),other.get(indexOther)));
    			indexOne++;
    			indexOther++;
    		}
    	}
    	
    	// Once either side runs out, the rest of the other list is appended directly, without
    	// exclusion checks; when one is empty, all of other arrives this way.
    	while(indexOne<one.size())
    	{
    		newOne.add(one.get(indexOne));
    		indexOne++;
    	}
    	
    	while(indexOther<other.size())
    	{
    		newOne.add(other.get(indexOther));  
    		indexOther++;
    	}    	
    	    	
    	one.clear();
    	one.addAll(newOne);
    	
    }

	private RootAliasContainer createMergedContainer(RootAliasContainer container1, RootAliasContainer container2)
	{		    		
		// When the incoming container's root is excluded, its aliases are ignored and container1
		// is kept as it is.
		if(isRootExclude(container2))
		{
			return container1;
		}
		else
		{						    	
	    	List<Alias> container1AliasList = container1.getAliasList();
	    	List<Alias> container2AliasList = container2.getAliasList();
	    	    	
	    	/*
	    	 * Don't modify the container1, but instead create a new one if necessary.
	    	 * 
	    	 * If no new alias is appended, just return the original one.
	    	 * If new alias is appended, clone the original one and append at end.
	    	 * 
	    	 * The modification on container1 will be reflected in cache, which was not what we wanted.
	    	 */
	    	RootAliasContainer newContainer = null;	    	
	    	for(Alias alias : container2AliasList)
	    	{	    		
	    		if(!container1AliasList.contains(alias) && !isExcludeAlias(alias.getAliasName(), container2.getType()))
	    		{
	    			if(newContainer==null)
	    			{
	    				newContainer = new RootAliasContainer(container1);
	    				container1AliasList = newContainer.getAliasList();
	    			}
	    			
	    			container1AliasList.add(new Alias(alias));
	    		}
	    	}
	    	
	    	return newContainer!=null ? newContainer : container1;
		}			
    	
	}

    /**
     * Drops a container whose root is excluded. When only some aliases are excluded, strips them
     * from a copy rather than from the element taken from the cached list.
     */
    protected void addContainer(List<RootAliasContainer> container, RootAliasContainer element)
    {
        if(isRootExclude(element))
        {
            return;
        }
        if(containsExcludedAlias(element))
        {
            element = new RootAliasContainer(element);
            removeExcludedAlias(element);
        }
        container.add(element);
    }    
}
