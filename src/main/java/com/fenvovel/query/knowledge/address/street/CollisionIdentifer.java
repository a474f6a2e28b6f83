/*
 * Keeps term sets that flag when a street word clashes with another kind of address term. The
 * static block runs once at class load: it hard-codes one EU street/landmark clash and reads
 * per-country street-type/admin clashes from a tab-separated resource for the current region. The
 * static checks afterwards only read these maps.
 */
package com.fenvovel.query.knowledge.address.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public final class CollisionIdentifer {

    /**
     * Maps each country to trimmed, lowercased street-type terms that also occur as admin names.
     */
    private static Map<ACCountry, Set<String>> COLLISTION_MAPPER = new HashMap<ACCountry, Set<String>>();

    private static Map<Region, Set<String>> POPULARSTREET_LANDMARK_COLLISION = new HashMap<Region, Set<String>>();

    static {
        POPULARSTREET_LANDMARK_COLLISION
                .put(Region.EU,
                        new HashSet<String>(
                                Arrays.asList("place charles de gaulle")));

        InputStreamReader r = null;
        try {
            // Each region reads search/<region>/<region>_streettype_admin_collision.txt. Without
            // that file the map stays empty and every street-type collision check returns false.
            InputStream res = SearchResourceLoader
                    .getResourceAsStream("search/" + Region.getCurrentRegion()
                            + "/" + Region.getCurrentRegion()
                            + "_streettype_admin_collision.txt");
            if (res == null) {
                System.out
                        .println("Please check if current region has the street type collision config file....");
            } else {
                r = new InputStreamReader(res, "utf-8");
                LineIterator lit = new LineIterator(r);
                while (lit.hasNext()) {
                    // Each line has its own try: a line without a tab makes terms[1] throw, and
                    // that error is printed and skipped so the remaining lines still load.
                    try {
                        String line = lit.nextLine();
                        // Data lines are a country code, a tab and a term; blank lines and lines
                        // starting with # are skipped.
                        if (StringUtils.isEmpty(line)
                                || line.startsWith("#")) {
                            continue;
                        }
                        String[] terms = StringUtils.split(line, "\t");
                        ACCountry country = KnowledgeUtil.getInstance()
                                .parseACCountry(terms[0]);
                        String term = StringUtils.lowerCase(StringUtils
                                .trim(terms[1]));
                        Set<String> collisionTerms = COLLISTION_MAPPER
                                .get(country);
                        // The set is created on a country's first line and reused by its later
                        // lines, so repeated terms collapse into one entry.
                        if (CollectionUtils.isEmpty(collisionTerms)) {
                            collisionTerms = new HashSet<String>();
                            COLLISTION_MAPPER.put(country, collisionTerms);
                        }
                        collisionTerms.add(term);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isStreetTypeCollisonWithAdmin(ACCountry country,
            String term) {
        // A null or unlisted country gives false. The term is lowercased to match the stored
        // entries but is not trimmed, so surrounding spaces prevent a match.
        if (COLLISTION_MAPPER.get(country) == null) {
            return false;
        }
        return COLLISTION_MAPPER.get(country).contains(
                StringUtils.lowerCase(term));
    }

    //is admin can cover the street?
    //To avoid the street type collision, the admin term should be very special. The regard long the number term be admin term.
    public static boolean canAdminOverlapWithStreet(ACCountry country,
            String term) {
        // The result depends only on the term's shape: '1234' gives false, while '123' or '12a45'
        // gives true.
        if (StringUtils.isNumeric(term) && term.length() > 3) {
            return false;
        }
        return true;
    }

    //Now it is for EU to support Paris Charles_de_Gaulle
    public static boolean isPopularStreetCollisionWithLandmark(Region region,
            String term) {
        // This needs a non-null region, a non-empty term and a listed region. Lowercasing with
        // Locale.ROOT lets 'Place Charles de Gaulle' match for EU.
        if (region != null && StringUtils.isNotEmpty(term)
                && POPULARSTREET_LANDMARK_COLLISION.containsKey(region)) {
            return POPULARSTREET_LANDMARK_COLLISION.get(region).contains(
                    term.toLowerCase(Locale.ROOT));
        }
        return false;
    }

}
