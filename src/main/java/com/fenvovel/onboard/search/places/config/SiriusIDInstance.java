/*
 * An enum singleton holding a map from integer POI id to a string id. The map is filled in the
 * constructor only when the query-identifier helper check passes, the current region is NA and the
 * index quarter equals "16q1" ignoring case. Otherwise the map stays empty and every lookup
 * returns null. The data is a tab-separated resource read through InflaterInputStream, which
 * expects deflate data, and its first line is a header. Loading is timed between STimer push and
 * pop.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang.StringUtils;

public enum  SiriusIDInstance {
    Sirius;
    /**
     * Written only during construction and read afterwards.
     */
    private Map<Integer, String> poiIdToSiriusId = new HashMap<Integer, String>();

    private SiriusIDInstance() {
        if (QueryIdentifierHelper.isFord() && Region.is(Region.NA) && ServiceFactory.getIndexMetaInfoService().getQuarter().equalsIgnoreCase("16q1")) {
            BufferedReader br = null;
            try {
                // Paired with the pop in the finally block, so the timer stack stays balanced even
                // when loading fails.
                STimer.push("Sirius-ID-initialization");
                br = new BufferedReader(new InputStreamReader(
                        new InflaterInputStream(SearchResourceLoader.getResourceAsStream("search/" + Region.getCurrentRegion() + "/" + "sirius-id.tsv.zip")), "UTF8"));
                String line;
                // Counts every line read, header included. A header plus 100 rows reports 101 at
                // the verbose call below.
                int idx = 0;

                try {
                    while ((line = br.readLine()) != null) {
                        // the first line is the header
                        if (idx != 0) {
                            String[] parts = StringUtils.split(line, '\t');
                            // For example "123\tabc" stores 123 mapped to "abc". A line with the
                            // wrong field count or a non-integer first field is printed and
                            // skipped, and reading continues. A repeated id overwrites the earlier
                            // value.
                            if (parts.length != 2) {
                                System.out.println("Faile to load sirius id " + line);
                            } else {
                                String id = parts[0];
                                String siriusId = parts[1];
                                try {
                                    poiIdToSiriusId.put(Integer.parseInt(id), siriusId);
                                } catch (NumberFormatException e) {
                                    System.out.println("Faile to load sirius id " + line);
                                }
                            }
                        }
                        idx++;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                STimer.verbose("Sirius-ID-initialization-id-count", idx);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (null != br) {
                        br.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                STimer.pop();
            }
        }
    }

    public String getSiriusId(Integer poiId) {
        // Returns null for an unknown id, or for any id when the map was not loaded.
        return poiIdToSiriusId.get(poiId);
    }

    public static void main(String[] args) throws IOException {
    }
}
