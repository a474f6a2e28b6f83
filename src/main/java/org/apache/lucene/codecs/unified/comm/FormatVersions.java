package org.apache.lucene.codecs.unified.comm;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.codecs.unified.CodecUtil;
import org.apache.lucene.codecs.unified.FenvovelCodec;
import org.apache.lucene.store.Directory;

/**
 * Picks, for the index in a directory, the format of the codec version that index uses: the
 * class of the given simple name in the version's package, built with the codec and the wrapped
 * Lucene format. One instance is kept per version.
 */
final class FormatVersions<T>
{
    private final FenvovelCodec codec;
    private final Class<?> formatType;
    private final T delegate;
    private final String className;
    private final Map<String, T> byVersion = new ConcurrentHashMap<String, T>();

    FormatVersions(FenvovelCodec codec, Class<?> formatType, T delegate, String className)
    {
        this.codec = codec;
        this.formatType = formatType;
        this.delegate = delegate;
        this.className = className;
    }

    T delegate()
    {
        return delegate;
    }

    @SuppressWarnings("unchecked")
    T forDirectory(Directory dir) throws IOException
    {
        String ver = codec.retrieveCodecVersion(dir);
        T format = byVersion.get(ver);
        if (format == null)
        {
            try
            {
                Class<?> clazz = Class.forName(CodecUtil.getClassPackage(ver, className));
                format = (T) clazz.getConstructor(FenvovelCodec.class, formatType).newInstance(codec, delegate);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IOException("No " + className + " for codec version " + ver, e);
            }
            byVersion.put(ver, format);
        }
        return format;
    }
}
