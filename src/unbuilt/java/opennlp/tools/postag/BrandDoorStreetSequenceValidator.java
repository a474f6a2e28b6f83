/*
 * Checks whether a candidate tag may be given to a token while a sequence is being decoded, using
 * the tags BRAND, DOOR, STREET, XSTREET, CONJ and XMARK. validSequence turns the earlier outcomes
 * plus the candidate into a Tag array, runs the partial-sequence checks at every position, and
 * adds the whole-sequence checks only when the candidate is for the last token. The constructor
 * builds the street-type and direction lookup that most checks consult. For Chinese models it also
 * loads single-character numeric words. Many checks depend on the current Region as well as on the
 * model name.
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

public class BrandDoorStreetSequenceValidator implements SequenceValidator<String> {
  private String model;
  private boolean isByLang;
  /**
   * Stays null when the model has no countries; then invalidDoor rejects nothing and invalidConj
   * rejects every CONJ.
   */
  private StreetTypeAndDirections streetTypeAndDirections;
  enum Tag {
    BRAND, DOOR, STREET, XSTREET, CONJ, XMARK
  }

  /**
   * Filled only for Chinese models: numeric roots shorter than two characters plus all their
   * aliases, so noStreetBody can test a street one character at a time.
   */
  private Set<String> cnOridalForStreet = new HashSet<String>();
  /**
   * Matches text that ends in one or more digits followed by either of the two escaped characters;
   * anything may precede them.
   */
  private static String CHN_DOOR_PATTERN = "(.*)(\\d+[\u53F7\u865F])$";

  /**
   * Defaults to taking the model's countries from ContextualModelConfig.
   */
  public BrandDoorStreetSequenceValidator(String model) {
    this(model, true);
  }

  public BrandDoorStreetSequenceValidator(String model, boolean isByLang) {
    this.model = model;
    this.isByLang = isByLang;
    // isByLang only selects where the country list comes from: ContextualModelConfig when true,
    // ModelFeatureCreator when false.
    if (isByLang) {
      List<ACCountry> countryList = ContextualModelConfig.getModelCountries(model);
      if (countryList != null && !countryList.isEmpty()) {
        streetTypeAndDirections = new StreetTypeAndDirections(countryList);
      }
    } else {
      List<ACCountry> countryList = ModelFeatureCreator.getInstance().getModelCountries(model);
      if (countryList != null && !countryList.isEmpty()) {
        streetTypeAndDirections = new StreetTypeAndDirections(countryList);
      }
    }
    //cn oridal
    if (isChineseModel()) {
      List<RootAliasContainer> dict = KnowledgeRepositoryFactory.getKnowledgeRepository(ACCountry.CHINA.getIso3Name())
          .getNumericWordList();
      for (RootAliasContainer con : dict) {
        if (con.getRoot().length() < 2) {
          cnOridalForStreet.add(con.getRoot());
          for (Alias alias : con.getAliasList()) {
            cnOridalForStreet.add(alias.getAliasName());
          }
        }
      }
    }
  }

  /**
   * The candidate goes at index outcomesSequence.length, while the checks read it at index i, so
   * the earlier outcomes must cover exactly tokens 0 to i-1. For example, with tokens [a, b, c], i
   * = 1, earlier outcomes [BRAND] and candidate STREET, the array becomes [BRAND, STREET]. The
   * partial checks pass, and because i is not 2 the result is true.
   */
  @Override
  public boolean validSequence(int i, String[] inputSequence, String[] outcomesSequence, String outcome) {
    Tag[] tagSequence = new Tag[outcomesSequence.length + 1];
    try {
      for (int idx = 0; idx < outcomesSequence.length; idx++) {
        // Tag.valueOf throws IllegalArgumentException for a name outside the enum; the catch below
        // turns that into a rejection.
        tagSequence[idx] = Tag.valueOf(outcomesSequence[idx]);
      }
      tagSequence[outcomesSequence.length] = Tag.valueOf(outcome);
      if (!validPartialSequence(i, inputSequence, tagSequence)) {
        return false;
      }
      // Rules that need the full sequence, such as a DOOR requiring a STREET, can only be judged
      // once the last token has its tag.
      if (i != inputSequence.length - 1) {
        return true;
      }
      return validWholeSequence(i, inputSequence, tagSequence);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Checks the tags chosen so far, ending with the candidate at index i; the first rule that fails
   * rejects the candidate.
   */
  private boolean validPartialSequence(int i, String[] inputSequence, Tag[] outcomesSequence) {
    if (wrongTagAtHead(outcomesSequence)) {
      return false;
    }
    if (discontinuousTags(outcomesSequence)) {
      return false;
    }
    if (poiInMiddle(outcomesSequence)) {
      return false;
    }
    if (unSupportedPattern(outcomesSequence)) {
      return false;
    }
    if (isChineseModel() && wrongCNStreetPattern(i, inputSequence, outcomesSequence)) {
      return false;
    }
    if (Tag.DOOR.equals(outcomesSequence[i]) && invalidDoor(inputSequence[i])) {
      return false;
    }
    if (Tag.CONJ.equals(outcomesSequence[i]) && invalidConj(inputSequence[i])) {
      return false;
    }
    return true;
  }

  /**
   * A token that is a known street prefix or suffix cannot be a door, apart from the exception
   * below. Without a lookup, every door is accepted.
   */
  private boolean invalidDoor(String string) {
    if (streetTypeAndDirections != null && (streetTypeAndDirections.containsStreetPrefix(string)
        || streetTypeAndDirections.containsStreetSuffix(string))) {
      if (isChineseModel() && string.equals("弄")) { // a lane marker is still accepted as a door for Chinese models
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * A CONJ must be a known preposition; with no lookup, nothing qualifies.
   */
  private boolean invalidConj(String string) {
    if (streetTypeAndDirections == null || !streetTypeAndDirections.containsPreposition(string)) {
      return true;
    }
    return false;
  }

  /**
   * Runs only at the last token, so every index here refers to a decided tag. The door and
   * conjunction checks are repeated because the partial checks are skipped for this position once
   * this method returns.
   */
  private boolean validWholeSequence(int i, String[] inputSequence, Tag[] outcomesSequence) {
    if (invalidPreposition(outcomesSequence, inputSequence)) {
      return false;
    }
    if (doorWithoutStreet(outcomesSequence)) {
      return false;
    }
    if (isChineseModel()) {
      if (streetContainsDoor(inputSequence, outcomesSequence)) {
        return false;
      }
      if (wrongCNXStreetPattern(inputSequence, outcomesSequence)) {
        return false;
      }
      if (invalidedDoor(inputSequence, outcomesSequence)) {
        return false;
      }
      if (streetEndWithBusStop(inputSequence, outcomesSequence)) {
        return false;
      }
    }

    if (onlyStreetType(inputSequence, outcomesSequence)) {
      return false;
    }
    if (Tag.DOOR.equals(outcomesSequence[i]) && invalidDoor(inputSequence[i])) {
      return false;
    }
    if (Tag.CONJ.equals(outcomesSequence[i]) && invalidConj(inputSequence[i])) {
      return false;
    }
    if (isPOIAfterStreet(outcomesSequence)) {
      return false;
    }
    return true;
  }

  /**
   * Rejects a STREET immediately followed by BRAND anywhere in the sequence.
   */
  private boolean isPOIAfterStreet(Tag[] outcomesSequence) {
    if (outcomesSequence == null || outcomesSequence.length <= 1) {
      return false;
    }
    for (int i = 0; i < outcomesSequence.length - 1; i++) {
      if (Tag.STREET.equals(outcomesSequence[i]) && Tag.BRAND.equals(outcomesSequence[i + 1])) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when at least one DOOR appears but no STREET does; XSTREET does not count as a street
   * here.
   */
  private boolean doorWithoutStreet(Tag[] tags) {
    boolean hasDoor = false;
    boolean hasStreet = false;
    for (Tag tag : tags) {
      if (tag.equals(Tag.DOOR)) {
        hasDoor = true;
      } else if (tag.equals(Tag.STREET)) {
        hasStreet = true;
      }
    }
    return hasDoor && !hasStreet;
  }

  /**
   * Once a tag has been followed by a different tag, it may not appear again; XMARK is ignored.
   * For example, [BRAND, STREET, BRAND] is rejected, while [STREET, STREET] and [STREET, XMARK,
   * STREET] pass.
   */
  private boolean discontinuousTags(Tag[] tags) {
    Set<Tag> tagSet = new HashSet<Tag>();
    Tag lastTag = null;
    for (Tag tag : tags) {
      if (tag.equals(Tag.XMARK)) {
        continue;
      }
      if (lastTag != null && tagSet.contains(tag)) {
        if (!lastTag.equals(tag)) {
          return true;
        }
      } else {
        lastTag = tag;
        tagSet.add(tag);
      }
    }
    return false;
  }

  /**
   * Collapses runs of equal tags, skipping CONJ, and rejects when there are three or more groups
   * and the second is BRAND. For example, DOOR BRAND STREET gives [DOOR, BRAND, STREET] and is
   * rejected.
   */
  private boolean poiInMiddle(Tag[] tags) {
    List<Tag> tagTypes = new ArrayList<Tag>();
    for (Tag tag : tags) {
      if (tag == Tag.CONJ) {
        continue;
      }
      if (tagTypes.isEmpty()) {
        tagTypes.add(tag);
      } else {
        if (!tag.equals(tagTypes.get(tagTypes.size() - 1))) {
          tagTypes.add(tag);
        }
      }
    }
    if (tagTypes.size() <= 2) {
      return false;
    }
    if (tagTypes.get(1).equals(Tag.BRAND)) {
      return true;
    }
    return false;
  }

  /**
   * Rejects a sequence that starts with CONJ, XMARK or XSTREET. This also covers index 0, which
   * invalidPreposition never inspects.
   */
  private boolean wrongTagAtHead(Tag[] tags) {
    return tags[0] == Tag.CONJ || tags[0] == Tag.XMARK || tags[0] == Tag.XSTREET;
  }

  @Deprecated
  private boolean duplicatedPreposition(Tag[] tags) {
    boolean hasCONJ = false;
    boolean hasXMARK = false;
    for (Tag t : tags) {
      if (t == Tag.CONJ) {
        if (hasCONJ) {
          return true;
        }
        hasCONJ = true;
      } else if (t == Tag.XMARK) {
        if (hasXMARK) {
          return true;
        }
        hasXMARK = true;
      }
    }
    return false;
  }

  /**
   * The method returns at the first XMARK, which is valid only between two STREET tags, so
   * [STREET, XMARK, STREET] passes. A CONJ directly after a STREET is rejected unless that CONJ is
   * the last tag.
   */
  private boolean invalidPreposition(Tag[] tags, String[] inputSequence) {
    for (int i = 1; i < tags.length; i++) {
      Tag prev = tags[i - 1];
      Tag cur = tags[i];
      if (cur.equals(Tag.XMARK)) {
        if (i + 1 >= tags.length) {
          return true;
        }
        Tag next = tags[i + 1];
        if (prev.equals(Tag.STREET) && next.equals(Tag.STREET)) {
          return false;
        } else {
          return true;
        }
      }
      if (cur.equals(Tag.CONJ)) {
        if (i + 1 >= tags.length) {
          return false; // trailing conjunction without a street, e.g. a brand followed by "&"
        }
        Tag next = tags[i + 1];
        if (prev == Tag.STREET) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * In the CN or TW region, a BRAND together with any address tag is rejected. In every region, a
   * cross-street tag (XSTREET or XMARK) together with a DOOR is rejected.
   */
  private boolean unSupportedPattern(Tag[] tags) {
    boolean hasBrand = false;
    boolean hasAddress = false;
    boolean hasXStreet = false;
    boolean hasDoor = false;
    for (Tag t : tags) {
      switch (t) {
      case BRAND:
        hasBrand = true;
        break;
      case STREET:
        hasAddress = true;
        break;
      case XSTREET:
      case XMARK:
        hasXStreet = true;
        hasAddress = true;
        break;
      case DOOR:
        hasDoor = true;
        hasAddress = true;
        break;
      default:
        break;
      }
    }
    if (!supportBrandStreet() && hasBrand && hasAddress) {
      return true;
    }
    return hasXStreet && hasDoor;
  }

  /**
   * Applies three rules at position i. A one-character STREET at index 0 must be followed by
   * another STREET. An XSTREET that begins at the listed character is rejected. The listed word
   * may not be tagged XSTREET or DOOR.
   */
  private boolean wrongCNStreetPattern(int i, String[] inputSequence, Tag[] outcomesSequence) {
    if (i == 1 && outcomesSequence[1] != Tag.STREET && outcomesSequence[0] == Tag.STREET
        && inputSequence[0].length() == 1) {
      return true;
    }
    if (i > 0 && outcomesSequence[i] == Tag.XSTREET && outcomesSequence[i - 1] != Tag.XSTREET
        && inputSequence[i].equals("路")) {
      return true;
    }
    if (inputSequence[i].equals("地铁站")
        && (outcomesSequence[i] == Tag.XSTREET || outcomesSequence[i] == Tag.DOOR)) {
      return true;
    }

    return false;
  }

  /**
   * Works from the first XSTREET, and no XSTREET means no objection. An XSTREET at index 0 is
   * rejected, as is a one-character XSTREET token with no XSTREET neighbour. When both a street
   * and a cross street are present, either one lacking a body causes rejection.
   */
  private boolean wrongCNXStreetPattern(String[] inputSequence, Tag[] outcomesSequence) {
    int xStreetIdx = 0;
    for (; xStreetIdx < outcomesSequence.length; xStreetIdx++) {
      if (outcomesSequence[xStreetIdx] == Tag.XSTREET) {
        break;
      }
    }
    if (xStreetIdx >= outcomesSequence.length) {
      return false;
    }
    if (xStreetIdx == 0) {
      return true;
    }
    if (inputSequence[xStreetIdx].length() == 1) {
      if (xStreetIdx == outcomesSequence.length - 1 && outcomesSequence[xStreetIdx - 1] != Tag.XSTREET) {
        return true;
      }
      if (xStreetIdx > 0 && xStreetIdx < outcomesSequence.length - 1
          && outcomesSequence[xStreetIdx - 1] != Tag.XSTREET && outcomesSequence[xStreetIdx + 1] != Tag.XSTREET) {
        return true;
      }
    }
    String street = getTagString(inputSequence, outcomesSequence, Tag.STREET);
    String xstreet = getTagString(inputSequence, outcomesSequence, Tag.XSTREET);
    if (StringUtils.isNotEmpty(street) && StringUtils.isNotEmpty(xstreet)) {
      if (noStreetBody(street) || noStreetBody(xstreet)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when every character is a street type, suffix, direction or numeric word,
   * there is exactly one direction or exactly one numeric character, and the listed character is
   * absent. For example, one direction character plus one street-type character gives dirCnt 1 and
   * so true.
   */
  private boolean noStreetBody(String street) {
    int dirCnt = 0;
    int numberCnt = 0;
    for (int i = 0; i < street.length(); i++) {
      String cnChar = street.substring(i, i + 1);
      if (!streetTypeAndDirections.containsStrongStreetType(cnChar)
          && !streetTypeAndDirections.containsStreetSuffix(cnChar)
          && !streetTypeAndDirections.containsDirection(cnChar) && !cnOridalForStreet.contains(cnChar)) {
        return false;
      }
      if (streetTypeAndDirections.containsDirection(cnChar)) {
        dirCnt++;
      } else if (cnOridalForStreet.contains(cnChar)) {
        numberCnt++;
      }
    }
    if (dirCnt != 1 && numberCnt != 1 || street.contains("环")) {
      return false;
    }
    return true;
  }

  /**
   * Only the first DOOR token is examined; it passes if it contains an ASCII digit.
   */
  private boolean invalidedDoor(String[] inputSequence, Tag[] outcomesSequence) {
    for (int i = 0; i < outcomesSequence.length; i++) {
      if (outcomesSequence[i] == Tag.DOOR) {
        if (StringUtils.containsAny(inputSequence[i], "0123456789")) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Joins the tokens tagged t, with no separator in the CN region and a space elsewhere; trim
   * drops the trailing space. It reads outcomesSequence for every input index, so it needs the
   * complete tag sequence.
   */
  private String getTagString(String[] inputSequence, Tag[] outcomesSequence, Tag t) {
    String spliter = Region.getCurrentRegion() == Region.CN ? "" : " ";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < inputSequence.length; i++) {
      if (outcomesSequence[i] == t) {
        sb.append(inputSequence[i]).append(spliter);
      }
    }
    return sb.toString().trim();
  }

  /**
   * Applies only in the CN region. It rejects a street or cross street whose whole joined text is
   * itself a street prefix or suffix, unless containsOtherType finds more words.
   */
  private boolean onlyStreetType(String[] inputSequence, Tag[] outcomesSequence) {
    if(!Region.is(Region.CN)){
      return false;
    }
    String street = getTagString(inputSequence, outcomesSequence, Tag.STREET);
    if (!street.isEmpty() && (streetTypeAndDirections.containsStreetPrefix(street) || streetTypeAndDirections.containsStreetSuffix(street))
        && !containsOtherType(street)) {
      return true;
    }
    String xstreet = getTagString(inputSequence, outcomesSequence, Tag.XSTREET);
    if (!xstreet.isEmpty() && (streetTypeAndDirections.containsStreetPrefix(xstreet) || streetTypeAndDirections.containsStreetSuffix(xstreet))
        && !containsOtherType(xstreet)) {
      return true;
    }
    return false;
  }

  /**
   * With two or more space-separated words, returns true if the first is a street prefix or the
   * last is a street suffix. A single word returns false. CN-region text is joined without spaces,
   * so it splits only if a token itself contains a space.
   */
  private boolean containsOtherType(String street) {
    String[] vals = StringUtils.split(street, " ");
    if (vals == null || vals.length <= 1) {
      return false;
    } else if (streetTypeAndDirections.containsStreetPrefix(vals[0])) {
      return true;
    } else if (streetTypeAndDirections.containsStreetSuffix(vals[vals.length - 1])) {
      return true;
    }
    return false;
  }

  /**
   * STREET and XSTREET tokens are concatenated without separators. A street ending in a door
   * number is rejected; a cross street ending in one is rejected only when a street also exists.
   */
  private boolean streetContainsDoor(String[] inputSequence, Tag[] outcomesSequence) {
    if (!isChineseModel()) {
      return false;
    }
    String street = new String();
    String xstreet = new String();
    for (int i = 0; i < outcomesSequence.length; i++) {
      if (outcomesSequence[i] == Tag.STREET) {
        street += inputSequence[i];
      } else if (outcomesSequence[i] == Tag.XSTREET) {
        xstreet += inputSequence[i];
      }
    }
    if (!street.isEmpty() && street.matches(CHN_DOOR_PATTERN)) {
      return true;
    } else if (!street.isEmpty() && !xstreet.isEmpty() && xstreet.matches(CHN_DOOR_PATTERN)) {
      return true;
    }
    return false;
  }

  /**
   * append("") adds nothing, so tokens run together. A multi-word suffix can match only if it sits
   * inside a single token. Either the street or the cross street ending in any listed suffix is
   * rejected.
   */
  private boolean streetEndWithBusStop(String[] inputSequence, Tag[] outcomesSequence) {
    String[] busSuffix = { "站", "公交", "bus station" };
    StringBuilder sb = new StringBuilder();
    StringBuilder xsb = new StringBuilder();
    for (int i = 0; i < inputSequence.length; i++) {
      if (outcomesSequence[i] == Tag.STREET) {
        sb.append(inputSequence[i]).append("");
      } else if (outcomesSequence[i] == Tag.XSTREET) {
        xsb.append(inputSequence[i]).append("");
      }
    }
    String street = sb.toString().trim();
    if (!street.isEmpty()) {
      for (String suf : busSuffix) {
        if (street.endsWith(suf)) {
          return true;
        }
      }
    }
    String xstreet = xsb.toString().trim();
    if (!xstreet.isEmpty()) {
      for (String suf : busSuffix) {
        if (xstreet.endsWith(suf)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The model name is compared case-insensitively.
   */
  private boolean isChineseModel() {
    return model.equalsIgnoreCase("chn") || model.equalsIgnoreCase("twn");
  }

  /**
   * Brand-with-address sequences are allowed in every region except CN and TW.
   */
  private boolean supportBrandStreet() {
    return Region.getCurrentRegion() != Region.CN && Region.getCurrentRegion() != Region.TW;
  }
}
