/*
 * Builds one IndexSearcher over the rich zip indexes of the given areas. A single area is opened
 * directly. For several areas, each directory that holds an index is opened and all are combined
 * in a MultiReader. If any open fails, every reader opened so far and its directory are closed and
 * the IOException is rethrown.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * Description: searches the rich zip index of one or more areas
 *
 */
public class AddressRichZipSearcher extends AbstractSearcher {

    /**
     * AddressRichZipSearcher
     * 
     * @param areas
     *            areas
     */
    public AddressRichZipSearcher(List<IndexArea> areas) {
        super(areas);
    }

    @Override
    public void initialize() throws IOException {
        IndexSearcher searcher = null;
        // The single-area branch does not check that an index exists, so a missing index fails
        // here with an IOException. An empty list takes the else branch and yields a searcher over
        // no readers.
        if (this.areaList.size() == 1) {
            FSDirectory streetDir = FSDirectory.open(new File(this.areaList.get(0).getIndexPath()));
            searcher = new IndexSearcher(DirectoryReader.open(streetDir));
            this.indexSearcher = searcher;
        } else {
            List<DirectoryReader> dirList = new ArrayList<DirectoryReader>();
            try {
                for (Iterator<IndexArea> iterator = this.areaList.iterator(); iterator.hasNext();) {
                    IndexArea area = iterator.next();
                    FSDirectory singleDir = FSDirectory.open(new File(area.getIndexPath()));
                    // Directories with no index are closed and skipped, so areas without data are
                    // left out of the combined searcher.
                    if (DirectoryReader.indexExists(singleDir)) {
                        try {
                            dirList.add(DirectoryReader.open(singleDir));
                        } catch (IOException e) {
                            // The directory is closed here because no reader owns it yet, then the
                            // error goes to the outer cleanup.
                            singleDir.close();
                            throw e;
                        }
                    } else {
                        singleDir.close();
                    }
                }
            } catch (IOException e) {
                // Both the reader and its directory are closed, since nothing else holds them
                // before the MultiReader is built.
                for (DirectoryReader openedReader : dirList) {
                    openedReader.close();
                    openedReader.directory().close();
                }
                throw e;
            }
            MultiReader reader = new MultiReader(dirList.toArray(new IndexReader[dirList.size()]));
            this.indexSearcher = new IndexSearcher(reader);
        }

    }

}
