/*
 * Holds one user account as read from or written to JSON, with each field bound to a snake_case
 * key through Jackson annotations. It has no logic beyond plain getters and setters, so a key that
 * is absent from the JSON leaves its field at the Java default: null for strings and the device
 * list, false for the booleans. The profile bitmap is the one field kept out of JSON. It exists
 * only in memory and is filled by whoever calls setUserPhoto.
 */
package com.selrenix.valocloud.model;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class User extends BaseEntity {

    /**
     * These four fields are protected rather than private, so subclasses and classes in this
     * package can read or write them directly without going through the setters.
     */
    @JsonProperty("first_name")
    protected String firstName;
    @JsonProperty("last_name")
    protected String lastName;
    @JsonProperty("email")
    protected String email;
    @JsonProperty("locale")
    private String locale;
    @JsonProperty("role_id")
    private String roleId;
    /**
     * The small, profile and plain avatar values come from three separate JSON keys. Setting one
     * of them never updates the other two.
     */
    @JsonProperty("avatar_small")
    protected String avatarSmall;
    @JsonProperty("avatar_profile")
    private String avatarProfile;

    @JsonProperty("avatar")
    private String avatar;

    /**
     * Both flags stay false when the key is missing from the JSON, so an absent key cannot be told
     * apart from an explicit false.
     */
    @JsonProperty("show_help_tips")
    private boolean showHelpTips;

    @JsonProperty("db_auth")
    private boolean dbAuth;

    @JsonProperty("preferences_channel")
    private String preferencesChannel;

    @JsonProperty("drives_channel")
    private String drivesChannel;

    @JsonProperty("updates_channel")
    private String updatesChannel;
    /**
     * The JSON key is the plural "devices_channel", while the field and its accessors use the
     * singular "device".
     */
    @JsonProperty("devices_channel")
    private String deviceChannel;
    /**
     * Stays null when the JSON has no "devices" key. getDeviceList returns this same list object,
     * so anything the caller adds to or removes from it changes this User.
     */
    @JsonProperty("devices")
    private ArrayList<Device> deviceList;

    @JsonProperty("phone_number")
    private String phoneNumber;

    /**
     * Because the field is annotated, Jackson both reads and writes the token, so serializing a
     * User puts the token in the output JSON.
     */
    @JsonProperty("token")
    private String token;

    /**
     * Ignored by Jackson in both directions: it is never written to JSON and is never filled when
     * reading, so it stays null until setUserPhoto is called.
     */
    @JsonIgnore
    private Bitmap userPhoto;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarSmall() {
        return avatarSmall;
    }

    /**
     * The parameter is named avatar, but only avatarSmall is assigned.
     */
    public void setAvatarSmall(String avatar) {
        this.avatarSmall = avatar;
    }

    public String getAvatarProfile() {
        return avatarProfile;
    }

    /**
     * Only avatarProfile is written here, even though the parameter is called avatar.
     */
    public void setAvatarProfile(String avatar) {
        this.avatarProfile = avatar;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isShowHelpTips() {
        return showHelpTips;
    }

    public void setShowHelpTips(boolean showHelpTips) {
        this.showHelpTips = showHelpTips;
    }

    public String getDeviceChannel() {
        return deviceChannel;
    }

    public void setDeviceChannel(String deviceChannel) {
        this.deviceChannel = deviceChannel;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isDbAuth() {
        return dbAuth;
    }

    public void setDbAuth(boolean dbAuth) {
        this.dbAuth = dbAuth;
    }

    public ArrayList<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(ArrayList<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getPreferencesChannel() {
        return preferencesChannel;
    }

    public void setPreferencesChannel(String preferencesChannel) {
        this.preferencesChannel = preferencesChannel;
    }

    public String getDrivesChannel() {
        return drivesChannel;
    }

    public void setDrivesChannel(String drivesChannel) {
        this.drivesChannel = drivesChannel;
    }

    public String getUpdatesChannel() {
        return updatesChannel;
    }

    public void setUpdatesChannel(String updatesChannel) {
        this.updatesChannel = updatesChannel;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Bitmap getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(Bitmap userPhoto) {
        this.userPhoto = userPhoto;
    }
}
