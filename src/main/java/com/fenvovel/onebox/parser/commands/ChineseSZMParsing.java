/*
 * Adds alternative readings for short romanized input in Chinese requests, and for any request
 * with no locale, by rewriting the context's path list. In each path it looks at the first token
 * tagged BRANDDOORSTREETXSTREET or UNKNOWN. If that token is made only of ASCII letters and
 * digits, whitespace and punctuation, the path is replaced by derived "szm" paths. Two of them are
 * always made: the token retagged STREET, and the token retagged BRAND. A street plus door split
 * is added, and so is a street, cross mark and cross street split, but each only when the
 * identifier accepts the street part. Other paths pass through unchanged, and the szm paths are
 * written to the trace and the log map.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.address.ChineseStreetSZMIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ChineseSZMParsing extends AbstractParserCommand {

    /**
     * Street initials (letters) followed by a door number.
     */
    private static final Pattern STREET_DOOR_PATTERN = Pattern.compile("([a-zA-Z\\s]+)(\\d+.*)");

    /**
     * Street, cross mark and cross street.
     */
    private static final Pattern XSTREET_PATTERN = Pattern.compile("(\\w+)([-@/&\\s]+)(\\w*)");

    /**
     * Checked with String.matches, so the whole token must fit. \p{P} is the Unicode punctuation
     * category, so it also matches full-width punctuation.
     */
    private static final String SZM_REGEX = "[0-9a-zA-Z\\s\\p{P}]+";

    /**
     * Fetched once from the factory in the constructor and shared by every call on this command.
     */
    private ChineseStreetSZMIdentifier chineseStreetSZMIdentifier;

    public ChineseSZMParsing(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.chineseStreetSZMIdentifier = queryKnowledgeFactory.getChineseStreetSZMIdentifier();
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
        ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        // A null locale does not skip the command. Only a known, non-Chinese language skips it.
        Locale locale = requestWrapper.getRequest().getLocale();
        if (locale != null
            && !locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())) {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
        ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
        throws SearchFlowException {
        List<ParsedPath> pathList = new ArrayList<ParsedPath>();
        ParserContext parserContext = contextWrapper.getContext();

        for (ParsedPath path : parserContext.getPathList()) {
            int tokenIdx = getTokenIndexNeedParse(path);
            if (tokenIdx < 0) { // no BRANDDOORSTREETXSTREET, UNKNOWN
                pathList.add(path);
            } else {
                // If the token holds any other character, such as a Han character, the path is
                // kept as it is.
                if (!isSZMInput(path.getParsedTokenList().get(tokenIdx).getToken())) {
                    pathList.add(path);
                    continue;
                }

                // The original path is not added back once the token qualifies. Its slot is taken
                // by these two retaggings, each scored 0.5, and by whichever splits succeed.
                pathList.add(createSZMPath(path, tokenIdx, Tag.STREET));
                pathList.add(createSZMPath(path, tokenIdx, Tag.BRAND));

                ParsedPath spath = createStreetDoorPath(path, tokenIdx);
                if (spath != null) {
                    pathList.add(spath);
                }

                ParsedPath xpath = createXStreetPath(path, tokenIdx);
                if (xpath != null) {
                    pathList.add(xpath);
                }
            }
        }
        parserContext.setPathList(pathList);
        log(parserContext, pathList);
    }

    private void log(ParserContext context, List<ParsedPath> paths) {
        List<ParsedPath> szmPaths = new ArrayList<ParsedPath>();
        if (null == paths || paths.isEmpty()) {
            return;
        }
        for (ParsedPath p : paths) {
            // This picks every path whose module contains "szm". That includes one that reached
            // this command already carrying such a module.
            if (StringUtils.contains(p.getModule(), "szm")) {
                szmPaths.add(p);
            }
        }
        if (szmPaths.isEmpty()) {
            return;
        }
        STimer.put(ParserContext.LogKey.ChineseSZMParsing.name(), szmPaths.toString());
        context.getLogMap().put(ParserContext.LogKey.ChineseSZMParsing, szmPaths.toString());
    }

    /**
     * 如果当前Path中不存在BRANDDOORSTREETXSTREET和UNKNOWN，则返回-1，便于跳过此Path
     */
    private int getTokenIndexNeedParse(ParsedPath path) {
        // Only the first matching token is returned, so a later UNKNOWN token in the same path is
        // never rewritten.
        for (int i = 0; i < path.getParsedTokenList().size(); i++) {
            Tag tag = path.getParsedTokenList().get(i).getTag();
            if (tag == Tag.BRANDDOORSTREETXSTREET || tag == Tag.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSZMInput(String input) {
        return input.matches(SZM_REGEX);
    }

    private ParsedPath createSZMPath(ParsedPath path, int tokenIdx, Tag tag) {
        List<ParsedToken> oldParsedTokens = path.getParsedTokenList();
        List<ParsedToken> parsedTokens = new ArrayList<ParsedToken>();
        // Every token is copied so that the setTag below changes only the new path. The
        // ParsedToken objects of the input path stay untouched.
        for (ParsedToken pt : oldParsedTokens) {
            parsedTokens.add(new ParsedToken(pt.getTag(), pt.getToken()));
        }
        parsedTokens.get(tokenIdx).setTag(tag);
        ParsedPath newPath = new ParsedPath("szm");
        newPath.setParsedTokenList(parsedTokens);
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        newPath.setScore(0.5);
        return newPath;
    }

    private ParsedPath createStreetDoorPath(ParsedPath path, int tokenIdx) {
        List<ParsedToken> oldParsedTokens = path.getParsedTokenList();
        String sd = oldParsedTokens.get(tokenIdx).getToken();
        Matcher matcher = STREET_DOOR_PATTERN.matcher(sd);
        if (!matcher.find()) {
            return null;
        }

        // This split is scored 0.1, which ranks it below the retagged paths. The tokens outside
        // tokenIdx are the same objects as in the input path, not copies.
        final String street = matcher.group(1).trim();
        String door = matcher.group(2).trim();

        // The letters part must be exact street initials according to the identifier. Otherwise no
        // street and door path is produced.
        if (!isValidStreetSZM(street)) {
            return null;
        }

        List<ParsedToken> parsedTokens = new ArrayList<ParsedToken>();
        for (int i = 0; i < oldParsedTokens.size(); i++) {
            if (i == tokenIdx) {
                parsedTokens.add(new ParsedToken(Tag.STREET, street));
                parsedTokens.add(new ParsedToken(Tag.DOOR, door));
            } else {
                parsedTokens.add(oldParsedTokens.get(i));
            }
        }
        ParsedPath newPath = new ParsedPath("szm");
        newPath.setParsedTokenList(parsedTokens);
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        newPath.setScore(0.1);
        return newPath;
    }

    private ParsedPath createXStreetPath(ParsedPath path, int tokenIdx) {
        List<ParsedToken> oldParsedTokens = path.getParsedTokenList();
        String sd = oldParsedTokens.get(tokenIdx).getToken();
        Matcher matcher = XSTREET_PATTERN.matcher(sd);
        if (!matcher.find()) {
            return null;
        }

        // Unlike the street and door split, a cross street split is attempted even when there are
        // no digits. "zgc&xhl" gives the street "zgc", the mark "&" and the cross street "xhl".
        final String street = matcher.group(1).trim();
        String xmark = matcher.group(2).trim();
        final String xstreet = matcher.group(3).trim();

        if (!isValidStreetSZM(street)) {
            return null;
        }

        List<ParsedToken> parsedTokens = new ArrayList<ParsedToken>();
        for (int i = 0; i < oldParsedTokens.size(); i++) {
            if (i == tokenIdx) {
                parsedTokens.add(new ParsedToken(Tag.STREET, street));
                parsedTokens.add(new ParsedToken(Tag.XMARK, xmark));
                parsedTokens.add(new ParsedToken(Tag.XSTREET, xstreet));
            } else {
                parsedTokens.add(oldParsedTokens.get(i));
            }
        }
        ParsedPath newPath = new ParsedPath("szm");
        newPath.setParsedTokenList(parsedTokens);
        newPath.setCountryFromKnowledge(path.getCountryFromKnowledge());
        newPath.setScore(0.05);

        // Both sides must be one or two digits over their whole length. "12-34" is scored 10.0
        // instead of 0.05, provided the identifier has accepted "12" as a street.
        if (Pattern.matches("\\d{1,2}", street) && Pattern.matches("\\d{1,2}", xstreet)) {
            newPath.setScore(10.0);
        }
        return newPath;
    }

    private boolean isValidStreetSZM(String street) {
        return this.chineseStreetSZMIdentifier.isExecatStreetSZM(street);
    }
}
