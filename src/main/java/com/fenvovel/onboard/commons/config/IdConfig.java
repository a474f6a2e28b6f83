/*
 * Wraps a Typesafe Config so that each typed getter first tries the requested path under an id
 * prefix and otherwise reads the plain path. SearchConfig builds one over its merged configuration
 * files with the lower-cased region name as the id, so a block under that name can override single
 * keys. The getters and atKey/atPath use this two-step test. hasPath, entrySet, root, resolving,
 * merging and the with/without methods go straight to the wrapped config and return its results
 * unwrapped, so Configs they return carry no prefix lookup.
 */
package com.fenvovel.onboard.commons.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigMergeable;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigValue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class IdConfig implements Config {

    /**
     * Prefix put in front of lookup paths: with id "west", a read of "timeout" first checks
     * "west.timeout".
     */
    private String id;

    /**
     * Holds both the prefixed override blocks and the plain defaults; every method reads through
     * it and the field is never reassigned after construction.
     */
    private Config config;

    public IdConfig(String id, Config config) {
        this.id = id;
        this.config = config;
    }

    @Override
    public Config atKey(String path) {
        // Same override test as the getters, but here the chosen string names the key the whole
        // delegate is placed under rather than a value to read.
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.atKey(idPath) : config.atKey(path);
    }

    @Override
    public Config atPath(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.atPath(idPath) : config.atPath(path);
    }

    private String getIdPath(String path) {
        // Plain join with a dot, so id "west" and path "a.b" give "west.a.b"; dots in either part
        // add nesting levels.
        return id + "." + path;
    }

    @Override
    public void checkValid(Config config, String... strings) {
        // Validates the whole delegate, prefixed blocks included, against the given reference; the
        // id plays no part.
        this.config.checkValid(config, strings);
    }

    @Override
    public Set<Map.Entry<String, ConfigValue>> entrySet() {
        // Entries keep their full paths, so overrides show up as prefixed keys next to the
        // defaults they shadow instead of replacing them.
        return config.entrySet();
    }

    @Override
    public Object getAnyRef(String path) {
        // Pattern shared by every getter below: if hasPath finds the prefixed path it is read,
        // else the plain path. With id "west", "west.size = 5" and "size = 3", getAnyRef("size")
        // returns 5; without the override it returns 3. If neither exists, the plain read raises
        // the delegate's missing-path error.
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getAnyRef(idPath) : config.getAnyRef(path);
    }

    @Override
    public List<? extends Object> getAnyRefList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getAnyRefList(idPath) : config.getAnyRefList(path);
    }

    @Override
    public boolean getBoolean(String path) {
        String idPath = getIdPath(path);
        // An override of the wrong type is not skipped: if "west.flag" exists but is not a
        // boolean, the delegate's type error is thrown instead of falling back to "flag".
        return config.hasPath(idPath) ? config.getBoolean(idPath) : config.getBoolean(path);
    }

    @Override
    public List<Boolean> getBooleanList(String path) {
        String idPath = getIdPath(path);
        // Lists come whole from one path, so an override list replaces the default list rather
        // than being appended to it.
        return config.hasPath(idPath) ? config.getBooleanList(idPath) : config.getBooleanList(path);
    }

    @Override
    public Long getBytes(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getBytes(idPath) : config.getBytes(path);
    }

    @Override
    public List<Long> getBytesList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getBytesList(idPath) : config.getBytesList(path);
    }

    @Override
    public Config getConfig(String path) {
        String idPath = getIdPath(path);
        // The result is the delegate's plain sub-config, so lookups inside it see no prefix; when
        // "west.db" exists the whole block replaces "db" rather than merging key by key.
        return config.hasPath(idPath) ? config.getConfig(idPath) : config.getConfig(path);
    }

    @Override
    public List<? extends Config> getConfigList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getConfigList(idPath) : config.getConfigList(path);
    }

    @Override
    public double getDouble(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getDouble(idPath) : config.getDouble(path);
    }

    @Override
    public List<Double> getDoubleList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getDoubleList(idPath) : config.getDoubleList(path);
    }

    @Override
    public long getDuration(String path, TimeUnit unit) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getDuration(idPath, unit) : config.getDuration(path, unit);
    }

    @Override
    public List<Long> getDurationList(String path, TimeUnit unit) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getDurationList(idPath, unit) : config.getDurationList(path, unit);
    }

    @Override
    public int getInt(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getInt(idPath) : config.getInt(path);
    }

    @Override
    public List<Integer> getIntList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getIntList(idPath) : config.getIntList(path);
    }

    @Override
    public ConfigList getList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getList(idPath) : config.getList(path);
    }

    @Override
    public long getLong(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getLong(idPath) : config.getLong(path);
    }

    @Override
    public List<Long> getLongList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getLongList(idPath) : config.getLongList(path);
    }

    @Override
    public Long getMilliseconds(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getMilliseconds(idPath) : config.getMilliseconds(path);
    }

    @Override
    public List<Long> getMillisecondsList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getMillisecondsList(idPath) : config.getMillisecondsList(path);
    }

    @Override
    public Long getNanoseconds(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getNanoseconds(idPath) : config.getNanoseconds(path);
    }

    @Override
    public List<Long> getNanosecondsList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getNanosecondsList(idPath) : config.getNanosecondsList(path);
    }

    @Override
    public Number getNumber(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getNumber(idPath) : config.getNumber(path);
    }

    @Override
    public List<Number> getNumberList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getNumberList(idPath) : config.getNumberList(path);
    }

    @Override
    public ConfigObject getObject(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getObject(idPath) : config.getObject(path);
    }

    @Override
    public List<? extends ConfigObject> getObjectList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getObjectList(idPath) : config.getObjectList(path);
    }

    @Override
    public String getString(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getString(idPath) : config.getString(path);
    }

    @Override
    public List<String> getStringList(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getStringList(idPath) : config.getStringList(path);
    }

    @Override
    public ConfigValue getValue(String path) {
        String idPath = getIdPath(path);
        return config.hasPath(idPath) ? config.getValue(idPath) : config.getValue(path);
    }

    @Override
    public boolean hasPath(String path) {
        // Tests only the path as written: a key present only as "west.x" gives false for "x",
        // though getString("x") would return its value.
        return config.hasPath(path);
    }

    @Override
    public boolean isEmpty() {
        return config.isEmpty();
    }

    @Override
    public boolean isResolved() {
        return config.isResolved();
    }

    @Override
    public ConfigOrigin origin() {
        return config.origin();
    }

    @Override
    public Config resolve() {
        return config.resolve();
    }

    @Override
    public Config resolve(ConfigResolveOptions configResolveOptions) {
        return config.resolve(configResolveOptions);
    }

    @Override
    public Config resolveWith(Config config) {
        return this.config.resolveWith(config);
    }

    @Override
    public Config resolveWith(Config config, ConfigResolveOptions configResolveOptions) {
        return this.config.resolveWith(config, configResolveOptions);
    }

    @Override
    public ConfigObject root() {
        // SearchConfig.load merges against this tree, so after that call the prefixed blocks
        // survive only as ordinary nested keys.
        return config.root();
    }

    @Override
    public Config withFallback(ConfigMergeable configMergeable) {
        // Merges the delegate with the fallback; the prefix lookup does not carry over to the
        // merged result.
        return config.withFallback(configMergeable);
    }

    @Override
    public Config withOnlyPath(String path) {
        return config.withOnlyPath(path);
    }

    @Override
    public Config withValue(String path, ConfigValue configValue) {
        // The value goes in at the literal path in the delegate's result, never under the id
        // prefix.
        return config.withValue(path, configValue);
    }

    @Override
    public Config withoutPath(String path) {
        return config.withoutPath(path);
    }
}
