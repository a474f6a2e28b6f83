/*
 * Loads every category, in every language, from the database into a map keyed by hierarchy id and
 * then category id, built once in the constructor and handed out by getCategoryInfo.
 * getCategoryInfoFromDB reads the main category query row by row, merges rows of the same id into
 * one Category and records direct parent and child links. It then expands those links into full
 * ancestor and descendant sets. After that connection closes, readCategoryAliasFromDB attaches
 * extra aliases. For products in DISCOVERY_FEATURE_PRODUCTS, readCategoryChainFromDB then attaches
 * chain ids. Each reader uses its own pooled connection.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming.ProductKey;
import com.fenvovel.onboard.commons.datatypes.Acronym;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.utils.AcronymHelper;
import com.fenvovel.onboard.db.utils.DbConnectionPool;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * this class is used to fetch category information (names, aliases,
 * hierarchy and chains) from the database
 */
public class CategoryRepository
{
    /**
     * The %s is filled with the schema, so the alias table is read from that schema.
     */
    private static final String CATEGORY_ALIAS_QUERY = "select * from %s.place_category_alias";

    /**
     * Products for which the discoverable column is read and chain mappings are loaded;
     * isDiscoverFeatureEnabled checks membership here.
     */
    private static final Set<ProductKey> DISCOVERY_FEATURE_PRODUCTS = new HashSet<>(
            Arrays.asList(ProductKey.RHINE, ProductKey.DENALI));

    // it stores information for all categories/languages:
    // hierarchy_id -> <category_id, Category>
    private Map<String, Map<Integer, Category>> categoryInfo;

    private Region region;

    /**
     * Schema name passed into every query this class builds.
     */
    private String schema;

    private ProductKey product;

    /**
     * Stays null unless the region given to the constructor is CN; only the pinyin and trans_name
     * branches use it.
     */
    private AcronymHelper helper = null;

