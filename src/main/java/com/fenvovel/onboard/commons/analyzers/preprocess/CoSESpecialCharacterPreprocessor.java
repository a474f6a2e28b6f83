package com.fenvovel.onboard.commons.analyzers.preprocess;

/**
 * The special character forms of a place query (see {@link SpecialCharactersPreprocessor}), used
 * to expand the query before place search.
 */
public class CoSESpecialCharacterPreprocessor extends SpecialCharactersPreprocessor
{
}
