/*
 * Attaches model partitions to every candidate path and to the request's initial path, so later
 * steps know which partitions to search. For each path in the context, doExecute derives a
 * language set from the request and that path. It then maps each language, at each of the path's
 * admin centers (or at the request's own position when the path has none), to a partition index,
 * and stores the distinct results on the path. The initial path gets partitions from the request's
 * language context at the request position, and a trace of all partitions is logged last.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.utils.ModelPartitionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Collect the possible partitions of the candidate paths.
 */
public class Partitioner extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    private Logger logger = Logger.getLogger(Partitioner.class);

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        ParserRequest request = requestWrapper.getRequest();
        double curLat = request.getLat();
        double curLon = request.getLon();
        // Each path gets its own language set because the path is passed into the language
        // derivation along with the request's position, locale and query.
        for (ParsedPath path : contextWrapper.getContext().getPathList()) {
            Collection<ACLanguage> langs = getLangs(request, path);
            List<Partition> partitions = null;
            // Admin centers take priority over the user's position: with centers like [c1, c2]
            // partitions are looked up at c1 and c2 only, never at curLat/curLon.
            if (CollectionUtils.isNotEmpty(path.getAdminCenters())) {
                partitions = getPartitions(langs, path.getAdminCenters());
            }
            else {
                partitions = getPartitions(langs, curLat, curLon);
            }
            path.setPartitions(partitions);
        }
        // The initial path uses the language context carried on the request, not one derived from
        // a path.
        Collection<ACLanguage> langs = getLangs(request);
        contextWrapper.getContext().getInitPath().setPartitions(getPartitions(langs, curLat, curLon));
        log(contextWrapper.getContext());
    }

    /**
     * The same text goes to the STimer trace and to the context's log map, both under the
     * Partitioner key; it holds the path list (when non-empty) followed by the initial path.
     */
    private void log(ParserContext context) {
        String log = "";
        List<ParsedPath> pathList = context.getPathList();
        if (CollectionUtils.isNotEmpty(pathList)) {
            log += pathList.toString() + "\n";
        }
        if (context.getInitPath() != null) {
            log += "initPath:" + context.getInitPath().toString();
        }
        STimer.put(ParserContext.LogKey.Partitioner.name(), log);
        context.getLogMap().put(ParserContext.LogKey.Partitioner, log);
    }

    /**
     * Joins primary and secondary languages from the derived context with the request locale's
     * language; the set drops duplicates. When the helper returns null, the result is empty and
     * the locale is not consulted either.
     */
    private Collection<ACLanguage> getLangs(ParserRequest request, ParsedPath path) {
        LanguageContext tmpLanguages = LanguageContextHelper.generateLanguageContext(new GeoCode(request.getLat(), request.getLon()),
                                                                                     request.getLocale(),
                                                                                     request.getQuery(), path, true);
        Set<ACLanguage> langs = new HashSet<>();
        if (tmpLanguages != null) {
            if (CollectionUtils.isNotEmpty(tmpLanguages.getPrimaryLanguages())) {
                langs.addAll(getACLangs(tmpLanguages.getPrimaryLanguages()));
            }
            if (CollectionUtils.isNotEmpty(tmpLanguages.getSecondaryLanguages())) {
                langs.addAll(getACLangs(tmpLanguages.getSecondaryLanguages()));
            }
            Locale locale = request.getLocale();
            if (locale != null) {
                // A locale whose three-letter code ACLanguage does not recognise yields null here
                // and is skipped.
                ACLanguage lang = ACLanguage.parse(locale.getISO3Language());
                if (lang != null) {
                    langs.add(lang);
                }
            }
        }
        return langs;
    }

    /**
     * Concatenates per-coordinate results in list order, so one language at two centers can give
     * up to two partitions.
     */
    private List<Partition> getPartitions(ACLanguage lang, List<GeoCode> geoCodeList) {
        List<Partition> partitions = new ArrayList<>();
        for (GeoCode geoCode : geoCodeList) {
            List<Partition> ps = getPartitions(lang, geoCode.getLatitude(), geoCode.getLongitude());
            partitions.addAll(ps);
        }
        return partitions;
    }

    /**
     * Follows the same rules as the path-based variant, but reads the request's existing
     * LanguageContext; a null context gives an empty set, even if a locale is present.
     */
    private Collection<ACLanguage> getLangs(ParserRequest request) {
        Set<ACLanguage> langs = new HashSet<>();
        LanguageContext languageContext = request.getLanguageContext();

        if (languageContext != null) {
            if (CollectionUtils.isNotEmpty(languageContext.getPrimaryLanguages())) {
                langs.addAll(getACLangs(languageContext.getPrimaryLanguages()));
            }
            if (CollectionUtils.isNotEmpty(languageContext.getSecondaryLanguages())) {
                langs.addAll(getACLangs(languageContext.getSecondaryLanguages()));
            }
            Locale locale = request.getLocale();
            if (locale != null) {
                ACLanguage lang = ACLanguage.parse(locale.getISO3Language());
                if (lang != null) {
                    langs.add(lang);
                }
            }
        }
        return langs;
    }

    private Collection<? extends ACLanguage> getACLangs(List<String> strLangs) {
        return ACLanguage.parse(strLangs);
    }

    /**
     * An empty language set falls back to English alone. Results pass through a HashSet, so
     * duplicates by Partition's equals/hashCode collapse and the returned order is unspecified.
     */
    private List<Partition> getPartitions(Collection<ACLanguage> langs, List<GeoCode> geoCodeList) {
        Set<Partition> partitions = new HashSet<>();
        if (CollectionUtils.isEmpty(langs)) {
            langs = new HashSet<>();
            langs.add(ACLanguage.ENGLISH);
        }
        for (ACLanguage lang : langs) {
            List<Partition> ps = getPartitions(lang, geoCodeList);
            if (CollectionUtils.isEmpty(ps)) {
                continue;
            }
            partitions.addAll(ps);
        }
        return new ArrayList<>(partitions);
    }

    /**
     * Same English fallback and de-duplication as the admin-center variant. It also logs a warning
     * when no language yields a partition at this point.
     */
    private List<Partition> getPartitions(Collection<ACLanguage> langs, double lat, double lon) {
        Set<Partition> partitions = new HashSet<>();
        if (CollectionUtils.isEmpty(langs)) {
            langs = new HashSet<>();
            langs.add(ACLanguage.ENGLISH);
        }
        for (ACLanguage lang : langs) {
            List<Partition> ps = getPartitions(lang, lat, lon);
            if (CollectionUtils.isEmpty(ps)) {
                continue;
            }
            partitions.addAll(ps);
        }
        if (CollectionUtils.isEmpty(partitions)) {
            logger.warn("Can't get partition for [" + lat + "," + lon + "]");
        }
        return new ArrayList<>(partitions);
    }

    /**
     * Returns at most one partition: a negative index from ModelPartitionUtil means no partition
     * for this language and point, giving an empty list. Otherwise the partition pairs the
     * language with the current region and that index.
     */
    private List<Partition> getPartitions(ACLanguage lang, double lat, double lon) {
        List<Partition> partitions = new ArrayList<>();
        int idx = ModelPartitionUtil.getModelPartitionIndex(lang, lat, lon);
        if (idx < 0) {
            return partitions;
        }
        partitions.add(new Partition(lang, Region.getCurrentRegion(), idx));
        return partitions;
    }

    /**
     * Reports the command as skippable only when every path is exact; one non-exact path is enough
     * to run it, and an empty path list counts as skippable.
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {
        for (ParsedPath path : contextWrapper.getContext().getPathList()) {
            if (!path.isExactPath()) {
                return false;
            }
        }
        return true;
    }

}
