/*
 * Reads the DoorTerm.json resource once at class initialization into two string sets and answers
 * membership queries against them. The stream is copied in 1024-byte chunks and decoded as UTF-8
 * before Gson maps it onto DoorTermSupportEntity.
 */
package com.fenvovel.onboard.index.address.utils;

import com.google.gson.Gson;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class DoorTermUtils {
  private static DoorTermSupportEntity supportEntity;

  static {
    String content = null;
    try (InputStream inputStream = SearchResourceLoader.getResourceAsStream("DoorTerm.json")) {
      ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int len = -1;
      while((len = inputStream.read(buf, 0, buf.length)) != -1) {
        jsonOut.write(buf, 0, len);
      }
      content = new String(jsonOut.toByteArray(), "UTF-8");
    } catch (IOException e) {
      // On IOException content stays null; Gson returns null for null input, so supportEntity is
      // null and both lookups would throw NullPointerException.
      e.printStackTrace();
    }
    supportEntity = new Gson().fromJson(content, DoorTermSupportEntity.class);
  }
  /**
   * Exact, case-sensitive set membership; a field missing from the JSON stays null and makes this
   * throw NullPointerException.
   */
  public static boolean supportStrike(String term) {
    return supportEntity.supportStrikeThrough.contains(term) ||
        supportEntity.supportStrikeThrough.contains(term);
  }

  public static boolean supportPrefix(String term) {
    return supportEntity.supportPrefix.contains(term) ||
        supportEntity.supportPrefix.contains(term);
  }

  /**
   * Gson fills fields by name, so the JSON keys must be supportStrikeThrough and supportPrefix.
   */
  static class DoorTermSupportEntity {
    Set<String> supportStrikeThrough;
    Set<String> supportPrefix;

    public Set<String> getSupportStrikeThrough() {
      return supportStrikeThrough;
    }

    public void setSupportStrikeThrough(Set<String> supportStrikeThrough) {
      this.supportStrikeThrough = supportStrikeThrough;
    }

    public Set<String> getSupportPrefix() {
      return supportPrefix;
    }

    public void setSupportPrefix(Set<String> supportPrefix) {
      this.supportPrefix = supportPrefix;
    }
  }
}
