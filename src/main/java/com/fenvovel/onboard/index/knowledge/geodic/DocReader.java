/*
 * A thread that reads one Lucene index, chosen by Tag as address, admin or brand data, and hands
 * each selected document to every registered NameCollector. The constructor opens the index at
 * once; for address data it also opens a sibling door index when one exists. setCountries and
 * registerCollector must be called before start() to take effect. run walks the documents in id
 * order up to a percentage limit and filters them by country. For address documents it attaches
 * door data, then it closes the readers. Open and read failures are printed, not thrown.
 */
package com.fenvovel.onboard.index.knowledge.geodic;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.index.knowledge.geodic.collector.NameCollector;
import com.fenvovel.onboard.index.knowledge.geodic.util.PoiDocHelper;
import com.fenvovel.onboard.index.knowledge.geodic.util.SimpleLogger;
import com.fenvovel.onboard.index.knowledge.geodic.util.Timer;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public class DocReader extends Thread {
    private String indexDir;

    private IndexReader reader;

    private IndexSearcher doorSearcher;

    private Tag indexType;

    private List<NameCollector> collectors;

    /**
     * Percentage of numDocs to read; admin indexes ignore it and are always read in full.
     */
    private int recordToProcessByPercentage = 100;

    /**
     * An empty set means no country filtering at all.
     */
    private Set<ACCountry> countrySet = new HashSet<>();

    /**
     * The index is opened here, not in run; for a Tag other than ADDRESS, ADMIN or BRAND no reader
     * opens and run returns at once.
     */
    public DocReader(final String indexDir, final Tag indexType, int recordToProcessByPercentage) {
        this.indexDir = indexDir;
        this.indexType = indexType;
        this.collectors = new ArrayList<NameCollector>();

        this.recordToProcessByPercentage = recordToProcessByPercentage;

        ensureOpen(indexDir);
    }

    /**
     * A null or empty collection leaves the set unchanged, null entries are dropped, and repeated
     * calls add to earlier ones.
     */
    public void setCountries(Collection<ACCountry> countries) {
        if (CollectionUtils.isEmpty(countries)) {
            return;
        }

        for (ACCountry country : countries) {
            if (null != country) {
                this.countrySet.add(country);
            }
        }

    }

    public void registerCollector(final NameCollector collector) {
        this.collectors.add(collector);
    }

    @Override
    public void run() {
        // A null reader means opening failed or the type was not handled; release still runs so
        // any door reader is closed.
        if (skipFile() || null == this.reader) {
            release();
            return;
        }

        Timer timer = new Timer("Reading document from " + this.indexDir);
        timer.start();
        try {
            SimpleLogger.log(getClass(), "start reading document from", this.indexDir, "....");
            int numDocToProcess = getRecordCountToProcess();
            SimpleLogger.log(getClass(), "total", numDocToProcess, "documents in" + this.indexDir);

            // Example: numDocs 50000 at 20 percent gives 10000, so documents 0 to 9999 reach the
            // collectors. Document 10000 is loaded and logged before the check below breaks the
            // loop.
            for (int i = 0; i < reader.maxDoc(); i++) {
                Document doc = this.reader.document(i);

                if (i % 10000 == 0) {
                    SimpleLogger.log(getClass(), "has processed", i, "documents of", numDocToProcess, "documents");
                    timer.elapsed();
                }

                if(i >= numDocToProcess) {
                    break;
                }

                if (skipDocument(doc)) {
                    continue;
                }

                // Finds up to 100 door documents whose indexed id equals this document's "id"; any
                // beyond 100 are not merged.
                if (null != this.doorSearcher) {
                    String id = doc.get("id");
                    TopDocs topDocs = this.doorSearcher.search(new TermQuery(new Term(AddressSchema.STR_INDEXED_ID.getField(), id)),
                            100);
                    List<Document> doorDocs = new ArrayList<Document>();
                    for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                        doorDocs.add(this.doorSearcher.doc(scoreDoc.doc));
                    }

                    mergeDoorDocs2StreetDoc(doc, doorDocs);
                }

                // Collectors are called on this reader's thread, with the document already
                // carrying any merged door fields.
                for (final NameCollector collector : this.collectors) {
                    collector.addDocument(doc, this.indexType);
                }
            }

            SimpleLogger.log(getClass(), "reading index from ", this.indexDir, " is fininshed");
        } catch (IOException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        timer.elapsed();

        release();
    }

    private int getRecordCountToProcess() {
        int numDocToProcess = this.reader.numDocs();

        if (this.indexType.equals(Tag.ADMIN)) {
            return numDocToProcess;
        }

        // The product is truncated toward zero, e.g. 999 documents at 50 percent gives 499.5, cast
        // to 499.
        return (int) (numDocToProcess * (this.recordToProcessByPercentage / 100.0));
    }

    /**
     * Nulls both references after closing, so a second call does nothing; the door reader is
     * reached through its searcher.
     */
    private void release() {
        try {
            if (null != this.reader) {
                this.reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.reader = null;

        if (null != this.doorSearcher) {
            try {
                this.doorSearcher.getIndexReader().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.doorSearcher = null;
        }
    }

    /**
     * Maps an index directory two levels below a base to base/door/<same name>. For example,
     * /data/addr/indexes/US becomes /data/addr/door/US. It returns null when a parent is missing
     * or the door directory does not exist.
     */
    private String getDoorDirPath(String addrDir) {
        File addrIndexDir = new File(addrDir);
        String addrIndexDirName = addrIndexDir.getName();
        File addrIndexsDir = addrIndexDir.getParentFile();
        if (null == addrIndexsDir || !addrIndexsDir.isDirectory()) {
            return null;
        }

        File addrDataDir = addrIndexsDir.getParentFile();
        if (null == addrDataDir || !addrDataDir.isDirectory()) {
            return null;
        }

        String doorIndexDirPath = DicDirectoryHelper.join(addrDataDir.getAbsolutePath(), "door", addrIndexDirName);
        File doorIndexDir = new File(doorIndexDirPath);
        if (!doorIndexDir.exists() || !doorIndexDir.isDirectory()) {
            return null;
        }

        return doorIndexDir.getAbsolutePath();
    }

    private void openAddressIndex(final String indexPath) {
        File indexFile = new File(indexPath);

        // If this open fails the reader stays null, yet the door index is still opened.
        try {
            this.reader = DirectoryReader.open(FSDirectory.open(indexFile));
        } catch (IOException e) {
            e.printStackTrace();
        }

        String doorIndexPath = getDoorDirPath(indexPath);
        if (null != doorIndexPath) {
            IndexReader doorReader;
            try {
                doorReader = DirectoryReader.open(FSDirectory.open(new File(doorIndexPath)));
                this.doorSearcher = new IndexSearcher(doorReader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void openPoiIndex(final String indexPath) {
        File indexFile = new File(indexPath);
        try {
            this.reader = DirectoryReader.open(FSDirectory.open(indexFile));
        } catch (IOException e) {
            String staticReadPath = indexFile.getAbsolutePath() + File.separator + "static";
            File staticFile = new File(staticReadPath);
            try {
                this.reader = DirectoryReader.open(FSDirectory.open(staticFile));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    private void openAdminIndex(final String indexPath) {
        File indexFile = new File(indexPath);
        try {
            this.reader = DirectoryReader.open(FSDirectory.open(indexFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void ensureOpen(final String indexPath) {

        if (this.indexType.equals(Tag.ADDRESS)) {
            openAddressIndex(indexPath);
        } else if (this.indexType.equals(Tag.ADMIN)) {
            openAdminIndex(indexPath);
        } else if (this.indexType.equals(Tag.BRAND)) {
            openPoiIndex(indexPath);
        }
    }

    /**
     * Sorts door documents by integer "version", highest first, and copies the lat/lon field of
     * the highest version onto the street document. Each door document with binary "data" then
     * adds a stored field named by the door number field plus "_" and its version. With versions 3
     * and 7, lat/lon comes from 7 and fields ending "_7" and "_3" are added. A missing or
     * non-numeric version throws NumberFormatException.
     */
    private void mergeDoorDocs2StreetDoc(Document doc, List<Document> doorDocs) {
        if (CollectionUtils.isNotEmpty(doorDocs)) {
            Collections.sort(doorDocs, Collections.reverseOrder(new Comparator<Document>() {
                @Override
                public int compare(Document doc1, Document doc2) {
                    return Integer.parseInt(doc1.get("version")) -
                            Integer.parseInt(doc2.get("version"));
                }
            }));

            doc.add(doorDocs.get(0).getField(AddressSchema.STR_STORED_LATLON.getField()));
            for (Document doorDoc : doorDocs) {
                String version = doorDoc.get("version");
                if (doorDoc.getBinaryValue("data") != null) {
                    doc.add(new StoredField(AddressSchema.STR_STORED_DOORNUM.getField() + "_" + version,
                            doorDoc.getBinaryValue("data")));
                }
            }
        }
    }

    /**
     * The country is parsed from the last path component of indexDir.
     */
    private ACCountry getCountryFromStreetIndexPath(String addrIndexPath) {
        return ACCountry.parseBasicCountry(new File(this.indexDir).getName());
    }

    /**
     * Only brand documents are filtered; when a filter is set, one with no country is skipped.
     */
    private boolean skipDocument(Document doc) {
        if (this.countrySet.isEmpty()) {
            return false;
        }

        if (this.indexType.equals(Tag.ADDRESS) || this.indexType.equals(Tag.ADMIN)) {
            return false;
        }

        ACCountry country = PoiDocHelper.getCountry(doc);
        if (null == country) {
            return true;
        }

        return !this.countrySet.contains(country);
    }

    /**
     * Whole indexes are skipped only for address data. An index whose directory name parses to no
     * country is still read.
     */
    private boolean skipFile() {
        if (!this.indexType.equals(Tag.ADDRESS)) {
            return false;
        }

        if (this.countrySet.isEmpty()) {
            return false;
        }

        ACCountry country = getCountryFromStreetIndexPath(this.indexDir);
        if (null == country) {
            return false;
        }

        return !this.countrySet.contains(country);
    }
}
