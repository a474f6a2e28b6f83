/*
 * Maps a partition type to a new contextual tagger instance on each call.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

public class TaggerFactory {

    /**
     * A fresh tagger is created on every call, so nothing is cached or shared between callers.
     */
    public static ContextualTagger getTagger(PartitionType partitionType) {
        ContextualTagger tagger;
        switch (partitionType) {
            case NoAdminOnePartition:
                tagger = new NoAdminOnePartitionTagger();
                break;
            case NoAdminMultiPartitions:
                tagger = new NoAdminMultiPartitionsTagger();
                break;
            case OneAdminOnePartition:
                tagger = new OneAdminOnePartitionTagger();
                break;
            case OneAdminMultiPartitions:
                tagger = new OneAdminMultiPartitionsTagger();
                break;
            // The single-partition and multi-partition multi-admin cases share the same
            // multi-partition tagger.
            case MultiAdminsOnePartition:
            case MultiAdminsMultiPartitions:
                tagger = new MultiAdminsMultiPartitionsTagger();
                break;
            case WithAndWOAdmin:
                tagger = new WithAndWOAdminTagger();
                break;
           // Any partition type not listed falls back to the same tagger as WithAndWOAdmin.
           default:
               tagger = new WithAndWOAdminTagger();break;
        }
        return tagger;
    }
}
