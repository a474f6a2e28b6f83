/*
 * Holds two process-wide string maps, one of codec versions and one of user data, behind a single
 * instance made when the class loads. Each add stores a value only if its key is absent, so the
 * first value for a key stays. A key added with a null value still counts as present, and the
 * getters return null for unknown keys.
 */
package org.apache.lucene.codecs.unified;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Process-wide cache of codec versions and user data, keyed by index path.
 * Existing entries are never overwritten.
 * </p>
 */
public class CodecCache
{
    private static Map<String, String> codecVers;
    private static Map<String, String> userDatas;

    /**
     * Set when the class loads, so getInstance normally returns it without entering the lock.
     */
    private static volatile CodecCache instance = new CodecCache();

    private CodecCache()
    {
        codecVers = new HashMap<String, String>();
        userDatas = new HashMap<String, String>();
    }

    public static CodecCache getInstance() 
    {
        if (instance == null) 
        {
            synchronized (CodecCache.class)
            {
                if (instance == null)
                    instance = new CodecCache();
            }
        }
        return instance;
    }

    public void addCodecVer(String path, String ver)
    {
        // Don't overwrite
        if (!codecVers.containsKey(path))
            codecVers.put(path, ver);
    }

    public String getCodecVer(String path)
    {
        return codecVers.get(path);
    }

    public void addUserData(String key, String userData)
    {
        // Don't overwrite
        if (!userDatas.containsKey(key))
            userDatas.put(key, userData);
    }

    public String getUserData(String key)
    {
        return userDatas.get(key);
    }
}
