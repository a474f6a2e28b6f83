/*
 * Base for readers that each parse one record type from a shared token stream. readData is called
 * after the record's type index has been read and, in the subclasses shown, consumes the record
 * through its closing "|".
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.search.knowledge.util.InternTable;

import java.io.IOException;
import java.io.ObjectInputStream;

public abstract class AbstractMinedDataReaderInternal {
    protected static InternTable<String> internTable = new InternTable<String>();

    public abstract void readData(ObjectInputStream stream) throws IOException;

    protected static void readUntilPipe(ObjectInputStream stream) throws IOException
    {
        if (stream == null)
        {
            return;
        }

        String temp = "";
        while (!"|".equals(temp))
        {
            temp = internTable.intern(stream.readUTF());
        }
    }
}
