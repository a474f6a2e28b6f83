/*
 * Base for script character sets. Each subclass supplies the code points in chars; loadCharMap
 * turns them into a lookup map used by contains. count tallies the matches found by the detector.
 * compareTo ranks sets for CharsetDetectorKnowledge's mixed-script result.
 */
package com.fenvovel.search.knowledge.util;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCharSet implements Comparable<AbstractCharSet> {
	
	protected int count;
	protected int[] chars;
	protected CharsetEnum charsetEnum;
	private Map<Character, Character> charsetMap = new HashMap<>();
	
	
	/**
	 * chars must be assigned before this runs. Each int is narrowed to char, and only the map's
	 * keys are used.
	 */
	protected void loadCharMap(){	
		for(int i=0;i<chars.length;i++){
			charsetMap.put((char) chars[i], null);
		}
	}
	
	public boolean contains(char ch){
		return this.charsetMap.containsKey(ch);
	}
	
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

	public void addCountOne(){
		this.count++;
	}

	
	public CharsetEnum getCharsetEnum() {
		return charsetEnum;
	}

	public void setCharsetEnum(CharsetEnum charsetEnum) {
		this.charsetEnum = charsetEnum;
	}

	@Override
	public String toString() {
		return "AbstractCharSet [count=" + count + ", charsetEnum=" + charsetEnum + "]";
	}

	@Override
	public int compareTo(AbstractCharSet charSet){
		if(charSet.getCharsetEnum() == CharsetEnum.LATIN){
			return -1;
		}else if(this.getCharsetEnum() == CharsetEnum.LATIN){
			return 1;
		}
		return charSet.getCount() - this.getCount();
	}
}
