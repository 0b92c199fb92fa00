// Replacement for Espressif's ESP provisioning library: the event that ESPDevice posts on
// EventBus when a device connects, disconnects or fails to connect.
package com.espressif.provisioning;

public class DeviceConnectionEvent {
    private final int eventType;

    public DeviceConnectionEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
