/*
 * Checks and reformats postal codes made of three digits and then two digits.
 * initialize(KnowledgeRepository) must run before standardize, because it is what compiles the
 * pattern standardize matches against. standardize returns a PostalCode holding the normalized
 * text and its two parts, or null when the input does not match.
 */
package com.fenvovel.address.common.standardization.CZ;

import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CZPostalCodeStandandizer extends ComponentStandardizer
{

   public Pattern PATTERN_TOKEN_1_PS_0 = null;

   @Override
   public synchronized boolean initialize(KnowledgeRepository kr)
   {
      if (init)
      {
         return true;
      }

      super.initialize(kr);

      // When the pattern already exists it is not compiled again, so repeat calls keep the same
      // instance.
      if (this.PATTERN_TOKEN_1_PS_0 != null)
      {
         return true;
      }

      PATTERN_TOKEN_1_PS_0 = Pattern.compile("^(\\d{3})([\\s-,]?)(\\d{2})$");
      return true;
   }

   @Override
   public PostalCode standardize(String input, boolean clean)
   {
      // Null, empty or whitespace-only input gives null.
      if (StringUtils.isEmpty(input) || StringUtils.isBlank(input))
      {
         return null;
      }

      String zipup = "";
      String zipdown = "";

      String original = input;
      if (clean)
      {
         input = cleanUp(input);
      }

      /**
       * <pre>
       * if post code = 110 00
       * 
       * body = 110 00
       * group 1 = 110
       * group 2 = 
       * group 3 = 00
       * </pre>
       */
      Matcher m = null;
      try
      {
         // At most one separator may sit between the parts, so "1100" and "110  00" (two spaces)
         // both return null.
         if ((m = PATTERN_TOKEN_1_PS_0.matcher(input)).matches())
         {
            zipup = m.group(1);
            zipdown = m.group(3);
            // The result always has one space between the parts, e.g. "11000" becomes "110 00".
            input = zipup + " " + zipdown;
         }
         else
         {
            return null;
         }
      }
      catch (IllegalStateException ise)
      {
         return null;
      }
      catch (IndexOutOfBoundsException iobe)
      {
         return null;
      }

      return new PostalCode(input, zipup, zipdown);
   }

}
