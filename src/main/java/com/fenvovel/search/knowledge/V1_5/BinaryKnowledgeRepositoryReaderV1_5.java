/*
 * Loads serialized root and alias records into a shared list of RootAliasContainer, merging any
 * record that matches a container already in the list. The public addToContainer reads an optional
 * language resource pair and then the country resource pair, passing each pair to the private
 * addToContainer. Each pair is a main stream of records plus a field stream read in lockstep: one
 * pipe-terminated group per record, then for each alias a preferred flag and another
 * pipe-terminated group.
 */
package com.fenvovel.search.knowledge.V1_5;

import com.fenvovel.search.knowledge.KnowledgeType;
import com.fenvovel.search.knowledge.binary.AbstractBinaryKnowledgeRepositoryReader;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.util.InternTable;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BinaryKnowledgeRepositoryReaderV1_5 extends AbstractBinaryKnowledgeRepositoryReader
{
    /**
     * Static, so every reader instance and every load share it, and repeated root or alias names
     * become one String instance.
     */
    private static InternTable<String> internTable = new InternTable<String>();

    public BinaryKnowledgeRepositoryReaderV1_5()
    {
        super();
    }
    
    /**
     * Reads a record count, then that many records: root, a skipped language string, a type byte,
     * three flags, then a counted list of alias name and score. A null main stream adds nothing,
     * and a null field stream leaves every alias not preferred. Read errors propagate to the
     * caller, and records added before the error stay in the list.
     */
    private static void addToContainer(List<RootAliasContainer> containerList, InputStream stream, InputStream fieldStream) throws Exception
    {
        if(stream == null){
            return;
        }
        ObjectInputStream oisCityData = new ObjectInputStream(stream);
        ObjectInputStream oisFieldStream = null;
        if(fieldStream != null){
            oisFieldStream = new ObjectInputStream(fieldStream);
        }
        int recordCount = oisCityData.readInt();
        for(int i = 0; i < recordCount; i ++){
            String root = internTable.intern(oisCityData.readUTF());
            // language field, not used here
            oisCityData.readUTF();
            byte rawTypeIndex = oisCityData.readByte();
            // The byte indexes the KnowledgeType array directly; an index outside it throws
            // ArrayIndexOutOfBoundsException, which ends this load.
            KnowledgeType type = KnowledgeType.getKnowledgeTypeArr()[rawTypeIndex];
            boolean isCommonAlias = oisCityData.readBoolean();
            boolean skipSuffixCheck = oisCityData.readBoolean();
            boolean isRootInVoice = oisCityData.readBoolean();
            readUntilPipe(oisFieldStream);
            
            String aliasName;
            int aliasCount = oisCityData.readInt();
            List<Alias> aliasList = new ArrayList<Alias>(aliasCount);
            for(int c = 0; c < aliasCount; c++){
                aliasName = internTable.intern(oisCityData.readUTF());
                double score = oisCityData.readDouble();
                // Only the exact string "1" marks an alias preferred; with no field stream readUTF
                // returns null, so the flag is false.
                boolean isPreferred = "1".equals(readUTF(oisFieldStream));
                readUntilPipe(oisFieldStream);
                // An alias named "empty" in any case, ignoring surrounding whitespace, is stored
                // as a single space.
                if("empty".equalsIgnoreCase(StringUtils.trim(aliasName))){
                    aliasName = " ";
                }
                Alias alias = new Alias(aliasName, score, isPreferred);
                aliasList.add(alias);
            }
            RootAliasContainer kac = new RootAliasContainer(root, aliasList, type, isCommonAlias, skipSuffixCheck, isRootInVoice);
            // Matching uses RootAliasContainer equality. On a match, only aliases not already
            // present are appended to the existing container, which keeps its own type and flags,
            // and the new container is discarded.
            if(containerList.contains(kac)){
                List<Alias> tempAliasList = containerList.get(containerList.indexOf(kac)).getAliasList();
                for(Alias alias : kac.getAliasList()){
                    if(!tempAliasList.contains(alias)){
                        tempAliasList.add(alias);
                    }
                }
            }else{
                containerList.add(kac);
            }
            
        }
        oisCityData.close();
        if(oisFieldStream != null){
            oisFieldStream.close();
        }
    }
    
    /**
     * Consumes strings up to and including the next "|". A stream that ends first throws
     * EOFException, and a null stream is a no-op.
     */
    private static void readUntilPipe(ObjectInputStream in) throws IOException{
        if(in == null){
            return;
        }
        String fieldString = "";
        while(!"|".equals(fieldString)){
            fieldString = in.readUTF();
        }
        return;
    }
    
    private static String readUTF(ObjectInputStream in) throws IOException{
        if(in == null){
            return null;
        }
        return in.readUTF();
    }

    /**
     * Requested language records load first, so matching country records merge into those
     * containers. Any exception is printed and swallowed, and whatever was already added stays in
     * the list.
     */
    @Override
    public void addToContainer(List<RootAliasContainer> containerList, String country, boolean loadLanguage)
    {
        InputStream stream;
        InputStream fieldStream;
        try {
            String resourcePath = "misc/knowledge-core/binary";
            if(loadLanguage){
                stream = KnowledgeUtil.getInstance().loadMiscResource(resourcePath + "/language/" + country + ".ser");
                fieldStream = KnowledgeUtil.getInstance().loadMiscResource(resourcePath + "_added_fields/language/" + country + ".ser");
                addToContainer(containerList, stream, fieldStream);
            }
            stream = KnowledgeUtil.getInstance().loadMiscResource(resourcePath + "/country/" + country + ".ser");
            fieldStream = KnowledgeUtil.getInstance().loadMiscResource(resourcePath + "_added_fields/country/" + country + ".ser");
            
            addToContainer(containerList, stream, fieldStream);
        } catch (Exception e) {
            System.out.println("Error reading knowledge for:" + country);
            e.printStackTrace();
        }
    }
}
