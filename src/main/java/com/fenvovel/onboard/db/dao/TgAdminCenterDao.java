/*
 * A row reader over TgAdminCenter models with no extra methods.
 */
package com.fenvovel.onboard.db.dao;

import com.fenvovel.onboard.db.model.TgAdminCenter;

public interface TgAdminCenterDao extends TgModelDao<TgAdminCenter> {
}