    public CategoryRepository(Region r, String schemaName, ProductKey productKey)
    {
        this.region = r;
        this.schema = schemaName;
        this.product = productKey;
        if (Region.CN == r)
            helper = new AcronymHelper();

        // Loading happens once here; a ClassNotFoundException or SQLException is printed and
        // leaves categoryInfo null, so getCategoryInfo then returns null.
        try
        {
            categoryInfo = getCategoryInfoFromDB();
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns the field itself, so callers see and share the same map built in the constructor.
     */
    public Map<String, Map<Integer, Category>> getCategoryInfo()
    {
        return categoryInfo;
    }

    /**
     * get all Categories info from DB
     */
    private Map<String, Map<Integer, Category>> getCategoryInfoFromDB() throws ClassNotFoundException, SQLException
    {
        // Per hierarchy, children maps parent id to direct child ids and parent maps child id to
        // direct parent ids; both are filled during the row scan and read again when the full
        // ancestor and descendant sets are built.
        Map<String, Map<Integer, Set<Integer>>> children = new HashMap<String, Map<Integer, Set<Integer>>>();
        Map<String, Map<Integer, Set<Integer>>> parent = new HashMap<String, Map<Integer, Set<Integer>>>();

        Map<String, Map<Integer, Category>> category_Info_map = new HashMap<String, Map<Integer, Category>>();
        // the product name up to the first '_' selects the database
        String env = product.name();
        // Example: a product name A_B keeps A, and a name with no underscore is used whole;
        // Product.parse of that value then picks the database.
        int index = env.indexOf('_');
        if (index >= 0)
            env = env.substring(0, index);

        Connection dbConnection = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI,
                Product.parse(env), region);

        try
        {
            // The category query gets the full product name, underscore part included.
            String query = region.getCategoryQuery(schema, product.name());

            System.out.println("Category Query: " + query);
            PreparedStatement select = dbConnection.prepareStatement(query);
            ResultSet categoryInfoResult = select.executeQuery();
            while (categoryInfoResult.next())
            {
                int category_id = categoryInfoResult.getInt("category_id");
                String hierarchy_id = categoryInfoResult.getString("hierarchy_id");
                int category_pid = categoryInfoResult.getInt("parent_category_id");
                String categoryLabel = categoryInfoResult.getString("category_label");
                String alias = categoryInfoResult.getString("aliases");
                String language_code = categoryInfoResult.getString("language_code").toUpperCase(Locale.ROOT);
                String visiable = categoryInfoResult.getString("visiable");
                int displaySequence = categoryInfoResult.getInt("display_seq");
                // Outside CN the aliases column is ignored; a null value in CN becomes an empty
                // string, so the later trim, split and add calls get a string.
                if (region != Region.CN)
                    alias = "";
                if (alias == null)
                    alias = "";

                // Get-or-create the per-hierarchy maps, so every hierarchy seen in any row has an
                // entry in all three maps; the closure loop after the scan reads children and
                // parent for each hierarchy key without a null check.
                Map<Integer, Category> categories = null;
                if (category_Info_map.containsKey(hierarchy_id))
                {
                    categories = category_Info_map.get(hierarchy_id);
                } else
                {
                    categories = new HashMap<Integer, Category>();
                    category_Info_map.put(hierarchy_id, categories);
                }

                Map<Integer, Set<Integer>> childrenMap = null;
                if (children.containsKey(hierarchy_id))
                {
                    childrenMap = children.get(hierarchy_id);
                } else
                {
                    childrenMap = new HashMap<Integer, Set<Integer>>();
                    children.put(hierarchy_id, childrenMap);
                }

                Map<Integer, Set<Integer>> parentMap = null;
                if (parent.containsKey(hierarchy_id))
                {
                    parentMap = parent.get(hierarchy_id);
                } else
                {
                    parentMap = new HashMap<Integer, Set<Integer>>();
                    parent.put(hierarchy_id, parentMap);
                }

                // A parent id of -1 or the category's own id adds no link, so roots and
                // self-referencing rows get no parent entry.
                if (category_pid != -1 && category_pid != category_id)
                {
                    if (childrenMap.get(category_pid) != null)
                    {
                        childrenMap.get(category_pid).add(category_id);
                    } else
                    {
                        Set<Integer> childrenSet = new HashSet<Integer>();
                        childrenSet.add(category_id);
                        childrenMap.put(category_pid, childrenSet);
                    }

                    if (parentMap.get(category_id) != null)
                    {
                        parentMap.get(category_id).add(category_pid);
                    } else
                    {
                        Set<Integer> parentSet = new HashSet<Integer>();
                        parentSet.add(category_pid);
                        parentMap.put(category_id, parentSet);
                    }
                }

                // The first row for an id in a hierarchy creates the Category; later rows for the
                // same id add another language's name and aliases.
                Category category = categories.get(category_id);
                if (category == null)
                {
                    category = new Category(category_id);
                    category.addCategoryName(categoryLabel, language_code);
                    category.addAliasInOneLine(alias, language_code);
                    categories.put(category_id, category);
                } else
                {
                    if (Region.is(Region.CN) && language_code.equals("PYN"))
                    { // pin yin rows set the acronyms of the names already added
                        String[] names = new String[0];
                        if (!alias.trim().isEmpty()) // otherwise names would
                                                     // have one empty string
                            names = alias.split("\\|");

                        // Example: label "a" with aliases "b|c" gives name = [a, b, c]; the first
                        // acronym takes its value from a, the second from b, and so on. The
                        // category must therefore hold no more acronyms than this array has
                        // entries.
                        String[] name = new String[1 + names.length];
                        name[0] = categoryLabel;
                        System.arraycopy(names, 0, name, 1, names.length);
                        int i = 0;

                        for (Acronym pinyin : category.getAcronyms())
                        {
                            pinyin.setAcronym(helper.retrieveAcronym(pinyin.getName(), name[i++]));
                        }
                    } else
                    {
                        category.addCategoryName(categoryLabel, language_code);
                        category.addAliasInOneLine(alias, language_code);
                    }
                }

                // A discoverable value of 1 is true; any other value is false.
                if (isDiscoverFeatureEnabled())
                {
                    category.setDiscoverable(categoryInfoResult.getInt("discoverable") == 1);
                }

                // Visibility and display order are set on every row, so the last row read for a
                // category decides them.
                category.setVisiable(visiable);
                category.setDisplaySeq(displaySequence);

            }

            // With all rows read, each hierarchy's link maps are applied to its categories.
            for (Entry<String, Map<Integer, Category>> entry : category_Info_map.entrySet())
            {
                String hierarchy_id = entry.getKey();
                Map<Integer, Category> categories = entry.getValue();
                // category_id -> direct children ids
                Map<Integer, Set<Integer>> childrenMap = children.get(hierarchy_id);
                // category_id -> direct parent ids
                Map<Integer, Set<Integer>> parentMap = parent.get(hierarchy_id);
                // set direct children
                for (Entry<Integer, Set<Integer>> item : childrenMap.entrySet())
                {
                    Set<Integer> directChildren = item.getValue();
                    // Every id used as a parent must also have its own row in the same hierarchy,
                    // since the result of categories.get is used directly.
                    categories.get(item.getKey()).addAllDirectChildren(directChildren);
                }

                // set direct parent
                for (Entry<Integer, Set<Integer>> item : parentMap.entrySet())
                {
                    Set<Integer> directParent = item.getValue();
                    categories.get(item.getKey()).addAllDirectParent(directParent);
                }

                // add all descendants, level by level
                for (Entry<Integer, Set<Integer>> item : childrenMap.entrySet())
                {
                    // get childrenId set
                    Set<Integer> childrenId_Set = item.getValue();
                    int category_id = item.getKey();

                    // first add the direct children
                    categories.get(category_id).addAllChildren(childrenId_Set);

                    // Breadth-first walk in which each pass replaces the level with the children
                    // of the previous level, until a level is empty. A node listed as its own
                    // child is skipped. Example: with links 1->2 and 2->3, category 1 first gets
                    // {2}, then {3}, and the empty next level ends the loop, leaving {2, 3}.
                    while (childrenId_Set.size() != 0)
                    {
                        Set<Integer> childrenOfChild = new HashSet<Integer>();
                        for (Integer child : childrenId_Set)
                        {
                            int id = child.intValue();
                            if (childrenMap.get(id) != null) // it could be
                            // null set
                            {
                                for (Integer childOfChild : childrenMap.get(id))
                                    if (childOfChild.intValue() != id)
                                        childrenOfChild.add(childOfChild);
                            }
                        }
                        categories.get(category_id).addAllChildren(childrenOfChild);
                        childrenId_Set = childrenOfChild;
                    }
                }

                // add all ancestors, level by level
                for (Entry<Integer, Set<Integer>> item : parentMap.entrySet())
                {
                    Set<Integer> parentId_Set = item.getValue();
                    int category_id = item.getKey();

                    // first add the direct parents
                    categories.get(category_id).addAllParent(parentId_Set);

                    // Mirrors the descendant walk over parentMap, so each category collects its
                    // ancestors from every level above it.
                    while (parentId_Set.size() != 0)
                    {
                        Set<Integer> parentOfParent = new HashSet<Integer>();
                        for (Integer parentId : parentId_Set)
                        {
                            int id = parentId.intValue();
                            if (parentMap.get(id) != null)
                            {
                                for (Integer parentofParetn : parentMap.get(id))
                                    if (parentofParetn.intValue() != id)
                                        parentOfParent.add(parentofParetn);
                            }
                        }
                        categories.get(category_id).addAllParent(parentOfParent);
                        parentId_Set = parentOfParent;
                    }
                }
            }

        } finally
        {
            // The main connection closes here, before the alias and chain readers each take their
            // own connection.
            dbConnection.close();
        }

        // Aliases are added only after the whole map is built, since each alias row is matched to
        // existing categories by id.
        readCategoryAliasFromDB(category_Info_map);
        if (isDiscoverFeatureEnabled())
        {
            readCategoryChainFromDB(category_Info_map);
        }
        return category_Info_map;
    }

    private boolean isDiscoverFeatureEnabled()
    {
        return DISCOVERY_FEATURE_PRODUCTS.contains(product);
    }

    private void readCategoryAliasFromDB(Map<String, Map<Integer, Category>> categoryInfoMap)
            throws ClassNotFoundException, SQLException
    {
        // Same trimming at the first underscore as in getCategoryInfoFromDB, so both reads pick
        // the same database.
        String env = product.name();
        int index = env.indexOf('_');
        if (index >= 0)
            env = env.substring(0, index);
        Connection dbConnection = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI,
                Product.parse(env), region);
        try
        {
            String query = String.format(CATEGORY_ALIAS_QUERY, schema);
            PreparedStatement select = dbConnection.prepareStatement(query);
            ResultSet categoryAliasResult = select.executeQuery();
            // The typo and trans_name columns are optional; hasColumn checks the result metadata
            // once before the row loop, and trans_name is read only in CN.
            boolean typo = hasColumn(categoryAliasResult, "typo");
            boolean trans = Region.is(Region.CN) && hasColumn(categoryAliasResult, "trans_name");

            while (categoryAliasResult.next())
            {
                int id = categoryAliasResult.getInt("id");
                String alias = categoryAliasResult.getString("alias");
                String lang = categoryAliasResult.getString("lang").toUpperCase(Locale.ROOT);
                String local = null;
                if (trans)
                {
                    // local holds the acronym built from the alias and its trans_name; it stays
                    // null when trans_name isn't read.
                    local = helper.retrieveAcronym(alias, categoryAliasResult.getString("trans_name"));
                }
                boolean preferred = categoryAliasResult.getBoolean("preferred");
                boolean isTypo = false;
                if (typo)
                {
                    isTypo = categoryAliasResult.getBoolean("typo");
                }

                // An alias row names only a category id, so it is applied to that id in every
                // hierarchy that holds it; ids found in none are dropped.
                for (Entry<String, Map<Integer, Category>> categoryInfo : categoryInfoMap.entrySet())
                {
                    Map<Integer, Category> categories = categoryInfo.getValue();

                    Category cat = categories.get(id);
                    if (cat != null)
                    {
                        // One alias can normalize to several names; each becomes its own
                        // CategoryAlias carrying the row's preferred and typo flags.
                        Set<String> names = Category.getNormalizedName(alias, lang);
                        for (String name : names)
                        {
                            Category.CategoryAlias ca = new Category.CategoryAlias(name, preferred);
                            ca.isTypo = isTypo;
                            cat.addAlias(ca, lang, local);
                        }
                    }
                }
            }
        } finally
        {
            dbConnection.close();
        }

    }

