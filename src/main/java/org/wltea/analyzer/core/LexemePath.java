/*
 * Holds a chain of lexemes with a start offset, an end offset and an effective length, kept in
 * step as lexemes are added or removed. The arbitrator grows a run of overlapping lexemes with
 * addMixedLexeme, and builds one non-overlapping reading of it with addUnmixedLexeme and
 * removeTail. validateMix decides overlap against the current span. compareTo ranks readings so
 * that the smallest element of a sorted set is the preferred path.
 */
package org.wltea.analyzer.core;

/**
 * 詞元Path
 */
class LexemePath extends QuickSortSet implements Comparable<LexemePath>{

	// path起始位置
	private int start = -1;
	// path終止位置
	private int end = -1;
	// path 的有效词长
	private int length = 0;

	/**
	 * 添加语义上有歧义的词元链
	 */
	boolean addMixedLexeme(Lexeme lexeme) {
		if(isEmpty()){
			//empty
			addLexeme(lexeme);
			start = lexeme.getBegin();
			end = lexeme.getBegin() + lexeme.getLength();
			length = lexeme.getLength();
			return true;
		} else if(validateMix(lexeme)){
			// lexeme与当前LexemePath有歧义交叉
			addLexeme(lexeme);
			end = Math.max(end, lexeme.getBegin() + lexeme.getLength());
			// 重置有效词长为整个Path长度
			length = end - start;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 添加无歧义的词元到path末尾
	 */
	boolean addUnmixedLexeme(Lexeme lexeme) {
		if(isEmpty()) {
			//empty
			addLexeme(lexeme);
			start = lexeme.getBegin();
			end = lexeme.getBegin() + lexeme.getLength();
			length = lexeme.getLength();
			return true;
		} else if (validateMix(lexeme)) {
			// lexeme与当前LexemePath有歧义交叉
			return false;
		} else {
			addLexeme(lexeme);
			start = this.peekFirst().getBegin();
			Lexeme lastLexeme = this.peekLast();
			end = lastLexeme.getBegin() + lastLexeme.getLength();
			// Only the lexemes' own lengths are summed, so gaps don't count: lexemes [0,2) and
			// [3,5) give total length 5 but effective length 4.
			length += lexeme.getLength();
			return true;
		}
	}

	/**
	 * 移除path末尾的词元单元，并收缩path
	 */
	Lexeme removeTail(){
		Lexeme tail = this.pollLast();
		if(isEmpty()){
			//如果移除last后，path已经为空
			start = end = -1;
			length = 0;
		} else{
			// Start stays as is because only the tail goes; end moves back to the new last lexeme.
			length  -= tail.getLength();
			Lexeme newTail = this.peekLast();
			end = newTail.getBegin() + newTail.getLength();
		}
		return tail;
	}

	/**
	 * 检测词元位置交叉（有歧义的切分）
	 */
	boolean validateMix(Lexeme lexeme){
		// Overlap is tested against the path's span, not against each lexeme. With span [2,5), a
		// lexeme at 4 overlaps by the first test, one at 0 of length 3 overlaps by the second, and
		// one at 5 overlaps by neither.
		if(lexeme.getBegin() >= start && lexeme.getBegin() < end)
			// 词元对于本路径的头部存在歧义
			return true;
		else if(start >= lexeme.getBegin() && start < lexeme.getBegin() + lexeme.getLength())
			// 词元与本路径的头部在实际意义上存在交集
			return true;
		else
			//词元与此路径无交叉
			return false;
	}

	int getStart() { return start; }

	int getEnd() { return end; }

    /**
     * 获取path的有效长度
     */
    int getEffectiveLength() { return length; }

	/**
	 * Path的总长度（Path的起始位置到结束位置长度，忽略内容与断开）
	 */
	int getTotalLength() { return end - start; }

	/**
	 * 获取LexemePath的长度权重（各词元长度的乘积）
	 */
	int getLengthWeight(){
		int weight = 1;
		QuickSortSet.Cell c = this.getHead();
		while(c != null && c.getLexeme() != null){
			weight *= c.getLexeme().getLength();
			c = c.getNext();
		}
		
		return weight;
	}

	/**
	 * 獲取LexemePath的路徑位置權重
	 * 每个词元 序号 * len 累加起来
	 * 靠前的词优先原则
	 */
	int getPositionWeight(){
		int pathSum = 0;
		int index = 1;
		QuickSortSet.Cell c = this.getHead();
		while(c != null && c.getLexeme() != null){
			// Later lexemes weigh more: lengths 1 then 3 give 1*1+2*3=7, while 3 then 1 give 5.
			pathSum += index++ * c.getLexeme().getLength();
			c = c.getNext();
		}
		return pathSum;
	}

	@Override
	protected LexemePath clone(){
		// The clone is a separate set, so later additions or removeTail calls on this path leave
		// the stored snapshot unchanged.
		LexemePath theClone = new LexemePath();
		theClone.start = start;
		theClone.end = end;
		theClone.length = length;
		QuickSortSet.Cell c = this.getHead();
		while(c != null && c.getLexeme() != null){
			theClone.addLexeme(c.getLexeme());
			c = c.getNext();
		}
		return theClone;
	}

    /**
     * path优选规则
     * 1. length (有效长度)
     * 2. number of lexemes (词元个数)
     * 3. total length (总长度)
     * 4. end
     * 5. weight (Length)
     * 6. weight (Position)
     */
    @Override
	public int compareTo(LexemePath o) {
		if(o == null) { /* invalid */ return 1; }

        // A lower result sorts first, so the winner has the larger effective length, then fewer
        // lexemes, a larger total length, a later end, and larger length and position weights. A
        // tie returns 0, and a TreeSet then keeps the earlier candidate.
        if(this.length != o.length) { return o.length - this.length; }
        if(this.size() != o.size()) { return this.size() - o.size(); }
        if(this.getTotalLength() != o.getTotalLength()) { return o.getTotalLength() - this.getTotalLength(); }
        if(this.end != o.end) { return o.end - this.end; }
        if(this.getLengthWeight() != o.getLengthWeight()) { return o.getLengthWeight() - this.getLengthWeight(); }
        if(this.getPositionWeight() != o.getPositionWeight()) { return o.getPositionWeight() - this.getPositionWeight(); }

		// first has precedence
	    return 0;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Begin  : ").append(start).append("\n");
		sb.append("End  : ").append(end).append("\n");
		sb.append("Effective Length  : ").append(length).append("\n");
		QuickSortSet.Cell lexemeCell = this.getHead();
		while(lexemeCell != null){
			sb.append("lexeme : ").append(lexemeCell.getLexeme()).append("\n");
			lexemeCell = lexemeCell.getNext();
		}
		return sb.toString();
	}
}
