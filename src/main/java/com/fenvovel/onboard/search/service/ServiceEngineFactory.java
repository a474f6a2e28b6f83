/*
 * Keeps one service per engine key and finds services by an EngineConfig, by a config plus request
 * locale, or by a key directly. Services are filed and dropped under their own getEngine value, so
 * registering a second service with the same key replaces the first.
 */
package com.fenvovel.onboard.search.service;

import com.fenvovel.onboard.commons.request.EngineConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class ServiceEngineFactory<T, S extends Service<T>> {

    protected final Map<T, S> map = new HashMap<>();

    public S getService(EngineConfig<T> engineConfig, String requestLocale) {
        if (engineConfig == null)
            return null;
        T engine = engineConfig.getEngine(requestLocale);
        S s = map.get(engine);
        if (s == null) {
            // The locale's engine had no service, so this falls back to the default engine's
            // service. The check is by reference, and the second lookup is skipped when both are
            // the same object.
            if (engine != engineConfig.getDefaultEngine()) {
                s = map.get(engineConfig.getDefaultEngine());
            }
        }

        return s;
    }

    public S getService(EngineConfig<T> engineConfig) {
        if (engineConfig == null)
            return null;
        T engine = engineConfig.getDefaultEngine();
        return map.get(engine);
    }

    public S getService(T t) {
        return map.get(t);
    }

    public abstract S getDefaultService();

    public void registerService(S service) {
        map.put(service.getEngine(), service);
    }

    public void removeService(S service) {
        map.remove(service.getEngine());
    }

}
