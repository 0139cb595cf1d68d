/*
 * Maps one user's profile to and from JSON and ignores any keys it does not declare. The email and
 * name getters turn null into an empty string, which lets generateName build a display name from
 * first and last name and fall back to the email. Besides the JSON mapping, storeUserProfile saves
 * four fields as separate strings in the private SharedPreferences file USER_PROFILE, and
 * getUserAvatarUrl reads the avatar URL back from there. initUserProfile instead parses a whole
 * profile from a JSON string kept under KEY_JSON in that same file.
 */
package com.selrenix.valocloud.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrenix.valocloud.application.NexeticApplication;

import java.io.IOException;

/**
 * Unknown keys in the input are skipped rather than making parsing fail, so new server fields do
 * not break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile extends BaseModel {

    public static final String INI = "USER_PROFILE";
    public static final String KEY_JSON = "JSON_DATA";
    /**
     * These keys are shared by storeUserProfile and getUserAvatarUrl. The writer and the reader
     * must agree on each name, or the stored value is not found.
     */
    public static String KEY_FIRST_NAME = "FIRST_NAME";
    public static String KEY_LAST_NAME = "LAST_NAME";
    public static String KEY_USER_EMAIL = "USER_EMAIL";
    public static String KEY_AVATAR_URL = "AVATAR_URL";

    @JsonProperty("email")
    private String email;
    @JsonProperty("first_name")
    private String firstName;
    @JsonProperty("last_name")
    private String lastName;
    @JsonProperty("phone_number")
    private String phoneNumber;
    @JsonProperty("locale")
    private String locale;
    @JsonProperty("role_id")
    private String roleId;
    @JsonProperty("group_id")
    private String groupId;
    @JsonProperty("avatar_url")
    private String avatarUrl;
    @JsonProperty("status")
    private String status;
    @JsonProperty("show_help_tips")
    private boolean showHelpTips;
    @JsonProperty("blocked")
    private boolean blocked;
    @JsonProperty("created_at")
    private String createdAt;
    /**
     * The field is updatedAt, but the JSON key it maps to is "update_at".
     */
    @JsonProperty("update_at")
    private String updatedAt;
    /**
     * Not annotated, but the public isSelected and setSelected still let Jackson read and write it
     * as "selected" under default mapper settings.
     */
    private boolean selected;
    @JsonProperty("display_size")
    private long displaySize;

    /**
     * The names and email are saved through the null-safe getters, so they are never null. A null
     * avatar URL is passed through unchanged, and SharedPreferences treats putString with null as
     * removing the key.
     */
    public static void storeUserProfile(UserProfile userProfile) {

        NexeticApplication.getInstance().getSharedPreferences(INI, Context.MODE_PRIVATE).edit()
                .putString(KEY_FIRST_NAME, userProfile.getFirstName())
                .putString(KEY_LAST_NAME, userProfile.getLastName())
                .putString(KEY_USER_EMAIL, userProfile.getEmail())
                .putString(KEY_AVATAR_URL, userProfile.getAvatarUrl())
                .apply();
    }

    public static String getUserAvatarUrl() {
        SharedPreferences iniSettings = NexeticApplication.getInstance().getSharedPreferences(INI, Context.MODE_PRIVATE);
        // Returns an empty string when no URL was stored or the key was removed.
        String avatarUrl = iniSettings.getString(KEY_AVATAR_URL, "");
        return avatarUrl;
    }

    private static UserProfile initUserProfile() {

        // With nothing stored, "{}" parses to a profile whose fields all hold their defaults.
        String json = NexeticApplication.getInstance().getSharedPreferences(INI, Context.MODE_PRIVATE)
                .getString(KEY_JSON, "{}");

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(json, UserProfile.class);
        } catch (IOException e) {
            return new UserProfile();
        }
    }

    public String getRoleId() {
        return roleId;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * The email, first name and last name getters return an empty string in place of null, which
     * generateName relies on when it calls isEmpty.
     */
    public String getEmail() {
        return email != null ? email : "";
    }

    public String getFirstName() {
        return firstName != null ? firstName : "";
    }

    public String getLastName() {
        return lastName != null ? lastName : "";
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isShowHelpTips() {
        return showHelpTips;
    }

    public String getStatus() {
        return status;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setShowHelpTips(boolean showHelpTips) {
        this.showHelpTips = showHelpTips;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Example: first "Sam" and last "Ng" give "Sam Ng". First "Sam" with last name null gives the
     * email, and if the email is also null the result is "".
     */
    public String generateName() {
        if (!getFirstName().isEmpty() && !getLastName().isEmpty()) {
            return getFirstName() + " " + getLastName();
        }
        return getEmail(); // return email if first_name or last_name  empty
    }

    public long getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(long displaySize) {
        this.displaySize = displaySize;
    }

    /**
     * Prints id from the superclass. displaySize and selected are left out of the output.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                "id='" + id + '\'' +
                ", roleId='" + roleId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", email='" + email + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", locale='" + locale + '\'' +
                ", showHelpTips=" + showHelpTips +
                ", status='" + status + '\'' +
                ", blocked=" + blocked +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
