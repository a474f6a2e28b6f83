/*
 * Orders admins ascending by the index level of their admin level; an admin without an admin level
 * sorts before any admin that has one, and two admins without one compare equal.
 */
package com.fenvovel.onboard.db.utils.comparator;

import com.fenvovel.onboard.db.model.TgAdmin;

import java.util.Comparator;

public class TgAdminComparator implements Comparator<TgAdmin> {

    @Override
    public int compare(TgAdmin admin1, TgAdmin admin2) {
        if (admin1.getAdminLevel() == null && admin2.getAdminLevel() == null) {
            return 0;
        } else if (admin1.getAdminLevel() != null && admin2.getAdminLevel() != null) {
            return admin1.getAdminLevel().getIndexLevel().compareTo(admin2.getAdminLevel().getIndexLevel());
        } else if (admin1.getAdminLevel() != null) {
            return 1;
        } else {
            return -1;
        }
    }

}
