/*
 * Assembles a codec on top of Lucene45Codec in which field infos, doc values, norms, postings,
 * stored fields and term vectors are each wrapped so their files can be redirected to one
 * directory. The directory path is read once from a system property in the constructor and given
 * to all six wrappers. Formats not overridden here still come straight from Lucene45Codec. When
 * the property is unset, the wrappers receive null and pass every call through to the Lucene45
 * formats.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.IOException;

import org.apache.lucene.codecs.DocValuesFormat;
import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.NormsFormat;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

public class FenvovelSearchCodec extends FilterCodec
{

    FieldInfosFormat fieldInfosFormat;
    DocValuesFormat docValuesFormat;
    NormsFormat normsFormat;
    PostingsFormat postingsFormat;
    StoredFieldsFormat storedFieldsFormat;
    TermVectorsFormat termVectorsFormat;
    String poiBPath;

    public FenvovelSearchCodec() throws IOException
    {
        // The name given to super is how this codec is identified when its segments are opened
        // again.
        super("FenvovelSearchCodec", new Lucene45Codec());
        // Every format reads and writes its files under the directory given by the "poi-b" system property
        String poiBPath = System.getProperty("poi-b");
        // delegate is the Lucene45Codec passed to super, so each wrapper receives the stock format
        // it stands in for.
        this.fieldInfosFormat = new FenvovelFieldInfosFormat(poiBPath, delegate.fieldInfosFormat());
        this.docValuesFormat = new FenvovelDocValuesFormat(poiBPath, delegate.docValuesFormat());
        this.normsFormat = new FenvovelNormsFormat(poiBPath, delegate.normsFormat());
        this.postingsFormat = new FenvovelPostingFormat(poiBPath, delegate.postingsFormat());
        this.storedFieldsFormat = new FenvovelStoredFieldsFormat(poiBPath, delegate.storedFieldsFormat());
        this.termVectorsFormat = new FenvovelTermVectorsFormat(poiBPath, delegate.termVectorsFormat());
    }

    @Override
    public final FieldInfosFormat fieldInfosFormat()
    {
        return fieldInfosFormat;
    }

    @Override
    public DocValuesFormat docValuesFormat()
    {
        return this.docValuesFormat;
    }

    @Override
    public NormsFormat normsFormat()
    {
        return this.normsFormat;
    }

    @Override
    public PostingsFormat postingsFormat()
    {
        return this.postingsFormat;
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat()
    {
        return this.storedFieldsFormat;
    }

    @Override
    public TermVectorsFormat termVectorsFormat()
    {
        return this.termVectorsFormat;
    }

}
