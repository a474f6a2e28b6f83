/*
 * Rebuilds the chain index under <productResourcePath>/knowledge/chain. The old directory is
 * removed and chain labels are written; unless strict-admin mode is on, frequent POI names are
 * then written into the same directory.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatGenerator;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;

public class ChainIndexer
{

    public static void buildIndex(String productResourcePath, GlobalNaming.ProductKey product, String schema, LocationStatGenerator locStatGenerator) throws IOException, ClassNotFoundException, SQLException
    {
        File chainIndexFile = new File(productResourcePath+"/knowledge/chain");
        // Deleting first means the chain label build starts from an empty directory rather than
        // adding to an older index.
        FileUtils.deleteDirectory(chainIndexFile);
        new ChainLabelIndexer(locStatGenerator).buildFullIndex(chainIndexFile, product, schema);
        if(!FeatureManager.isStrictAdmin())
        {
            new FrequentPOINameIndexer().buildFullIndex(chainIndexFile, product, schema);
        }
    }

}
