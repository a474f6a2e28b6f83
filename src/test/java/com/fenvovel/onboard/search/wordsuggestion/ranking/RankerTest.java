package com.fenvovel.onboard.search.wordsuggestion.ranking;

import static org.junit.Assert.assertEquals;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.typesafe.config.ConfigFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Suggestion ranking from the "ws-ranking" setting: each type starts at its configured score, and
 * every suggestion handed out lowers its type, and the lower types of its group, by the group's
 * dropping rate, so types take turns.
 */
public class RankerTest {

    @BeforeClass
    public static void configure() {
        SearchConfig.load(ConfigFactory.parseString("ws-ranking = \"place: TOP_BRAND=100, BRAND=90, "
                + "CATEGORY_NAME=88, dropping_rate=5; admin: CITY_TYPO=1, CAPITAL=200; nogroup: STREET=3\""));
    }

    private static int rank(Ranker ranker, RankingType type) {
        Sentence sentence = new Sentence();
        sentence.setRankingType(type);
        sentence.setRankingScore(-7);
        ranker.rank(sentence);
        return sentence.getRankingScore();
    }

    @Test
    public void scoresDropAsTheyAreHandedOut() {
        Ranker ranker = Ranker.getRanker();
        assertEquals(90, rank(ranker, RankingType.BRAND));
        assertEquals(85, rank(ranker, RankingType.CATEGORY_NAME));
        assertEquals(100, rank(ranker, RankingType.TOP_BRAND));
        assertEquals(95, rank(ranker, RankingType.TOP_BRAND));
        assertEquals(85, rank(ranker, RankingType.BRAND));
        assertEquals(80, rank(ranker, RankingType.CATEGORY_NAME));
        // another group drops by the default rate of 5; a type of no group keeps its score
        assertEquals(200, rank(ranker, RankingType.CAPITAL));
        assertEquals(195, rank(ranker, RankingType.CAPITAL));
        assertEquals(-7, rank(ranker, RankingType.STREET));
        // each ranker starts again from the configured scores
        assertEquals(90, rank(Ranker.getRanker(), RankingType.BRAND));
    }
}
