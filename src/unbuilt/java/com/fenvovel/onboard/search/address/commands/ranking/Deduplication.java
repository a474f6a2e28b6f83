/*
 * Builds a new candidate list that keeps one entry per street, walking the response's addresses in
 * order and testing each one against the entries already kept with AddressCommandUtil.sameStreet.
 * When a match is found, the search type (STREET, XSTREET, ZIP), the CN region and the intent
 * decide whether the incoming address replaces the kept one. Door-range requests merge the door
 * ranges of both entries. Private helpers rank candidates by door parity and distance to the
 * requested door, by official street-name matches, by street-body similarity and by postal-code
 * score. The new list replaces the response's addresses at the end.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.commons.utils.NumberUtil;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.commands.AddressCommandUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

/**
 * Deduplication : Dedup the candidates list base on zip/doorcode/specialCase
 *
 */
public class Deduplication extends
		SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
	
	/**
	 * Lucene's LevensteinDistance returns a similarity from 0 to 1, with 1 for identical strings,
	 * so a higher value means a closer match.
	 */
	private static final StringDistance SD = new LevensteinDistance();
	/**
	 * Two same-street cross-street results whose GeoUtil distance is below this value count as one
	 * point.
	 */
	private static final float CROSS_POINT_DISTANCE = 20;
	private static final double CITY_DISTANCE = 40000;
	// separators of a door number range
	private static char[] doorRangeConjunction = { '~', '-' };

	@Override
	protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> context, ResponseWrapper<GeoCodingResponse> responseWrapper) {
		// With fewer than two addresses there is nothing to compare.
		return responseWrapper.getResponse() == null || responseWrapper.getResponse().getAddresses() == null
				|| responseWrapper.getResponse().getAddresses().size() < 2;
	}

	@Override
	protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> context, ResponseWrapper<GeoCodingResponse> responseWrapper)
			throws SearchFlowException {
		GeoCodingResponse response = responseWrapper.getResponse();
		// Holds the entries that survive; each incoming address either joins it or is compared
		// against it.
		List<GeoCodedAddress> addresses = new ArrayList<GeoCodedAddress>();

		Iterator<GeoCodedAddress> iter = response.getAddresses().iterator();
		while (iter.hasNext()) {
			GeoCodedAddress e = iter.next();
			boolean match = false;
			// The bound is read once, and the loop breaks at the first match, so entries appended
			// during this pass are never revisited.
			int size = addresses.size();
			for (int i = 0; i < size; i++) {
				GeoCodedAddress e1 = addresses.get(i);
				// Only the first kept entry on the same street is considered for each incoming
				// address.
				if (AddressCommandUtil.sameStreet(e1, e, requestWrapper.getRequest())) {
					// For DOORRANGE intent, the duplicate's door ranges are merged into the kept
					// entry and sorted, and both entries carry the merged list, so no range is lost
					// whichever entry survives.
					if (Intent.DOORRANGE == requestWrapper.getRequest().getIntent()
							&& null != e.getDoorRanges()) {
						if (null == e1.getDoorRanges()) {
							e1.setDoorRanges(e.getDoorRanges());
						} else {
							e1.getDoorRanges().addAll(e.getDoorRanges());
						}
						Collections.sort(e1.getDoorRanges());
						e.setDoorRanges(e1.getDoorRanges());
					}
					// Replacing with remove(i) then add(e) moves the winner to the end of the kept
					// list instead of keeping position i.
					if (GeoCodingRequest.SearchType.STREET == requestWrapper.getRequest().getType()) {
						if (Region.is(Region.CN)) {
							//CN case: door is the main factor, then street name match
							if (isBetterDoorResult(e1, e, requestWrapper.getRequest().getStdAddress().getDoor())) {
								//the door is better
								addresses.remove(i);
								// In CN, door quality decides first, and the name match is
								// consulted only when the door gives no preference and the intent
								// is not CITY.
								addresses.add(e);
							} else if (requestWrapper.getRequest().getIntent() != Intent.CITY 
									      && isBetterNameMatch(e1, e, requestWrapper.getRequest().getStdAddress())) {
								//the street name is more match
								addresses.remove(i);
								addresses.add(e);
							}
						} else {
							// Outside CN, a better door or a strictly closer door-less street
							// result replaces the kept entry.
							if (isBetterDoorResult(e1, e, requestWrapper.getRequest().getStdAddress().getDoor()) 
									|| isCloserStreetResult(e1, e)) {
								addresses.remove(i);
								addresses.add(e);
							}
						}
					}		
					
					if (GeoCodingRequest.SearchType.XSTREET == requestWrapper.getRequest().getType() 
							&& Region.is(Region.CN) && requestWrapper.getRequest().getIntent() != Intent.CITY   
							       && isBetterNameMatch(e1, e, requestWrapper.getRequest().getStdAddress())) {
						addresses.remove(i);
						// Here the winner takes the kept entry's position i.
						addresses.add(i, e);
					}
					
					// The incoming cross street is appended unless a kept same-street entry lies
					// within CROSS_POINT_DISTANCE, so distinct crossings of one street stay as
					// separate results.
					if (GeoCodingRequest.SearchType.XSTREET == requestWrapper.getRequest().getType()) {
						//Dedup cross streets which are the same or have just little distance
						boolean add = true;
						for (GeoCodedAddress saved : addresses) {
							if (AddressCommandUtil.sameStreet(saved, e, requestWrapper.getRequest())) {
								if (GeoUtil.getDistance(saved.getLocation().getLatitude(),
										saved.getLocation().getLongitude(), e.getLocation().getLatitude(),
										e.getLocation().getLongitude()) < CROSS_POINT_DISTANCE) {
									add = false;
									break;
								}
							}
						}
						if (add) {
							addresses.add(e);
						}
					}
					
					// When the types differ, the longer type string wins in place; for example, a
					// 6-character type replaces a kept 4-character one.
					if (GeoCodingRequest.SearchType.ZIP == requestWrapper.getRequest().getType()) {
						String type = e.getRichAddress().getType();
						String type1 = e1.getRichAddress().getType();
						if (!type.equalsIgnoreCase(type1) 
								&& type.length() > type1.length()) {
							addresses.remove(i);
							addresses.add(i, e);
						}
					}
					
					// Setting the match flag makes the iterator below drop the incoming address
					// from the source list.
					match = true;
					break;
				}
			}

			if (!match) {
				addresses.add(e);
			} else {
				// Removes the address from the response's original list through the iterator,
				// which is valid during iteration.
				iter.remove();
			}
		}
		responseWrapper.getResponse().setAddresses(addresses);
	}

	/**
	 * Street name match more between address
	 */
	private boolean isBetterNameMatch(GeoCodedAddress e1, GeoCodedAddress e, StdAddress stdAdd) {
		// Returns true when e should replace e1. If both match an official name, the door decides;
		// if neither does, the body similarity decides; in a mixed case, the one that matches
		// wins.
		boolean isNameMatch1 = isMatchON(e1);
		boolean isNameMatch = isMatchON(e);
		if (isNameMatch && isNameMatch1) {
			//then compare door
			if (isBetterDoorResult(e, e1, stdAdd.getDoor())) {
				return false;
			} else {
				// Ties fall back to ids to keep the choice deterministic, and e wins only when
				// e1's id compares greater.
				return e1.getId().compareTo(e.getId()) > 0;
			}
			
		} else if (!isNameMatch && !isNameMatch1) {
			//check body distance
			float distance1 = getBodyOutMatchDistance(e1);
			// A higher similarity for e means its street body is closer to an official name, so e
			// wins.
			float distance = getBodyOutMatchDistance(e);
			if (distance1 != distance) {
				if (distance > distance1) {
					return true;
				} else {
					return false;
				}
			} else {
				return e1.getId().compareTo(e.getId()) > 0;
			}
			
		} else {
			//name match is better
			if (isNameMatch) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean isMatchON(GeoCodedAddress e) {
		// True when the street's original name equals, ignoring case, one of the rich street's
		// official names, and, if a rich cross street exists, the cross street's original name
		// also equals one of its official names.
		String sourStName = e.getAddress().getStreet().getOriginalName();
		
		for (RichName otherName : e.getRichAddress().getStreet().getOfficialNames()) {
			if (otherName.getName().equalsIgnoreCase(sourStName)) {
				if (null != e.getRichAddress().getXstreet()) {
					List<RichName> xStreetOtherNames = e.getRichAddress().getXstreet().getOfficialNames();
					String xStreetSourceName = e.getAddress().getXstreet().getOriginalName();
					for (RichName xotherName : xStreetOtherNames) {
						if (xotherName.getName().equalsIgnoreCase(xStreetSourceName)) {
							return true;
						}
					}
					// Only the first matching street name is tried, so a cross-street miss returns
					// false at once.
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private float getBodyOutMatchDistance(GeoCodedAddress e) {
		//Get source street
		Street sourceSt = e.getAddress().getStreet();
		// Stays 0 when there are no official names.
		float dis = 0;
		for (RichName otherName : e.getRichAddress().getStreet().getOfficialNames()) {
			ACLanguage lang = ACLanguage.parse(otherName.getLanguage());
			// Each official name is standardized through the China cache for its own language
			// before its body is compared with the source body.
			Street otherStd = StdCacheManager.getRegionCache(ACCountry.CHINA, lang).getStdStreet(otherName.getName());
			float distance = SD.getDistance(sourceSt.getBody(), otherStd.getBody());
			if (distance > dis) {
				dis = distance;
			}
		}
		return dis;
	}

	/**
	 * Calculate if the addr2 is a better door result than addr1
	 */
	private boolean isBetterDoorResult(GeoCodedAddress addr1, GeoCodedAddress addr2, Door requestStdDoor) {
		//Check door
		String doorSource1 = addr1.getAddress().getDoor() == null ? null : addr1.getAddress().getDoor()
				.getOriginalName();
		String doorSource2 = addr2.getAddress().getDoor() == null ? null : addr2.getAddress().getDoor()
				.getOriginalName();
		String doorBody1 = addr1.getAddress().getDoor() == null ? null : addr1.getAddress().getDoor()
				.getBody();
		String doorBody2 = addr2.getAddress().getDoor() == null ? null : addr2.getAddress().getDoor()
				.getBody();
		
		// Without a requested door, door quality never prefers addr2.
		if (requestStdDoor == null) {
			return false;
		}
		
		// A missing door always loses to a present one, and two missing doors give false.
		if (null == doorSource1 ) {
			return null != doorSource2 ;
		} 
		
		if (null == doorSource2) {
			return false;
		} 
		
		// This branch handles a request door holding two numbers joined by a range separator when
		// neither candidate door is itself a range. For example, with request 4-6 and doors 5
		// (addr1) and 6 (addr2), isBetterDoor returns true against both 4 and 6, provided addr1's
		// parity is not M, so addr2 wins.
		if (requestStdDoor.getOriginalName().matches(".*[0-9]+.*[~|-].*[0-9]+.*") 
				&& !StringUtils.containsAny(addr1.getAddress().getDoor().getOriginalName(), doorRangeConjunction) 
				&& !StringUtils.containsAny(addr2.getAddress().getDoor().getOriginalName(), doorRangeConjunction)) {
			//e.g.door from request is 1 4-6A
			// 1. check if e1 e have same parity with request, yes for both: distance
			//									                   no for e1: compare distance if parity for e2 is not null
			//									                   no for e2: compare distance if parity for e1 is not null
			// 2. if there are more than one parity, then just check if the parity in range
			int doorInt1 = NumberUtils.toInt(addr1.getAddress().getDoor().getBody());
			int doorInt2 = NumberUtils.toInt(addr2.getAddress().getDoor().getBody());
			
			String reqDoorString1 = NumberUtil.extractFirstNumber(requestStdDoor.getOriginalName());
			// The second requested number is found by removing the first occurrence of the first
			// number from the text, then extracting again.
			String reqDoorString2 = NumberUtil.extractFirstNumber(requestStdDoor.getOriginalName().replaceFirst(reqDoorString1, ""));
			int reqDoor1 = NumberUtils.toInt(reqDoorString1);
			int reqDoor2 = NumberUtils.toInt(reqDoorString2);
			int distance1 = 0;
			boolean isValid1 = isBetterDoor(addr1, addr2, reqDoor1);
			if (isValid1) {
				distance1 = Math.abs(reqDoor1 - doorInt2);
			} else {
				distance1 = Math.abs(reqDoor1 - doorInt1);
			}
			
			int distance2 = 0;
			boolean isValid2 = isBetterDoor(addr1, addr2, reqDoor2);
			if (isValid2) {
				distance2 = Math.abs(reqDoor2 - doorInt2);
			} else {
				distance2 = Math.abs(reqDoor2 - doorInt1);
			}
			
			if (isValid1 && isValid2) {
				//both valid, addr2 is better
				return true;
			}
			
			// When only one bound favours addr2, the distances to the two bounds decide.
			if (isValid1 || isValid2) {
				//one is valid, check range
				if (isValid1) {
					return distance1 < distance2;
				}
				
				if (isValid2) {
					return distance2 < distance1;
				}
			}
			return false;
		}
		
		// For identical door text, addr2 wins only if its source is the address-point data source
		// and addr1's source differs.
		if (doorSource1.equalsIgnoreCase(doorSource2)) {
			//same result prefer add point 
			return addr2.getSource().equalsIgnoreCase(AddressDataSource.HERE_ADDRESS_POINT.name()) 
					&& !StringUtils.equalsIgnoreCase(addr2.getSource(), addr1.getSource());
		} else {
			DoorNumberPattern reqmodifier = requestStdDoor.getMatchedDoorNumber() == null ? null : requestStdDoor
					.getMatchedDoorNumber().getPattern();
			DoorNumberPattern modifier1 = addr1.getAddress().getDoor().getMatchedDoorNumber() == null ? null : addr1
					.getAddress().getDoor().getMatchedDoorNumber().getPattern();
			DoorNumberPattern modifier2 = addr2.getAddress().getDoor().getMatchedDoorNumber() == null ? null : addr2
					.getAddress().getDoor().getMatchedDoorNumber().getPattern();

			// For equal bodies, the candidate whose door pattern is the same instance as the
			// request's wins, with addr2 checked first.
			if (doorBody1.equalsIgnoreCase(doorBody2)) {
				if (modifier2 == reqmodifier) {
					return true;
				} else if (modifier1 == reqmodifier) {
					return false;
				} else {
					//same result prefer add point 
					return addr2.getSource().equalsIgnoreCase(AddressDataSource.HERE_ADDRESS_POINT.name()) 
							&& !StringUtils.equalsIgnoreCase(addr2.getSource(), addr1.getSource());
				}
			} else {
				// For different bodies, the numeric comparison uses the request body parsed by
				// NumberUtils.toInt, which yields 0 for non-numeric text.
				return isBetterDoor(addr1, addr2, NumberUtils.toInt(requestStdDoor.getBody()));
			}
		}
	}
	
	/**
	 * check if the addr2 is better than addr1
	 */
	private boolean isBetterDoor(GeoCodedAddress addr1, GeoCodedAddress addr2, int requestDoor) {
		// Returns true when addr2 is closer to the request door. For example, with request 10,
		// door 7 (addr1) and door 12 (addr2): 7 has the wrong parity and 12 the right one, so
		// addr2 wins whatever the distance. With doors 8 and 12, both are 2 away, so the tie keeps
		// addr1.
		int doorInt1 = NumberUtils.toInt(addr1.getAddress().getDoor().getBody());
		int doorInt2 = NumberUtils.toInt(addr2.getAddress().getDoor().getBody());
		int reqParity = requestDoor % 2;
		if ((doorInt1 % 2) == reqParity) {
			// An addr2 parity of M counts as matching the requested parity.
			if ((doorInt2 % 2 == reqParity) || addr2.getDoorParity() == Parity.M) {
				//then compare door distance and admin info
				if (Math.abs(doorInt2 - requestDoor) < Math.abs(doorInt1 - requestDoor)) {
					return isBetterAdminInfo(addr1, addr2);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			// If addr1 has parity M, addr2 gets no automatic win and falls through to the distance
			// check.
			if ((doorInt2 % 2 == reqParity) && addr1.getDoorParity() != Parity.M) {
				//prefer reqParity whatever distance
				return true;
			} else {
				//then compare door distance and admin info
				if (Math.abs(doorInt2 - requestDoor) < Math.abs(doorInt1 - requestDoor)) {
					return isBetterAdminInfo(addr1, addr2);
				} else {
					return false;
				}
			}
		} 
	}
	
	/**
	 * Check if the addr2 is a closer street result than addr1
	 */
	private boolean isCloserStreetResult(GeoCodedAddress addr1, GeoCodedAddress addr2) {
		// Applies only when neither address has a door or a cross street, and addr2 must be
		// strictly closer and not worse on postal code.
		if (null == addr1.getAddress().getDoor()&& null == addr2.getAddress().getDoor() 
			&& null == addr1.getAddress().getXstreet() && null == addr2.getAddress().getXstreet()) {
			//closer distance with no worse postal code match
			if (addr1.getDistance() > addr2.getDistance() 
					&& isBetterAdminInfo(addr1, addr2)) {
				return true;
			}
		} 
		
		return false;
	}
	
	private boolean isBetterAdminInfo(GeoCodedAddress addr1, GeoCodedAddress addr2) {
		// addr2 is rejected only when both addresses have postal codes and addr1's postal-code
		// score is above 0.99 and higher than addr2's. A missing score counts as 0, and a missing
		// postal code on either side gives true.
		if (null != addr1.getAddress().getPostalcode() && null != addr2.getAddress().getPostalcode()) {
			Score postCodeScore1 = addr1.getScore().getItemScore(AddressAttribute.POSTAL_CODE);
			Score postCodeScore2 = addr2.getScore().getItemScore(AddressAttribute.POSTAL_CODE);
			float pos1 = postCodeScore1 == null ? 0 : postCodeScore1.getFloatScore();
			float pos2 = postCodeScore2 == null ? 0 : postCodeScore2.getFloatScore();
			if (pos1 > 0.99 
					&& pos1 > pos2) {
				return false;
			}
		} 
		return true;
	}

}
