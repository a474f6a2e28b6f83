/*
 * A row reader over TgAdmin models that adds lookup by id.
 */
package com.fenvovel.onboard.db.dao;

import com.fenvovel.onboard.db.model.TgAdmin;

public interface TgAdminDao extends TgModelDao<TgAdmin>{
  TgAdmin findById(long id);
}
