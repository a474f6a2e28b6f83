/*
 * Growable big-endian byte buffer with two cursors: writes append at offset and grow the backing
 * array, reads consume from pos, and length is the current capacity rather than the amount
 * written. Variable-length integers use 7-bit groups with a high continuation bit; the signed form
 * gives the first byte a sign bit, a continuation bit and 6 value bits. Byte arrays and strings
 * are prefixed by a variable-length count, with Integer.MIN_VALUE standing for null. Bounds on
 * reads are checked only by assertions.
 */
package com.fenvovel.onboard.index.address.utils;

public final class ByteArray
{
	private byte[] data;
	private int offset;
	private int length;
	private int pos;

	private final static byte TRUE = (byte) 1;
	private final static byte FALSE = (byte) 0;

	public ByteArray(int size)
	{
		data = new byte[size];
		offset = 0;
		length = size;
		pos = 0;
	}

	/**
	 * Copies the bytes and resets both cursors, so reads start at 0 and writes overwrite from 0.
	 */
	public ByteArray(byte[] bytes)
	{
		this.length = bytes.length;
		data = new byte[this.length];
		System.arraycopy(bytes, 0, data, 0, length);
		pos = 0;
		offset = 0;
	}

	/**
	 * Copies the whole capacity and both cursors, so the copy continues reading and writing where
	 * the source stood.
	 */
	public ByteArray(ByteArray buf)
	{
		this.length = buf.length;
		this.offset = buf.offset;
		this.pos = buf.pos;
		data = new byte[this.length];
		System.arraycopy(buf.data, 0, data, 0, length);
	}

	/**
	 * Returns the full capacity, including never-written trailing zeros; trim() returns only the
	 * first offset bytes.
	 */
	public byte[] getData()
	{
		byte[] bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}

	public byte[] wrap()
	{
		byte[] bytes = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}

	public byte[] trim()
	{
		byte[] bytes = new byte[offset];
		System.arraycopy(data, 0, bytes, 0, offset);
		return bytes;
	}

	public byte[] remains()
	{
		byte[] bytes = new byte[length - pos];
		System.arraycopy(data, pos, bytes, 0, length - pos);
		return bytes;
	}

	public int getLength()
	{
		return length;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getPos()
	{
		return pos;
	}

	public void setPos(int pos)
	{
		// Out-of-range values are silently ignored, and pos cannot be set to length itself.
		if (pos >= 0 && pos < length)
			this.pos = pos;
	}

	public double readDouble()
	{
		return Double.longBitsToDouble(readLong());
	}

	public long readLong()
	{
		ensureRead(8);
		long b0 = data[pos] & 0xff;
		long b1 = data[pos + 1] & 0xff;
		long b2 = data[pos + 2] & 0xff;
		long b3 = data[pos + 3] & 0xff;
		long b4 = data[pos + 4] & 0xff;
		long b5 = data[pos + 5] & 0xff;
		long b6 = data[pos + 6] & 0xff;
		long b7 = data[pos + 7] & 0xff;
		pos += 8;
		// The first byte is the most significant: bytes 00 00 00 00 00 00 01 02 give 258.
		return (b0 << 56) + (b1 << 48) + (b2 << 40) + (b3 << 32) + (b4 << 24) + (b5 << 16) + (b6 << 8) + (b7 << 0);
	}

	public float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}

	public int readInt()
	{
		ensureRead(4);
		int result = readInt(data, pos);
		pos += 4;
		return result;
	}

