// Replacement for Espressif's ESP provisioning library (no reachable registry serves it): only
// the constants and types that CapacitorEsp32 uses.
package com.espressif.provisioning;

public final class ESPConstants {
    public static final int EVENT_DEVICE_CONNECTED = 1;
    public static final int EVENT_DEVICE_DISCONNECTED = 2;
    public static final int EVENT_DEVICE_CONNECTION_FAILED = 3;

    public enum TransportType { TRANSPORT_BLE }

    public enum SecurityType { SECURITY_1 }

    public enum ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND, DEVICE_DISCONNECTED, UNKNOWN }

    private ESPConstants() {}
}
