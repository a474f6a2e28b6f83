/*
 * Bundles a field infos reader and writer that share one base path, each wrapping the matching
 * object from the delegate format. Both are built once in the constructor and returned unchanged
 * on every call.
 */
package org.apache.lucene.codecs.fenvovel.v1;

import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.FieldInfosWriter;

public final class FenvovelFieldInfosFormat extends FieldInfosFormat
{

    private final FieldInfosReader reader;
    private final FieldInfosWriter writer;

    String basePath;

    /**
     * Declares IOException because the delegate's reader and writer getters can throw it.
     */
    public FenvovelFieldInfosFormat(String basePath, FieldInfosFormat delegate) throws IOException
    {

        this.basePath = basePath;

        this.reader = new FenvovelFieldInfosReader(basePath, delegate.getFieldInfosReader());
        this.writer = new FenvovelFieldInfosWriter(basePath, delegate.getFieldInfosWriter());
    }

    @Override
    public FieldInfosReader getFieldInfosReader() throws IOException
    {
        return reader;
    }

    @Override
    public FieldInfosWriter getFieldInfosWriter() throws IOException
    {
        return writer;
    }
}
