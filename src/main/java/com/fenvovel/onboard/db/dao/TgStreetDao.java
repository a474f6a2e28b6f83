/*
 * A row reader over TgStreet models with no extra methods.
 */
package com.fenvovel.onboard.db.dao;

import com.fenvovel.onboard.db.model.TgStreet;

public interface TgStreetDao extends TgModelDao<TgStreet> {
}
