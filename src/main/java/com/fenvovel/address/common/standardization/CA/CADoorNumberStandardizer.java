/*
 * Splits a Canadian door string into number, prefix and suffix parts and returns them as a Door.
 * initialize compiles the regular expressions once. standardize maps blank input to null, returns
 * purely numeric input directly, and sends strings whose door shape is not listed in the knowledge
 * repository to a number-word lookup. The rest is matched against the patterns in a fixed order,
 * and the first full match decides how the text splits. The door name and unit number of the
 * result are always empty.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CADoorNumberStandardizer extends ComponentStandardizer {
    /**
     * Every pattern stays null until initialize runs, so standardize must not be called before it.
     */
    public Pattern PATTERN_TOKEN_3_DOOR_0 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_0 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_1 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_2 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_3 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_4 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_5 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_6 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_7 = null;

    public Pattern PATTERN_TOKEN_2_DOOR_8 = null;

    public Pattern PATTERN_TOKEN_1_DOOR_0 = null;

    /**
     * Returns true at once if init is already set; otherwise it runs the base setup and compiles
     * the patterns. All patterns expect lowercase letters, matching the lowercasing done in
     * standardize.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init == true) {
            return true;
        }
        super.initialize(knowledgeRepository);

        // A number, then one backslash, pipe or slash, then a number, captured as one group, e.g.
        // 3/4.
        final String numberSeparatorPattern = "(\\d+[\\\\|/]{1}\\d+)";
        PATTERN_TOKEN_1_DOOR_0 = Pattern.compile("^(\\d+)$");
        // A number, then a letter suffix, e.g. 12a gives number 12 and suffix a.
        PATTERN_TOKEN_2_DOOR_0 = Pattern.compile("^(\\d+)([\\s-,]?)([a-z]{2,3}|[a-z]|nw|ne|sw|se)$");
        // Letters, then a number, e.g. b12 gives prefix b and number 12.
        PATTERN_TOKEN_2_DOOR_1 = Pattern.compile("^([a-z]{1,5})([\\s-,]?)(\\d+)$");
        // A number ending in one of n, w, e, s, c, p, v, nw, ne, sw or se, then a number, e.g. 12n
        // 5 gives prefix 12n and number 5.
        PATTERN_TOKEN_2_DOOR_2 = Pattern.compile("^(\\d{1,5}(?:n|w|e|s|c|p|v|nw|ne|sw|se))([\\s-,]?)(\\d+)$");
        // Up to four digits wrapped in n, w, e, s, nw, ne, sw or se, then a number, e.g. n12w 7
        // gives prefix n12w and number 7.
        PATTERN_TOKEN_2_DOOR_3 = Pattern
            .compile("^((?:n|w|e|s|nw|ne|sw|se)\\d{1,4}\\s*\\-*(?:n|w|e|s|nw|ne|sw|se))([\\s-,]?)(\\d+)$");
        // A number, separators, then a slash pair, e.g. 12 3/4 gives number 12 and suffix 3/4.
        PATTERN_TOKEN_2_DOOR_4 = Pattern.compile("^(\\d+)([\\s-,]+)" + numberSeparatorPattern + "$");
        // Two numbers joined by a slash or backslash, e.g. 12/3 gives number 12 and suffix 3.
        PATTERN_TOKEN_2_DOOR_5 = Pattern.compile("^(\\d+)(\\\\|/)(\\d+)$");
        // Two numbers with optional letters; the first becomes the prefix, e.g. 12 34 gives prefix
        // 12 and number 34.
        PATTERN_TOKEN_2_DOOR_6 = Pattern.compile("^(\\d+[a-z]?)([\\s-,]+)(\\d+[a-z]{0,2})$");
        // A number with one or two letters, then a number, e.g. 12ab5 gives prefix 12ab and number
        // 5.
        PATTERN_TOKEN_2_DOOR_7 = Pattern.compile("^(\\d{1,5}\\s*-*[a-z]{1,2})([\\s-,]?)(\\d+)$");
        // A letter and up to three digits, separators, then a number or a single letter, e.g. a12
        // b gives prefix a12 and number b.
        PATTERN_TOKEN_2_DOOR_8 = Pattern.compile("^([a-z]\\d{1,3})([\\s-,]+)(\\d+|[a-z])$");
        // Letter, number, letter, e.g. a12b gives prefix a, number 12 and suffix b. n12w also
        // lands here, because PATTERN_TOKEN_2_DOOR_3 needs a trailing number.
        PATTERN_TOKEN_3_DOOR_0 = Pattern.compile("^([a-z])(\\d+)([a-z])$");
        return true;
    }

    @Override
    public Door standardize(String origDoor, boolean isCleanup) {
        // Null, empty or whitespace-only input gives null rather than a Door.
        if (StringUtils.isEmpty(origDoor) || StringUtils.isBlank(origDoor)) {
            return null;
        }
        String door = origDoor;
        // The original-text field of every Door below receives this possibly cleaned, but not
        // lowercased, string.
        if (isCleanup == true) {
            door = cleanUp(door);
        }
        String lowerCase = null;
        // With no locale set, the JVM default locale is used for lowercasing.
        if (this.locale == null) {
            lowerCase = door.toLowerCase();
        } else {
            lowerCase = door.toLowerCase(this.locale);
        }
        // Door name and unit number are never assigned below, so they always reach the Door as
        // empty strings.
        String doorNumber = "";
        String doorName = "";
        String doorPrefix = "";
        String doorSuffix = "";
        String unitNumber = "";
        // return immediately if the door is purely numeric
        if (StringUtils.isNumeric(lowerCase)) {
            // The digits pass through removeLeadingZeroForNumber and become the number, with no
            // prefix or suffix.
            String normalizedDoor = StringHelper.removeLeadingZeroForNumber(lowerCase);
            return new Door(door, normalizedDoor, doorName, doorPrefix, doorSuffix, unitNumber);
        }
        // The regex cascade runs only when the shape built by createUSDoorPattern appears in the
        // repository's door pattern list.
        String doorPattern = StringHelper.createUSDoorPattern(lowerCase);
        if (!KnowledgeHelper.isAliasContainerListContains(
            this.knowledgeRepository.getDoorPatternList(),
            doorPattern)) {
            // Unlisted shapes are tried as a number word: the first alias of its root whose name
            // is all digits becomes the door number. With no root or no numeric alias, the Door
            // gets an empty number.
            RootAliasContainer numberWordRoot = this.knowledgeRepository.getNumericWordRoot(lowerCase);
            if (numberWordRoot != null) {
                for (Alias element : numberWordRoot.getAliasList()) {
                    if (StringUtils.isNumeric(element.getAliasName())) {
                        return new Door(door, element.getAliasName(), doorName, doorPrefix, doorSuffix, unitNumber);
                    }
                }
            }
            return new Door(door, doorNumber, doorName, doorPrefix, doorSuffix, unitNumber);
        }
        try {
            // The first full match wins, so reordering these checks changes how ambiguous text
            // splits. For example, 12 34 reaches PATTERN_TOKEN_2_DOOR_6 only because every earlier
            // pattern fails on it.
            Matcher matcher = PATTERN_TOKEN_1_DOOR_0.matcher(lowerCase);
            if (matcher.matches()) {
                doorNumber = matcher.group(0);
            } else {
                matcher = PATTERN_TOKEN_2_DOOR_0.matcher(lowerCase);
                if (matcher.matches()) {
                    doorNumber = matcher.group(1);
                    doorSuffix = matcher.group(3);
                } else {
                    matcher = PATTERN_TOKEN_2_DOOR_1.matcher(lowerCase);
                    if (matcher.matches()) {
                        doorPrefix = matcher.group(1);
                        doorNumber = matcher.group(3);
                    } else {
                        matcher = PATTERN_TOKEN_2_DOOR_2.matcher(lowerCase);
                        if (matcher.matches()) {
                            doorPrefix = matcher.group(1);
                            doorNumber = matcher.group(3);
                        } else {
                            matcher = PATTERN_TOKEN_2_DOOR_3.matcher(lowerCase);
                            if (matcher.matches()) {
                                doorPrefix = matcher.group(1);
                                doorNumber = matcher.group(3);
                            } else {
                                matcher = PATTERN_TOKEN_2_DOOR_4.matcher(lowerCase);
                                if (matcher.matches()) {
                                    doorNumber = matcher.group(1);
                                    doorSuffix = matcher.group(3);
                                } else {
                                    matcher = PATTERN_TOKEN_2_DOOR_5.matcher(lowerCase);
                                    if (matcher.matches()) {
                                        doorNumber = matcher.group(1);
                                        doorSuffix = matcher.group(3);
                                    } else {
                                        matcher = PATTERN_TOKEN_2_DOOR_6.matcher(lowerCase);
                                        if (matcher.matches()) {
                                            doorPrefix = matcher.group(1);
                                            doorNumber = matcher.group(3);
                                        } else {
                                            matcher = PATTERN_TOKEN_2_DOOR_7.matcher(lowerCase);
                                            if (matcher.matches()) {
                                                doorPrefix = matcher.group(1);
                                                doorNumber = matcher.group(3);
                                            } else {
                                                matcher = PATTERN_TOKEN_2_DOOR_8.matcher(lowerCase);
                                                if (matcher.matches()) {
                                                    doorPrefix = matcher.group(1);
                                                    doorNumber = matcher.group(3);
                                                } else {
                                                    matcher = PATTERN_TOKEN_3_DOOR_0.matcher(lowerCase);
                                                    if (matcher.matches()) {
                                                        doorPrefix = matcher.group(1);
                                                        doorNumber = matcher.group(2);
                                                        doorSuffix = matcher.group(3);
                                                    } else {
                                                        // When nothing matches, the whole lowercased string
                                                        // becomes the door number.
                                                        doorNumber = lowerCase;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // normalize numeric door number to remove leading zero
            doorNumber = StringHelper.removeLeadingZeroForNumber(doorNumber);
        } catch (IllegalStateException ise) {
            // Either exception gives null instead of a partly filled Door.
            return null;
        } catch (IndexOutOfBoundsException ioobe) {
            return null;
        }

        return new Door(door, doorNumber, doorName, doorPrefix, doorSuffix, unitNumber);

    }

}
