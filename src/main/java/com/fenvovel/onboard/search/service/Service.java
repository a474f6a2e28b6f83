/*
 * Exposes the engine key under which ServiceEngineFactory files an implementation.
 */
package com.fenvovel.onboard.search.service;

public interface Service<T> {

    T getEngine();
}
