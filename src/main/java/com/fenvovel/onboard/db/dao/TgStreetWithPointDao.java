/*
 * A street reader that also looks up a single street by id.
 */
package com.fenvovel.onboard.db.dao;

import com.fenvovel.onboard.db.model.TgStreet;

public interface TgStreetWithPointDao extends TgStreetDao {
  TgStreet findById(long id);
}
