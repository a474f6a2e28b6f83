/*
 * Builds the knowledge indexes under indexOutputBasePath in a fixed order. The chain label index
 * comes first. A spellcheck index is then built from the knowledge/chain directory into
 * knowledge/spellcheck. Last, the popular street documents are written into that same
 * knowledge/chain directory.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatGenerator;
import com.fenvovel.onboard.index.places.chainlabel.ChainIndexer;
import com.fenvovel.onboard.index.places.chainlabel.SpellCheckIndexer;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class PopularKnowledgeIndexer
{
    public static void buildKnowledgeIndex(
                String indexOutputBasePath,
                GlobalNaming.ProductKey product,
                String version,
                LocationStatGenerator generator) throws IOException, ClassNotFoundException, SQLException
    {
        File indexDirForChainLabel = new File(indexOutputBasePath + "/knowledge/chain");
        // build chain label index & index for phrase spellcheck
        ChainIndexer.buildIndex(indexOutputBasePath, product, version, generator);
        // Spellcheck takes the chain directory as its source, so it runs after ChainIndexer.
        SpellCheckIndexer.buildIndex(indexDirForChainLabel.getAbsolutePath(), indexOutputBasePath
                    + "/knowledge/spellcheck");
        PopularStreetIndexer.buildIndex(indexDirForChainLabel);
    }
}
