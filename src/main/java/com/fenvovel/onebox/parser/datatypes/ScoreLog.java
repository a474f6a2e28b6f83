/*
 * Appends one Score entry per call, keeping the order in which adjustments were recorded. The log
 * only records entries and never computes a total.
 */
package com.fenvovel.onebox.parser.datatypes;

import java.util.ArrayList;
import java.util.List;

public class ScoreLog {
	private List<Score> scoreList = new ArrayList<Score>();

	public ScoreLog() {}
	
	/**
	 * A null log, or one whose list is null, leaves this log empty. Otherwise the list is copied,
	 * but the Score entries themselves are shared.
	 */
	public ScoreLog(ScoreLog scoreLog) {
        if (scoreLog == null || scoreLog.getScoreList() == null) {
            return;
        } else {        	
        	this.scoreList = new ArrayList<>(scoreLog.getScoreList());
        }
    }	

	public void subtract(String source, double value) {
		scoreList.add(new Score(Score.Operator.Subtract, source, value));
	}

	public void add(String source, double value) {
		scoreList.add(new Score(Score.Operator.Add, source, value));
	}

	public void multiply(String source, double value) {
		scoreList.add(new Score(Score.Operator.Multiply, source, value));
	}

	public void divide(String source, double value) {
		scoreList.add(new Score(Score.Operator.Divide, source, value));
	}

	/**
	 * Assign discards all earlier entries, so after assign("x", 5) the log holds just that one
	 * entry.
	 */
	public void assign(String source, double value) {
		scoreList.clear();
		scoreList.add(new Score(Score.Operator.Assign, source, value));
	}

	public List<Score> getScoreList() {
		return scoreList;
	}

    @Override
    public String toString() {
        return scoreList.toString();
    }
}
