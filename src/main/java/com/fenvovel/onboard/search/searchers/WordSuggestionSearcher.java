/*
 * Serves word-suggestion lookups over the geodict dictionary indexes. initialize combines the
 * existing dictionary indexes into one searcher. getTermList enumerates index terms by prefix,
 * retrying with other word counts until some match. getStoredName fetches a term's stored display
 * name from its top document. getPatternScore scores a tag sequence with a transfer graph built in
 * the constructor. The field-name and language sets are computed lazily from the searcher's reader
 * on first use, so term lookups rely on initialize having run.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTerm;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.WSTermCandidate;
import com.fenvovel.onboard.search.wordsuggestion.graph.TransferGraph;
import com.fenvovel.onboard.search.wordsuggestion.graph.TransferGraphConfig;
import com.fenvovel.onboard.search.wordsuggestion.graph.TransferGraphResult;
import com.fenvovel.onboard.search.wordsuggestion.graph.TransferGraphWalker;
import com.fenvovel.onboard.search.wordsuggestion.term.WSTermGenerator;
import com.fenvovel.onboard.search.wordsuggestion.util.WSUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixTermsEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class WordSuggestionSearcher extends AbstractSearcher {
    //lucene field name
    private Set<String> fieldNameSet;
    private Set<String> langSet;

    //transfer graph
    private TransferGraph graph;
    /**
     * The walker is built over the graph in initGraph and finds the scored paths used by
     * getPatternScore.
     */
    private TransferGraphWalker walker;

    /**
     * initialize transfer graph
     */
    private void initGraph() {
        graph = new TransferGraph();
        graph.initialize(TransferGraphConfig.getGraphNodes(), TransferGraphConfig.getGraphPaths());
        walker = new TransferGraphWalker(graph);
    }

    public WordSuggestionSearcher(File indexPath) {
        super(indexPath);
        // init transfer graph
        initGraph();
    }

    /**
     * Opens, as one reader, the dictionaries that DictionaryBuilder writes under the geodic folder
     * given to the constructor: poi/poi, street/street and admin/admin and their preferred parts.
     */
    @Override
    public void initialize() throws IOException {
        List<IndexReader> readers = new ArrayList<IndexReader>();
        for (String dic : new String[] {DicDirectoryHelper.POI_DIC_DIR, DicDirectoryHelper.STREET_DIC_DIR, DicDirectoryHelper.ADMIN_DIC_DIR}) {
            // Each dictionary has two parts, its own folder and the preferred folder, both under
            // indexFile/dic.
            for (String part : new String[] {dic, DicDirectoryHelper.PREFERRED_DIC_DIR}) {
                File dir = new File(new File(indexFile, dic), part);
                FSDirectory directory = FSDirectory.open(dir);
                // Parts without an index are skipped and their directory is closed at once. The
                // searcher then covers only the parts that exist, possibly none.
                if (DirectoryReader.indexExists(directory)) {
                    readers.add(DirectoryReader.open(directory));
                } else {
                    directory.close();
                }
            }
        }
        indexSearcher = new IndexSearcher(new MultiReader(readers.toArray(new IndexReader[readers.size()])));
    }

    public double getPatternScore(List<Tag> tags) {
        // Only the first path the walker returns is scored. With no path, the score is 0.
        Iterator iterator = walker.getPaths(tags).iterator();

        if (iterator.hasNext()) {
            return ((TransferGraphResult) iterator.next()).getPathScore();
        }
        return 0;
    }

    public Set<String> getFieldNameSet() {
        // getFieldSet fills both this set and langSet.
        if (null == fieldNameSet) {
            getFieldSet();
        }
        return fieldNameSet;
    }

    public Set<String> getLangSet() {
        if (null == langSet) {
            getFieldSet();
        }
        return langSet;
    }

    /**
     * return word count for (prefix) query
     * if query without space, return 1
     * if query ends with space, return word count + 1, max 3
     * otherwise, return word count, max 3.
     */
    private int getQueryWordCount(String query) {
        // Worked examples: "new york" gives 2, "new york " gives 3, "a b c " gives 0, and "a b c
        // d" gives 0. An all-blank query splits into nothing and gives 0.
        int count = StringUtils.split(query).length;
        if (count <= 0 || count > 3) {
            return 0;
        }

        if (query.endsWith(" ")) {
            if (count != 3) count++;
            else count = 0;
        }

        return count;
    }

    /**
     * return next word count based on last wordcount.
     */
    private int incWordCount(int lastCount) {
        // The sequence is 1→2→3→0, and 0 or any other value gives -1. getTermList stops when it
        // sees -1.
        switch (lastCount) {
            case 1:
            case 2:
                lastCount++;
                break;
            case 3:
                lastCount = 0;
                break;
            default:
                lastCount = -1;
        }
        return lastCount;
    }

    private List<String> getStoredNames(WSTerm wsTerm) {
        List<String> storedNameList = new ArrayList<String>();

        try {
            IndexSearcher searcher = super.getIndexSearcher();

            Query query = new TermQuery(new Term(wsTerm.getField(), wsTerm.getTerm()));
            // Only the top hit's stored name values are used.
            TopDocs topDocs = searcher.search(query, 5);

            if (null == topDocs || topDocs.scoreDocs.length <= 0) {
                return storedNameList;
            }

            Document doc = searcher.doc(topDocs.scoreDocs[0].doc);
            String[] names = doc.getValues(DicSchema.getStoreField());

            // No hits, no stored values, or an IOException all produce an empty list.
            if (null == names) {
                return storedNameList;
            }
            for (String name : names) {
                storedNameList.add(name);
            }
        } catch (IOException ie) {
            // todo: add logs here
        }
        return storedNameList;
    }

    /**
     * return stored name for the WSTermCandidate.
     */
    public String getStoredName(WSTermCandidate wsTermCandidate) {
        WSTerm wsTerm = wsTermCandidate.getTerm();
        List<String> storedNameList = getStoredNames(wsTerm);

        for (String storedName : storedNameList) {
            // The stored name is normalized before comparison, so the match ignores whatever
            // WSUtil.normalize removes. On a match, the term is updated in place before the stored
            // name is returned.
            if (WSUtil.normalize(storedName).equals(wsTerm.getName())) {
                wsTerm.setStoredName(storedName);
                wsTerm.updateName(storedName);
                return storedName;
            }
        }

        return null;
    }

    /**
     * get matched terms(with freq) for query in the (field, lang)
     *
     * @return list of WSTerms
     */
    public List<WSTerm> getTermList(String field, String query, String lang, WSTermGenerator generator) {
        List<WSTerm> wsTermList = new ArrayList<WSTerm>();

        IndexSearcher searcher = super.getIndexSearcher();
        // Attempts start at the query's own word count and move on through incWordCount. For
        // example, a count of 2 tries 2, then 3, then 0. A starting count of 0 tries only once.
        int minWordNumber = getQueryWordCount(query);
        do {
            String prefixQueryString = generator.buildPrefixTermQuery(query, lang, minWordNumber);

            try {
                Terms termsT = null;
                // A field absent from the index yields no terms, so this attempt stays empty and
                // the loop moves to the next word count.
                if (getFieldNameSet().contains(field)) {
                    Fields fields = MultiFields.getFields(searcher.getIndexReader());
                    termsT = fields.terms(field);
                }
                if (null != termsT) {
                    // Each attempt replaces the list rather than adding to it, and the first
                    // non-empty result ends the loop.
                    wsTermList = getTermList(termsT.iterator(null), prefixQueryString, generator, field);
                }
            } catch (IOException ie) {
                // An IOException is printed and treated as an empty attempt.
                System.out.println(ie.getMessage());
            }

            if (!wsTermList.isEmpty()) {
                break;
            }

            minWordNumber = incWordCount(minWordNumber);
        } while (minWordNumber != -1);

        return wsTermList;
    }

    private List<WSTerm> getTermList(TermsEnum termsEnum, String prefixQueryString, WSTermGenerator generator, String field) {
        List<WSTerm> wsTermList = new ArrayList<WSTerm>();

        // Enumerates only the terms whose bytes start with the UTF-8 bytes of the prefix string.
        PrefixTermsEnum prefixTermsEnum = new PrefixTermsEnum(termsEnum, new BytesRef(prefixQueryString));

        try {
            BytesRef bytesRef;
            while ((bytesRef = prefixTermsEnum.next()) != null) {
                String termString = bytesRef.utf8ToString();
                if (generator.isValidTermString(termString)) {
                    // Each accepted term is parsed together with its document frequency from the
                    // enumeration. Strings the generator rejects are skipped.
                    wsTermList.add(generator.parse(field, termString, prefixTermsEnum.docFreq()));
                }
            }
        } catch (IOException ie) {
            // todo: add logs here
            System.out.println(ie.getMessage());
        }
        return wsTermList;
    }

    private void getFieldSet() {
        if (null == fieldNameSet) {
            // If the searcher is null, this set stays empty and langSet stays unset.
            fieldNameSet = new HashSet<String>();
        }
        IndexSearcher searcher = super.getIndexSearcher();
        if (null == searcher) {
            return;
        }

        try {
            Fields fields = MultiFields.getFields(searcher.getIndexReader());
            // Field names are gathered across all sub-readers of the MultiReader, then reduced to
            // their languages.
            for (String field : fields) {
                fieldNameSet.add(field);
            }
            getLangList(fieldNameSet);
        } catch (IOException ie) {
            // todo: add logs
            System.out.println(ie.getMessage());
        }
    }

    private void getLangList(Set<String> fieldSet) {
        langSet = new HashSet<String>();
        Iterator<String> iterator = fieldSet.iterator();
        while (iterator.hasNext()) {
            // Duplicates collapse in the set, so each language appears once however many fields
            // use it.
            langSet.add(getLang(iterator.next()));
        }
    }

    private String getLang(String field) {
        // The language part of a dictionary field, e.g. "local_brand_eng" gives "eng"; "" for a
        // field without one.
        return DicSchema.getLanguage(field);
    }
}
