/*
 * Packs integers into a byte array as groups of width+1 bits, lowest-order group first. Each group
 * has width payload bits and a continuation bit (1 << width) that is set while more groups follow,
 * so width must be at most 7 for a group to fit in a byte. Groups fill each byte from the most
 * significant bit and may span two bytes. offsetIndex/offsetBit track writing and posIndex/posBit
 * track reading, so values must be read back with the same width and method used to write them.
 */
package com.fenvovel.onboard.index.address.utils;

import java.util.Arrays;

public class BitArray {
  /**
   * Backing buffer; ensureWrite swaps in a larger copy, so an array passed to the constructor
   * stops reflecting writes once the buffer has grown.
   */
  byte[] data;
  /**
   * offset in data
   */
  int offsetIndex;
  /**
   * offset in a byte
   */
  int offsetBit;
  /**
   * payload bits per group; each group also carries one continuation bit
   */
  int width;
  /**
   * pointer used for reading, the usage of this variable is same with offset
   */
  int posIndex;
  int posBit;

  public BitArray(byte[] data, int width) {
    this.data = data;
    this.width = width;
  }

  public BitArray(int initialLength, int width) {
    this.data = new byte[initialLength];
    this.width = width;
  }

  /**
   * write a variable-length integer that may be negative, the first group keeps a sign bit
   */
  public void writeNVInt(int value) {
    // Example with width 3 and value -5: abs is 5; the first group keeps the low width-1 bits, 01;
    // the sign bit 4 makes it 101; 5 >>> 2 = 1 is non-zero, so the continuation bit 8 gives 1101.
    // The loop then writes 1 as 0001.
    int abs = Math.abs(value);
    byte first = (byte) (0xFF & (abs & (255 >> 8 - width + 1)));
    if (value < 0) {
      first |= 1 << (width - 1);
    }
    if ((abs >>> (width - 1)) != 0) {
      first |= 1 << width;
    }
    writeValue(first);
    abs >>>= width - 1;
    while (abs != 0) {
      byte current = (byte) (0xFF & (abs & (255 >> 8 - width)));
      if ((abs >>> width) != 0) {
        current |= 1 << width;
      }
      writeValue(current);
      abs >>>= width;
    }
  }

  private void writeValue(byte value) {
    // Two bytes are reserved because a group may spill into the byte after offsetIndex.
    ensureWrite(2);
    int emptyBit = 8 - offsetBit;
    if (emptyBit >= (width + 1)) {
      data[offsetIndex] |= (value) << 8 - offsetBit - width - 1;
      if (offsetBit + width + 1 == 8) {
        offsetBit = 0;
        offsetIndex++;
      } else {
        offsetBit = offsetBit + width + 1;
      }
    } else {
      // the group spans two bytes
      data[offsetIndex] |= value >>> (width + 1 - emptyBit);
      int shift = (width + 1 - emptyBit);
      data[++offsetIndex] = (byte) ((value << (8 - shift)) & 255);
      offsetBit = shift;
    }
  }

  public byte[] toBytes() {
    // With offsetBit 0 the last written byte is full, e.g. width 3 after two groups is 8 bits,
    // offsetIndex 1, so one byte is returned; otherwise the partial byte is included as well.
    if (offsetBit == 0) {//means last element full filled
      return Arrays.copyOfRange(data, 0, offsetIndex);
    } else {
      return Arrays.copyOfRange(data, 0, offsetIndex + 1);
    }
  }

  public int readNVInt() {
    byte first = readValue();
    boolean sign = (first & (1 << (width - 1))) != 0;
    boolean heighter = (first & (1 << width)) != 0;//is has the higher bits
    if (!heighter) {
      if (sign) {
        return -(first & (~(1 << (width - 1))));
      } else {
        return first;
      }
    } else {
      // Keeps only the width-1 payload bits; each later group adds width bits above those already
      // read, shifted by width-1, then 2*width-1, and so on.
      int intValue = first & (~(1 << (width - 1))) & (255 >>> (8 - width));
      byte v;
      int count = 0;
      do {
        v = readValue();
        count++;
        if (count == 1) {
          intValue |= ((255 >>> (8 - width)) & v) << width - 1;
        } else {
          intValue |= ((255 >>> (8 - width)) & v) << width - 1 + width * (count - 1);
        }
      } while ((v & (1 << width)) != 0);
      return sign ? -intValue : intValue;
    }
  }

  private byte readValue() {
    byte current = data[posIndex];
    int remainingSpace = 8 - posBit;
    byte value;
    if (remainingSpace >= (width + 1)) {
      value = (byte) (((current >>> (8 - posBit - width - 1)) & (255 >>> (8 - width - 1))));
      if (remainingSpace == width + 1) {
        posIndex++;
        posBit = 0;
      } else {
        posBit = posBit + width + 1;
      }
    } else {
      byte first = (byte) (current & (255 >>> (8 - remainingSpace)));
      byte second = data[++posIndex];
      int secondShift = width + 1 - remainingSpace;
      // A spanning group joins the low remainingSpace bits of this byte with the top secondShift
      // bits of the next one, read as unsigned.
      value = (byte) ((byte) (first << secondShift) | ((second & 0xFF) >>> (8 - secondShift)));
      posBit = secondShift;
    }
    return value;
  }

  private void ensureWrite(int count) {
    assert count >= 0;
    // Grows to double the length, or to offsetIndex + count if that is larger, so a zero-length
    // buffer still grows.
    if (offsetIndex + count > data.length) {
      byte[] tmp = new byte[Math.max(2 * data.length, offsetIndex + count)];
      System.arraycopy(data, 0, tmp, 0, data.length);
      data = null;
      data = tmp;
    }
  }

  /**
   * Not support negtive value
   * @param value require non-negtive
   */
  public void writeVInt(int value) {
    if (value < 0) {
      throw new IllegalArgumentException("Value cannot be negtive! Consider using writeNVInt");
    }
    do {
      // Example with width 3 and value 13 (1101): the first group is 101 plus the continuation
      // bit, 1101; the next is 0001 and ends the loop, and together they fill the byte 11010001.
      byte current = (byte) (0xFF & (Math.abs(value) & (255 >> 8 - width)));
      if ((value >>> width) != 0) {
        current |= 1 << width;
      }
      writeValue(current);
      value >>>= width;
    } while (value != 0);
  }

  public int readVInt() {
    int number = 0, count = 0;
    byte group;
    do {
      group = readValue();
      number |= (group & (255 >> 8 - width)) << (width * count);
      count++;
    } while ((group & (1 << width)) != 0);
    return number;
  }

  public boolean hasRemaining() {
    // True while the read pointer is before the last byte or exactly at its start; once it is
    // inside the last byte this returns false.
    return posIndex < data.length - 1 || (posIndex == data.length - 1 && posBit == 0);
  }
}
