package com.fenvovel.onboard.commons.utils;

/**
 * 
 * <p>Class Name: ExtendInfo</p>
 * <p>Description: prefix using bit mask to represent additional information</p>
 */
public class ExtendInfo
{
   private static final int DEFAULT_VALUE = 0;
   private int maskValue = DEFAULT_VALUE;
   
   public enum Tag
   {
      CAPITAL_COUNTRY,/* capital of country */
      ORDER1_CAPITAL, /* capital of order1 rank */
      ORDER2_CAPITAL, /* capital of order2 rank */
      MUTIPLE_LANGUAGE, /* support multiple language */
      /******** add new flag at the end *************/
   }
   
   public static int getMaskValue(Tag t)
   {
      // The bit is the enum ordinal, so tags must only be appended, as the marker says. For
      // example, MUTIPLE_LANGUAGE gives 8. An int holds 32 tags, and a shift of 32 wraps back to
      // bit 0.
      return 1<<t.ordinal();
   }
   
   public static boolean isTag(int mask, Tag t)
   {
      return ((0 != (mask & getMaskValue(t))));
   }
   
   public ExtendInfo append(Tag t)
   {
      maskValue |= getMaskValue(t);
      return this;
   }
   
   public int value()
   {
      return maskValue;
   }
   
   public boolean isValid()
   {
      // A mask with no tag appended counts as not valid.
      return DEFAULT_VALUE != maskValue; 
   }
}
