/*
 * Codec named "FenvovelSearchCodec" built on Lucene45Codec that replaces six formats with wrappers
 * around the delegate's own formats. All six wrappers get the same path, read once from the
 * "poi-b" system property when the codec is constructed. If that property is null or empty, each
 * wrapper forwards to the delegate unchanged, so files stay in the segment directory. Formats not
 * overridden here are served by the delegate through FilterCodec.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.IOException;

import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

@Deprecated
public class FenvovelSearchCodec extends FilterCodec {

    /**
     * Each format is built once in the constructor, and its accessor returns that same instance
     * for every segment.
     */
    FieldInfosFormat fieldInfosFormat;
    DocValuesFormat docValuesFormat;
    NormsFormat normsFormat;
    PostingsFormat postingsFormat;
    StoredFieldsFormat storedFieldsFormat;
    TermVectorsFormat termVectorsFormat;

    String poiBPath;
    /**
     * Declares IOException because the field infos wrapper fetches the delegate's reader and
     * writer during construction.
     */
    public FenvovelSearchCodec() throws IOException {
        super("FenvovelSearchCodec", new Lucene45Codec());

        // wrap the default formats so their files go to the "poi-b" directory when it is set
        String poiBPath = System.getProperty("poi-b");
        // delegate is the Lucene45Codec handed to FilterCodec, so each wrapper redirects a
        // Lucene45 format.
        fieldInfosFormat = new FenvovelFieldInfosFormat(poiBPath, delegate.fieldInfosFormat());
        docValuesFormat = new FenvovelDocValuesFormat(poiBPath, delegate.docValuesFormat());
        normsFormat = new FenvovelNormsFormat(poiBPath, delegate.normsFormat());
        postingsFormat = new FenvovelPostingFormat(poiBPath, delegate.postingsFormat());
        // The delegate's own stored fields format is wrapped, so the compression settings in
        // FenvovelStoredFieldsFormat are not what reads and writes these files.
        storedFieldsFormat = new FenvovelStoredFieldsFormat(poiBPath, delegate.storedFieldsFormat());
        termVectorsFormat = new FenvovelTermVectorsFormat(poiBPath, delegate.termVectorsFormat());
    }

    @Override
    public final FieldInfosFormat fieldInfosFormat() {
        return fieldInfosFormat;
    }

    @Override
    public DocValuesFormat docValuesFormat() { return docValuesFormat; }

    @Override
    public NormsFormat normsFormat() { return normsFormat; }

    @Override
    public PostingsFormat postingsFormat() {
        return postingsFormat;
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        return storedFieldsFormat;
    }

    @Override
    public TermVectorsFormat termVectorsFormat()
    {
        return termVectorsFormat;
    }
}
