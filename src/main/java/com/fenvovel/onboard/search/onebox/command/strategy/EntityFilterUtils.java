package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.address.GeoCodingService;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class EntityFilterUtils
{
   /**
    * remove invalid entities
    * <p>
    * for invalid entity to be removed, the only 2 considerations are:
    * <p>-exists in both preferred and non-preferred statue, can only output in the preferred way</p>
    * <p>-exists in both suggestion and non-suggestion statue, can only output in the non-suggestion way</p>
    * <br/>
    * salvage admins are filtered out of admin results that are not from voice city intents.
    * </p>
    *
    * @param candidates
    */
   public static void removeInvalidEntities(List<Result> candidates)
   {
      for (int i = 0; i < candidates.size(); i++)
      {
         Result res = candidates.get(i);
         // A missing request or intent counts as not from voice, so salvage admins are removed.
         if (ExactPreferredUtils.isAdmin(res) && !isFromVoice(res.getGeoCodingRequestWrapper()))
         {
            filterSalvageAdmins(res.getGeocoderResponseWrapper());
         }
         // drop suggested addresses already covered by other results
         dedupAddressFromSuggestion(res, candidates);
      }
      // with current implementation, possibly have the poi exists in both suggestion
      // and non-suggestion result. will remove the hit in suggestion result
      dedupPoiFromSuggestion(candidates);
      // This runs after the suggestion dedup. A result whose suggestions are all removed here
      // stays in the list with an empty suggestion list.
      dedupPoiByPvId(candidates);
   }

   private static boolean isFromVoice(RequestWrapper<GeoCodingRequest> wrapper)
   {
      if (wrapper == null || wrapper.getRequest() == null)
      {
         return false;
      }
      Intent intent = wrapper.getRequest().getIntent();
      // Only CITY and VOICE_CITY_STATE intents keep salvage admins.
      return intent == Intent.CITY || intent == Intent.VOICE_CITY_STATE;
   }

   private static void dedupPoiFromSuggestion(List<Result> items)
   {
      // Nothing to remove when no result carries suggestions.
      if (!hasResultFromSuggestion(items))
      {
         return;
      }

      Set<String> poiIds = new HashSet<>();
      for (Result res : items)
      {
         if (!hasPlaceFromSearch(res))
         {
            continue;
         }
         // The implicit cast to PlaceSearchResponse still makes any other response type fail here.
         for (POI poi : res.getPlaceResponseWrapper().getResponse().getPois())
         {
            poiIds.add(poi.getId());
         }
      }
      if (CollectionUtils.isEmpty(poiIds))
      {
         return;
      }

      // Walk backwards so removing by index does not skip the next element.
      for (int i = items.size() - 1; i >= 0; i--)
      {
         List<Suggestion> suggestions = items.get(i).getSuggestions();
         if (CollectionUtils.isEmpty(suggestions))
         {
            continue;
         }
         // Suggestion lists are changed in place, so they must be mutable.
         for (int j = suggestions.size() - 1; j >= 0; j--)
         {
            Suggestion s = suggestions.get(j);
            if (s.getPlace() == null)
            {
               continue;

            }
            if (poiIds.contains(s.getPlace().getId()))
            {
               // remove it from suggestion result
               suggestions.remove(j);
            }
         }
         // if all suggestions were removed, remove this result as well
         if (CollectionUtils.isEmpty(suggestions))
         {
            // A result is removed only if it had suggestions and all of them matched POIs from
            // search results.
            items.remove(i);
         }
      }
   }

   private static boolean hasResultFromSuggestion(List<Result> items)
   {
      for (Result res : items)
      {
         if (CollectionUtils.isNotEmpty(res.getSuggestions()))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * removes duplicates among different tag's search results by PVIDs.
    * the PVIDs (including alternative PVIDs) of HERE hits are collected, and
    * non-HERE POIs and suggested places sharing any of them are removed.
    * <p>
    * HERE results are never removed here.
    *
    * @param updatedResults
    */
   protected static void dedupPoiByPvId(List<Result> updatedResults)
   {
      Set<String> sourcePVIds = new HashSet<>();
      for (Result updatedResult : updatedResults)
      {
         if (!hasPlaceFromSearch(updatedResult))
         {
            continue;
         }
         for (POI poi : updatedResult.getPlaceResponseWrapper().getResponse().getPois())
         {
            // only collect from HERE hits
            if (MatchType.HERE_CLOUD == poi.getMatchType())
            {
               if (CollectionUtils.isNotEmpty(poi.getPvIDs()))
               {
                  // The set holds both primary and alternative PVIDs of every HERE hit.
                  sourcePVIds.addAll(poi.getPvIDs());
               }
               if (CollectionUtils.isNotEmpty(poi.getAlternativePVIDs()))
               {
                  sourcePVIds.addAll(poi.getAlternativePVIDs());
               }
            }

         }
      }
      if (CollectionUtils.isEmpty(sourcePVIds))
      {
         return;
      }
      for (Result updatedResult : updatedResults)
      {
         if (hasPlaceFromSearch(updatedResult))
         {
            List<POI> pois = updatedResult.getPlaceResponseWrapper().getResponse().getPois();
            // Walk backwards so removing by index does not skip the next element.
            for (int i = pois.size() - 1; i >= 0; i--)
            {
               POI poi = pois.get(i);
               // only remove for non-HERE hits
               if (poi.getMatchType() != MatchType.HERE_CLOUD && hasDupPvId(sourcePVIds, poi))
               {
                  pois.remove(i);
               }
            }
         }

         if (CollectionUtils.isNotEmpty(updatedResult.getSuggestions()))
         {
            List<Suggestion> suggestions = updatedResult.getSuggestions();
            for (int i = suggestions.size() - 1; i >= 0; i--)
            {
               POI poi = suggestions.get(i).getPlace();
               // Suggested places are removed on any shared PVID, whatever their match type.
               if (poi != null && hasDupPvId(sourcePVIds, poi))
               {
                  suggestions.remove(i);
               }
            }
         }
      }

   }

   private static boolean hasDupPvId(Set<String> pvIds, POI poi)
   {
      // Primary and alternative PVIDs both count; one shared ID marks a duplicate.
      List<String> targetPvIds = getPvIds(poi);
      if (CollectionUtils.isNotEmpty(targetPvIds) && CollectionUtils.isNotEmpty(CollectionUtils.intersection(pvIds,
              targetPvIds)))
      {
         return true;
      }
      return false;
   }

   private static List<String> getPvIds(POI poi)
   {
      List<String> pvIds = new ArrayList<>();
      if (CollectionUtils.isNotEmpty(poi.getPvIDs()))
      {
         pvIds.addAll(poi.getPvIDs());
      }
      if (CollectionUtils.isNotEmpty(poi.getAlternativePVIDs()))
      {
         pvIds.addAll(poi.getAlternativePVIDs());
      }
      return pvIds;
   }

   private static boolean hasPlaceFromSearch(Result updatedResult)
   {
      return updatedResult.getPlaceResponseWrapper() != null
              && updatedResult.getPlaceResponseWrapper().getResponse() != null
              && updatedResult.getPlaceResponseWrapper().getResponse().getPois() != null;
   }

   private static void dedupAddressFromSuggestion(Result cur, List<Result> items)
   {
      if (CollectionUtils.isEmpty(cur.getSuggestions()))
      {
         return;
      }
      for (Result target : items)
      {
         // skip the result itself
         if (target == cur)
         {
            continue;
         }
         dedupEntityFromSuggestion(cur, target);
      }
   }

   private static void dedupEntityFromSuggestion(Result cur, Result target)
   {
      // Only targets with a tag candidate whose brand is empty and with at least one geocoded
      // address serve as a baseline.
      if (target.getTagCandidate() == null || !target.getTagCandidate().isBrandEmpty()
              || target.getGeoCodingRequestWrapper() == null
              || target.getGeoCodingRequestWrapper().getRequest() == null
              || target.getGeocoderResponseWrapper() == null
              || target.getGeocoderResponseWrapper().getResponse() == null
              || CollectionUtils.isEmpty(target.getGeocoderResponseWrapper().getResponse().getAddresses()))
      {
         return;
      }

      List<Suggestion> newSuggestions = new ArrayList<>();
      List<GeoCodedAddress> baseLine =
              new ArrayList<>(target.getGeocoderResponseWrapper().getResponse().getAddresses());
      for (Suggestion s : cur.getSuggestions())
      {
         GeoCodedAddress addr = s.getAddress();
         if (addr == null)
         {
            // Suggestions without an address are kept unchecked.
            newSuggestions.add(s);
            continue;
         }
         // The baseline grows by one address before each dedup call. orig is its size including
         // the new suggestion, so dedup must keep every entry for the suggestion to survive.
         // Example: 3 target addresses plus 1 suggestion gives orig 4. A result of 4 keeps the
         // suggestion; a result of 3 drops it.
         baseLine.add(addr);
         int orig = baseLine.size();
         List<GeoCodedAddress> cur_res = new ArrayList<>();
         try
         {
            cur_res = GeoCodingService.dedupSuggestionResults(target.getGeoCodingRequestWrapper().getRequest(), baseLine);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            // If dedup throws, this suggestion is not kept and its address stays in baseLine for
            // the next comparison.
            continue;
         }
         if (cur_res == null)
         {
            // A null dedup result counts as size 0, so the suggestion is dropped and the baseline
            // is reset to empty.
            cur_res = new ArrayList<>();
         }
         // keep the suggestion only if dedup removed nothing
         if (orig == cur_res.size())
         {
            newSuggestions.add(s);
         }
         // Later suggestions are compared against the dedup output, so they also collide with
         // earlier suggestions that were kept.
         baseLine = cur_res;
      }
      // This replaces cur's suggestion list with a new list instead of changing the old one.
      cur.setSuggestions(newSuggestions);
   }

   /**
    * remove salvage city and salvage locality addresses
    *
    * @param addressResp
    */
   private static void filterSalvageAdmins(ResponseWrapper<GeoCodingResponse> addressResp)
   {
      if (addressResp == null || addressResp.getResponse() == null
              || CollectionUtils.isEmpty(addressResp.getResponse().getAddresses()))
      {
         return;
      }
      List<GeoCodedAddress> addresses = addressResp.getResponse().getAddresses();
      // Walk backwards so removing by index does not skip the next element.
      for (int i = addresses.size() - 1; i >= 0; i--)
      {
         GeoCodedAddress address = addresses.get(i);
         // only keep those who are not salvage
         if (isSalvage(address))
         {
            addresses.remove(i);
         }
      }
   }

   private static boolean isSalvage(GeoCodedAddress addr)
   {
      if (addr == null || addr.getAddressType() == null)
      {
         // Addresses without a type are never treated as salvage.
         return false;
      }
      return addr.getAddressType() == AddressType.SALVAGE_CITY || addr.getAddressType() == AddressType.SALVAGE_LOCALITY;
   }

}
