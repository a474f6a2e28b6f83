package com.fenvovel.ioc.container.factory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small container of named singleton beans. The definitions are read from the class path
 * resource {@link #DEFINITIONS_RESOURCE}, a JSON object that maps each bean name to
 * <code>{"class": "&lt;class name&gt;", "properties": {&lt;field&gt;: &lt;value&gt;, ...}}</code>.
 * A bean is built on its first lookup: the fields named in "properties" are filled with the
 * given values, converted to the field types (maps, lists, strings, numbers). A string value may
 * hold placeholders <code>${name}</code> or <code>${name:default}</code>, taken from the system
 * properties, then the environment, then the default.
 */
public class BeanFactory
{
    public static final String DEFINITIONS_RESOURCE = "misc/appContext/beans.json";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

    private static volatile BeanFactory instance;

    private final JsonObject definitions;
    private final Map<String, Object> beans = new HashMap<String, Object>();
    private final Gson gson = new Gson();

    private BeanFactory(String resource)
    {
        InputStream is = BeanFactory.class.getClassLoader().getResourceAsStream(resource);
        if (is == null)
        {
            definitions = new JsonObject();
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8))
        {
            definitions = new JsonParser().parse(reader).getAsJsonObject();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Reading bean definitions " + resource + " failed", e);
        }
    }

    public static BeanFactory getInstance()
    {
        if (instance == null)
        {
            synchronized (BeanFactory.class)
            {
                if (instance == null)
                {
                    instance = new BeanFactory(DEFINITIONS_RESOURCE);
                }
            }
        }
        return instance;
    }

    /**
     * @throws IllegalArgumentException when no bean of that name is defined or it cannot be built
     */
    public synchronized Object getBean(String name)
    {
        Object bean = beans.get(name);
        if (bean != null)
        {
            return bean;
        }
        JsonElement definition = definitions.get(name);
        if (definition == null || !definition.isJsonObject())
        {
            throw new IllegalArgumentException("No bean named " + name + " is defined in " + DEFINITIONS_RESOURCE);
        }
        JsonObject def = definition.getAsJsonObject();
        try
        {
            Class<?> clazz = Class.forName(def.get("class").getAsString());
            JsonElement properties = def.has("properties") ? resolve(def.get("properties")) : new JsonObject();
            bean = gson.fromJson(properties, clazz);
        }
        catch (ClassNotFoundException | RuntimeException e)
        {
            throw new IllegalArgumentException("Bean " + name + " cannot be built", e);
        }
        beans.put(name, bean);
        return bean;
    }

    /**
     * A copy of the element with the placeholders of its strings replaced.
     */
    private static JsonElement resolve(JsonElement element)
    {
        if (element.isJsonObject())
        {
            JsonObject copy = new JsonObject();
            for (Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet())
            {
                copy.add(entry.getKey(), resolve(entry.getValue()));
            }
            return copy;
        }
        if (element.isJsonArray())
        {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray())
            {
                copy.add(resolve(item));
            }
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString())
        {
            return new JsonPrimitive(resolve(element.getAsString()));
        }
        return element;
    }

    private static String resolve(String value)
    {
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String key = m.group(1);
            String replacement = System.getProperty(key);
            if (replacement == null)
            {
                replacement = System.getenv(key);
            }
            if (replacement == null)
            {
                replacement = m.group(2) != null ? m.group(2) : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
