/*
 * Checks candidate tag sequences for address-like token sequences during sequence decoding and
 * rejects any sequence that breaks the tag-order rules below. validSequence converts the earlier
 * outcomes plus the candidate outcome to Tag values and runs the partial checks at every position;
 * once the candidate is for the last token it also runs the whole-sequence checks.
 * Chinese-specific checks run only for the "chn" and "twn" models, and several rules also depend
 * on the global Region. The constructor loads the street types, suffixes, prepositions and
 * directions for the model's countries and, for Chinese models, a set of single-character numerals
 * that noStreetBody uses.
 */
package opennlp.tools.postag;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Alias;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import opennlp.tools.util.SequenceValidator;

import org.apache.commons.lang.StringUtils;

/**
 * Sequence validator for brand, door and street tag sequences.
 */
public class BrandDoorStreetSequenceValidator implements SequenceValidator<String> {
    /**
     * Model code, compared case-insensitively in isChineseModel and used to look up the model's
     * countries.
     */
    private String model;
    /**
     * Chooses which configuration source supplies the model's countries; only the constructor
     * reads it.
     */
    private boolean isByLang;
    /**
     * Stays null when no countries are found for the model; doorIsStreetType and invalidConj test
     * for null, and invalidConj then rejects every CONJ.
     */
    private StreetTypeAndDirections streetTypeAndDirections;
    /**
     * Filled only for Chinese models, with numeral roots shorter than two characters plus all
     * their aliases; noStreetBody looks up one character at a time in it.
     */
    private Set<String> cnOridalForStreet = new HashSet<String>();
    /**
     * Matches any text that ends in one or more digits followed by one of the two bracketed
     * characters; streetContainsDoor applies it to the joined STREET and XSTREET text.
     */
    private static String CHN_STREET_DOOR_PATTERN = "(.*)(\\d+[\u53f7\u865f])$";
    /**
     * Used with String.matches, which must match the whole input, so the text must be exactly
     * digits followed by the first character, or exactly digits followed by one of the bracketed
     * characters.
     */
    private static String CN_DOOR_PATTERN = "^(\\d+\u5f04)|(\\d+[\u53f7\u865f])$";
    /**
     * Tested with String.contains(word), so a word matches when it is one of these characters or a
     * run of them in this order.
     */
    private static String CHN_DOOR_SUFFIX = "\u53f7\u865f\u5f04";

    /**
     * Outcome strings must equal these names exactly, because Tag.valueOf throws
     * IllegalArgumentException for any other name and validSequence turns that into a rejection.
     */
    enum Tag {
        BRAND,
        DOOR,
        STREET,
        XSTREET,
        CONJ,
        XMARK,
        SUBLOCALITY
    }

    public BrandDoorStreetSequenceValidator(String model) {
        // Defaults to reading the countries from ContextualModelConfig.
        this(model, true);
    }

    public BrandDoorStreetSequenceValidator(String model, boolean isByLang) {
        this.model = model;
        this.isByLang = isByLang;

        // Both branches build the same object and differ only in where the country list comes
        // from.
        if (isByLang) {
            List<ACCountry> countries = ContextualModelConfig.getModelCountries(model);
            if (countries != null && !countries.isEmpty()) {
                streetTypeAndDirections = new StreetTypeAndDirections(countries);
            }
        } else {
            List<ACCountry> countries = ModelFeatureCreator.getInstance().getModelCountries(model);
            if (countries != null && !countries.isEmpty()) {
                streetTypeAndDirections = new StreetTypeAndDirections(countries);
            }
        }

        if (isChineseModel()) {
            for (RootAliasContainer number :
                    KnowledgeRepositoryFactory.getKnowledgeRepository(ACCountry.CHINA.getIso3Name()).getNumericWordList()) {
                // Only single-character roots are kept, to match noStreetBody's per-character
                // lookup.
                if (number.getRoot().length() < 2) {
                    cnOridalForStreet.add(number.getRoot());

                    for (Alias alias : number.getAliasList()) {
                        cnOridalForStreet.add(alias.getAliasName());
                    }
                }
            }
        }
    }

