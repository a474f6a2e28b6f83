/*
 * Field infos format whose reader and writer are built once in the constructor by wrapping the
 * delegate's own reader and writer with the base path.
 */
package org.apache.lucene.codecs.fenvovel;

import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.FieldInfosWriter;

@Deprecated
public final class FenvovelFieldInfosFormat extends FieldInfosFormat {
    private final FieldInfosReader reader;
    private final FieldInfosWriter writer;
    String basePath;

    public FenvovelFieldInfosFormat(String basePath, FieldInfosFormat delegate) throws IOException {
        this.basePath = basePath;
        // The delegate's reader and writer are fetched here, which is why this constructor
        // declares IOException.
        reader = new FenvovelFieldInfosReader(basePath, delegate.getFieldInfosReader());
        writer = new FenvovelFieldInfosWriter(basePath, delegate.getFieldInfosWriter());
    }

    @Override
    public FieldInfosReader getFieldInfosReader() throws IOException {
        return reader;
    }

    @Override
    public FieldInfosWriter getFieldInfosWriter() throws IOException {
        return writer;
    }
}
