/*
 * Common contract for preference types that expose a frequency count.
 */
package com.fenvovel.search.personalization.data.preference;

public interface PersonalizationPreference {
    int getFreq();
}