    @Override
    public boolean validSequence(int i, String[] inputSequence, String[] outcomesSequence, String outcome) {
        // One slot more than the earlier outcomes so the candidate outcome sits last; the checks
        // read tags[i] as the candidate, so outcomesSequence is expected to hold exactly the i
        // earlier outcomes.
        Tag[] tagSequence = new Tag[outcomesSequence.length + 1];
        try {
            for (int j = 0; j < outcomesSequence.length; j++) {
                tagSequence[j] = Tag.valueOf(outcomesSequence[j]);
            }

            tagSequence[outcomesSequence.length] = Tag.valueOf(outcome);

            // Partial checks run on every prefix, so a rule broken early prunes the sequence at
            // once.
            if (!validPartialSequence(i, inputSequence, tagSequence)) {
                return false;
            }

            // Whole-sequence checks need every tag; for three tokens they run only when i is 2.
            if (i == inputSequence.length - 1) {
                if (!validWholeSequence(i, inputSequence, tagSequence)) {
                    return false;
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }

    /**
     * Applies the checks in order and returns false at the first one that fails; tags holds index
     * + 1 entries here.
     */
    private boolean validPartialSequence(int index, String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        if (wrongTagAtHead((tags))) {
            return false;
        }

        if (discontinuousTags(tags)) {
            return false;
        }

        if (poiInMiddle(tags)) {
            return false;
        }

        if (unSupportedPattern(tags)) {
            return false;
        }

        if (isChineseModel()) {
            if (wrongCNStreetPattern(index, words, tags)) {
                return false;
            }
        }

        // Only the tag at the current index is checked, so each DOOR word is tested once, when it
        // is added.
        if (BrandDoorStreetSequenceValidator.Tag.DOOR.equals(tags[index])) {
            if (doorIsStreetType(words[index])) {
                return false;
            }
        }

        if (BrandDoorStreetSequenceValidator.Tag.CONJ.equals(tags[index])) {
            if (invalidConj(words[index])) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the word is a known street prefix or suffix, so it cannot stand as a door; for
     * Chinese models the single character tested last is exempt.
     */
    private boolean doorIsStreetType(String word) {
        return streetTypeAndDirections != null &&
                (streetTypeAndDirections.containsStreetPrefix(word) || streetTypeAndDirections.containsStreetSuffix(word)) &&
                !(isChineseModel() && word.equals("\u5f04"));
    }


    /**
     * Any CONJ word must be a known preposition of the model's countries.
     */
    private boolean invalidConj(String word) {
        if (streetTypeAndDirections == null || !streetTypeAndDirections.containsPreposition(word)) {
            return true;
        }
        return false;
    }

    /**
     * Holds the rules that need the full sequence, such as lookahead past a preposition or a DOOR
     * that needs a STREET somewhere.
     */
    private boolean validWholeSequence(int index, String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        if (invalidPreposition(tags, words)) {
            return false;
        }

        // The KR region is exempt, so a door number may stand there without a street.
        if (doorWithoutStreet(tags) && !Region.is(Region.KR)) {
            return false;
        }

        if (isChineseModel()) {
            if (streetContainsDoor(words, tags)) {
                return false;
            }

            if (wrongCNXStreetPattern(words, tags)) {
                return false;
            }

            if (invalidedDoor(words, tags)) {
                return false;
            }

            if (streetEndWithBusStop(words, tags)) {
                return false;
            }
        }

        if (onlyStreetType(words, tags)) {
            return false;
        }

        if (BrandDoorStreetSequenceValidator.Tag.DOOR.equals(tags[index])) {
            if (doorIsStreetType(words[index])) {
                return false;
            }
        }

        if (BrandDoorStreetSequenceValidator.Tag.CONJ.equals(tags[index])) {
            if (invalidConj(words[index])) {
                return false;
            }
        }

        // The STREET-then-BRAND rule is skipped in the KR region.
        if (!Region.is(Region.KR) && isPOIAfterStreet(tags)) {
            return false;
        }

        return true;
    }

    /**
     * Checks adjacent pairs only: [STREET, BRAND] returns true, while [STREET, CONJ, BRAND]
     * returns false.
     */
    private boolean isPOIAfterStreet(BrandDoorStreetSequenceValidator.Tag[] tags) {
        if (tags != null && tags.length > 1) {
            for (int i = 0; i < tags.length - 1 ; ++i) {
                if (BrandDoorStreetSequenceValidator.Tag.STREET.equals(tags[i]) && BrandDoorStreetSequenceValidator.Tag.BRAND.equals(tags[i+1])) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * For example, [BRAND, DOOR] has a door and no street, so it returns true.
     */
    private boolean doorWithoutStreet(BrandDoorStreetSequenceValidator.Tag[] tags) {
        boolean hasDoor = false;
        boolean hasStreet = false;
        for (BrandDoorStreetSequenceValidator.Tag tag : tags) {
            if (tag.equals(BrandDoorStreetSequenceValidator.Tag.DOOR)) {
                hasDoor = true;
            } else if (tag.equals(BrandDoorStreetSequenceValidator.Tag.STREET)) {
                hasStreet = true;
            }
        }

        return hasDoor && !hasStreet;
    }

    /**
     * Detects a tag that reappears after a different tag, ignoring XMARK.
     */
    private boolean discontinuousTags(BrandDoorStreetSequenceValidator.Tag[] tags) {
        // A tag becomes previousTag only the first time it is seen, and a later repeat that
        // differs from previousTag returns true; for STREET, DOOR, STREET, DOOR is new and becomes
        // previousTag, then STREET repeats and differs from it.
        Set<BrandDoorStreetSequenceValidator.Tag> tagSet = new HashSet<BrandDoorStreetSequenceValidator.Tag>();
        BrandDoorStreetSequenceValidator.Tag previousTag = null;
        for (BrandDoorStreetSequenceValidator.Tag tag : tags) {
            if (!tag.equals(BrandDoorStreetSequenceValidator.Tag.XMARK)) {
                if (previousTag == null || !tagSet.contains(tag)) {
                    previousTag = tag;
                    tagSet.add(tag);
                    continue;
                }

                if (!previousTag.equals(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops CONJ and collapses runs of the same tag, then rejects a BRAND in the second run when
     * there are at least three runs; for STREET CONJ BRAND DOOR the runs are [STREET, BRAND,
     * DOOR], so it returns true, while [BRAND, STREET] has two runs and returns false.
     */
    private boolean poiInMiddle(BrandDoorStreetSequenceValidator.Tag[] tags) {
        // remove conj first
        List<BrandDoorStreetSequenceValidator.Tag> tagSequence = new ArrayList<BrandDoorStreetSequenceValidator.Tag>();
        for (BrandDoorStreetSequenceValidator.Tag tag : tags) {
            if (tag == BrandDoorStreetSequenceValidator.Tag.CONJ) {
                continue;
            }

            if (tagSequence.isEmpty()) {
                tagSequence.add(tag);
                continue;
            }

            if (!tag.equals(tagSequence.get(tagSequence.size() - 1))) {
                tagSequence.add(tag);
            }
        }

        if (tagSequence.size() <= 2) {
            return false;
        }

        if (tagSequence.get(1).equals(BrandDoorStreetSequenceValidator.Tag.BRAND)) {
            return true;
        }
        return false;
    }

    private boolean wrongTagAtHead(BrandDoorStreetSequenceValidator.Tag[] tags) {
        // A sequence may not open with a connector, a cross-street mark or a cross street.
        return tags[0] == BrandDoorStreetSequenceValidator.Tag.CONJ || tags[0] == BrandDoorStreetSequenceValidator.Tag.XMARK || tags[0] == BrandDoorStreetSequenceValidator.Tag.XSTREET;
    }

    @Deprecated
    private boolean duplicatedPreposition(BrandDoorStreetSequenceValidator.Tag[] tags) {
        // Returns true on the second CONJ or the second XMARK.
        boolean seenConj = false;
        boolean seenXMark = false;

        for (BrandDoorStreetSequenceValidator.Tag tag : tags) {
            if (tag == BrandDoorStreetSequenceValidator.Tag.CONJ) {
                if (seenConj) {
                    return true;
                }
                seenConj = true;
            } else if (tag == BrandDoorStreetSequenceValidator.Tag.XMARK) {
                if (seenXMark) {
                    return true;
                }
                seenXMark = true;
            }
        }

        return false;
    }

    /*
     * An XMARK must sit between two STREET tags; a CONJ must not follow a STREET.
     */
    private boolean invalidPreposition(BrandDoorStreetSequenceValidator.Tag[] tags, String[] words) {
        // Starts at 1 because wrongTagAtHead already rejects CONJ and XMARK at position 0; the
        // first XMARK found always returns, so later tags are not checked.
        for (int i = 1; i < tags.length; ++i) {
            BrandDoorStreetSequenceValidator.Tag previous = tags[i - 1];
            BrandDoorStreetSequenceValidator.Tag tag = tags[i];

            if (tag.equals(BrandDoorStreetSequenceValidator.Tag.XMARK)) {
                // A trailing XMARK has no right-hand street, so STREET XMARK STREET passes and
                // STREET XMARK fails.
                if (i + 1 >= tags.length) {
                    return true;
                }
                BrandDoorStreetSequenceValidator.Tag nextTag = tags[i + 1];
                if (previous.equals(BrandDoorStreetSequenceValidator.Tag.STREET) && nextTag.equals(BrandDoorStreetSequenceValidator.Tag.STREET)) {
                    return false;
                }

                return true;
            } else if (tag.equals(BrandDoorStreetSequenceValidator.Tag.CONJ)) {
                // A CONJ on the last token passes this check.
                if (i + 1 >= tags.length) {
                    return false;
                }

                BrandDoorStreetSequenceValidator.Tag nextTag = tags[i + 1];
                // A CONJ right after a STREET is rejected whatever follows it.
                if (previous == BrandDoorStreetSequenceValidator.Tag.STREET) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats XSTREET, XMARK and DOOR as also implying a street, so in the CN region [BRAND, DOOR]
     * sets hasStreet and is rejected by the brand-street rule.
     */
    private boolean unSupportedPattern(BrandDoorStreetSequenceValidator.Tag[] tags) {
        boolean hasBrand = false;
        boolean hasStreet = false;
        boolean hasXStreet = false;
        boolean hasDoor = false;

        for (BrandDoorStreetSequenceValidator.Tag tag : tags) {
            switch (tag) {
                case BRAND:
                    hasBrand = true;
                    break;
                case STREET:
                    hasStreet = true;
                    break;
                case XSTREET:
                case XMARK:
                    hasXStreet = true;
                    hasStreet = true;
                    break;
                case DOOR:
                    hasDoor = true;
                    hasStreet = true;
                    break;
                default:
                    break;
            }
        }

        if (!supportBrandStreet() && hasBrand && hasStreet) {
            return true;
        }

        if (!supportBrandDoor() && hasBrand && hasDoor) {
            return true;
        }

        // A cross street and a door number may not appear together in any region.
        return hasXStreet && hasDoor;
    }

    private boolean wrongCNStreetPattern(int index, String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        // a single-character first street word must not be followed by a non-street tag
        if (index == 1) {
            if (tags[1] != BrandDoorStreetSequenceValidator.Tag.STREET && tags[0] == BrandDoorStreetSequenceValidator.Tag.STREET && words[0].length() == 1) {
                return true;
            }
        }

        // The first word of a cross street may not be a street suffix, because a suffix must
        // follow a street body.
        if (index > 0) {
            if (tags[index] == BrandDoorStreetSequenceValidator.Tag.XSTREET && tags[index - 1] != BrandDoorStreetSequenceValidator.Tag.XSTREET) {
                if (streetTypeAndDirections.containsStreetSuffix(words[index])) {
                    return true;
                }
            }
        }

        // This word may not be tagged XSTREET or DOOR.
        if (words[index].equals("\u5730\u94c1\u7ad9") && (tags[index] == BrandDoorStreetSequenceValidator.Tag.XSTREET || tags[index] == BrandDoorStreetSequenceValidator.Tag.DOOR)) {
            return true;
        }


        // The door checks work on the prefix, so a bad door start is pruned as soon as it appears.
        if (startWithDoorSuffix(index, words, tags)) return true;

        if (startWithDoorPattern(index, words, tags)) return true;
        return false;
    }

    /**
     * Applies only when every earlier tag is STREET and the current tag is XSTREET or DOOR, and
     * then rejects a current word that is door-suffix text.
     */
    private boolean startWithDoorSuffix(int index, String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        if (!BrandDoorStreetSequenceValidator.Tag.XSTREET.equals(tags[index]) && !BrandDoorStreetSequenceValidator.Tag.DOOR.equals(tags[index])) {
            return false;
        }

        for (int i = 0; i < index; ++i) {
            if (!BrandDoorStreetSequenceValidator.Tag.STREET.equals(tags[i])) return false;
        }

        if (CHN_DOOR_SUFFIX.contains(words[index])) return true;

        return false;
    }

    private boolean startWithDoorPattern(int index, String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        // Joins the XSTREET words up to the current index with no separator; if the result is only
        // a door number, such as digits followed by the door character, it is rejected.
        String tagStr = "";
        for (int i = 0; i <= index; ++i) {
            if (BrandDoorStreetSequenceValidator.Tag.XSTREET.equals(tags[i])) {
                tagStr += words[i];
            }
        }

        if (StringUtils.isNotEmpty(tagStr) && tagStr.matches(CN_DOOR_PATTERN)) return true;

        return false;
    }

    private boolean wrongCNXStreetPattern(String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        // single Chinese word as XSTREET is not allowed if it is the last token and
        // has no XSTREET before
        int index = 0;
        // Finds the first XSTREET; if there is none, the rule does not apply.
        while (index < tags.length && tags[index] != BrandDoorStreetSequenceValidator.Tag.XSTREET) {
            index ++;
        }

        if (index >= tags.length) {
            return false;
        }

        // An XSTREET at position 0 is rejected here too.
        if (index == 0 ) {
            return true;
        }

        // Because index is the first XSTREET, tags[index-1] is never XSTREET, so a
        // single-character first XSTREET is rejected when it is the last token or when the next
        // tag is not XSTREET.
        if (words[index].length() == 1) {
            if ((index == tags.length - 1) && tags[index-1] != BrandDoorStreetSequenceValidator.Tag.XSTREET) {
                return true;
            } else if (index > 0 && (index < tags.length - 1) && (tags[index-1] != BrandDoorStreetSequenceValidator.Tag.XSTREET) && (tags[index+1]!= BrandDoorStreetSequenceValidator.Tag.XSTREET)) {
                return true;
            }
        }

        String streetStr = getTagString(words, tags, BrandDoorStreetSequenceValidator.Tag.STREET);
        String xStreetStr = getTagString(words, tags, BrandDoorStreetSequenceValidator.Tag.XSTREET);
        // Only when both a street and a cross street are present is each checked for having a real
        // name part.
        if (StringUtils.isNotEmpty(streetStr) && StringUtils.isNotEmpty(xStreetStr)) {
            if (noStreetBody(streetStr) || noStreetBody(xStreetStr)) return true;
        }

        return false;
    }

    /**
     * Returns false at the first character outside the street-type, suffix, direction and numeral
     * sets that is also not the character tested here, because such a character gives a body;
     * otherwise it counts directions and numerals, and a character in both sets counts only as a
     * direction.
     */
    private boolean noStreetBody(String xStreetStr) {
        int directionCount = 0, rootCount = 0;
        for (int i = 0; i < xStreetStr.length(); ++i) {
            String word = xStreetStr.substring(i, i+1);
            if (!streetTypeAndDirections.containsStrongStreetType(word) && !streetTypeAndDirections.containsStreetSuffix(word)
                    && !streetTypeAndDirections.containsDirection(word) && !cnOridalForStreet.contains(word) &&
                    !word.equals("\u6bb5")) {
                return false;
            } else {
                if (streetTypeAndDirections.containsDirection(word)) {
                    directionCount++;
                } else if (cnOridalForStreet.contains(word)) {
                    rootCount++;
                }
            }
        }

        // for case "怒江二中西" and "4区西" which is not real road name
        if ((directionCount == 1 || rootCount == 1) && !xStreetStr.contains("\u73af")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean invalidedDoor(String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        // Only the first DOOR decides: a word with an ASCII digit such as "12" passes, and one
        // without any ASCII digit is rejected.
        for (int i = 0; i < tags.length; ++i) {
            if (tags[i] == BrandDoorStreetSequenceValidator.Tag.DOOR) {
                if (StringUtils.containsAny(words[i], "0123456789")) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return false;
    }


    private String getTagString(String[] words, BrandDoorStreetSequenceValidator.Tag[] tags, BrandDoorStreetSequenceValidator.Tag targetTag) {

        // Words are joined with no separator in the CN region and with a space elsewhere, and the
        // trailing separator is trimmed.
        String separator = (Region.getCurrentRegion() == Region.CN) ? "" : " ";

        StringBuilder tagStr = new StringBuilder();
        for (int i = 0; i < words.length; ++i) {
            if (tags[i] == targetTag) {
                tagStr.append(words[i]).append(separator);
            }
        }
        return tagStr.toString().trim();
    }

    /**
     * Rejects a STREET or XSTREET text that is itself a known street prefix or suffix, so a street
     * made of only a type word is not accepted.
     */
    private boolean onlyStreetType(String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        // only applies to the CN region
        if (!Region.is(Region.CN)) {
            return false;
        }

        // In the CN region getTagString joins with no spaces, so containsOtherType sees several
        // parts only when the words themselves contain spaces.
        String streetStr = getTagString(words, tags, BrandDoorStreetSequenceValidator.Tag.STREET);
        if (!streetStr.isEmpty() &&
                (streetTypeAndDirections.containsStreetPrefix(streetStr) || streetTypeAndDirections.containsStreetSuffix(streetStr)) &&
                !containsOtherType(streetStr)) {
            return true;
        }

        String xStreetStr = getTagString(words, tags, BrandDoorStreetSequenceValidator.Tag.XSTREET);
        if (!xStreetStr.isEmpty() &&
                (streetTypeAndDirections.containsStreetPrefix(xStreetStr) || streetTypeAndDirections.containsStreetSuffix(xStreetStr)) &&
                !containsOtherType(xStreetStr)) {
            return true;
        }

        return false;
    }

    private boolean containsOtherType(String streetStr) {
        // With fewer than two parts it returns false; otherwise it returns true when the first
        // part is a prefix or the last part is a suffix.
        String[] streetParts = StringUtils.split(streetStr, " ");
        if (streetParts != null && streetParts.length > 1) {
            if (streetTypeAndDirections.containsStreetPrefix(streetParts[0])) {
                return true;
            }

            if (streetTypeAndDirections.containsStreetSuffix(streetParts[streetParts.length - 1])) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    private boolean streetContainsDoor(String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        if (!isChineseModel()) {
            return false;
        }

        // STREET and XSTREET words are joined with no separator, so a door number split across
        // tokens still matches at the end.
        String streetStr = new String(), xstreetStr = new String();

        for (int i = 0; i < tags.length; ++i) {
            if (tags[i] == BrandDoorStreetSequenceValidator.Tag.STREET) {
                streetStr += words[i];
            } else if (tags[i] == BrandDoorStreetSequenceValidator.Tag.XSTREET) {
                xstreetStr += words[i];
            }
        }

        if (!streetStr.isEmpty()) {
            if (streetStr.matches(CHN_STREET_DOOR_PATTERN)) return true;
        }

        // The XSTREET text is checked only when a STREET is also present.
        if (!streetStr.isEmpty() && !xstreetStr.isEmpty()) {
            if (xstreetStr.matches(CHN_STREET_DOOR_PATTERN)) return true;
        }

        return false;
    }

    private boolean streetEndWithBusStop(String[] words, BrandDoorStreetSequenceValidator.Tag[] tags) {
        // A street or cross-street text ending in any of these suffixes is rejected.
        String[] suffixes = {"\u7ad9", "\u516c\u4ea4", "bus station"};

        StringBuilder streetBuilder = new StringBuilder();
        StringBuilder xstreetBuilder = new StringBuilder();

        for (int i = 0; i < words.length; ++i) {
            if (tags[i] == BrandDoorStreetSequenceValidator.Tag.STREET) {
                streetBuilder.append(words[i]).append("");
            } else if (tags[i] == BrandDoorStreetSequenceValidator.Tag.XSTREET) {
                xstreetBuilder.append(words[i]).append("");
            }
        }

        String streetStr = streetBuilder.toString().trim();
        if (!streetStr.isEmpty()) {
            for (String suffix : suffixes) {
                if (streetStr.endsWith(suffix)) {
                    return true;
                }
            }
        }

        String xstreetStr = xstreetBuilder.toString().trim();
        if (!xstreetStr.isEmpty()) {
            for (String suffix : suffixes) {
                if (xstreetStr.endsWith(suffix)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isChineseModel() {
        // Both model codes switch on the Chinese-specific checks.
        return model.equalsIgnoreCase("chn") || model.equalsIgnoreCase("twn");
    }

    private boolean supportBrandStreet() {
        // Brand and street together are refused in the CN and TW regions.
        return Region.getCurrentRegion() != Region.CN && Region.getCurrentRegion() != Region.TW;
    }

    private boolean supportBrandDoor() {
        // Brand and door together are refused only in the KR region.
        return !Region.is(Region.KR);
    }


}
