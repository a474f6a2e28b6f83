package org.apache.lucene.codecs.unified;

import java.io.IOException;

import org.apache.lucene.codecs.lucene45.Lucene45Codec;
import org.apache.lucene.codecs.unified.comm.FenvovelDocValuesFormat;
import org.apache.lucene.codecs.unified.comm.FenvovelFieldInfosFormat;
import org.apache.lucene.codecs.unified.comm.FenvovelNormsFormat;
import org.apache.lucene.codecs.unified.comm.FenvovelPostingFormat;
import org.apache.lucene.codecs.unified.comm.FenvovelStoredFieldsFormat;
import org.apache.lucene.codecs.unified.comm.FenvovelTermVectorsFormat;
import org.apache.lucene.store.Directory;

/**
 * The codec of the search indexes: Lucene45Codec, with the field infos, doc values, norms,
 * postings, stored fields and term vectors of the base index read from and written to the base
 * folder the commit user data names, through the formats of the index's codec version. Lucene
 * finds it by the name "FenvovelSearchCodec" when it opens an index written with it.
 */
public class FenvovelSearchCodec extends FenvovelCodec
{
    private CodecVer codecVer = null;

    public FenvovelSearchCodec() throws IOException
    {
        super("FenvovelSearchCodec", new Lucene45Codec());

        this.fieldInfosFormat = new FenvovelFieldInfosFormat(this, delegate.fieldInfosFormat());
        this.docValuesFormat = new FenvovelDocValuesFormat(this, delegate.docValuesFormat());
        this.normsFormat = new FenvovelNormsFormat(this, delegate.normsFormat());
        this.postingsFormat = new FenvovelPostingFormat(this, delegate.postingsFormat());
        this.storedFieldsFormat = new FenvovelStoredFieldsFormat(this, delegate.storedFieldsFormat());
        this.termVectorsFormat = new FenvovelTermVectorsFormat(this, delegate.termVectorsFormat());
    }

    /**
     * @param ver fixed codec version, overriding the one stored in the index
     */
    public FenvovelSearchCodec(CodecVer ver) throws IOException
    {
        this();
        this.codecVer = ver;
    }

    @Override
    public String retrieveCodecVersion(Directory dir)
    {
        if (codecVer != null)
            return codecVer.name();

        return super.retrieveCodecVersion(dir);
    }
}
