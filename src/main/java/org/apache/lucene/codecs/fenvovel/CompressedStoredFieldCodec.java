/*
 * Codec that keeps every format of Lucene45Codec except stored fields, which it writes and reads
 * with CompressingStoredFieldsFormat in HIGH_COMPRESSION mode.
 */
package org.apache.lucene.codecs.fenvovel;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

/**
 * changes compression mode and block size of the stored fields.
 */
@Deprecated
public class CompressedStoredFieldCodec extends FilterCodec {
  public CompressedStoredFieldCodec() {
    super("CompressedStoredFieldCodec", new Lucene45Codec());
  }

  @Override
  public StoredFieldsFormat storedFieldsFormat() {
    // 1 << 14 is 16384, the chunk size passed to the format, and each call builds a new format
    // instance.
    return new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat",
                                                             CompressionMode.HIGH_COMPRESSION, 1 << 14);
  }
}