	private static int readInt(byte[] buf, int pos)
	{
		int b0 = buf[pos] & 0xff;
		int b1 = buf[pos + 1] & 0xff;
		int b2 = buf[pos + 2] & 0xff;
		int b3 = buf[pos + 3] & 0xff;
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);
	}

	public short readShort()
	{
		ensureRead(2);
		int b0 = data[pos] & 0xff;
		int b1 = data[pos + 1] & 0xff;
		pos += 2;
		// The cast keeps the sign: bytes FF FE give -2.
		return (short) ((b0 << 8) + (b1 << 0));
	}

	/**
	 * Low group first: bytes AC 02 give 0x2C | (2 << 7) = 300. A fifth byte contributes only its
	 * low 4 bits, reaching bit 31, so 80 80 80 80 08 decodes to Integer.MIN_VALUE, the null marker
	 * that writeBytes writes.
	 */
	public int readVInt()
	{
		byte b = readByte();

		if (b >= 0)
			return b;

		int i = b & 0x7f;
		b = readByte();
		i |= (b & 0x7f) << 7;
		if (b >= 0)
			return i;

		b = readByte();
		i |= (b & 0x7f) << 14;
		if (b >= 0)
			return i;

		b = readByte();
		i |= (b & 0x7f) << 21;
		if (b >= 0)
			return i;

		b = readByte();
		i |= (b & 0x0F) << 28;
		if ((b & 0xf0) == 0)
			return i;

		// A fifth byte with any of its upper 4 bits set prints this message and still returns the
		// bits gathered so far.
		System.out.println("Please check the bytes, it seems to be wrong!");
		return i;
	}

	public int readNVInt()
	{
		byte b = readByte();
		int i;
		// First bytes 0 to 63 are the value itself. Otherwise bit 7 is the sign and bit 6 says
		// more bytes follow: 0x85 decodes to -5, and 64 02 decode to 36 | (2 << 6) = 164.
		if (b >= 0 && b < 0x40)
			return b;

		int sign = (b & 0x80) != 0 ? 1 : 0;
		i = b & 0x3f;

		if ((b & 0x40) == 0)
			return sign != 0 ? -i : i;
		
		b = readByte();
		i |= (b & 0x7f) << 6;
		if (b >= 0)
			return sign != 0 ? -i : i;

		b = readByte();
		i |= (b & 0x7f) << 13;
		if (b >= 0)
			return sign != 0 ? -i : i;

		b = readByte();
		i |= (b & 0x7f) << 20;
		if (b >= 0)
			return sign != 0 ? -i : i;

		b = readByte();
		i |= (b & 0x0f) << 27;
		if ((b & 0xf0) == 0)
			return sign != 0 ? -i : i;

		System.out.println("Please check the bytes, it seems to be wrong!");
		return i;
	}

	public char readChar()
	{
		ensureRead(2);
		int b0 = data[pos] & 0xff;
		int b1 = data[pos + 1] & 0xff;
		pos += 2;
		return (char) ((b0 << 8) + (b1 << 0));
	}

	public byte readByte()
	{
		ensureRead(1);
		return data[pos++];
	}

	public boolean readBoolean()
	{
		ensureRead(1);
		return data[pos++] == TRUE;
	}

	/**
	 * Decodes with the platform default charset, matching writeString's getBytes().
	 */
	public String readString()
	{
		byte[] byteRet = readBytes();
		if (byteRet == null)
			return null;
		else
			return new String(byteRet);
	}

	public byte[] readBytes()
	{
		// A prefix of 0 gives an empty array and Integer.MIN_VALUE gives null, mirroring
		// writeBytes.
		int len = readVInt();
		if (len == 0)
			return new byte[0];
		if (len == Integer.MIN_VALUE)
			return null;
		ensureRead(len);
		byte[] ret = new byte[len];
		System.arraycopy(data, pos, ret, 0, len);
		pos += len;
		return ret;
	}

	public ByteArray writeDouble(double v)
	{
		writeLong(Double.doubleToLongBits(v));
		return this;
	}

	public ByteArray writeFloat(float v)
	{
		writeInt(Float.floatToIntBits(v));
		return this;
	}

	public ByteArray writeLong(long v)
	{
		ensureWrite(8);
		data[offset] = (byte) (v >>> 56 & 0xff);
		data[offset + 1] = (byte) (v >>> 48 & 0xff);
		data[offset + 2] = (byte) (v >>> 40 & 0xff);
		data[offset + 3] = (byte) (v >>> 32 & 0xff);
		data[offset + 4] = (byte) (v >>> 24 & 0xff);
		data[offset + 5] = (byte) (v >>> 16 & 0xff);
		data[offset + 6] = (byte) (v >>> 8 & 0xff);
		data[offset + 7] = (byte) (v >>> 0 & 0xff);
		offset += 8;
		return this;
	}

	public ByteArray writeInt(int v)
	{
		ensureWrite(4);
		writeInt(data, offset, v);
		offset += 4;
		return this;
	}

	private static void writeInt(byte[] buf, int offset, int v)
	{
		buf[offset] = (byte) (v >>> 24 & 0xff);
		buf[offset + 1] = (byte) (v >>> 16 & 0xff);
		buf[offset + 2] = (byte) (v >>> 8 & 0xff);
		buf[offset + 3] = (byte) (v >>> 0 & 0xff);
	}

	/**
	 * 300 is written as AC 02; any negative value has bit 31 set and always takes five bytes.
	 */
	public ByteArray writeVInt(int v)
	{
		// 0111_1111
		while ((v & ~0x7f) != 0)
		{
			writeByte((byte) (v & 0x7f | 0x80));
			v >>>= 7;
		}
		writeByte((byte) v);
		return this;
	}

	/**
	 * Inverse of readNVInt: a value with no bits above the low 6 takes one byte (-5 becomes 0x85),
	 * larger magnitudes set bit 6 in the first byte and continue in 7-bit groups.
	 */
	public ByteArray writeNVInt(int v)
	{
		int wv;
		if (v >= 0)
		{
			if ((v & ~0x3f) != 0)
			{
				writeByte((byte) (v & 0x3f | 0x40)); //'0100_0000' 
				v >>>= 6;
				while ((v & ~0x7f) != 0)
				{
					writeByte((byte) (v & 0x7f | 0x80));
					v >>>= 7;
				}
			}
				

			writeByte((byte) v);
		}
		else
		{
			wv = -v;
			if ((wv & ~0x3f) != 0)
			{
				writeByte((byte) (wv & 0x3f | 0xc0));//1100_0000
				wv >>>= 6;
				while ((wv & ~0x7f) != 0)
				{
					writeByte((byte) (wv & 0x7f | 0x80));
					wv >>>= 7;
				}
				writeByte((byte) wv);
			}
			else
				writeByte((byte) (wv | 0x80));	//1000_0000
		}
		return this;
	}

	public ByteArray writeShort(short v)
	{
		ensureWrite(2);
		data[offset] = (byte) (v >>> 8 & 0xff);
		data[offset + 1] = (byte) (v >>> 0 & 0xff);
		offset += 2;
		return this;
	}

	public ByteArray writeChar(char v)
	{
		ensureWrite(2);
		data[offset] = (byte) (v >>> 8 & 0xff);
		data[offset + 1] = (byte) (v >>> 0 & 0xff);
		offset += 2;
		return this;
	}

	public ByteArray writeByte(byte v)
	{
		ensureWrite(1);
		data[offset] = v;
		offset += 1;
		return this;
	}

	public ByteArray writeBoolean(boolean v)
	{
		ensureWrite(1);
		if (v)
			data[offset] = TRUE;
		else
			data[offset] = FALSE;
		offset++;
		return this;
	}

	/**
	 * Expects a char count written by writeInt and then length-prefixed bytes; the count sizes the
	 * char array. The first loop copies plain ASCII directly, and the switch decodes 1-, 2- and
	 * 3-byte sequences, throwing RuntimeException on truncated or malformed input.
	 */
	public String readUTF8()
	{
		int utfLen = readInt();

		char str[] = new char[utfLen];
		byte[] buffer = readBytes();
		if (buffer == null)
			return null;
		int len = buffer.length;
		int c, char2, char3;
		int count = 0;
		int strlen = 0;
		while (count < len)
		{
			c = buffer[count] & 0xff;
			if (c > 127)
			{
				break;
			}
			count++;
			str[strlen++] = (char) c;
		}

		while (count < len)
		{
			c = buffer[count] & 0xff;
			switch (c >> 4)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					count++;
					str[strlen++] = (char) c;
					break;
				case 12:
				case 13:
					count += 2;
					if (count > len)
						throw new RuntimeException("UTF8: partial character at end");
					char2 = buffer[count - 1];
					if ((char2 & 0xC0) != 0x80)
						throw new RuntimeException("UTF8: input around byte " + count);
					str[strlen++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14:
					count += 3;
					if (count > len)
						throw new RuntimeException("UTF8: partial character at end");
					char2 = buffer[count - 2];
					char3 = buffer[count - 1];
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new RuntimeException("UTF8:  around byte " + (count - 1));
					str[strlen++] = (char) (((c & 0x0f) << 12) | ((char2 & 0x3f) << 6) | ((char3 & 0x3f) << 0));
					break;
				default:
					throw new RuntimeException("UTF8:  around byte " + count);
			}
		}
		return new String(str, 0, strlen);
	}

	/**
	 * Null is written as count 0 followed by the null-bytes marker. U+0000 is outside the one-byte
	 * range and so takes two bytes. A char such as U+00E9 becomes C3 A9. The char count is written
	 * before the bytes, which readUTF8 expects.
	 */
	public ByteArray writeUTF8(String str)
	{
		if (str == null)
		{
			writeInt(0);
			writeBytes(null);
			return this;
		}
		int strlen = str.length();
		int utflen = 0;
		int count = 0;
		for (int i = 0; i < strlen; i++)
		{
			char c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F))
				utflen++;
			else if (c > 0x07FF)
				utflen += 3;
			else
				utflen += 2;
		}
		// The limit counts encoded bytes, not chars.
		if (utflen > 65535)
			throw new RuntimeException("UTF8: encoded string too long " + utflen + " bytes");

		byte[] bytearr = new byte[utflen];
		for (int i = 0; i < strlen; i++)
		{
			char c = str.charAt(i);

			if ((c >= 0x0001) && (c <= 0x007F))
			{
				bytearr[count++] = (byte) c;
			}
			else
			{
				if (c > 0x07FF)
				{
					bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
					bytearr[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
					bytearr[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				}
				else
				{
					bytearr[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
					bytearr[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				}
			}

		}
		writeInt(strlen);
		writeBytes(bytearr);
		return this;
	}

	public ByteArray writeString(String v)
	{
		if (v == null)
			writeBytes(null);
		else
			writeBytes(v.getBytes());
		return this;
	}

	/**
	 * The off and len checks are assertions only. Null writes the five-byte MIN_VALUE prefix, and
	 * an empty array writes a single 0 byte.
	 */
	public ByteArray writeBytes(byte[] bs, int off, int len)
	{
		int byteLen = bs == null ? 0 : bs.length;
		assert (len <= byteLen);
		assert (off <= byteLen);
		if (bs == null)
		{
			writeVInt(Integer.MIN_VALUE);
			return this;
		}
		if (len == 0)
		{
			writeVInt(0);
			return this;
		}

		writeVInt(len);
		// Room for the payload is ensured only after the prefix is written, because the prefix
		// itself may grow the buffer.
		ensureWrite(len);

		System.arraycopy(bs, off, data, offset, len);
		offset += len;
		return this;
	}

	public ByteArray writeBytes(byte[] bs)
	{
		int len = bs == null ? 0 : bs.length;
		return writeBytes(bs, 0, len);
	}

	private void ensureRead(int i)
	{
		// With assertions off nothing is checked: reads between offset and length return unwritten
		// zeros, and reads past length throw ArrayIndexOutOfBoundsException.
		assert (i >= 0 && i + pos <= length);
	}

	public boolean hasRemaining()
	{
		return pos < length;
	}

	private void ensureWrite(int i)
	{
		assert (i >= 0);

		if (offset + i > length)
		{
			// Capacity at least doubles: capacity 10 with offset 8 and an 8-byte write grows to
			// max(20, 16) = 20, and capacity 0 with a 4-byte write grows to 4.
			int buflen = Math.max(2 * length, offset + i);
			byte[] newbuf = new byte[buflen];
			System.arraycopy(data, 0, newbuf, 0, length);
			length = buflen;
			data = null;
			data = newbuf;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			// Lists every byte of the capacity as a signed decimal, so 0xFF shows as -1.
			sb.append(data[i]);
			sb.append(' ');
		}
		return "ByteArray[pos=" + pos + ";offset=" + offset + ";length=" + length + ";data='" + sb.toString() + "]";
	}
}
