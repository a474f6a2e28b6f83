/*
 * Limits Lucene merging to forced merges that combine the small segments, leaving out one named
 * base segment. The policy is created with a wrapped base policy, which is handed the writer and
 * closed along with it. Natural and delete-driven merge requests yield nothing, so segments merge
 * only when the writer forces it. Merged segments are never written as compound files.
 */
package com.fenvovel.onboard.incremental.policy;

import com.fenvovel.onboard.incremental.util.SpaceInfoUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SegmentInfos;

public class FenvovelMergePolicy extends MergePolicy {

    /**
     * Only given the writer and closed here; merge selection does not consult it.
     */
    final MergePolicy basePolicy;
    /**
     * Name of the segment that forced merges must leave alone, matched exactly against each
     * segment's name.
     */
    final String baseSegmentInfoName;
    final File baseSegmentPath;

    public FenvovelMergePolicy(MergePolicy basepolicy, String baseSegmentInfoName) {
        this.basePolicy = basepolicy;
        this.baseSegmentInfoName = baseSegmentInfoName;
        this.baseSegmentPath = null;
    }

    public FenvovelMergePolicy(MergePolicy basePolicy, String baseSegmentInfoName, File baseSegmentPath) {
        this.basePolicy = basePolicy;
        this.baseSegmentInfoName = baseSegmentInfoName;
        this.baseSegmentPath = baseSegmentPath;
    }

    @Override
    public void setIndexWriter(IndexWriter writer) {
        // The base policy gets the writer first; super then fills the writer that findForcedMerges
        // reads, so this must run before any forced merge.
        basePolicy.setIndexWriter(writer);
        super.setIndexWriter(writer);
    }

    @Override
    public MergeSpecification findMerges(MergeTrigger mergeTrigger, SegmentInfos segmentInfos) throws IOException {
        // Returning null means the writer never schedules a merge on flush or commit.
        return null;
    }

    @Override
    public MergeSpecification findForcedMerges(SegmentInfos segmentInfos, int maxSegmentCount,
            Map<SegmentInfoPerCommit, Boolean> segmentsToMerge) throws IOException {

        List<SegmentInfoPerCommit> infos = new ArrayList<>();

        Collection<SegmentInfoPerCommit> merging = writer.get().getMergingSegments();
        // Changing the value of an existing key during keySet iteration is not a structural
        // change, so it does not fail; the base segment now counts as not requested.
        for(SegmentInfoPerCommit info: segmentsToMerge.keySet())
        {
            if(info.info.name.equals(baseSegmentInfoName))
            {
                segmentsToMerge.put(info, false);
            }
        }
        // Walking segmentInfos keeps the merge's segments in index order.
        for (SegmentInfoPerCommit info : segmentInfos) {
            Boolean isOriginal = segmentsToMerge.get(info);
            // A segment qualifies only when flagged true, not already merging, not the base
            // segment and smaller than the configured maximum size.
            if (isOriginal != null && isOriginal && !merging.contains(info) && !info.info.name
                    .equals(baseSegmentInfoName) && info.sizeInBytes()
                    < SpaceInfoUtil.getInstance().getMaxSegmentSize()) {
                infos.add(info);
            }
        }
        // With candidates _1 alone, or none, there is nothing to combine; _1 and _2 together give
        // one merge.
        if (infos.size() <= 1) {
            return null;
        }
        MergeSpecification spec = new MergeSpecification();
        // Every candidate goes into a single merge; maxSegmentCount does not split or limit it.
        spec.add(new OneMerge(infos));
        return spec;
    }

    @Override
    public MergeSpecification findForcedDeletesMerges(SegmentInfos segmentInfos) throws IOException {
        return null;
    }

    @Override
    public boolean useCompoundFile(SegmentInfos segmentInfos, SegmentInfoPerCommit segmentInfoPerCommit)
            throws IOException {
        return false;
    }

    @Override
    public void close() {
        basePolicy.close();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.getClass().getSimpleName());
        sb.append("->");
        sb.append(basePolicy);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Orders larger segments first by MergePolicy.size, then by segment name on equal sizes; an
     * IOException from size is rethrown unchecked.
     */
    private class SegmentByteSizeDescending implements Comparator<SegmentInfoPerCommit> {
        public int compare(SegmentInfoPerCommit o1, SegmentInfoPerCommit o2) {
            try {
                final long sz1 = size(o1);
                final long sz2 = size(o2);
                if (sz1 > sz2) {
                    return -1;
                } else if (sz2 > sz1) {
                    return 1;
                } else {
                    return o1.info.name.compareTo(o2.info.name);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
