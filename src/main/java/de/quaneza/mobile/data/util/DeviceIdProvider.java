package de.quaneza.mobile.data.util;

import java.util.UUID;

/**
 * Creates a random UUID on first usage and keeps it in the store, so the same id is returned afterwards.
 */
public class DeviceIdProvider {
    private static final String deviceIdKey = "device_id";

    private KeyValueStore store;

    public DeviceIdProvider(KeyValueStore store) {
        this.store = store;
    }

    /**
     * The id is made once and stored. After the key is removed or the store is cleared, a new
     * random id is generated.
     */
    public String getDeviceId() {
        String deviceId = store.getString(deviceIdKey);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            store.putString(deviceIdKey, deviceId);
        }

        return deviceId;
    }
}
