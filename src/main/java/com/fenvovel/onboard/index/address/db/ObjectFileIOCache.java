/*
 * Buffers objects in memory and, once bufferSize are held, appends them to one file with Java
 * serialization, so large lists can be rebuilt without staying in memory. The custom streams write
 * and read no stream header, so every batch appended by a separate saveToFile call reads back as
 * one continuous stream. nTotalCount counts every object added, whether in memory or on disk, and
 * sets how many objects readFromFile reads. close clears that state and deletes the file.
 */
package com.fenvovel.onboard.index.address.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ObjectFileIOCache {

    protected String fileName = null;
    /**
     * Only sets the starting capacity of the in-memory list; the flush threshold is bufferSize.
     */
    public int DefaultCacheBufferSize = 200;
    protected int bufferSize = 0;
    public int nTotalCount = 0;
    /**
     * Optimization: cache the new data. Flush it to disk file if its size
     * exceeds the threshold.
     */
    protected ArrayList<Object> cache = new ArrayList<Object>(DefaultCacheBufferSize);

    public ObjectFileIOCache(String fileName, int nBufferSize) {
        this.fileName = fileName;

        bufferSize = nBufferSize;

        File file = new File(this.fileName);
        // A stale file from earlier use is removed so appends start from an empty file.
        if (file.isFile()) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public void addItem(Object obj) {
        // The flush happens on the add after the buffer fills, so at most bufferSize objects are
        // held. With a size of 7, the 8th add writes 7 objects and keeps the 8th in memory.
        if (cache.size() >= bufferSize) {
            saveToFile();
            cache.clear();
        }

        cache.add(obj);
        ++nTotalCount;
    }

    public int size() {
        return nTotalCount;
    }

    public ArrayList<Object> getAllObjects() {
        // When nothing has spilled yet, a copy of the buffer is returned and the file is not
        // touched; with no items at all this is an empty list.
        if (nTotalCount == cache.size()) {
            return new ArrayList<Object>(cache);
        }

        // Flushes the remainder so the file holds all nTotalCount objects. Example: 519 adds with
        // size 7 leave 518 on disk and 1 in memory, and the 1 is written before reading.
        if (!cache.isEmpty()) {
            saveToFile();
            cache.clear();
        }
        return readFromFile();
    }

    protected void saveToFile() {
        // Opened in append mode so each batch follows the earlier ones.
        try (FileOutputStream out = new FileOutputStream(fileName, true);
                ObjectOutputStream s = new MyObjectOutputStream(out)) {
            for (Object obj : cache) {
                s.writeObject(obj);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    protected ArrayList<Object> readFromFile() {
        ArrayList<Object> ret = new ArrayList<Object>();

        try (FileInputStream in = new FileInputStream(fileName);
                ObjectInputStream s = new MyObjectInputStream(in)) {
            // Reads exactly nTotalCount objects because the file carries no count or end marker.
            for (int i = 0; i < nTotalCount; ++i) {
                Object obj = s.readObject();
                ret.add(obj);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }

        return ret;
    }

    public void close() {
        cache.clear();
        nTotalCount = 0;

        File file = new File(fileName);
        if (file.isFile()) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void main(String[] args) {
        ObjectFileIOCache cache = new ObjectFileIOCache("tmp.tmp", 7);

        ArrayList<String> stu = new ArrayList<String>();
        int StuSize = 519;
        for (int i = 0; i < StuSize; ++i) {
            String s = "Student" + i;
            stu.add(s);
            cache.addItem(s);
        }

        ArrayList<Object> myStu = cache.getAllObjects();
        if (myStu.equals(stu)) {
            System.out.println("Case passed.");
        } else {
            System.out.println("Case failed.");
        }

        cache.close();
    }

    /**
     * Inner class used only by saveToFile.
     */
    class MyObjectOutputStream extends ObjectOutputStream {
        public MyObjectOutputStream() throws IOException {
            super();
        }

        public MyObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        // appended chunks must not repeat the stream header
        @Override
        protected void writeStreamHeader() throws IOException {
            // No header is written even for the first batch, which matches the reader below that
            // reads none.
            reset();
        }
    }

    class MyObjectInputStream extends ObjectInputStream {
        public MyObjectInputStream() throws IOException {
            super();
        }

        public MyObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Reads nothing, so reading starts directly at the first object the writer stored.
         */
        @Override
        protected void readStreamHeader() throws IOException {
        }
    }
}
