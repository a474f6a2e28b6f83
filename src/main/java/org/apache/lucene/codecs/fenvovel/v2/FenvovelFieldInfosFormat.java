/*
 * Field infos format that builds its reader and writer once. Each one wraps the delegate's
 * counterpart, so field infos follow the same base-folder redirection as the other Fenvovel
 * formats.
 */
package org.apache.lucene.codecs.fenvovel.v2;

import java.io.IOException;

import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.codecs.FieldInfosReader;
import org.apache.lucene.codecs.FieldInfosWriter;

public final class FenvovelFieldInfosFormat extends FieldInfosFormat {

    private final FieldInfosReader reader;
    private final FieldInfosWriter writer;

    /**
     * Both wrappers are created here, and every later getter call returns these same two
     * instances.
     */
    public FenvovelFieldInfosFormat(FieldInfosFormat delegate) throws IOException {
        this.reader = new FenvovelFieldInfosReader(delegate.getFieldInfosReader());
        this.writer = new FenvovelFieldInfosWriter(delegate.getFieldInfosWriter());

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
