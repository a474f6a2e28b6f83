/*
 * A Lucene codec that hands every format to the Lucene 4.5 codec except stored fields, which it
 * writes with the high-compression mode in chunks of 16384 bytes.
 */
package opennlp.maxent;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressingStoredFieldsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene45.Lucene45Codec;

public class CompressedStoredFieldCodec extends FilterCodec {
  public CompressedStoredFieldCodec() {
    // Lucene looks a codec up by this name when it reads an index back.
    super("CompressedStoredFieldCodec", new Lucene45Codec());
  }

  @Override
  public StoredFieldsFormat storedFieldsFormat() {
    return new CompressingStoredFieldsFormat("CompressingStoredFieldsFormat",
      CompressionMode.HIGH_COMPRESSION, 16384);
  }
}