    /**
     * Column names are compared with String.equals, so case must match what the driver reports;
     * JDBC column indexes start at 1.
     */
    private static boolean hasColumn(ResultSet rs, String name) throws SQLException
    {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        for (int index = 1; index <= count; index++)
        {
            if (name.equals(meta.getColumnName(index)))
                return true;
        }

        return false;
    }

    private void readCategoryChainFromDB(Map<String, Map<Integer, Category>> categoryInfoMap)
            throws ClassNotFoundException, SQLException
    {
        // Here the full product name selects the database, without trimming at the first
        // underscore.
        String env = product.name();

        Connection connection = DbConnectionPool.getConnection(IndexEnvironment.getCurrentEnv(), IndexModule.POI,
                Product.parse(env), region);
        try
        {
            String query = region.getCategoryChainMappingQuery(schema);

            PreparedStatement preparedStatement = connection.prepareStatement(query);

            ResultSet resultSet = preparedStatement.executeQuery();
            // Rows must arrive grouped by category_id. Chain ids gather in chain until the id
            // changes; the set then goes to the previous category in each hierarchy, and chain is
            // cleared. Example: rows (5, 100), (5, 101), (7, 200) give category 5 the set {100,
            // 101} when 7 arrives.
            int lastCategory = -1;
            Set<Integer> chain = new HashSet<>();
            while (resultSet.next())
            {
                int categoryId = resultSet.getInt("category_id");
                if (categoryId != lastCategory)
                {
                    if (!chain.isEmpty())
                    {
                        for (Entry<String, Map<Integer, Category>> entry : categoryInfoMap.entrySet())
                        {
                            Map<Integer, Category> categories = entry.getValue();
                            if (categories.get(lastCategory) != null)
                                categories.get(lastCategory).setSubChains(chain);
                        }

                        chain.clear();
                    }

                    lastCategory = categoryId;
                }

                chain.add(resultSet.getInt("chain_id"));
            }

            // The last group has no later id change, so it is flushed after the loop; in the
            // example above, category 7 gets {200} here.
            if (!chain.isEmpty())
            {
                for (Entry<String, Map<Integer, Category>> entry : categoryInfoMap.entrySet())
                {
                    Map<Integer, Category> categories = entry.getValue();
                    if (categories.get(lastCategory) != null)
                        categories.get(lastCategory).setSubChains(chain);
                }

                chain.clear();
            }
        } finally
        {
            if (connection != null)
                connection.close();
        }
    }
}
