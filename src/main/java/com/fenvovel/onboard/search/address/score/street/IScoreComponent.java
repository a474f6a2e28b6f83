/*
 * Contract for a score component, giving a representative string and a number.
 */
package com.fenvovel.onboard.search.address.score.street;

public interface IScoreComponent {
    String getRepString();
    int getRepNumber();
}
