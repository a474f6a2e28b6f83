/*
 * Loads search-pattern rankings from an XML resource into PatternConfigMap instances and answers
 * score and feature-flag questions for a region and a tag list. There is one map per region name
 * for its default sections, and one per region name joined with a product name. The single
 * instance comes from getInstance, which parses the resource on its first call. Parsing runs top
 * down: loadConfiguration walks each REGION element, loadRegionConfig picks out its default and
 * product elements, and loadConfig feeds their common and country patterns into a map. Queries go
 * through getSearchPattern, which reads only the region's default map and its common patterns.
 */
package com.fenvovel.onboard.commons.searchpattern;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PatternConfigParser
{
    /**
     * Opened through SearchResourceLoader; when no stream comes back, no maps are built, so region
     * lookups find nothing, scores come back 0.0 and flags false.
     */
    private static final String CONFIG_FILE_PATH = "search/pattern_ranking.xml";
    
    private static final String REGION = "REGION";
    private static final String DEFAULT = "default";
    private static final String COMMON = "common";
    private static final String PRODUCT = "product";
    private static final String PATTERN = "pattern";
    private static final String COUNTRY = "country";
    private static final String NAME = "name";
    
    /**
     * Set by getInstance after the first load attempt, whether or not the resource was found or
     * parsed, so loading is tried only once.
     */
    private boolean isInitialized = false;
    
    /**
     * Default sections are keyed by the bare region name and product sections by the region name
     * directly followed by the product name, with no case folding, so lookups must match the
     * attribute text exactly.
     */
    private Map<String,PatternConfigMap> configMapByRegionAndProduct  = new HashMap<String,PatternConfigMap>();
    
    private PatternConfigParser()
    {
        // private constructor so that it cannot be instantiated from other classes
    }
    
    private void loadConfiguration()
    {
        InputStream inputStream = SearchResourceLoader.getResourceAsStream(CONFIG_FILE_PATH);
        
        if(inputStream==null)
        {
            return;
        }
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the parse
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document xmlDocument = documentBuilder.parse(inputStream);
            
            xmlDocument.getDocumentElement().normalize();
            
            // getElementsByTagName matches REGION elements at any depth, in document order; two
            // regions with the same name share the same maps, and a later pattern replaces an
            // earlier one with the same tag key.
            NodeList regionNodeList = xmlDocument.getElementsByTagName(REGION);
            for (int i = 0; i < regionNodeList.getLength(); i++)
            {
                Element regionEle = (Element) regionNodeList.item(i);
                loadRegionConfig(regionEle.getAttribute(NAME),regionEle);
            }
        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
        }
        finally
        {
            // Runs on both the success and the exception path, so the stream is closed either way.
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    private void loadRegionConfig(String region, Element regionEle)
    {
        PatternConfigMap currentMap;
        
        // load default config
        NodeList defaultNodeLst = regionEle.getElementsByTagName(DEFAULT);
        // Every default element in the region, at any depth, is merged into the single map keyed
        // by the region name, which is created on first use.
        for(int i = 0; i < defaultNodeLst.getLength(); i++)
        {
            Element defaultEle = (Element)defaultNodeLst.item(i);
            
            currentMap = configMapByRegionAndProduct.get(region);
            if(null == currentMap)
            {
                currentMap = new PatternConfigMap();
                this.configMapByRegionAndProduct.put(region, currentMap);
            }
            loadConfig(defaultEle, currentMap);
        }
        
        // init product config
        NodeList productNodeLst = regionEle.getElementsByTagName(PRODUCT);
        for(int i = 0; i < productNodeLst.getLength(); i++)
        {
            Element productEle = (Element)productNodeLst.item(i);
            String product = productEle.getAttribute(NAME);
            
            // For example, region "EU" with product "poi" is stored under "EUpoi", next to the
            // plain "EU" default map.
            String regionAndProduct = region + product;
            
            currentMap = configMapByRegionAndProduct.get(regionAndProduct);
            if(null == currentMap)
            {
                currentMap = new PatternConfigMap();
                this.configMapByRegionAndProduct.put(regionAndProduct, currentMap);
            }
            loadConfig(productEle, currentMap);
        }
    }

    private void loadConfig(Element patternCfgEle, PatternConfigMap cfgMap)
    {

        // Load common config
        NodeList commonNodeList = patternCfgEle.getElementsByTagName(COMMON);
        // Patterns from each common element go into the map's shared table, keyed by
        // SearchPattern.getStringKey, so a later pattern with the same tags replaces an earlier
        // one.
        for(int i = 0; i < commonNodeList.getLength(); i++)
        {
            Element commonEle = (Element)commonNodeList.item(i);
            NodeList patternList = commonEle.getElementsByTagName(PATTERN);
            for(int j = 0; j < patternList.getLength(); j ++)
            {
                Element patternEle = (Element) patternList.item(j);
                SearchPattern pattern = SearchPattern.fromXmlElement(patternEle);
                cfgMap.addPattern(pattern);
            }
        }
        
        // load country special config
        NodeList countryNodeList = patternCfgEle.getElementsByTagName(COUNTRY);
        // Patterns under a country element go into that country's own table; PatternConfigMap
        // drops them when the name attribute does not parse as a country.
        for(int i = 0; i < countryNodeList.getLength(); i ++)
        {
            Element countryEle = (Element)countryNodeList.item(i);
            String country = countryEle.getAttribute(NAME);
            NodeList patternList = countryEle.getElementsByTagName(PATTERN);
            for(int j = 0; j < patternList.getLength(); j++)
            {
                Element patternEle = (Element)patternList.item(j);
                SearchPattern pattern = SearchPattern.fromXmlElement(patternEle);
                cfgMap.addPattern(country, pattern);
            }
        }
    }
    
    private PatternConfigMap getDefaultConfigMap(String region)
    {
        return configMapByRegionAndProduct.get(region);
    }
    
    private PatternConfigMap getConfigMapByRegionAndProduct(String region, String typeOfProduct)
    {
        return configMapByRegionAndProduct.get(region+typeOfProduct);
    }
    
    private static class Holder
    {
        public static final PatternConfigParser INSTANCE = new PatternConfigParser();
    }
    
    /**
     * The synchronized lock makes concurrent first callers wait for one load instead of parsing
     * twice; Holder builds the instance when this method first touches it.
     */
    public static synchronized PatternConfigParser getInstance()
    {
        PatternConfigParser ptnCfgParser = Holder.INSTANCE;
        
        if(!ptnCfgParser.isInitialized)
        {
            ptnCfgParser.loadConfiguration();
            ptnCfgParser.isInitialized = true;
        }
        
        return ptnCfgParser;
    }
    
    public List<SearchPattern> getPatterns(Region region)
    {
        return null;
    }
    
    public List<SearchPattern> getPatterns(Region region, Product typeOfProduct)
    {
        return null;
    }
    
    public List<SearchPattern> getPatterns(Region region, Product typeOfProduct, ACCountry aCountry)
    {
        return null;
    }
    
    /**
     * Returns only the common patterns of the region's default map, in HashMap order, or a new
     * empty list for an unknown region.
     */
    public List<SearchPattern> getPatternList(String region)
    {
        PatternConfigMap cfgMap = getDefaultConfigMap(region);
        
        if(null == cfgMap)
        {
            return new ArrayList<SearchPattern>();
        }
        else
        {
            return cfgMap.getPatternList();
        }
    }
    
    /**
     * For a tag list with no configured key, PatternConfigMap returns a new empty SearchPattern
     * whose score is 0.0, so 0.0 also comes back for unmatched tags, not only for a missing region
     * or tags.
     */
    public double getPatternScore(String region, List<Tag> interpretation)
    {
        SearchPattern pattern = getSearchPattern(region, interpretation);
        if(null == pattern)
        {
            return 0D;
        }
        else
        {
            return pattern.getScore();
        }
    }
    
    /**
     * Like the two methods below, this returns false when no pattern is found, and the empty
     * pattern that an unknown tag key yields also has every flag false.
     */
    public boolean isOneBoxSupported(String region, List<Tag> interpretation)
    {
        SearchPattern pattern = getSearchPattern(region, interpretation);
        if(null == pattern)
        {
            return false;
        }
        else
        {
            return pattern.isOneBoxSupported();
        }
    }
    
    public boolean isAutoSuggestionSupported(String region, List<Tag> interpretation)
    {
        SearchPattern pattern = getSearchPattern(region, interpretation);
        if(null == pattern)
        {
            return false;
        }
        else
        {
            return pattern.isAutoSuggestionSupported();
        }
    }
    
    public boolean isWordSuggestionSupported(String region, List<Tag> interpretation)
    {
        SearchPattern pattern = getSearchPattern(region, interpretation);
        if(null == pattern)
        {
            return false;
        }
        else
        {
            return pattern.isWordSuggestionSupported();
        }
    }
    
    /**
     * Returns null for an empty region or tag list, or for a region with no default map. Otherwise
     * it returns the common pattern whose key matches the tags in order, or a new empty pattern
     * when none matches.
     */
    private SearchPattern getSearchPattern(String region, List<Tag> interpretation)
    {
        if(StringUtils.isEmpty(region) || CollectionUtils.isEmpty(interpretation))
        {
            return null;
        }
        
        PatternConfigMap cfgMap = getDefaultConfigMap(region);
        if(null == cfgMap)
        {
            return null;
        }
        
        return cfgMap.getPattern(interpretation);
    }
    
	public static void main(String[] args)
	{
	}
}
