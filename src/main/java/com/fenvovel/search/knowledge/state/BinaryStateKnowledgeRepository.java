/*
 * Fills the state maps from the serialized resource stateNames.ser: initialize reads the name
 * table, then the alias records, then indexes the loaded containers by name. The stream must hold,
 * in order, an int count followed by that many key, English and Chinese UTF triples. Two blocks
 * follow, each an int count and then that many country, language, alias and root UTF records, and
 * any change to this layout must match the writer. Both alias blocks merge into the same
 * per-country lists.
 */
package com.fenvovel.search.knowledge.state;

import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BinaryStateKnowledgeRepository extends AbstractStateKnowledgeRepository {

    @Override
    void initialize() throws IOException {
        InputStream is = KnowledgeUtil.getInstance().loadMiscResource(
                "OTHERS_ROOT", "stateNames.ser");
        ObjectInputStream ois = new ObjectInputStream(is);
        initCNStateISO(ois);
        initStateAliasContainer(ois);
        ois.close();
        // This runs after the stream is read because it walks allStateAliasMap.
        initReverseLookUp();
    }

    /**
     * Indexes every container by its alias name (if present) and its root name.
     */
    private void initReverseLookUp() {
        for (Map.Entry<String, List<StateRootAliasContainer>> entry : allStateAliasMap
                .entrySet()) {
            List<StateRootAliasContainer> value = entry.getValue();

            for (StateRootAliasContainer stateRootAliasContainer : value) {
                String aliasName = stateRootAliasContainer.getAliasName();
                String rootName = stateRootAliasContainer.getRootName();
                // A container is filed under its alias and under its root, so a lookup by either
                // name finds it; when both names are equal it is added twice to one list. Keys are
                // stored without normalizing.
                if (StringUtils.isNotEmpty(aliasName)) {
                    List<StateRootAliasContainer> infarray = reverseLookup.get(aliasName);
                    if (CollectionUtils.isEmpty(infarray)) {
                        infarray = new ArrayList<StateRootAliasContainer>();
                        reverseLookup.put(aliasName, infarray);
                    }
                    infarray.add(stateRootAliasContainer);
                }

                List<StateRootAliasContainer> infarray = reverseLookup.get(rootName);
                if (CollectionUtils.isEmpty(infarray)) {
                    infarray = new ArrayList<StateRootAliasContainer>();
                    reverseLookup.put(rootName, infarray);
                }
                infarray.add(stateRootAliasContainer);
            }
        }
    }

    /**
     * The stateAliasMap is <StateContry, List<StateRootAliasContainer>>.
     * 
     * @param ois
     * @throws IOException
     */
    private void initStateAliasContainer(ObjectInputStream ois)
            throws IOException {

        int totalCountryAliasRoot = ois.readInt();

        // Counts go to standard output, not to a logger.
        System.out.println("country based state alias count : " + totalCountryAliasRoot);
        for (int i = 0; i < totalCountryAliasRoot; i++) {
            String country = ois.readUTF();
            String language = ois.readUTF();
            String alias = ois.readUTF();
            String root = ois.readUTF();
            StateRootAliasContainer container = new StateRootAliasContainer(country, language, alias, root);

            // Records keep their stream order inside each country's list.
            List<StateRootAliasContainer> arrayList = allStateAliasMap.get(country);
            if (CollectionUtils.isEmpty(arrayList)) {
                arrayList = new ArrayList<StateRootAliasContainer>();
                allStateAliasMap.put(country, arrayList);
            }
            arrayList.add(container);
            
        }
        
        // The second block has the same record layout and appends to the same lists, so after
        // loading nothing marks which block a container came from.
        int totalLanguageAliasRoot = ois.readInt();
        System.out.println("language based state alias count : " + totalLanguageAliasRoot);
        for (int i = 0; i < totalLanguageAliasRoot; i++) {
            String country = ois.readUTF();
            String language = ois.readUTF();
            String alias = ois.readUTF();
            String root = ois.readUTF();
            StateRootAliasContainer container = new StateRootAliasContainer(country, language, alias, root);

            List<StateRootAliasContainer> arrayList = allStateAliasMap.get(country);
            if (CollectionUtils.isEmpty(arrayList)) {
                arrayList = new ArrayList<StateRootAliasContainer>();
                allStateAliasMap.put(country, arrayList);
            }
            arrayList.add(container);
            
        }
    }

    /**
     * Reads the state names; each key maps to its English and Chinese name.
     * 
     * @param ois
     * @throws IOException
     */
    private void initCNStateISO(ObjectInputStream ois) throws IOException {
        int size = ois.readInt();
        for (int i = 0; i < size; i++) {
            // readUTF reads a two-byte length and then modified UTF-8, so each string must have
            // been written with writeUTF.
            String key = ois.readUTF();
            String value = ois.readUTF();
            String value2 = ois.readUTF();
            // A repeated key replaces the earlier pair.
            stateISOMap.put(key, Arrays.asList(value, value2));
        }
    }

}
