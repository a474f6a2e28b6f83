/*
 * Keeps a running min, max, sum and count of the values passed to update, and getAvg derives an
 * integer mean from them.
 */
package com.fenvovel.onboard.commons.utils.report;

public class FieldSize {
    private int min = Integer.MAX_VALUE;
    private int max = Integer.MIN_VALUE ;
    private int total = 0;
    private int num = 0;
    
    public void update(Integer value){
        max = Math.max(max, value);
        min = Math.min(min, value);
        total += value;
        num++;
    }

    @Override
    public String toString() {
        return "OneFieldInfo [min=" + min + ", max=" + max + ", total=" + total + ", num=" + num + "]";
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
    
    public int getTotal() {
        return total;
    }

    public int getNum() {
        return num;
    }
    
    public int getAvg() {
        // Integer division truncates (total 7 over 2 values gives 3); before any update num is 0
        // and this throws ArithmeticException.
        return total / num;
    }

}
