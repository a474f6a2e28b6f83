/*
 * Builds a codec that matches Lucene45Codec except for stored fields, which are written in
 * compressed chunks by a format created fresh on each call.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

public class CompressedStoredFieldCodec extends FilterCodec
{

    public CompressedStoredFieldCodec()
    {
        super("CompressedStoredFieldCodec", new Lucene45Codec());
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat()
    {
        // HIGH_COMPRESSION gives smaller files at the cost of slower writes; 1 << 14 is a chunk
        // size of 16384 bytes.
        return new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION,
                1 << 14);
    }

}
