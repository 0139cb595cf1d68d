/*
 * Carries a device's name, type and serial number. Jackson writes the three private fields under
 * their @JsonProperty names, and the constructor is the only place they are set.
 */
package com.selrenix.valocloud.clean_arch_try.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of api/auth/register_device: {"name","type","serial_number"}.
 */
public class CreateDeviceRequestData {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    @JsonProperty("serial_number")
    private String serialNumber;

    public CreateDeviceRequestData(String name, String type, String serialNumber) {
        this.name = name;
        this.type = type;
        this.serialNumber = serialNumber;
    }
}
