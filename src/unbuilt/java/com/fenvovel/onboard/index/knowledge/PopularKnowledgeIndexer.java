/*
 * Builds the knowledge indexes under indexRoot in a fixed order: the chain label index and a
 * version file in knowledge/chain, a spell-check index in knowledge/spellcheck built from that
 * chain folder, and finally popular streets appended into the chain folder.
 */
package com.fenvovel.onboard.index.knowledge;

import com.fenvovel.onboard.index.places.chainlabel.ChainLabelIndexer;
import com.fenvovel.onboard.index.places.chainlabel.SpellCheckIndexer;
import com.fenvovel.onboard.index.utils.Versions;

import java.io.File;
import java.io.IOException;

public class PopularKnowledgeIndexer {

	public static void buildKnowledgeIndex(String indexRoot, String hddPath)
			throws IOException {

		File indexPath = new File(indexRoot + "/knowledge/chain");
		ChainLabelIndexer chainLabelIndexer = new ChainLabelIndexer();
		chainLabelIndexer.buildFullIndex(indexPath, hddPath);
		
		Versions.createVersionFile(indexPath);
		
		SpellCheckIndexer.buildIndex(indexPath.getAbsolutePath(), indexRoot + "/knowledge/spellcheck");

		PopularStreetIndexer.buildIndex(indexPath);
	}

	public static void main(String[] args) throws IOException {

		//ensure a valid index path is set. 
		assert (args.length >= 1);

		// optional 2nd parameter is passed on to the chain label indexer
		buildKnowledgeIndex(args[0], args.length > 1 ? args[1] : null);

	}

}
