/*
 * Wraps an OpenNLP maximum-entropy POS tagger that returns the top-k tag sequences for a tokenized
 * query, loading the POSModel from a model file plus an index directory. In single-thread mode one
 * model and one tagger are kept in fields, built either in the constructor or on the first parse.
 * In multi-thread mode each calling thread builds and keeps its own model and tagger in
 * ThreadLocals. parseTopK picks the path, and both paths rebuild the tagger and retry once when
 * tagging throws. getCountryList reports the countries a model covers, keyed by partition language
 * or by model name.
 */
package com.fenvovel.onebox.parser.maxent;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.io.File;
import java.io.IOException;
import java.util.List;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.util.InvalidFormatException;
import opennlp.tools.util.Sequence;

public class MaxEntParser {
    private POSTaggerME tagger;
    private POSModel model;

    /**
     * Used only when multiThreadMode is true; a thread's first parseTopK fills both, so every
     * thread that parses holds its own copy of the model.
     */
    private ThreadLocal<POSTaggerME> taggerThreadLocal = new ThreadLocal<POSTaggerME>();
    private ThreadLocal<POSModel> modelThreadLocal = new ThreadLocal<POSModel>();

    /**
     * Number of sequences kept per query (k), passed to every POSTaggerME built here; every
     * constructor overwrites the default 7.
     */
    private int parserCandidates = 7;
    private String modelName;
    private String indexDir;
    private String modelFile;

    private Partition partition;

    private ACLanguage lang;

    /**
     * Partition parsers look up countries in the contextual config by the partition's language;
     * all others look them up by modelName.
     */
    public List<ACCountry> getCountryList() {
        if (null != partition) {
            return ContextualModelConfig
                    .getModelCountries(partition.getLang().getLanguage());
        } else {
            return ModelFeatureCreator.getInstance().getModelCountries(
                    modelName);
        }
    }

    private boolean multiThreadMode = false;


    public MaxEntParser(String modelName, String modelFile, String indexDir,
                        int parserCandidates) {
        // Delegates with eager loading, single-thread mode and no language, so createTagger later
        // uses the language-free tagger constructor.
        this(modelName, modelFile, indexDir, parserCandidates, false, false);
    }

