/*
 * Codec registered under the name "CompressedStoredFieldCodec" that hands six formats to a
 * Lucene45Codec delegate, each through a Fenvovel wrapper given this codec. Its codec version is
 * the value fixed at construction when one is given; otherwise it comes from the parent's lookup
 * in the index directory.
 */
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
 * Lucene45Codec is the delegate. Each of its formats is wrapped by a Fenvovel format that receives
 * this codec.
 */
public class CompressedStoredFieldCodec extends FenvovelCodec
{
    private CodecVer codecVer = null;

    public CompressedStoredFieldCodec() throws IOException
    {
        super("CompressedStoredFieldCodec", new Lucene45Codec());

        // delegate is set by the super call above, so these wrappers can read its formats only
        // after that call.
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
    public CompressedStoredFieldCodec(CodecVer ver) throws IOException
    {
        // this() builds the wrappers first; the fixed version is set afterwards and is read only
        // by retrieveCodecVersion.
        this();
        this.codecVer = ver;
    }

    @Override
    public String retrieveCodecVersion(Directory dir)
    {
        // A fixed version returns its name without reading dir.
        if (codecVer != null)
            return codecVer.name();

        return super.retrieveCodecVersion(dir);
    }
}
