/*
 * Static string helpers for address search: one keeps only uppercase ASCII letters and digits, one
 * checks the street index for a Chinese term, and one maps a keyword's position in one string onto
 * another string of equal length.
 */
package com.fenvovel.onboard.search.address.helper;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import org.apache.commons.lang.StringUtils;

public class PYNHelper {
    /**
     * 从一个字符串中取出拼音首字母（大写字母和数字）
     * 
     * @param str
     * @return
     */
    public static String getSZM(String str) {
	String szm = "";

	// Each character is matched on its own, so "Ab3C-d" yields "A3C", and input without such
	// characters yields "".
	for (char ch : str.toCharArray()) {
	    String chString = "" + ch;
	    if (chString.matches("^[A-Z0-9]$")) {
		szm += chString;
	    }
	}

	return szm;
    }

    /**
     * 判断一个字符串是否在相应的拼音索引信息中有结果
     * 
     * @param indexName
     * @param str
     * @param address
     * @param country
     * @param location
     * @return
     */
    public static boolean isSZM(String indexName, String str, Address address, ACCountry country, GeoCode location) {

	// 只有中国，并且名字为街道时，需要判断是否为首字母
	if (Region.is(Region.CN) && indexName.equalsIgnoreCase(AddressSchema.STR_INDEX_STREET.getField())) {

	    // Only reached for Region.CN lookups on the street field; the first area whose index holds
	    // the term returns true.
	    for (IndexArea area : IndexAreaConfigHelper.getStreetIndexAreas(address, country, location)) {
		boolean isExsit = SearcherFactory.getStreetSearcher().containTerm(area, ACLanguage.CHINESE, str);

		if (isExsit) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * 根据关键字在str1中的位置，取str2中对应位置的子串作为Unit名
     * 
     * @param str1
     * @param str2
     * @param keyword
     * @return
     */
    public static String getTNStreetUnit(String str1, String str2, String keyword) {
	// 要比较的两个字符串
	String strA = StringHelper.cleanUp(str1);
	String strB = StringHelper.cleanUp(str2);

	keyword = StringHelper.cleanUp(keyword);

	String unit = "";

	// Equal length lets a position in strA index into strB: if cleanUp leaves them as they are,
	// "ABCDE", "12345" and keyword "CD" give position 2 and unit "34"; any failed check returns
	// "".
	if (StringUtils.isNotEmpty(strA) && StringUtils.isNotEmpty(strB) && strA.length() == strB.length()) {

	    if (strA.contains(keyword)) {
		int pos = strA.indexOf(keyword);
		unit = strB.substring(pos, pos + keyword.length());
	    }
	}

	return unit;
    }
}
