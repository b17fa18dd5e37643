// Stand-in for the BLE provisioning library, which no registry here serves: only what
// ProvisioningModule uses.
package com.espressif.provisioning.listeners;

public interface ResponseListener {

    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
