/*
 * A Lucene codec that takes every format from Lucene45Codec except stored fields, which it writes
 * with high-compression CompressingStoredFieldsFormat in 16 KB chunks to shrink the index.
 */
package com.fenvovel.onboard.commons.codec;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

/**
 * This codecs is to compress the stored fields (data) to reduce the index size.
 */
public class CompressedStoredFieldCodec extends FilterCodec {

    public CompressedStoredFieldCodec(){
        // Lucene records this codec name in each segment and looks it up by name when reading, so
        // changing the string stops existing indexes from opening.
        super("CompressedStoredFieldCodec", new Lucene45Codec());
    }

    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        // 1<<14 is 16384 bytes, the chunk size that is compressed as one block; each call returns
        // a new format instance.
        return new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat",
            CompressionMode.HIGH_COMPRESSION, 1<<14);
    }
}
