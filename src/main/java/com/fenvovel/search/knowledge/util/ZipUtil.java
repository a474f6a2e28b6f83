package com.fenvovel.search.knowledge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ZipUtil {

    public static void zip(String source, String dest) throws IOException {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try (FileOutputStream outputStream = new FileOutputStream(dest);
             // Writes a raw zlib (deflate) stream, not a zip archive. getInputStreamFromZip reads this
             // format back. BEST_SPEED gives up size for speed.
             // Closing finishes the deflater and writes the stream trailer. Without it the output file
             // is truncated and cannot be inflated.
             DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(outputStream, deflater)) {

            File f = new File(source);
            try (FileInputStream inputStream = new FileInputStream(f)) {

                byte[] buf = new byte[1024];

                int bytesRead;
                while ((bytesRead = inputStream.read(buf)) >= 0)
                    deflaterOutputStream.write(buf, 0, bytesRead);
            }
        } finally {
            deflater.end();
        }
    }

    public static InputStream getInputStreamFromZip(String filename) {
        InputStream is;
        try {
            // If the resource is missing, the null stream makes the InflaterInputStream
            // constructor throw. The catch then returns null.
            InputStream in = KnowledgeUtil.class.getClassLoader()
                    .getResourceAsStream(filename);
            InflaterInputStream inflaterInputStream = new InflaterInputStream(in);
            is = inflaterInputStream;
        } catch (Exception e) {
            System.out.println("[INFO] Failed to load :" + filename);
            is = null;
        }
        return is;
    }

}
