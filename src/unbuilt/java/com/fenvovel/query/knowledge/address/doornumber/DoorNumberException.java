/*
 * Decides whether one address term has the shape of a door number for a given country, returning
 * false for any country without a rule. Australia, Czech Republic and Finland are tested by hand
 * with length, split and digit checks that set a flag. Germany, Italy, China and Mexico are tested
 * by matching the whole term against regular expressions compiled once into static fields.
 */
package com.fenvovel.query.knowledge.address.doornumber;

import com.fenvovel.address.common.datatype.ACCountry;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class DoorNumberException {

    /**
     * One to three digits, one whitespace character, then exactly one letter, for example "12 a".
     */
    private static Pattern DEU_PATTAIN = Pattern.compile("^(\\d{1,3})(\\s)(\\p{Alpha}{1,1})$");
    /**
     * matches() must consume the whole term, so the missing end anchor still rejects trailing
     * text; "123-AB" matches.
     */
    private static Pattern MEX_PATTERN_FUZZY = Pattern.compile("^([0-9]{1,4})(-)([A-Z]{1,4})");
    /**
     * Exactly two digits, for example "07".
     */
    private static Pattern ITA_PATTAIN_1 = Pattern.compile("^(\\d{2,2})$");
    /**
     * Digits and a single letter joined by a space or a slash, for example "5/B".
     */
    private static Pattern ITA_PATTAIN_2 = Pattern.compile("^(\\d{1,3})(\\s|/)(\\p{Alpha}{1,1})$");
    private static Pattern ITA_PATTAIN_3 = Pattern.compile("^(\\p{Alpha}{1,1})(\\s)(\\d{2,2})$");
    /**
     * Every group around the central number is optional, so a bare "12" matches through the digit
     * alternative of the core group.
     */
    private static Pattern CN_PATTAIN_1 =
            Pattern.compile("^((桥|路|街|旁)?(东|西|南|北|中|东北|东南|西北|西南|前|后|上|下|旁)(面|门|头|侧|部|端|甲|乙|排|廊|岸|边|首|段|新|片|路|口|门口)?|(临时?)(甲|乙|丙|丁|戊|己|庚|辛|壬|癸)?|中|上|下|左|右|前|后|甲|乙|丙|丁|戊|己|庚|辛|壬|癸|子|丑|寅|卯|辰|巳|午|未|申|酉|戌|亥|戍|予|已)?" +
            		"(底商|商铺|商店|商房|铺面|网点|商户|商办|商业|商业城|商业房|门面|门面房|临街房|营业房|大门|余门|门牌|门市|南铺|店铺|鱼弄|宝塔|阳光|附属|附加|商业铺|店面|散户|编外|临时|临编|规划|临字|自编地址|商铺自编|甲字|乙字|军铺|铺位|商网|自编|新建|新编|自编|路口|路边|街面|公房|东至西|铁附|底店|地铺|北畔|外滩|美花|雪强|上墩|峡北|附属|云天|誉步|金字|旺铺|商住|河东|河西|前点|商字|单号|双号)?"+
            		"(东|西|南|北)?(首|尾|铺|付|星|侧|正|副|配|头|康|集|老|临|付|外付|工|企|村|联|支|号|街|雁|学|前点|増|负|余|附|深|塘|外|双|单|意|店|第|口|新|金|基|头|龙|内|路|边|特|编|面|原|增|平|甘|加|商|旁|特|军|阳|之|葵|小|地|已|栋)?" +
            		"([A-Z]|[一二三四五六七八九十]|([A-Z]{0,2}[-~]?\\d*[-~]?[A-Z]{0,2}[-~]?\\d+[-~]?\\d*))" +
            		"(号?(发|教|观|条|级|段|队|余|车|路|排|栋|组|户|幢|临|门|梯|区|仓|店|档|铺|院|悔|卡|丘|午|识|识别|标识|顺|厅|增|副|巷|居|房|商|兮|场|厢|室|付|弄|亏|站|桥|余|加|柚|旧|甘)?)?" +
            		"[A-Z]?(东|西|南|北)?(甲|乙|丙|丁|戊|己|庚|辛|壬|癸|子|丑|寅|卯|辰|巳|午|未|申|酉|戌|亥|戍|予|已)?" +
            		"(上|下|左|右|旁|南|侧|门|(边|后|前|东|西|南|北|侧|旁)门|(后|前)(面|座))?" +
            		"(内|临|临时|临字|临编|统建|附|特|自编|地铺|商铺|院|大院|大门|对面|附近|前院|后院|店面|门面|门面房|铺面|铺位|厂房|门店|门市|网点|轻轨|弄临|弄口|轻轨临|地铁临|街坊|街面|住户|店面|胡同|小弄|轨道|附楼|卡位|高架|高架临|号后|单号|双号|正门|余门|小门|偏门|底店|底商)?$");
    /**
     * Allows a second letter or number block after the first, so "3号2室" matches: "3" as the core,
     * "号" alone, then "2" with the suffix "室".
     */
    private static Pattern CN_PATTAIN_2 =
    		Pattern.compile("^(东|西|南|北|中|东南|东北|西南|西北|横|新|临|甲|乙|丙|丁|戊|己|庚|辛|壬|癸|上|中|下|前|后|左|右|(东|西|南|北)(侧|片|端|边|楼|临)|特|副|增|第|外|附|付|车|经|甘)?" +
    				"(自编|号)?([A-Z]|[一二三四五六七八九十]|([A-Z]?\\d+(~|-)?\\d*(~|-)?))" +
    				"(号?(发|教|观|内|级|卡|局|临|付|门|厅|房|弄|座|片|队|支弄|巷|排|段|组|条|支|边|附|副|幢|丘|坊|梯|区|增|商|余|店|酌|新|档|社|铺|院|悔|午|识别|文|和|里|居|租|平|负|库|宅|学|微)?)?" +
    				"(甲|乙|丙|丁|戊|己|庚|辛|壬|癸|东|西|南|北|子|丑|寅|卯|辰|巳|午|未|申|酉|戌|亥|戍|予|已)?" +
    				"((东|西|南|北)(区|门)|支路|支巷|商铺|组团|(东|西|南|北)院|大院|平房|街坊|店铺|铺面|商网|底商|门面|地下|网点|边门|地铺|前列|门市|小弄|地块)?" +
    				"(~|-)?" +
    				"((东|西|南|北|中|左|右|上|下)侧?|(东|西|南|北)弄|之|自编|临建|临时|院临|特|军|阳|首|尾|星|铺|付|侧|正|副|配|头|康|集|老|付|外付|工|企|村|联|支|街|雁|学|前点|増|负|余|附|深|外|双|单|意|店|第|口|新|金|基|头|龙|内|路|边|特|编|面|原|增|平|甘|加|商|旁)?" +
    				"(甲|乙|丙|丁|戊|己|庚|辛|壬|癸)?" +
    				"([A-Z]{0,2}|([A-Z]{0,2}(~|-)?\\d+[A-Z]?(~|-)?[A-Z]?\\d*(~|-)?\\d*[A-Z]?))" +
    				"(号?(发|教|观|区|级|间|库|层|门|户|卡|格|轴|支|前|后|辅|付|商|铺|室|新|弄|村|支弄|档|房|店|梯|临|幢|栋|楼|馆|排|段|院|悔|午|识别|厅|增|副|巷|居|租|门面房|(东|西|南|北)(区|村))?)?" +
    				"(甲|乙|丙|丁|戊|己|庚|辛|壬|癸|东|西|南|北)?((边|后|前|正|东|西|南|北)门|门面|自编)?" +
    				"(附|单|双|之)?(([A-Z]?\\d*[A-Z]?[-~]?[A-Z]?\\d*[A-Z]?)(号?(发|教|观|级|临|房|门|梯|区|院|楼|店|档|铺|悔|卡|厅|增|副|巷|排|午|识别|巷|室|支弄)?)?)?" +
    				"(甲|乙|丙|丁|戊|己|庚|辛|壬)?(临|临时|地铺|商铺|厂房|大院|号铺|铺面|铺位|边弄|门面|网点|店面|底商|营业房|门市|自编|单元|后门|前门)?$");

    
    /**
     * term must not be null for the Australia, Finland and pattern branches, which call length()
     * or matcher() on it.
     */
    public static boolean isDoorNumber(ACCountry country, String term) {
        boolean isDoor = false;
        if (country == ACCountry.AUSTRALIA) {
            // Accepts two four-digit groups around a hyphen, for example "1234-5678"; otherwise
            // six characters made of five digits and a final letter, for example "12345A".
            if (term.length() == 9 && StringUtils.contains(term, "-")) {
                String[] arr = StringUtils.split(term, "-");
                if (arr.length == 2 && arr[0].length() == 4 && arr[1].length() == 4 && StringUtils.isNumeric(arr[0]) && StringUtils.isNumeric(arr[1]))
                    isDoor = true;
            } else if (term.length() == 6 && StringUtils.isNumeric(StringUtils.substring(term, 0, term.length() - 1)) && StringUtils.isAlpha(String.valueOf(term.charAt(term.length() - 1))))
                isDoor = true;
        } else if (country == ACCountry.CZECH_REPUBLIC) {
            String prefix = "ev. č.";
            // The prefix is compared ignoring case, and trimming the rest allows a space after it,
            // so "EV. Č. 1234" passes.
            if (StringUtils.startsWithIgnoreCase(term, prefix)) {
                String number = StringUtils.trim(StringUtils.substring(term, prefix.length()));
                if (number.length() == 4 && StringUtils.isNumeric(number))
                    isDoor = true;
            }
        } else if (country == ACCountry.FINLAND) {
            if (StringUtils.contains(term, "-")) {
                String[] arr = StringUtils.split(term, "-");
                // Commons Lang split drops empty tokens, and isNumeric("") is true, so "12-b"
                // passes because the text before the final letter is empty.
                if (arr.length == 2 && arr[0].length() <= 4 && StringUtils.isNumeric(arr[0]))
                    if (StringUtils.isNumeric(arr[1]))
                        isDoor = true;
                    else if (StringUtils.isAlpha(String.valueOf(arr[1].charAt(arr[1].length() - 1))) && StringUtils.isNumeric(StringUtils.substring(arr[1], 0, arr[1].length() - 1)))
                        isDoor = true;
            } else if (term.length() <= 5 && term.length() >= 2 && StringUtils.isNumeric(StringUtils.substring(term, 0, term.length() - 1)) && StringUtils.isAlpha(String.valueOf(term.charAt(term.length() - 1)))) {
                // Two to five characters with a final letter after digits, for example "123a".
                isDoor = true;
            }
        } else {
            // The pattern branches return directly and never set isDoor.
            if (ACCountry.GERMANY == country){
                return DEU_PATTAIN.matcher(term).matches();
            } else if (ACCountry.ITALY == country) {
                return ITA_PATTAIN_1.matcher(term).matches() 
                		|| ITA_PATTAIN_2.matcher(term).matches() 
                		|| ITA_PATTAIN_3.matcher(term).matches();
            } else if (ACCountry.CHINA == country) {
                // A match by either Chinese pattern is enough.
                return CN_PATTAIN_1.matcher(term).matches()
                		||CN_PATTAIN_2.matcher(term).matches();
            } else if (ACCountry.MEXICO == country){
                return MEX_PATTERN_FUZZY.matcher(term).matches();
            }
        }
        // Countries not handled above reach this point with false.
        return isDoor;
    }
}
