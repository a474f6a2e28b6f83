/*
 * Builds a map from region to layer to index areas out of a SAX parse. startElement opens the
 * current region, layer, area and country into fields, and endElement attaches each finished
 * country to its area and each finished area to the list of the current region and layer, then
 * clears the field. The fields carry the nesting, so elements must nest as in the layout above.
 * Element names match without regard to case. The result is read through getRegionAreaMap once
 * parsing ends.
 */
package com.fenvovel.onboard.index.area.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexLayer;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexProperties;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an index area XML resource into region -> layer -> areas. The layout:
 *
 * <pre>
 * &lt;IndexAreas&gt;
 *   &lt;Region name="NA"&gt;
 *     &lt;Layer name="street"&gt;
 *       &lt;IndexArea path="street/USA_CA" packerVersion="v3" trueDeltaSpaceName="USA_CA"&gt;
 *         &lt;Property key="include.xstreet" type="boolean" value="true"/&gt;
 *         &lt;Country name="USA" code="US" dbTablePrefix="usa"&gt;
 *           &lt;State code="CA" adminIds="123,456" names="California|CA"/&gt;
 *         &lt;/Country&gt;
 *       &lt;/IndexArea&gt;
 *     &lt;/Layer&gt;
 *   &lt;/Region&gt;
 * &lt;/IndexAreas&gt;
 * </pre>
 *
 * Region names go through Region.parse, layer names through IndexLayer.parse and country names
 * through ACCountry.parseBasicCountry. Admin ids are separated by ',' and names by '|'. A
 * property type is boolean, int or string (the default).
 */
public class IndexAreaSaxParserV2 extends DefaultHandler {

    /**
     * A repeated Region or Layer name reuses the existing inner map or list, so areas from both
     * places merge.
     */
    private final Map<Region, Map<IndexLayer, List<IndexArea>>> regionAreaMap = new HashMap<>();

    /**
     * The element open at each level: set in startElement, cleared to null in endElement.
     */
    private Region region;

    private IndexLayer layer;

    private IndexArea area;

    private IndexCountry country;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Without namespace awareness the local name can be empty, so the qualified name is used
        // instead.
        String name = StringUtils.isNotEmpty(localName) ? localName : qName;
        if ("Region".equalsIgnoreCase(name)) {
            region = Region.parse(attributes.getValue("name"));
            if (region == null) {
                // An unknown region name ends the whole parse.
                throw new SAXException("Unknown region " + attributes.getValue("name"));
            }
            if (!regionAreaMap.containsKey(region)) {
                regionAreaMap.put(region, new HashMap<IndexLayer, List<IndexArea>>());
            }
        } else if ("Layer".equalsIgnoreCase(name)) {
            layer = IndexLayer.parse(attributes.getValue("name"));
            if (layer == null) {
                throw new SAXException("Unknown layer " + attributes.getValue("name"));
            }
            // Relies on region having been set by the enclosing Region element.
            if (!regionAreaMap.get(region).containsKey(layer)) {
                regionAreaMap.get(region).put(layer, new ArrayList<IndexArea>());
            }
        } else if ("IndexArea".equalsIgnoreCase(name)) {
            area = new IndexArea();
            area.setLayer(layer);
            area.setIndexPath(attributes.getValue("path"));
            area.setPackerVersion(attributes.getValue("packerVersion"));
            area.setTrueDeltaSpaceName(attributes.getValue("trueDeltaSpaceName"));
            // Each area gets its own properties, so the Property elements that follow fill only
            // this area.
            area.setIndexProperties(new IndexProperties());
        } else if ("Property".equalsIgnoreCase(name)) {
            // Applies to the current area, so a Property must sit inside an IndexArea.
            addProperty(attributes.getValue("key"), attributes.getValue("type"), attributes.getValue("value"));
        } else if ("Country".equalsIgnoreCase(name)) {
            country = new IndexCountry();
            country.setCountry(ACCountry.parseBasicCountry(attributes.getValue("name")));
            country.setCountryCode(attributes.getValue("code"));
            country.setDbTablePrefix(attributes.getValue("dbTablePrefix"));
        } else if ("State".equalsIgnoreCase(name)) {
            IndexState state = new IndexState();
            state.setStateCode(attributes.getValue("code"));
            state.setAdminIdList(split(attributes.getValue("adminIds"), ","));
            state.setNameList(split(attributes.getValue("names"), "|"));
            // States are added to the country at once, but the country reaches its area only at
            // its end tag.
            country.addIndexState(state);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = StringUtils.isNotEmpty(localName) ? localName : qName;
        if ("Country".equalsIgnoreCase(name)) {
            // Added at the end tag, so all its State elements are already in it.
            area.addIndexCountry(country);
            country = null;
        } else if ("IndexArea".equalsIgnoreCase(name)) {
            // Added at the end tag, after all its properties and countries are set.
            regionAreaMap.get(region).get(layer).add(area);
            area = null;
        } else if ("Layer".equalsIgnoreCase(name)) {
            layer = null;
        } else if ("Region".equalsIgnoreCase(name)) {
            region = null;
        }
    }

    private void addProperty(String key, String type, String value) {
        if ("boolean".equalsIgnoreCase(type)) {
            // Boolean.valueOf gives true only for "true" in any case; anything else, null
            // included, gives false.
            area.getIndexProperties().setBooleanValue(key, Boolean.valueOf(value));
        } else if ("int".equalsIgnoreCase(type)) {
            // The value is trimmed first, so " 5 " gives 5; non-numeric text throws
            // NumberFormatException.
            area.getIndexProperties().setIntValue(key, Integer.valueOf(value.trim()));
        } else {
            // A missing or unknown type stores the raw string.
            area.getIndexProperties().setStringValue(key, value);
        }
    }

    /**
     * A blank value gives an empty list. Items are trimmed and blank ones dropped, e.g. "123,
     * ,456" with "," gives [123, 456].
     */
    private static List<String> split(String value, String separator) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(value)) {
            return list;
        }
        for (String item : Arrays.asList(StringUtils.split(value, separator))) {
            if (StringUtils.isNotBlank(item)) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * The map itself is returned, not a copy.
     */
    public Map<Region, Map<IndexLayer, List<IndexArea>>> getRegionAreaMap() {
        return regionAreaMap;
    }
}
