/*
 * Holds the values for a user profile update, with each object field null until it is set. The two
 * factories return an instance with only the first name or only the last name filled in.
 */
package com.selrenix.valocloud.model;

import java.io.File;

public class UpdateUserProfileParams {
    private String firstName = null;
    private String lastName = null;
    private String phoneNumber = null;
    private File avatarFile = null;
    private String locale = null;
    /**
     * This field is a primitive, so unlike the others it cannot be left unset; it reads false
     * until setShowHelpTips is called.
     */
    private boolean showHelpTips = false;

    /**
     * The result carries only firstName; lastName, phoneNumber, avatarFile and locale stay null,
     * and showHelpTips stays false.
     */
    public static UpdateUserProfileParams createWithFirstName(String firstName) {
        UpdateUserProfileParams params = new UpdateUserProfileParams();
        params.setFirstName(firstName);
        return params;
    }

    public static UpdateUserProfileParams createWithLastName(String lastName) {
        UpdateUserProfileParams params = new UpdateUserProfileParams();
        params.setLastName(lastName);
        return params;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public File getAvatarFile() {
        return avatarFile;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isShowHelpTips() {
        return showHelpTips;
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

    public void setAvatarFile(File avatarFile) {
        this.avatarFile = avatarFile;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setShowHelpTips(boolean showHelpTips) {
        this.showHelpTips = showHelpTips;
    }
}
