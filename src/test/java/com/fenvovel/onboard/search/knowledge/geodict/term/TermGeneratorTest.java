package com.fenvovel.onboard.search.knowledge.geodict.term;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A term laid out by a pattern with a word count reads back the name and geohash it was built from,
 * whether or not the count digit was written.
 */
public class TermGeneratorTest {

    @Test
    public void aNameOfMoreThanThreeWordsReadsBackWhole() {
        TermGenerator generator = new TermGenerator(TermPattern.generatePattern("geohash5+word_count+name"));
        String term = generator.buildTermForIndexing("el camino real north", "9q9hv", null);
        assertEquals("9q9hvel camino real north", term);
        assertEquals("el camino real north", generator.getName(term));
        assertEquals("9q9hv", generator.getGeohash(term));
        String shortTerm = generator.buildTermForIndexing("villa st", "9q9hv", null);
        assertEquals("villa st", generator.getName(shortTerm));

        TermGenerator countFirst = new TermGenerator(TermPattern.generatePattern("word_count+geohash5+name"));
        assertEquals("9q9hv", countFirst.getGeohash(countFirst.buildTermForIndexing("el camino real north", "9q9hv", null)));
    }
}
