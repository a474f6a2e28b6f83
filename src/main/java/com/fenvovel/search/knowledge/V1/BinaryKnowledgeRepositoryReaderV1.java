/*
 * Reads binary knowledge records for a country into a list of RootAliasContainer, merging repeats
 * into entries already in the list. The protected addToContainer opens two country resources in
 * turn and hands each stream to the public addToContainer, which parses a record count and then
 * each record.
 */
package com.fenvovel.search.knowledge.V1;

import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.binary.AbstractBinaryKnowledgeRepositoryReader;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.InternTable;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BinaryKnowledgeRepositoryReaderV1 extends
                AbstractBinaryKnowledgeRepositoryReader {
    /**
     * Static, so every reader instance and every load interns roots and aliases through one table.
     */
    private static InternTable<String> internTable = new InternTable<String>();

    public void addToContainer(List<RootAliasContainer> container,
                    InputStream is) throws Exception {
        if (is == null) {
            return;
        }
        ObjectInputStream ois = new ObjectInputStream(is);
        // Each record is read in a fixed order: root, unused text, type byte, three flags, alias
        // count, then text and weight per alias.
        int total = ois.readInt();
        for (int i = 0; i < total; i++) {
            String root = internTable.intern(ois.readUTF());
            // country field, not used
            ois.readUTF();
            byte type = ois.readByte();
            // The byte is an ordinal into KnowledgeType.values(), e.g. 2 gives DIRECTION, so
            // reordering that enum changes what stored data means.
            KnowledgeType knowledgeType = KnowledgeType.getKnowledgeTypeArr()[type];

            boolean isValid = ois.readBoolean();
            boolean isCombined = ois.readBoolean();
            boolean dropCase = ois.readBoolean();
            int aliasLength = ois.readInt();
            List<Alias> aliasList = new ArrayList<Alias>(aliasLength);
            for (int j = 0; j < aliasLength; j++) {
                String alias = internTable.intern(ois.readUTF());
                double weight = ois.readDouble();
                // An alias that trims to "empty" in any case, e.g. " EMPTY ", becomes a single
                // space.
                if ("empty".equalsIgnoreCase(StringUtils.trim(alias))) {
                    alias = " ";
                }
                Alias a = new Alias(alias, weight, isValid);
                aliasList.add(a);
            }
            RootAliasContainer rac = new RootAliasContainer(root, aliasList,
                            knowledgeType, isValid, isCombined, dropCase);
            // On an equal container, only unseen aliases are appended; the later record's flags
            // are dropped.
            if (!container.contains(rac)) {
                container.add(rac);
            } else {
                RootAliasContainer existRac = container.get(container
                                .indexOf(rac));
                List<Alias> existAliasList = existRac.getAliasList();
                List<Alias> newAliasList = rac.getAliasList();
                for (Alias a : newAliasList) {
                    if (!existAliasList.contains(a)) {
                        existAliasList.add(a);
                    }
                }
            }
        }
        ois.close();

    }

    @Override
    protected void addToContainer(List<RootAliasContainer> container,
                    String country, boolean isVersioned) {
        try {
            // Versioned loads add nothing; otherwise both resources feed the same list, so the
            // second merges into the first.
            if (!isVersioned) {
                InputStream i = KnowledgeUtil.getInstance()
                                .loadMiscResource("misc/knowledge-core/binary/country/"
                                                + country + ".ser");
                addToContainer(container, i);
               
                i = KnowledgeUtil.getInstance().loadMiscResource("search/knowledge-core/delta_MY_17_75/binary/country/"
                    + country + ".ser");
                addToContainer(container, i);
                
            }
        } catch (Exception e) {
            System.out.println("Error reading knowledge for:" + country);
            e.printStackTrace();
        }
    }

}
