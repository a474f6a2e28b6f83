/*
 * Gives the Taiwan language as the string form of ACLanguage.CHOLON.
 */
package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACLanguage;

public class LanguageUtil
{

  public static String getTaiWanLanguage()
  {
    return ACLanguage.CHOLON.toString();
  }
}
