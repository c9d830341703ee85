package com.obnomex.analytics;

import java.util.Map;

/**
 * Data of the running app instance the P4P Life tracker sends with its events.
 */
public interface AppInstanceDataProvider {

    String getUDID();

    /**
     * Fills the map with the extra params that every batch sends as "customParams".
     */
    void setupP4PLifeTrackingCustomParams(Map<String, Object> outCustomParams);
}
