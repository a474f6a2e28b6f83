package com.fenvovel.onboard.index.address.street;

import com.fenvovel.onboard.index.address.datatype.Side;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoadName {

	/**
	 * %1Tag=Name%T%LCode=english:english AN+=Autobahn%AT=DE%LanCode=german%END%
	 * The matching rule is as following: 1. one and only one English name
	 * followed by a language tag (encoded by LanCode) 2. %END% means the end of
	 * road name 3. The anomalous characters of road name are "%" and "|", which
	 * is the field separator of osm data
	 */
	private static Pattern namePattern = Pattern
			.compile("%(ON|AN|&R|TN)([+-]?)=([^;%|=]+)%LanCode=([^%]+)");
	/**
	 * One Matcher shared by all instances, so parse must not run concurrently.
	 */
	public final static Matcher nameMatcher = namePattern.matcher("");

	private String name = null;
	private Side side = Side.Default;

	/**
	 * Parse the road name in lab, which is like
	 * 1Tag=Name%T%LCode=english:english%ON=111%AN=222%&R=333%AN+=444%AT=E%TN=SD%LanCode=german%END%
	 * $1 $2 $3 $4
	 * 
	 * @param roadString
	 * @return
	 */
	public boolean parse(String roadString) {
		// Only the first match counts. For the second Javadoc example, ON, AN and &R are not
		// followed by %LanCode, so the name becomes "SD:german".
		nameMatcher.reset(roadString);
		if (nameMatcher.find()) {
			side = Side.parse(nameMatcher.group(2));
			name = nameMatcher.group(3) + ":" + nameMatcher.group(4);
			return true;
		}
		// On no match, name and side keep their previous values.
		return false;
	}

	public String getName() {
		return name;
	}

	public Side getSide() {
		return side;
	}

}
