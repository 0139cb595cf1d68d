/*
 * Carries the one device id, written by Jackson as "device_id" and set only in the constructor.
 */
package com.selrenix.valocloud.clean_arch_try.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of api/auth/bind_device.json: {"device_id"}.
 */
public class BindDeviceRequestData {

    @JsonProperty("device_id")
    private String deviceId;

    public BindDeviceRequestData(String deviceId) {
        this.deviceId = deviceId;
    }
}
