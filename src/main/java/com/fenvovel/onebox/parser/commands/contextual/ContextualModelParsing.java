/*
 * Runs the contextual tagger for the WithAndWOAdmin partition type to split the context's paths
 * into partition groups, then stores the groups in the context for ContextualDoorStreetParsing and
 * logs them. Before storing, it drops every path containing a BRAND token when the request carries
 * DOORSTREETXSTREET or ADDRESS but not BRANDDOORSTREETXSTREET. When every path is exact, the
 * tagger is not run: isSkipped stores the plain path list as the only group instead.
 * getPartitionType classifies paths by admin presence and partition count, with allHasAdmin and
 * getPartitionCnt as its helpers.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.contextual.taggers.ContextualTagger;
import com.fenvovel.onebox.parser.commands.contextual.taggers.PartitionType;
import com.fenvovel.onebox.parser.commands.contextual.taggers.TaggerFactory;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ContextualModelParsing extends
        SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {
    private Logger logger = Logger.getLogger(ContextualModelParsing.class);

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        // The partition type is fixed here; it selects the tagger and is written into the log
        // header.
        PartitionType partitionType = PartitionType.WithAndWOAdmin;
        ContextualTagger tagger = TaggerFactory.getTagger(partitionType);
        // Without a tagger, the partition groups already in the context are left as they are and
        // nothing is logged.
        if (tagger == null) {
            logger.warn("No suitable tagger for the partitions");
            return;
        }
        List<List<ParsedPath>> pathListWithPartitions = tagger.tag(requestWrapper.getRequest(),
                contextWrapper.getContext());
        // Filtering runs before the groups are stored, so ContextualDoorStreetParsing reads the
        // filtered lists through getPathListByPartition.
        removeInvalid(pathListWithPartitions, requestWrapper.getRequest());
        contextWrapper.getContext().setPathListByPartition(pathListWithPartitions);
        log(partitionType, pathListWithPartitions, contextWrapper.getContext());
    }

    private void log(PartitionType partitionType,
            List<List<ParsedPath>> pathListWithPartitions,
            ParserContext context) {
        // The header line names the partition type, followed by one line per group holding that
        // group's toString.
        String log = "PartitionType=" + partitionType + "\n";
        if (CollectionUtils.isNotEmpty(pathListWithPartitions)) {
            for (List<ParsedPath> pathList : pathListWithPartitions) {
                log += pathList + "\n";
            }
        }

        STimer.put(ParserContext.LogKey.ModelParsing.name(), log);
        context.getLogMap().put(ParserContext.LogKey.ModelParsing, log);
    }

    /**
     * Filters each group in place; a group left empty stays in the outer list.
     */
    private void removeInvalid(List<List<ParsedPath>> pathListWithPartitions, ParserRequest request) {
        if(CollectionUtils.isEmpty(pathListWithPartitions)){
            return;
        }

        Tag tag = getTagFromQuery(request);
        // Filtering happens only when the query carries DOORSTREETXSTREET or ADDRESS; brand paths
        // are kept for brand queries and when none of the tags is present.
        if(tag == null || tag == Tag.UNKNOWN || tag == Tag.BRANDDOORSTREETXSTREET){
            return;
        }

        for(List<ParsedPath> pathList: pathListWithPartitions){
            if(pathList.isEmpty()){
                continue;
            }
            // Walks backwards so that removing index i does not shift entries not yet visited.
            for(int i = pathList.size()-1; i >= 0; i--){
                ParsedPath path = pathList.get(i);
                if(invalid(path, tag)){
                    pathList.remove(i);
                }
            }
        }
    }

    /**
     * A single BRAND token is enough to mark the whole path invalid.
     */
    private boolean invalid(ParsedPath path, Tag tag) {
        for(ParsedToken parsedToken: path.getParsedTokenList()){
            if(parsedToken.getTag() == Tag.BRAND && tag != Tag.BRANDDOORSTREETXSTREET){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in priority order, so a request carrying both BRANDDOORSTREETXSTREET and ADDRESS is
     * treated as BRANDDOORSTREETXSTREET; with none of the three tags, the result is UNKNOWN.
     */
    private Tag getTagFromQuery(ParserRequest request) {
        if(request.getTagValue(Tag.BRANDDOORSTREETXSTREET) != null){
            return Tag.BRANDDOORSTREETXSTREET;
        }

        if(request.getTagValue(Tag.DOORSTREETXSTREET) != null){
            return Tag.DOORSTREETXSTREET;
        }

        if(request.getTagValue(Tag.ADDRESS) != null){
            return Tag.ADDRESS;
        }

        return Tag.UNKNOWN;
    }

    /**
     * Exact paths are left out only when deciding between one path and several; a list with no
     * non-exact path, or with no partitions, gives UNKNOWN.
     */
    private PartitionType getPartitionType(List<ParsedPath> pathList, ParserRequest request) {
        if (CollectionUtils.isEmpty(pathList)) {
            return PartitionType.UNKNOWN;
        }

        List<ParsedPath> realPathList = new ArrayList<>();
        for (ParsedPath path : pathList) {
            if (path.isExactPath()) {
                continue;
            }
            realPathList.add(path);
        }
        if (CollectionUtils.isEmpty(realPathList)) {
            return PartitionType.UNKNOWN;
        }
        if (realPathList.size() == 1) {
            // a path with admin is mapped to OneAdmin, unless it is a single unknown token;
            // otherwise it is mapped to NoAdmin.
            ParsedPath path = realPathList.get(0);
            // Example: a lone non-exact path whose module contains admin, holding one UNKNOWN
            // token and two partitions, gives NoAdminMultiPartitions.
            if (StringUtils.contains(path.getModule(), "admin")) {
                if (path.getParsedTokenList().size() == 1
                        && path.getParsedTokenList().get(0).getTag() == Tag.UNKNOWN) {
                    if (CollectionUtils.isEmpty(path.getPartitions())) {
                        return PartitionType.UNKNOWN;
                    } else if (path.getPartitions().size() == 1) {
                        return PartitionType.NoAdminOnePartition;
                    } else {
                        return PartitionType.NoAdminMultiPartitions;
                    }
                } else {
                    if (CollectionUtils.isEmpty(path.getPartitions())) {
                        return PartitionType.UNKNOWN;
                    } else if (path.getPartitions().size() == 1) {
                        return PartitionType.OneAdminOnePartition;
                    } else {
                        return PartitionType.OneAdminMultiPartitions;
                    }
                }
            } else {
                if (CollectionUtils.isEmpty(path.getPartitions())) {
                    return PartitionType.UNKNOWN;
                } else if (path.getPartitions().size() == 1) {
                    return PartitionType.NoAdminOnePartition;
                } else {
                    return PartitionType.NoAdminMultiPartitions;
                }
            }
        } else {
            // if all paths contain admin and share one partition, it is mapped to MultiAdminsOnePartition
            // if all paths contain admin over several partitions, it is mapped to MultiAdminsMultiPartitions
            // if some paths have admins and others don't, it is mapped to WithAndWOAdmin
            int partitionCnt = getPartitionCnt(pathList);
            // Both helpers are given the full list, exact paths included. allHasAdmin is false as
            // soon as one path lacks an exact admin tag, so a list in which no path has one also
            // maps to WithAndWOAdmin.
            boolean containAdmin = allHasAdmin(pathList);
            if (partitionCnt <= 0) {
                return PartitionType.UNKNOWN;
            }

            if (containAdmin) {
                if (partitionCnt == 1) {
                    return PartitionType.MultiAdminsOnePartition;
                } else {
                    return PartitionType.MultiAdminsMultiPartitions;
                }
            } else {
                return PartitionType.WithAndWOAdmin;
            }
        }

    }

    /**
     * True only if every path has at least one token that isExactAdminTag accepts; an empty list
     * returns true.
     */
    private boolean allHasAdmin(List<ParsedPath> pathList) {
        for (ParsedPath path : pathList) {
            boolean hasAdmin = false;
            for (ParsedToken token : path.getParsedTokenList()) {
                if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                    hasAdmin = true;
                    break;
                }
            }
            if (!hasAdmin) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts distinct partition names across all paths, so two paths on the same partition count
     * once; paths without partitions add nothing.
     */
    private int getPartitionCnt(List<ParsedPath> pathList) {
        Set<String> partitionSet = new HashSet<>();
        for (ParsedPath path : pathList) {
            if (CollectionUtils.isEmpty(path.getPartitions())) {
                continue;
            }
            for (Partition partition : path.getPartitions()) {
                partitionSet.add(partition.getName());
            }
        }

        return partitionSet.size();
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        for(ParsedPath path: pathList){
            if(!path.isExactPath()){
                return false;
            }
        }

        // With every path exact, the whole list is stored as one group so
        // ContextualDoorStreetParsing still finds partition groups; an empty path list gives one
        // empty group.
        List<List<ParsedPath>> pathListWithPartitions = new ArrayList<>();
        pathListWithPartitions.add(pathList);
        contextWrapper.getContext().setPathListByPartition(pathListWithPartitions);
        return true;
    }
}
