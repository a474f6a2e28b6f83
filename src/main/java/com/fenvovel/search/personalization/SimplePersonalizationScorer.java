/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenvovel.search.personalization;

public class SimplePersonalizationScorer
{
}
