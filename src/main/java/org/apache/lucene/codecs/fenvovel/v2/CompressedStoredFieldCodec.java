/*
 * A codec that keeps every format of a Lucene45Codec except stored fields, which it replaces with
 * a compressing stored fields format.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

/**
 * <p>This StoredFieldCodec uses lucene built-in Compression-Mode {@link CompressionMode}.HIGH_COMPRESSION
 * all for docs</p>
 */
public class CompressedStoredFieldCodec extends FilterCodec {

    public CompressedStoredFieldCodec() {
        super("CompressedStoredFieldCodec",new Lucene45Codec());
    }
    @Override
    public StoredFieldsFormat storedFieldsFormat() {
        // Each call builds a new format using high compression with a chunk size of 1 << 14 =
        // 16384 bytes. Segments record this format under the name CompressingStoredFieldsFormat.
        return new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat", CompressionMode.HIGH_COMPRESSION, 1 << 14);
        
    }
    
}
