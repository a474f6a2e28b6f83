/*
 * Lazily caches admin records per IndexingContext, keeping one id-to-admin map and one TgAdminDao
 * for each context. Lookups read the concurrent maps without locking and fall back to synchronized
 * methods that check again before creating a map or querying the DAO, so concurrent misses still
 * create only one map and one DAO per context. cacheAdmin preloads a context by draining its DAO,
 * and clearAdminCache empties a context's map. Contexts serve as map keys, so lookups depend on
 * IndexingContext equality and hashing.
 */
package com.fenvovel.onboard.db.utils;

import com.fenvovel.onboard.db.dao.TgAdminDao;
import com.fenvovel.onboard.db.dao.impl.view.TgAdminViewDao;
import com.fenvovel.onboard.db.model.TgAdmin;
import com.fenvovel.onboard.index.address.v2.IndexingContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class GlobalCache {

    private static final Logger logger = Logger.getLogger(GlobalCache.class);

    private static ConcurrentMap<IndexingContext, ConcurrentMap<Long, TgAdmin>> contextAdminCache =
            new ConcurrentHashMap<>();
    private static ConcurrentMap<IndexingContext, TgAdminDao> adminDaoCache = new ConcurrentHashMap<>();

    public static TgAdmin getAdmin(long id, IndexingContext indexingContext) {
        Map<Long, TgAdmin> adminMap = contextAdminCache.get(indexingContext);
        if (adminMap == null) {
            adminMap = addTgAdminMap(indexingContext);
        }
        TgAdmin admin = adminMap.get(id);
        // A miss goes to the database through addTgAdmin. An id the DAO cannot find yields a new
        // empty TgAdmin on every call, which is never cached, so each later lookup of that id
        // queries again.
        if (admin == null) {
            admin = addTgAdmin(id, indexingContext);
        }
        return admin;
    }

    private static synchronized Map<Long, TgAdmin> addTgAdminMap(IndexingContext indexingContext) {
        ConcurrentMap<Long, TgAdmin> adminMap = null;
        adminMap = contextAdminCache.get(indexingContext);
        if (adminMap == null) {
            adminMap = new ConcurrentHashMap<>();
            contextAdminCache.put(indexingContext, adminMap);
        }
        return adminMap;
    }

    private static synchronized TgAdmin addTgAdmin(long id, IndexingContext indexingContext) {
        Map<Long, TgAdmin> adminMap = contextAdminCache.get(indexingContext);
        TgAdmin admin = null;
        // Another thread may have loaded this id while this one waited for the lock.
        if (adminMap.get(id) != null) {
            admin = adminMap.get(id);
            return admin;
        }
        admin = getAdminDao(indexingContext).findById(id);
        if (admin == null) {
            logger.error("Could not find admin by id " + id, new Exception());
            admin = new TgAdmin();
        } else {
            adminMap.put(id, admin);
            logger.debug("Cache admin " + id);
        }
        return admin;
    }

    private static synchronized TgAdminDao getAdminDao(IndexingContext indexingContext) {
        TgAdminDao dao = adminDaoCache.get(indexingContext);
        if (dao != null) {
            return dao;
        }
        dao = new TgAdminViewDao(indexingContext);
        adminDaoCache.put(indexingContext, dao);
        return dao;
    }

    /**
     * Empties the map in place; the map and the context's DAO stay registered, so later getAdmin
     * calls refill it from the database.
     */
    public static void clearAdminCache(IndexingContext indexingContext) {
        Map<Long, TgAdmin> adminMap = contextAdminCache.get(indexingContext);
        if (adminMap != null) {
            logger.info("Clear admin cache for " + indexingContext.toString());
            adminMap.clear();
        }
    }

    public static void cacheAdmin(IndexingContext indexingContext) {
        logger.info("Start cache admin info for " + indexingContext.toString());
        long start = System.currentTimeMillis();
        TgAdminDao dao = adminDaoCache.get(indexingContext);
        if (dao == null) {
            dao = getAdminDao(indexingContext);
        }
        // Reads admins one by one until next returns null, then closes the DAO; the closed DAO
        // stays in adminDaoCache for this context.
        for (; ; ) {
            TgAdmin admin = dao.next();
            if (admin != null) {
                cacheAdmin(admin, indexingContext);
            } else {
                break;
            }
        }
        dao.close();
        long end = System.currentTimeMillis();
        logger.info("Cache admin over, costs " + ((end - start) / 1000.0));
    }

    /**
     * Makes sure the context has a map, since cacheTgAdmin puts into it without a null check.
     */
    private static void cacheAdmin(TgAdmin admin, IndexingContext indexingContext) {
        Map<Long, TgAdmin> adminMap = contextAdminCache.get(indexingContext);
        if (adminMap == null) {
            adminMap = addTgAdminMap(indexingContext);
        }
        cacheTgAdmin(admin, indexingContext);
    }

    private static void cacheTgAdmin(TgAdmin admin, IndexingContext indexingContext) {
        Map<Long, TgAdmin> adminMap = contextAdminCache.get(indexingContext);
        adminMap.put(admin.getId(), admin);
    }
}
