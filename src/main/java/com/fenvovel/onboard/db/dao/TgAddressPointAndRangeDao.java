/*
 * A row reader over TgStreet models that adds nothing to TgModelDao.
 */
package com.fenvovel.onboard.db.dao;

import com.fenvovel.onboard.db.model.TgStreet;

public interface TgAddressPointAndRangeDao extends TgModelDao<TgStreet> {
}
