/*
 * Turns a word-suggestion request into parsed state held in the context. doExecute logs the mode
 * in debug, records the request time-out, and flags which dictionary searchers exist. It then
 * fills geohash tiers and nearby cells from the anchor, an ordered language set from the locale
 * and language context, and the segmented query, either as one-box text or per tag for multi-box
 * input. parseLocale may write a generated language context back onto the request. parseLocation
 * queries the same searchers that checkDictIndexData tests.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.PoiDicSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.StreetDicSearcher;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.util.GeoHashSorter;
import com.fenvovel.onboard.search.wordsuggestion.util.QueryUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.TieredGeohash;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.Segmenter;
import com.fenvovel.onboard.search.wordsuggestion.wordsegmentation.SegmenterFactory;
import com.fenvovel.search.commons.util.LanguageCode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ArgumentParser extends
    SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {

  /**
   * parseLocation reads the anchor's coordinates without a null check, so requests must carry an
   * anchor point.
   */
  @Override
  protected void doExecute(RequestWrapper<WordSuggestionRequest> requestWrapper,
      ContextWrapper<WordSuggestionContext> contextWrapper,
      ResponseWrapper<WordSuggestionResponse> responseWrapper) throws SearchFlowException {
    WordSuggestionRequest request = requestWrapper.getRequest();
    WordSuggestionContext context = contextWrapper.getContext();

    logRequest(requestWrapper);

    STimer.info("word prediction time out", requestWrapper.getRequest().getTimeOut());

    checkDictIndexData(context);

    parseLocation(request, context);
    parseLocale(request, context);
    parseQuery(request, context);
  }

  /**
   * Only in debug; a missing mode is traced as the string "null" instead of being skipped.
   */
  private void logRequest(RequestWrapper<WordSuggestionRequest> requestWrapper) {
    if (requestWrapper.isDebug()) {
      WordSuggestionRequest request = requestWrapper.getRequest();
      if (null == request.getSearchMode()) {
        STimer.verbose("mode", "null");
      }
      else {
        STimer.verbose("mode", request.getSearchMode());
      }
    }
  }

  /**
   * Each flag is set only when the factory returns that searcher; nothing here clears a flag.
   */
  private void checkDictIndexData(WordSuggestionContext context) {
    if (SearcherFactory.getAdminDicSearcher() != null) {
      context.setHasAdminDictIndexData();
    }

    if (SearcherFactory.getPoiDicSearcher() != null) {
      context.setHasPoiDictIndexData();
    }

    if (SearcherFactory.getStreetDicSearcher() != null) {
      context.setHasStreetDictIndexData();
    }
  }

  /**
   * QueryUtils decides whether the query is tagged multi-box text, which TagQ then decodes into
   * tag-to-value pairs.
   */
  private void parseQuery(WordSuggestionRequest request, WordSuggestionContext context) {
    String query = request.getQuery();
    if (QueryUtils.isMultiBoxQuery(query)) {
      TagQ tagQuery = new TagQ();
      parseMultiBoxQuery(tagQuery.decode(query), context);
    }
    else {
      parseOneBoxQuery(query, context);
    }
  }

  /**
   * A null decode leaves every multi-box part unset. Each tag value has leading invalid characters
   * stripped before segmenting. BRAND goes to the place query, and only BRAND, ADMIN, STREET and
   * XSTREET are stored; other tags are segmented and dropped. Unlike the one-box path, no token
   * count is set.
   */
  private void parseMultiBoxQuery(TagQ tagQuery, WordSuggestionContext context) {
    if (null == tagQuery) {
      return;
    }

    Segmenter segmenter = SegmenterFactory.getDefaultSegmenter();

    Set<Tag> keySet = tagQuery.getTagValues().keySet();
    for (Tag tag : keySet) {
      Sentence sentence = segmenter.segment(QueryUtils.removeLeadingInvalidChars(tagQuery.getValue(tag)));
      switch (tag) {
      case BRAND:
        context.getMultiBoxQuery().setPlaceQuery(sentence);
        break;
      case ADMIN:
        context.getMultiBoxQuery().setAdminQuery(sentence);
        break;
      case STREET:
        context.getMultiBoxQuery().setStreetQuery(sentence);
        break;
      case XSTREET:
        context.getMultiBoxQuery().setXstreetQuery(sentence);
        break;

      default:
        break;
      }
    }

  }

  /**
   * Sets the token count from the segmented sentence, so it reflects the query after leading
   * invalid characters are removed.
   */
  private void parseOneBoxQuery(String query, WordSuggestionContext context) {
    String q = QueryUtils.removeLeadingInvalidChars(query);
    Segmenter segmenter = SegmenterFactory.getDefaultSegmenter();
    Sentence sentence = segmenter.segment(q);
    context.setOneBoxQuery(sentence);
    context.setTokenCount(sentence.getWordCount());
  }

  /**
   * For each available searcher, the tier uses that searcher's geohash length for one entity tag
   * and the matching configured radius.
   */
  private void parseLocation(WordSuggestionRequest request, WordSuggestionContext context) {
    GeoPoint anchor = request.getAnchorPoint();

    PoiDicSearcher poiSearcher = SearcherFactory.getPoiDicSearcher();
    if (poiSearcher != null) {
      int geohashLength = poiSearcher.getGeohashLengthForLocalEntity(Tag.BRAND);
      TieredGeohash poiTieredGeohash =
          new TieredGeohash(anchor, WordSuggestionConfig.getPoiRadius(), geohashLength);
      context.setPoiTieredGeohash(poiTieredGeohash);
    }

    StreetDicSearcher streetSearcher = SearcherFactory.getStreetDicSearcher();
    if (streetSearcher != null) {
      int geohashLength = streetSearcher.getGeohashLengthForLocalEntity(Tag.STREET);
      TieredGeohash streetGeohash =
          new TieredGeohash(anchor, WordSuggestionConfig.getAddressRadius(), geohashLength);
      context.setStreetTieredGeohash(streetGeohash);
    }

    AdminDicSearcher adminSearcher = SearcherFactory.getAdminDicSearcher();
    if (adminSearcher != null) {
      int geohashLength = adminSearcher.getGeohashLengthForLocalEntity(Tag.CITY);
      TieredGeohash adminGeohash =
          new TieredGeohash(anchor, WordSuggestionConfig.getAdminRadius(), geohashLength);
      context.setAdminTieredGeohash(adminGeohash);
    }

    // Takes the precision-4 cells around the anchor, sorts them relative to the anchor, and adds
    // them in sorted order.
    List<String> adjacentGeohashes =
        GeohashHelper.getAdjacentGeohashes(anchor.getLat(), anchor.getLon(), 4);
    GeoHashSorter sorter = new GeoHashSorter(request.getAnchorPoint());
    List<String> tmp = sorter.sort(adjacentGeohashes);
    for (String s : tmp) {
      context.addGeoHash(s);
    }
    // The country is set only when both the location context and its country are present.
    setCurrentCountry(request, context);

  }

  private void setCurrentCountry(WordSuggestionRequest request, WordSuggestionContext wsContext) {
    LocationContext locationContext = request.getLocationContext();
    if (locationContext != null) {
      ACCountry acCountry = locationContext.getAcCountry();
      if (null != acCountry) {
        wsContext.setCurrentCountry(acCountry);
      }
    }
  }

  /**
   * Lowercases with the ROOT locale so case variants collapse in the set; a null list would throw.
   */
  private void addLangauge(Set<String> set, List<String> languages) {
    for (String lan : languages) {
      String language = lan.toLowerCase(Locale.ROOT);
      set.add(language);
    }
  }

  /**
   * A missing language context is generated from anchor, locale and query and stored on the
   * request, so later readers see the same one. Order is the locale's ISO 639-2/B code, then
   * primary, transliterate and secondary languages; the LinkedHashSet keeps first-seen order and
   * drops repeats. Example: English locale "eng" with primary ["ENG","FRE"] gives eng, fre. A null
   * locale code is skipped and no locale language is set.
   */
  private void parseLocale(WordSuggestionRequest request, WordSuggestionContext context) {
    GeoPoint anchor = request.getAnchorPoint();
    Locale locale = request.getLocale();
    LanguageContext languageContext = request.getLanguageContext();

    if (null == languageContext) {
      languageContext =
          LanguageContextHelper.generateLanguageContext(Util.convertGeoPoint(anchor), locale,
              request.getQuery(), null);
      request.setLanguageContext(languageContext);
    }

    Set<String> set = new LinkedHashSet<String>();

    String localeLanguage = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
    if (null != localeLanguage) {
      localeLanguage = localeLanguage.toLowerCase(Locale.ROOT);
      context.setLocaleLanguage(localeLanguage);
      set.add(localeLanguage);
    }

    addLangauge(set, languageContext.getPrimaryLanguages());
    addLangauge(set, languageContext.getPrimaryTransliterateLanguages());
    addLangauge(set, languageContext.getSecondaryLanguages());

    for (String lan : set) {
      context.addLanguage(lan);
    }

  }
}
