/*
 * Rewrites semicolon-separated RF and AP records into shorter semicolon-joined lines of chosen
 * fields, split with the shared TXD splitter. Road names come from NAME_PATTERN matches, and each
 * admin half is kept only if it has an A0 code and an A1 code equal to the state code.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.onboard.index.address.splitter.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Converter {

	private static Matcher lMatcher = Pattern.compile("(A8|PA|PB|PC)=(\\d+)").matcher("");
	private static Matcher icMatcher = Pattern.compile("A0=(\\d+)").matcher("");
	public final static Pattern NAME_PATTERN = Pattern.compile("%(AN|&R|TN)=[^%|]+%LanCode=[^%|]+");
	/**
	 * RF records with at most 25 fields are used as split, without joining backslash-escaped
	 * separators.
	 */
	private static final int RECORDLENGTH = 25;
	public static Matcher stateMatcher =Pattern.compile("A1=(\\d+)",Pattern.CASE_INSENSITIVE |Pattern.MULTILINE).matcher("");
	
	/**
	 * Records starting with neither RF nor AP come back unchanged.
	 */
	public static String txdConvertToSelf(String string, String stateCode) {
		if(string.startsWith("RF")) {
			return rfConvert(string, stateCode);
		}
		else if(string.startsWith("AP")){
			return apConvert(string,stateCode);
		}else{
			return string;
		}
	}

	/**
	 * Output order is record id, segment id, road name, field 10, admin, the two direction
	 * characters, then field 6; index 22 is read, so the record needs at least 23 fields.
	 */
	private static String rfConvert(String record, String stateCode) {
		List<String> vals = new ArrayList<String>();
		String[] buf = Splitter.getTXDSplitter().split(record,RECORDLENGTH);

		// extract stuff
		String recordId = buf[1];
		String segmentId = buf[2];
		String roadName = getRoadName(buf);
		String tia = buf[10];
		String admin = adminConvert(buf[22], stateCode);
		String fromPos = directionConvert(buf[4]);
		String toPos = directionConvert(buf[5]);
		String fromAdr = buf[6];

		// return
		vals.add(recordId);
		vals.add(segmentId);
		vals.add(roadName);
		vals.add(tia);
		vals.add(admin);
		vals.add(fromPos);
		vals.add(toPos);
		vals.add(fromAdr);
		return org.apache.commons.lang.StringUtils.join(vals, ";");
	}
	
	private static String apConvert(String record, String stateCode) {
		List<String> vals = new ArrayList<String>();
		// Records with at most 18 fields skip escape joining; index 12 is read, so at least 13
		// fields are needed.
		String[] buf = Splitter.getTXDSplitter().split(record, 18);

		// extract stuff
		String recordId = buf[1];
		String segmentId = buf[2];
		// The empty name still takes a position, giving output like "id;seg;;tia;admin".
		String roadName = "";
		String tia = buf[5];
		String admin = adminConvert(buf[12], stateCode);

		// return
		vals.add(recordId);
		vals.add(segmentId);
		vals.add(roadName);
		vals.add(tia);
		vals.add(admin);
		return org.apache.commons.lang.StringUtils.join(vals, ";");
	}	
	
	private static String getPTRoadName(String recordStr){
		Matcher m = NAME_PATTERN.matcher(recordStr);
		StringBuilder sb = new StringBuilder();
		while(m.find()) {
			String name = m.group(0);
			if (!sb.toString().contains(name))
				sb.append("|").append(name);
		}	
		return sb.toString();
	}
	
	/**
	 * Starts from field 9 and appends each name match from field 21 after a "|", skipping any
	 * match whose text already occurs in the result; field 9 "X" with field 21
	 * "%AN=Main%LanCode=L1%AN=Main%LanCode=L1" gives "X|%AN=Main%LanCode=L1".
	 */
	private static String getRoadName(String[] buf) {
	
		Matcher m = NAME_PATTERN.matcher(buf[21]);
		StringBuilder sb = new StringBuilder();
		String oneXS = buf[9];
		sb.append(oneXS);
		while(m.find()) {
			String name = m.group(0);
			if (!sb.toString().contains(name))
				sb.append("|").append(name);
		}	
		return sb.toString();
	}

	/**
	 * Keeps the first character of a non-blank value; a null or blank value becomes "3".
	 */
	private static String directionConvert(String string) {
		if(StringUtils.isNotBlank(string)){
			return String.valueOf(string.charAt(0));
		}
		return "3";
	}

	/**
	 * Needs at least two "|" parts, or reading index 1 throws; halves equal ignoring case are
	 * filtered once, otherwise each is filtered and rejoined, so the result can be "|" or have one
	 * side empty.
	 */
	private static String adminConvert(String admin, String stateCode) {
		String[] buf = Splitter.getAdminSplitter().split(admin);
		// admin split
		String firstHalf = buf[0];
		String secondHalf = buf[1];
		if (firstHalf.equalsIgnoreCase(secondHalf)) {
			return filterAdmin(firstHalf, stateCode);
		} else {
			return (filterAdmin(firstHalf,stateCode) + Splitter.getAdminSplitter().getSeparator() + filterAdmin(secondHalf,stateCode));
		}
	}

	/**
	 * Keeps the admin string only if it has an A0 code and its A1 code equals the state code.
	 */
	private static String filterAdmin(String string, String stateCode) {
		icMatcher.reset(string);
		if(!icMatcher.find()){
			return "";
		}
		stateMatcher.reset(string);
		if(stateMatcher.find()&&stateCode.equals(stateMatcher.group(1))){
			return string;
		}else{
			return "";
		}
	}



}
