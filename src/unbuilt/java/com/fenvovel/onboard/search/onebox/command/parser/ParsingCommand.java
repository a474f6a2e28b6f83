/*
 * Sends the onebox query to the parser service and turns the parse paths it returns into tag
 * candidates. doExecute copies the query, position, locale, context, mode and country filter into
 * a ParserRequest, calls the parser and records its debug info in the context. convert2Candidate
 * turns each ParsedPath into one TagCandidate: it builds parallel name and tag lists, carries over
 * brand, admin and country data, and passes the tags through rewriteXStreet. The resulting list is
 * stored in both the context and the response, and the inherited isSkipped test depends on that
 * list.
 */
package com.fenvovel.onboard.search.onebox.command.parser;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Timer;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.ParserService;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.query.knowledge.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ParsingCommand extends AbstractParserCommand {

    private ParserService parserService;

    public ParsingCommand(ParserService service) {
        this.parserService = service;
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxRequest request = requestWrapper.getRequest();
        OneboxContext context = contextWrapper.getContext();
        // Checked first, so a missing request fails with an INVALID_REQ flow error instead of a
        // null dereference while fields are copied.
        if (request == null) {
            throw new SearchFlowException("request is null", "INVALID_REQ");
        }
        ParserRequest requestEntity = new ParserRequest();
        requestEntity.setLat(request.getLat());
        requestEntity.setLon(request.getLon());
        requestEntity.setLocale(request.getLocale());
        requestEntity.setQuery(request.getQuery());
        requestEntity.setLocationContext(request.getLocationContext());
        requestEntity.setLanguageContext(request.getLanguageContext());
        requestEntity.setSearchMode(request.getSearchMode());
        requestEntity.setCountryFilter(request.getCountryFilter());
        Timer timer = new Timer();
        timer.start();
        contextWrapper.appendDebugInfo("<-", "");
        RequestWrapper<ParserRequest> subRequestWrapper = new RequestWrapper<ParserRequest>(requestWrapper, requestEntity);
        ResponseWrapper<ParserResponse> responseEntity = this.parserService.parse(subRequestWrapper);
        ParserResponse response = responseEntity.getResponse();
        contextWrapper.appendDebugInfo(responseEntity.getDebugInfo(), "");
        // A null response or path list leaves the context and the response unchanged.
        if (response == null || response.getPathList() == null) {
            return;
        }
        List<TagCandidate> tagCandidateList = ParsingCommand.convert2Candidates(response.getPathList());
        List<TagCandidate> failedCandidateList = ParsingCommand.convert2Candidates(response.getFailedList());

        // The same list object goes to both the context and the response, so a later change
        // through one is seen through the other.
        context.setTagCandidates(tagCandidateList);
        responseWrapper.getResponse().setTagCandidateList(tagCandidateList);
        responseWrapper.getResponse().setFailedPathList(failedCandidateList);
        responseWrapper.getResponse().setLogMap(response.getLogMap());

    }

    private static List<TagCandidate> convert2Candidates(List<ParsedPath> pathList) {
        List<TagCandidate> candidateList = new ArrayList<TagCandidate>();
        for (ParsedPath path : pathList) {
            candidateList.add(convert2Candidate(path));
        }
        return candidateList;
    }

    public static TagCandidate convert2Candidate(ParsedPath path) {
        TagCandidate candidate = new TagCandidate();
        candidate.setScore(path.getScore());

        // Order is kept: the i-th name and the i-th tag come from the same ParsedToken.
        List<String> nameList = new ArrayList<>();
        List<String> tagList = new ArrayList<>();

        for (ParsedToken token : path.getParsedTokenList()) {
            // State and city tokens use their trimmed normalized form when it is non-blank; a city
            // whose normalized value is blank falls back to its trimmed raw token. All other tags
            // use the raw token.
            if (Tag.STATE.equals(token.getTag()) || Tag.CITY.equals(token.getTag())) {
                nameList.add((token.getNormalizedToken() == null || token.getNormalizedToken().trim().isEmpty()) ? token.getToken().trim()
                        : token.getNormalizedToken().trim());
            } else {
                nameList.add(token.getToken().trim());
            }

            tagList.add(token.getTag().name());

            // With several brand tokens, the last one sets the brand type. hasCategory is set only
            // on an exact CATEGORY match and is never cleared here.
            if (Tag.BRAND.equals(token.getTag())) {
                candidate.setBrandType(token.getSubTagType());
                if (TokenType.CATEGORY.equals(token.getSubTagType()) && token.isExactMatch()) {
                    candidate.setHasCategory(true);
                }
            }
        }

        candidate.setTag(rewriteXStreet(tagList));
        candidate.setName(nameList);
        candidate.setSource(path.getModule());

        candidate.setMergedWithWholeBrand(path.isAdminCategoryWithWholeBrand());
        candidate.setAdminCenter(path.getAdminCenter());

        candidate.setTopAdminFlag(path.isTopAdmin());

        // Countries from knowledge are used only when the candidate has no country yet. Exactly
        // one country becomes a COUNTRY tag under its ISO3 name; two or more are kept as a list.
        if (StringUtils.isEmpty(candidate.getCountry()) && CollectionUtils.isNotEmpty(path.getCountryFromKnowledge())) {
            if (path.getCountryFromKnowledge().size() == 1) {
                candidate.addTags(path.getCountryFromKnowledge().get(0).getIso3Name(), Tag.COUNTRY.name());
            } else {
                candidate.setCountriesFromKnowledge(path.getCountryFromKnowledge());
            }
        }
        return candidate;
    }

    /**
     * Renames a street that follows a street and a cross mark to XSTREET. Tracing STREET, XMARK,
     * STREET: the first STREET sets isCurStreet, the XMARK sets hasXMark, and the last STREET hits
     * the third branch, giving STREET, XMARK, XSTREET. Neither flag is reset, so any later STREET
     * also becomes XSTREET. An XMARK with no earlier STREET is copied unchanged, and null or empty
     * input is returned as given.
     */
    private static List<String> rewriteXStreet(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return tags;
        }

        List<String> newTags = new ArrayList<>();
        boolean isCurStreet = false;
        boolean hasXMark = false;

        for (String tag : tags) {
            if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.STREET.name()) && !hasXMark) {
                isCurStreet = true;
                newTags.add(tag);
            } else if (isCurStreet && tag.equalsIgnoreCase(TagCandidate.GEOCODER.XMARK.name())) {
                hasXMark = true;
                newTags.add(tag);
            } else if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.STREET.name()) && hasXMark && isCurStreet) {
                newTags.add(TagCandidate.GEOCODER.XSTREET.name());
            } else {
                newTags.add(tag);
            }
        }

        return newTags;
    }
}
