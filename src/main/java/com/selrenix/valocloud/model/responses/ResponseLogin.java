/*
 * Login response body that adds the user, the current device, a temporary token and a device list,
 * read from the devices key, to the base response fields.
 */
package com.selrenix.valocloud.model.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceList;
import com.selrenix.valocloud.model.User;

public class ResponseLogin extends BaseResponseEntity {

    @JsonProperty("user")
    private User user;

    @JsonProperty("device")
    private Device device;

    @JsonProperty("tmp_token")
    private String tmp_token;

    @JsonProperty("devices")
    private DeviceList deviceList;

    public User getUser() {
        return user;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Returns an empty string in place of null when the response had no tmp_token, so callers can
     * test for emptiness without a null check.
     */
    public String getTmp_token() {
        return tmp_token == null ? "" : tmp_token;
    }

    public DeviceList getDeviceList() {
        return deviceList;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setTmp_token(String tmp_token) {
        this.tmp_token = tmp_token;
    }

    public void setDeviceList(DeviceList deviceList) {
        this.deviceList = deviceList;
    }
}
