/*
 * Tags the administrative parts of an autosuggest query (country, state, county, city, locality)
 * and passes the result on to later commands. doExecute lowercases the query, skips multibox and
 * short queries, then calls parseQueryWithoutAdmin. That method sends the query to an
 * OnboardAdminTagger, turns each tagged reading into a TaggedCandidates with its own GeoAdminArea
 * and leftover text, and copies the best-scoring reading's area and leftover text onto the context
 * and request. useUserLocAsCenter decides whether an area's center is replaced by the user's
 * coordinates, and in the TW region a second tagging pass over the context's original query stores
 * that query's leftover text too.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaggedCandidates;
import com.fenvovel.onboard.search.unifiedautosuggest.config.AutosuggestConfig;
import com.fenvovel.query.knowledge.address.AddressIdentifyRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.query.knowledge.address.AddressQueryResult;
import com.fenvovel.query.knowledge.address.AddressTag;
import com.fenvovel.query.knowledge.address.AddressType;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminTaggingCommand extends SearchFlowCommand< SuggestionRequest, SuggestionContext, SuggestionResponse > {





	private static final String fitlerStrRegEx = "[/]";
	private static final Pattern filterPattern = Pattern.compile( fitlerStrRegEx );


	@Override
	protected void doExecute( RequestWrapper< SuggestionRequest > requestWrapper, ContextWrapper< SuggestionContext > contextWrapper, ResponseWrapper< SuggestionResponse > responseWrapper ) throws
			SearchFlowException
	{
		SuggestionRequest request = requestWrapper.getRequest();
		SuggestionContext context = contextWrapper.getContext();
		// Locale.ROOT keeps the lowercasing independent of the server's default locale, so the
		// tagger sees the same text everywhere.
		String query = request.getQuery().toLowerCase( Locale.ROOT );

		// The comparison is inclusive: if the configured minimum were 2, a two-character query
		// would be skipped and only three or more characters get tagged.
		if ( context.isMultiboxRequest() || query.length() <= AutosuggestConfig.getMinTaggedQueryLength() )
		{
			return;
		}
		// The timer span covers both tagging passes and is closed by the pop at the end of the
		// method.
		STimer.push( "Admin Tag: Get query removing admin" );
		this.parseQueryWithoutAdmin( query, request, context );
		if ( Region.is( Region.TW ) )
		{
			// Runs after parseQueryWithoutAdmin and writes only originalQueryAfterRemovingTokens,
			// so it leaves the admin area chosen above untouched.
			this.getOriginalQueryAfterRemovingTokens( request, context );
		}
		STimer.pop();
	}

	/**
	 * Returns true when the tagged city and build-up area (given lowercased) are empty after
	 * standardizing or match the user's location-context city and locality. For example, a tagged
	 * city that standardizes to the same body as the user's city, with no tagged build-up, yields
	 * true.
	 */
	private boolean useUserLocAsCenter( SuggestionRequest request, String query, String buildupQuery )
	{

		String language = getLanguage( request );
		// Falls back to the location context's country only when the locale reports null.
		String country = request.getLocale().getCountry() != null ? request.getLocale().getCountry() : request.getLocationContext().getCountry();
		String stdAdminQuery = QueryUtil.getStdAdminBodyQuery( query, language, country );
		String stdAdminBuildupQuery = QueryUtil.getStdAdminBodyQuery( buildupQuery, language, country );
		String tagCityQuery = "";
		String tagBuildupQuery = "";
		if ( request.getLocationContext().getCity() != null )
		{
			tagCityQuery = QueryUtil.getStdAdminBodyQuery( request.getLocationContext().getCity().getBody().toLowerCase( Locale.ROOT ), language, country );
		}
		if ( request.getLocationContext().getLocality() != null )
		{
			tagBuildupQuery = QueryUtil.getStdAdminBodyQuery( request.getLocationContext().getLocality().getBody().toLowerCase( Locale.ROOT ), language, country );
		}

		// A missing city or locality in the location context leaves its compare value empty, so
		// any non-empty standardized tag then fails the match.
		if ( !StringUtils.isEmpty( stdAdminQuery ) && !stdAdminQuery.equals( tagCityQuery ) )
		{
			return false;
		}
		else if ( !StringUtils.isEmpty( stdAdminBuildupQuery ) && !stdAdminBuildupQuery.equals( tagBuildupQuery ) )
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private void parseQueryWithoutAdmin( String query, SuggestionRequest request, SuggestionContext context )
	{

		String queryWithoutAdmin = "";
		GeoAdminArea adminArea = null;
		AddressIdentifyResponse res = this.getAdminIdentifyResponse( query, request );

		// Starts at the negative of the smallest positive double, so a result scoring exactly 0.0
		// can still be chosen.
		Double maxAdminTagScore = -Double.MIN_VALUE;
		String country = request.getLocale().getCountry() != null ? request.getLocale().getCountry() : request.getLocationContext().getCountry();
		List< AddressTag > adminTags = new ArrayList();
		List< TaggedCandidates > taggedCandidatesList = new ArrayList();
		List< AddressQueryResult > results = res.getResults();
		if ( results.size() > 0 )
		{

			Iterator resultIterator = results.iterator();

			//get tagged cadidates
			while ( resultIterator.hasNext() )
			{
				AddressQueryResult result = ( AddressQueryResult )resultIterator.next();
				TaggedCandidates taggedCandidates = new TaggedCandidates();
				// Only a result that beats the best score so far can become adminTags; an equal
				// score keeps the earlier result.
				if ( result.getScore() > maxAdminTagScore )
				{
					int k = 0;
					List< AddressTag > resultTags = result.getResult();
					Iterator i = resultTags.iterator();

					while ( i.hasNext() )
					{
						AddressTag tag = ( AddressTag )i.next();
						if ( tag.getType() != AddressType.COUNTRY )
						{
							++k;
						}
					}
					// && binds tighter than ||: with two or more results a reading needs at least
					// two non-country tags (for example city plus unknown), while a single result
					// is taken whatever its tags.
					if ( k >= 2 && results.size() >= 2 || results.size() == 1 )
					{
						adminTags = resultTags;
						maxAdminTagScore = result.getScore();
					}
				}
				// Skips readings made of one UNKNOWN tag alone, meaning nothing in the query was
				// recognised as an admin area.
				if ( result.getResult().size() != 1 || result.getResult().get( 0 ).getType() != AddressType.UNKNOWN )
				{
					taggedCandidates.setTaggedRes( result.getResult() );
					taggedCandidates.setWeakCandidates( result.getTaggingStatus().isWeakCandidate() );
					taggedCandidatesList.add( taggedCandidates );
				}
			}

			Iterator i = taggedCandidatesList.iterator();

			//construct geoadminarea
			while ( i.hasNext() )
			{
				TaggedCandidates taggedCandidates = ( TaggedCandidates )i.next();
				List< AddressTag > tags = taggedCandidates.getTaggedRes();

				// If no reading was chosen above, the candidates are still listed but get neither
				// an admin area nor a candidate query.
				if ( CollectionUtils.isNotEmpty( adminTags ) )
				{
					String tagCountry = "";
					String state = "";
					String county = "";
					String city = "";
					String locality = "";
					// These values are reset for each candidate so nothing carries over from the
					// previous one.
					queryWithoutAdmin = "";
					adminArea = null;
					AddressTag tempTag = null;
					Iterator tagIterator = tags.iterator();

					while ( tagIterator.hasNext() )
					{
						tempTag = ( AddressTag )tagIterator.next();
						// When a type appears more than once, the last tag of that type wins. A
						// country tag with a blank value falls back to its normalized value.
						if ( tempTag.getType() == AddressType.COUNTRY )
						{
							if ( StringUtils.isNotBlank( tempTag.getValue() ) )
							{
								tagCountry = tempTag.getValue();
							}
							else
							{
								tagCountry = tempTag.getNormalizedValue();
							}
						}
						else if ( tempTag.getType() == AddressType.STATE )
						{
							state = tempTag.getValue();
						}
						else if ( tempTag.getType() == AddressType.COUNTY )
						{
							county = tempTag.getValue();
						}
						else if ( tempTag.getType() == AddressType.CITY )
						{
							city = tempTag.getValue();
						}
						else if ( tempTag.getType() == AddressType.LOCALITY )
						{
							locality = tempTag.getValue();
						}
						else if ( tempTag.getType() == AddressType.UNKNOWN )
						{
							queryWithoutAdmin = tempTag.getValue();
						}
					}
					// In CN with English, the locality is replaced by its standardized body before
					// the area is built.
					if ( Region.is( Region.CN ) && ACLanguage.parse( getLanguage( request ) ).equals( ACLanguage.ENGLISH ) && StringUtils.isNotBlank( locality ) )
					{
						locality = QueryUtil.getStdAdminBodyQuery( locality, getLanguage( request ), country );
					}
					// The area is built only if at least one admin field is non-blank, so a
					// reading with only unknown text keeps a null area.
					if ( StringUtils.isNotBlank( state ) || StringUtils.isNotBlank( county ) || StringUtils.isNotBlank( city ) || StringUtils.isNotBlank( locality ) || StringUtils
							.isNotBlank( tagCountry ) )
					{
						adminArea = new GeoAdminArea( tagCountry, state, county, city, locality, ( String )null, request.getLocale(), request.getUserLat(), request.getUserLon() );
					}
					taggedCandidates.setAdminArea( adminArea );
					// When the tagged area matches where the user is, the user's coordinates
					// replace the area's center.
					if ( adminArea != null && this.useUserLocAsCenter( request, taggedCandidates.getAdminArea().getCity().toLowerCase( Locale.ROOT ), taggedCandidates.getAdminArea().getBuildUp()
							.toLowerCase( Locale.ROOT ) ) )
					{
						taggedCandidates.getAdminArea().updateCenterLatitude( request.getUserLat() );
						taggedCandidates.getAdminArea().updateCenterLongitude( request.getUserLon() );
					}
					// This is a reference comparison, so only the candidate holding the very tag
					// list chosen as adminTags is marked premium and written to the context and
					// request.
					if ( tags == adminTags )
					{
						taggedCandidates.setPreimum( true );
						context.setAdminArea( adminArea );
						if ( adminArea != null && this.useUserLocAsCenter( request, context.getAdminArea().getCity().toLowerCase( Locale.ROOT ), context.getAdminArea().getBuildUp()
								.toLowerCase( Locale.ROOT ) ) )
						{
							context.getAdminArea().updateCenterLatitude( request.getUserLat() );
							context.getAdminArea().updateCenterLongitude( request.getUserLon() );
						}
						context.setQueryAfterRemoveAdmin( queryWithoutAdmin );
						request.setQueryWithoutAdmin( queryWithoutAdmin );
					}
					taggedCandidates.setCandidateQuery( queryWithoutAdmin );
				}
			}
			// The list is stored only when the tagger returned results; the empty branch below
			// leaves it unset.
			context.setTaggedCandidatesList( taggedCandidatesList );
		}
		else
		{

			// No tagger results turn off brand, address and cross-street search for this request.
			context.setBrandSearch( false );
			context.setAddressSearch( false );
			context.setIsCrossStreetQuery( false );
		}
	}

	private AddressIdentifyResponse getAdminIdentifyResponse( String queryWithoutAdmin, SuggestionRequest request )
	{

		// The query is passed with the user's coordinates and location context, and the language
		// is taken from the request locale.
		AddressIdentifyRequest identifyRequest = new AddressIdentifyRequest( queryWithoutAdmin, ( String )null, request.getUserLat(), request.getUserLon(), request.getLocationContext() );
		OnboardAdminTagger tagger = new OnboardAdminTagger();
		identifyRequest.setLanguage( request.getLocale().getLanguage() );
		return tagger.identify( identifyRequest );
	}

	private static String getLanguage( SuggestionRequest request )
	{

		// Uses the locale language when it is non-empty, otherwise the first primary language;
		// this assumes that list has at least one entry.
		return StringUtils.isNotEmpty( request.getLocale().getLanguage() ) ? request.getLocale().getLanguage() : request.getLanguageContext().getPrimaryLanguages().get( 0 );
	}

	/**
	 * Reports whether the query contains a slash, using the precompiled filterPattern.
	 */
	private static boolean includeFilterStr( String query ) throws PatternSyntaxException
	{

		Matcher matcher = filterPattern.matcher( query );
		return matcher.find();
	}

	private void getOriginalQueryAfterRemovingTokens( SuggestionRequest request, SuggestionContext context )
	{
		String queryAfterRemovingTokens = "";
		// Tags the context's original query as given, without the lowercasing doExecute applies to
		// the main query.
		AddressIdentifyResponse res = this.getAdminIdentifyResponse( context.getOriginalQuery(), request );
		Double maxAdminTagScore = -Double.MIN_VALUE;
		List< AddressTag > adminTags = new ArrayList<>();
		List< AddressQueryResult > results = res.getResults();
		int k;
		if ( results.size() > 0 )
		{
			Iterator resultIterator = results.iterator();

			while ( resultIterator.hasNext() )
			{
				AddressQueryResult result = ( AddressQueryResult )resultIterator.next();
				if ( result.getScore() > maxAdminTagScore.doubleValue() )
				{
					k = 0;

					List< AddressTag > resultTags = result.getResult();
					for ( AddressTag tag : resultTags )
					{
						if ( tag.getType() != AddressType.COUNTRY )
						{
							++k;
						}
					}
					// Stricter than parseQueryWithoutAdmin: a reading needs two non-country tags
					// even when it is the only result.
					if ( k >= 2 )
					{
						adminTags = resultTags;
						maxAdminTagScore = result.getScore();
					}
				}
			}
			if ( CollectionUtils.isNotEmpty( adminTags ) )
			{
				for ( AddressTag tag : adminTags )
				{
					// If several UNKNOWN tags exist, the last one's value is kept.
					if ( tag.getType() == AddressType.UNKNOWN )
					{
						queryAfterRemovingTokens = tag.getValue();
					}
				}
			}
			// Stays the empty string when no reading qualified or the chosen one had no UNKNOWN
			// tag.
			context.setOriginalQueryAfterRemovingTokens( queryAfterRemovingTokens );
		}
		else
		{

			context.setBrandSearch( false );
			context.setAddressSearch( false );
			context.setIsCrossStreetQuery( false );
		}
	}
}
