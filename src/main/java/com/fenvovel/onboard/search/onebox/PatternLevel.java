/*
 * Three pattern levels, each carrying a fixed integer weight: 5, 3 and 1.
 */
package com.fenvovel.onboard.search.onebox;

public enum PatternLevel {
    HIGHT(5), MEDIUM(3), LOW(1);
    
    private int level;
    
    PatternLevel(int level) {
        this.level = level;
    }
    
    public int getLevel() {
        return level;
    }
}
