/*
 * Runs the onebox query through a ParserService and turns the parsed paths into TagCandidate
 * objects. doExecute copies the request fields into a ParserRequest and calls parse. It then
 * passes both the successful and the failed path lists to convert2Candidates, which builds each
 * candidate with convert2Candidate and marks high-scoring ones NOFUZZY. The successful list goes
 * to the OneboxContext, where TagInfoGather and Aggregator read getTagCandidates, and both lists
 * go to the OneboxResponse.
 */
package com.fenvovel.onboard.search.onebox.command.parser;

import com.fenvovel.address.common.datatype.Region;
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
import com.fenvovel.onboard.search.onebox.command.strategy.SuggestionUnificationUtil;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.ParserService;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ParsingCommand extends AbstractParserCommand
{

   private ParserService parserService;

   public ParsingCommand(ParserService parserService)
   {
      this.parserService = parserService;
   }

   @Override
   protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException
   {
      OneboxRequest req = requestWrapper.getRequest();
      OneboxContext oc = contextWrapper.getContext();
      // A null request is a flow error rather than an empty result, so the caller gets INVALID_REQ
      // before any parser work starts.
      if (req == null)
      {
         throw new SearchFlowException("request is null", "INVALID_REQ");
      }

      ParserRequest parserRequest = new ParserRequest(req);
      // Set Request Info
      parserRequest.setLat(req.getLat());
      parserRequest.setLon(req.getLon());
      parserRequest.setLocale(req.getLocale());
      parserRequest.setQuery(req.getQuery());
      parserRequest.setIntent(req.getIntent());
      parserRequest.setMultiboxAdminType(req.getMultiboxAdminType());
      // True only when getSuggestionCandidate finds a non-null candidate among the context's
      // cached suggestions.
      parserRequest.setHasGoodSuggestionCandidate(SuggestionUnificationUtil.getSuggestionCandidate(requestWrapper, contextWrapper.getContext().getCachedSuggestions()) != null);
      parserRequest.setCandidatesFromSuggestion(SuggestionUnificationUtil.getSuggestionCandidates(requestWrapper, contextWrapper));
      if (req.isLightSearch())
      {
         parserRequest.setLightSearch();
      }

      Timer timer = new Timer();
      timer.start();
      contextWrapper.appendDebugInfo("<-", "");
      RequestWrapper requestWrapperFoeMicoModule = new RequestWrapper(requestWrapper, parserRequest);
      ResponseWrapper<ParserResponse> parserWrapper = this.parserService.parse(requestWrapperFoeMicoModule);
      ParserResponse parserResponse = parserWrapper.getResponse();
      contextWrapper.appendDebugInfo(parserWrapper.getDebugInfo(), "");

      // With no response or no path list, the command returns without setting tag candidates, the
      // address identify response or the log map.
      if (parserResponse == null || parserResponse.getPathList() == null)
      {
         return;
      }

      // The failed paths go through the same conversion, including the NOFUZZY marking, but only
      // the successful list is stored in the context.
      List<TagCandidate> successList = convert2Candidates(parserResponse.getPathList());
      List<TagCandidate> failedList = convert2Candidates(parserResponse.getFailedList());
      oc.setTagCandidates(successList);
      oc.setAddressIdentifyResponse(parserResponse.getAddressIdentifyResponse());
      responseWrapper.getResponse().setTagCandidateList(successList);
      responseWrapper.getResponse().setFailedPathList(failedList);
      responseWrapper.getResponse().setLogMap(parserResponse.getLogMap());
      return;
   }

   /**
    * maxScore holds the lowest positive model score seen so far, starting at 100. A path is marked
    * NOFUZZY when its score exceeds that running minimum by more than the maxent delta threshold.
    * Scores of zero or below are converted but neither marked here nor used to lower the minimum.
    * Example with a threshold of 5 and scores 90, 97, 80: after 90 the minimum is 90, then 97 - 90
    * = 7 marks the second path, then 80 lowers the minimum to 80.
    */
   private static List<TagCandidate> convert2Candidates(List<ParsedPath> paths)
   {
      List<TagCandidate> candidates = new ArrayList<TagCandidate>();

      double maxScore = 100;
      for (ParsedPath path : paths)
      {
         TagCandidate oc = convert2Candidate(path);
         double score = path.getModelScore();
         if (score > 0)
         {
            if (score - maxScore > OneboxConfig.getMaxentDeltaThreshold())
            {
               oc.setSearchLevel(TagCandidate.LEVEL.NOFUZZY);
            }
            maxScore = Math.min(maxScore, score);
         }

         candidates.add(oc);
      }

      return candidates;
   }

   /**
    * The name, original name and tag lists are filled in token order, so index i in each list
    * refers to the same token.
    */
   public static TagCandidate convert2Candidate(ParsedPath path)
   {
      TagCandidate candidate = new TagCandidate();
      candidate.setKnowledgeContext(path.getKnowledgeContext());
      candidate.setScore(path.getScore());
      candidate.setScoreLog(path.getScoreLog());
      List<String> nameList = new ArrayList<String>();
      List<String> originalNameList = new ArrayList<String>();
      List<String> tagList = new ArrayList<String>();
      for (ParsedToken string : path.getParsedTokenList())
      {
         // Outside the CN, TW and KR regions, state, city, locality, locality city and county
         // tokens use the trimmed normalized token when it is non-blank. Otherwise they fall back
         // to the trimmed raw token.
         if (needNormalizedAdmin()
                  && (Tag.STATE.equals(string.getTag()) || Tag.CITY.equals(string.getTag()) || Tag.LOCALITY.equals(string.getTag()) || Tag.LOCALITY_CITY
                           .equals(string.getTag()) || Tag.COUNTY.equals(string.getTag())))
         {
            nameList.add((string.getNormalizedToken() != null && !string.getNormalizedToken().trim().isEmpty()) ? string.getNormalizedToken().trim() : string
                     .getToken().trim());
         }
         else
         {
            nameList.add(string.getToken().trim());
         }
         originalNameList.add(string.getToken());
         tagList.add(string.getTag().name());
         candidate.addSubTagType(string.getSubTagType());
         // hasCategory becomes true if any token is an exactly matched CATEGORY sub tag and is
         // never reset here.
         if (TokenType.CATEGORY.equals(string.getSubTagType()) && string.isExactMatch())
         {
            candidate.setHasCategory(true);
         }
      }
      candidate.setTag(rewriteXStreet(tagList));
      candidate.setName(nameList);
      candidate.setOriginalNames(originalNameList);
      candidate.setSource(path.getModule());
      candidate.setAllExactMatch(allExactMatch(path.getParsedTokenList()));
      // The country from knowledge is used only while the candidate has no country. A single
      // country becomes a COUNTRY tag by its ISO3 name, and only if the candidate has an admin
      // part. Several countries are stored on the candidate as a list.
      if (StringUtils.isEmpty(candidate.getCountry()) && CollectionUtils.isNotEmpty(path.getCountryFromKnowledge()))
      {
         if (path.getCountryFromKnowledge().size() == 1)
         {
            if (hasAdmin(candidate))
            {
               candidate.addTags(path.getCountryFromKnowledge().get(0).getIso3Name(), Tag.COUNTRY.name());
            }
         }
         else
         {
            candidate.setCountriesFromKnowledge(path.getCountryFromKnowledge());
         }
      }

      // Apart from the delta check in convert2Candidates, a model score above the maxent max
      // threshold on its own forces NOFUZZY.
      if (path.getModelScore() > OneboxConfig.getMaxentMaxThreshold())
      {
         candidate.setSearchLevel(TagCandidate.LEVEL.NOFUZZY);
      }

      return candidate;
   }

   private static boolean hasAdmin(TagCandidate candidate)
   {
      return !candidate.isAdminEmpty();
   }

   private static boolean needNormalizedAdmin()
   {
      return !Region.is(Region.CN) && !Region.is(Region.TW) && !Region.is(Region.KR);
   }

   private static boolean allExactMatch(List<ParsedToken> parsedTokenList)
   {
      for (ParsedToken string : parsedTokenList)
      {
         if (!string.isExactMatch())
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Turns each STREET that comes after a STREET and then an XMARK into XSTREET, comparing names
    * without regard to case. For example, STREET, XMARK, STREET, STREET becomes STREET, XMARK,
    * XSTREET, XSTREET. XMARK, STREET stays as it is, because an XMARK before any street does not
    * set xmark. Null or empty input is returned as the same list.
    */
   private static List<String> rewriteXStreet(List<String> tagList)
   {
      if (tagList == null || tagList.isEmpty()) return tagList;

      List<String> ret = new ArrayList<String>();
      boolean firstStreet = false;
      boolean xmark = false;
      for (String tag : tagList)
      {
         if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.STREET.name()) && !xmark)
         {
            firstStreet = true;
            ret.add(tag);
         }
         else if (firstStreet && tag.equalsIgnoreCase(TagCandidate.GEOCODER.XMARK.name()))
         {
            xmark = true;
            ret.add(tag);
         }
         else if (tag.equalsIgnoreCase(TagCandidate.GEOCODER.STREET.name()) && xmark && firstStreet)
         {
            ret.add(TagCandidate.GEOCODER.XSTREET.name());
         }
         else
         {
            ret.add(tag);
         }
      }
      return ret;
   }
}
