// Stand-in for the ESP32 devices at the far end of Bluetooth, which are not rebuilt here: for a
// Bluetooth address, the service UUID that the device advertises and the Wi-Fi networks it sees.
// A test, or whoever plays the device, fills it; the ESPDevice replacement talks to it.
package esp32;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Esp32StandIn {
    public static final class Network {
        public final String ssid;
        public final int rssi;
        public final int security;
        public final String password;

        Network(String ssid, int rssi, int security, String password) {
            this.ssid = ssid;
            this.rssi = rssi;
            this.security = security;
            this.password = password;
        }
    }

    private static final Map<String, Esp32StandIn> devices = new HashMap<>();

    public final String serviceUuid;
    public final Map<String, Network> networks = new LinkedHashMap<>();

    private Esp32StandIn(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    /** Puts a device that advertises serviceUuid at the Bluetooth address. */
    public static synchronized Esp32StandIn place(String address, String serviceUuid) {
        Esp32StandIn device = new Esp32StandIn(serviceUuid);
        devices.put(address, device);
        return device;
    }

    /** The device that answers at the address, or null. */
    public static synchronized Esp32StandIn at(String address) {
        return devices.get(address);
    }

    /** Lets the device see a Wi-Fi network that takes the password. */
    public Esp32StandIn sees(String ssid, int rssi, int security, String password) {
        networks.put(ssid, new Network(ssid, rssi, security, password));
        return this;
    }
}
