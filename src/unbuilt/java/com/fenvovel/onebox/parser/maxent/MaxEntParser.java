/*
 * Wraps a POSTaggerME model that returns several candidate tag sequences for a token array. Each
 * constructor records the model file, the index folder and a model name taken from the file name,
 * then loads the model at once unless loading is deferred. Load errors are printed rather than
 * thrown, leaving the tagger null. parseTopK loads the model on first use when the tagger is null
 * and, if tagging throws, rebuilds the tagger and retries once. getCountryList picks countries by
 * the partition's language when a partition is set, and otherwise by model name.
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

    /**
     * Null means the model is not yet loaded; parseTopK checks this before tagging.
     */
    private POSTaggerME tagger = null;

    private POSModel model = null;

    /**
     * Number of candidate sequences the tagger returns, handed to every POSTaggerME built here.
     */
    private int parserCandidates = 7;

    private String modelName;

    private String indexDir;

    private String modelFile;

    private Partition partition;

    private ACLanguage lang;

    /**
     * Builds a fresh tagger over the already loaded model, passing the language only when one was
     * given.
     */
    private POSTaggerME createTagger() {
        if (lang != null) {
            return new POSTaggerME(model, parserCandidates, 0, modelName, lang);
        }
        return new POSTaggerME(model, parserCandidates, 0, modelName);
    }

    /**
     * The partition's language decides the countries when a partition exists; the model name is
     * used only without one.
     */
    public List<ACCountry> getCountryList() {
        if (partition != null) {
            return ContextualModelConfig.getModelCountries(partition.getLang().getLanguage());
        }
        return ModelFeatureCreator.getInstance().getModelCountries(modelName);
    }

    public MaxEntParser(String modelFile, String indexDir, int parserCandidates) {
        this(modelFile, indexDir, parserCandidates, false);
    }

    public MaxEntParser(String modelFile, String indexDir, int parserCandidates, boolean loadModelDelay) {
        this.parserCandidates = parserCandidates;
        try {
            File file = new File(modelFile);
            String fileName = file.getName();
            this.indexDir = indexDir;
            this.modelFile = modelFile;
            // The name is the file name before its last dot, e.g. ".../3.bin" gives "3"; a file
            // name with no dot makes substring throw StringIndexOutOfBoundsException, which
            // neither catch handles.
            this.modelName = fileName.substring(0, fileName.lastIndexOf('.'));
            // When loading is deferred, only the paths and the name are kept, and parseTopK loads
            // from them later.
            if (!loadModelDelay) {
                model = new POSModel(file, new File(indexDir));
                tagger = new POSTaggerME(model, parserCandidates, 0, modelName);
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same as the four-argument form, but the tagger, including any later one rebuilt by
     * createTagger, receives the language.
     */
    public MaxEntParser(String modelFile, String indexDir, int parserCandidates, boolean loadModelDelay, ACLanguage lang) {
        this.parserCandidates = parserCandidates;
        this.lang = lang;
        try {
            File file = new File(modelFile);
            String fileName = file.getName();
            this.indexDir = indexDir;
            this.modelFile = modelFile;
            this.modelName = fileName.substring(0, fileName.lastIndexOf('.'));
            if (!loadModelDelay) {
                model = new POSModel(file, new File(indexDir));
                tagger = new POSTaggerME(model, parserCandidates, 0, modelName, lang);
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MaxEntParser(String modelFile, String indexDir, int parserCandidates, boolean loadModelDelay, ACLanguage lang, Partition partition) {
        this.parserCandidates = parserCandidates;
        // A non-null partition makes getCountryList use the language-based country config.
        this.partition = partition;
        this.lang = lang;
        try {
            File file = new File(modelFile);
            String fileName = file.getName();
            this.indexDir = indexDir;
            this.modelFile = modelFile;
            this.modelName = fileName.substring(0, fileName.lastIndexOf('.'));
            if (!loadModelDelay) {
                model = new POSModel(file, new File(indexDir));
                tagger = new POSTaggerME(model, parserCandidates, 0, modelName, lang);
            }
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the model here if construction deferred it or failed. This load and both rebuilds
     * below create the tagger with the language given at construction, if any.
     */
    public Sequence[] parseTopK(String[] tokens) throws SearchFlowException {
        // A failed load here is wrapped in SearchFlowException instead of only being printed.
        if (tagger == null) {
            try {
                model = new POSModel(new File(modelFile), new File(indexDir));
                tagger = createTagger();
            } catch (InvalidFormatException e) {
                e.printStackTrace();
                throw new SearchFlowException(e, "Model loading issue.");
            } catch (IOException e) {
                e.printStackTrace();
                throw new SearchFlowException(e, "Model loading issue.");
            }
        }

        Sequence[] top = null;
        try {
            top = tagger.topKSequences(tokens);
        } catch (Exception e) {
            e.printStackTrace();
            tagger = createTagger();
            try {
                top = tagger.topKSequences(tokens);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The tagger is replaced again before throwing, so the next call starts with a
                // fresh one.
                tagger = createTagger();
                throw new SearchFlowException(ex, "Parsing issue.");
            }
        }
        return top;
    }
}
