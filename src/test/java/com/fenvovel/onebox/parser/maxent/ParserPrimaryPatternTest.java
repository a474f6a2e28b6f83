package com.fenvovel.onebox.parser.maxent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.onebox.parser.config.ModelSetting.PrimaryPattern;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import org.junit.Test;

/**
 * The order of admin, street and POI parts a model accepts (Parser.isPrimaryPattern): repeated
 * types collapse, AdminFirst needs an admin first, AdminLast takes a city-first shape only in a
 * country that writes the city first.
 */
public class ParserPrimaryPatternTest {

    private static boolean accepts(PrimaryPattern pattern, ParsedPath path, ACCountry userCountry) {
        ModelSetting setting = new ModelSetting();
        setting.setModelName("usa");
        setting.setPrimaryPattern(pattern);
        Parser parser = new Parser();
        parser.setModelSetting(setting);
        LocationContext location = new LocationContext();
        location.setAcCountry(userCountry);
        return parser.isPrimaryPattern(path, location);
    }

    /** tags and tokens alternate: TAG, token, TAG, token ... */
    private static ParsedPath path(List<ACCountry> knowledgeCountries, String... tagsAndTokens) {
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        for (int i = 0; i < tagsAndTokens.length; i += 2) {
            tokens.add(new ParsedToken(Tag.valueOf(tagsAndTokens[i]), tagsAndTokens[i + 1]));
        }
        ParsedPath path = new ParsedPath("maxent", knowledgeCountries);
        path.setParsedTokenList(tokens);
        return path;
    }

    @Test
    public void adminFirstNeedsAnAdminBeforeTheRest() {
        assertTrue(accepts(PrimaryPattern.AdminFirst, path(null, "CITY", "berlin", "STATE", "be", "STREET", "hauptstr"), null));
        assertFalse(accepts(PrimaryPattern.AdminFirst, path(null, "STREET", "main st", "CITY", "boston"), null));
        // door and street are one part type, and a path of one type is always accepted
        assertTrue(accepts(PrimaryPattern.AdminFirst, path(null, "DOOR", "12", "STREET", "main st"), null));
        assertTrue(accepts(PrimaryPattern.NASequence, path(null, "STREET", "main st", "CITY", "boston"), null));
    }

    @Test
    public void adminLastTakesCityFirstOnlyWhereTheCountryWritesItSo() {
        assertTrue(accepts(PrimaryPattern.AdminLast, path(null, "DOOR", "12", "STREET", "main st", "CITY", "boston"), null));
        assertTrue(accepts(PrimaryPattern.AdminLast, path(null, "CITY", "boston", "STREET", "main st", "DOOR", "12"), ACCountry.US));
        assertFalse(accepts(PrimaryPattern.AdminLast, path(null, "CITY", "london", "STREET", "oxford st"), ACCountry.GB));
        // countries known from the query win over the user's country
        assertFalse(accepts(PrimaryPattern.AdminLast, path(Arrays.asList(ACCountry.FRANCE), "CITY", "paris", "BRAND", "fnac"), ACCountry.US));
        assertTrue(accepts(PrimaryPattern.AdminLast, path(Arrays.asList(ACCountry.FRANCE, ACCountry.US), "CITY", "paris", "BRAND", "fnac"), ACCountry.GB));
        // other city-first shapes are not taken
        assertFalse(accepts(PrimaryPattern.AdminLast, path(null, "CITY", "boston", "DOOR", "12", "STREET", "main st"), ACCountry.US));
    }
}
