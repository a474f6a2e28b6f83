package org.wltea.analyzer.core;

/**
 * Lexemes kept in order (see Lexeme.compareTo) in a doubly linked list, each at most once.
 */
class QuickSortSet {
	private Cell head;
	private Cell tail;
	private int size;

	QuickSortSet() {
		this.size = 0;
	}

	/**
	 * Adds the lexeme at its place; false when an equal lexeme is already in the set.
	 */
	boolean addLexeme(Lexeme lexeme) {
		Cell newCell = new Cell(lexeme);
		if (this.size == 0) {
			this.head = newCell;
			this.tail = newCell;
			this.size++;
			return true;
		}
		if (this.tail.compareTo(newCell) == 0) {
			return false;
		}
		if (this.tail.compareTo(newCell) < 0) {
			// after the tail
			this.tail.next = newCell;
			newCell.prev = this.tail;
			this.tail = newCell;
			this.size++;
			return true;
		}
		if (this.head.compareTo(newCell) > 0) {
			// before the head
			this.head.prev = newCell;
			newCell.next = this.head;
			this.head = newCell;
			this.size++;
			return true;
		}
		// from the tail backwards to the first cell not greater than the new one
		Cell index = this.tail;
		while (index != null && index.compareTo(newCell) > 0) {
			index = index.prev;
		}
		if (index.compareTo(newCell) == 0) {
			return false;
		}
		newCell.prev = index;
		newCell.next = index.next;
		index.next.prev = newCell;
		index.next = newCell;
		this.size++;
		return true;
	}

	Lexeme peekFirst() {
		return this.head != null ? this.head.lexeme : null;
	}

	Lexeme pollFirst() {
		if (this.size == 0) {
			return null;
		}
		Lexeme first = this.head.lexeme;
		this.head = this.head.next;
		if (this.head != null) {
			this.head.prev = null;
		} else {
			this.tail = null;
		}
		this.size--;
		return first;
	}

	Lexeme peekLast() {
		return this.tail != null ? this.tail.lexeme : null;
	}

	Lexeme pollLast() {
		if (this.size == 0) {
			return null;
		}
		Lexeme last = this.tail.lexeme;
		this.tail = this.tail.prev;
		if (this.tail != null) {
			this.tail.next = null;
		} else {
			this.head = null;
		}
		this.size--;
		return last;
	}

	int size() {
		return this.size;
	}

	boolean isEmpty() {
		return this.size == 0;
	}

	Cell getHead() {
		return this.head;
	}

	/**
	 * A cell of the list.
	 */
	static class Cell implements Comparable<Cell> {
		private Cell prev;
		private Cell next;
		private final Lexeme lexeme;

		Cell(Lexeme lexeme) {
			if (lexeme == null) {
				throw new IllegalArgumentException("lexeme must not be null");
			}
			this.lexeme = lexeme;
		}

		@Override
		public int compareTo(Cell o) {
			return this.lexeme.compareTo(o.lexeme);
		}

		Cell getNext() {
			return this.next;
		}

		Lexeme getLexeme() {
			return this.lexeme;
		}
	}
}
