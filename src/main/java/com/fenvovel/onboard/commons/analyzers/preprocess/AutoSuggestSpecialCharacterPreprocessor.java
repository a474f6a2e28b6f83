package com.fenvovel.onboard.commons.analyzers.preprocess;

/**
 * The special character forms of a name for auto suggestion (see
 * {@link SpecialCharactersPreprocessor}), so that a user typing a name without its apostrophe,
 * hyphen or dots still finds it.
 */
public class AutoSuggestSpecialCharacterPreprocessor extends SpecialCharactersPreprocessor
{
}
