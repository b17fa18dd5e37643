// Stand-in for the BLE provisioning library, which no registry here serves: only what
// ProvisioningModule uses.
package com.espressif.provisioning;

/**
 * Posted on the default EventBus when the GATT connection changes: 1 connected, 2 the connection
 * failed before it was made, 3 a made connection dropped.
 */
public class DeviceConnectionEvent {

    private final int mEventType;

    public DeviceConnectionEvent(int eventType) {
        mEventType = eventType;
    }

    public int getEventType() {
        return mEventType;
    }
}
