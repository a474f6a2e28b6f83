/*
 * Holds a decimal number right-aligned in a buffer of capacity fill characters: addNum places
 * digits at the tail and multiplyNum shifts them left to multiply by a power of ten. Both end with
 * update, which rescans the first capacity characters for the first and last non-'0' positions
 * (front and rear) that the next call relies on. toString parses those characters back into the
 * number.
 */
package com.fenvovel.commons.analyzers.number;

/**
 * Builds a number inside a fixed-capacity, zero-filled character buffer.
 */
public class NumberConstructor {
	private StringBuilder sb = null;
	private int capacity = 0;
	private int rear = 0;
	private int front = -1;

	private static final char ZERO = '0'; // '0' character in the ASCII table

	public NumberConstructor(int capacity, char fillZero) {
		this.sb = new StringBuilder(capacity);
		for (int i = 0; i < capacity; i++) {
			this.sb.append(fillZero);
		}

		this.capacity = capacity;

		this.rear = 0;
	}

	public boolean addNum(String num) {
		int length = num.length();

		if (length > this.capacity - this.rear) {
			return false;
		}

		// insert pushes the earlier characters past capacity, and only the first capacity
		// characters count: with capacity 4, "0000" plus "12" reads "0012".
		this.sb.insert(this.capacity - length, num); // insert number at the tail

		this.update();

		return true;
	}

	public boolean multiplyNum(String num) {

		int len = num.length() - 1;

		// The shift is one place less than num's length, so "10" moves "0012" to "0120". front is
		// -1 until a digit is added, so this returns false on an empty buffer.
		if (this.front <= len) {
			return false;
		}

		String insertStr = this.sb.substring(this.front, this.rear);

		sb.insert(this.front - len, insertStr);

		// set the tail '0'
		for (int i = 0; i < len; i++) {
			sb.setCharAt(this.rear - i - 1, ZERO);
		}

		this.update();

		return true;
	}

	public boolean isZero() {
		if (Integer.parseInt(this.toString()) == 0) {
			return true;
		}

		return false;
	}

	private void update() {
		// update the 'rear'

		this.rear = 0;

		this.front = -1;

		for (int i = this.capacity - 1; i >= 0; i--) {
			char cur = this.sb.charAt(i);

			if (this.rear == 0 && cur != ZERO) {
				this.rear = i + 1;
				break;
			}
		}

		// update the 'front'
		for (int i = 0; i < this.capacity; i++) {
			char cur = this.sb.charAt(i);

			if (this.front == -1 && cur != ZERO) {
				this.front = i;
				break;
			}
		}
	}

	@Override
	public String toString() {
		return String.valueOf(Integer.parseInt(this.sb.substring(0,
				this.capacity)));
	}

	public String toFullString() {
		return this.sb.substring(0, this.capacity) + ",front=" + this.front
				+ ",rear=" + this.rear;
	}
}
