/*
 * A pull reader: next() yields one model per call, and close() releases it.
 */
package com.fenvovel.onboard.db.dao;

public interface TgModelDao<T> {

  T next();

  void close();

}
