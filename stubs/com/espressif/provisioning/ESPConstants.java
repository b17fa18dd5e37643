// Stand-in for the BLE provisioning library, which no registry here serves: only what
// ProvisioningModule uses.
package com.espressif.provisioning;

public class ESPConstants {

    public enum TransportType {
        TRANSPORT_BLE,
    }

    public enum SecurityType {
        SECURITY_1,
    }

    public enum ProvisionFailureReason {
        AUTH_FAILED,
        NETWORK_NOT_FOUND,
        DEVICE_DISCONNECTED,
        UNKNOWN,
    }
}
