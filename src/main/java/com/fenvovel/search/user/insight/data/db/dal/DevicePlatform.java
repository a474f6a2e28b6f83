package com.fenvovel.search.user.insight.data.db.dal;

/**
 * Platform is mapped from product/program id.
 */
public enum DevicePlatform {
    /**
     * QNX selects the SQLite settings and the ".db" file. ANDROID selects H2 and the ".h2.db"
     * file.
     */
    QNX, ANDROID
}
