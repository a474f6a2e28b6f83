/*
 * Holds one shared registry that maps schema names to Solr IndexSchema objects. The names and
 * resource paths come from two properties resources, both read when the singleton is built. Each
 * schema is built only when it is first requested, against one shared minimal Solr configuration,
 * and is then cached. Callers ask by name for the schema or its index or query analyzer; names
 * missing from both resources fail with SchemaNotDefinedException.
 */
package com.fenvovel.unifiedsearch.core;

import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.unifiedsearch.common.Constants;
import com.fenvovel.unifiedsearch.exception.SchemaException;
import com.fenvovel.unifiedsearch.exception.SchemaNotDefinedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.solr.core.SolrConfig;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.schema.IndexSchema;
import org.xml.sax.InputSource;

public class SchemaManager
{

    private static SchemaManager instance = new SchemaManager();

    public static SchemaManager getInstance()
    {
        return instance;
    }

    /**
     * Cache of built schemas; a name has an entry here only after its schema has been built
     * successfully.
     */
    Map<String, IndexSchema> schemaMap = new ConcurrentHashMap<String, IndexSchema>();

    /**
     * Tracks per name whether a build has completed. It is the flag tested under the lock, so
     * concurrent first requests build a schema once.
     */
    Map<String, Boolean> initializedMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * Maps schema name to resource path. It is filled only by the constructor and is read-only
     * afterwards.
     */
    Map<String, String> schemaPropertyMap = new HashMap<String, String>();

    private SchemaManager()
    {
        loadSchema();
    }

    private void loadSchema()
    {
        // The model resource is read second, so a name declared in both resources takes the path
        // from the model file.
        loadSchemaProperties(Constants.SCHEMA_PROPERTIES);
        loadSchemaProperties(Constants.MODEL_SCHEMA_PROPERTIES);
    }

    private void loadSchemaProperties(String propertyName)
    {
        // A missing resource is skipped silently, so either file, or both, may be absent.
        InputStream schemaProperties = SearchResourceLoader.getResourceAsStream(propertyName);

        if (schemaProperties == null)
            return;

        BufferedReader br = new BufferedReader(new InputStreamReader(schemaProperties));

        String line = null;
        try
        {
            while ((line = br.readLine()) != null)
            {

                if (line.startsWith("#"))
                    continue;

                // Lines without '=' are ignored. There is no trimming, so leading spaces become
                // part of the key.
                if (line.indexOf('=') == -1)
                    continue;

                String[] splits = line.split("=");

                // Lines with more than one '=' are dropped, and so is "schema.x=" because split
                // removes the trailing empty string.
                if (splits.length != 2)
                    continue;

                // The first seven characters, "schema" plus one separator, are dropped whatever
                // they are: "schema.products=products.xml" gives key "products" and path
                // "products.xml".
                String key = splits[0].substring(Constants.SCHEMA_PREFIX.length() + 1);

                schemaPropertyMap.put(key, splits[1]);
                // Every declared name starts unbuilt; a key repeated later replaces the earlier
                // path.
                initializedMap.put(key, Boolean.FALSE);

            }
        }
        catch (IOException e)
        {
            throw new SchemaException(e);
        }
        finally
        {
            IOUtils.closeQuietly(br);
        }
    }

    /**
     * Solr reads a schema against a core configuration; the schemas only need its Lucene match
     * version and its resource loader, so one plain configuration serves them all.
     */
    private static final String SOLR_CONFIG = "<config><luceneMatchVersion>" + Constants.LUCENE_VERSION
            + "</luceneMatchVersion></config>";

    private static SolrConfig solrConfig;

    /**
     * Built lazily once and shared by every schema. The method is static and synchronized, so
     * concurrent first builds create only one configuration.
     */
    private static synchronized SolrConfig getSolrConfig() throws Exception
    {
        if (solrConfig == null)
        {
            // No instance directory is given; resources are resolved through this class's class
            // loader.
            SolrResourceLoader loader = new SolrResourceLoader(null, SchemaManager.class.getClassLoader());
            solrConfig = new SolrConfig(loader, "solrconfig.xml", new InputSource(new StringReader(SOLR_CONFIG)));
        }
        return solrConfig;
    }

    /**
     * The resource path also serves as the schema's name. Any failure in loading or parsing is
     * wrapped in the unchecked SchemaException.
     */
    private static IndexSchema createSchema(String schemaFile)
    {
        try
        {
            IndexSchema indexSchema = null;

            InputStream is = SearchResourceLoader.getResourceAsStream(schemaFile);

            indexSchema = new IndexSchema(getSolrConfig(), schemaFile, new InputSource(is));

            return indexSchema;
        }
        catch (Exception e)
        {
            throw new SchemaException(e);
        }
    }

    /**
     * The names of all schemas the properties files declare.
     */
    public Set<String> getSchemaNames()
    {
        // A read-only view of the declared names, including schemas that have not been built yet.
        return Collections.unmodifiableSet(schemaPropertyMap.keySet());
    }

    public Analyzer getIndexAnalyzer(String schemaName)
    {
        // Resolves the schema (building it on first use) and returns the analyzer its field types
        // define for indexing.
        return getIndexSchema(schemaName).getAnalyzer();
    }

    public Analyzer getQueryAnalyzer(String schemaName)
    {
        return getIndexSchema(schemaName).getQueryAnalyzer();
    }

    public IndexSchema getIndexSchema(String schemaName)
    {
        // Names that were never declared fail at once, before any lock is taken.
        if (!schemaPropertyMap.containsKey(schemaName))
            throw new SchemaNotDefinedException(schemaName);

        // Fast path: once a schema is cached, it is returned without locking.
        if (schemaMap.containsKey(schemaName))
            return schemaMap.get(schemaName);

        if (!initializedMap.get(schemaName))
        {
            synchronized (this)
            {
                // Checked again under the lock so that a second thread waiting here does not
                // rebuild the schema. If createSchema throws, the flag stays FALSE and the next
                // call tries again.
                if (!initializedMap.get(schemaName))
                {
                    schemaMap.put(schemaName, createSchema(schemaPropertyMap.get(schemaName)));
                    initializedMap.put(schemaName, Boolean.TRUE);
                }
            }
        }

        IndexSchema schema = schemaMap.get(schemaName);

        if (schema == null)
            throw new SchemaNotDefinedException(schemaName);

        return schema;
    }
}