    public MaxEntParser(String modelName, String modelFile, String indexDir,
            int parserCandidates, boolean lazyLoad,
            boolean multiThreadMode) {
        this.multiThreadMode = multiThreadMode;
        this.parserCandidates = parserCandidates;
        // Load failures are only printed: tagger stays null, and the first parseTopKInSingleThread
        // tries the load again, throwing SearchFlowException if it still fails.
        try {
            File modelFileIns = new File(modelFile);

            this.indexDir = indexDir;
            this.modelFile = modelFile;
            this.modelName = modelName;
            // Multi-thread mode never loads here because the fields would go unused; lazyLoad
            // defers loading to the first parse.
            if (!lazyLoad && !multiThreadMode) {
                model = new POSModel(modelFileIns, new File(indexDir));
                tagger = new POSTaggerME(model, parserCandidates, 0,
                        this.modelName);
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MaxEntParser(String modelFile, String indexDir, int parserCandidates, boolean lazyLoad,ACLanguage lang) {
        this.parserCandidates = parserCandidates;
        this.lang = lang;
        try {
            File modelFileIns = new File(modelFile);
            String modelFileName = modelFileIns.getName();
            this.indexDir = indexDir;
            this.modelFile = modelFile;
            // The model name is the file name without its last extension, e.g. "/models/us.bin"
            // gives "us"; the name must contain a '.', or substring throws.
            this.modelName = modelFileName.substring(0,
                    modelFileName.lastIndexOf('.'));
            // These constructors leave multiThreadMode false, so this test reduces to !lazyLoad
            // and parseTopK always takes the single-thread path.
            if (!lazyLoad && !multiThreadMode) {
                model = new POSModel(modelFileIns, new File(indexDir));
                tagger = new POSTaggerME(model, parserCandidates, 0,
                        this.modelName,lang);
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MaxEntParser(String modelFile, String indexDir, int parserCandidates, boolean lazyLoad,ACLanguage lang, Partition partition) {
        this.parserCandidates = parserCandidates;
        // A set partition makes getCountryList look up countries by the partition's language.
        this.partition = partition;
        this.lang = lang;
        try {
            File modelFileIns = new File(modelFile);
            String modelFileName = modelFileIns.getName();
            this.indexDir = indexDir;
            this.modelFile = modelFile;
            this.modelName = modelFileName.substring(0,
                    modelFileName.lastIndexOf('.'));
            if (!lazyLoad && !multiThreadMode) {
                model = new POSModel(modelFileIns, new File(indexDir));
                tagger = new POSTaggerME(model, parserCandidates, 0,
                        this.modelName,lang);
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Sequence[] parseTopK(String[] query) throws SearchFlowException {
        if (multiThreadMode) {
            return parseTopKInThreadLocal(query);
        } else {
            return parseTopKInSingleThread(query);
        }
    }

    public Sequence[] parseTopKInSingleThread(String[] query)
            throws SearchFlowException {
        // Lazy load on first use; a failed load keeps tagger null, so the next call tries again.
        if (tagger == null) {
            try {
                model = createModel();
                tagger = createTagger(model);
            } catch (IOException e) {
                e.printStackTrace();
                throw new SearchFlowException(e, "Model loading issue.");
            }
        }

        Sequence[] result = null;

        // On failure the tagger is rebuilt from the same model and the query is tagged once more.
        // If that also fails, the tagger is rebuilt again so the next query starts fresh, and the
        // error is wrapped.
        try {
            result = tagger.topKSequences(query);
        } catch (Exception e1) {
            // Retry once with a fresh tagger
            e1.printStackTrace();
            tagger = createTagger(model);
            try {
                result = tagger.topKSequences(query);
            } catch (Exception e2) {
                e2.printStackTrace();
                tagger = createTagger(model);
                throw new SearchFlowException(e2, "Parsing issue.");
            }
        }

        return result;
    }

    public Sequence[] parseTopKInThreadLocal(String[] query)
            throws SearchFlowException {
        // Each thread loads its own model on its first call and stores it beside its tagger, so a
        // retry can rebuild the tagger without reloading the model.
        if (taggerThreadLocal.get() == null) {
            try {
                POSModel model = createModel();
                modelThreadLocal.set(model);
                taggerThreadLocal.set(createTagger(model));
            } catch (IOException e) {
                e.printStackTrace();
                throw new SearchFlowException(e, "Model loading issue.");
            }
        }

        Sequence[] result = null;
        try {
            result = taggerThreadLocal.get().topKSequences(query);
        } catch (Exception e1) {
            // Retry once with a fresh tagger
            e1.printStackTrace();
            taggerThreadLocal.set(createTagger(modelThreadLocal.get()));
            try {
                result = taggerThreadLocal.get().topKSequences(query);
            } catch (Exception e2) {
                e2.printStackTrace();
                taggerThreadLocal.set(createTagger(modelThreadLocal.get()));
                throw new SearchFlowException(e2, "Parsing issue.");
            }
        }

        return result;
    }

    /**
     * Uses the language-aware tagger constructor when a language was given, with the same
     * parserCandidates and 0 arguments as the constructors.
     */
    private POSTaggerME createTagger(POSModel model) {
        if (lang != null) {
            return new POSTaggerME(model, parserCandidates, 0, modelName, lang);
        }
        return new POSTaggerME(model, parserCandidates, 0, modelName);
    }

    /**
     * Reads the model file and the index directory anew on every call; nothing is cached here.
     */
    private POSModel createModel() throws IOException {
        return new POSModel(new File(modelFile), new File(indexDir));
    }

}
