package com.fenvovel.onboard.commons.utils.chinalib.district;

import com.fenvovel.onboard.commons.utils.chinalib.district.impl.City;
import com.fenvovel.onboard.commons.utils.chinalib.district.impl.County;
import com.fenvovel.onboard.commons.utils.chinalib.district.impl.State;
import com.fenvovel.onboard.commons.utils.chinalib.misc.BatIO;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tree of Chinese districts: states (provinces), the counties (prefectures) under them and
 * the cities under those, read once from the resource {@link #DISTRICT_RESOURCE}. The file has
 * a header line, then one district per line with the tab separated columns code, name, full
 * name, short name and the code of the parent district (empty for a state); a parent comes
 * before its children. A missing resource gives an empty tree.
 */
public class DistrictTree {

    public static final String DISTRICT_RESOURCE = "misc/chinalib/district.txt";

    private static volatile DistrictTree instance;

    private final Set<State> states = new LinkedHashSet<State>();
    /**
     * The first two chars of each full name and alias, to the districts that have it.
     */
    private final Map<String, Set<District>> twoCharMap = new HashMap<String, Set<District>>();

    private DistrictTree() {
        InputStream is = SearchResourceLoader.getResourceAsStream(DISTRICT_RESOURCE);
        if (is == null) {
            return;
        }
        List<String> lines = BatIO.read(new InputStreamReader(is, StandardCharsets.UTF_8));
        Map<String, District> byCode = new HashMap<String, District>();
        for (String line : lines) {
            String[] cols = line.split("\t", -1);
            if (cols.length < 4) {
                continue;
            }
            String code = cols[0].trim();
            String parentCode = cols.length > 4 ? cols[4].trim() : "";
            District parent = parentCode.isEmpty() ? null : byCode.get(parentCode);
            District district;
            if (parent == null) {
                State state = new State(code, cols[1].trim(), cols[2].trim(), cols[3].trim());
                states.add(state);
                district = state;
            } else if (parent.getLevel() == DistrictLevel.StateLevel) {
                district = new County(code, cols[1].trim(), cols[2].trim(), cols[3].trim(), parent);
            } else {
                district = new City(code, cols[1].trim(), cols[2].trim(), cols[3].trim(), parent);
            }
            if (parent != null) {
                parent.addSubDist(district);
            }
            byCode.put(code, district);
            index(district.getFullName(), district);
            for (String alias : district.getAliasNameSet()) {
                index(alias, district);
            }
        }
    }

    private void index(String name, District district) {
        if (name == null || name.length() < 2) {
            return;
        }
        String key = name.substring(0, 2);
        Set<District> set = twoCharMap.get(key);
        if (set == null) {
            set = new LinkedHashSet<District>();
            twoCharMap.put(key, set);
        }
        set.add(district);
    }

    private static DistrictTree getInstance() {
        if (instance == null) {
            synchronized (DistrictTree.class) {
                if (instance == null) {
                    instance = new DistrictTree();
                }
            }
        }
        return instance;
    }

    public static Set<State> getAllStates() {
        return Collections.unmodifiableSet(getInstance().states);
    }

    public static Map<String, Set<District>> getTwoCharMap() {
        return Collections.unmodifiableMap(getInstance().twoCharMap);
    }
}
