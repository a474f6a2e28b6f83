/*
 * Command-line entry that builds the knowledge indexes for one product. main parses the arguments
 * and looks up the POI product meta for the given product, region, quarter and schema. It fails
 * with PRODUCT_INFO_ERROR when no meta exists. buildIndex then runs the vendor attribute, popular
 * knowledge, category label and location statistics builders in turn, and finally writes a publish
 * meta file for the knowledge subdirectory.
 */
package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.index.copy.IndexBuilderParam;
import com.fenvovel.onboard.index.knowledge.CategoryRepository;
import com.fenvovel.onboard.index.knowledge.PopularKnowledgeIndexer;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatGenerator;
import com.fenvovel.onboard.index.knowledge.statistics.LocationStatisticsIndexBuilder;
import com.fenvovel.onboard.index.knowledge.vendor.MichelinAttributeIndexBuilder;
import com.fenvovel.onboard.index.places.categorylabel.CategoryLabelIndexer;

import java.io.IOException;
import java.sql.SQLException;

public class KnowledgeIndexBuilder {

	public static void main(String[] args) throws ClassNotFoundException, IOException, SQLException, SearchFlowException {

		IndexBuilderParam indexBuilderParam = IndexBuilderParam.parse(args);

		ProductMeta productMeta = IndexPublishHelper.getProductMeta(indexBuilderParam.getProduct().name(),
				indexBuilderParam.getRegion().toString(), "POI", indexBuilderParam.getQuarter(),
				indexBuilderParam.getSchema());
		if (productMeta == null) {
			throw new SearchFlowException("Product meta is null...Index cannot be build!", "PRODUCT_INFO_ERROR");
		}

		// A missing or empty schema argument falls back to the meta's current schema. buildIndex
		// itself reads the schema only from productMeta.
		if ((indexBuilderParam.getSchema() == null || indexBuilderParam.getSchema().isEmpty()) && (productMeta.getCurSchema() != null)) {
			indexBuilderParam.setSchema(productMeta.getCurSchema());
		}

		String indexDir = indexBuilderParam.getIndexDir();
		buildIndex(productMeta, indexDir);
	}

	public static void buildIndex(ProductMeta productMeta, String indexDir) throws IOException, ClassNotFoundException, SQLException {
        String curSchema = productMeta.getCurSchema();
        GlobalNaming.ProductKey productKey = productMeta.getProduct();
        // The meta's region is converted by constant name, so both region types must share names.
        Region region = Region.valueOf(productMeta.getRegion().name());

		MichelinAttributeIndexBuilder.buildIndex(productMeta, indexDir);

        // A single repository and stat generator are shared by the later builders; the generator
        // takes the repository, so it is created second.
        CategoryRepository repository = new CategoryRepository(region, curSchema, productKey);
        LocationStatGenerator statGenerator = new LocationStatGenerator(region, curSchema, productKey, repository);

		PopularKnowledgeIndexer.buildKnowledgeIndex(indexDir, productKey, curSchema, statGenerator);


		CategoryLabelIndexer.buildIndex(indexDir, region, repository, statGenerator);
        LocationStatisticsIndexBuilder.buildIndex(indexDir, statGenerator);

		// The publish meta is written last, after every builder has written under indexDir.
		IndexPublishHelper.createPublishMetaFile(productMeta, null, indexDir + "/knowledge", null);
	}

	
}
