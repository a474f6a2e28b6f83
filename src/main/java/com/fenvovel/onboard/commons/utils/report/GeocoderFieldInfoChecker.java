/*
 * Checks per-index FieldInfo lists and logs each failure. Entries keyed "admin" (in any case) need
 * a positive stored count for the top field. Every other entry needs equal stored counts for its
 * id and door-number fields.
 */
package com.fenvovel.onboard.commons.utils.report;

import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.List;
import java.util.Map;

public class GeocoderFieldInfoChecker {


  /**
   * Checks every entry even after a failure, so all failures are logged. It returns true only if
   * none failed.
   */
  static boolean  checkFieldInfo(Map<String, List<FieldInfo>> fieldInfoMessage) throws Exception{
    int i = 1;
    for(Map.Entry<String, List<FieldInfo>> entry : fieldInfoMessage.entrySet()){
      String name = entry.getKey();
      List<FieldInfo> fieldInfoList = entry.getValue();
      if (!name.equalsIgnoreCase("admin")) {
        if (!checkDoorNum(fieldInfoList)) {
          Logger.log("[ERROR] Failed in DoorNumber check: " + name);
          i = 0;
        }
      } else {
        if (!checkTop(fieldInfoList)) {
          Logger.log("[ERROR] Failed in Top check: " + name);
          i = 0;
        }
      }
    }
    return i == 1;
  }

  static boolean checkDoorNum(List<FieldInfo> fieldInfos) {
    // The two sentinels differ, so a list that has neither field fails. If only one field is
    // present, the check passes only when its count happens to equal the other field's sentinel.
    // Example: 120 ids and 120 door numbers pass.
    int idCount = -1,
        doorNumCount = -2;
    for(FieldInfo fieldinfo : fieldInfos){
      if(fieldinfo.getStrFieldName().equalsIgnoreCase(AddressSchema.STR_INDEXED_ID.getField())){
        idCount = fieldinfo.getNum(FieldInfo.InfoType.STORE_NUM);
      } else if(fieldinfo.getStrFieldName().equalsIgnoreCase(AddressSchema.STR_STORED_DOORNUM.getField())){
        doorNumCount = fieldinfo.getNum(FieldInfo.InfoType.STORE_NUM);
      }
    }
    return idCount == doorNumCount;
  }

  /**
   * The first entry matching the top field decides the result. If there is no such entry, the
   * check fails.
   */
  static boolean checkTop(List<FieldInfo> fieldInfos) {
    for (FieldInfo fieldinfo : fieldInfos) {
      if (fieldinfo.getStrFieldName()
          .equalsIgnoreCase(AddressSchema.STR_STORED_TOP.getField())) {
        return fieldinfo.getNum(FieldInfo.InfoType.STORE_NUM) > 0;
      }
    }
    return false;
  }
}
